/*
 * Lists and edits the users of tblUser, showing each user type by its description from
 * tblUserType. readRows reads the types first, so that the parallel ID and name lists and the type
 * drop-down match the database, then fills the rows that pass the ID filter. Each row's key is its
 * user ID as read, or null for a row added since. save inserts the null-keyed rows, updates the
 * rest by their old ID, then makes the saved IDs the keys.
 */
package com.welrira.truempg;

import com.welrira.textfields.TextField;
import com.welrira.utils.DropdownCellEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * The System Users screen: the users of tblUser, with their name, password and user type, that
 * Logon checks against. The filter limits the list to the user IDs that start with it.
 */
class UserDetails extends TableScreen
{
	private TextField filter = new TextField(20);
	/**
	 * Parallel to userTypeNames: the ID at an index belongs to the name at the same index, as
	 * readUserTypes fills them.
	 */
	private Vector<Integer> userTypeIDs = new Vector<Integer>();
	private Vector<String> userTypeNames = new Vector<String>();

	UserDetails()
	{
		super(new String[] {"User ID", "Name", "Password", "User type"}, new boolean[] {true, true, true, true});
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filterPanel.add(new JLabel("User ID starts with:"));
		filterPanel.add(filter);
		add(filterPanel, BorderLayout.NORTH);
		table.getColumnModel().getColumn(2).setCellRenderer(new DefaultTableCellRenderer()
		{
			protected void setValue(Object value)
			{
				// Shows one asterisk a character, so "abc" is drawn as "***"; a null password
				// draws as empty.
				super.setValue(value == null ? "" : "*".repeat(value.toString().length()));
			}
		});
	}

	public void clearFilter()
	{
		filter.setText("");
	}

	/**
	 * Reads the user types of tblUserType, by description, into the two lists.
	 */
	static void readUserTypes(Vector<Integer> userTypeIDs, Vector<String> userTypeNames) throws SQLException
	{
		userTypeIDs.clear();
		userTypeNames.clear();
		ResultSet resultSet = Params.db_statement.executeQuery("select ID, Description from tblUserType order by Description");
		while (resultSet.next())
		{
			userTypeIDs.addElement(resultSet.getInt(1));
			userTypeNames.addElement(resultSet.getString(2).trim());
		}
		resultSet.close();
	}

	protected void readRows() throws Exception
	{
		try
		{
			readUserTypes(userTypeIDs, userTypeNames);
			// A new drop-down on every read, so types added or renamed since the last read are
			// offered.
			table.getColumnModel().getColumn(3).setCellEditor(new DropdownCellEditor(userTypeNames));
			PreparedStatement statement = Params.db.prepareStatement(
				"select UserID, UserName, Password, UserType from tblUser where UserID like ? order by UserID");
			// Prefix match: a filter of "AB" gives 'AB%', a blank filter gives '%', and a % or _
			// typed in it acts as a LIKE wildcard.
			statement.setString(1, filter.getText().trim() + "%");
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				// -1 when the stored type ID is not in tblUserType; the cell is then blank, and
				// save refuses the row until a type is chosen.
				int type = userTypeIDs.indexOf(resultSet.getInt(4));
				addRow(resultSet.getString(1).trim(), new Object[] {resultSet.getString(1).trim(), resultSet.getString(2),
						resultSet.getString(3), type < 0 ? "" : userTypeNames.elementAt(type)});
			}
			resultSet.close();
			statement.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	public void add()
	{
		// A null key marks the row as new, so save inserts it.
		addRow(null, new Object[] {"", "", "", ""});
		table.editCellAt(model.getRowCount() - 1, 0);
	}

	public void save() throws Exception
	{
		stopEditing();
		// New keys collect in a copy because each update's where clause needs the old ID; for
		// example a row read as JS and edited to JSMITH runs the update where UserID = 'JS', and
		// JSMITH becomes its key.
		Vector<Object> savedKeys = new Vector<Object>(keys);
		try
		{
			for (int row = 0; row < model.getRowCount(); row++)
			{
				String userID = String.valueOf(model.getValueAt(row, 0)).trim();
				// Compared case-insensitively, so the system admin ID in any letter case is
				// refused.
				if (userID.equals("") || userID.equalsIgnoreCase(Params.systemAdminUserID))
					throw new Exception("Enter a user ID other than " + Params.systemAdminUserID);
				int type = userTypeNames.indexOf(model.getValueAt(row, 3));
				if (type < 0)
					throw new Exception("Choose a user type for user " + userID);
				PreparedStatement statement = Params.db.prepareStatement(keys.elementAt(row) == null ?
					"insert into tblUser (UserID, UserName, Password, UserType) values (?, ?, ?, ?)" :
					"update tblUser set UserID = ?, UserName = ?, Password = ?, UserType = ? where UserID = ?");
				statement.setString(1, userID);
				statement.setString(2, (String)model.getValueAt(row, 1));
				statement.setString(3, (String)model.getValueAt(row, 2));
				statement.setInt(4, userTypeIDs.elementAt(type));
				if (keys.elementAt(row) != null)
					statement.setString(5, (String)keys.elementAt(row));
				statement.executeUpdate();
				statement.close();
				savedKeys.setElementAt(userID, row);
			}
			keys = savedKeys;
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		changed = false;
	}

	protected void deleteRow(Object key) throws SQLException
	{
		PreparedStatement statement = Params.db.prepareStatement("delete from tblUser where UserID = ?");
		statement.setString(1, (String)key);
		statement.executeUpdate();
		statement.close();
	}
}
