package com.welrira.truempg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A screen that lists rows in an editable table, for the security screens: each row keeps the key
 * it was read with (null for a row added here), and the screen knows whether anything has been
 * changed since it was read. Navigation calls the public methods.
 */
abstract class TableScreen extends JPanel
{
	protected DefaultTableModel model;
	protected JTable table;
	protected Vector<Object> keys = new Vector<Object>();
	protected boolean changed = false;
	private boolean[] editable;

	TableScreen(String[] columnNames, boolean[] editable)
	{
		super(new BorderLayout());
		this.editable = editable;
		model = new DefaultTableModel(columnNames, 0)
		{
			public boolean isCellEditable(int row, int column)
			{
				return TableScreen.this.editable[column];
			}

			public Class getColumnClass(int column)
			{
				return getRowCount() > 0 && getValueAt(0, column) != null ? getValueAt(0, column).getClass() : Object.class;
			}
		};
		model.addTableModelListener(e -> changed = true);
		table = new JTable(model);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(700, 400));
		JPanel tablePanel = new JPanel();
		tablePanel.add(scrollPane);
		add(tablePanel, BorderLayout.CENTER);
	}

	/**
	 * Reads the rows into the table with addRow.
	 */
	protected abstract void readRows() throws Exception;

	protected void addRow(Object key, Object[] values)
	{
		keys.addElement(key);
		model.addRow(values);
	}

	protected void stopEditing()
	{
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
	}

	public void init() throws Exception
	{
		find();
	}

	public void clear()
	{
		stopEditing();
		model.setRowCount(0);
		keys.clear();
		changed = false;
	}

	public void find() throws Exception
	{
		clear();
		readRows();
		changed = false;
		if (model.getRowCount() == 0)
			Params.navigation.setStatus("No matching entries found");
	}

	/**
	 * Deletes the row with this key from the database.
	 */
	protected void deleteRow(Object key) throws SQLException
	{
	}

	/**
	 * Deletes the selected rows, from the database too where they were read from it.
	 */
	public void delete() throws Exception
	{
		stopEditing();
		int[] rows = table.getSelectedRows();
		try
		{
			for (int i = rows.length - 1; i >= 0; i--)
			{
				if (keys.elementAt(rows[i]) != null)
					deleteRow(keys.elementAt(rows[i]));
				keys.removeElementAt(rows[i]);
				model.removeRow(rows[i]);
			}
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		changed = false;
	}

	public boolean modified()
	{
		stopEditing();
		return changed;
	}
}
