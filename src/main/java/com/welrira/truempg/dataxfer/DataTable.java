package com.welrira.truempg.dataxfer;

/**
 * A database table that is exported, imported and cleared down: its name, the name it is shown
 * under, and the columns of its key.
 */
public class DataTable
{
	private String tableName;
	private String tableDescription;
	private String[] keyColumns;

	public DataTable(String tableName, String tableDescription, String[] keyColumns)
	{
		this.tableName = tableName;
		this.tableDescription = tableDescription;
		// The key array is kept, and later returned, as given, without copying, so changes to it
		// show here.
		this.keyColumns = keyColumns;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTableDescription()
	{
		return tableDescription;
	}

	public String[] getKeyColumns()
	{
		return keyColumns;
	}
}
