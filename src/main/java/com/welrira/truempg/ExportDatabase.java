/*
 * Runs on its own thread. For each data table it opens a zip entry, streams the select results
 * into it as XML, then reports progress to the dialog. One connection and one zip stream serve all
 * tables and are closed when the try ends. Cancel only clears a flag that is read between tables,
 * so a table already under way is written in full. A cancelled export deletes the file it wrote.
 */
package com.welrira.truempg;

import com.welrira.truempg.dataxfer.DataTable;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * Background thread that writes every table of Params.getDataTables() into one zip file, an XML
 * entry per table (TABLENAME.xml): a <table> element holding a <row> for each row, with a
 * <column name="..."> for each column that is not null. Reports back to its dialog.
 */
class ExportDatabase extends Thread
{
	private ExportDatabaseDialog parent;
	private File exportFile;
	/**
	 * Volatile because cancel is called on the event thread while run reads the flag on this
	 * thread.
	 */
	private volatile boolean keepRunning = true;

	ExportDatabase(ExportDatabaseDialog parent, File exportFile)
	{
		this.parent = parent;
		this.exportFile = exportFile;
	}

	public void cancel()
	{
		keepRunning = false;
	}

	public void run()
	{
		Vector<DataTable> tables = Params.getDataTables();
		try (Connection db = Params.getDBConnection();
			 ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(exportFile)))
		{
			for (int table = 0; table < tables.size() && keepRunning; table++)
			{
				DataTable dataTable = tables.elementAt(table);
				parent.setProgressLabel("Exporting " + dataTable.getTableDescription());
				zip.putNextEntry(new ZipEntry(dataTable.getTableName() + ".xml"));
				// A new writer over the same zip stream for each entry; its flush below pushes
				// buffered XML into the entry before closeEntry.
				XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(zip, "UTF-8");
				xml.writeStartDocument("UTF-8", "1.0");
				xml.writeStartElement("table");
				xml.writeAttribute("name", dataTable.getTableName());
				Statement statement = db.createStatement();
				ResultSet resultSet = statement.executeQuery("select * from " + dataTable.getTableName());
				ResultSetMetaData columns = resultSet.getMetaData();
				while (resultSet.next())
				{
					xml.writeStartElement("row");
					for (int column = 1; column <= columns.getColumnCount(); column++)
					{
						String value = resultSet.getString(column);
						// A null value writes no column element, so the import sees that column as
						// absent from the row.
						if (value == null)
							continue;
						xml.writeStartElement("column");
						xml.writeAttribute("name", columns.getColumnName(column));
						xml.writeCharacters(value);
						xml.writeEndElement();
					}
					xml.writeEndElement();
				}
				resultSet.close();
				statement.close();
				xml.writeEndElement();
				xml.writeEndDocument();
				xml.flush();
				zip.closeEntry();
				// The table index is zero-based, so after the third of 8 tables this reports 3 of
				// 8, shown as 38%.
				parent.setProgress((long)table + 1, (long)tables.size());
			}
			db.rollback();
		}
		catch (SQLException ex)
		{
			// Errors go through the inherited deleteDatabaseException, which closes the dialog and
			// shows an error message.
			parent.deleteDatabaseException(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), parent.title);
			return;
		}
		catch (Exception e)
		{
			parent.deleteDatabaseException(e.getMessage(), parent.title);
			return;
		}
		if (keepRunning)
			parent.processCompleted();
		else
		{
			// The zip was already closed when the try ended, so the partial file can be deleted
			// here.
			exportFile.delete();
			parent.processAborted();
		}
	}
}
