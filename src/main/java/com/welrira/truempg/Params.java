/*
 * Holds the application's global settings and shared database handles as static fields, plus the
 * static routines that fill them and a few formatting helpers. OpenDefinitionFile must run first:
 * it reads key=value settings and picks the database date format codes. OpenDBConnections then
 * builds a JDBC URL from those settings and opens four connections, each with auto-commit off and
 * its own statement. readParameterDetails and the two menu setup methods load number, date,
 * security and per-user menu data through those statements. The synchronized methods share one
 * private connection, and the other helpers format times, names and addresses, round numbers, wrap
 * text and list the data tables.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.truempg.dataxfer.DataTable;
import com.welrira.utils.StringBreaker;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Params
{
	public static final String companyName = "Emissions Analytics";
	public static final String productName = "TrueMPG";
	public static String licensedApplicationTitle = "TrueMPG";
	public static final String applicationTitle = "TrueMPG";
	public static final String reportApplicationTitle = "TrueMPG";
	public static final String internalDBName = "Database";
	public static final String internalDBEnvironment = "TRUEMPG";

	public static final String applicationShortcut = "TrueMPG.lnk";
	public static final String applicationShortcutLog = StringManager.removeSpaces("TrueMPGLog.txt");
	public static String applicationShortcutGroupName = "TrueMPG";

	public static final String codeVersion = "2.42.000";
	public static final int databaseVersion = 23;

	public static final String versionHistoryURL = "VersionHistory.html";
	public static final String bugListURL = "BugList.html";	

	public static String definitionFile = "default.def";
	public static String helpDirectory = "Help";
	public static String reportDirectory = "Reports";
	public static String rScript = "";
	public static String iconFile = "truempg.ico";
	public static String jarFile = "truempg.jar";
	public static String licenseFile = "com/welrira/truempg/files/license.txt";
	public static String databaseSchemaFile = "com/welrira/truempg/files/database.xml";

	public static boolean logFile = false;

	public static final int editTableCellClickCount = 1;

	/**
	 * Codes for the detected operating system; opSystem starts at OS_UNKNOWN and no method in this
	 * class changes it.
	 */
	public static final byte OS_UNKNOWN = -1;
	public static final byte OS_MRJ_2_0 = 0;
	public static final byte OS_MRJ_2_1 = 1;
	public static final byte OS_WINDOWS_NT = 2;
	public static final byte OS_WINDOWS_9x = 3;
	public static final byte OS_WINDOWS_ME = 4;
	public static final byte OS_WINDOWS_XP = 5;
	public static final byte OS_WINDOWS_VISTA = 6;
	public static final byte OS_WINDOWS_7 = 7;
	public static byte opSystem = OS_UNKNOWN;

	public static JFrame frame = new JFrame();

	public static final String xmlFileHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	public static boolean encryptFiles = false;

	public static final boolean zipFtpImageFiles = true;

	/**
	 * Taken once when the class loads, from freshly built Swing components, so they reflect the
	 * look and feel in effect at that moment.
	 */
	public static final Color labelColour = new JLabel().getForeground();
	public static final Color panelColour = new JPanel().getBackground();
	public static final Color noEditColour = Color.lightGray;

	/**
	 * The format that the date and time are input in
	 */
	public static byte dateInputFormat = 0;

	/**
	 * The format that the date and time are displayed in
	 */
	public static byte dateFormat = 3;
	/**
	 * Along with dateInputFormat, dateFormat and the two delimiters below, replaced by
	 * readParameterDetails when the system parameter row with ID 1 exists.
	 */
	public static byte dateTimeFormat = 3;
	public static char dateDelimiter = '-';
	public static char timeDelimiter = ':';

	public static String currencyCode = "";
	public static int amountDecimalPlaces = 2;
	/**
	 * Only amountFormat is reconfigured by readParameterDetails; the GBP, rate and fixed one, two
	 * and three decimal formats keep these constructor settings.
	 */
	public static AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
	public static AmountFieldFormat GBPAmountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "£", true, false);
	public static AmountFieldFormat rateFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
	public static AmountFieldFormat dp1Format = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
	public static AmountFieldFormat dp2Format = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
	public static AmountFieldFormat dp3Format = new AmountFieldFormat("###,##0.000", '.', ',', '-', true, "", false, false);
	public static String amountCurrencySymbols[] = {"","£","$"};
	
	public static byte applicationLF = 0;
	public static final byte METAL_LF = 0;
	public static final byte WINDOWS_LF = 1;
	
	public static final String systemAdminUserID = "SYSTEM";
	public static final String systemAdminPassword = "ADMIN";
	public static boolean securityEnabled = false;
	public static String userID = new String("");
	public static String userName = new String("");
	public static String userType = new String("");
	public static int userTypeID = 0;

	public static String environment = new String();

	public static Vector<File> tempFiles = new Vector<File>();

	/**
	 * Column type codes kept as strings, numbered 0 to 5.
	 */
	public static final String DataType_INTEGER = "0";
	public static final String DataType_LONG = "1";
	public static final String DataType_STRING = "2";
	public static final String DataType_DOUBLE = "3";
	public static final String DataType_DATE = "4";
	public static final String DataType_DATETIME = "5";

	/**
	 * Type codes accepted by OpenDBConnections, which compares the Database setting against them
	 * ignoring case after sorting this array in place for its binary search.
	 */
	public static final String[] supportedDatabases = {"DERBY", "MSACCESS", "SQLSERVER", "MYSQL", "POSTGRESQL"};
	public static final String[] supportedDatabaseNames = {"Internal", "Microsoft Access", "Microsoft SQL Server", "MySQL", "PostgreSQL"};

	public static String driver=null;
	public static String database=null;
	public static String db_server=null;
	public static String db_port=null;
	public static String db_name=null;
	public static String db_url=null;
	public static String db_username="";
	public static String db_password="";
	/**
	 * Opened together by OpenDBConnections, each paired with its own statement below; auto-commit
	 * is off on every one, so a write only lasts once commit is called on the same connection.
	 */
	public static Connection db = null;
	public static Connection db2 = null;
	public static Connection nextID_db = null;
	/**
	 * Used only through the synchronized methods, whose shared lock on the class lets just one of
	 * them use this statement at a time.
	 */
	private static Connection synchronizeddb = null;
	public static Statement db_statement = null;
	public static Statement db_statement2 = null;
	public static Statement nextID_db_statement = null;
	private static Statement synchronizeddb_statement = null;

	/**
	 * Milliseconds, sent as SET LOCK_TIMEOUT on each SQLSERVER statement.
	 */
	public static final int lockTimeoutTime = 10000;

	/**
	 * Set by OpenDefinitionFile from the Database setting: 5 for DERBY, 3 for SQLSERVER, 1 for
	 * MSACCESS, 4 for MYSQL, 6 for POSTGRESQL and 0 otherwise.
	 */
	public static byte dateDBFormat = 0;
	public static byte dateTimeDBFormat = 0;

	public static final int tableRecordSetSize = 50;

	/**
	 * Stay null until setupMenuItemAccelerators and setupMenuItemAccess run; each of those sets
	 * its vector to an empty one before any early return.
	 */
	public static Vector<MenuItemAccelerator> menuItemAccelerators = null;
	public static Vector<MenuItemAccess> menuItemAccess = null;
	public static Navigation navigation = null;
	public static Logon userLogon = null;

	/**
	 * Index 0 holds an empty label so the constants below index the unit name directly, e.g.
	 * fuelConsumption[fuelConsumption_US_GALLONS] is "US Gallons".
	 */
	public static final String[] fuelConsumption = {"", "Imperial Gallons", "US Gallons"};
	public static final int fuelConsumption_IMPERIAL_GALLONS = 1;
	public static final int fuelConsumption_US_GALLONS = 2;

	/**
	 * Laid out like fuelConsumption: co2Measurement[co2Measurement_GMILE] is "g/mile".
	 */
	public static final String[] co2Measurement = {"", "g/km", "g/mile"};
	public static final int co2Measurement_GKM = 1;
	public static final int co2Measurement_GMILE = 2;

		/**
		 * Reads definitionFile line by line as key=value pairs, stores each recognised key into
		 * the connection, environment and directory settings, then derives dateDBFormat and
		 * dateTimeDBFormat from the database type. Keys match ignoring case, keys and values are
		 * trimmed, unknown keys are ignored and a repeated key keeps its last value. Open, read
		 * and close failures are rethrown as plain Exceptions naming the file.
		 */
		public static void OpenDefinitionFile()
		throws Exception
		{
			FileReader fr;
			BufferedReader br;
			String definitionFileLine = null;
			int pos;
			String definitionType;
			String definitionValue;
			
			try
			{
				fr = new FileReader(definitionFile);
				br = new BufferedReader(fr);
				do
				{
					try
					{
						definitionFileLine = br.readLine();
						if (definitionFileLine != null)
						{
							// pos > 0 skips lines with no '=' and lines that start with one, so an
							// empty key never matches; only the first '=' splits, so "DBPassword =
							// a=b" gives key DBPassword and value a=b.
							pos = definitionFileLine.indexOf('=');
							if (pos > 0)
							{
								definitionType = definitionFileLine.substring(0,pos).trim();
								definitionValue = definitionFileLine.substring(pos+1).trim();
								if (definitionType.equalsIgnoreCase("Database"))
									database = definitionValue;
								if (definitionType.equalsIgnoreCase("DBServer"))
									db_server = definitionValue;
								if (definitionType.equalsIgnoreCase("DBPort"))
									db_port = definitionValue;
								if (definitionType.equalsIgnoreCase("DBName"))
									db_name = definitionValue;
								if (definitionType.equalsIgnoreCase("DBUsername"))
									db_username = definitionValue;
								if (definitionType.equalsIgnoreCase("DBPassword"))
									db_password = definitionValue;
								if (definitionType.equalsIgnoreCase("Environment"))
									environment = definitionValue;
								if (definitionType.equalsIgnoreCase("Help"))
									helpDirectory = definitionValue;
								if (definitionType.equalsIgnoreCase("Reports"))
									reportDirectory = definitionValue;
								if (definitionType.equalsIgnoreCase("Rscript"))
									rScript = definitionValue;
							}
						}
					}
					catch (IOException e)
					{
						throw new Exception("Error reading from definition file " + definitionFile + "\n" + e.getMessage());
					}
				}
				while (definitionFileLine != null);
				try
				{
					fr.close();
				}
				catch (Exception e)
				{
					throw new Exception("Error closing definition file " + definitionFile + "\n" + e.getMessage());
				}
			}					
			catch (FileNotFoundException e)
			{
				throw new Exception("Error opening definition file " + definitionFile + "\n" + e.getMessage());
			}
			// The literal comes first in each equalsIgnoreCase call, so a missing Database setting
			// is null-tolerant and falls to the else branch with code 0, as does any unrecognised
			// type.
			if ("DERBY".equalsIgnoreCase(database))
			{
				dateDBFormat = 5;
				dateTimeDBFormat = 5;
			}
			else if ("SQLSERVER".equalsIgnoreCase(database))
			{
				dateDBFormat = 3;
				dateTimeDBFormat = 3;
			}
			else if ("MSACCESS".equalsIgnoreCase(database))
			{
				dateDBFormat = 1;
				dateTimeDBFormat = 1;
			}
			else if ("MYSQL".equalsIgnoreCase(database))
			{
				dateDBFormat = 4;
				dateTimeDBFormat = 4;
			}
			else if ("POSTGRESQL".equalsIgnoreCase(database))
			{
				dateDBFormat = 6;
				dateTimeDBFormat = 6;
			}
			else
			{
				dateDBFormat = 0;
				dateTimeDBFormat = 0;
			}

		}
	
		/**
		 * Validates the settings read by OpenDefinitionFile, chooses the JDBC driver class and URL
		 * for the database type, then opens the four shared connections and their statements in a
		 * fixed order. createDB only matters for DERBY. Any failure is thrown to the caller, and
		 * handles opened before the failure keep their values.
		 */
		public static void OpenDBConnections(boolean createDB)
		throws Exception
		{
			// The checks run in this order, so the first missing setting is the one reported; a
			// server is demanded only for SQLSERVER and POSTGRESQL, and a port only for
			// POSTGRESQL.
			if (database == null)
				throw new Exception("No database type found in the definition file");
			if ((database.equalsIgnoreCase("SQLSERVER") || database.equalsIgnoreCase("POSTGRESQL")) && db_server == null)
				throw new Exception("No server name found in the definition file");
			if (database.equalsIgnoreCase("POSTGRESQL") && db_port == null)
				throw new Exception("No port number found in the definition file");
			if (db_name == null)
				throw new Exception("No database name found in the definition file");
			// binarySearch needs a sorted array, and the setting is uppercased because the array
			// holds uppercase codes; a negative result means no match.
			Arrays.sort(supportedDatabases);
			if (Arrays.binarySearch(supportedDatabases,database.toUpperCase()) < 0)
				throw new Exception("Un-supported database type: " + database + " found in the definition file");
			if (database.equalsIgnoreCase("DERBY"))
			{
				driver = "org.apache.derby.jdbc.ClientDriver";
				// create=true is appended only when createDB is set; the other branches ignore the
				// flag.
				db_url = "jdbc:derby://" + db_server + ":" + db_port + "/" + db_name + ";user=APP;password=APP";
				if (createDB)
					db_url = db_url + ";create=true";
			}
			else if (database.equalsIgnoreCase("SQLSERVER"))
			{
				driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				db_url = "jdbc:sqlserver://" + db_server + ";databaseName=" + db_name;
			}	
			else if (database.equalsIgnoreCase("MSACCESS"))
			{
				driver = "sun.jdbc.odbc.JdbcOdbcDriver";
				db_url = "jdbc:odbc:Driver={Microsoft Access Driver (*.mdb)};DBQ=" + db_name;
			}	
			else if (database.equalsIgnoreCase("MYSQL"))
			{
				driver = "com.mysql.jdbc.Driver";
				db_url = "jdbc:mysql://" + db_server + "/" + db_name;
			}
			else if (database.equalsIgnoreCase("POSTGRESQL"))
			{
				driver = "org.postgresql.Driver";
				db_url = "jdbc:postgresql://" + db_server + ":" + db_port + "/" + db_name;
			}
			try
			{
			    // Loading the driver class by name lets DriverManager find it before the
			    // connections below are requested.
			    Class.forName(driver);
			    // Each connection gets its own statement, since running a new query on a JDBC
			    // statement closes the result set it had open; the statements are created only
			    // after all four connections are open.
			    db = getDBConnection();
				db2 = getDBConnection();
				nextID_db = getDBConnection();
				synchronizeddb = getDBConnection();
				db_statement = getDBStatement(db);
				db_statement2 = getDBStatement(db2);
				nextID_db_statement = getDBStatement(nextID_db);
				synchronizeddb_statement = getDBStatement(synchronizeddb);
			}
		    catch (ClassNotFoundException e)
			{
		        // A missing driver passes through unchanged, while SQL errors are flattened into
		        // an Exception carrying the message, SQL state and vendor code.
		        throw e;
			}
		    catch (SQLException ex)
		    {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		    }
		}

		/**
		 * Closes the statements first, then rolls back and closes each connection. With
		 * auto-commit off, the rollback throws away any uncommitted work before close. Null
		 * handles are skipped, so this can run after a partial OpenDBConnections, and
		 * SQLExceptions are discarded.
		 */
		public static void CloseDBConnections()
		{
			try
			{
				if (db_statement != null)
					db_statement.close();
				if (db_statement2 != null)
					db_statement2.close();
				if (nextID_db_statement != null)
					nextID_db_statement.close();
				if (synchronizeddb_statement != null)
					synchronizeddb_statement.close();
				if (db != null)
				{
					db.rollback();
					db.close();
				}
				if (db2 != null)
				{
					db2.rollback();
					db2.close();
				}
				if (nextID_db != null)
				{
					nextID_db.rollback();
					nextID_db.close();
				}
				if (synchronizeddb != null)
				{
					synchronizeddb.rollback();
					synchronizeddb.close();
				}
			}
			catch (SQLException e) {}
		}

		/**
		 * Opens one connection from db_url using the stored username and password and turns
		 * auto-commit off, so callers must commit their own writes. Needs database and db_url set
		 * by OpenDBConnections. SQL errors come back as an Exception with state and vendor code.
		 */
		public static Connection getDBConnection()
		throws Exception
		{
			Connection con = null;

			try
			{
				// For MYSQL the credentials go into the URL as query parameters; every other type
				// passes them as separate arguments.
				if (database.equalsIgnoreCase("MYSQL"))
					con = DriverManager.getConnection(db_url + "?user=" + db_username + "&password=" + db_password);
				else
					con = DriverManager.getConnection(db_url, db_username, db_password);
				con.setAutoCommit(false);
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			return con;
		}

		/**
		 * Creates a statement on con and runs per-database session commands through it, which then
		 * apply to that connection. SQLSERVER gets a lock wait of lockTimeoutTime and
		 * read-uncommitted isolation, DERBY dirty read, POSTGRESQL read uncommitted, and MSACCESS
		 * and MYSQL a plain statement.
		 */
		public static Statement getDBStatement(Connection con)
		throws Exception
		{
			Statement statement = null;
			
			try
			{
				statement = con.createStatement();
				if (database.equalsIgnoreCase("SQLSERVER"))
				{
					statement.execute("SET LOCK_TIMEOUT " + lockTimeoutTime);
					statement.execute("SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED");
				}
				if (database.equalsIgnoreCase("INFORMIX"))
					statement.execute("set isolation to dirty read");
				if (database.equalsIgnoreCase("DERBY"))
					statement.execute("set current isolation dirty read");
				if (database.equalsIgnoreCase("POSTGRESQL"))
					statement.execute("SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED");
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			return statement;
		}

		/**
		 * Loads number, date and security settings from the rows with ID 1 in tblSystemParameters
		 * and tblSecurityParameters through db_statement. The two queries are independent: a
		 * missing row leaves the current values in place, and an SQLException is ignored, so the
		 * security query still runs when the first one fails.
		 */
		public static void readParameterDetails()
		{
			String query;
			ResultSet resultSet;
			
			String amountGroupDelim;
			String amountDecimalDelim;
			String showGroupDelim;
			boolean showGroupDelimiter = false;
			String showNegInRed;
			boolean showNegativeInRed = false;
			String amountCurrencySymbol;
			String formatPattern;
			byte dateInputFmt;
			String dateDelim;
			String timeDelim;
			byte dateFmt;
			byte dateTimeFmt;

			query =
			" select GroupDelimiter, " +
			"	 DecimalDelimiter, " +
			"	 ShowGroupDelimiter, " +
			"	 ShowNegativeInRed, " +
			"	 CurrencySymbol, " +
			"	 CurrencyCode, " +
			"	 DecimalPlaces, " +
			"	 DateInputFormat, " +
			"	 DateDelimiter, " +
			"	 TimeDelimiter, " +
			"	 DateFormat, " +
			"	 DateTimeFormat " +
			" from " +
			"  tblSystemParameters " +
			" where " +
			"  ID = 1";
			try
			{
				resultSet = db_statement.executeQuery(query);
				if (resultSet.next())
				{
					amountGroupDelim = resultSet.getString(1);
					amountDecimalDelim = resultSet.getString(2);
					showGroupDelim = resultSet.getString(3);
					showNegInRed = resultSet.getString(4);
					amountCurrencySymbol = resultSet.getString(5);
					currencyCode = resultSet.getString(6);
					amountDecimalPlaces = resultSet.getInt(7);
					dateInputFmt = resultSet.getByte(8);
					dateDelim = resultSet.getString(9);
					timeDelim = resultSet.getString(10);
					dateFmt = resultSet.getByte(11);
					dateTimeFmt = resultSet.getByte(12);
					// Flags are stored as "T"; null or any other value leaves the local default of
					// false.
					if (showGroupDelim != null && showGroupDelim.equals("T"))
						showGroupDelimiter = true;
					if (showNegInRed != null && showNegInRed.equals("T"))
						showNegativeInRed = true;
					amountFormat.setGroupingSeparator(amountGroupDelim.charAt(0));
					amountFormat.setDecimalSeparator(amountDecimalDelim.charAt(0));
					// Builds the pattern from the grouping flag and decimal places, e.g. grouping
					// on with 3 places gives "###,##0.000", grouping off with 0 places gives
					// "#####0" with no decimal point.
					formatPattern = "";
					if (showGroupDelimiter)
						formatPattern = "###,##0";
					else
						formatPattern = "#####0";
					if (amountDecimalPlaces > 0)
					{
						formatPattern = formatPattern + ".";
						for (int i = 0; i < amountDecimalPlaces; i++)
							formatPattern = formatPattern + "0";
					}
					amountFormat.setFormatPattern(formatPattern);
					// Red display and the minus sign are always set as opposites, so a negative
					// amount is marked one way or the other, never both.
					if (showNegativeInRed)
					{
						amountFormat.setShowNegativeInRed(true);
						amountFormat.setShowMinusSign(false);
					}
					else
					{
						amountFormat.setShowNegativeInRed(false);
						amountFormat.setShowMinusSign(true);
					}
					// A null or empty symbol only hides the symbol; the symbol text already held
					// by amountFormat is left as it was.
					if (amountCurrencySymbol == null || amountCurrencySymbol.equals(""))
						amountFormat.setShowCurrencySymbol(false);
					else
					{
						amountFormat.setCurrencySymbol(amountCurrencySymbol);
						amountFormat.setShowCurrencySymbol(true);
					}
					dateInputFormat = dateInputFmt;
					// Only the first character of each stored delimiter is used.
					dateDelimiter = dateDelim.charAt(0);
					timeDelimiter = timeDelim.charAt(0);
					dateFormat = dateFmt;
					dateTimeFormat = dateTimeFmt;
				}
				resultSet.close();
			}
			catch (SQLException e) {}

			query = 
			" select EnableSecurity " +
			" from " +
			"   tblSecurityParameters " +
			" where " +
			"   ID = 1";
			try
			{
				resultSet = db_statement.executeQuery(query);
				if (resultSet.next())
				{
					String enableSecurity = resultSet.getString(1);
					// A null flag or any value other than "T" turns security off; if the row is
					// missing the current setting is kept.
					if (enableSecurity != null)
					{
						if (enableSecurity.equals("T"))
							securityEnabled = true;
						else
							securityEnabled = false;
					}
					else
						securityEnabled = false;
				}
				resultSet.close();
			}
			catch (SQLException e) {}
		}

		/**
		 * Stores the flag as 'T' or 'F' in row ID 1 of tblSecurityParameters: it updates the row
		 * if the select finds it and inserts it otherwise, then commits. On a write failure it
		 * rolls back and rethrows with SQL state and code. It leaves the in-memory securityEnabled
		 * field as it was, so readParameterDetails must run again to pick up the change. It is
		 * synchronized because getCurrentTime and getCurrentDate use the same private statement.
		 */
		public static synchronized void setSecurityEnabled(boolean enabled)
		throws Exception
		{
			String query;
			ResultSet resultSet;
			String enableSecurity;
			boolean update;
			String saveStatement;

			// The quotes are part of the value because it is joined straight into the SQL text
			// below.
			enableSecurity = "'F'";
			if(enabled)
				enableSecurity = "'T'";  

			saveStatement = "";
			update = false;
			query = 
			" select 0 " +
			" from " +
			"   tblSecurityParameters " +
			" where " +
			"   ID = 1";
			try
			{
				resultSet = synchronizeddb_statement.executeQuery(query);
				if (resultSet.next())
					update = true;
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			if (update)
			{
				saveStatement =
				" update tblSecurityParameters set " +
				"	EnableSecurity = " + enableSecurity +
				" where " +
				"	ID = 1";
			}
			else
			{
				saveStatement =
				" insert into tblSecurityParameters " +
				"	(ID, " +
				"	 EnableSecurity) " +
				" values " +
				"	(1," + enableSecurity + ")";
			}
			try
			{
				synchronizeddb_statement.executeUpdate(saveStatement);
				synchronizeddb.commit();
			}
			catch (SQLException ex)
			{
				try
				{
					synchronizeddb.rollback();
				}
				catch (SQLException e) {}
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}

		/**
		 * Rebuilds menuItemAccelerators from the tblMenuShortcuts rows for the logged-on userID,
		 * trimming each text column that is not null. The vector is replaced with an empty one
		 * first, so with no user, no rows or an ignored SQLException the caller gets an empty or
		 * partly filled list rather than null.
		 */
		public static void setupMenuItemAccelerators()
		{
			String query;
			PreparedStatement statement;
			ResultSet resultSet;
			int acceleratorKey;
			String menuItemPath;
			String menuName;
			String menuItemName;

			Params.menuItemAccelerators = new Vector<MenuItemAccelerator>();
			if (userID.equals(""))
				return;
			query = 
			" select AcceleratorKey, " +
			"	 MenuItemPath, " +
			"	 MenuName, " +
			"	 MenuItemName " +
			" from " +
			"	tblMenuShortcuts " +
			" where " +
			"	UserID = ?";
			try
			{
				// A prepared statement on db binds userID as a parameter and is closed once the
				// rows are read.
				statement = db.prepareStatement(query);
				statement.setString(1, userID);
				resultSet = statement.executeQuery();
				while (resultSet.next())
				{
					acceleratorKey = resultSet.getInt(1);
					menuItemPath = resultSet.getString(2);
					menuName = resultSet.getString(3);
					menuItemName = resultSet.getString(4);
					if (menuItemPath != null)
						menuItemPath = menuItemPath.trim();
					if (menuName != null)
						menuName = menuName.trim();
					if (menuItemName != null)
						menuItemName = menuItemName.trim();
					menuItemAccelerators.addElement(new MenuItemAccelerator(menuItemPath,menuName,menuItemName,acceleratorKey));
				}
				resultSet.close();
				statement.close();
			}
			catch (SQLException e) {}
		}

		/**
		 * Rebuilds menuItemAccess from the tblMenuAccess rows for userTypeID, trimming each text
		 * column that is not null. Like the accelerator setup, it starts from an empty vector and
		 * returns early when userID is empty, even though rows are matched by user type.
		 * userTypeID is an int, so it is joined into the query text directly.
		 */
		public static void setupMenuItemAccess()
		{
			String query;
			ResultSet resultSet;
			String menuItemPath;
			String menuName;
			String menuItemName;

			Params.menuItemAccess = new Vector<MenuItemAccess>();
			if (userID.equals(""))
				return;
			query = 
			" select MenuItemPath, " +
			"	 MenuName, " +
			"	 MenuItemName " +
			" from " +
			"	tblMenuAccess " +
			" where " +
			"	UserType = " + userTypeID;
			try
			{
				resultSet = db_statement.executeQuery(query);
				while (resultSet.next())
				{
					menuItemPath = resultSet.getString(1);
					menuName = resultSet.getString(2);
					menuItemName = resultSet.getString(3);
					if (menuItemPath != null)
						menuItemPath = menuItemPath.trim();
					if (menuName != null)
						menuName = menuName.trim();
					if (menuItemName != null)
						menuItemName = menuItemName.trim();
					menuItemAccess.addElement(new MenuItemAccess(menuItemPath,menuName,menuItemName));
				}
				resultSet.close();
			}
			catch (SQLException e) {}
		}

		/**
		 * Splits a count of seconds into hours, minutes and seconds, e.g. 3725 gives 1 hour with
		 * 125 left, then 2 minutes and 5 seconds, shown as "1h 02m 05s". Leading zero units are
		 * dropped, so 65 gives "01m 05s" and 7 gives "07s", but 3600 still shows "1h 00m 00s".
		 * Minutes and seconds are padded to two digits, hours are not.
		 */
		public static String formatTime(long timeInSeconds)
		{
			String formattedTime = "";
			int hours = 0;
			int minutes = 0;
			int seconds = 0;

			String hr = "";
			String min = "";
			String sec = "";

			if (timeInSeconds >= 3600)
			{
				// The long division already drops the remainder, so floor leaves the value
				// unchanged.
				hours = (int)Math.floor(timeInSeconds / 3600);
				timeInSeconds -= (hours * 3600);
			}
			if (timeInSeconds >= 60)
			{
				minutes = (int)Math.floor(timeInSeconds / 60);
				timeInSeconds -= (minutes * 60);
			}
			seconds = (int)timeInSeconds;
			if (hours != 0)
			{
				if (minutes < 10)
					min = "0" + minutes;
				else
					min = "" + minutes;
				if (seconds < 10)
					sec = "0" + seconds;
				else
					sec = "" + seconds;
				formattedTime = hours + "h " + min + "m " + sec + "s";
			}
			else
				if (minutes != 0)
				{
					if (minutes < 10)
						min = "0" + minutes;
					else
						min = "" + minutes;
					if (seconds < 10)
						sec = "0" + seconds;
					else
						sec = "" + seconds;
					formattedTime = min + "m " + sec + "s";
				}
				else
				{
					if (seconds < 10)
						sec = "0" + seconds;
					else
						sec = "" + seconds;
					formattedTime = sec + "s";
				}
			return formattedTime;
		}

		/**
		 * Joins the non-null, non-empty parts in salutation, forenames, surname order with single
		 * spaces, e.g. ("Mr", "", "X") gives "Mr X"; all parts empty gives "".
		 */
		public static String formatName(String salutation, String forenames, String surname)
		{
			String name = "";

			if (salutation != null && !salutation.equals(""))
			{
				if (!name.equals(""))
					name = name + " ";
				name = name + salutation;
			}
			if (forenames != null && !forenames.equals(""))
			{
				if (!name.equals(""))
					name = name + " ";
				name = name + forenames;
			}
			if (surname != null && !surname.equals(""))
			{
				if (!name.equals(""))
					name = name + " ";
				name = name + surname;
			}
			return name;
		}

		/**
		 * Joins the non-null, non-empty parts in order, putting ", " before the lines, town and
		 * county but ". " before the postcode and country. A separator is added only once
		 * something precedes it, so line1 "A", town "T" and postcode "P" with the rest empty give
		 * "A, T. P", and a lone postcode has no leading dot.
		 */
		public static String formatAddress(String line1, String line2, String line3, String town, String county, String postcode, String country)
		{
			String address = "";

			if (line1 != null && !line1.equals(""))
			{
				if (!address.equals(""))
					address = address + ", ";
				address = address + line1;
			}
			if (line2 != null && !line2.equals(""))
			{
				if (!address.equals(""))
					address = address + ", ";
				address = address + line2;
			}
			if (line3 != null && !line3.equals(""))
			{
				if (!address.equals(""))
					address = address + ", ";
				address = address + line3;
			}
			if (town != null && !town.equals(""))
			{
				if (!address.equals(""))
					address = address + ", ";
				address = address + town;
			}
			if (county != null && !county.equals(""))
			{
				if (!address.equals(""))
					address = address + ", ";
				address = address + county;
			}
			if (postcode != null && !postcode.equals(""))
			{
				if (!address.equals(""))
					address = address + ". ";
				address = address + postcode;
			}
			if (country != null && !country.equals(""))
			{
				if (!address.equals(""))
					address = address + ". ";
				address = address + country;
			}
			return address;
		}

		/**
		 * Rounds half away from zero by working on the absolute value. Math.round alone would take
		 * -12.5 to -12, but here -1.25 to 1 place becomes 12.5, rounds to 13, takes back its sign
		 * and is divided back to -1.3. Scaling is repeated multiplying and dividing by 10, and
		 * zero or negative decimalPlaces rounds to a whole number.
		 */
		public static double round(double amount, int decimalPlaces)
		{
			double multiplier = 1.0;

			if (amount < 0.0)
			{
				amount *= -1.0;
				multiplier = -1.0;
			}
			if (decimalPlaces > 0)
			{
				for (int i = 0; i < decimalPlaces; i++)
					amount *= 10.0;
			}
			amount = Math.round(amount) * multiplier;
			if (decimalPlaces > 0)
			{
				for (int i = 0; i < decimalPlaces; i++)
					amount /= 10.0;
			}
			return amount;
		}

		/**
		 * Returns the date and time from the database server via GETDATE() when the type is
		 * SQLSERVER, and from the local clock otherwise. The server query uses the private
		 * statement, which is why the method is synchronized. SQL and other errors are rethrown
		 * with an "Error getting system time" prefix.
		 */
		public static synchronized Calendar getCurrentTime()
		throws Exception
		{
			String query;
			ResultSet resultSet;
			LightDateTimeField currentTime = new LightDateTimeField();

			if (database.equalsIgnoreCase("SQLSERVER"))
			{
				query = 
				" select GETDATE()";
				try
				{
					resultSet = synchronizeddb_statement.executeQuery(query);
					if (resultSet.next())
						currentTime.setDateTime(resultSet.getTimestamp(1));
					resultSet.close();
				}
				catch (SQLException ex)
				{
					throw new Exception("Error getting system time: " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
				catch (Exception e)
				{
					throw new Exception("Error getting system time: " + e.getMessage());
				}
			}
			else
				currentTime.setDateTime(Calendar.getInstance());
			return currentTime.getDateTime();
		}

		/**
		 * Works like getCurrentTime, but reads the server value through getDate into a date-only
		 * field, so only the day part is returned.
		 */
		public static synchronized Calendar getCurrentDate()
		throws Exception
		{
			String query;
			ResultSet resultSet;
			LightDateField currentDate = new LightDateField();

			if (database.equalsIgnoreCase("SQLSERVER"))
			{
				query = 
				" select GETDATE()";
				try
				{
					resultSet = synchronizeddb_statement.executeQuery(query);
					if (resultSet.next())
						currentDate.setDate(resultSet.getDate(1));
					resultSet.close();
				}
				catch (SQLException ex)
				{
					throw new Exception("Error getting system date: " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
				catch (Exception e)
				{
					throw new Exception("Error getting system date: " + e.getMessage());
				}
			}
			else
				currentDate.setDate(Calendar.getInstance());
			return currentDate.getDate();
		}

		/**
		 * Breaks text into display lines no wider than lineLength in the given font. It splits
		 * first at each newline, then passes each piece through StringBreaker and appends the
		 * results in order.
		 */
		public static Vector<TextLayout> getSplitLines(String stringValue, Font font, float lineLength)
		{
			Vector<TextLayout> stringValueLines = new Vector<TextLayout>();

			// StringTokenizer returns no empty tokens, so blank lines and leading or trailing
			// newlines produce no entries; "ab", two newlines, then "cd" gives just two pieces.
			StringTokenizer stringValueTokenizer = new StringTokenizer(stringValue, "\n");
			while (stringValueTokenizer.hasMoreTokens())
			{
				String stringValueLine = stringValueTokenizer.nextToken();
				Vector<TextLayout> splitLines = StringBreaker.breakString(stringValueLine, font, lineLength);
				for (int i = 0; i < splitLines.size(); i++)
					stringValueLines.addElement(splitLines.elementAt(i));
			}
			return stringValueLines;
		}

		/**
		 * Builds a new list on each call that pairs each table name with a display label and the
		 * columns that identify a row; for example, tblNextID rows are keyed by TableName and
		 * FieldName, and tblMenuAccess rows by UserType, MenuName and MenuItemName.
		 */
		public static Vector<DataTable> getDataTables()
		{
			Vector<DataTable> tables = new Vector<DataTable>();
			tables.addElement(new DataTable("tblDatabaseVersion", "Database version", new String[] {"ID"}));
			tables.addElement(new DataTable("tblSystemParameters", "System parameters", new String[] {"ID"}));
			tables.addElement(new DataTable("tblSecurityParameters", "Security parameters", new String[] {"ID"}));
			tables.addElement(new DataTable("tblNextID", "System IDs", new String[] {"TableName", "FieldName"}));
			tables.addElement(new DataTable("tblUserType", "User types", new String[] {"ID"}));
			tables.addElement(new DataTable("tblUser", "Users", new String[] {"UserID"}));
			tables.addElement(new DataTable("tblUserActivity", "User activity", new String[] {"UserID", "Logon"}));
			tables.addElement(new DataTable("tblMenuShortcuts", "Menu shortcuts", new String[] {"UserID", "AcceleratorKey"}));
			tables.addElement(new DataTable("tblMenuAccess", "Menu access", new String[] {"UserType", "MenuName", "MenuItemName"}));
			tables.addElement(new DataTable("tblParameters", "Parameters", new String[] {"ID"}));
			tables.addElement(new DataTable("tblVehicleMake", "Vehicle makes", new String[] {"ID"}));
			tables.addElement(new DataTable("tblVehicleModel", "Vehicle models", new String[] {"ID"}));
			tables.addElement(new DataTable("tblVehicleDerivative", "Vehicle derivatives", new String[] {"ID"}));
			tables.addElement(new DataTable("tblFuelType", "Fuel types", new String[] {"ID"}));
			tables.addElement(new DataTable("tblBodyStyle", "Body styles", new String[] {"ID"}));
			tables.addElement(new DataTable("tblTransmission", "Transmissions", new String[] {"ID"}));
			tables.addElement(new DataTable("tblTyreMake", "Tyre makes", new String[] {"ID"}));
			tables.addElement(new DataTable("tblTyreModel", "Tyre models", new String[] {"ID"}));
			tables.addElement(new DataTable("tblTestSession", "Test sessions", new String[] {"ID"}));
			tables.addElement(new DataTable("tblTestSessionSisterVehicle", "Test session sister vehicles", new String[] {"TestSessionID", "ID"}));
			tables.addElement(new DataTable("tblTestSessionResults", "Test session results", new String[] {"TestSessionID", "ID"}));
			tables.addElement(new DataTable("tblTestSessionAirCon", "Test session air con", new String[] {"TestSessionID", "ID"}));
			tables.addElement(new DataTable("tblTestSessionData", "Test session data", new String[] {"TestSessionID", "ID"}));
			tables.addElement(new DataTable("tblTestSessionTrueMPG", "Test session true MPG", new String[] {"TestSessionID"}));
			tables.addElement(new DataTable("tblTestSessionAlert", "Test session alerts", new String[] {"TestSessionID", "ID"}));
			return tables;
		}
}
