/*
 * Edit menu action that selects all the text of the focused text component.
 */
package com.welrira.utils;

import javax.swing.text.JTextComponent;

public class SelectAllAction extends TextComponentAction
{
	public SelectAllAction()
	{
		super("Select all", null);
	}

	void act(JTextComponent text)
	{
		text.selectAll();
	}
}
