package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/**
 * An Edit menu action on the text component that has, or last had, the focus.
 */
abstract class TextComponentAction extends TextAction
{
	TextComponentAction(String name, Icon icon)
	{
		super(name);
		// A null icon leaves the action without one, as with Clear all and Select all.
		putValue(SMALL_ICON, icon);
	}

	abstract void act(JTextComponent text);

	public void actionPerformed(ActionEvent e)
	{
		// getTextComponent falls back to the last focused text component, so a menu click still
		// reaches the field. With no such component, nothing happens.
		JTextComponent text = getTextComponent(e);
		if (text != null)
			act(text);
	}
}
