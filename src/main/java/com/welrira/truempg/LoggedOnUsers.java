/*
 * Lists the log-ons in tblUserActivity that have no log-off, oldest first, and deletes the ones
 * the user selects. readRows fills the table through TableScreen.addRow, giving each row a
 * two-part key of trimmed user ID and raw log-on timestamp. TableScreen.delete hands each such key
 * back to deleteRow, which matches the database row on both parts.
 */
package com.welrira.truempg;

import com.welrira.textfields.LightDateTimeField;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * The Logged On Users screen: who is logged on (the rows of tblUserActivity with no log-off) and
 * since when. Delete removes the selected log-ons, such as one left by a program that stopped.
 */
class LoggedOnUsers extends TableScreen
{
	LoggedOnUsers()
	{
		// All three columns are read-only, so the screen can only list and delete.
		super(new String[] {"User ID", "Name", "Logged on since"}, new boolean[] {false, false, false});
	}

	protected void readRows() throws Exception
	{
		// One field is reused for every row to turn each timestamp into text in the configured
		// date-time format.
		LightDateTimeField logon = new LightDateTimeField();
		logon.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
		try
		{
			// The left join keeps a log-on whose user ID has no tblUser row, with a null name.
			ResultSet resultSet = Params.db_statement.executeQuery(
				" select tblUserActivity.UserID, tblUser.UserName, tblUserActivity.Logon" +
				" from tblUserActivity left join tblUser on tblUser.UserID = tblUserActivity.UserID" +
				" where tblUserActivity.Logoff is null order by tblUserActivity.Logon");
			while (resultSet.next())
			{
				logon.setDateTime(resultSet.getTimestamp(3));
				// The key keeps the Timestamp itself rather than the formatted text, so deleteRow
				// can match Logon exactly.
				addRow(new Object[] {resultSet.getString(1).trim(), resultSet.getTimestamp(3)},
					   new Object[] {resultSet.getString(1).trim(), resultSet.getString(2), logon.getText()});
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	protected void deleteRow(Object key) throws SQLException
	{
		PreparedStatement statement = Params.db.prepareStatement("delete from tblUserActivity where UserID = ? and Logon = ?");
		// The key is the array built in readRows: element 0 is the user ID and element 1 is the
		// log-on time.
		statement.setString(1, (String)((Object[])key)[0]);
		statement.setTimestamp(2, (Timestamp)((Object[])key)[1]);
		statement.executeUpdate();
		statement.close();
	}
}
