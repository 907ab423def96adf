package com.welrira.truempg;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts a Derby network server in this process on 127.0.0.1 at a free port, in a temporary
 * derby.system.home, points the definition file at a new database on it and opens it through the
 * start's own code, which creates the schema.
 */
public abstract class DatabaseTestCase
{
	protected static NetworkServerControl server;
	protected static File home;
	protected static int port;
	private static int databases = 0;

	@BeforeClass
	public static void startDatabase() throws Exception
	{
		home = Files.createTempDirectory("truempg").toFile();
		// Set before the server starts so that Derby keeps its databases in the temporary
		// directory.
		System.setProperty("derby.system.home", home.getPath());
		// Port 0 picks a free port. The socket is closed again so that Derby can bind that port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port);
		server.start(null);
		// start does not wait for the server to accept connections, so the loop pings up to 50
		// times, 100 ms apart, about 5 s.
		for (int i = 0; i < 50; i++)
		{
			try
			{
				server.ping();
				break;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		// databases counts up across all classes in one run, so each class gets a new database:
		// test1, test2, and so on.
		openDatabase("test" + (++databases));
	}

	protected static void openDatabase(String name) throws Exception
	{
		// The old connections are closed before the definition file points at another database.
		Params.CloseDBConnections();
		File definition = new File(home, "test.def");
		try (FileWriter writer = new FileWriter(definition))
		{
			writer.write("Database=DERBY\nDBServer=127.0.0.1\nDBPort=" + port + "\nDBName=" + name +
						 "\nEnvironment=TEST\nHelp=Help\nRscript=/usr/bin/Rscript\n");
		}
		Params.definitionFile = definition.getPath();
		// A new database has no security row, which leaves the flag as an earlier test set it.
		Params.securityEnabled = false;
		TrueMPG.openDatabase();
	}

	/**
	 * Logs on and builds the menus and screens, as the start does.
	 */
	protected static void startProgram() throws Exception
	{
		// Started first so that any message Logon shows is answered instead of blocking the test.
		answerMessages();
		Params.userLogon = new Logon();
		Params.userLogon.logon();
		Params.navigation = new Navigation();
	}

	/**
	 * From now on every message or question the program shows is answered with OK, Yes or the
	 * choice it offers first, at once, and its text is kept in messages.
	 */
	protected static Vector<String> messages = new Vector<String>();

	private static Thread answer = null;

	private static void answerMessages()
	{
		// Only one answering thread runs per JVM; later calls leave it running.
		if (answer != null)
			return;
		answer = new Thread(() -> {
			while (true)
			{
				for (Window window : Window.getWindows())
				{
					// A dialog turns visible and queues its shown event, on which JOptionPane clears
					// its value, under the tree lock: an answer queued after that comes after it.
					boolean visible;
					synchronized (window.getTreeLock())
					{
						visible = window.isVisible();
					}
					JOptionPane pane = visible && window instanceof JDialog ? find((JDialog)window, JOptionPane.class) : null;
					// Only a pane still waiting for an answer is recorded and answered.
					if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE)
					{
						messages.addElement(String.valueOf(pane.getMessage()));
						SwingUtilities.invokeLater(() -> {
							// A pane that asks for input is given its initial selection as the
							// answer.
							if (pane.getWantsInput())
								pane.setInputValue(pane.getInitialSelectionValue());
							// YES_OPTION has the same value as OK_OPTION, so OK-only messages are
							// answered too. Setting the value closes the dialog.
							pane.setValue(JOptionPane.YES_OPTION);
						});
					}
				}
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e) {}
			}
		});
		// A daemon thread, so its endless loop does not keep the JVM alive after the tests.
		answer.setDaemon(true);
		answer.start();
	}

	/**
	 * Clicks the menu item at the end of the path of menu names.
	 */
	protected static void clickMenu(String... path) throws Exception
	{
		JMenuItem item = menuItem(path);
		// Waits for the click on the event thread, so the screen is in place on return. Menu items
		// that open a modal dialog need openDialog instead.
		SwingUtilities.invokeAndWait(() -> item.doClick());
	}

