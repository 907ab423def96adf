/*
 * Edit menu action, with the given icon, moving the focused component's selection to the
 * clipboard.
 */
package com.welrira.utils;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;

public class CutAction extends TextComponentAction
{
	public CutAction(Icon icon)
	{
		super("Cut", icon);
	}

	void act(JTextComponent text)
	{
		text.cut();
	}
}
