/*
 * Lets a user view, add, edit, sort and delete the air-conditioning CO2 and duration readings
 * stored in tblTestSessionAirCon for one test session, shown in a four-column Swing table. The
 * outer panel owns the buttons, the header-click sorting, Tab navigation between editors and
 * selection handling, and passes each action to the inner table model. The model keeps two
 * parallel vectors, one of display text and one of database IDs, plus a list of edited row
 * indexes, and turns them into select, insert, update and delete statements run through
 * Params.db_statement. Deletes hit the database at once, while additions and edits stay in memory
 * until save(long) writes them under the session ID it is given.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.NumberField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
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
 * Panel holding an add/delete button bar above a scrolling table of readings; the session it shows
 * is set by find(long), save(long) and clear().
 */
class TestSessionAirCon extends JPanel
{
	private Object parent;
	private JFrame parentFrame;

	/**
	 * Session whose rows are loaded, updated and deleted; it is embedded in every SQL statement
	 * the model builds, and 0 after clear().
	 */
	private long testSessionID = 0;

	/**
	 * The table, scroll pane and model are created at field initialisation, so they already exist
	 * when the constructor configures them.
	 */
	private TestSessionAirConModel testSessionAirConModel = new TestSessionAirConModel();
	private JTable testSessionAirConTable = new JTable(testSessionAirConModel);
	private JScrollPane testSessionAirConTableScrollPane = new JScrollPane(testSessionAirConTable);

	/**
	 * Model column index and direction used for the order by clause; both are changed only by
	 * header clicks.
	 */
	private int sortColumn = 0;
	private String sortDirection = "asc";
	/**
	 * Last non-negative selection index, kept by the selection listener; previousSelectedRow holds
	 * the value it had before.
	 */
	private int selectedRow = 0;
	private int previousSelectedRow = 0;
	/**
	 * Key event shared by all four editor key listeners; each sets it on a key press and resets it
	 * to null once a Tab has been handled.
	 */
	private KeyEvent lastKeyEvent;

