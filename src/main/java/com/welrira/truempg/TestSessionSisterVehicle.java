package com.welrira.truempg;

import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel listing the sister vehicles (core ID and edition ID) of one test session, edited in place
 * and written to tblTestSessionSisterVehicle. testSessionID selects the rows for every query,
 * insert, update and delete.
 */
class TestSessionSisterVehicle extends JPanel {

	private Object parent;
	private JFrame parentFrame;
	private long testSessionID;

	private TestSessionSisterVehicleModel testSessionSisterVehicleModel = new TestSessionSisterVehicleModel();
	private JTable testSessionSisterVehicleTable = new JTable(testSessionSisterVehicleModel);
	private JScrollPane testSessionSisterVehicleTableScrollPane = new JScrollPane(testSessionSisterVehicleTable);

	/**
	 * Model column the rows are ordered by, 0 or 1. A header click toggles the direction on the
	 * same column and resets it to "asc" on a new one.
	 */
	private int sortColumn = 0;
	private String sortDirection = "asc";
	private int selectedRow = 0;
	private int previousSelectedRow = 0;
	private KeyEvent lastKeyEvent;

	/**
	 * Builds the table before the control panel so the columns have their renderers and editors
	 * before the panel is laid out.
	 */
	TestSessionSisterVehicle(Object parent, JFrame parentFrame) {
		this.parent = parent;
		this.parentFrame = parentFrame;

		resultsTable();

		setLayout(new BorderLayout(0, 5));
		add(setupControlPanel(), BorderLayout.NORTH);
		add(testSessionSisterVehicleTableScrollPane, BorderLayout.CENTER);
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	private JPanel setupControlPanel() {
		// Add button
		JButton addButton = new JButton(Images.addIcon);
		addButton.setMaximumSize(new Dimension(22, 22));
		addButton.setPreferredSize(new Dimension(22, 22));
		addButton.setToolTipText("Add record");
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					add();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Delete button
		JButton deleteButton = new JButton(Images.deleteIcon);
		deleteButton.setMaximumSize(new Dimension(22, 22));
		deleteButton.setPreferredSize(new Dimension(22, 22));
		deleteButton.setToolTipText("Delete record");
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					delete();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Combine buttons in panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		buttonPanel.add(addButton);
		buttonPanel.add(deleteButton);

		return buttonPanel;
	}

	private void resultsTable() {

		// Create the table
		testSessionSisterVehicleTable.setPreferredScrollableViewportSize(new Dimension(200, 150));

		// Set column sizes
		setColumnSizes();

		// Set column cells
		setColumnCells();

		// Set other attributes
		testSessionSisterVehicleTable.setShowHorizontalLines(false);

		// Sorting the data by column
		JTableHeader th = testSessionSisterVehicleTable.getTableHeader();
		// A single click re-runs the query with a new order by clause, so sorting happens in the
		// database, not in the view.
		th.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = testSessionSisterVehicleTable.getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = testSessionSisterVehicleTable.convertColumnIndexToModel(viewColumn);

				if (e.getClickCount() == 1 && column != -1) {
					// Toggle sort direction if the same column is selected
					// again.
					if (column == sortColumn) {
						if (sortDirection.equals("asc")) {
							sortDirection = "desc";
						} else {
							sortDirection = "asc";
						}
					} else {
						sortDirection = "asc";
					}
					sortColumn = column;

					// Do the sort
					find();
				}
			}
		});

		// Handle rows added & deleted
		testSessionSisterVehicleTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// Keeps the last non-negative selection. When the selection is cleared,
			// getMinSelectionIndex is -1 and selectedRow keeps its old value.
			public void valueChanged(ListSelectionEvent e) {

				if (selectedRow < 0) {
					previousSelectedRow = 0;
				} else {
					previousSelectedRow = selectedRow;
				}

				int row = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
				if (row >= 0) {
					selectedRow = row;
				}
			}
		});
	}

	private void setColumnSizes() {
		TableColumn column = null;

		column = testSessionSisterVehicleTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(100);

		column = testSessionSisterVehicleTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(100);
	}

	/**
	 * These must be re-applied after every fireTableChanged(null). JTable treats a null event as a
	 * structure change and rebuilds its columns, which drops the custom renderers and editors.
	 */
	private void setColumnCells() {

		// Header
		TableCellRenderer headerRenderer = testSessionSisterVehicleTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer) headerRenderer).setToolTipText("Test Session Sister Vehicles");
			((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
		}

		// Core ID
		MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Core ID");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionSisterVehicleTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

		TextField coreID = new TextField();
		CellEditor editor = new CellEditor(coreID);
		editor.setClickCountToStart(1);
		// Tab, with or without Shift, moves editing to the other column of the same row. Consuming
		// the event stops the table's default Tab handling.
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {

				lastKeyEvent = ke;

				if (ke != null && ke.getKeyChar() == '\t') {

					ke.consume();

					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionSisterVehicleTable.getSelectedRow(), 1);
					} else {
						editCell(testSessionSisterVehicleTable.getSelectedRow(), 1);
					}

					lastKeyEvent = null;
				}
			}
		});
		testSessionSisterVehicleTable.getColumnModel().getColumn(0).setCellEditor(editor);

		// Edition ID
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Edition ID");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionSisterVehicleTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

		TextField editionID = new TextField();
		editor = new CellEditor(editionID);
		editor.setClickCountToStart(1);
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {

				lastKeyEvent = ke;

				if (ke != null && ke.getKeyChar() == '\t') {

					ke.consume();

					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionSisterVehicleTable.getSelectedRow(), 0);
					} else {
						editCell(testSessionSisterVehicleTable.getSelectedRow(), 0);
					}

					lastKeyEvent = null;
				}
			}
		});
		testSessionSisterVehicleTable.getColumnModel().getColumn(1).setCellEditor(editor);

	}

	/**
	 * Scrolls by setting the view position to the row's top-left corner, so the row ends up at the
	 * top of the viewport when the view is large enough.
	 */
	private void scrollRowToVisible(final int row) {
		// Get the table's viewport
		JViewport viewport = testSessionSisterVehicleTableScrollPane.getViewport();

		// Get the bounds of the specified row
		Rectangle rect = testSessionSisterVehicleTable.getCellRect(row, 0, true);

		// Move the viewport to the specified row
		viewport.setViewPosition(rect.getLocation());

		// Repaint the frame to force the view to repaint
		Params.frame.repaint();
	}

	/**
	 * Deferred with invokeLater so it runs after the current event, such as a key press or row
	 * insertion, has been fully processed. Otherwise the editor could lose focus again.
	 */
	private void editCell(int row, int column) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				testSessionSisterVehicleTable.clearSelection();
				testSessionSisterVehicleTable.addRowSelectionInterval(row, row);
				testSessionSisterVehicleTable.editCellAt(row, column);
				testSessionSisterVehicleTable.requestFocus();
				((DefaultCellEditor) testSessionSisterVehicleTable.getCellEditor(row, column)).getComponent()
						.requestFocus();
			}
		});
	}

	public void init() {
	}

	// Clear the table
	public void clear() {
		// Zero means no test session. checkCoreID skips its cross-session check while this is 0.
		testSessionID = 0;

		// Remove the table data
		testSessionSisterVehicleModel.clear();

		// Set column sizes
		setColumnSizes();

		// Set column cells
		setColumnCells();
	}

	// Find the data for the given test session
	public void find(long testSessionID) {
		this.testSessionID = testSessionID;

		// Re-reads the rows with the current sort column and direction.
		find();
	}

	// Find the data
	public void find() {

		// Execute the query
		try {
			// executeQuery discards the existing rows and any unsaved edits.
			testSessionSisterVehicleModel.executeQuery();

			// Set column sizes
			setColumnSizes();

			// Set column cells
			setColumnCells();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		// Selects the first row after each load so add and delete have a default position.
		if (testSessionSisterVehicleModel.getRowCount() > 0) {
			testSessionSisterVehicleTable.addRowSelectionInterval(0, 0);
		}
	}

	// Add a record to the data structure
	public void add() {

		// Terminate cell editing
		if (testSessionSisterVehicleTable.isEditing()) {
			((DefaultCellEditor) testSessionSisterVehicleTable.getCellEditor()).stopCellEditing();
		}

		// The new row goes just below the selection, or at the top if nothing is selected. For
		// example, with row 2 selected the new row becomes row 3.
		int rowId = 0;
		if (testSessionSisterVehicleTable.getSelectedRowCount() > 0) {
			rowId = testSessionSisterVehicleTable.getSelectedRow();
			rowId++;
		}

		// Add the JTable row
		testSessionSisterVehicleModel.addRow(rowId);

		// Set column sizes
		setColumnSizes();

		// Set column cells
		setColumnCells();

		// Select the row & scroll to make it visible
		testSessionSisterVehicleTable.addRowSelectionInterval(rowId, rowId);
		scrollRowToVisible(rowId);

		// Edit the row
		editCell(rowId, 0);
	}

	// Save the data
	public void save(long testSessionID) throws Exception {
		this.testSessionID = testSessionID;
		save();
	}

	/**
	 * Stops any active edit first so the value being typed reaches the model before it is written.
	 */
	private void save() throws Exception {

		// Terminate cell editing
		if (testSessionSisterVehicleTable.isEditing()) {
			((DefaultCellEditor) testSessionSisterVehicleTable.getCellEditor()).stopCellEditing();
		}

		// Save the data
		try {
			// On failure the exception propagates before the columns are reset. The model's
			// modified rows stay marked so a later save can retry them.
			testSessionSisterVehicleModel.save();
		} catch (Exception e) {
			throw e;
		}

		// Set column sizes
		setColumnSizes();

		// Set column cells
		setColumnCells();

	}

	// Delete a record
	public void delete() throws Exception {

		// Terminate cell editing
		if (testSessionSisterVehicleTable.isEditing()) {
			((DefaultCellEditor) testSessionSisterVehicleTable.getCellEditor()).stopCellEditing();
		}

		// Get confirmation
		int option = JOptionPane.showConfirmDialog(parentFrame, "Delete the selected record(s)", "Delete",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Only an explicit Yes deletes; No or closing the dialog does nothing.
		if (option != JOptionPane.YES_OPTION) {
			return;
		}

		// Figure out which row to delete
		int rowId = 0;
		if (testSessionSisterVehicleTable.getSelectedRowCount() > 0) {
			rowId = testSessionSisterVehicleTable.getSelectedRow();

			int[] selectRows = testSessionSisterVehicleTable.getSelectedRows();

			// Handle from the last selected row to the first
			for (int i = testSessionSisterVehicleTable.getSelectedRowCount() - 1; i >= 0; i--) {
				rowId = selectRows[i];

				// Delete the row
				try {
					testSessionSisterVehicleModel.deleteRow(rowId);
				} catch (Exception e) {
					throw e;
				}

				// After each deletion the row above the deleted one is selected, or row 0 if the
				// first row was removed. The next loop pass reads from selectRows, not from this
				// new selection.
				if (testSessionSisterVehicleModel.getRowCount() > 0) {
					testSessionSisterVehicleTable.clearSelection();

					if (rowId == 0) {
						testSessionSisterVehicleTable.addRowSelectionInterval(0, 0);
					} else {
						testSessionSisterVehicleTable.addRowSelectionInterval(rowId - 1, rowId - 1);
					}

				}

			}

		} else {
			throw new Exception("No Row Selected");
		}

	}

	public boolean modified() {
		return testSessionSisterVehicleModel.modified();
	}

	public int getRowCount() {
		return testSessionSisterVehicleModel.getRowCount();
	}

	// Notice that this is an inner class
	class TestSessionSisterVehicleModel extends AbstractTableModel {
		public TestSessionSisterVehicleModel() {
			super();
		}

		String query;
		String countQuery;
		ResultSet resultSet;
		String[] columnNames = { "Core ID", "Edition ID" };
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		Vector<Integer> modifiedRows = new Vector<Integer>();

		/**
		 * A fresh load replaces all three vectors, so nothing counts as modified afterwards.
		 */
		public void executeQuery() throws Exception {

			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			// A sortColumn other than 0 or 1 leaves the query without an order by clause.
			query = " select ID," + "\t CoreID," + "        EditionID" + " from   tblTestSessionSisterVehicle"
					+ " where  TestSessionID = " + testSessionID;

			// Sort as specified
			if (sortColumn == 0) {
				query = query + " order by CoreID " + sortDirection;
			}
			if (sortColumn == 1) {
				query = query + " order by EditionID " + sortDirection;
			}

			try {
				// Query the database
				resultSet = Params.db_statement.executeQuery(query);

				while (resultSet.next()) {

					int ID = resultSet.getInt(1);
					String coreID = resultSet.getString(2);
					String editionID = resultSet.getString(3);

					// Values are trimmed when read, so padded database values show and compare
					// without trailing blanks.
					if (coreID != null) {
						coreID = coreID.trim();
					}
					if (editionID != null) {
						editionID = editionID.trim();
					}

					Vector<Object> newRow = new Vector<Object>();
					newRow.addElement(coreID);
					newRow.addElement(editionID);
					rows.addElement(newRow);

					Vector<Object> newKey = new Vector<Object>();
					newKey.addElement(new Integer(ID));
					// Holds the database ID. A key of null marks a row that has not been inserted
					// yet.
					keys.addElement(newKey);
				}

				// Close the result set
				resultSet.close();

			} catch (SQLException ex) {
				throw new Exception(
						ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			try {
				fireTableChanged(null); // Tell the listeners a new table has
										// arrived.
			} catch (Exception e) {
			}

		}

		public void clear() {
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			try {
				fireTableChanged(null); // Tell the listeners a new table has
										// arrived.
			} catch (Exception e) {
			}
		}

		/**
		 * Indices at or after the insertion point are shifted up by one before inserting. For
		 * example, with modifiedRows {1, 4} and rowId 2, it becomes {1, 5}, and then 2 is added
		 * for the new row.
		 */
		public void addRow(int rowId) {
			// Synchronize the row to ensure it stays adjacent to its key pair
			// Increment modified rows been rowId
			for (int i = 0; i < modifiedRows.size(); i++) {
				int row = modifiedRows.elementAt(i).intValue();
				if (row >= rowId) {
					modifiedRows.setElementAt(new Integer(row + 1), i);
				}
			}

			// Insert the row & key
			Vector<Object> newRow = new Vector<Object>();
			newRow.addElement(null);
			newRow.addElement(null);
			rows.insertElementAt(newRow, rowId);

			Vector<Object> newKey = new Vector<Object>();
			newKey.addElement(null);
			// A null key makes save treat this row as an insert.
			keys.insertElementAt(newKey, rowId);

			// Add a row to modified rows if not present
			if (modifiedRows.indexOf(new Integer(rowId)) < 0) {
				modifiedRows.addElement(new Integer(rowId));
			}

			// Inform the Jtable to add a row
			try {
				fireTableChanged(null); // Notify everyone that something has
										// changed.
			} catch (Exception e) {
			}

		}

		/**
		 * Removes the database record first, if there is one. If that throws, the in-memory row
		 * stays in place.
		 */
		public void deleteRow(int rowId) throws Exception {

			// Delete the record from the database
			try {
				// The row must exist on the database if ID exists
				if (checkDBRow(rowId)) {
					int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

					// Delete statement
					String delete = " delete" + " from   tblTestSessionSisterVehicle" + " where  TestSessionID = "
							+ testSessionID + " and    ID = " + ID;
					Params.db_statement.executeUpdate(delete);
				}
			} catch (SQLException ex) {
				throw new Exception(
						ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			} catch (Exception e) {
				throw e;
			}

			// Remove the row from modified rows only if present
			if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {
				modifiedRows.remove(new Integer(rowId));
			}

			// Synchronize the row and the key pair
			// Decrement modified rows been rowId
			for (int i = 0; i < modifiedRows.size(); i++) {
				int row = modifiedRows.elementAt(i).intValue();
				if (row > rowId) {
					modifiedRows.setElementAt(new Integer(row - 1), i);
				}
			}

			// Remove the row & key
			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);

			// Unlike the other changes, this is not a structure change, so the columns keep their
			// renderers and editors.
			fireTableRowsDeleted(rowId, rowId); // Notify everyone that
												// something has changed.
		}

		// Save the data
		public void save() throws Exception {

			// Save statement
			String saveStatement = "";

			// Save each modified row
			for (int row = 0; row < modifiedRows.size(); row++) {

				// Get the row
				int rowId = modifiedRows.elementAt(row).intValue();

				// Row fields must be entered
				if (((String) getValueAt(rowId, 0)) == null || ((String) getValueAt(rowId, 0)).equals("")) {
					throw new Exception("Enter a core ID");
				}
				if (((String) getValueAt(rowId, 1)) == null || ((String) getValueAt(rowId, 1)).equals("")) {
					throw new Exception("Enter an edition ID");
				}

				// Get the data
				String coreID = (String) getValueAt(rowId, 0);
				String editionID = (String) getValueAt(rowId, 1);

				// Format the values as SQL strings
				if (coreID != null) {
					coreID = "'" + StringManager.SQLStringFormat(coreID) + "'";
				}
				if (editionID != null) {
					editionID = "'" + StringManager.SQLStringFormat(editionID) + "'";
				}

				// Formulate the save statement and save the data to the
				// database
				int ID = 0;
				try {
					// The row exists on the database if ID exists
					if (checkDBRow(rowId)) {
						// Get the key
						ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

						// Save statement
						saveStatement = " update tblTestSessionSisterVehicle" + " set    CoreID = " + coreID + ","
								+ "\t EditionID = " + editionID + " where  TestSessionID = " + testSessionID
								+ " and    ID = " + ID;

						try {
							Params.db_statement.executeUpdate(saveStatement);
						} catch (SQLException ex) {
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
									+ ex.getErrorCode());
						}

					}
					// The row does not exist on the database if ID does not
					// exist
					else {
						// Get a new unique ID for the ID key
						try {
							// The key is stored on the row before the insert. If this row is saved
							// again, it becomes an update.
							ID = getID();

							// Set the key
							setKeyValueAt(new Integer(ID), rowId, 0);
						} catch (Exception e) {
							throw e;
						}

						// Save statement
						saveStatement = " insert into tblTestSessionSisterVehicle" + "   (TestSessionID," + "    ID,"
								+ "    CoreID," + "    EditionID)" + " values (" + testSessionID + "," + ID + ","
								+ coreID + "," + editionID + ")";

						try {
							Params.db_statement.executeUpdate(saveStatement);
						} catch (SQLException ex) {
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
									+ ex.getErrorCode());
						}
					}
				} catch (Exception e) {
					throw e;
				}

			} // modifiedRows

			// Clear the modified rows
			modifiedRows = new Vector<Integer>();

		}

		// Check if the row exists in the database
		private boolean checkDBRow(int rowId) throws Exception {

			// Returns false without querying when the row has no key.
			boolean DBrecord = false;

			// Check the key array
			if (getKeyValueAt(rowId, 0) != null) {
				// Get the key
				int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();

				// Check if the key exists on the database
				String query;

				try {
					query = " select 0" + " from   tblTestSessionSisterVehicle" + " where  TestSessionID = "
							+ testSessionID + " and    ID = " + ID;

					resultSet = Params.db_statement.executeQuery(query);

					if (resultSet.next()) {
						DBrecord = true;
					}

					resultSet.close();
				} catch (SQLException ex) {
					throw new Exception(
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}

			}

			return DBrecord;
		}

		// Find a unique key for the table
		private int getID() throws Exception {

			// IDs are numbered per test session as the current maximum plus one. With no rows,
			// max(ID) is SQL NULL, getInt returns 0, and the first ID is 1.
			int ID = 0;

			// Query the database for the maximum key value
			String query;
			ResultSet resultSet;
			query = " select max(ID)" + " from   tblTestSessionSisterVehicle" + " where  TestSessionID = "
					+ testSessionID;

			try {
				resultSet = Params.db_statement.executeQuery(query);
				if (resultSet.next()) {
					ID = resultSet.getInt(1);
				}

				resultSet.close();
			} catch (SQLException ex) {
				throw new Exception(
						ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Increment the key
			ID++;

			return ID;
		}

		// Check the core ID
		private void checkCoreID(String coreID) throws Exception {

			// Make sure the core ID does not already exist one a test session
			if (coreID != null) {

				boolean found = false;

				// Look at the test session table
				String query = " select 0" + " from   tblTestSession" + " where  CoreID = '"
						+ StringManager.SQLStringFormat(coreID) + "'";

				try {
					ResultSet resultSet = Params.db_statement.executeQuery(query);

					if (resultSet.next()) {
						found = true;
					}

					// Close the result set
					resultSet.close();

				} catch (SQLException ex) {
					throw new Exception(
							ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}

				if (found) {
					throw new Exception("Core ID: " + coreID + " has already been used on a test session");
				}

				// Don't allow reuse on other test sessions
				if (testSessionID != 0) {

					// Look at the sister vehicle table
					query = " select 0" + " from   tblTestSessionSisterVehicle" + " where  TestSessionID != "
							+ testSessionID + " and    CoreID = '" + StringManager.SQLStringFormat(coreID) + "'";

					try {
						ResultSet resultSet = Params.db_statement.executeQuery(query);

						if (resultSet.next()) {
							found = true;
						}

						// Close the result set
						resultSet.close();

					} catch (SQLException ex) {
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
								+ ex.getErrorCode());
					}

					if (found) {
						throw new Exception("Core ID: " + coreID + " has already been used on a sister vehicle"
								+ " for another test session");
					}
				}

			}
		}

		// Get the number of columns
		public int getColumnCount() {
			return columnNames.length;
		}

		// Get the number of rows
		public int getRowCount() {
			return rows.size();
		}

		// Get the column name
		public String getColumnName(int column) {
			// Throws for an index outside the two column names rather than returning an empty
			// string.
			if (columnNames[column] != null) {
				return columnNames[column];
			} else {
				return "";
			}
		}

		// Get the column class
		public Class getColumnClass(int column) {

			if (column == 0) {
				return String.class;
			}
			if (column == 1) {
				return String.class;
			}

			return Object.class;
		}

		// Make all cells editable
		public boolean isCellEditable(int row, int column) {
			return true;
		}

		// Get the key for the row
		public Object getKeyValueAt(int aRow, int aColumn) {

			Vector<Object> key = (Vector<Object>) keys.elementAt(aRow);
			return key.elementAt(aColumn);

		}

		// Get the value for the JDBC table
		public Object getValueAt(int aRow, int aColumn) {

			Vector<Object> row = (Vector<Object>) rows.elementAt(aRow);
			return row.elementAt(aColumn);

		}

		// Set the key for the row
		public void setKeyValueAt(Object value, int row, int column) {

			Vector<Object> keyRow = (Vector<Object>) keys.elementAt(row);
			keyRow.setElementAt(value, column);

		}

		// Set the value for the JDBC table
		public void setValueAt(Object value, int row, int column) {

			// Add to the modified rows
			if (modifiedRows.indexOf(new Integer(row)) < 0) {
				modifiedRows.addElement(new Integer(row));
			}

			// Check the Core ID
			if (column == 0) {
				try {
					checkCoreID((String) value);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					// A rejected core ID keeps the cell's previous value.
					return;
				}
			}

			// Set data
			Vector<Object> dataRow = (Vector<Object>) rows.elementAt(row);
			dataRow.setElementAt(value, column);

			fireTableCellUpdated(row, column);

		}

		/**
		 * True when any row has been added or edited since the last load, clear or successful
		 * save.
		 */
		public boolean modified() {
			if (modifiedRows.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}

	}

}
