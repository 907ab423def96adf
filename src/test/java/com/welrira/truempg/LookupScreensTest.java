/*
 * Drives the Setup lookup screens against a test database. Rows are added, saved, listed again and
 * deleted; a tyre make that a tyre model uses cannot be deleted; and the body styles screen pages
 * over 51 rows. The program is started once for the class, so screens and data carry over between
 * tests.
 */
package com.welrira.truempg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class LookupScreensTest extends DatabaseTestCase
{
	@BeforeClass
	public static void start() throws Exception
	{
		startProgram();
	}

	/**
	 * Adds two rows, saves, reopens the screen and deletes whichever row is listed first, then
	 * reopens it to check that only the other is left; the same JTable is read throughout, so
	 * reopening must keep the screen's table.
	 */
	private static JTable addTwoSaveReopenAndDeleteOne(String menuItem, String first, String second) throws Exception
	{
		clickMenu("Setup", menuItem);
		BodyStyle screen = (BodyStyle)screen();
		JTable table = find(screen, JTable.class);
		screen.add();
		type(table, 0, 0, first);
		screen.add();
		type(table, 1, 0, second);
		Params.navigation.actionSave();
		clickMenu("Setup", menuItem);
		assertEquals(2, table.getRowCount());
		table.setRowSelectionInterval(0, 0);
		Object deleted = table.getValueAt(0, 0);
		screen.delete();
		Params.db.commit();
		clickMenu("Setup", menuItem);
		assertEquals(1, table.getRowCount());
		assertEquals(deleted.equals(first) ? second : first, table.getValueAt(0, 0));
		return table;
	}

	@Test
	public void transmissionsAreAddedListedAndDeleted() throws Exception
	{
		addTwoSaveReopenAndDeleteOne("Transmissions", "Manual", "Automatic");
		assertEquals(1, count("select count(*) from tblTransmission"));
	}

	@Test
	public void tyreMakesAreAddedListedAndDeletedUnlessATyreModelUsesThem() throws Exception
	{
		JTable makes = addTwoSaveReopenAndDeleteOne("Tyre makes", "Michelin", "Pirelli");
		assertEquals(1, count("select count(*) from tblTyreMake"));
		Object make = makes.getValueAt(0, 0);
		clickMenu("Setup", "Tyre models");
		TyreModel models = (TyreModel)screen();
		JTable table = find(models, JTable.class);
		models.add();
		type(table, 0, 0, make);
		type(table, 0, 1, "Pilot Sport 4");
		Params.navigation.actionSave();
		clickMenu("Setup", "Tyre makes");
		makes.setRowSelectionInterval(0, 0);
		// Run on the event thread as a menu click would be; DatabaseTestCase's background thread
		// answers and records the refusal message.
		SwingUtilities.invokeAndWait(Params.navigation::actionDelete);
		assertTrue(messages.contains("Tyre make '" + make + "' has been assigned to one or more tyre model(s)"));
		assertEquals(1, count("select count(*) from tblTyreMake"));
	}

	@Test
	public void bodyStylesPageOnAfterADeleteAndStopAtAFullLastPage() throws Exception
	{
		java.sql.PreparedStatement insert = Params.db.prepareStatement("insert into tblBodyStyle (ID, Description) values (?, ?)");
		// Zero-padded so that the names sort as the IDs do, Style 09 before Style 10.
		for (int id = 1; id <= 51; id++)
		{
			insert.setInt(1, id);
			insert.setString(2, String.format("Style %02d", id));
			insert.executeUpdate();
		}
		Params.db.commit();
		clickMenu("Setup", "Body styles");
		BodyStyle screen = (BodyStyle)screen();
		JTable table = find(screen, JTable.class);
		JButton back = null, forward = null;
		for (JButton button : findAll(screen, JButton.class))
			if ("Previous group of records".equals(button.getToolTipText()))
				back = button;
			else if ("Next group of records".equals(button.getToolTipText()))
				forward = button;
		table.setRowSelectionInterval(0, 0);
		SwingUtilities.invokeAndWait(Params.navigation::actionDelete);
		// Drops any message the delete raised, so the last check covers the paging alone.
		messages.clear();
		SwingUtilities.invokeAndWait(forward::doClick);
		assertEquals(1, table.getRowCount());
		assertEquals("Style 51", table.getValueAt(0, 0));
		SwingUtilities.invokeAndWait(back::doClick);
		// 51 rows less the deleted one leave 50, all on this page, so there is no next group and
		// forward is off.
		assertEquals(50, table.getRowCount());
		assertFalse(forward.isEnabled());
		assertEquals("[]", messages.toString());
	}
}
