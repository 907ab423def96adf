/*
 * Checks that a new database is created at schema version 23 and that opening it again keeps both
 * the version and the stored rows.
 */
package com.welrira.truempg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends DatabaseTestCase
{
	@Test
	public void aNewDatabaseGetsTheSchemaAtVersion23AndASecondStartKeepsIt() throws Exception
	{
		assertEquals(23, count("select Version from tblDatabaseVersion where ID = 1"));
		// A row is committed first so reopening can be seen to keep data; a single version row
		// shows the version table was not filled again.
		Params.db_statement.executeUpdate("insert into tblBodyStyle (ID, Description) values (1, 'Saloon')");
		Params.db.commit();
		openDatabase(Params.db_name);
		assertEquals(23, count("select Version from tblDatabaseVersion where ID = 1"));
		assertEquals(1, count("select count(*) from tblBodyStyle"));
		assertEquals(1, count("select count(*) from tblDatabaseVersion"));
	}
}
