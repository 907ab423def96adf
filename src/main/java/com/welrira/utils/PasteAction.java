/*
 * Edit menu action, with the given icon, replacing the focused component's selection with the
 * clipboard text.
 */
package com.welrira.utils;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;

public class PasteAction extends TextComponentAction
{
	public PasteAction(Icon icon)
	{
		super("Paste", icon);
	}

	void act(JTextComponent text)
	{
		text.paste();
	}
}
