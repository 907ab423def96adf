package com.welrira.utils;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * The screens' cell renderer, set up by each screen with its tool tip and alignment.
 */
public class MyDefaultCellRenderer extends DefaultTableCellRenderer
{
}
