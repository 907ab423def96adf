/*
 * Exercises the security setup through the program's own menus and screens, with each test
 * building on the users, user types and settings that earlier tests stored in the shared database.
 * The run refuses security with no users, saves user types and users, checks a refused save,
 * enables security, grants menu access per user type, deletes a logged-on user and saves a menu
 * shortcut. Tests that log on as another user log back on as the system administrator, so later
 * tests still reach every menu.
 */
package com.welrira.truempg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import com.welrira.textfields.TextField;

import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes the tests run a_, b_, bb_, c_ and so on; bb_ sorts between b_ and c_, which
 * matters because each test depends on rows saved before it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SecurityTest extends DatabaseTestCase
{
	/**
	 * Runs once for the class, so all tests share one running program.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		startProgram();
	}

	@Test
	public void a_enableSecurityIsRefusedWithNoUsers() throws Exception
	{
		clickMenu("Setup", "Security", "Enable security");
		assertTrue(messages.contains("No users have been setup"));
		// The refusal is checked twice: the menu tick stays off, and the flag stays false after
		// the parameters are read again.
		assertFalse(Params.navigation.securityEnabledMenuOption.getState());
		Params.readParameterDetails();
		assertFalse(Params.securityEnabled);
	}

	@Test
	public void b_userTypesAndUsersAreSavedAndFoundAndUsersLogOn() throws Exception
	{
		clickMenu("Setup", "Security", "User types");
		BodyStyle userTypes = (BodyStyle)screen();
		userTypes.add();
		// The Engineer type must be saved before a user can be given it below.
		type(find(userTypes, JTable.class), 0, 0, "Engineer");
		Params.navigation.actionSave();
		clickMenu("Setup", "Security", "System users");
		UserDetails users = (UserDetails)screen();
		users.add();
		JTable table = find(users, JTable.class);
		type(table, 0, 0, "JB");
		type(table, 0, 1, "Jo Bloggs");
		type(table, 0, 2, "secret");
		type(table, 0, 3, "Engineer");
		Params.navigation.actionSave();
		users.find();
		assertEquals(1, table.getRowCount());
		assertEquals("Engineer", table.getValueAt(0, 3));
		// A filter of X matches no user, so the list empties; clearing the filter brings JB back.
		find(users, TextField.class).setText("X");
		users.find();
		assertEquals(0, table.getRowCount());
		Params.navigation.actionClearFilter();
		users.find();
		assertEquals(1, table.getRowCount());
		// A wrong password is refused; the right one sets Params.userType from the user's type,
		// and logging back on as the system administrator restores full rights for later tests.
		assertFalse(Params.userLogon.setUser("JB", "wrong"));
		assertTrue(Params.userLogon.setUser("JB", "secret"));
		assertEquals("Engineer", Params.userType);
		assertTrue(Params.userLogon.setUser(Params.systemAdminUserID, Params.systemAdminPassword));
	}

	@Test
	public void bb_aRefusedSaveStoresNothingAndTheCorrectedSaveStoresEveryUser() throws Exception
	{
		clickMenu("Setup", "Security", "System users");
		UserDetails users = (UserDetails)screen();
		JTable table = find(users, JTable.class);
		users.add();
		// Row 0 already holds JB from the previous test, so the new users go into rows 1 and 2; LT
		// is left without a user type.
		type(table, 1, 0, "KS");
		type(table, 1, 3, "Engineer");
		users.add();
		type(table, 2, 0, "LT");
		// Saving runs on the event dispatch thread and waits; the count of 1 shows that KS, though
		// complete, was not stored either when LT was refused.
		SwingUtilities.invokeAndWait(Params.navigation::actionSave);
		assertTrue(messages.contains("Choose a user type for user LT"));
		assertEquals(1, count("select count(*) from tblUser"));
		type(table, 2, 3, "Engineer");
		Params.navigation.actionSave();
		users.find();
		// After LT gets a type, one save stores both, so JB, KS and LT make 3 rows.
		assertEquals(3, table.getRowCount());
		assertEquals(3, count("select count(*) from tblUser"));
	}

	@Test
	public void c_enableSecurityIsKeptWithAUser() throws Exception
	{
		clickMenu("Setup", "Security", "Enable security");
		assertTrue(Params.navigation.securityEnabledMenuOption.getState());
		Params.readParameterDetails();
		assertTrue(Params.securityEnabled);
	}

	@Test
	public void d_aUserGetsOnlyTheMenuItemsOfItsTypeAndSystemGetsAll() throws Exception
	{
		clickMenu("Setup", "Security", "Menu access");
		MenuAccess access = (MenuAccess)screen();
		JTable table = find(access, JTable.class);
		// Ticks column 1 of the Vehicle makes row, which is found by its label rather than a fixed
		// index.
		type(table, rowOf(table, 0, "Setup > Vehicle makes"), 1, true);
		Params.navigation.actionSave();
		access.find();
		assertEquals(true, table.getValueAt(rowOf(table, 0, "Setup > Vehicle makes"), 1));
		// The menu bar is rebuilt after each logon so it reflects that user's access: JB gets
		// Vehicle makes but not Fuel types, while the system administrator gets both.
		Params.userLogon.setUser("JB", "secret");
		Params.navigation.createMenuBar();
		assertTrue(menuItem("Setup", "Vehicle makes").isEnabled());
		assertFalse(menuItem("Setup", "Fuel types").isEnabled());
		Params.userLogon.setUser(Params.systemAdminUserID, Params.systemAdminPassword);
		Params.navigation.createMenuBar();
		assertTrue(menuItem("Setup", "Fuel types").isEnabled());
	}

	@Test
	public void e_loggedOnUsersAreListedAndDeleted() throws Exception
	{
		clickMenu("Setup", "Security", "Logged on users");
		LoggedOnUsers loggedOn = (LoggedOnUsers)screen();
		JTable table = find(loggedOn, JTable.class);
		int rows = table.getRowCount();
		// At least two sessions are expected from the logons made in earlier tests; deleting the
		// selected first row must leave one fewer.
		assertTrue(rows >= 2);
		table.setRowSelectionInterval(0, 0);
		SwingUtilities.invokeAndWait(Params.navigation::actionDelete);
		loggedOn.find();
		assertEquals(rows - 1, table.getRowCount());
	}

	@Test
	public void f_menuShortcutsAreSavedAndPutOnTheMenus() throws Exception
	{
		clickMenu("Edit", "Menu shortcuts");
		MenuAccelerators shortcuts = (MenuAccelerators)screen();
		JTable table = find(shortcuts, JTable.class);
		type(table, rowOf(table, 0, "Setup > Vehicle makes"), 1, "M");
		Params.navigation.actionSave();
		shortcuts.find();
		assertEquals("M", table.getValueAt(rowOf(table, 0, "Setup > Vehicle makes"), 1));
		// The saved letter M becomes Ctrl+Shift+M on the Vehicle makes menu item.
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
					 menuItem("Setup", "Vehicle makes").getAccelerator());
	}
}
