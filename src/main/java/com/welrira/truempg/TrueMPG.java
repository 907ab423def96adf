/*
 * Starts the program. It handles the /log= arguments, opens and prepares the database, logs the
 * user on, builds the navigation and shows the main frame. openDatabase reads the definition file
 * and connects. It then builds the schema from the XML schema resource when tblDatabaseVersion is
 * absent, runs DatabaseVersion.checkVersion, and loads the settings. Any exception during start-up
 * is printed, shown in a dialog, and ends the process with status 1. Cancelling the log-on closes
 * the connections and exits with status 0.
 */
package com.welrira.truempg;

import com.welrira.utils.SaveOutput;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The program's start: reads the definition file, opens the database (creating its tables from
 * the schema file when it has none yet), brings it to the current version, reads the settings,
 * logs the user on, then shows the main window.
 */
public class TrueMPG
{
	public static void main(String[] args)
	{
		try
		{
			// The prefix check ignores case, and the file name is the text after the five
			// characters of "/log=". For example, "/LOG=run.txt" gives "run.txt".
			for (String arg : args)
				if (arg.toLowerCase().startsWith("/log="))
				{
					Params.logFile = true;
					SaveOutput.start(arg.substring(5));
				}
			openDatabase();
			// Kept in Params because this Logon holds the log-on time that logoutUser later
			// matches.
			Params.userLogon = new Logon();
			if (!Params.userLogon.logon())
			{
				Params.CloseDBConnections();
				System.exit(0);
			}
			// Built only after a successful log-on, once Params holds the user's ID and type.
			Params.navigation = new Navigation();
			showFrame();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), Params.applicationTitle, JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Opens the database named by the definition file, creates its tables when it is new, checks
	 * its version and reads the settings held in it.
	 */
	public static void openDatabase() throws Exception
	{
		Params.OpenDefinitionFile();
		// The flag passed is true when the configured database name is DERBY, ignoring case.
		Params.OpenDBConnections(Params.database.equalsIgnoreCase("DERBY"));
		// Whether tblDatabaseVersion is present decides whether the database is new.
		if (!tableExists("tblDatabaseVersion"))
			createTables();
		DatabaseVersion.checkVersion();
		Params.readParameterDetails();
	}

	private static boolean tableExists(String tableName) throws SQLException
	{
		// Tries the name as given, in upper case and in lower case, since databases store unquoted
		// names in differing cases; the first match ends the search.
		for (String name : new String[] {tableName, tableName.toUpperCase(), tableName.toLowerCase()})
		{
			ResultSet tables = Params.db.getMetaData().getTables(null, null, name, null);
			boolean exists = tables.next();
			tables.close();
			if (exists)
				return true;
		}
		return false;
	}

	/**
	 * Creates every table of the schema file with its key, and inserts the rows it holds.
	 */
	private static void createTables() throws Exception
	{
		InputStream schema = TrueMPG.class.getClassLoader().getResourceAsStream(Params.databaseSchemaFile);
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(schema);
		try
		{
			NodeList tables = document.getElementsByTagName("table");
			for (int i = 0; i < tables.getLength(); i++)
			{
				Element table = (Element)tables.item(i);
				// The key attribute is a comma-separated list of key columns, used both for not
				// null and for the primary key.
				String key = table.getAttribute("key");
				StringBuilder create = new StringBuilder("create table " + table.getAttribute("name") + " (");
				NodeList columns = table.getElementsByTagName("column");
				for (int j = 0; j < columns.getLength(); j++)
				{
					Element column = (Element)columns.item(j);
					String name = column.getAttribute("name");
					create.append(name).append(' ').append(column.getAttribute("type"));
					// Wrapping both sides in commas matches whole names only. For example, key
					// "UserID,Logon" becomes ",UserID,Logon,", which contains ",Logon," but not
					// ",Log,".
					if (("," + key + ",").contains("," + name + ","))
						create.append(" not null");
					create.append(", ");
				}
				// Every table gets a primary key, made from the key attribute as written.
				create.append("primary key (").append(key).append("))");
				Params.db_statement.executeUpdate(create.toString());
			}
			// Takes every row element in the document; each attribute other than "table" becomes a
			// column name and its value.
			NodeList rows = document.getElementsByTagName("row");
			for (int i = 0; i < rows.getLength(); i++)
			{
				NamedNodeMap attributes = rows.item(i).getAttributes();
				Vector<String> names = new Vector<String>();
				Vector<String> values = new Vector<String>();
				for (int j = 0; j < attributes.getLength(); j++)
					if (!attributes.item(j).getNodeName().equals("table"))
					{
						names.addElement(attributes.item(j).getNodeName());
						values.addElement(attributes.item(j).getNodeValue());
					}
				String insert = "insert into " + attributes.getNamedItem("table").getNodeValue() + " (" + String.join(", ", names) +
								") values (" + "?, ".repeat(values.size() - 1) + "?)";
				PreparedStatement statement = Params.db.prepareStatement(insert);
				for (int j = 0; j < values.size(); j++)
					statement.setObject(j + 1, values.elementAt(j));
				statement.executeUpdate();
				statement.close();
			}
			// One commit covers all the creates and inserts; on an SQLException the work is rolled
			// back and the error is rethrown with its state and code.
			Params.db.commit();
		}
		catch (SQLException ex)
		{
			Params.db.rollback();
			throw new Exception("Error creating the database: " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	/**
	 * Puts the menu bar, toolbar, screens and status bar of Params.navigation into Params.frame
	 * and shows it; closing it exits the program.
	 */
	public static void showFrame()
	{
		Navigation navigation = Params.navigation;
		navigation.userId.setText(Params.userID);
		navigation.userType.setText(Params.userType);
		navigation.environment.setText(Params.environment);
		JFrame frame = Params.frame;
		frame.setIconImage(Images.iconImage);
		frame.setJMenuBar(navigation.getMenuBar());
		JPanel content = new JPanel(new BorderLayout());
		content.add(navigation.getToolBar(), BorderLayout.NORTH);
		content.add(navigation.getNavigationPanel(), BorderLayout.CENTER);
		content.add(navigation.getStatusBar(), BorderLayout.SOUTH);
		frame.setContentPane(content);
		// Closing the window does nothing by itself; the listener passes it to navigation.AppExit.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				navigation.AppExit();
			}
		});
		// A fixed 1024 by 720 size; setLocationRelativeTo(null) centres the frame on the screen.
		frame.setSize(new Dimension(1024, 720));
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
