/*
 * Lets the current user pick a Ctrl+Shift shortcut key for each configurable menu item, and stores
 * the choices in tblMenuShortcuts. Two index-aligned vectors map each dropdown name to its key
 * code, and entry 0 is a blank name with code 0, meaning no shortcut. readRows turns the stored
 * codes into names for each menu item. save turns the names back into codes, rewrites all of the
 * user's rows, and rebuilds the frame's menu bar so the new shortcuts take effect.
 */
package com.welrira.truempg;

import com.welrira.utils.DropdownCellEditor;

import java.awt.event.KeyEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Menu Accelerators screen: for the current user, a shortcut key for each of the menu items
 * that Navigation.configurableAcceleratorMenuItems lists, kept in tblMenuShortcuts. A shortcut is
 * the key pressed with Ctrl and Shift (MenuItemAccelerator); saving puts the new shortcuts on the
 * menus.
 */
class MenuAccelerators extends TableScreen
{
	/**
	 * keyNames and keyCodes must stay the same length and order; addKey appends to both.
	 */
	private Vector<String> keyNames = new Vector<String>();
	private Vector<Integer> keyCodes = new Vector<Integer>();

	MenuAccelerators()
	{
		super(new String[] {"Menu item", "Shortcut (Ctrl+Shift+key)"}, new boolean[] {false, true});
		// Entry 0 is the blank choice, whose code 0 save skips.
		keyNames.addElement("");
		keyCodes.addElement(0);
		// Ten digits, 26 letters and 12 function keys, plus the blank, give 49 entries.
		for (int code = KeyEvent.VK_0; code <= KeyEvent.VK_9; code++)
			addKey(code);
		for (int code = KeyEvent.VK_A; code <= KeyEvent.VK_Z; code++)
			addKey(code);
		for (int code = KeyEvent.VK_F1; code <= KeyEvent.VK_F12; code++)
			addKey(code);
		table.getColumnModel().getColumn(1).setCellEditor(new DropdownCellEditor(keyNames));
	}

	private void addKey(int code)
	{
		keyNames.addElement(KeyEvent.getKeyText(code));
		keyCodes.addElement(code);
	}

	protected void readRows() throws Exception
	{
		// Stored key codes, looked up by trimmed menu item path.
		Hashtable<String, Integer> shortcuts = new Hashtable<String, Integer>();
		try
		{
			PreparedStatement statement = Params.db.prepareStatement("select MenuItemPath, AcceleratorKey from tblMenuShortcuts where UserID = ?");
			statement.setString(1, Params.userID);
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next())
				shortcuts.put(resultSet.getString(1).trim(), resultSet.getInt(2));
			resultSet.close();
			statement.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		for (Object item : Params.navigation.configurableAcceleratorMenuItems)
		{
			// Element 0 of each item is its path; elements 1 and 2 are the menu name and item name
			// that save writes.
			Vector menuItem = (Vector)item;
			Integer code = shortcuts.get(menuItem.elementAt(0));
			// A stored code that is missing from the list makes indexOf return -1, which is
			// clamped to the blank entry. For example, VK_A sits at index 11: the blank, then the
			// ten digits, then A.
			int key = code == null ? 0 : Math.max(0, keyCodes.indexOf(code));
			// The menu item vector itself becomes the row key, and its path is shown with each "|"
			// replaced by " > ".
			addRow(menuItem, new Object[] {((String)menuItem.elementAt(0)).replace("|", " > "), keyNames.elementAt(key)});
		}
	}

	public void save() throws Exception
	{
		// Ends any open cell edit, so that the value being chosen is saved too.
		stopEditing();
		Vector<Integer> used = new Vector<Integer>();
		try
		{
			// Deleting every row of the user before inserting means a shortcut that was cleared
			// leaves no row behind.
			PreparedStatement statement = Params.db.prepareStatement("delete from tblMenuShortcuts where UserID = ?");
			statement.setString(1, Params.userID);
			statement.executeUpdate();
			statement.close();
			statement = Params.db.prepareStatement(
				"insert into tblMenuShortcuts (UserID, AcceleratorKey, MenuItemPath, MenuName, MenuItemName) values (?, ?, ?, ?, ?)");
			for (int row = 0; row < model.getRowCount(); row++)
			{
				// A name that is not in the list maps to index 0, code 0, and that row is skipped.
				int code = keyCodes.elementAt(Math.max(0, keyNames.indexOf(model.getValueAt(row, 1))));
				if (code == 0)
					continue;
				// A key already given to an earlier row stops the save with an error that names
				// the shortcut.
				if (used.contains(code))
					throw new Exception("The shortcut Ctrl+Shift+" + model.getValueAt(row, 1) + " is given to more than one menu item");
				used.addElement(code);
				Vector menuItem = (Vector)keys.elementAt(row);
				statement.setString(1, Params.userID);
				statement.setInt(2, code);
				statement.setString(3, (String)menuItem.elementAt(0));
				statement.setString(4, (String)menuItem.elementAt(1));
				statement.setString(5, (String)menuItem.elementAt(2));
				statement.executeUpdate();
			}
			statement.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		changed = false;
		// Rebuilding the menu bar and putting it on the frame applies the saved shortcuts at once.
		Params.navigation.createMenuBar();
		Params.frame.setJMenuBar(Params.navigation.getMenuBar());
		Params.frame.validate();
	}
}
