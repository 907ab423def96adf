/*
 * Edit menu action that empties all the text of the focused text component.
 */
package com.welrira.utils;

import javax.swing.text.JTextComponent;

public class ClearAllAction extends TextComponentAction
{
	public ClearAllAction()
	{
		super("Clear all", null);
	}

	void act(JTextComponent text)
	{
		text.setText("");
	}
}
