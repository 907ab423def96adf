package com.welrira.utils;

import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * A table cell editor that offers the given items in a drop-down list; key listeners go to the
 * list.
 */
public class DropdownCellEditor extends DefaultCellEditor
{
	public DropdownCellEditor(Vector items)
	{
		super(new JComboBox(items));
	}

	public DropdownCellEditor(Object[] items)
	{
		super(new JComboBox(items));
	}

	/**
	 * Listeners go on the combo box, which receives the keys while a cell is being edited.
	 */
	public void addKeyListener(KeyListener listener)
	{
		getComponent().addKeyListener(listener);
	}
}
