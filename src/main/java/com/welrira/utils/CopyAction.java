/*
 * Edit menu action, with the given icon, copying the focused component's selection to the
 * clipboard.
 */
package com.welrira.utils;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;

public class CopyAction extends TextComponentAction
{
	public CopyAction(Icon icon)
	{
		super("Copy", icon);
	}

	void act(JTextComponent text)
	{
		text.copy();
	}
}
