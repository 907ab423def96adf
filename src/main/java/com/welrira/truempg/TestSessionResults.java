/*
 * Shows, edits and stores the timed results of one test session, one run per table row, for the
 * single test type given at construction. The panel builds a twelve-column JTable with a renderer,
 * an editor and Tab navigation for each column. The inner TestSessionResultsModel keeps every cell
 * as a formatted string, a parallel vector of database keys and a list of edited row indexes.
 * Editing the seconds, miles, fuel or charge cells recomputes MPH, MPG and electric MPG from
 * parameters that init loads, so init should run before any editing. find loads rows for the
 * session and type in the chosen sort order, and save writes each edited row as an update or an
 * insert. The averages, value lists and AC counts feed the owner, which is itself reached by
 * reflection for saving, battery size and fuel type.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightNumberField;
import com.welrira.textfields.NumberField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.DropdownCellEditor;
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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
 * Swing panel that owns the results table and its model; the inner model reads this panel's type,
 * testSessionID, sort settings and parameter fields directly, so those fields are shared state
 * between the two classes.
 */
class TestSessionResults extends JPanel {
	// Test types
	public static final String[] types = {
			"",
			"Urban",
			"Extra-Urban",
			"Combined",
	};
	/**
	 * Each constant is the index of its label in types; type holds one of these, and only urban
	 * and extra-urban trigger the MPH range checks, so a combined session (3) is never
	 * range-checked.
	 */
	public static final int type_URBAN = 1;
	public static final int type_EXTRA_URBAN = 2;
	public static final int type_COMBINED = 3;
	// AC on/off
	public static final String[] ac = {
			"",
			"On",
			"Off",
	};
	/**
	 * Indexes into ac; the AC column stores the label text, and every reader maps it back by
	 * searching ac, so a blank or null cell counts as 0 and matches neither constant.
	 */
	public static final int ac_ON = 1;
	public static final int ac_OFF = 2;
	// Parent frame
	private Object parent;
	/**
	 * parent is reached only by reflection, so it must expose public no-argument actionSave,
	 * getBatterySize and getFuelTypeID methods; parentFrame owns every error and confirm dialog.
	 */
	private JFrame parentFrame;
	// Params
	private int type;
	/**
	 * Both values filter every select and delete, and both are written into each inserted row;
	 * find(long) and save(long) set testSessionID, and clear resets it to 0.
	 */
	private long testSessionID;
	// Table model
	private TestSessionResultsModel testSessionResultsModel = new TestSessionResultsModel();
	/**
	 * The table and its scroll pane are built while the fields initialise, before the constructor
	 * runs, so resultsTable can configure the table that the scroll pane already wraps.
	 */
	private JTable testSessionResultsTable = new JTable(testSessionResultsModel);
	private JScrollPane testSessionResultsTableScrollPane = new JScrollPane(testSessionResultsTable);
	// Sorting
	private int sortColumn = 0;
	/**
	 * sortColumn is a model column index that executeQuery turns into an ORDER BY column;
	 * sortDirection is only ever "asc" or "desc" and is pasted into the SQL text as it stands.
	 */
	private String sortDirection = "asc";
	// Selected rows
	private int selectedRow = 0;
	/**
	 * Both fields are kept by the selection listener: selectedRow follows the lowest selected
	 * index, and previousSelectedRow keeps the value it had before the latest change, with a
	 * negative value stored as 0.
	 */
	private int previousSelectedRow = 0;
	// Last key
	private KeyEvent lastKeyEvent;
	// Other
	private boolean validating = false; // used to suppress range checks on calculated values
	// Parameters
	private int fuelConsumption = 0;
	/**
	 * These stay 0 until init reads them from tblParameters, so with both urban bounds at 0 any
	 * positive urban MPH fails the range check, and an electrical energy value of 0 blanks
	 * electric MPG.
	 */
	private float electricalEnergyPetrol = 0;
	private float electricalEnergyDiesel = 0;
	private int urbanSpeedMinimum = 0;
	private int urbanSpeedMaximum = 0;
	private int extraUrbanSpeedMinimum = 0;
	private int extraUrbanSpeedMaximum = 0;