	/**
	 * resultsTable() runs first so the table's columns are sized and given renderers and editors
	 * before the scroll pane is added to the layout.
	 */
	TestSessionAirCon(Object parent, JFrame parentFrame)
	{
		this.parent = parent;
		this.parentFrame = parentFrame;
		resultsTable();

		setLayout(new BorderLayout(0, 5));
		add(setupControlPanel(), BorderLayout.NORTH);
		add(testSessionAirConTableScrollPane, BorderLayout.CENTER);
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Builds a left-aligned bar with 22x22 add and delete buttons; any exception from their
	 * actions is shown in an error dialog over the parent frame.
	 */
	private JPanel setupControlPanel()
	{
		JButton addButton = new JButton(Images.addIcon);
		addButton.setMaximumSize(new Dimension(22, 22));
		addButton.setPreferredSize(new Dimension(22, 22));
		addButton.setToolTipText("Add record");
		addButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					add();
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		JButton deleteButton = new JButton(Images.deleteIcon);
		deleteButton.setMaximumSize(new Dimension(22, 22));
		deleteButton.setPreferredSize(new Dimension(22, 22));
		deleteButton.setToolTipText("Delete record");
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					delete();
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		buttonPanel.add(addButton);
		buttonPanel.add(deleteButton);

		return buttonPanel;
	}

	/**
	 * Sets the table's viewport size and column setup, then wires header clicks to re-sorting and
	 * selection changes to row tracking.
	 */
	private void resultsTable()
	{
		testSessionAirConTable.setPreferredScrollableViewportSize(new Dimension(400, 150));
		setColumnSizes();
		setColumnCells();
		testSessionAirConTable.setShowHorizontalLines(false);
		JTableHeader th = testSessionAirConTable.getTableHeader();
		th.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				TableColumnModel columnModel = testSessionAirConTable.getColumnModel();
				// The click position is turned into a view column and then into a model column, so
				// sorting follows the clicked column even if columns were dragged into a new
				// order.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = testSessionAirConTable.convertColumnIndexToModel(viewColumn);
				// getColumnIndexAtX gives -1 for a click past the last column, so such clicks are
				// ignored.
				if (e.getClickCount() == 1 && column != -1)
				{
					// Clicking the current sort column flips asc and desc; clicking a different
					// column always starts ascending, e.g. column 2 asc, click 2 gives desc, then
					// click 0 gives 0 asc.
					if (column == sortColumn)
					{
						if (sortDirection.equals("asc")) sortDirection = "desc";
						else sortDirection = "asc";
					}
					else sortDirection = "asc";
					sortColumn = column;
					// Re-running the query is what applies the new order, because rows are sorted
					// by the database, not in memory.
					find();
				}
			}
		});
		testSessionAirConTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// A negative stored index is recorded as 0 rather than copied.
				if (selectedRow < 0) previousSelectedRow = 0;
				else previousSelectedRow = selectedRow;
				int row = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
				// A cleared selection reports -1 here; that case is skipped so selectedRow keeps
				// the last real row.
				if (row >= 0) selectedRow = row;
			}
		});
	}

	/**
	 * Gives each of the four columns a preferred width of 100; it must run again after any full
	 * table change, since that rebuilds the columns.
	 */
	private void setColumnSizes()
	{
		TableColumn column = null;
		column = testSessionAirConTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(100);
		column = testSessionAirConTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(100);
		column = testSessionAirConTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(100);
		column = testSessionAirConTable.getColumnModel().getColumn(3);
		column.setPreferredWidth(100);
	}

	/**
	 * Centres the header text and gives each column a centred renderer with a tooltip and a
	 * single-click editor; like setColumnSizes it is re-applied after every full model change.
	 */
	private void setColumnCells()
	{
		TableCellRenderer headerRenderer = testSessionAirConTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer)
		{
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("Test Session Air Con");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}

		MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
		// One pattern of grouping and one decimal place is shared by the two CO2 columns, 0 and 2,
		// in the editors, the query and setValueAt alike.
		AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);

		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("AC off CO2");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionAirConTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
		AmountField offCO2 = new AmountField();
		offCO2.setAmountFormat(oneDPFormat);
		CellEditor editor = new CellEditor(offCO2);
		// Editing begins on the first click instead of the default double click.
		editor.setClickCountToStart(1);
		editor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				lastKeyEvent = ke;
				// Tab is consumed so the table's own focus handling does not act on it, and the
				// editor for the next cell in the same row is opened instead; Shift+Tab opens the
				// previous one.
				if (ke != null && ke.getKeyChar() == '\t')
				{
					ke.consume();
					// From column 0, Shift+Tab wraps round to column 3 and Tab moves to column 1.
					if (lastKeyEvent.isShiftDown()) editCell(testSessionAirConTable.getSelectedRow(), 3);
					else editCell(testSessionAirConTable.getSelectedRow(), 1);
					lastKeyEvent = null;
				}
			}
		});
		testSessionAirConTable.getColumnModel().getColumn(0).setCellEditor(editor);

		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("AC off duration");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionAirConTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
		// Duration columns use whole-number fields, so no decimal format is set on them.
		NumberField offSeconds = new NumberField();
		editor = new CellEditor(offSeconds);
		editor.setClickCountToStart(1);
		editor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				lastKeyEvent = ke;
				if (ke != null && ke.getKeyChar() == '\t')
				{
					ke.consume();
					if (lastKeyEvent.isShiftDown()) editCell(testSessionAirConTable.getSelectedRow(), 0);
					else editCell(testSessionAirConTable.getSelectedRow(), 2);
					lastKeyEvent = null;
				}
			}
		});
		testSessionAirConTable.getColumnModel().getColumn(1).setCellEditor(editor);

		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("AC max CO2");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionAirConTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
		AmountField maxCO2 = new AmountField();
		maxCO2.setAmountFormat(oneDPFormat);
		editor = new CellEditor(maxCO2);
		editor.setClickCountToStart(1);
		editor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				lastKeyEvent = ke;
				if (ke != null && ke.getKeyChar() == '\t')
				{
					ke.consume();
					if (lastKeyEvent.isShiftDown()) editCell(testSessionAirConTable.getSelectedRow(), 1);
					else editCell(testSessionAirConTable.getSelectedRow(), 3);
					lastKeyEvent = null;
				}
			}
		});
		testSessionAirConTable.getColumnModel().getColumn(2).setCellEditor(editor);

		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("AC max duration");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionAirConTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
		NumberField maxSeconds = new NumberField();
		editor = new CellEditor(maxSeconds);
		editor.setClickCountToStart(1);
		editor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				lastKeyEvent = ke;
				if (ke != null && ke.getKeyChar() == '\t')
				{
					ke.consume();
					// From the last column, Tab wraps back to column 0 of the same row, closing
					// the 0-1-2-3 cycle.
					if (lastKeyEvent.isShiftDown()) editCell(testSessionAirConTable.getSelectedRow(), 2);
					else editCell(testSessionAirConTable.getSelectedRow(), 0);
					lastKeyEvent = null;
				}
			}
		});
		testSessionAirConTable.getColumnModel().getColumn(3).setCellEditor(editor);

		JTableHeader header = testSessionAirConTable.getTableHeader();
		// The header is made 32 pixels high so the two-line HTML column names fit.
		header.setPreferredSize(new Dimension(header.getWidth(), 32));
	}

	/**
	 * Moves the viewport so the row's first cell sits at its top-left corner, then repaints the
	 * main frame.
	 */
	private void scrollRowToVisible(int row)
	{
		JViewport viewport = testSessionAirConTableScrollPane.getViewport();
		Rectangle rect = testSessionAirConTable.getCellRect(row, 0, true);
		// set the top left point of the visible cells to the top left point of the selected cell
		viewport.setViewPosition(rect.getLocation());
		Params.frame.repaint();
	}

	/**
	 * Selects the given row, starts editing the cell and focuses its editor component; the cast on
	 * the editor requires that column's editor to be a DefaultCellEditor.
	 */
	private void editCell(int row, int column)
	{
		// Deferring to the event queue lets the current key or edit event finish first, so the new
		// edit is not undone by the event that triggered it.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				testSessionAirConTable.clearSelection();
				testSessionAirConTable.addRowSelectionInterval(row, row);
				testSessionAirConTable.editCellAt(row, column);
				testSessionAirConTable.requestFocus();
				((DefaultCellEditor)testSessionAirConTable.getCellEditor(row, column)).getComponent().requestFocus();
			}
		});
	}

	public void init()
	{
	}

	/**
	 * Empties the model and resets the session to 0; the model's full-change event rebuilds the
	 * columns, so sizes and cells are set up again.
	 */
	public void clear()
	{
		testSessionID = 0;
		testSessionAirConModel.clear();
		setColumnSizes();
		setColumnCells();
	}

	/**
	 * The session must be stored before find(), because the model reads testSessionID while
	 * building its query.
	 */
	public void find(long testSessionID)
	{
		this.testSessionID = testSessionID;
		find();
	}

	/**
	 * Reloads rows with the current sort; a failed query is shown in a dialog rather than thrown,
	 * and the model keeps whatever its query had already collected.
	 */
	public void find()
	{
		try
		{
			testSessionAirConModel.executeQuery();
			setColumnSizes();
			// A full change event makes JTable rebuild its columns and clear its selection, so the
			// column setup is re-applied and row 0 is selected again below.
			setColumnCells();
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		if (testSessionAirConModel.getRowCount() > 0) testSessionAirConTable.addRowSelectionInterval(0, 0);
	}

	/**
	 * Inserts a blank row just below the selected one, or at the top when nothing is selected,
	 * then opens its first cell for editing; e.g. with row 2 selected the new row becomes row 3.
	 */
	public void add()
	{
		// Any open edit is committed first, so its value is stored against the correct row before
		// indexes shift.
		if (testSessionAirConTable.isEditing()) ((DefaultCellEditor)testSessionAirConTable.getCellEditor()).stopCellEditing();

		int rowId = 0;
		if (testSessionAirConTable.getSelectedRowCount() > 0)
		{
			rowId = testSessionAirConTable.getSelectedRow();
			rowId++;
		}
		testSessionAirConModel.addRow(rowId);
		setColumnSizes();
		// The model's insert fires a full change, which rebuilds the columns and clears the
		// selection, hence the re-setup and reselection.
		setColumnCells();
		testSessionAirConTable.addRowSelectionInterval(rowId, rowId);
		scrollRowToVisible(rowId);
		editCell(rowId, 0);
	}

	/**
	 * Writes every edited or added row for the given session; the ID is stored first because the
	 * insert and update statements embed it.
	 */
	public void save(long testSessionID) throws Exception
	{
		this.testSessionID = testSessionID;
		save();
	}
	
	/**
	 * Commits an open edit so the cell being typed in is included, then lets the model write rows;
	 * model errors reach the caller unchanged.
	 */
	private void save() throws Exception
	{
		if (testSessionAirConTable.isEditing()) ((DefaultCellEditor)testSessionAirConTable.getCellEditor()).stopCellEditing();

		try
		{
			testSessionAirConModel.save();
		}
		catch(Exception e)
		{
			throw e;
		}
		setColumnSizes();
		setColumnCells();
	}

	/**
	 * Asks for confirmation, then removes every selected row from the database and the table; with
	 * no selection it throws "No Row Selected" after the dialog.
	 */
	public void delete() throws Exception
	{
		if (testSessionAirConTable.isEditing()) ((DefaultCellEditor)testSessionAirConTable.getCellEditor()).stopCellEditing();

		int option = JOptionPane.showConfirmDialog(parentFrame, 
		                                           "Delete the selected record(s)",
		                                           "Delete",
		                                           JOptionPane.YES_NO_OPTION,
		                                           JOptionPane.QUESTION_MESSAGE);
		if (option != JOptionPane.YES_OPTION) return;

		int rowId = 0;
		if (testSessionAirConTable.getSelectedRowCount() > 0)
		{
			rowId = testSessionAirConTable.getSelectedRow();
			int selectRows[] = testSessionAirConTable.getSelectedRows();
			// Rows are deleted from the highest index down, so each deletion leaves the indexes
			// still to be deleted unchanged; e.g. selected rows 1 and 3 are removed as 3, then 1.
			for (int i = testSessionAirConTable.getSelectedRowCount() - 1; i >= 0; i--)
			{
				rowId = selectRows[i];
				try
				{
					testSessionAirConModel.deleteRow(rowId);
				}
				catch(Exception e)
				{
					throw e;
				}
				// After each deletion the row above the deleted one is selected, or row 0 when the
				// top row went, as long as any rows remain.
				if (testSessionAirConModel.getRowCount() > 0)
				{
					testSessionAirConTable.clearSelection();
					if (rowId == 0) testSessionAirConTable.addRowSelectionInterval(0, 0);
					else testSessionAirConTable.addRowSelectionInterval(rowId - 1, rowId - 1);
				}
			}
		}
		else
		{
			throw new Exception("No Row Selected");
		}
	}

	/**
	 * True while any row has been added or edited since the last load, clear or successful save.
	 */
	public boolean modified()
	{
		return testSessionAirConModel.modified();
	}

	/**
	 * The four average getters pass straight to the model, which computes them from the displayed
	 * text of every row.
	 */
	public float getAverageACOffCO2()
	{
		return testSessionAirConModel.getAverageACOffCO2();
	}

	public float getAverageACOffDuration()
	{
		return testSessionAirConModel.getAverageACOffDuration();
	}

	public float getAverageACMaxCO2()
	{
		return testSessionAirConModel.getAverageACMaxCO2();
	}

	public float getAverageACMaxDuration()
	{
		return testSessionAirConModel.getAverageACMaxDuration();
	}

	/**
	 * Table model whose rows vector holds four display strings per row and whose keys vector holds
	 * a one-element database ID at the same index; modifiedRows lists indexes of rows to be
	 * written on save.
	 */
	class TestSessionAirConModel extends AbstractTableModel
	{
		String query;
		String countQuery;
		ResultSet resultSet;

		/**
		 * HTML names give two centred lines per header: the reading and its unit.
		 */
		String[] columnNames = {"<html><div align=center><small>AC Off - CO2<br>(g)</small></div></html>",
		                        "<html><div align=center><small>AC Off - Duration<br>(s)</small></div></html>",
		                        "<html><div align=center><small>AC Max - CO2<br>(g)</small></div></html>",
		                        "<html><div align=center><small>AC Max - Duration<br>(s)</small></div></html>"};
		/**
		 * rows and keys must always grow and shrink together, since a row's ID is found by its
		 * index in keys.
		 */
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		Vector<Integer> modifiedRows = new Vector<Integer>();
	
		public TestSessionAirConModel() 
		{
		}

		/**
		 * Loads the session's rows in the chosen order, turning each number into display text
		 * through the same field types used for editing, and discards all pending edits.
		 */
		public void executeQuery() throws Exception
		{
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			LightAmountField offCO2 = new LightAmountField();
			LightNumberField  offSeconds = new LightNumberField();
			LightAmountField  maxCO2 = new LightAmountField();
			LightNumberField  maxSeconds = new LightNumberField();
			AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
			offCO2.setAmountFormat(oneDPFormat);
			maxCO2.setAmountFormat(oneDPFormat);

			query = " select ID, " +
					"       OffCO2," +
					"\t OffSeconds, " +
					"       MaxCO2," +
					"\t MaxSeconds " +
			        "from   tblTestSessionAirCon " +
					"where  TestSessionID = " + testSessionID;

			// Only one of these matches, since sortColumn is a model column index 0 to 3.
			if (sortColumn == 0) query += " order by OffCO2 " + sortDirection;
			if (sortColumn == 1) query += " order by OffSeconds " + sortDirection;
			if (sortColumn == 2) query += " order by MaxCO2 " + sortDirection;
			if (sortColumn == 3) query += " order by MaxSeconds " + sortDirection;

			try
			{
				// Each row's numbers are formatted by the light fields and stored as text, so the
				// cells hold exactly what an editor would show.
				resultSet = Params.db_statement.executeQuery(query);
				while (resultSet.next())
				{
					int ID = resultSet.getInt(1);
					offCO2.setAmount(resultSet.getFloat(2));
					offSeconds.setNumber(resultSet.getInt(3));
					maxCO2.setAmount(resultSet.getFloat(4));
					maxSeconds.setNumber(resultSet.getInt(5));

					Vector<Object> newRow = new Vector<Object>();
					newRow.addElement(offCO2.getText());
					newRow.addElement(offSeconds.getText());
					newRow.addElement(maxCO2.getText());
					newRow.addElement(maxSeconds.getText());
					rows.addElement(newRow);

					Vector<Object> newKey = new Vector<Object>();
					// New rows get a null key instead, which is how checkDBRow and save tell
					// unsaved rows from stored ones.
					newKey.addElement(new Integer(ID));
					keys.addElement(newKey);
				}
				resultSet.close();
			}
			catch (SQLException ex)
			{
				// SQL errors are rethrown as plain exceptions carrying the message, SQL state and
				// vendor error code.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			try
			{
				// Firing with a null event tells JTable the whole structure changed, which
				// rebuilds its columns and clears the selection.
				fireTableChanged(null);
			}
			catch(Exception e)
			{
			}
		}

		/**
		 * Drops all rows, keys and pending edits without touching the database.
		 */
		public void clear()
		{
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
			try
			{
				fireTableChanged(null);
			}
			catch(Exception e)
			{
			}
		}

		/**
		 * Inserts an empty row with a null key at rowId and marks it modified so save will insert
		 * it.
		 */
		public void addRow(int rowId)
		{
			// shift the indexes of modified rows at or after the inserted row
			for (int i = 0; i < modifiedRows.size(); i++)
			{
				// Recorded indexes at or past the insertion point move down one; e.g. modified
				// rows 2 and 5 with an insert at 3 become 2 and 6, then 3 is added.
				int row = ((Integer)modifiedRows.elementAt(i)).intValue();
				if (row >= rowId) modifiedRows.setElementAt(new Integer(row + 1), i);
			}
			Vector<Object> newRow = new Vector<Object>();
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			rows.insertElementAt(newRow, rowId);
			Vector<Object> newKey = new Vector<Object>();
			newKey.addElement(null);
			keys.insertElementAt(newKey, rowId);
			if (modifiedRows.indexOf(new Integer(rowId)) < 0) modifiedRows.addElement(new Integer(rowId));
			try
			{
				fireTableChanged(null);
			}
			catch(Exception e)
			{
			}
		}

		/**
		 * Deletes the row from the database only if checkDBRow finds it there, then removes it
		 * from memory and fixes the modified list.
		 */
		public void deleteRow(int rowId) throws Exception
		{
			try
			{
				if (checkDBRow(rowId))
				{
					int ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
					String delete = " delete from tblTestSessionAirCon " +
					                "where  TestSessionID = " + testSessionID + " " +
							"and    ID = " + ID;
					Params.db_statement.executeUpdate(delete);
				}
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			catch(Exception e)
			{
				throw e;
			}

			// The deleted index leaves the modified list and higher indexes close the gap; e.g.
			// modified 1 and 4 after deleting row 2 become 1 and 3.
			if (modifiedRows.indexOf(new Integer(rowId)) >= 0) modifiedRows.remove(new Integer(rowId));
			for (int i = 0; i < modifiedRows.size(); i++)
			{
				int row = ((Integer)modifiedRows.elementAt(i)).intValue();
				if (row > rowId) modifiedRows.setElementAt(new Integer(row - 1), i);
			}
			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);
			// Only the deleted row is announced, so the table keeps its columns and renderers.
			fireTableRowsDeleted(rowId, rowId);
		}

		/**
		 * Checks and writes each modified row in list order: an update when its ID is already in
		 * the database, otherwise an insert under a new ID.
		 */
		public void save() throws Exception
		{
			String saveStatement = "";

			LightAmountField offCO2 = new LightAmountField();
			LightNumberField  offSeconds = new LightNumberField();
			LightAmountField  maxCO2 = new LightAmountField();
			LightNumberField  maxSeconds = new LightNumberField();
			AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
			offCO2.setAmountFormat(oneDPFormat);
			maxCO2.setAmountFormat(oneDPFormat);

			for (int row = 0; row < modifiedRows.size(); row++)
			{
				int rowId = ((Integer)modifiedRows.elementAt(row)).intValue();
				// A row with any empty cell stops the save with a message naming that field; rows
				// earlier in the list have already been written by then, and the list is kept.
				if (getValueAt(rowId, 0) == null || ((String)getValueAt(rowId, 0)).equals(""))
				{
					throw new Exception("Enter an off CO2");
				}
				if (getValueAt(rowId, 1) == null || ((String)getValueAt(rowId, 1)).equals(""))
				{
					throw new Exception("Enter an off duration");
				}
				if (getValueAt(rowId, 2) == null || ((String)getValueAt(rowId, 2)).equals(""))
				{
					throw new Exception("Enter a max CO2");
				}
				if (getValueAt(rowId, 3) == null || ((String)getValueAt(rowId, 3)).equals(""))
				{
					throw new Exception("Enter a max duration");
				}
				// The cell text is parsed back into numbers so the statements carry plain numeric
				// values rather than the grouped display text.
				try { offCO2.setAmount((String)getValueAt(rowId, 0)); } catch(Exception e) {}
				try { offSeconds.setNumber((String)getValueAt(rowId, 1)); } catch(Exception e) {}
				try { maxCO2.setAmount((String)getValueAt(rowId, 2)); } catch(Exception e) {}
				try { maxSeconds.setNumber((String)getValueAt(rowId, 3)); } catch(Exception e) {}
				int ID = 0;
				try
				{
					// A row counts as existing only if its key is set and a matching database row
					// is found, so a key whose row has since gone leads to an insert.
					if (checkDBRow(rowId))
					{
						ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
						saveStatement = " update tblTestSessionAirCon " +
						                "set    OffCO2 = " + offCO2.getAmount() + "," +
						                "        OffSeconds = " + offSeconds.getNumber() + "," +
						                "        MaxCO2 = " + maxCO2.getAmount() + "," +
						                "        MaxSeconds = " + maxSeconds.getNumber() + " " +
								"where  TestSessionID = " + testSessionID + " " +
								"and    ID = " + ID;
						try
						{
							Params.db_statement.executeUpdate(saveStatement);
						}
						catch (SQLException ex)
						{
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
						}
					}
					else
					{
						try
						{
							ID = getID();
							// The new ID is stored in the key before inserting, so a later save of
							// this row updates it instead of inserting again.
							setKeyValueAt(new Integer(ID), rowId, 0);
						}
						catch(Exception e)
						{
							throw e;
						}
						saveStatement = " insert into tblTestSessionAirCon " +
						                "  (TestSessionID, " +
						                "   ID, " +
								"   OffCO2, " +
								"   OffSeconds, " +
								"   MaxCO2, " +
								"   MaxSeconds) " +
								"values (" +
								testSessionID + "," +
								ID + "," +
								offCO2.getAmount() + "," +
								offSeconds.getNumber() + "," +
								maxCO2.getAmount() + "," +
								maxSeconds.getNumber() + ")";
						try
						{
							Params.db_statement.executeUpdate(saveStatement);
						}
						catch(SQLException ex)
						{
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
						}
					}
				}
				catch(Exception e)
				{
					throw e;
				}
			}
			// Every row has been written only when this point is reached, so the modified list is
			// emptied and modified() returns false.
			modifiedRows = new Vector<Integer>();
		}
	
		/**
		 * True when the row has a key and a row with that TestSessionID and ID exists; a null key
		 * returns false without querying.
		 */
		private boolean checkDBRow(int rowId) throws Exception
		{
			boolean DBrecord = false;
			if (getKeyValueAt(rowId, 0) != null)
			{
				int ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
				try
				{
					String query = " select 0 " +
							       "from   tblTestSessionAirCon " +
							       "where  TestSessionID = " + testSessionID + " " +
							       "and    ID = " + ID;
					resultSet = Params.db_statement.executeQuery(query);
					if (resultSet.next())
					{
						DBrecord = true;
					}
					resultSet.close();
				}
				catch (SQLException ex)
				{
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}
			return DBrecord;
		}

		/**
		 * Returns one more than the highest ID in the session; with no rows max(ID) is SQL NULL,
		 * which getInt reads as 0, so the first ID is 1.
		 */
		private int getID() throws Exception
		{
			int ID = 0;
			String query = " select max(ID) " +
					       "from   tblTestSessionAirCon " +
					       "where  TestSessionID = " + testSessionID;
			try
			{
				ResultSet resultSet = Params.db_statement.executeQuery(query);
				if (resultSet.next())
				{
					ID = resultSet.getInt(1);
				}
				resultSet.close();
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			ID++;
			return ID;
		}

		public int getColumnCount()
		{
			return columnNames.length;
		}

		public int getRowCount()
		{
			return rows.size();
		}

		public String getColumnName(int column)
		{
			if (columnNames[column] != null) return columnNames[column];
			else return "";
		}

		/**
		 * Every column holds display text, which is why setValueAt and save cast cell values to
		 * String.
		 */
		public Class getColumnClass(int column)
		{
			if (column == 0) return String.class;
			if (column == 1) return String.class;
			if (column == 2) return String.class;
			if (column == 3) return String.class;
			return Object.class;
		}

		public boolean isCellEditable(int row, int column)
		{
			return true;
		}

		/**
		 * Reads the ID element for a row; index 0 is the only key column.
		 */
		public Object getKeyValueAt(int aRow, int aColumn)
		{
			Vector<Object> key = (Vector<Object>)keys.elementAt(aRow);
			return key.elementAt(aColumn);	
		}

		public Object getValueAt(int aRow, int aColumn)
		{
			Vector<Object> row = (Vector<Object>)rows.elementAt(aRow);
			return row.elementAt(aColumn);	
		}

		public void setKeyValueAt(Object value, int row, int column)
		{
			Vector<Object> keyRow = (Vector<Object>)keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}

		/**
		 * Marks the row modified, reformats the typed text, and on a parse error shows it and
		 * reopens the same cell, leaving the old value in place.
		 */
		public void setValueAt(Object value, int row, int column)
		{
			// The row is listed as modified before the value is checked, so it stays listed even
			// when the new text is rejected.
			if (modifiedRows.indexOf(new Integer(row)) < 0) modifiedRows.addElement(new Integer(row));
			// CO2 columns are parsed and rewritten in the one-decimal format; duration columns go
			// through a whole-number field.
			if (column == 0 || column == 2)
			{
				LightAmountField val = new LightAmountField();
				AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
				val.setAmountFormat(oneDPFormat);
				try
				{
					val.setAmount((String)value);
					value = val.getText();
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					// editCell is deferred, so the editor reopens after the current edit has
					// finished ending.
					editCell(row, column);
					return;
				}
			}
			if (column == 1 || column == 3)
			{
				LightNumberField val = new LightNumberField();
				try
				{
					val.setNumber((String)value);
					value = val.getText();
				}
				catch(Exception ex)
				{
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					editCell(row, column);
					return;
				}
			}
			// Only valid, reformatted text is stored, and only this cell is announced, so the
			// column setup survives.
			Vector<Object> dataRow = (Vector<Object>)rows.elementAt(row);
			dataRow.setElementAt(value, column);
			fireTableCellUpdated(row, column);
		}

		public boolean modified()
		{
			if (modifiedRows.isEmpty()) return false;
			else return true;
		}

		/**
		 * Sums the parsed off-CO2 text of every row, skipping rows that cannot be parsed, divides
		 * by the row count and passes the result to Params.round with 2; e.g. 12.0 and 15.0 give
		 * 27.0 / 2 = 13.5.
		 */
		public float getAverageACOffCO2()
		{
			LightAmountField offCO2 = new LightAmountField();
			LightAmountField totalOffCO2 = new LightAmountField();
			AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
			offCO2.setAmountFormat(oneDPFormat);
			totalOffCO2.setAmountFormat(oneDPFormat);
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				try
				{
					offCO2.setAmount((String)getValueAt(rowId, 0));
				}
				catch(Exception e)
				{
					continue;
				}
				// The running total is kept in a second amount field, so each step adds the parsed
				// amounts.
				totalOffCO2.setAmount(totalOffCO2.getAmount() + offCO2.getAmount());
			}
			return (float)Params.round(totalOffCO2.getAmount() / (float)rows.size(), 2);
		}

		/**
		 * Sums the off durations of all rows that parse and divides by the row count in floating
		 * point; e.g. 30 and 45 give 75 / 2 = 37.5 before rounding.
		 */
		public float getAverageACOffDuration()
		{
			LightNumberField offSeconds = new LightNumberField();
			LightNumberField totalOffSeconds = new LightNumberField();
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				try
				{
					offSeconds.setNumber((String)getValueAt(rowId, 1));
				}
				catch(Exception e)
				{
					continue;
				}
				totalOffSeconds.setNumber(totalOffSeconds.getNumber() + offSeconds.getNumber());
			}
			// The total is cast to float before dividing so whole-number seconds are not truncated
			// by integer division.
			return (float)Params.round((float)totalOffSeconds.getNumber() / rows.size(), 2);
		}

		/**
		 * Same method as the off-CO2 average, applied to the max-CO2 column 2.
		 */
		public float getAverageACMaxCO2()
		{
			LightAmountField maxCO2 = new LightAmountField();
			LightAmountField totalMaxCO2 = new LightAmountField();
			AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
			maxCO2.setAmountFormat(oneDPFormat);
			totalMaxCO2.setAmountFormat(oneDPFormat);
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				try
				{
					maxCO2.setAmount((String)getValueAt(rowId, 2));
				}
				catch(Exception e)
				{
					continue;
				}
				totalMaxCO2.setAmount(totalMaxCO2.getAmount() + maxCO2.getAmount());
			}
			return (float)Params.round(totalMaxCO2.getAmount() / (float)rows.size(), 2);
		}

		/**
		 * Same method as the off-duration average, applied to the max-duration column 3.
		 */
		public float getAverageACMaxDuration()
		{
			LightNumberField maxSeconds = new LightNumberField();
			LightNumberField totalMaxSeconds = new LightNumberField();
			for (int rowId = 0; rowId < rows.size(); rowId++)
			{
				try
				{
					maxSeconds.setNumber((String)getValueAt(rowId, 3));
				}
				catch(Exception e)
				{
					continue;
				}
				totalMaxSeconds.setNumber(totalMaxSeconds.getNumber() + maxSeconds.getNumber());
			}
			return (float)Params.round((float)totalMaxSeconds.getNumber() / rows.size(), 2);
		}
	}
}
