package com.welrira.truempg;

import java.awt.event.InputEvent;

import javax.swing.KeyStroke;

/**
 * A user's shortcut for a menu item, as kept in tblMenuShortcuts: the accelerator key is a key
 * code (java.awt.event.KeyEvent), pressed with Ctrl and Shift.
 */
public class MenuItemAccelerator extends MenuItemAccess
{
	private int acceleratorKey;

	public MenuItemAccelerator(String menuItemPath, String menuName, String menuItemName, int acceleratorKey)
	{
		super(menuItemPath, menuName, menuItemName);
		this.acceleratorKey = acceleratorKey;
	}

	public KeyStroke getKeyStroke()
	{
		return KeyStroke.getKeyStroke(acceleratorKey, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
	}
}
