package com.welrira.truempg;

import java.awt.GridLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The user's log-on. With security enabled the user ID and password are checked against tblUser,
 * or against the built-in system administrator; with security off the user is the system
 * administrator. Each log-on and log-off is recorded in tblUserActivity.
 */
public class Logon
{
	private Timestamp logonTime;

	/**
	 * Asks for a user ID and password until they are right, and returns false if the user
	 * cancels.
	 */
	public boolean logon() throws Exception
	{
		if (!Params.securityEnabled)
			return setUser(Params.systemAdminUserID, Params.systemAdminPassword);
		JTextField userID = new JTextField(15);
		JPasswordField password = new JPasswordField(15);
		JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
		panel.add(new JLabel("User ID"));
		panel.add(userID);
		panel.add(new JLabel("Password"));
		panel.add(password);
		while (JOptionPane.showConfirmDialog(Params.frame, panel, Params.applicationTitle + " - Log on", JOptionPane.OK_CANCEL_OPTION,
											 JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			if (setUser(userID.getText().trim(), new String(password.getPassword())))
				return true;
			JOptionPane.showMessageDialog(Params.frame, "The user ID or password is not correct", "Log on", JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	/**
	 * Sets Params' user from the user ID and password and records the log-on, or returns false
	 * when they do not match a user.
	 */
	public boolean setUser(String userID, String password) throws Exception
	{
		try
		{
			if (userID.equalsIgnoreCase(Params.systemAdminUserID))
			{
				if (!password.equals(Params.systemAdminPassword))
					return false;
				Params.userID = Params.systemAdminUserID;
				Params.userName = "System administrator";
				Params.userType = "Admin";
				Params.userTypeID = 0;
			}
			else
			{
				PreparedStatement statement = Params.db.prepareStatement(
					"select tblUser.UserName, tblUser.UserType, tblUserType.Description " +
					"from tblUser left join tblUserType on tblUserType.ID = tblUser.UserType " +
					"where tblUser.UserID = ? and tblUser.Password = ?");
				statement.setString(1, userID);
				statement.setString(2, password);
				ResultSet resultSet = statement.executeQuery();
				boolean found = resultSet.next();
				if (found)
				{
					Params.userID = userID;
					Params.userName = resultSet.getString(1);
					Params.userTypeID = resultSet.getInt(2);
					Params.userType = resultSet.getString(3) == null ? "" : resultSet.getString(3).trim();
				}
				resultSet.close();
				statement.close();
				if (!found)
					return false;
			}
			logonTime = new Timestamp(System.currentTimeMillis());
			PreparedStatement statement = Params.db.prepareStatement("insert into tblUserActivity (UserID, Logon) values (?, ?)");
			statement.setString(1, Params.userID);
			statement.setTimestamp(2, logonTime);
			statement.executeUpdate();
			statement.close();
			Params.db.commit();
		}
		catch (SQLException ex)
		{
			Params.db.rollback();
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		return true;
	}

	/**
	 * Records the log-off of this log-on.
	 */
	public void logoutUser(String userID) throws Exception
	{
		try
		{
			PreparedStatement statement = Params.db.prepareStatement("update tblUserActivity set Logoff = ? where UserID = ? and Logon = ?");
			statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			statement.setString(2, userID);
			statement.setTimestamp(3, logonTime);
			statement.executeUpdate();
			statement.close();
			Params.db.commit();
		}
		catch (SQLException ex)
		{
			Params.db.rollback();
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	/**
	 * Asks for the current password and a new one twice, and saves the new one in tblUser. The
	 * built-in system administrator's password cannot be changed.
	 */
	public void changePassword(String userID)
	{
		if (userID.equals(Params.systemAdminUserID))
		{
			JOptionPane.showMessageDialog(Params.frame, "The system administrator's password cannot be changed", "Change password",
										  JOptionPane.ERROR_MESSAGE);
			return;
		}
		JPasswordField oldPassword = new JPasswordField(15);
		JPasswordField newPassword = new JPasswordField(15);
		JPasswordField confirmPassword = new JPasswordField(15);
		JPanel panel = new JPanel(new GridLayout(3, 2, 5, 5));
		panel.add(new JLabel("Current password"));
		panel.add(oldPassword);
		panel.add(new JLabel("New password"));
		panel.add(newPassword);
		panel.add(new JLabel("Confirm new password"));
		panel.add(confirmPassword);
		if (JOptionPane.showConfirmDialog(Params.frame, panel, "Change password", JOptionPane.OK_CANCEL_OPTION,
										  JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		String message;
		if (!new String(newPassword.getPassword()).equals(new String(confirmPassword.getPassword())))
			message = "The new password and its confirmation differ";
		else
		{
			try
			{
				PreparedStatement statement = Params.db.prepareStatement("update tblUser set Password = ? where UserID = ? and Password = ?");
				statement.setString(1, new String(newPassword.getPassword()));
				statement.setString(2, userID);
				statement.setString(3, new String(oldPassword.getPassword()));
				int updated = statement.executeUpdate();
				statement.close();
				Params.db.commit();
				message = updated == 1 ? "The password has been changed" : "The current password is not correct";
			}
			catch (SQLException ex)
			{
				message = ex.getMessage();
			}
		}
		JOptionPane.showMessageDialog(Params.frame, message, "Change password", JOptionPane.INFORMATION_MESSAGE);
	}
}
