/*
 * Runs on its own thread over one connection and the opened zip. Each listed table that has an
 * entry is parsed with a streaming XML reader and written by importTable, which deletes each row
 * by its key columns and inserts it again from the XML. Table positions drive the progress bar,
 * and cancel is read between tables and between XML events. A failure or cancel rolls back while
 * the connection is still open, then the outcome is reported to the dialog.
 */
package com.welrira.truempg;

import com.welrira.truempg.dataxfer.DataTable;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Background thread that loads a zip file written by ExportDatabase: for each table of
 * Params.getDataTables() that it holds, each row replaces the row of the database with the same
 * key. All is committed at the end, or nothing when the import fails or is cancelled.
 */
class ImportDatabase extends Thread
{
	private static final String title = "TrueMPG - Import Database";
	private ImportDatabaseDialog parent;
	private File importFile;
	private volatile boolean keepRunning = true;

	ImportDatabase(ImportDatabaseDialog parent, File importFile)
	{
		this.parent = parent;
		this.importFile = importFile;
	}

	public void cancel()
	{
		keepRunning = false;
	}

	public void run()
	{
		Vector<DataTable> tables = Params.getDataTables();
		try (Connection db = Params.getDBConnection(); ZipFile zip = new ZipFile(importFile))
		{
			// This inner try lets rollback run before try-with-resources closes the connection;
			// the exception is then rethrown to the outer catches for reporting.
			try
			{
				for (int table = 0; table < tables.size() && keepRunning; table++)
				{
					DataTable dataTable = tables.elementAt(table);
					ZipEntry entry = zip.getEntry(dataTable.getTableName() + ".xml");
					// Tables with no entry in the zip are skipped, and their rows are left as they
					// are.
					if (entry == null)
						continue;
					parent.setProgressLabel("Importing " + dataTable.getTableDescription());
					XMLInputFactory factory = XMLInputFactory.newInstance();
					// DTD processing and external entities are turned off, so the reader works
					// only from the entry's own text.
					factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
					factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
					XMLStreamReader xml = factory.createXMLStreamReader(zip.getInputStream(entry), "UTF-8");
					importTable(db, dataTable, xml);
					xml.close();
					// Progress counts table positions, so skipped tables still advance it: after
					// the third of 5 tables it shows 60%.
					parent.setProgress((long)table + 1, (long)tables.size());
				}
				if (!keepRunning)
				{
					db.rollback();
					parent.processAborted();
					return;
				}
				db.commit();
			}
			catch (Exception e)
			{
				db.rollback();
				throw e;
			}
		}
		catch (SQLException ex)
		{
			parent.importDatabaseException(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), title);
			return;
		}
		catch (Exception e)
		{
			parent.importDatabaseException(e.getMessage(), title);
			return;
		}
		parent.processCompleted();
	}

	private void importTable(Connection db, DataTable dataTable, XMLStreamReader xml) throws Exception
	{
		String tableName = dataTable.getTableName();
		String[] key = dataTable.getKeyColumns();
		// The always-false condition returns no rows, only the column metadata used to choose the
		// bind types.
		PreparedStatement select = db.prepareStatement("select * from " + tableName + " where 1 = 0");
		ResultSetMetaData metaData = select.executeQuery().getMetaData();
		Hashtable<String, Integer> types = new Hashtable<String, Integer>();
		// Names are upper-cased so the XML column names match whatever case the driver reports.
		for (int column = 1; column <= metaData.getColumnCount(); column++)
			types.put(metaData.getColumnName(column).toUpperCase(), metaData.getColumnType(column));
		select.close();
		StringBuilder where = new StringBuilder();
		// Builds the key condition: keys ID and Code give " where ID = ? and Code = ?".
		for (String column : key)
			where.append(where.length() == 0 ? " where " : " and ").append(column).append(" = ?");
		PreparedStatement delete = db.prepareStatement("delete from " + tableName + where);
		Hashtable<String, String> row = null;
		while (xml.hasNext() && keepRunning)
		{
			int event = xml.next();
			if (event == XMLStreamConstants.START_ELEMENT && xml.getLocalName().equals("row"))
				row = new Hashtable<String, String>();
			else if (event == XMLStreamConstants.START_ELEMENT && xml.getLocalName().equals("column"))
			{
				// getElementText reads up to the column's end tag, so the next event follows it.
				row.put(xml.getAttributeValue(null, "name").toUpperCase(), xml.getElementText());
			}
			else if (event == XMLStreamConstants.END_ELEMENT && xml.getLocalName().equals("row"))
			{
				// A key column missing from the row binds a null through setValue.
				for (int i = 0; i < key.length; i++)
					setValue(delete, i + 1, types.get(key[i].toUpperCase()), row.get(key[i].toUpperCase()));
				// Deleting first makes the insert replace a stored row with the same key, or
				// simply add a new one.
				delete.executeUpdate();
				Vector<String> columns = new Vector<String>(row.keySet());
				// Prepared for each row because each row may carry a different set of columns;
				// three columns give values (?, ?, ?).
				PreparedStatement insert = db.prepareStatement("insert into " + tableName + " (" + String.join(", ", columns) + ") values (" +
															   "?, ".repeat(columns.size() - 1) + "?)");
				for (int i = 0; i < columns.size(); i++)
				{
					Integer type = types.get(columns.elementAt(i));
					// A column the table lacks aborts the whole import, which run then rolls back.
					if (type == null)
						throw new Exception("Column " + columns.elementAt(i) + " is not in " + tableName);
					setValue(insert, i + 1, type, row.get(columns.elementAt(i)));
				}
				insert.executeUpdate();
				insert.close();
			}
		}
		delete.close();
	}

	/**
	 * Converts the text that ExportDatabase wrote with getString into the column's JDBC type.
	 */
	private static void setValue(PreparedStatement statement, int index, int type, String value) throws SQLException
	{
		// Dates keep the first ten characters, the year-month-day part, and timestamps need the
		// JDBC escape form. Whole-number types parse as long, so text such as 12.5 throws
		// NumberFormatException. Other types bind the raw string.
		if (value == null)
			statement.setNull(index, type);
		else if (type == Types.DATE)
			statement.setDate(index, java.sql.Date.valueOf(value.trim().substring(0, 10)));
		else if (type == Types.TIMESTAMP)
			statement.setTimestamp(index, java.sql.Timestamp.valueOf(value.trim()));
		else if (type == Types.INTEGER || type == Types.SMALLINT || type == Types.TINYINT || type == Types.BIGINT)
			statement.setLong(index, Long.parseLong(value.trim()));
		else if (type == Types.FLOAT || type == Types.DOUBLE || type == Types.REAL || type == Types.DECIMAL || type == Types.NUMERIC)
			statement.setDouble(index, Double.parseDouble(value.trim()));
		else
			statement.setString(index, value);
	}
}