	/*
	** Constructor
	*/
	TestSessionResults(
			Object parent,
			JFrame parentFrame,
			int type) {
		this.parent = parent;
		this.parentFrame = parentFrame;
		this.type = type;
		// The table is configured before layout; the constructor does not call init, so the owner
		// must call it before editing for the range checks and conversions to use real parameters.
		resultsTable();
		setLayout(new BorderLayout(0, 5));
		add(setupControlPanel(), BorderLayout.NORTH);
		add(testSessionResultsTableScrollPane, BorderLayout.CENTER);
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	/*
	** Setup control panel
	*/
	private JPanel setupControlPanel() {
		// Add button
		JButton addButton = new JButton(Images.addIcon);
		// Fixed 22 by 22 size makes the icon buttons square in the left-aligned button row.
		addButton.setMaximumSize(new Dimension(22, 22));
		addButton.setPreferredSize(new Dimension(22, 22));
		addButton.setToolTipText("Add record");
		// add() declares no checked exception, but anything it throws at runtime is still shown in
		// an error dialog rather than escaping to the event thread.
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
		// delete() throws "No Row Selected" or a wrapped database error; the handler turns either
		// one into an error dialog.
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					delete();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		// Set up control panel
		JPanel buttonPanel = new JPanel();
		// Five-pixel horizontal gap and no vertical gap keep the two buttons tight above the
		// table.
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		buttonPanel.add(addButton);
		buttonPanel.add(deleteButton);
		return buttonPanel;
	}

	/*
	** Table
	*/
	private void resultsTable() {
		// Sizes
		testSessionResultsTable.setPreferredScrollableViewportSize(new Dimension(820, 150));
		// Both helpers address columns 0 to 11 by position, so the model must expose exactly these
		// twelve columns in this order.
		setColumnSizes();
		setColumnCells();
		// No horizontal lines
		testSessionResultsTable.setShowHorizontalLines(false);
		// Sorting
		JTableHeader th = testSessionResultsTable.getTableHeader();
		// Any click on the header first saves through the owner and only then re-sorts, because
		// find reloads the rows from the database and would otherwise discard unsaved edits; a
		// failed save shows its message and leaves the sort unchanged.
		th.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Save
				try {
					actionSave();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Which column?
				TableColumnModel columnModel = testSessionResultsTable.getColumnModel();
				// getColumnIndexAtX gives -1 outside any column, and convertColumnIndexToModel
				// passes negatives through unchanged, which the column != -1 test below then
				// rejects.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = testSessionResultsTable.convertColumnIndexToModel(viewColumn);
				// Change order and sort
				if (e.getClickCount() == 1 && column != -1) {
					if (column == sortColumn) {
						if (sortDirection.equals("asc")) {
							sortDirection = "desc";
						} else {
							sortDirection = "asc";
						}
					} else {
						sortDirection = "asc";
					}
					// The new sort takes effect through find, which rebuilds the query and
					// reselects the first row.
					sortColumn = column;
					// Query
					find();
				}
			}
		});
		// Selection listener
		testSessionResultsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			// Selection events also fire when the selection is cleared, as editCell and delete do,
			// so the listener must tolerate an empty selection.
			public void valueChanged(ListSelectionEvent e) {
				// Save previous selection
				if (selectedRow < 0) {
					previousSelectedRow = 0;
				} else {
					previousSelectedRow = selectedRow;
				}
				// Does nothing if nothing selected
				int row = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
				// An empty selection reports -1 here; returning early keeps selectedRow at the
				// last real row.
				if (row < 0) {
					return;
				}
				selectedRow = row;
			}
		});
	}

	/*
	** Set column sizes
	*/
	private void setColumnSizes() {
		// Widths are preferences only; the Fuel Consumed column is given more room for its
		// two-line heading, and the AC column less for its short labels.
		TableColumn column = null;
		column = testSessionResultsTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(3);
		column.setPreferredWidth(100);
		column = testSessionResultsTable.getColumnModel().getColumn(4);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(5);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(6);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(7);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(8);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(9);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(10);
		column.setPreferredWidth(80);
		column = testSessionResultsTable.getColumnModel().getColumn(11);
		column.setPreferredWidth(50);
	}

	/*
	** Set column cells
	*/
	private void setColumnCells() {
		// Column header
		TableCellRenderer headerRenderer = testSessionResultsTable.getTableHeader().getDefaultRenderer();
		// Only a DefaultTableCellRenderer header renderer gets the tooltip and centring; another
		// look and feel's renderer is left untouched.
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer) headerRenderer).setToolTipText("Test Session Results");
			((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
		}
		// Renderer for columns using default
		MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
		// Formats
		AmountFieldFormat oneDPFormat =
				new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
		// One-decimal format is used for MPH, MPG, CO2 and charge columns; three decimals for
		// miles and fuel consumed, the same pairing the model uses when it formats stored values.
		AmountFieldFormat threeDPFormat =
				new AmountFieldFormat("###,##0.000", '.', ',', '-', true, "", false, false);
		// Seconds
		renderer = new MyDefaultCellRenderer();
		// Each column gets its own renderer instance because the tooltip text differs per column;
		// the renderer created just above is replaced before use.
		renderer.setToolTipText("Seconds");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
		// Whole-number field used for seconds; the model's setValueAt later reparses whatever this
		// editor returns.
		NumberField seconds = new NumberField();
		CellEditor editor = new CellEditor(seconds);
		// A single click starts editing, so clicking any editable cell opens its field at once.
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			// Every editor below uses this same listener shape: it records the key, and on Tab
			// consumes it and opens the next column, or the previous one with Shift held, in the
			// selected row.
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					// Consuming the Tab stops the table's own focus traversal so editCell alone
					// decides where editing goes; Shift-Tab from Seconds wraps back to the AC
					// column.
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 11);
					} else {
						editCell(testSessionResultsTable.getSelectedRow(), 1);
					}
					// lastKeyEvent is cleared after each handled Tab, so it only holds a key that
					// was not a Tab.
					lastKeyEvent = null;
				}
			}
		});
		// Editors are attached to the current TableColumn objects, which is why setColumnCells
		// must run again whenever the table rebuilds its columns.
		testSessionResultsTable.getColumnModel().getColumn(0).setCellEditor(editor);
		// Miles
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Miles");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
		AmountField miles = new AmountField();
		miles.setAmountFormat(threeDPFormat);
		editor = new CellEditor(miles);
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 0);
					} else {
						editCell(testSessionResultsTable.getSelectedRow(), 2);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(1).setCellEditor(editor);
		// MPH
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("MPH");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
		AmountField mph = new AmountField();
		mph.setAmountFormat(oneDPFormat);
		editor = new CellEditor(mph);
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 1);
					} else {
						editCell(testSessionResultsTable.getSelectedRow(), 3);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(2).setCellEditor(editor);
		// Fuel consumed
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Fuel consumed");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
		AmountField fuelConsumed = new AmountField();
		fuelConsumed.setAmountFormat(threeDPFormat);
		editor = new CellEditor(fuelConsumed);
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 2);
					} else {
						editCell(testSessionResultsTable.getSelectedRow(), 4);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(3).setCellEditor(editor);
		// MPG
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("MPG");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(4).setCellRenderer(renderer);
		AmountField mpg = new AmountField();
		mpg.setAmountFormat(oneDPFormat);
		editor = new CellEditor(mpg);
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 3);
					} else {
						editCell(testSessionResultsTable.getSelectedRow(), 5);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(4).setCellEditor(editor);
		// CO2
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("CO2");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(5).setCellRenderer(renderer);
		AmountField co2 = new AmountField();
		co2.setAmountFormat(oneDPFormat);
		editor = new CellEditor(co2);
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 4);
					} else {
						editCell(testSessionResultsTable.getSelectedRow(), 6);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(5).setCellEditor(editor);
		// Marker start
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Marker start");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(6).setCellRenderer(renderer);
		NumberField markerStart = new NumberField();
		editor = new CellEditor(markerStart);
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 5);
					} else {
						editCell(testSessionResultsTable.getSelectedRow(), 7);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(6).setCellEditor(editor);
		// Marker end
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Marker end");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(7).setCellRenderer(renderer);
		NumberField markerEnd = new NumberField();
		editor = new CellEditor(markerEnd);
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 6);
					} else {
						editCell(testSessionResultsTable.getSelectedRow(), 8);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(7).setCellEditor(editor);
		// Start charge
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Start charge");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(8).setCellRenderer(renderer);
		AmountField startCharge = new AmountField();
		startCharge.setAmountFormat(oneDPFormat);
		editor = new CellEditor(startCharge);
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 7);
					} else {
						editCell(testSessionResultsTable.getSelectedRow(), 9);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(8).setCellEditor(editor);
		// End charge
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("End charge");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(9).setCellRenderer(renderer);
		AmountField endCharge = new AmountField();
		endCharge.setAmountFormat(oneDPFormat);
		editor = new CellEditor(endCharge);
		editor.setClickCountToStart(1);
		// Add tab key listener
		editor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 8);
					} else {
						// Tab from End Charge jumps to column 11, skipping column 10, which the
						// model marks read-only and which has no editor of its own.
						editCell(testSessionResultsTable.getSelectedRow(), 11);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(9).setCellEditor(editor);
		// MPG electric
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("MPG Electric");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		// Electric MPG only gets a renderer; its values come solely from the model's calculation.
		testSessionResultsTable.getColumnModel().getColumn(10).setCellRenderer(renderer);
		// AC on/off
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("AC on/off");
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		testSessionResultsTable.getColumnModel().getColumn(11).setCellRenderer(renderer);
		// Dropdown choices are the ac labels, so whatever is picked is one of those strings and
		// maps back to its index in the model.
		DropdownCellEditor acOnOffCellEditor = new DropdownCellEditor(ac);
		acOnOffCellEditor.getComponent().setFont(acOnOffCellEditor.getComponent().getFont().deriveFont(11f));
		// Add tab key listener
		acOnOffCellEditor.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ke) {
				lastKeyEvent = ke;
				// Move to next field on tab
				if (ke != null && ke.getKeyChar() == '\t') {
					ke.consume();
					if (lastKeyEvent.isShiftDown()) {
						editCell(testSessionResultsTable.getSelectedRow(), 9);
					} else {
						// Tab from the last editable column wraps to Seconds, completing the 0 to
						// 9, then 11 cycle.
						editCell(testSessionResultsTable.getSelectedRow(), 0);
					}
					lastKeyEvent = null;
				}
			}
		});
		testSessionResultsTable.getColumnModel().getColumn(11).setCellEditor(acOnOffCellEditor);
		// Double height header
		JTableHeader header = testSessionResultsTable.getTableHeader();
		// Header height of 32 pixels leaves room for the two-line HTML column names; the width
		// argument does not limit the column widths.
		header.setPreferredSize(new Dimension(header.getWidth(), 32));
	}

	/*
	** Scroll the row to visible
	*/
	private void scrollRowToVisible(int row) {
		// Scrolls so the row's first cell sits at the top-left of the viewport, then repaints the
		// application frame held in Params.
		JViewport viewport = testSessionResultsTableScrollPane.getViewport();
		Rectangle rect = testSessionResultsTable.getCellRect(row, 0, true);
		viewport.setViewPosition(rect.getLocation());
		Params.frame.repaint();
	}

	/*
	** Edit cell
	*/
	private void editCell(int row, int column) {
		// Deferred to the event queue so the move happens after the current key or edit event
		// finishes; otherwise the editor that is still closing could override the new one.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Selection is reset to exactly the target row before editing starts there.
				testSessionResultsTable.clearSelection();
				testSessionResultsTable.addRowSelectionInterval(row, row);
				// Editing must start before the editor is looked up, and focus goes to the table
				// first, then to the editor's own component so typing lands in the field.
				testSessionResultsTable.editCellAt(row, column);
				testSessionResultsTable.requestFocus();
				// Column 11 uses the dropdown editor; every other editable column's editor is cast
				// to DefaultCellEditor to reach its component.
				if (column == 11) {
					((DropdownCellEditor) testSessionResultsTable.getCellEditor(row, column)).getComponent().requestFocus();
				} else {
					((DefaultCellEditor) testSessionResultsTable.getCellEditor(row, column)).getComponent().requestFocus();
				}
			}
		});
	}

	/*
	** Action save
	*/
	private void actionSave() throws Exception {
		// Calls the owner's public no-argument actionSave by reflection; passing null type and
		// argument arrays means no parameters.
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			// Missing or inaccessible method errors are rethrown unchanged for the caller's
			// dialog.
			Method actionSaveMethod = parent.getClass().getMethod("actionSave", parameterTypes);
			actionSaveMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			throw e;
		} catch (IllegalAccessException e) {
			throw e;
		} catch (InvocationTargetException e) {
			// Unwraps the exception thrown inside the owner's actionSave so the caller sees its
			// real message.
			throw (Exception) e.getCause();
		}
	}

	/*
	** Get battery size
	*/
	private float getBatterySize() {
		// Reads the battery size from the owner by reflection; any reflection failure is printed
		// and 0 is returned.
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method getBatterySizeMethod = parent.getClass().getMethod("getBatterySize", parameterTypes);
			// The owner must return a Float, since the result is cast and unboxed here.
			Float val = (Float) getBatterySizeMethod.invoke(parent, arguments);
			return val;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// A 0 here makes the electric MPG calculation treat the row as incomputable and blank the
		// cell.
		return 0;
	}

	/*
	** Get fuel type ID
	*/
	private int getFuelTypeID() {
		try {
			Class[] parameterTypes = null;
			Object[] arguments = null;
			Method getFuelTypeIDMethod = parent.getClass().getMethod("getFuelTypeID", parameterTypes);
			Integer val = (Integer) getFuelTypeIDMethod.invoke(parent, arguments);
			return val;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/*
	** Get conversion from fuel type
	*/
	private float getConversion() throws Exception {
		// Picks the energy conversion factor for the owner's fuel type: ElectricalEnergyType 1
		// uses the petrol parameter, 2 the diesel one, and anything else, or no matching fuel row,
		// leaves 0.
		float conversion = 0;
		int electricalEnergyType = 0;
		String query2 = " select ElectricalEnergyType" +
				" from   tblFuelType" +
				" where  ID = " + getFuelTypeID();
		// Runs on Params.db_statement2 rather than the model's statement; SQL errors come back as
		// one Exception carrying message, SQL state and vendor code.
		try {
			ResultSet resultSet2 = Params.db_statement2.executeQuery(query2);
			if (resultSet2.next()) {
				electricalEnergyType = resultSet2.getInt(1);
				if (electricalEnergyType == 1) {
					conversion = electricalEnergyPetrol;
				} else if (electricalEnergyType == 2) {
					conversion = electricalEnergyDiesel;
				}
			}
			resultSet2.close();
			return conversion;
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	/*
	** Init
	*/
	public void init() {
		// Loads the calculation and range parameters from the single tblParameters row with ID 1;
		// if that row is absent, every parameter keeps its current value.
		String query = " select FuelConsumption," +
				"        ElectricalEnergyPetrol," +
				"        ElectricalEnergyDiesel," +
				"        UrbanSpeedMinimum," +
				"        UrbanSpeedMaximum," +
				"        ExtraUrbanSpeedMinimum," +
				"        ExtraUrbanSpeedMaximum" +
				" from   tblParameters" +
				" where  ID = 1";
		try {
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			if (resultSet.next()) {
				fuelConsumption = resultSet.getInt(1);
				electricalEnergyPetrol = resultSet.getFloat(2);
				electricalEnergyDiesel = resultSet.getFloat(3);
				urbanSpeedMinimum = resultSet.getInt(4);
				urbanSpeedMaximum = resultSet.getInt(5);
				extraUrbanSpeedMinimum = resultSet.getInt(6);
				extraUrbanSpeedMaximum = resultSet.getInt(7);
			}
			resultSet.close();
		} catch (SQLException ex) {
			// A database error is only reported, so the fields keep their earlier values, which
			// are 0 when init has never succeeded.
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/*
	** Clear
	*/
	public void clear() {
		// Empties the model and reapplies widths, renderers and editors, because the model's
		// full-change event rebuilds the table columns.
		testSessionID = 0;
		testSessionResultsModel.clear();
		setColumnSizes();
		setColumnCells();
	}

	/*
	** Find
	*/
	public void find(long testSessionID) {
		// Stores the session before querying, since executeQuery filters on this field.
		this.testSessionID = testSessionID;
		find();
	}
	/**
	 * Reloads from the database, discarding unsaved edits, then restores the column setup lost in
	 * the rebuild; on failure the error is shown and the model may be left empty.
	 */
	public void find() {
		try {
			testSessionResultsModel.executeQuery();
			setColumnSizes();
			setColumnCells();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		// Highlight first row
		if (testSessionResultsModel.getRowCount() > 0) {
			testSessionResultsTable.addRowSelectionInterval(0, 0);
		}
	}

	/*
	** Add
	*/
	public void add() {
		// Stop cell editing
		if (testSessionResultsTable.isEditing()) {
			// An active editor holds a value not yet in the model; stopping it runs setValueAt
			// first, so the edit and any recalculation land before row indexes shift.
			if (testSessionResultsTable.getCellEditor() instanceof DefaultCellEditor) {
				((DefaultCellEditor) testSessionResultsTable.getCellEditor()).stopCellEditing();
			}
			if (testSessionResultsTable.getCellEditor() instanceof DropdownCellEditor) {
				((DropdownCellEditor) testSessionResultsTable.getCellEditor()).stopCellEditing();
			}
		}
		// The new row goes just below the selected row, or at the top when nothing is selected.
		// Example: with row 2 selected it is inserted at index 3.
		int rowId = 0;
		if (testSessionResultsTable.getSelectedRowCount() > 0) {
			rowId = testSessionResultsTable.getSelectedRow();
			rowId++;
		}
		// addRow fires a full-change event, which drops the columns' setup and the selection, so
		// both are reapplied next.
		testSessionResultsModel.addRow(rowId);
		// Set up column sizes and cells
		setColumnSizes();
		// After reapplying the columns, the new row is selected, scrolled into view and opened for
		// editing in its Seconds cell.
		setColumnCells();
		// Highlight row
		testSessionResultsTable.addRowSelectionInterval(rowId, rowId);
		// Scroll row to visible
		scrollRowToVisible(rowId);
		// Start editing row
		editCell(rowId, 0);
	}

	/*
	** Save
	*/
	public void save(long testSessionID) throws Exception {
		// Stores the session ID that inserts and updates will use, which matters for a session
		// saved for the first time.
		this.testSessionID = testSessionID;
		save();
	}
	/**
	 * Commits any open editor before saving, so the last typed value is in the model and in
	 * modifiedRows.
	 */
	private void save() throws Exception {
		// Stop cell editing
		if (testSessionResultsTable.isEditing()) {
			if (testSessionResultsTable.getCellEditor() instanceof DefaultCellEditor) {
				((DefaultCellEditor) testSessionResultsTable.getCellEditor()).stopCellEditing();
			}
			if (testSessionResultsTable.getCellEditor() instanceof DropdownCellEditor) {
				((DropdownCellEditor) testSessionResultsTable.getCellEditor()).stopCellEditing();
			}
		}
		try {
			// A validation or database failure propagates to the caller, and the column setup
			// below is then skipped.
			testSessionResultsModel.save();
		} catch (Exception e) {
			throw e;
		}
		// Set up column sizes and cells
		setColumnSizes();
		setColumnCells();
	}

	/*
	** Delete
	*/
	public void delete() throws Exception {
		// Stop cell editing
		if (testSessionResultsTable.isEditing()) {
			// Commits any pending edit, and any recalculation it triggers, before rows are removed
			// and indexes shift.
			if (testSessionResultsTable.getCellEditor() instanceof DefaultCellEditor) {
				((DefaultCellEditor) testSessionResultsTable.getCellEditor()).stopCellEditing();
			}
			if (testSessionResultsTable.getCellEditor() instanceof DropdownCellEditor) {
				((DropdownCellEditor) testSessionResultsTable.getCellEditor()).stopCellEditing();
			}
		}
		// Confirm delete
		int option = JOptionPane.showConfirmDialog(parentFrame, "Delete the selected record(s)", "Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Anything other than Yes cancels without touching the model or database.
		if (option != JOptionPane.YES_OPTION) {
			return;
		}
		// Which rows?
		int rowId = 0;
		// Without a selection the method throws "No Row Selected", which the delete button shows
		// as an error.
		if (testSessionResultsTable.getSelectedRowCount() > 0) {
			rowId = testSessionResultsTable.getSelectedRow();
			// Delete in reverse, since the rowIDs for selected rows become redundant after each delete
			int [] selectRows = testSessionResultsTable.getSelectedRows();
			// Deleting from the highest selected index down keeps the lower indexes in the saved
			// array valid. Example: selected rows 1, 3 and 4 delete 4 then 3 then 1, leaving row 0
			// selected at the end.
			for (int i = testSessionResultsTable.getSelectedRowCount() - 1; i >= 0; i--) {
				rowId = selectRows[i];
				// Delete row
				try {
					// A database error stops the loop, leaving rows already deleted in this loop
					// removed both locally and in the database.
					testSessionResultsModel.deleteRow(rowId);
				} catch (Exception e) {
					throw e;
				}
				// Highlight previous row
				if (testSessionResultsModel.getRowCount() > 0) {
					// Selection moves to the row above the one just removed, or to row 0 when the
					// first row was deleted; the saved index array is unaffected.
					testSessionResultsTable.clearSelection();
					if (rowId == 0) {
						testSessionResultsTable.addRowSelectionInterval(0, 0);
					} else {
						testSessionResultsTable.addRowSelectionInterval(rowId - 1, rowId - 1);
					}
				}
			}
		} else {
			throw new Exception("No Row Selected");
		}
	}

	/*
	** Modified?
	*/
	public boolean modified() {
		// True while any row has been added or edited since the last load, clear or successful
		// save.
		return testSessionResultsModel.modified();
	}

	/*
	** Row count
	*/
	public int getRowCount() {
		return testSessionResultsModel.getRowCount();
	}

	/*
	** Average seconds
	*/
	public float getAverageSeconds(int acOnOFF) {
		// acOnOFF is an index into ac: ac_ON, ac_OFF, or 0 for rows with a blank AC cell.
		return testSessionResultsModel.getAverageSeconds(acOnOFF);
	}

	/*
	** Average miles
	*/
	public float getAverageMiles(int acOnOFF) {
		return testSessionResultsModel.getAverageMiles(acOnOFF);
	}

	/*
	** Average MPH
	*/
	public float getAverageMPH() {
		// The no-argument versions average over every row regardless of AC; the int versions only
		// over rows whose AC index matches.
		return testSessionResultsModel.getAverageMPH();
	}
	public float getAverageMPH(int acOnOFF) {
		return testSessionResultsModel.getAverageMPH(acOnOFF);
	}

	/*
	** Average MPG
	*/
	public float getAverageMPG() {
		return testSessionResultsModel.getAverageMPG();
	}
	public float getAverageMPG(int acOnOFF) {
		return testSessionResultsModel.getAverageMPG(acOnOFF);
	}

	/*
	** Average CO2
	*/
	public float getAverageCO2() {
		return testSessionResultsModel.getAverageCO2();
	}
	public float getAverageCO2(int acOnOFF) {
		return testSessionResultsModel.getAverageCO2(acOnOFF);
	}

	/*
	** Average MPG electric
	*/
	public float getAverageMPGElectric() {
		return testSessionResultsModel.getAverageMPGElectric();
	}

	/*
	** Get MPH values
	*/
	public Vector<Float> getMPHValues() {
		// Each list holds one value per row in table order.
		return testSessionResultsModel.getMPHValues();
	}

	/*
	** Get MPG values
	*/
	public Vector<Float> getMPGValues() {
		return testSessionResultsModel.getMPGValues();
	}

	/*
	** Get MPG electric values
	*/
	public Vector<Float> getMPGElectricValues() {
		return testSessionResultsModel.getMPGElectricValues();
	}

	/*
	** Get number of AC on
	*/
	public int getNumACOn() {
		// Counts rows whose AC cell reads "On"; getNumACOff counts "Off", and blank rows fall in
		// neither count.
		return testSessionResultsModel.getNumACOn();
	}

	/*
	** Get number of AC off
	*/
	public int getNumACOff() {
		return testSessionResultsModel.getNumACOff();
	}

	/*
	** Get AC for a row
	*/
	public int getAC(int rowId) {
		// Returns the row's ac index, 0 for a blank or unrecognised value.
		return testSessionResultsModel.getAC(rowId);
	}




	/*
	**
	** Table model
	**
	*/
	class TestSessionResultsModel extends AbstractTableModel {

		/**
		 * The resultSet field is reused by executeQuery and checkDBRow; countQuery is never
		 * assigned in the code shown.
		 */
		String query, countQuery;
		ResultSet resultSet;

		/**
		 * The headings are HTML so each can centre and wrap onto two lines; the array length sets
		 * the column count, which must stay twelve to match the panel's column setup.
		 */
		String columnNames[] = {
				"<html><div align=center><small>Seconds</small></div></html>",
				"<html><div align=center><small>Miles</small></div></html>",
				"<html><div align=center><small>MPH</small></div></html>",
				"<html><div align=center><small>Fuel Consumed<br>(US gallons)</small></div></html>",
				"<html><div align=center><small>MPG</small></div></html>",
				"<html><div align=center><small>CO2<br>(g/mile)</small></div></html>",
				"<html><div align=center><small>Marker Start</small></div></html>",
				"<html><div align=center><small>Marker End</small></div></html>",
				"<html><div align=center><small>Start Charge<br>%</small></div></html>",
				"<html><div align=center><small>End Charge<br>%</small></div></html>",
				"<html><div align=center><small>MPG<br>Electric</small></div></html>",
				"<html><div align=center><small>AC</small></div></html>",
		};

		/**
		 * rows and keys are parallel: entry i of keys holds the database ID of entry i of rows, or
		 * null for a row not yet inserted.
		 */
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		/**
		 * Holds the row indexes to save; addRow and deleteRow renumber it so the indexes keep
		 * pointing at the same rows.
		 */
		Vector<Integer> modifiedRows = new Vector<Integer>();

		/*
		** Constructor
		*/
		public TestSessionResultsModel() {

		}

		/*
		** Execute query
		*/
		public void executeQuery() throws Exception {

			// A reload replaces all three vectors, so unsaved edits and their modified marks are
			// dropped.
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();

			// The lightweight fields serve as formatters, turning database numbers into the same
			// text the editors produce, since every cell is stored as a string.
			LightNumberField seconds = new LightNumberField();
			LightAmountField miles = new LightAmountField();
			LightAmountField mph = new LightAmountField();
			LightAmountField fuelConsumed = new LightAmountField();
			LightAmountField mpg = new LightAmountField();
			LightAmountField co2 = new LightAmountField();
			LightNumberField markerStart = new LightNumberField();
			LightNumberField markerEnd = new LightNumberField();
			LightAmountField startCharge = new LightAmountField();
			LightAmountField endCharge = new LightAmountField();
			LightAmountField mpgElectric = new LightAmountField();

			// The formats repeat the panel's pairing: three decimals for miles and fuel, one
			// decimal for the rest.
			AmountFieldFormat oneDPFormat =
					new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
			AmountFieldFormat threeDPFormat =
					new AmountFieldFormat("###,##0.000", '.', ',', '-', true, "", false, false);
			// Seconds and both marker columns stay whole numbers, so their fields get no amount
			// format.
			miles.setAmountFormat(threeDPFormat);
			mph.setAmountFormat(oneDPFormat);
			fuelConsumed.setAmountFormat(threeDPFormat);
			mpg.setAmountFormat(oneDPFormat);
			co2.setAmountFormat(oneDPFormat);
			startCharge.setAmountFormat(oneDPFormat);
			endCharge.setAmountFormat(oneDPFormat);
			mpgElectric.setAmountFormat(oneDPFormat);

			// Construct query
			query = " select ID," +
					"\t Seconds," +
					"\t Miles," +
					"\t MPH," +
					"\t FuelConsumed," +
					"\t MPG," +
					"        CO2," +
					"        MarkerStart," +
					"        MarkerEnd," +
					"        StartCharge," +
					"        EndCharge," +
					"        MPGElectric," +
					"        ACOnOff" +
					" from   tblTestSessionResults" +
					" where  TestSessionID = " + testSessionID +
					" and    Type = " + type;
			// At most one branch matches, and a sortColumn outside 0 to 11 adds no ORDER BY.
			// Example: sortColumn 4 with "desc" appends order by MPG desc.
			if (sortColumn == 0) {
				query += " order by Seconds " + sortDirection;
			}
			if (sortColumn == 1) {
				query += " order by Miles " + sortDirection;
			}
			if (sortColumn == 2) {
				query += " order by MPH " + sortDirection;
			}
			if (sortColumn == 3) {
				query += " order by FuelConsumed " + sortDirection;
			}
			if (sortColumn == 4) {
				query += " order by MPG " + sortDirection;
			}
			if (sortColumn == 5) {
				query += " order by CO2 " + sortDirection;
			}
			if (sortColumn == 6) {
				query += " order by MarkerStart " + sortDirection;
			}
			if (sortColumn == 7) {
				query += " order by MarkerEnd " + sortDirection;
			}
			if (sortColumn == 8) {
				query += " order by StartCharge " + sortDirection;
			}
			if (sortColumn == 9) {
				query += " order by EndCharge " + sortDirection;
			}
			if (sortColumn == 10) {
				query += " order by MPGElectric " + sortDirection;
			}
			if (sortColumn == 11) {
				query += " order by ACOnOff " + sortDirection;
			}
			try {
				// Runs on the shared Params.db_statement; columns are read by position, so their
				// order must follow the select list above.
				resultSet = Params.db_statement.executeQuery(query);
				while (resultSet.next()) {
					// Key
					int ID = resultSet.getInt(1);
					// Row
					seconds.setNumber(resultSet.getInt(2));
					// Each value goes through its field and comes back as formatted text for the
					// row.
					miles.setAmount(resultSet.getFloat(3));
					mph.setAmount(resultSet.getFloat(4));
					fuelConsumed.setAmount(resultSet.getFloat(5));
					mpg.setAmount(resultSet.getFloat(6));
					co2.setAmount(resultSet.getFloat(7));
					markerStart.setNumber(resultSet.getInt(8));
					markerEnd.setNumber(resultSet.getInt(9));
					startCharge.setAmount(resultSet.getFloat(10));
					endCharge.setAmount(resultSet.getFloat(11));
					mpgElectric.setAmount(resultSet.getFloat(12));
					// ACOnOff is used directly as an index into ac, so 0 shows blank, 1 "On" and 2
					// "Off".
					int acOnOff = resultSet.getInt(13);
					// Add as new row
					Vector<Object> newRow = new Vector<Object>();
					newRow.addElement(seconds.getText());
					newRow.addElement(miles.getText());
					newRow.addElement(mph.getText());
					newRow.addElement(fuelConsumed.getText());
					newRow.addElement(mpg.getText());
					newRow.addElement(co2.getText());
					newRow.addElement(markerStart.getText());
					newRow.addElement(markerEnd.getText());
					newRow.addElement(startCharge.getText());
					newRow.addElement(endCharge.getText());
					// A zero electric MPG is shown as a blank cell, the same way setValueAt shows
					// a zero result.
					if (mpgElectric.getAmount() == 0) {
						newRow.addElement("");
					} else {
						newRow.addElement(mpgElectric.getText());
					}
					newRow.addElement(ac[acOnOff]);
					rows.addElement(newRow);
					// Add as new key
					Vector<Object> newKey = new Vector<Object>();
					// Each key vector holds only the row's ID, read later through
					// getKeyValueAt(row, 0).
					newKey.addElement(new Integer(ID));
					keys.addElement(newKey);
				}
				// A SQL error is rewrapped with state and vendor code; rows collected before it
				// stay in the model.
				resultSet.close();
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			try {
				// A null event makes the JTable treat the whole model as changed and rebuild its
				// columns with automatic column creation on, dropping widths, renderers and
				// editors; this is why the panel reruns setColumnSizes and setColumnCells after
				// reloads and inserts.
				this.fireTableChanged(null);
			} catch(Exception ex) {}
		}

		/*
		** Clear
		*/
		public void clear() {
			// Clear
			rows = new Vector<Vector<Object>>();
			// Fresh vectors make modified() false and the table empty.
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
			// Notify change
			try {
				// Also a full-change event, so the panel redoes its column setup afterwards.
				this.fireTableChanged(null);
			} catch(Exception ex) {}
		}

		/*
		** Add new row
		*/
		public void addRow(int rowId) {
			// Renumber modifiedRows after position of new row
			for (int i = 0; i < modifiedRows.size(); i++) {
				// Every modified index at or after the insert point moves down by one. Example:
				// modifiedRows [1, 3, 5] with an insert at 3 becomes [1, 4, 6], then 3 is appended
				// for the new row.
				int row = modifiedRows.elementAt(i).intValue();
				if (row >= rowId) {
					modifiedRows.setElementAt(new Integer(row + 1), i);
				}
			}
			// Add row
			Vector<Object> newRow = new Vector<Object>();
			// One null per column; getValueAt returns null for these cells, which the mandatory
			// checks and calculations treat as blank.
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			// insertElementAt accepts an index equal to the size, so inserting below the last row
			// appends.
			rows.insertElementAt(newRow, rowId);
			// Add key
			Vector<Object> newKey = new Vector<Object>();
			// A null key makes checkDBRow return false, so the first save of this row inserts it.
			newKey.addElement(null);
			keys.insertElementAt(newKey, rowId);
			// Add to the modified rows list if not already there
			if (modifiedRows.indexOf(new Integer(rowId)) < 0) {
				modifiedRows.addElement(new Integer(rowId));
			}
			// Notify change
			try {
				// Full-change event again; the panel's add() then rebuilds the column setup and
				// selection.
				this.fireTableChanged(null);
			} catch(Exception ex) {}
		}

		/*
		** Delete row
		*/
		public void deleteRow(int rowId) throws Exception {
			// Delete row if already saved to db
			try {
				// Only rows whose key exists in the database get a DELETE; new rows are just
				// removed locally. A failing DELETE throws before the vectors change, so row and
				// database stay matched.
				if (checkDBRow(rowId)) {
					int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
					String delete = " delete from tblTestSessionResults" +
							" where  TestSessionID = " + testSessionID +
							" and    ID = " + ID;
					// The delete is limited to this test session as well as the row ID.
					Params.db_statement.executeUpdate(delete);
				}
			} catch(SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			} catch (Exception e) {
				throw e;
			}
			// Delete row - If row is in modifiedRows vector, remove it
			if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {
				modifiedRows.remove(new Integer(rowId));
			}
			// Renumber modifiedRows after position of deleted row
			for (int i = 0; i < modifiedRows.size(); i++) {
				int row = modifiedRows.elementAt(i).intValue();
				if (row > rowId) {
					modifiedRows.setElementAt(new Integer(row - 1), i);
				}
			}
			// rows and keys are removed at the same index to keep them parallel.
			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);
			// A row-deleted event leaves the table's columns in place, so delete() needs no column
			// setup afterwards.
			fireTableRowsDeleted(rowId, rowId);
		}

		/*
		** Save
		*/
		public void save() throws Exception {
			// Form update or insert string for each modified row
			String saveStatement = "";
			// Text fields
			LightNumberField seconds = new LightNumberField();
			// Fields created once and reused for every modified row; each value is parsed back
			// from cell text into a number for the SQL.
			LightAmountField miles = new LightAmountField();
			LightAmountField mph = new LightAmountField();
			LightAmountField fuelConsumed = new LightAmountField();
			LightAmountField mpg = new LightAmountField();
			LightAmountField co2 = new LightAmountField();
			LightNumberField markerStart = new LightNumberField();
			LightNumberField markerEnd = new LightNumberField();
			LightAmountField startCharge = new LightAmountField();
			LightAmountField endCharge = new LightAmountField();
			LightAmountField mpgElectric = new LightAmountField();
			// Formats
			AmountFieldFormat oneDPFormat =
					new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
			AmountFieldFormat threeDPFormat =
					new AmountFieldFormat("###,##0.000", '.', ',', '-', true, "", false, false);
			miles.setAmountFormat(threeDPFormat);
			mph.setAmountFormat(oneDPFormat);
			fuelConsumed.setAmountFormat(threeDPFormat);
			mpg.setAmountFormat(oneDPFormat);
			co2.setAmountFormat(oneDPFormat);
			startCharge.setAmountFormat(oneDPFormat);
			endCharge.setAmountFormat(oneDPFormat);
			mpgElectric.setAmountFormat(oneDPFormat);
			// Rows are visited in modifiedRows order, which is the order they were first added or
			// edited, not table order.
			for (int row = 0; row < modifiedRows.size(); row++) {
				int rowId = ((Integer) modifiedRows.elementAt(row)).intValue();
				// Check mandatory fields
				if ((String) getValueAt(rowId, 2) == null || ((String) getValueAt(rowId, 2)).equals("")) {
					// A blank MPH, MPG or CO2 stops the whole save; rows written earlier in the
					// loop stay in modifiedRows, because the list is only reset at the end, so the
					// next save writes them again as updates.
					throw new Exception("Enter an MPH");
				}
				if ((String) getValueAt(rowId, 4) == null || ((String) getValueAt(rowId, 4)).equals("")) {
					throw new Exception("Enter an MPG");
				}
				if ((String) getValueAt(rowId, 5) == null || ((String) getValueAt(rowId, 5)).equals("")) {
					throw new Exception("Enter a CO2");
				}
				// Values as numbers
				try { seconds.setNumber((String) getValueAt(rowId, 0)); } catch(Exception ex) {}
				// Parse failures are ignored here, so an unparseable optional cell does not block
				// the save.
				try { miles.setAmount((String) getValueAt(rowId, 1)); } catch(Exception ex) {}
				try { mph.setAmount((String) getValueAt(rowId, 2)); } catch(Exception ex) {}
				try { fuelConsumed.setAmount((String) getValueAt(rowId, 3)); } catch(Exception ex) {}
				try { mpg.setAmount((String) getValueAt(rowId, 4)); } catch(Exception ex) {}
				try { co2.setAmount((String) getValueAt(rowId, 5)); } catch(Exception ex) {}
				try { markerStart.setNumber((String) getValueAt(rowId, 6)); } catch(Exception ex) {}
				try { markerEnd.setNumber((String) getValueAt(rowId, 7)); } catch(Exception ex) {}
				try { startCharge.setAmount((String) getValueAt(rowId, 8)); } catch(Exception ex) {}
				try { endCharge.setAmount((String) getValueAt(rowId, 9)); } catch(Exception ex) {}
				try { mpgElectric.setAmount((String) getValueAt(rowId, 10)); } catch(Exception ex) {}
				// The AC value is kept as text and mapped to its index below.
				String acVal = (String) getValueAt(rowId, 11);
				// Saving enforces the range that editing only warned about: an urban MPH outside
				// the parameter bounds throws. Example: bounds 10 to 30 and MPH 35.0 gives "The
				// urban MPH must be between 10 and 30".
				if (type == type_URBAN && (mph.getAmount() < urbanSpeedMinimum || mph.getAmount() > urbanSpeedMaximum)) {
					throw new Exception("The urban MPH must be between " + urbanSpeedMinimum + " and " + urbanSpeedMaximum);
				}
				// The same check for extra-urban sessions, with their own bounds; combined
				// sessions skip both checks.
				if (type == type_EXTRA_URBAN && (mph.getAmount() < extraUrbanSpeedMinimum || mph.getAmount() > extraUrbanSpeedMaximum)) {
					throw new Exception("The extra-urban MPH must be between " + extraUrbanSpeedMinimum + " and " + extraUrbanSpeedMaximum);
				}
				// AC on/off
				int acOnOff = 0;
				// "On" maps to 1 and "Off" to 2; blank, null or an unknown label stays 0.
				if (acVal != null && !acVal.equals("")) {
					for (int i = 0; i < ac.length; i++) {
						if (acVal.equals(ac[i])) {
							acOnOff = i;
							break;
						}
					}
				}
				// checkDBRow decides between update and insert by asking the database, not by
				// whether a key is set.
				int ID = 0;
				try {
					// If checkDBRow returns true, the row must be updated
					if (checkDBRow(rowId)) {
						// Key was generated when the row was first inserted
						ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
						// The record already exists, so we must update the row
						saveStatement =
								" update tblTestSessionResults" +
								" set    Miles = " + miles.getAmount() + "," +
								"        Seconds = " + seconds.getNumber() + "," +
								"        MPH = " + mph.getAmount() + "," +
								"        FuelConsumed = " + fuelConsumed.getAmount() + "," +
								"        MPG = " + mpg.getAmount() + "," +
								"\t CO2 = " + co2.getAmount() + "," +
								"\t MarkerStart = " + markerStart.getNumber() + "," +
								"\t MarkerEnd = " + markerEnd.getNumber() + "," +
								"\t StartCharge = " + startCharge.getAmount() + "," +
								"\t EndCharge = " + endCharge.getAmount() + "," +
								"\t MPGElectric = " + mpgElectric.getAmount() + "," +
								"        ACOnOff = " + acOnOff +
								" where  TestSessionID = " + testSessionID +
								" and    ID = " + ID;
						// SQL errors are rewrapped with state and vendor code and stop the save at
						// this row.
						try {
							Params.db_statement.executeUpdate(saveStatement);
						} catch(SQLException ex) {
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
						}
					}
					else {
						// Else set up fetching new key
						try {
							// The new ID is stored in the key before the insert runs; checkDBRow
							// consults the database, so if the insert fails the row is still
							// treated as new next time and gets a fresh ID.
							ID = getID();
							// Set generated key
							setKeyValueAt(new Integer(ID), rowId, 0);
						} catch (Exception e) {
							throw e;
						}
						// Unlike the update, the insert writes the session type, which later
						// queries filter on.
						saveStatement =
								" insert into tblTestSessionResults" +
								"   (TestSessionID," +
								"    ID," +
								"    Type," +
								"    Miles," +
								"    Seconds," +
								"    MPH," +
								"    FuelConsumed," +
								"    MPG," +
								"    CO2," +
								"    MarkerStart," +
								"    MarkerEnd," +
								"    StartCharge," +
								"    EndCharge," +
								"    MPGElectric," +
								"    ACOnOff)" +
								" values (" + testSessionID +
								"," + ID +
								"," + type +
								"," + miles.getAmount() +
								"," + seconds.getNumber() +
								"," + mph.getAmount() +
								"," + fuelConsumed.getAmount() +
								"," + mpg.getAmount() +
								"," + co2.getAmount() +
								"," + markerStart.getNumber() +
								"," + markerEnd.getNumber() +
								"," + startCharge.getAmount() +
								"," + endCharge.getAmount() +
								"," + mpgElectric.getAmount() +
								"," + acOnOff +
								")";
						// Rewraps insert errors the same way as updates; the loop stops at the
						// failing row.
						try {
							Params.db_statement.executeUpdate(saveStatement);
						} catch(SQLException ex) {
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
						}
					}
				} catch (Exception e) {
					throw e;
				}
			}
			// Cleared only once every listed row has been written, so modified() turns false only
			// after a full save.
			modifiedRows = new Vector<Integer>();
		}

		/*
		** Check existence of row in DB
		*/
		private boolean checkDBRow(int rowId) throws Exception {
			// Unique key fields of this table are TestSessionID and ID
			boolean DBrecord = false;
			// Fetch the existing key
			if (getKeyValueAt(rowId, 0) != null) {
				// A non-null key is checked against the database; a null key means the row was
				// never inserted and the method returns false.
				int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
				try {
					String query = " select 0" +
							" from   tblTestSessionResults" +
							" where  TestSessionID = " + testSessionID +
							" and    ID = " + ID;
					// Uses the shared statement and resultSet field, which replaces any earlier
					// result held there.
					resultSet = Params.db_statement.executeQuery(query);
					if (resultSet.next()) {
						DBrecord = true;
					}
					resultSet.close();
				} catch (SQLException ex) {
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
				}
			}
			// True only when a row with this session and ID exists.
			return DBrecord;
		}

		/*
		** Get generated ID
		*/
		private int getID() throws Exception {
			// Generate unique id
			int ID = 0;
			// Next ID is one more than the session's largest. Example: IDs 1, 2 and 5 give 6; with
			// no rows the max is SQL NULL, which getInt reads as 0, giving 1.
			String query = " select max(ID)" +
					" from   tblTestSessionResults" +
					" where  TestSessionID = " + testSessionID;
			try {
				ResultSet resultSet = Params.db_statement.executeQuery(query);
				if (resultSet.next()) {
					ID = resultSet.getInt(1);
				}
				resultSet.close();
			} catch(SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			// Increment ID
			ID++;
			// The ID is only reserved by the insert that follows, so two saves for the same
			// session reading the same max would get the same value.
			return ID;
		}

		/*
		** Column count
		*/
		public int getColumnCount() {
			// Twelve, from the heading array.
			return columnNames.length;
		}

		/*
		** Row count
		*/
		public int getRowCount() {
			// Row count follows the rows vector, so keys must always be the same length.
			return rows.size();
		}

		/*
		** Column name
		*/
		public String getColumnName(int column) {
			// A missing heading shows as an empty string rather than null.
			if (columnNames[column] != null) {
				return columnNames[column];
			} else {
				return "";
			}
		}

		/*
		** Column class
		*/
		public Class getColumnClass(int column) {
			// Every column reports String, since all cells hold formatted text or the AC label.
			if (column == 0) return String.class;
			if (column == 1) return String.class;
			if (column == 2) return String.class;
			if (column == 3) return String.class;
			if (column == 4) return String.class;
			if (column == 5) return String.class;
			if (column == 6) return String.class;
			if (column == 7) return String.class;
			if (column == 8) return String.class;
			if (column == 9) return String.class;
			if (column == 10) return String.class;
			if (column == 11) return String.class;
			return Object.class;
		}

		/*
		** Cell editable?
		*/
		public boolean isCellEditable(int row, int column) {
			// Electric MPG is calculated only, so its cells never open an editor.
			if (column == 10) { // MPG electric
				return false;
			}
			return true;
		}

		/*
		** Get the key value at this column
		*/
		public Object getKeyValueAt(int aRow, int aColumn) {
			// aColumn is always 0 in the calls here, as each key vector has one element.
			Vector key = (Vector) keys.elementAt(aRow);
			return key.elementAt(aColumn);
		}

		/*
		** Get the value at this cell
		*/
		public Object getValueAt(int aRow, int aColumn) {
			// Cells hold strings or null; callers cast the result to String.
			Vector row = (Vector) rows.elementAt(aRow);
			return row.elementAt(aColumn);
		}

		/*
		** Set the key value at this cell
		*/
		public void setKeyValueAt(Object value, int row, int column) {
			// Used only to store a newly generated ID before its insert.
			Vector keyRow = (Vector) keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}

		/*
		** Set the value at this column
		*/
		public void setValueAt(Object value, int row, int column) {
			// Add to the modified rows list if not already there
			if (modifiedRows.indexOf(new Integer(row)) < 0) {
				// The row is marked modified before the value is checked, so a rejected entry
				// still leaves it listed; indexOf keeps each index listed once.
				modifiedRows.addElement(new Integer(row));
			}
			// Column values
			if (column == 0 || column == 6 || column == 7) { // Seconds, Marker start, Marker end
				// Seconds and markers are parsed as whole numbers and stored as the field's own
				// text.
				LightNumberField val = new LightNumberField();
				try {
					val.setNumber((String) value);
					value = val.getText();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					// After the error dialog the same cell is reopened and nothing is stored, so
					// the cell keeps its previous value.
					editCell(row, column);
					return;
				}
			} else if (column == 11) { // AC On/Off
				// Keep as a string
			} else {
				// Every other column except AC is parsed as an amount and reformatted.
				LightAmountField val = new LightAmountField();
				// Formats
				if (column == 1 || column == 3) { // Miles, Fuel consumed
					// Miles and fuel keep three decimals, MPH, MPG, CO2, charges and electric MPG
					// one.
					AmountFieldFormat threeDPFormat =
							new AmountFieldFormat("###,##0.000", '.', ',', '-', true, "", false, false);
					val.setAmountFormat(threeDPFormat);
				} else {
					AmountFieldFormat oneDPFormat =
							new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
					val.setAmountFormat(oneDPFormat);
				}
				// Value
				try {
					// A parse error shows a dialog, reopens the cell and leaves the old value.
					val.setAmount((String) value);
					value = val.getText();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					editCell(row, column);
					return;
				}
			}
			// If the MPH has just been set, check urban or extra-urban speed minimum or maximum
			if (column == 2 && !validating) {
				// A typed MPH outside the range only triggers a warning; the value is still stored
				// below. validating is set while calculated values are written, so a computed MPH
				// skips this check.
				LightAmountField mph = new LightAmountField();
				// Formats
				AmountFieldFormat oneDPFormat =
						new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
				mph.setAmountFormat(oneDPFormat);
				// A parse failure is ignored here, as the value was already accepted above.
				try { mph.setAmount((String) value); } catch(Exception ex) {}
				if (type == type_URBAN && (mph.getAmount() < urbanSpeedMinimum || mph.getAmount() > urbanSpeedMaximum)) {
					JOptionPane.showMessageDialog(parentFrame, "The urban MPH must be between " + urbanSpeedMinimum + " and " + urbanSpeedMaximum, "Error", JOptionPane.ERROR_MESSAGE);
				}
				if (type == type_EXTRA_URBAN && (mph.getAmount() < extraUrbanSpeedMinimum || mph.getAmount() > extraUrbanSpeedMaximum)) {
					JOptionPane.showMessageDialog(parentFrame, "The extra-urban MPH must be between " + extraUrbanSpeedMinimum + " and " + extraUrbanSpeedMaximum, "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			// Insert value
			Vector dataRow = (Vector) rows.elementAt(row);
			// The value is stored before any recalculation, because the calculations below read it
			// back from the row.
			dataRow.setElementAt(value, column);
			// Only this cell is repainted; no column rebuild happens.
			fireTableCellUpdated(row, column);
			// Calculate MPH?
			if ((column == 0 || column == 1) && 
					(String) getValueAt(row, 0) != null && 
					!((String) getValueAt(row, 0)).equals("") && 
					(String) getValueAt(row, 1) != null && 
					!((String) getValueAt(row, 1)).equals("")) {
				// MPH is recomputed only when seconds or miles change and both cells are
				// non-blank.
				LightNumberField seconds = new LightNumberField();
				LightAmountField miles = new LightAmountField();
				LightAmountField mph = new LightAmountField();
				// Formats
				AmountFieldFormat oneDPFormat =
						new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
				AmountFieldFormat threeDPFormat =
						new AmountFieldFormat("###,##0.000", '.', ',', '-', true, "", false, false);
				miles.setAmountFormat(threeDPFormat);
				mph.setAmountFormat(oneDPFormat);
				// Values
				try { seconds.setNumber((String) getValueAt(row, 0)); } catch(Exception ex) {}
				try { miles.setAmount((String) getValueAt(row, 1)); } catch(Exception ex) {}
				// Calculate MPH
				if (miles.getAmount() != 0 && seconds.getNumber() != 0) {
					// MPH is miles divided by hours. Example: 2.000 miles in 360 seconds gives 2 /
					// (360 / 3600) = 20.0.
					mph.setAmount(((float) miles.getAmount()) / (((float) seconds.getNumber()) / 3600.0f));
					// Check the calculated MPH against urban or extra-urban speed minimum or maximum
					if (type == type_URBAN && (mph.getAmount() < urbanSpeedMinimum || mph.getAmount() > urbanSpeedMaximum)) {
						JOptionPane.showMessageDialog(parentFrame, "The urban MPH must be between " + urbanSpeedMinimum + " and " + urbanSpeedMaximum, "Error", JOptionPane.ERROR_MESSAGE);
					}
					if (type == type_EXTRA_URBAN && (mph.getAmount() < extraUrbanSpeedMinimum || mph.getAmount() > extraUrbanSpeedMaximum)) {
						JOptionPane.showMessageDialog(parentFrame, "The extra-urban MPH must be between " + extraUrbanSpeedMinimum + " and " + extraUrbanSpeedMaximum, "Error", JOptionPane.ERROR_MESSAGE);
					}
				} else {
					// A zero in either input gives MPH 0, written without a range warning.
					mph.setAmount(0);
				}
				// validating suppresses the MPH warning in the nested call. Writing column 2, 4 or
				// 10 triggers no further calculation, as those fire only for columns 0, 1, 3, 8
				// and 9, so the recursion is one level deep; the nested call also marks the row
				// modified.
				validating = true;
				setValueAt(mph.getText(), row, 2);
				validating = false;
			}
			// Calculate MPG?
			if ((column == 1 || column == 3) && 
					(String) getValueAt(row, 1) != null && 
					!((String) getValueAt(row, 1)).equals("") && 
					(String) getValueAt(row, 3) != null && 
					!((String) getValueAt(row, 3)).equals("")) {
				// MPG is recomputed only when miles or fuel change and both are non-blank.
				LightAmountField miles = new LightAmountField();
				LightAmountField fuelConsumed = new LightAmountField();
				LightAmountField mpg = new LightAmountField();
				// Formats
				AmountFieldFormat oneDPFormat =
						new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
				AmountFieldFormat threeDPFormat =
						new AmountFieldFormat("###,##0.000", '.', ',', '-', true, "", false, false);
				miles.setAmountFormat(threeDPFormat);
				fuelConsumed.setAmountFormat(threeDPFormat);
				mpg.setAmountFormat(oneDPFormat);
				// Values
				try { miles.setAmount((String) getValueAt(row, 1)); } catch(Exception ex) {}
				try { fuelConsumed.setAmount((String) getValueAt(row, 3)); } catch(Exception ex) {}
				// Calculate MPG
				if (miles.getAmount() != 0 && fuelConsumed.getAmount() != 0) {
					// fuelConsumption chooses the unit of the fuel cell. Example with 1: 10.000
					// miles and 0.500 fuel give 10 / (0.5 / 1.2) = 24.0; with 2 the same inputs
					// give 20.0. Any other value computes no amount.
					if (fuelConsumption == 1) {
						mpg.setAmount((miles.getAmount() / (fuelConsumed.getAmount() / ((float) 1.2)))); // One imperial gallon = 1.2 US gallons
					} else if (fuelConsumption == 2) { // Already in US gallons
						mpg.setAmount((miles.getAmount() / fuelConsumed.getAmount()));
					}
				} else {
					// A zero in miles or fuel gives MPG 0.
					mpg.setAmount(0);
				}
				// Written through setValueAt so the MPG cell is formatted and repainted like a
				// typed value.
				validating = true;
				setValueAt(mpg.getText(), row, 4);
				validating = false;
			}
			// Calculate MPG electric?
			if ((column == 1 || column == 8 || column == 9) &&
					(String) getValueAt(row, 1) != null &&
					!((String) getValueAt(row, 1)).equals("") &&
					(String) getValueAt(row, 8) != null &&
					!((String) getValueAt(row, 8)).equals("") &&
					(String) getValueAt(row, 9) != null &&
					!((String) getValueAt(row, 9)).equals("")) {
				// Electric MPG is recomputed only when miles or either charge changes, and only
				// when all three cells are non-blank.
				LightAmountField miles = new LightAmountField();
				LightAmountField startCharge = new LightAmountField();
				LightAmountField endCharge = new LightAmountField();
				LightAmountField mpgElectric = new LightAmountField();
				// Formats
				AmountFieldFormat oneDPFormat =
						new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
				AmountFieldFormat threeDPFormat =
						new AmountFieldFormat("###,##0.000", '.', ',', '-', true, "", false, false);
				miles.setAmountFormat(threeDPFormat);
				startCharge.setAmountFormat(oneDPFormat);
				endCharge.setAmountFormat(oneDPFormat);
				mpgElectric.setAmountFormat(oneDPFormat);
				// Values
				try { miles.setAmount((String) getValueAt(row, 1)); } catch(Exception ex) {}
				try { startCharge.setAmount((String) getValueAt(row, 8)); } catch(Exception ex) {}
				try { endCharge.setAmount((String) getValueAt(row, 9)); } catch(Exception ex) {}
				// Calculate MPG electric
				try {
					// The conversion factor is queried on each recalculation, and the battery size
					// is fetched from the owner each time it is used.
					float conversion = getConversion();
					// Equal charges, a zero battery size or a zero conversion give 0, which also
					// avoids dividing by zero below.
					if (startCharge.getAmount() - endCharge.getAmount() == 0 || getBatterySize() == 0 || conversion == 0) {
						mpgElectric.setAmount(0);
					} else {
						// Example: 10.000 miles, charge 80.0 to 60.0, battery 10 and conversion 2
						// give 10 / (20 × (10 / 2)) × 100 = 10.0.
						mpgElectric.setAmount((miles.getAmount() / ((startCharge.getAmount() - endCharge.getAmount()) * (getBatterySize() / conversion))) * 100);
					}
					validating = true;
					// A zero result is stored as an empty cell, matching how loading shows a zero
					// electric MPG.
					if (mpgElectric.getAmount() == 0) {
						setValueAt("", row, 10);
					} else {
						setValueAt(mpgElectric.getText(), row, 10);
					}
					validating = false;
				} catch (Exception ex) {
					// On a database error the edited cell is reopened; the new value is already
					// stored, only electric MPG is left unchanged.
					JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					editCell(row, column);
					return;
				}
			}
		}

		/*
		** Modified?
		*/
		public boolean modified() {
			// Any listed row counts, including a blank added row or an entry that failed
			// validation.
			if (modifiedRows.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}

		/*
		** Average seconds
		*/
		public float getAverageSeconds(int acOnOffParam) {
			// Averages seconds over rows whose AC index equals the argument. Example: 100 and 200
			// seconds with AC On and 50 with AC Off give 150.0 for ac_ON.
			LightNumberField seconds = new LightNumberField();
			LightNumberField totalSeconds = new LightNumberField();
			int rowCount = 0;
			// Each row's AC label is mapped back to its ac index the same way save does.
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { seconds.setNumber((String) getValueAt(rowId, 0)); } catch(Exception ex) {}
				String acVal = (String) getValueAt(rowId, 11);
				int acOnOff = 0;
				if (acVal != null && !acVal.equals("")) {
					for (int i = 0; i < ac.length; i++) {
						if (acVal.equals(ac[i])) {
							acOnOff = i;
							break;
						}
					}
				}
				// Blank-AC rows match only when the argument is 0.
				if (acOnOff == acOnOffParam) {
					totalSeconds.setNumber(totalSeconds.getNumber() + seconds.getNumber());
					rowCount++;
				}
			}
			// The division is in float, so no matching rows give 0/0 as NaN before Params.round,
			// with no exception.
			return (float) Params.round(((float) totalSeconds.getNumber()) / rowCount, 2);
		}

		/*
		** Average miles
		*/
		public float getAverageMiles(int acOnOffParam) {
			LightAmountField miles = new LightAmountField();
			LightAmountField totalMiles = new LightAmountField();
			int rowCount = 0;
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { miles.setAmount((String) getValueAt(rowId, 1)); } catch(Exception ex) {}
				String acVal = (String) getValueAt(rowId, 11);
				int acOnOff = 0;
				if (acVal != null && !acVal.equals("")) {
					for (int i = 0; i < ac.length; i++) {
						if (acVal.equals(ac[i])) {
							acOnOff = i;
							break;
						}
					}
				}
				if (acOnOff == acOnOffParam) {
					totalMiles.setAmount(totalMiles.getAmount() + miles.getAmount());
					rowCount++;
				}
			}
			return (float) Params.round(totalMiles.getAmount() / ((float) rowCount), 2);
		}

		/*
		** Average MPH
		*/
		public float getAverageMPH() {
			// Averages over every row and divides by rows.size(), so a row whose MPH fails to
			// parse still adds to the count.
			LightAmountField mph = new LightAmountField();
			LightAmountField totalMPH = new LightAmountField();
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { mph.setAmount((String) getValueAt(rowId, 2)); } catch(Exception ex) {}
				totalMPH.setAmount(totalMPH.getAmount() + mph.getAmount());
			}
			// With no rows this is a float 0/0, rounded by Params.round to 2 places.
			return (float) Params.round(totalMPH.getAmount() / ((float) rows.size()), 2);
		}
		/**
		 * Same filter by AC index as the other filtered averages.
		 */
		public float getAverageMPH(int acOnOffParam) {
			LightAmountField mph = new LightAmountField();
			LightAmountField totalMPH = new LightAmountField();
			int rowCount = 0;
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { mph.setAmount((String) getValueAt(rowId, 2)); } catch(Exception ex) {}
				String acVal = (String) getValueAt(rowId, 11);
				int acOnOff = 0;
				if (acVal != null && !acVal.equals("")) {
					for (int i = 0; i < ac.length; i++) {
						if (acVal.equals(ac[i])) {
							acOnOff = i;
							break;
						}
					}
				}
				if (acOnOff == acOnOffParam) {
					totalMPH.setAmount(totalMPH.getAmount() + mph.getAmount());
					rowCount++;
				}
			}
			// Divides by the number of matching rows only.
			return (float) Params.round(totalMPH.getAmount() / ((float) rowCount), 2);
		}

		/*
		** Average MPG
		*/
		public float getAverageMPG() {
			// Unfiltered average of the MPG column over all rows.
			LightAmountField mpg = new LightAmountField();
			LightAmountField totalMPG = new LightAmountField();
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { mpg.setAmount((String) getValueAt(rowId, 4)); } catch(Exception ex) {}
				totalMPG.setAmount(totalMPG.getAmount() + mpg.getAmount());
			}
			return (float) Params.round(totalMPG.getAmount() / ((float) rows.size()), 2);
		}
		/**
		 * MPG averaged over rows with the given AC index.
		 */
		public float getAverageMPG(int acOnOffParam) {
			LightAmountField mpg = new LightAmountField();
			LightAmountField totalMPG = new LightAmountField();
			int rowCount = 0;
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { mpg.setAmount((String) getValueAt(rowId, 4)); } catch(Exception ex) {}
				String acVal = (String) getValueAt(rowId, 11);
				int acOnOff = 0;
				if (acVal != null && !acVal.equals("")) {
					for (int i = 0; i < ac.length; i++) {
						if (acVal.equals(ac[i])) {
							acOnOff = i;
							break;
						}
					}
				}
				if (acOnOff == acOnOffParam) {
					totalMPG.setAmount(totalMPG.getAmount() + mpg.getAmount());
					rowCount++;
				}
			}
			return (float) Params.round(totalMPG.getAmount() / ((float) rowCount), 2);
		}

		/*
		** Average CO2
		*/
		public float getAverageCO2() {
			// Unfiltered average of the CO2 column over all rows.
			LightAmountField co2 = new LightAmountField();
			LightAmountField totalCO2 = new LightAmountField();
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { co2.setAmount((String) getValueAt(rowId, 5)); } catch(Exception ex) {}
				totalCO2.setAmount(totalCO2.getAmount() + co2.getAmount());
			}
			return (float) Params.round(totalCO2.getAmount() / ((float) rows.size()), 2);
		}
		/**
		 * CO2 averaged over rows with the given AC index.
		 */
		public float getAverageCO2(int acOnOffParam) {
			LightAmountField co2 = new LightAmountField();
			LightAmountField totalCO2 = new LightAmountField();
			int rowCount = 0;
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { co2.setAmount((String) getValueAt(rowId, 5)); } catch(Exception ex) {}
				String acVal = (String) getValueAt(rowId, 11);
				int acOnOff = 0;
				if (acVal != null && !acVal.equals("")) {
					for (int i = 0; i < ac.length; i++) {
						if (acVal.equals(ac[i])) {
							acOnOff = i;
							break;
						}
					}
				}
				if (acOnOff == acOnOffParam) {
					totalCO2.setAmount(totalCO2.getAmount() + co2.getAmount());
					rowCount++;
				}
			}
			return (float) Params.round(totalCO2.getAmount() / ((float) rowCount), 2);
		}

		/*
		** Average MPG electric
		*/
		public float getAverageMPGElectric() {
			// Blank electric MPG cells are still counted in rows.size(), so the average is taken
			// over every row.
			LightAmountField mpgElectric = new LightAmountField();
			LightAmountField totalMPGElectric = new LightAmountField();
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { mpgElectric.setAmount((String) getValueAt(rowId, 10)); } catch(Exception ex) {}
				totalMPGElectric.setAmount(totalMPGElectric.getAmount() + mpgElectric.getAmount());
			}
			// Rounded to 2 decimal places by Params.round, like the other averages.
			return (float) Params.round(totalMPGElectric.getAmount() / ((float) rows.size()), 2);
		}

		/*
		** Get MPH values
		*/
		public Vector<Float> getMPHValues() {
			// One Float per row in table order, parsed from the MPH column.
			Vector<Float> values = new Vector<Float>();
			LightAmountField mph = new LightAmountField();
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				// Parse failures are ignored, so the element added is whatever amount the field
				// holds afterwards.
				try { mph.setAmount((String) getValueAt(rowId, 2)); } catch(Exception ex) {}
				values.addElement(new Float(mph.getAmount()));
			}
			return values;
		}

		/*
		** Get MPG values
		*/
		public Vector<Float> getMPGValues() {
			// One Float per row, parsed from the MPG column.
			Vector<Float> values = new Vector<Float>();
			LightAmountField mpg = new LightAmountField();
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { mpg.setAmount((String) getValueAt(rowId, 4)); } catch(Exception ex) {}
				values.addElement(new Float(mpg.getAmount()));
			}
			return values;
		}

		/*
		** Get MPG electric values
		*/
		public Vector<Float> getMPGElectricValues() {
			// One Float per row, parsed from the electric MPG column, which is blank when the
			// result was zero.
			Vector<Float> values = new Vector<Float>();
			LightAmountField mpgElectric = new LightAmountField();
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				try { mpgElectric.setAmount((String) getValueAt(rowId, 10)); } catch(Exception ex) {}
				values.addElement(new Float(mpgElectric.getAmount()));
			}
			return values;
		}

		/*
		** Get number of AC on
		*/
		public int getNumACOn() {
			// Counts rows whose AC label maps to ac_ON.
			int numACOn = 0;
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				String acVal = (String) getValueAt(rowId, 11);
				int acOnOff = 0;
				if (acVal != null && !acVal.equals("")) {
					for (int i = 0; i < ac.length; i++) {
						if (acVal.equals(ac[i])) {
							acOnOff = i;
							break;
						}
					}
				}
				// Rows with blank or unknown AC map to 0 and are not counted.
				if (acOnOff == ac_ON) {
					numACOn++;
				}
			}
			return numACOn;
		}

		/*
		** Get number of AC off
		*/
		public int getNumACOff() {
			// Counts rows whose AC label maps to ac_OFF.
			int numACOff = 0;
			for (int rowId = 0; rowId < rows.size(); rowId++) {
				String acVal = (String) getValueAt(rowId, 11);
				int acOnOff = 0;
				if (acVal != null && !acVal.equals("")) {
					for (int i = 0; i < ac.length; i++) {
						if (acVal.equals(ac[i])) {
							acOnOff = i;
							break;
						}
					}
				}
				// As with the AC-on count, index 0 rows fall outside.
				if (acOnOff == ac_OFF) {
					numACOff++;
				}
			}
			return numACOff;
		}

		/*
		** Get AC for a row
		*/
		public int getAC(int rowId) {
			// Returns on the first matching label.
			String acVal = (String) getValueAt(rowId, 11);
			int acOnOff = 0;
			if (acVal != null && !acVal.equals("")) {
				for (int i = 0; i < ac.length; i++) {
					if (acVal.equals(ac[i])) {
						acOnOff = i;
						return acOnOff;
					}
				}
				// A non-blank label not found in ac also yields 0.
				return acOnOff;
			} else {
				return acOnOff;
			}
		}

	}

}
