package com.welrira.truempg;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Hands out unique IDs for a table's field from tblNextID, on Params' own nextID connection, so
 * that an ID once given is committed whatever becomes of the caller's transaction. A field with no
 * row yet starts after the highest ID the table holds.
 */
public class IDGenerator
{
	/**
	 * Synchronized so threads of this program sharing the nextID connection cannot read the same
	 * NextID.
	 */
	public static synchronized long getID(String tableName, String fieldName)
	throws Exception
	{
		long ID = 0;
		boolean exists = false;
		try
		{
			PreparedStatement statement = Params.nextID_db.prepareStatement("select NextID from tblNextID where TableName = ? and FieldName = ?");
			statement.setString(1, tableName);
			statement.setString(2, fieldName);
			ResultSet resultSet = statement.executeQuery();
			if (resultSet.next())
			{
				ID = resultSet.getLong(1);
				exists = true;
			}
			resultSet.close();
			statement.close();
			if (!exists)
			{
				// Table and field names come from the program's own code, never from input.
				resultSet = Params.nextID_db_statement.executeQuery("select max(" + fieldName + ") from " + tableName);
				// On an empty table max is SQL null, which getLong reads as 0, so the first ID is
				// 1.
				if (resultSet.next())
					ID = resultSet.getLong(1) + 1;
				resultSet.close();
				statement = Params.nextID_db.prepareStatement("insert into tblNextID (NextID, TableName, FieldName) values (?, ?, ?)");
			}
			else
				statement = Params.nextID_db.prepareStatement("update tblNextID set NextID = ? where TableName = ? and FieldName = ?");
			// One past the ID returned is stored: if the row holds 41, this call returns 41 and
			// stores 42.
			statement.setLong(1, ID + 1);
			statement.setString(2, tableName);
			statement.setString(3, fieldName);
			statement.executeUpdate();
			statement.close();
			Params.nextID_db.commit();
		}
		catch (SQLException ex)
		{
			try
			{
				// A failed rollback is ignored so that the original error is the one thrown.
				Params.nextID_db.rollback();
			}
			catch (SQLException e) {}
			// The SQL state and error code travel in the message of a plain Exception.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		return ID;
	}
}