	protected static JMenuItem menuItem(String... path)
	{
		MenuElement menu = Params.navigation.getMenuBar();
		for (String name : path)
		{
			MenuElement found = null;
			for (MenuElement item : menu.getSubElements())
			{
				// A menu keeps its items in a popup menu, so the popup's items are searched by
				// name directly.
				if (item instanceof JPopupMenu)
					item = item.getSubElements().length > 0 ? findIn(item, name) : null;
				else if (!(item instanceof JMenuItem) || !((JMenuItem)item).getText().equals(name))
					item = null;
				// If names repeat, found keeps the last match.
				if (item != null)
					found = item;
			}
			if (found == null)
				throw new AssertionError("No menu item " + name);
			menu = found;
		}
		return (JMenuItem)menu;
	}

	private static MenuElement findIn(MenuElement popup, String name)
	{
		for (MenuElement item : popup.getSubElements())
			if (item instanceof JMenuItem && ((JMenuItem)item).getText().equals(name))
				return item;
		return null;
	}

	/**
	 * Clicks the menu item without waiting, and returns the dialog it opens.
	 */
	protected static JDialog openDialog(String title, String... path) throws Exception
	{
		// invokeLater, because the click does not return while the modal dialog it opens is
		// showing.
		SwingUtilities.invokeLater(menuItem(path)::doClick);
		// Waits up to 200 times 50 ms, about 10 s.
		for (int i = 0; i < 200; i++)
		{
			for (Window window : Window.getWindows())
				if (window.isVisible() && window instanceof JDialog && title.equals(((JDialog)window).getTitle()) &&
					find((JDialog)window, JOptionPane.class) == null)
					return (JDialog)window;
			Thread.sleep(50);
		}
		throw new AssertionError("No dialog " + title);
	}

	/**
	 * The first component of the class inside the container.
	 */
	protected static <T> T find(Container container, Class<T> type)
	{
		// Depth-first, so the first match in component order wins, nested ones included.
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
				return type.cast(component);
			if (component instanceof Container)
			{
				T found = find((Container)component, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	protected static <T> Vector<T> findAll(Container container, Class<T> type)
	{
		Vector<T> found = new Vector<T>();
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
				found.addElement(type.cast(component));
			if (component instanceof Container)
				found.addAll(findAll((Container)component, type));
		}
		return found;
	}

	/**
	 * The first row whose column holds the value, or -1.
	 */
	protected static int rowOf(JTable table, int column, Object value)
	{
		for (int row = 0; row < table.getRowCount(); row++)
			if (value.equals(table.getValueAt(row, column)))
				return row;
		return -1;
	}

	protected static JButton button(Container container, String text)
	{
		for (JButton button : findAll(container, JButton.class))
			if (text.equals(button.getText()))
				return button;
		throw new AssertionError("No button " + text);
	}

	protected static void press(Container container, String text) throws Exception
	{
		JButton button = button(container, text);
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/**
	 * Puts a value into a table cell as a finished edit would.
	 */
	protected static void type(JTable table, int row, int column, Object value) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// An open editor is cancelled first so that it cannot write its own value over this
			// one when it stops.
			if (table.isEditing())
				table.getCellEditor().cancelCellEditing();
			table.setValueAt(value, row, column);
		});
	}

	protected static Object screen() throws Exception
	{
		// Lets already queued events, such as a menu click's, finish before the screen is read.
		SwingUtilities.invokeAndWait(() -> {});
		return Params.navigation.getCurrentApplicationScreen().getScreenObject();
	}

	@AfterClass
	public static void stopDatabase() throws Exception
	{
		Params.CloseDBConnections();
		// Cleared so that nothing later uses a connection to the stopped server.
		Params.db = null;
		server.shutdown();
	}

	/**
	 * The first number the query gives, read on the event thread, which the program's own
	 * queries share the statement with.
	 */
	protected static int count(String query) throws Exception
	{
		// One-element arrays carry the result and the failure out of the lambda.
		int[] count = new int[1];
		Exception[] failure = new Exception[1];
		Runnable read = () -> {
			try
			{
				ResultSet resultSet = Params.db_statement.executeQuery(query);
				resultSet.next();
				count[0] = resultSet.getInt(1);
				resultSet.close();
			}
			catch (Exception e)
			{
				failure[0] = e;
			}
		};
		// invokeAndWait throws when called on the event thread, so there the query runs directly.
		if (SwingUtilities.isEventDispatchThread())
			read.run();
		else
			SwingUtilities.invokeAndWait(read);
		// The failure from the event thread is rethrown on the caller's thread.
		if (failure[0] != null)
			throw failure[0];
		return count[0];
	}
}
