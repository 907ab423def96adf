/*
 * Exports a database with sample rows through the File menu, clears it down, imports the export
 * and checks that the rows are back. Text holding a quote and markup characters must come back
 * unchanged, and a second import must add no duplicates. Dialogs are driven through the helpers of
 * DatabaseTestCase, whose background thread answers each question.
 */
package com.welrira.truempg;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.welrira.textfields.TextField;

import org.junit.Test;

public class DatabaseTransferTest extends DatabaseTestCase
{
	/**
	 * Enters the file name and presses Start when one is given, then waits up to 30 seconds (600
	 * waits of 50 ms) for the dialog to close, and empties the event queue so that work it left
	 * queued is done.
	 */
	private static void run(JDialog dialog, String filename) throws Exception
	{
		if (filename != null)
		{
			SwingUtilities.invokeAndWait(() -> find(dialog, TextField.class).setText(filename));
			press(dialog, "Start");
		}
		for (int i = 0; i < 600 && dialog.isDisplayable(); i++)
			Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void anExportedDatabaseIsBackAfterClearDownAndImport() throws Exception
	{
		startProgram();
		Params.db_statement.executeUpdate("insert into tblBodyStyle (ID, Description) values (7, 'Estate')");
		Params.db_statement.executeUpdate("insert into tblTestSession (ID, TestDate, VRM, EngineSize, Notes) values (3, DATE('2024-03-05'), 'AB12 CDE', 1.6, 'Tom''s <car> & more')");
		Params.db.commit();
		File export = new File(home, "export.zip");
		run(openDialog("TrueMPG - Export Database", "File", "Database", "Export database"), export.getPath());
		assertEquals(true, export.length() > 0);
		run(openDialog("TrueMPG - Clear Down Database", "File", "Database", "Clear down database"), null);
		assertEquals(messages.toString(), 0, count("select count(*) from tblBodyStyle"));
		assertEquals(0, count("select count(*) from tblTestSession"));
		assertEquals(0, count("select count(*) from tblUserActivity"));
		run(openDialog("TrueMPG - Import Database", "File", "Database", "Import database"), export.getPath());
		assertEquals(1, count("select count(*) from tblBodyStyle where ID = 7 and Description = 'Estate'"));
		assertEquals(1, count("select count(*) from tblTestSession where ID = 3 and TestDate = DATE('2024-03-05') and EngineSize = 1.6" +
							  " and Notes = 'Tom''s <car> & more'"));
		assertEquals(1, count("select count(*) from tblUserActivity"));
		assertEquals(23, count("select Version from tblDatabaseVersion"));
		// A repeat import over the same rows must still leave one body style.
		run(openDialog("TrueMPG - Import Database", "File", "Database", "Import database"), export.getPath());
		assertEquals(1, count("select count(*) from tblBodyStyle"));
	}
}
