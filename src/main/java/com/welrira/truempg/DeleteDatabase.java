/*
 * Clears every table in the Params.getDataTables list except tblDatabaseVersion, running one
 * committed DELETE per table on a connection of its own. run calls init and then deleteDatabase.
 * It ends with exactly one call back to the parent: deleteDatabaseException on an error,
 * processAborted after a cancel, or processCompleted otherwise. Each of these endings first closes
 * the statement and rolls back and closes the connection. The parent must declare public methods
 * with the exact names and parameter types that are looked up, and a missing one only prints a
 * stack trace.
 */
package com.welrira.truempg;

import com.welrira.truempg.dataxfer.DataTable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/* 
 * 
 * Background thread that clears down the database tables,
 * reporting progress back to the parent through reflection
 * 
 */

class DeleteDatabase extends Thread {
	
	private Object parent;
	/**
	 * Cleared by cancel from another thread and checked once per deleted table. A cancel therefore
	 * takes effect only after the current table's delete has committed.
	 */
	private boolean keepRunning = true;
	/**
	 * Passed as nanoseconds to sleep(0, sleepTime), which gives a pause of 0 ms and 1 ns between
	 * tables.
	 */
	private int sleepTime = 1;
	/**
	 * numberOfTables is the full list size, including a skipped version table, while tableCount
	 * counts only the tables actually deleted.
	 */
	private long numberOfTables = 0, tableCount = 0;
	private Connection dbDelete = null;
	private Statement deleteStatement = null;
	/**
	 * Set by processAborted so that run skips processCompleted and the parent hears only about the
	 * abort.
	 */
	private boolean abort = false;
	
	DeleteDatabase(Object parent) {
		this.parent = parent;
	}
	
	public void run() {
		try {
			init();
		} catch (Exception e) {
			deleteDatabaseException(e.getMessage(), "TrueMPG - Clear Down Database");
			return;
		}
		// Not reached if init failed, because that path has already reported and returned.
		try {
			deleteDatabase();
		} catch (Exception e) {
			deleteDatabaseException(e.getMessage(), "TrueMPG - Clear Down Database");
			return;
		}
		if (!abort) {
			processCompleted();
		}
	}
	
	public void cancel() {
		keepRunning = false;
	}
	
	private void init() throws Exception {
		setProgressLabel("Preparing ...");
		try {
			dbDelete = Params.getDBConnection();  
			deleteStatement = Params.getDBStatement(dbDelete);
		} catch (SQLException ex) {
			throw new Exception("Error creating database connection - " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}
	
	private void setProgressLabel(String text) {
		try {
			Class[] parameterTypes = new Class[1]; 
			parameterTypes[0] = String.class;
			Object[] arguments = new Object[1];
			arguments[0] = text;
			// getMethod finds only public methods, including inherited ones, so the parent needs a
			// public setProgressLabel(String).
			Method setProgressLabelMethod = parent.getClass().getMethod("setProgressLabel", parameterTypes);
			setProgressLabelMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	private void setProgress(long itemCountParam, long numberOfItemsParam) {
		Long itemCount = new Long(itemCountParam);
		Long numberOfItems = new Long(numberOfItemsParam);
		try {
			Class[] parameterTypes = new Class[2]; 
			parameterTypes[0] = Long.class;
			parameterTypes[1] = Long.class;
			Object[] arguments = new Object[2];
			arguments[0] = itemCount;
			arguments[1] = numberOfItems;
			// The lookup matches setProgress(Long, Long) exactly, so a parent that declares
			// primitive long parameters is not found.
			Method setProgressMethod = parent.getClass().getMethod("setProgress", parameterTypes);
			setProgressMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	private void processAborted() {
		try {
			if (deleteStatement != null) {
				deleteStatement.close();
			}
			
			if (dbDelete != null) {
				// Each table's delete has already committed, so this rollback cannot restore
				// tables cleared before the cancel.
				dbDelete.rollback();
				dbDelete.close();
			}
		} catch (SQLException e) { }

		abort = true;

		try {
			Class[] parameterTypes = null; 
			Object[] arguments = null;
			Method processAbortedMethod = parent.getClass().getMethod("processAborted", parameterTypes);
			processAbortedMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	
	private void processCompleted() {
		try {
			if (deleteStatement != null) {
				deleteStatement.close();
			}
			
			if (dbDelete != null) {
				dbDelete.rollback();
				dbDelete.close();
			}
		} catch (SQLException e) { }
		
		try {
			Class[] parameterTypes = null; 
			Object[] arguments = null;
			Method processCompletedMethod = parent.getClass().getMethod("processCompleted", parameterTypes);
			processCompletedMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	private void deleteDatabaseException(String exceptionMessage, String exceptionTitle) {
		try {
			if (deleteStatement != null) {
				deleteStatement.close();
			}
			
			if (dbDelete != null) {
				dbDelete.rollback();
				dbDelete.close();
			}
		} catch (SQLException e) { }

		try {
			Class[] parameterTypes = new Class[2]; 
			parameterTypes[0] = String.class;
			parameterTypes[1] = String.class;
			Object[] arguments = new Object[2];
			arguments[0] = exceptionMessage;
			arguments[1] = exceptionTitle;
			Method deleteDatabaseExceptionMethod = parent.getClass().getMethod("deleteDatabaseException", parameterTypes);
			deleteDatabaseExceptionMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	private void deleteDatabase() throws Exception {
		
		setProgressLabel("Deleting database tables");
		
		Vector deleteTables = Params.getDataTables();
		numberOfTables = deleteTables.size();
		String tableName = null; 
		String tableDescription = null; 
		String delete = null;
		
        for (int table = 0; table < deleteTables.size(); table++) {
        		
        	DataTable deleteTable = (DataTable)deleteTables.elementAt(table);
        	tableName = deleteTable.getTableName();
        	tableDescription = deleteTable.getTableDescription();
        	
        	// The version table is kept so the schema version survives a clear down
        	if (!tableName.equals("tblDatabaseVersion")) {
        	
	        	setProgressLabel("Deleting " + tableDescription);
	     
				try {
		  			// Each delete commits on its own, so if a later table fails, the earlier
		  			// tables stay cleared.
		  			delete = " delete from " + tableName;
		  	  		deleteStatement.executeUpdate(delete);
		  	  		dbDelete.commit();
				} catch (SQLException ex) {
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
				
				tableCount++;
				setProgress(tableCount, numberOfTables);
	
				// Checked after the progress update, so the parent sees the last finished table
				// before it is told about the abort.
				if (!this.keepRunning) {
					processAborted();
					break;
				}
				
				try {
					// An InterruptedException from the pause leaves deleteDatabase, and run
					// reports it through deleteDatabaseException.
					sleep(0, sleepTime);
				} catch (Exception e) {
					throw e;
				}
	   	   	}
        }
	}
}
