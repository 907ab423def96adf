/*
 * Edits, for each user type, which configurable menu items its users may open, kept as one
 * tblMenuAccess row per allowed item path. A combo box picks the type, and userTypeIDs holds the
 * type IDs at the same indices as the combo's names; init fills both through
 * UserDetails.readUserTypes. readRows ticks the Access column for the paths stored for the
 * selected type. Add and Delete only set or clear the tick on the selected rows. save replaces the
 * type's rows with one row per ticked item.
 */
package com.welrira.truempg;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The Menu Access screen: for the chosen user type, which of the menu items that
 * Navigation.configurableAccessMenuItems lists its users may use, kept in tblMenuAccess. Add and
 * Delete give and take away access to the selected items; Save keeps it.
 */
class MenuAccess extends TableScreen
{
	private JComboBox<String> userType = new JComboBox<String>();
	/**
	 * Indexed in step with the combo box entries, so the selected index gives the type ID.
	 */
	private Vector<Integer> userTypeIDs = new Vector<Integer>();

	MenuAccess()
	{
		super(new String[] {"Menu item", "Access"}, new boolean[] {false, true});
		JPanel typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		typePanel.add(new JLabel("User type:"));
		typePanel.add(userType);
		// The type chooser sits above the table, in the north slot of TableScreen's BorderLayout.
		add(typePanel, BorderLayout.NORTH);
		userType.addActionListener(e -> {
			try
			{
				// Only a choice made while the combo box has focus reloads the table; init calls
				// find itself after setting the model. Reloading clears any ticks that have not
				// been saved.
				if (userType.isFocusOwner())
					find();
			}
			catch (Exception ex)
			{
				// A listener cannot throw a checked exception, so a failed reload is shown in a
				// dialog.
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	public void init() throws Exception
	{
		Vector<String> userTypeNames = new Vector<String>();
		try
		{
			UserDetails.readUserTypes(userTypeIDs, userTypeNames);
			userType.setModel(new DefaultComboBoxModel<String>(userTypeNames));
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		find();
	}

	protected void readRows() throws Exception
	{
		// With no type selected, for example when no user types were read, the table stays empty.
		if (userType.getSelectedIndex() < 0)
			return;
		Vector<String> paths = new Vector<String>();
		try
		{
			PreparedStatement statement = Params.db.prepareStatement("select MenuItemPath from tblMenuAccess where UserType = ?");
			statement.setInt(1, userTypeIDs.elementAt(userType.getSelectedIndex()));
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next())
				paths.addElement(resultSet.getString(1).trim());
			resultSet.close();
			statement.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// Each row key is the menu item vector: element 0 is the path, 1 the menu name, 2 the item
		// name. The Access value is a Boolean, so getColumnClass in TableScreen gives that column
		// the Boolean class.
		for (Vector menuItem : Params.navigation.configurableAccessMenuItems)
			addRow(menuItem, new Object[] {((String)menuItem.elementAt(0)).replace("|", " > "), paths.contains(menuItem.elementAt(0))});
	}

	/**
	 * Changes only the table, and the model listener marks the screen as changed; nothing is
	 * written until save.
	 */
	private void setAccess(boolean access)
	{
		for (int row : table.getSelectedRows())
			model.setValueAt(access, row, 1);
	}

	public void add()
	{
		setAccess(true);
	}

	/**
	 * Overrides TableScreen.delete, so no row is removed and deleteRow is never called here.
	 */
	public void delete()
	{
		setAccess(false);
	}

	public void save() throws Exception
	{
		stopEditing();
		// The type ID comes from the selected index, so a type must be chosen.
		if (userType.getSelectedIndex() < 0)
			throw new Exception("Choose a user type");
		int typeID = userTypeIDs.elementAt(userType.getSelectedIndex());
		try
		{
			// Deleting the type's rows before inserting the ticked ones means an unticked item
			// loses its access.
			PreparedStatement statement = Params.db.prepareStatement("delete from tblMenuAccess where UserType = ?");
			statement.setInt(1, typeID);
			statement.executeUpdate();
			statement.close();
			statement = Params.db.prepareStatement("insert into tblMenuAccess (UserType, MenuName, MenuItemName, MenuItemPath) values (?, ?, ?, ?)");
			for (int row = 0; row < model.getRowCount(); row++)
			{
				// Boolean.TRUE.equals treats both false and null as no access.
				if (!Boolean.TRUE.equals(model.getValueAt(row, 1)))
					continue;
				Vector menuItem = (Vector)keys.elementAt(row);
				statement.setInt(1, typeID);
				statement.setString(2, (String)menuItem.elementAt(1));
				statement.setString(3, (String)menuItem.elementAt(2));
				statement.setString(4, (String)menuItem.elementAt(0));
				statement.executeUpdate();
			}
			statement.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		changed = false;
	}
}
