/*
 * Shows the sensor rows of one test session in a sortable, read-only JTable backed by
 * tblTestSessionData, and imports a CSV data file into that table on a background thread. The
 * panel's find, add, delete, save and clear actions each go through TestSessionDataModel, which
 * keeps rows as formatted strings, a parallel list of database IDs and a list of changed row
 * indices that save() turns into updates or inserts. The testSessionID field, set by find(long) or
 * save(long), scopes every query on tblTestSessionData in both inner classes, and sortColumn and
 * sortDirection, set by header clicks, choose the order-by. loadData(File) builds a progress
 * dialog whose opening starts LoadDataThread, which counts lines and locates columns, replaces the
 * session's rows with parsed and derived values, commits, then deletes rows that fail range
 * checks.
 */
package com.welrira.truempg;

import com.csvreader.CsvReader;
import com.welrira.textfields.LightAmountField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel holding a scrollable table of one session's rows; every full refresh of the model rebuilds
 * the JTable's columns, so the public actions re-apply column widths and renderers after the model
 * changes.
 */
class TestSessionData extends JPanel {
	private Object parent;
    /**
     * Owner for the error, confirm and progress dialogs opened by this panel and by both inner
     * classes.
     */
    private JFrame parentFrame;
    /**
     * Session whose rows are shown and edited; 0 after clear(). The inner model and the load
     * thread read it directly when building SQL, so it must be set before find(), save() or
     * loadData() run.
     */
    private long testSessionID;
	private TestSessionDataModel testSessionDataModel = new TestSessionDataModel();
	/**
	 * Built from the model at field initialisation, so the JTable already has its eight columns
	 * when the constructor's resultsTable() indexes them 0 to 7.
	 */
	private JTable testSessionDataTable = new JTable(testSessionDataModel);
	private JScrollPane testSessionDataTableScrollPane = new JScrollPane(testSessionDataTable);
	/**
	 * Model column index used for ordering, -1 meaning order by ID; executeQuery() reads it with
	 * sortDirection when building the order-by clause.
	 */
	private int sortColumn = (-1);
	/**
	 * Holds either "asc" or "desc" and is appended unchanged to the SQL order-by.
	 */
	private String sortDirection = "asc";
	
    /**
     * The table is configured before the scroll pane is added; the layout leaves 5 pixels between
     * regions and the border pads the panel by 5 pixels on each side.
     */
    TestSessionData(Object parent, JFrame parentFrame) {
	    this.parent = parent;
    	this.parentFrame = parentFrame;
    	resultsTable();
    	setLayout(new BorderLayout(0, 5));
        add(testSessionDataTableScrollPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5,5,5,5));
    }

    // ===================================================================
    // Define the table
    // ===================================================================
	private void resultsTable() {
		testSessionDataTable.setPreferredScrollableViewportSize(new Dimension(560, 150));
        testSessionDataTable.setFont(testSessionDataTable.getFont().deriveFont((float) 11));
        // Widths and renderers are set on the columns the JTable created; any later full-table
        // model event rebuilds those columns, which is why these two calls recur after model
        // changes.
        setColumnSizes();
        setColumnCells();
		testSessionDataTable.setShowHorizontalLines(false);
        JTableHeader th = testSessionDataTable.getTableHeader();
        // A single click on a heading re-sorts through the database, not in the view: clicking the
        // current sort column toggles asc and desc, a different column starts at asc. E.g.
        // clicking column 2 twice gives order by AltitudeFromGPS asc, then desc; clicking column 5
        // next gives ExhaustTemperature asc.
        th.addMouseListener(new MouseAdapter () {
           public void mouseClicked (MouseEvent e) {
              TableColumnModel columnModel = testSessionDataTable.getColumnModel();
              // getColumnIndexAtX returns -1 for a click beyond the last column, and
              // convertColumnIndexToModel passes negative indices through, so the test below skips
              // such clicks.
              int viewColumn = columnModel.getColumnIndexAtX(e.getX());
              int column = testSessionDataTable.convertColumnIndexToModel(viewColumn);
              // A double-click reports a click count of 2 on its second event and is ignored then,
              // so it sorts only once, through its first click.
              if (e.getClickCount() == 1 && column != -1) {
                 if (column == sortColumn) {
                	if (sortDirection.equals("asc"))
                		sortDirection = "desc";
                	else 
                		sortDirection = "asc";
                 }
                 else {
                	sortDirection = "asc";
                 }
                 sortColumn = column;
                 // Re-running the query rebuilds the model from the database, so unsaved edits and
                 // the modified-row list are dropped.
                 find();
              }
           }
        });
	}
	
	
	// ===================================================================
    // Set the column sizes of the Table
    // ===================================================================
	private void setColumnSizes() {
		// Widths are set by view position 0 to 7, which matches model order as long as columns
		// have not been dragged; together they come to 640 pixels.
		TableColumn column = null;
        column = testSessionDataTable.getColumnModel().getColumn(0);  //Coolant Temp
        column.setPreferredWidth(90);	
        column = testSessionDataTable.getColumnModel().getColumn(1);   //Vehicle Speed From Computer
        column.setPreferredWidth(80);
        column = testSessionDataTable.getColumnModel().getColumn(2);  //Altitude From GPS
        column.setPreferredWidth(80);
        column = testSessionDataTable.getColumnModel().getColumn(3);  //Vehicle Speed From GPS
        column.setPreferredWidth(80);
        column = testSessionDataTable.getColumnModel().getColumn(4);  //Instantaneous CO2 Emmissions
        column.setPreferredWidth(90);
        column = testSessionDataTable.getColumnModel().getColumn(5);  //Exhaust Temperature
        column.setPreferredWidth(80);
        column = testSessionDataTable.getColumnModel().getColumn(6);  //Acceleration
        column.setPreferredWidth(70);
        column = testSessionDataTable.getColumnModel().getColumn(7);  //Inclination
        column.setPreferredWidth(70);
	}
	
	private void setColumnCells() {
        // The shared header renderer is adjusted only when it is a DefaultTableCellRenderer; its
        // tooltip and centring then apply to every heading.
        TableCellRenderer renderer = testSessionDataTable.getTableHeader().getDefaultRenderer();
        if (renderer instanceof DefaultTableCellRenderer) {
           ((DefaultTableCellRenderer)renderer).setToolTipText("Test Session Data");
          ((DefaultTableCellRenderer)renderer).setHorizontalAlignment(SwingConstants.CENTER);  // Center Header
        }
        // Set the cell renderers for the columns of the table
	    MyDefaultCellRenderer cellRenderer = new MyDefaultCellRenderer(); // Table

        // Each column gets its own renderer instance because the tooltip is stored on the
        // renderer; the casts require MyDefaultCellRenderer to be a DefaultTableCellRenderer, or
        // they throw ClassCastException.
        cellRenderer = new MyDefaultCellRenderer();
        ((DefaultTableCellRenderer)cellRenderer).setToolTipText("Engine coolant temperature");
        ((DefaultTableCellRenderer)cellRenderer).setHorizontalAlignment(SwingConstants.CENTER);  // Center text in cell
        testSessionDataTable.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);   //Coolant Temp
        cellRenderer = new MyDefaultCellRenderer();
        ((DefaultTableCellRenderer)cellRenderer).setToolTipText("Vehicle speed from onboard computer");
        ((DefaultTableCellRenderer)cellRenderer).setHorizontalAlignment(SwingConstants.CENTER);  // Center text in cell
        testSessionDataTable.getColumnModel().getColumn(1).setCellRenderer(cellRenderer);   //Vehicle Speed From Computer
        cellRenderer = new MyDefaultCellRenderer();
        ((DefaultTableCellRenderer)cellRenderer).setToolTipText("Altitude from GPS");
        ((DefaultTableCellRenderer)cellRenderer).setHorizontalAlignment(SwingConstants.CENTER);  // Center text in cell
        testSessionDataTable.getColumnModel().getColumn(2).setCellRenderer(cellRenderer);   //Altitude From GPS
        cellRenderer = new MyDefaultCellRenderer();
        ((DefaultTableCellRenderer)cellRenderer).setToolTipText("Vehicle speed from GPS");
        ((DefaultTableCellRenderer)cellRenderer).setHorizontalAlignment(SwingConstants.CENTER);  // Center text in cell
        testSessionDataTable.getColumnModel().getColumn(3).setCellRenderer(cellRenderer);   //Vehicle Speed From GPS
        cellRenderer = new MyDefaultCellRenderer();
        ((DefaultTableCellRenderer)cellRenderer).setToolTipText("Instantaneous CO2 emmissions (g/s)");
        ((DefaultTableCellRenderer)cellRenderer).setHorizontalAlignment(SwingConstants.CENTER);  // Center text in cell
        testSessionDataTable.getColumnModel().getColumn(4).setCellRenderer(cellRenderer);   //Instantaneous CO2 Emmissions
        cellRenderer = new MyDefaultCellRenderer();
        ((DefaultTableCellRenderer)cellRenderer).setToolTipText("Exhaust temperature");
        ((DefaultTableCellRenderer)cellRenderer).setHorizontalAlignment(SwingConstants.CENTER);  // Center text in cell
        testSessionDataTable.getColumnModel().getColumn(5).setCellRenderer(cellRenderer);   //Exhaust Temperature
        cellRenderer = new MyDefaultCellRenderer();
        ((DefaultTableCellRenderer)cellRenderer).setToolTipText("Acceleration");
        ((DefaultTableCellRenderer)cellRenderer).setHorizontalAlignment(SwingConstants.CENTER);  // Center text in cell
        testSessionDataTable.getColumnModel().getColumn(6).setCellRenderer(cellRenderer);   //Acceleration
        cellRenderer = new MyDefaultCellRenderer();
        ((DefaultTableCellRenderer)cellRenderer).setToolTipText("Inclination");
        ((DefaultTableCellRenderer)cellRenderer).setHorizontalAlignment(SwingConstants.CENTER);  // Center text in cell
        testSessionDataTable.getColumnModel().getColumn(7).setCellRenderer(cellRenderer);   //Inclination

		// Resize the header
        JTableHeader header = testSessionDataTable.getTableHeader();
        // A 32-pixel header leaves room for the two-line HTML headings in columnNames while
        // keeping the header's current width.
        header.setPreferredSize(new Dimension( header.getWidth(), 32 ));   

	}
	
	// ===================================================================
    // Scroll to the specified row
    // ===================================================================
	private void scrollRowToVisible(int row) {
		// Moves the viewport so the top-left corner of the row's first cell becomes the view
		// origin, placing the row at the top of the visible area rather than merely bringing it
		// into view; Params.frame is then repainted.
		JViewport viewPort = testSessionDataTableScrollPane.getViewport();
		Rectangle rect = testSessionDataTable.getCellRect(row, 0, true);
		viewPort.setViewPosition(rect.getLocation());
		Params.frame.repaint();
	}
	
	// ===================================================================
    // Edit the specified cell
    // ===================================================================
    private void editCell(final int row, final int column) {
        // Deferred with invokeLater so the selection and editing start after the current event has
        // finished, for example after setValueAt() has returned from its error dialog; the cast on
        // the editor needs a DefaultCellEditor for that cell.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
            	// Clearing first leaves the target row as the only selected row.
            	testSessionDataTable.clearSelection();
            	testSessionDataTable.addRowSelectionInterval(row, row);
            	testSessionDataTable.editCellAt(row, column);
            	testSessionDataTable.requestFocus();
            	((DefaultCellEditor)testSessionDataTable.getCellEditor(row, column)).getComponent().requestFocus();
            }
        });
    }

 // ===================================================================
    // Initialisation routine
    // ===================================================================
    public void init() {
	    	
    }
	
	// ===================================================================
    // Clear Test Session Data
    // ===================================================================
	public void clear() {
		// Resets the session to 0 and empties the model; the column setup is re-applied because
		// the model's null change event makes the JTable rebuild its columns.
		testSessionID = 0;
		testSessionDataModel.clear();
		setColumnSizes();
		setColumnCells();
	}
    
	// ===================================================================
    // Search for the specified test session
    // ===================================================================
    public void find(long testSessionID) {
    	// The ID is stored before the query because executeQuery() reads it from this field.
    	this.testSessionID = testSessionID;
        find();
    }
    
    // ===================================================================
    // Perform the search
    // ===================================================================
    public void find() {
    	// A failing query is shown in an error dialog instead of propagating; the first-row
    	// selection below still runs on whatever rows the model holds.
    	try {
    		testSessionDataModel.executeQuery();
            setColumnSizes();
            setColumnCells();
    	} catch (Exception e) {
    		JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    		
    	}
    	// The model's full-table event cleared the selection, so the first row is reselected
    	// whenever any rows exist.
    	if (testSessionDataModel.getRowCount() > 0)
    		testSessionDataTable.addRowSelectionInterval(0, 0);
    }
    
    // ===================================================================
    // Add a blank row at the current selected table position
    // ===================================================================
	public void add() {
    	// An open editor is stopped first so its value goes through setValueAt() before row
    	// indices shift.
    	if (testSessionDataTable.isEditing()) {
    		((DefaultCellEditor)testSessionDataTable.getCellEditor()).stopCellEditing();
    	}
    	// The blank row goes just below the selected row, or at the top when nothing is selected;
    	// e.g. with row 4 selected it becomes row 5.
    	int rowID = 0;
    	if (testSessionDataTable.getSelectedRowCount() > 0) {
        	rowID = testSessionDataTable.getSelectedRow();
            rowID++;
    	}
    	// addRow() fires a full-table change, which rebuilds the columns and clears the selection,
    	// hence the column setup and explicit selection that follow.
    	testSessionDataModel.addRow(rowID);
        setColumnSizes();
        setColumnCells();
    	testSessionDataTable.addRowSelectionInterval(rowID, rowID);
		scrollRowToVisible(rowID);
		// Opens the new row's first column for typing.
		editCell(rowID, 0);
	}
	
    // ===================================================================
    // Save the table changes
    // ===================================================================
	public void save(long testSessionID) throws Exception {
		// The ID is stored first because the model's update, insert and getID() statements all
		// read this field.
		this.testSessionID = testSessionID;
		save();
	}
	
    // ===================================================================
    // Save the table changes
    // ===================================================================
	private void save() throws Exception {
		// A pending edit is committed first so its row is already in the modified list when the
		// model writes it out.
		if (testSessionDataTable.isEditing()) {
    		((DefaultCellEditor)testSessionDataTable.getCellEditor()).stopCellEditing();
    	}
		try {
    		// Any failure from the model propagates to the caller and the column setup below is
    		// then skipped.
    		testSessionDataModel.save();
        } catch (Exception e) {
         	throw e;
         	
        }
        setColumnSizes();
        setColumnCells();
	}
	
    // ===================================================================
    // Delete selected rows from the table
    // ===================================================================
	public void delete() throws Exception {
		if (testSessionDataTable.isEditing()) {
    		((DefaultCellEditor)testSessionDataTable.getCellEditor()).stopCellEditing();
    	}
		// Anything other than Yes, including closing the confirm dialog, leaves the rows
		// untouched.
		int option = JOptionPane.showConfirmDialog(parentFrame,
                "Delete the selected record(s)",
                "Delete",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
		if (option != JOptionPane.YES_OPTION) {
			 return;
		}
		int selectedRow = 0;
		if (testSessionDataTable.getSelectedRowCount() > 0) {
			selectedRow = testSessionDataTable.getSelectedRow();
        	// The selected indices are captured before the loop because each deletion changes the
        	// table's selection.
        	int[] selectRows = testSessionDataTable.getSelectedRows();
        	// Rows are removed from the highest selected index down, so each removal leaves the
        	// lower captured indices still pointing at their rows; e.g. a selection of 1, 3 and 4
        	// deletes 4, then 3, then 1.
        	for (int row = testSessionDataTable.getSelectedRowCount() - 1; row >= 0;  row--) {
        		selectedRow = selectRows[row];
        		try {
        			// Removes the database row too when it exists; a failure stops the loop with
        			// the rows already deleted gone from both the table and the database.
        			testSessionDataModel.deleteRow(selectedRow);
        		} catch (Exception e) {
        			throw e;
        		}
        		// Now move the row selection to the record above, if not
        		// there then the first row
        		if (testSessionDataModel.getRowCount() > 0) {
        			testSessionDataTable.clearSelection();
        			// Selection moves to the row above the one just deleted, or to row 0 when the
        			// first row went; the next iteration replaces it again.
        			if (selectedRow == 0) {
        				testSessionDataTable.addRowSelectionInterval(0, 0);
        			}
        			else {
        				testSessionDataTable.addRowSelectionInterval(selectedRow-1, selectedRow-1);
        				
        			}
        		}
        	}
        }
		else {
			// An empty selection is reported to the caller as an exception rather than through a
			// dialog here.
			throw new Exception("No Row Selected");        	
	    }
	}
	
    // ===================================================================
    // Returns true if the table has been modified
    // ===================================================================
	public boolean modified() {
		return testSessionDataModel.modified();
	}
	
    // ===================================================================
    // Returns the number of rows in the table
    // ===================================================================
	public int getRowCount() {
		return testSessionDataModel.getRowCount();
	}
	
	// ===================================================================
	// Load the data
	// ===================================================================
	public void loadData(File dataFile) throws Exception {
		// Builds and shows the progress dialog; all parsing and database work happens on
		// LoadDataThread, which the dialog's windowOpened handler starts.
		final EscapeDialog dialog = new EscapeDialog(parentFrame, "Loading Data", true);
		JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(400,25));
		progressBar.setStringPainted(true);
		JLabel progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);
		// A new thread per call, since a Thread object can be started only once.
		final LoadDataThread loadDataThread = new LoadDataThread(dialog, progressBar, progressLabel, dataFile);
		// Start the load thread when the dialog opens, cancel it when the dialog closes
		dialog.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Starting from windowOpened puts the dialog on screen before the worker begins
				// updating its progress bar and label.
				loadDataThread.start();
			}
			// Closing the dialog by any route stops the loading loop at its next record; rows
			// inserted so far are still committed and cleansed.
			public void windowClosing(WindowEvent e) {
				if (loadDataThread != null)
					loadDataThread.cancel();
			}
			public void windowClosed(WindowEvent e) {
				if (loadDataThread != null)
					loadDataThread.cancel();
			}
		});
		// Define the cancel button
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setMnemonic(KeyEvent.VK_C);
		cancelButton.setToolTipText("Cancel the loading");
		// The button only sets the thread's stop flag; the thread itself disposes the dialog after
		// it finishes.
		cancelButton.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							if (loadDataThread != null) {
								loadDataThread.cancel();
							}
						}
					});
		// Layout the progress bar
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		progressPanel.add(progressBar);
		progressPanel.add(cancelButton);
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		labelPanel.add(progressLabel);
		Box detailBox = Box.createVerticalBox();
		Box progressBox = Box.createHorizontalBox();
		Box labelBox = Box.createHorizontalBox();
		progressBox.add(progressPanel);
		labelBox.add(labelPanel);
		detailBox.add(progressBox);
		detailBox.add(Box.createVerticalStrut(10));
		detailBox.add(labelBox);
		dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		dialog.getContentPane().add(detailBox);
		dialog.pack();
		// Centre the dialog in the display
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// getSize returns a separate Dimension, so these adjustments affect only the centring: a
		// dialog taller than the screen is positioned as if half the screen high, and a wider one
		// as if exactly screen width.
		if (dialogSize.height > screenSize.height) {
			dialogSize.height = screenSize.height/2;
		}
		if (dialogSize.width > screenSize.width) {
			dialogSize.width = screenSize.width;
		}
		dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
		dialog.setVisible(true);
	}

	// -------------------
	// The Data Table
	// -------------------
	class TestSessionDataModel extends AbstractTableModel {
		String query;
		String countQuery;
		/**
		 * Shared by executeQuery() and checkDBRow(); each closes it after reading.
		 */
		ResultSet resultSet;
		/**
		 * Headings are HTML with a break for two lines; their order fixes the column indices used
		 * by the query, save(), sorting and the renderers.
		 */
		String[] columnNames = {"<html><div align=center><small>Engine Coolant<br>Temp</small></div></html>", "<html><div align=center><small>Speed From<br>Computer</small></div></html>", "<html><div align=center><small>Altitude From<br>GPS</small></div></html>", "<html><div align=center><small>Speed From<br>GPS</small></div></html>", "<html><div align=center><small>CO2<br>Emmissions(g/s)</small></div></html>", "<html><div align=center><small>Exhaust<br>Temp</small></div></html>", "<html><div align=center><small>Acceleration</small></div></html>", "<html><div align=center><small>Inclination</small></div></html>"};
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        Vector<Integer> modifiedRows = new Vector<Integer>();
		
		public TestSessionDataModel() {
		}
		
		/**
		 * Replaces all three lists before querying, so unsaved edits are dropped. Each float read
		 * passes through a LightAmountField and is stored as that field's text; the eight fields
		 * are reused for every row because only their text is kept.
		 */
		public void executeQuery() throws Exception {
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			modifiedRows = new Vector<Integer>();
			LightAmountField engineCoolantTemp = new LightAmountField();
	        LightAmountField vehicleSpeedFromComputer = new LightAmountField();
	        LightAmountField altitudeFromGPS = new LightAmountField();
	        LightAmountField vehicleSpeedFromGPS = new LightAmountField();
	        LightAmountField instantaneousCO2Emmissions = new LightAmountField();
	        LightAmountField exhaustTemperature = new LightAmountField();
	        LightAmountField acceleration = new LightAmountField();
	        LightAmountField inclination = new LightAmountField();
	        //Fetch the data from the db
	        query = " select ID" + 
	        		",	 EngineCoolantTemp" +
	                ",	 VehicleSpeedFromComputer" +
	                ",        AltitudeFromGPS" +
	                ",        VehicleSpeedFromGPS" +
	        		",        InstantaneousCO2Emmissions" +
	                ",	 ExhaustTemperature" +
	                ",        Acceleration" +
	                ",        Inclination" +
	        		" from   tblTestSessionData" +
	        		" where  TestSessionID = " + testSessionID;
	        // Exactly one branch matches for sortColumn -1 to 7; e.g. sortColumn 4 with desc
	        // appends order by InstantaneousCO2Emmissions desc.
	        if (sortColumn == -1)
	        	query = query + " order by ID " + sortDirection;
	        if (sortColumn == 0)
	        	query = query + " order by EngineCoolantTemp " + sortDirection;
	        if (sortColumn == 1)
	        	query = query + " order by VehicleSpeedFromComputer " + sortDirection;
	        if (sortColumn == 2)
	        	query = query + " order by AltitudeFromGPS " + sortDirection;
	        if (sortColumn == 3)
	        	query = query + " order by VehicleSpeedFromGPS " + sortDirection;
	        if (sortColumn == 4)
	        	query = query + " order by InstantaneousCO2Emmissions " + sortDirection;
	        if (sortColumn == 5)
	        	query = query + " order by ExhaustTemperature " + sortDirection;
	        if (sortColumn == 6)
	        	query = query + " order by Acceleration " + sortDirection;
	        if (sortColumn == 7)
	        	query = query + " order by Inclination " + sortDirection;
	        try {
	            // Params.db_statement is used by every statement in this file; re-executing a JDBC
	            // Statement closes its open ResultSet, so each result is read to the end and
	            // closed before the next statement runs.
	            resultSet = Params.db_statement.executeQuery(query);
	            while (resultSet.next()) {
	            	// Result column 1 is the ID kept in keys; result columns 2 to 9 fill table
	            	// columns 0 to 7 in the same order as columnNames.
	            	int ID = resultSet.getInt(1);
	                engineCoolantTemp.setAmount(resultSet.getFloat(2));
	                vehicleSpeedFromComputer.setAmount(resultSet.getFloat(3));
	                altitudeFromGPS.setAmount(resultSet.getFloat(4));
	                vehicleSpeedFromGPS.setAmount(resultSet.getFloat(5));
	                instantaneousCO2Emmissions.setAmount(resultSet.getFloat(6));
	                exhaustTemperature.setAmount(resultSet.getFloat(7));
	                acceleration.setAmount(resultSet.getFloat(8));
	                inclination.setAmount(resultSet.getFloat(9));
	                Vector<Object> newRow = new Vector<Object>();
	                newRow.addElement(engineCoolantTemp.getText());
	                newRow.addElement(vehicleSpeedFromComputer.getText());
	                newRow.addElement(altitudeFromGPS.getText());
	                newRow.addElement(vehicleSpeedFromGPS.getText());
	                newRow.addElement(instantaneousCO2Emmissions.getText());
	                newRow.addElement(exhaustTemperature.getText());
	                newRow.addElement(acceleration.getText());
	                newRow.addElement(inclination.getText());
	                rows.addElement(newRow);
                    Vector<Object> newKey = new Vector<Object>();
                    newKey.addElement(new Integer(ID)); 
                    keys.addElement(newKey);
	            }
	            resultSet.close();
	        }
	        catch (SQLException ex) {
	        	// SQL failures are rethrown as a plain Exception carrying message, SQLState and
	        	// vendor code, the text find() shows; the table event below is then not fired.
	        	throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	        }
			try {
		         // A null event makes the JTable treat the change as structural, so it rebuilds
		         // its columns and clears the selection.
		         fireTableChanged(null);    // Redisplay the entire table
			} catch (Exception e) {}
		}
		
		// Clear the table
		public void clear() {
    		// Empties all three lists, so modified() becomes false and a later save() writes
    		// nothing.
    		rows = new Vector<Vector<Object>>();
    		keys = new Vector<Vector<Object>>();
    		modifiedRows = new Vector<Integer>();
	        try {
	           fireTableChanged(null);
	        } catch (Exception e) {}
		}
		
		// Add a blank row at the specified rowID
		public void addRow(int rowID) {
			// Update the modified row list
			for (int i=0; i < modifiedRows.size(); i++) {
				// Indices at or after the insertion point move down by one before the row goes in;
				// e.g. modifiedRows 2 and 5 with addRow(3) become 2 and 6, then 3 is appended.
				int row = modifiedRows.elementAt(i).intValue();
				if (row >= rowID) {
					modifiedRows.setElementAt(new Integer(row+1), i);
				}
			}
			// Add the new blank row
			Vector<Object> newRow = new Vector<Object>();
			// Null cells stand for blank values until a value is set.
			newRow.addElement(null);      // Engine Coolant Temp
			newRow.addElement(null);      // Vehicle Speed From Computer
			newRow.addElement(null);      // Altitude From GPS
			newRow.addElement(null);      // Vehicle Speed From GPS
			newRow.addElement(null);      // Instantaneous CO2 Emmissions
			newRow.addElement(null);      // Exhaust Temperature
			newRow.addElement(null);      // Acceleration
			newRow.addElement(null);      // Inclination
			rows.insertElementAt(newRow, rowID);
		    Vector<Object> newKey = new Vector<Object>();
		    // A null key makes checkDBRow() answer false without a query, so save() inserts this
		    // row with a fresh ID.
		    newKey.addElement(null); 
		    keys.insertElementAt(newKey, rowID);
		    // Add new row to modifiedRows vector
		    if (modifiedRows.indexOf(new Integer(rowID)) < 0)
		        modifiedRows.addElement(new Integer(rowID));
			try {
		         fireTableChanged(null);   // Redisplay the entire table
			} catch (Exception e) {}
		}
		
		// Delete the specified row
		public void deleteRow(int rowID) throws Exception {
    		// Delete the row from the database
			try {
				// The database delete runs only for a row whose stored ID still exists in the
				// table; an unsaved row is just dropped from the lists.
				if (checkDBRow(rowID)) {
					int ID = ((Integer)getKeyValueAt(rowID, 0)).intValue();
    				String delete = " delete from tblTestSessionData" +
	 		 				        " where  TestSessionID = " + testSessionID +
				                    " and    ID = " + ID;
    				Params.db_statement.executeUpdate(delete);
				}
			} catch (SQLException ex) {
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			} catch (Exception e) {
				throw e;   	
			}
			// Update modified rows list
			if (modifiedRows.indexOf(new Integer(rowID)) >= 0)
				modifiedRows.remove(new Integer(rowID));
			// After the row's own entry is removed, higher indices move up by one; e.g. 5 and 2
			// with deleteRow(2) leave only 4.
			for (int i=0; i < modifiedRows.size(); i++) {
				int row = modifiedRows.elementAt(i).intValue();
				if (row > rowID) {
					modifiedRows.setElementAt(new Integer(row-1), i);
				}
			}
			rows.removeElementAt(rowID);
			keys.removeElementAt(rowID);
			// A row-level event, unlike the null events elsewhere, keeps the JTable's columns, so
			// the caller needs no column setup after deleting.
			fireTableRowsDeleted(rowID, rowID);
		}
		
        // Save the table changes
	    public void save() throws Exception {
            // Walks modifiedRows in list order, not row order: a row whose ID is stored and found
            // in the database is updated, any other row receives the next ID from getID() and is
            // inserted.
            String saveStatement = "";
            LightAmountField engineCoolantTemp = new LightAmountField();
    	    LightAmountField vehicleSpeedFromComputer = new LightAmountField();
            LightAmountField altitudeFromGPS = new LightAmountField();
    	    LightAmountField vehicleSpeedFromGPS = new LightAmountField();
            LightAmountField instantaneousCO2Emmissions = new LightAmountField();
    	    LightAmountField exhaustTemperature = new LightAmountField();
    	    LightAmountField acceleration = new LightAmountField();
     	    LightAmountField inclination = new LightAmountField();
	    	for (int row=0; row < modifiedRows.size(); row++) {
	    		int rowID = ((Integer)modifiedRows.elementAt(row)).intValue();
	    		try {
	    		    // Any exception from setAmount is ignored; the fields are created once before
	    		    // the loop, so a cell that does not parse keeps the amount the field last
	    		    // held.
	    		    engineCoolantTemp.setAmount((String)getValueAt(rowID, 0));
	    		} catch (Exception e) {}
	    		try {
	    		    vehicleSpeedFromComputer.setAmount((String)getValueAt(rowID, 1));
	    		} catch (Exception e) {}
	    		try {
	    		    altitudeFromGPS.setAmount((String)getValueAt(rowID, 2));
	    		} catch (Exception e) {}
	    		try {
	    		    vehicleSpeedFromGPS.setAmount((String)getValueAt(rowID, 3));
	    		} catch (Exception e) {}
	    		try {
	    		    instantaneousCO2Emmissions.setAmount((String)getValueAt(rowID, 4));
	    		} catch (Exception e) {}
	    		try {
	    		    exhaustTemperature.setAmount((String)getValueAt(rowID, 5));
	    		} catch (Exception e) {}
	    		try {
	    		    acceleration.setAmount((String)getValueAt(rowID, 6));
	    		} catch (Exception e) {}
	    		try {
	    		    inclination.setAmount((String)getValueAt(rowID, 7));
	    		} catch (Exception e) {}
	    		int ID = 0;
		    	try {
		    		// One select per modified row decides between update and insert.
		    		if (checkDBRow(rowID)) {
		    			ID = ((Integer)getKeyValueAt(rowID, 0)).intValue();
		    			saveStatement = " update tblTestSessionData" +
	                                    " set    EngineCoolantTemp = " + engineCoolantTemp.getAmount() + "," +
                                        "        VehicleSpeedFromComputer = " + vehicleSpeedFromComputer.getAmount() + "," +
                                        "	 AltitudeFromGPS = " +  altitudeFromGPS.getAmount() + "," +
                                        "	 VehicleSpeedFromGPS = " +  vehicleSpeedFromGPS.getAmount() + "," +
                                        "	 InstantaneousCO2Emmissions = " +  instantaneousCO2Emmissions.getAmount() + "," +
                                        "	 ExhaustTemperature = " +  exhaustTemperature.getAmount() + "," +
                                        "	 Acceleration = " +  acceleration.getAmount() + "," +
                                        "	 Inclination = " +  inclination.getAmount() +
 		 		                        " where  TestSessionID = " + testSessionID +
 		 		                        " and    ID = " + ID;
		    			// Perform the update
		                try {
		                    Params.db_statement.executeUpdate(saveStatement);
		                }
		                catch (SQLException ex) {
		    				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		                }
		    		}
		    		else {
		    			// Get the  ID
						try {
							// The key is stored before the insert, so if a later row throws and
							// save() is retried, checkDBRow() decides by whether this ID actually
							// reached the database.
							ID = getID();
							setKeyValueAt(new Integer(ID), rowID, 0);
						} catch (Exception e) {
							throw e;
						}
 		    			saveStatement = " insert into tblTestSessionData" + 
 		                           " (TestSessionID" +
	                                ",    ID" +
 		    		                ",    EngineCoolantTemp" +
	                                ",    VehicleSpeedFromComputer" +
	                                ",    AltitudeFromGPS" +
	                                ",    VehicleSpeedFromGPS" +
	                                ",    InstantaneousCO2Emmissions" +
	                                ",    ExhaustTemperature" +
	                                ",    Acceleration" +
	                                ",    Inclination)" +
    		                          " values (" + testSessionID +
    		                             "," + ID +
    		                             "," + engineCoolantTemp.getAmount() +
    		                             "," + vehicleSpeedFromComputer.getAmount() +
                                         "," + altitudeFromGPS.getAmount() +
                                         "," + vehicleSpeedFromGPS.getAmount() +
                                         "," + instantaneousCO2Emmissions.getAmount() +
                                         "," + exhaustTemperature.getAmount() +
                                         "," + acceleration.getAmount() +
                                         "," + inclination.getAmount() + ")";
                        // Perform the update
                        try {
                            Params.db_statement.executeUpdate(saveStatement);
                        } 
                        catch (SQLException ex) {
        				    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                        }
		    		}
		    	} catch (Exception e) {
		    		throw e;
		    	}
	    	}
	    	// Reached only when every row succeeded; after a failure the list stays intact and
	    	// modified() keeps returning true.
	    	modifiedRows = new Vector<Integer>();
	    }
	    
	    // Returns true if the specified row is in the database
	    private boolean checkDBRow(int rowID) throws Exception {
	    	// A null key returns false without querying; otherwise the row counts as stored only
	    	// when a row with this session and ID is found.
	    	boolean DBrecord = false;
	    	if (getKeyValueAt(rowID, 0) != null) {
	    		int ID = ((Integer)getKeyValueAt(rowID, 0)).intValue();
	    		try {
		    	      String query;
		    	      query = " select 0" +
		    	              " from   tblTestSessionData" + 
		    	              " where  TestSessionID = " + testSessionID +
			                  " and    ID = " + ID;
		    	      resultSet = Params.db_statement.executeQuery(query);
		    	      if (resultSet.next())
		    	    	  DBrecord = true;
		    	      resultSet.close();
	    		} catch (SQLException ex) {
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	    		}
	    	}
			return DBrecord;
		}
	    
	    /**
	     * max(ID) is SQL NULL for a session with no rows, which getInt reads as 0, so the first ID
	     * is 1; with IDs 1 to 7 present it returns 8.
	     */
	    private int getID() throws Exception {
	    	// Get the max ID from the database
    		//           and add 1 to it
	    	int ID = 0;
	    	String query = " select max(ID)" +
	    	               " from   tblTestSessionData" +
	                       " where  TestSessionID = " + testSessionID;
			try {
				ResultSet resultSet = Params.db_statement.executeQuery(query);
				if (resultSet.next()) {
					ID = resultSet.getInt(1);
				}
				resultSet.close();
			} catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
			ID++;
	    	return ID;
	    }
		
	    
		// Returns the number of columns in the table
		public int getColumnCount() {
			return columnNames.length;
		}
		
		// Returns the number of rows in the table
		public int getRowCount() {
			return rows.size();
		}
		
		// Returns the name of the column
		public String getColumnName(int column) {
			// A null heading would be shown as an empty string.
			if (columnNames[column] != null) {
		        return columnNames[column];
			} else {
		    	return "";
			}
		}
		
		// Returns the column class
		public Class getColumnClass(int column) {
			// All eight columns report String because every cell holds formatted text or null.
			if (column == 0) return String.class;
			if (column == 1) return String.class;
			if (column == 2) return String.class;
			if (column == 3) return String.class;
			if (column == 4) return String.class;
			if (column == 5) return String.class;
			if (column == 6) return String.class;
			if (column == 7) return String.class;
			return Object.class;
		}
		
	    // Returns true if the table cell corresponding to the specified row and 
	    // the specified column can be edited
		public boolean isCellEditable(int row, int column) {
			// Every cell reports read-only, so the JTable does not start an editor from mouse or
			// keyboard input on its own.
			return false;
		}
		
        // Returns the key of the specified row of the table
		public Object getKeyValueAt(int aRow, int aColumn) {
		    // Each keys element holds a single Integer or null at index 0.
		    Vector<Object> key = (Vector<Object>)keys.elementAt(aRow);
	    	return key.elementAt(aColumn);
	    }
		
		// Returns the value of the specified row and column of the table
		public Object getValueAt(int aRow, int aColumn) {
			Vector<Object> row = (Vector<Object>)rows.elementAt(aRow);
			return row.elementAt(aColumn);
	    }
		
		// Set the key of the specified row of the table
		public void setKeyValueAt(Object value, int row, int column) {
			Vector<Object> keyRow = (Vector<Object>)keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}

	    // Set the value of the specified row and column of the table
		public void setValueAt(Object value, int row, int column) {
			// Update the modified row list
		    if (modifiedRows.indexOf(new Integer(row)) < 0)
		    	modifiedRows.addElement(new Integer(row));
    		// Format the contents of the cell
			LightAmountField val = new LightAmountField();
		    // The row was recorded as modified before validation, so a rejected value still marks
		    // it. Valid input is replaced by the field's formatted text; invalid input shows the
		    // error and reopens the editor on the same cell without storing anything.
		    try {
            	val.setAmount((String)value);
		        value = val.getText();
		    }
		    catch (Exception ex) {
        		JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        		editCell(row, column);
        		return;
		    }
		    // Update the cell value
			Vector<Object> dataRow = (Vector<Object>)rows.elementAt(row);
			dataRow.setElementAt(value, column);
		    // Repaints only the changed cell; the columns are not rebuilt.
		    fireTableCellUpdated(row, column);
		}
		
        /**
         * True while any row index awaits saving.
         */
        public boolean modified() {
        	if (modifiedRows.isEmpty())
        		return false;
        	else
        		return true;
        }
    }
	
	// --------------------------
	// The load data thread
	// --------------------------
	class LoadDataThread extends Thread {
		/**
		 * Column positions from the heading line; -1 means the heading was absent and that value
		 * loads as 0.
		 */
		private int iCOOL_TEMP = -1;
		private int iVEH_SPEED = -1;
		private int iGPS_ALT = -1;
		private int iGPS_GROUND_SPEED = -1;
		private int iCALCRT_CO2m = -1;
		private int iFLOW_EX_TEMP = -1;
    	private EscapeDialog dialog;
    	private JProgressBar progressBar;
    	private JLabel progressLabel;
    	private File dataFile;
    	/**
    	 * Set false by cancel() from the event thread and checked once per record in the loading
    	 * loop.
    	 */
    	private boolean keepRunning = true;
    	/**
    	 * Derived from the DATE/TIME line in getRecordCount(); stays 0 when no such line exists.
    	 */
    	private int firstDataLine = 0;
    	/**
    	 * Total record count from the first pass, used as the progress divisor.
    	 */
    	private int numberOfLines = 0;
    	/**
    	 * Records read so far in the loading pass; the local of the same name in getRecordCount()
    	 * is a separate counter.
    	 */
    	private int lineCount = 0;
    	/**
    	 * Values from the previous loaded record, used to compute acceleration and inclination as
    	 * differences.
    	 */
    	private float prevVehicleSpeedFromComputer = 0;
    	private float prevVehicleSpeedFromGPS = 0;
    	private float prevAltitudeFromGPS = 0;
    	private float maxEngineCoolantTemp = 0;
    	/**
    	 * Sum and count of coolant readings for the average that sets the cleansing threshold.
    	 */
    	private float totalEngineCoolantTemp = 0;
    	private int numEngineCoolantTemps = 0;
    	/**
    	 * Counts loaded records; it is 0 while the first record is processed and that record is
    	 * inserted with ID 1.
    	 */
    	private int ID = 0;
		
		LoadDataThread(EscapeDialog dialog, JProgressBar progressBar, JLabel progressLabel, File dataFile) {
			super();
			this.dialog = dialog;
			this.progressBar = progressBar;
			this.progressLabel = progressLabel;
			this.dataFile = dataFile;
		}
        
		// Invoke the run method
		public void run() {
    		// The three steps run in order: counting finds the columns loading needs, and
    		// cleansing works on the rows loading inserted.
    		try {
    			init();                    // Initialise
    			loadData();                // Load the data from the specified data file
			    cleanseData();             // Cleanse the data
    			// Disposed here only after cleansing succeeds; on failure loadException disposes
    			// it instead.
    			dialog.dispose();
    		}
    		catch (Exception ex) {
    			// Any failure ends the run; the message is shown from the event thread.
    			loadException(ex.getMessage(), "Loading Data");
    		}
		}

		// Cancel the loading of data
		public void cancel() {
			// Takes effect only in the loading loop; counting and cleansing run to completion.
			keepRunning = false;
		}
		
		// Initialisation routine
		private void init() throws Exception {
			numberOfLines = getRecordCount();
		}
		
		// Display an exception message on the screen
		private void loadException(final String exceptionMessage, final String exceptionTitle) {
	    	// Runs on the event thread because it disposes the dialog and opens a Swing dialog
	    	// from the worker.
	    	EventQueue.invokeLater(new Runnable() {
	    		public void run() {
	    			dialog.dispose();
	        		JOptionPane.showMessageDialog(parentFrame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
	    		}
	    	});
		}
		
		// Display a message on the screen
		private void loadMessage(final String exceptionMessage, final String exceptionTitle) {
	    	// Shows the cleansing summary; unlike loadException it leaves the dialog to run().
	    	EventQueue.invokeLater(new Runnable() {
	    		public void run() {
	        		JOptionPane.showMessageDialog(parentFrame, exceptionMessage, exceptionTitle, JOptionPane.INFORMATION_MESSAGE);
	    		}
	    	});
		}
		
		// Set the percentage of the progress bar completed
		private void setProgress() {
	        // Percent is rounded; e.g. 250 of 1000 lines gives 25 and the text 25%. Both counts
	        // include header lines, so the bar reaches 100 only at the last record.
	        Double progressPct = new Double(Math.round(((double)lineCount / numberOfLines) * 100));
			int progress = progressPct.intValue();
	        progressBar.setValue(progress);
	        progressBar.setString(progress + "%");
	        // The default-locale format adds grouping separators, e.g. 12,345 in English locales.
	        NumberFormat numberFormat = NumberFormat.getInstance();
	        progressLabel.setText("    " + numberFormat.format(lineCount)+ " lines processed [out of " + numberFormat.format(numberOfLines) + "]");
		}
		
		// Set the label of the progress bar panel
		private void setProgressLabel(String label) {
			progressLabel.setText(label);
		}
		
		// Calculates the total number of lines in the data file and locates the data columns
		private int getRecordCount() throws Exception {
	        // This local counter is one-based, since it is incremented before the checks.
	        int lineCount = 0;
	        NumberFormat numberFormat = NumberFormat.getInstance();
	        try {
		        CsvReader testSessionData = new CsvReader(dataFile.getPath());
		        // Empty records are kept in both passes so record numbers line up between this
		        // count and loadData().
		        testSessionData.setSkipEmptyRecords(false);
		        while (testSessionData.readRecord()) {
		        	lineCount++;
		        	// Only the label changes during counting; the bar stays where it is.
		        	if (lineCount % 100 == 0)
			        	setProgressLabel("Preparing to load ... [" + numberFormat.format(lineCount) + "]");
		        	// Check if this is the line prior to the column headings
		        	if (testSessionData.getColumnCount() >= 2 && testSessionData.get(0).equals("DATE") && testSessionData.get(1).equals("TIME")) {
		        		firstDataLine = lineCount + 2;
		        	}
		        	else if (lineCount == firstDataLine - 1) {
		        		// Every heading cell is compared, so a repeated heading leaves its last
		        		// position.
		        		for (int i=0; i < testSessionData.getColumnCount(); i++) {
		        			if (testSessionData.get(i).equals("iCOOL_TEMP"))
		        				iCOOL_TEMP = i;
		        			if (testSessionData.get(i).equals("iVEH_SPEED"))
		        				iVEH_SPEED = i;
		        			if (testSessionData.get(i).equals("iGPS_ALT"))
		        				iGPS_ALT = i;
		        			if (testSessionData.get(i).equals("iGPS_GROUND_SPEED"))
		        				iGPS_GROUND_SPEED = i;
		        			if (testSessionData.get(i).equals("iCALCRT_CO2m"))
		        				iCALCRT_CO2m = i;
		        			if (testSessionData.get(i).equals("iFLOW_EX_TEMP"))
		        				iFLOW_EX_TEMP = i;
		        		}
		        	}
		        }
				testSessionData.close();
	        } catch (FileNotFoundException e) {
	        	throw new Exception("Error opening data file " + dataFile.getName() + "\n" + e.getMessage());
	        } catch (IOException e) {
	        	throw new Exception("Error reading data file " + dataFile.getName() + "\n" + e.getMessage());
	        } catch (Exception e) {
	        	throw new Exception("Error reading data file " + dataFile.getName() + "\n" + e.getMessage());
	        }
	        // Without a DATE/TIME line no headings are scanned and this check fails, as it does
	        // when the CO2 heading is missing.
	        if (iCALCRT_CO2m < 0)
	        	throw new Exception("No instantaneous CO2 emmissions data found");
	        return lineCount;
		}
		
		// Load the data
		private void loadData() throws Exception {
			// Delete old data
			try {
 				// This delete is committed together with the loaded rows, so if the load later
 				// fails, the rollback keeps the session's previous data.
 				String delete = " delete from tblTestSessionData" +
 		 				        " where  TestSessionID = " + testSessionID;
 				Params.db_statement.executeUpdate(delete);
			} catch (SQLException ex) {
	    		   // The rollback's own failure is ignored so the original error is the one
	    		   // reported.
	    		   try {
	    			 Params.db.rollback();
	    		   } catch (SQLException e) { }
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			} catch (Exception ex) {
	    		   try {
   	    			 Params.db.rollback();
   	    		   } catch (SQLException e) { }
				throw ex;   	
			}
	        // Load the data
	        try {
	            CsvReader testSessionData = new CsvReader(dataFile.getPath());
	            testSessionData.setSkipEmptyRecords(false);
	            while (testSessionData.readRecord()) {
	            	// Earlier records are read but skipped, still advancing lineCount below.
	            	if (lineCount >= firstDataLine) {
	                    float engineCoolantTemp = 0;
	                    float vehicleSpeedFromComputer = 0;
	                    float altitudeFromGPS = 0;
	                    float vehicleSpeedFromGPS = 0;
	                    float instantaneousCO2Emmissions = 0;
	                    float exhaustTemperature = 0;
	                    float acceleration = 0;
	                    float inclination = 0;
	                    // Blank flags are SQL literals including their quotes and go into the
	                    // insert as they are; they start as 'T' so a column absent from the file
	                    // counts as blank.
	                    String instantaneousCO2EmmissionsBlank = "'T'";
	                    String vehicleSpeedFromComputerBlank = "'T'";
	                    String vehicleSpeedFromGPSBlank = "'T'";
	                    String altitudeFromGPSBlank = "'T'";
	            		// An empty or null cell loads as 0; text that does not parse as a float
	            		// aborts the load with the cell value in the message. Coolant and exhaust
	            		// temperature have no blank flag, so an empty cell there is stored as
	            		// plain 0.
	            		if (iCOOL_TEMP > -1) {
	            		   try {
	            			   if (testSessionData.get(iCOOL_TEMP) != null && !testSessionData.get(iCOOL_TEMP).equals("")) {
	            			       engineCoolantTemp = (float)Float.parseFloat(testSessionData.get(iCOOL_TEMP));
	                      	   }
	            			   else {
	                      		   engineCoolantTemp = 0;
	            			   }
	                      	} catch (Exception ex) {
	                      		throw new Exception("Invalid engine coolant temperature:" + testSessionData.get(iCOOL_TEMP));
	                      	} 
	            		}
	            		if (iVEH_SPEED > -1) {
	                      	try {
	                      		if (testSessionData.get(iVEH_SPEED) != null && !testSessionData.get(iVEH_SPEED).equals("")) {
	                      			vehicleSpeedFromComputerBlank = "'F'";
	                      			vehicleSpeedFromComputer = (float)Float.parseFloat(testSessionData.get(iVEH_SPEED));
	                      		}
	                      		else {
	                      			vehicleSpeedFromComputerBlank = "'T'";
	                      			vehicleSpeedFromComputer = 0;
	                      		}
	                      	} catch (Exception ex) {
	                      		throw new Exception("Invalid vehicle speed from computer:" + testSessionData.get(iVEH_SPEED));
	                      	}
	            		}
	            		if (iGPS_ALT > -1) {
	                      	try {
	                      		if (testSessionData.get(iGPS_ALT) != null && !testSessionData.get(iGPS_ALT).equals("")) {
	                      			altitudeFromGPSBlank = "'F'";
	                      			altitudeFromGPS = (float)Float.parseFloat(testSessionData.get(iGPS_ALT));
	                      		}
	                      		else {
	                      			altitudeFromGPSBlank = "'T'";
	                      			altitudeFromGPS = 0;
	                      		}
	                      	} catch (Exception ex) {
	                      		throw new Exception("Invalid altitude from GPS:" + testSessionData.get(iGPS_ALT));
	                      	} 
	            		}
	            		if (iGPS_GROUND_SPEED > -1) {
	                      	try {
	                      		if (testSessionData.get(iGPS_GROUND_SPEED) != null && !testSessionData.get(iGPS_GROUND_SPEED).equals("")) {
	                      			vehicleSpeedFromGPSBlank = "'F'";
	                      			vehicleSpeedFromGPS = (float)Float.parseFloat(testSessionData.get(iGPS_GROUND_SPEED));
	                      		}
	                      		else {
	                      			vehicleSpeedFromGPSBlank = "'T'";
	                      			vehicleSpeedFromGPS = 0;
	                      		}
	                      	} catch (Exception ex) {
	                      		throw new Exception("Invalid vehicle speed from GPS:" + testSessionData.get(iGPS_GROUND_SPEED));
	                      	} 
	            		}
	            		if (iCALCRT_CO2m > -1) {
	                      	try {
	                      		if (testSessionData.get(iCALCRT_CO2m) != null && !testSessionData.get(iCALCRT_CO2m).equals("")) {
	                      			instantaneousCO2EmmissionsBlank = "'F'";
	                      			instantaneousCO2Emmissions = (float)Float.parseFloat(testSessionData.get(iCALCRT_CO2m));
	                      		}
	                      		else {
	                      			instantaneousCO2EmmissionsBlank = "'T'";
	                      			instantaneousCO2Emmissions = 0;
	                      		}
	                      	} catch (Exception ex) {
	                      		throw new Exception("Invalid instantaneous CO2 emmissions:" + testSessionData.get(iCALCRT_CO2m));
	                      	} 
	            		}
	            		if (iFLOW_EX_TEMP > -1) {
	                      	try {
	                      		if (testSessionData.get(iFLOW_EX_TEMP) != null && !testSessionData.get(iFLOW_EX_TEMP).equals("")) {
	                      			exhaustTemperature = (float)Float.parseFloat(testSessionData.get(iFLOW_EX_TEMP));
	                      		}
	                      		else {
	                      			exhaustTemperature = 0;
	                      		}
	                      	} catch (Exception ex) {
	                      		throw new Exception("Invalid exhaust temperature:" + testSessionData.get(iFLOW_EX_TEMP));
	                      	} 
	            		}
	    				// Calculations
	    				if (ID > 0) {
	    					// Acceleration
	    					if (vehicleSpeedFromGPSBlank.equals("'T'"))
	    						acceleration = (vehicleSpeedFromComputer - prevVehicleSpeedFromComputer);
	    					else
	    						acceleration = (vehicleSpeedFromGPS - prevVehicleSpeedFromGPS);
	    					// Inclination
	    					if (altitudeFromGPSBlank.equals("'T'"))
	    						inclination = (float).00001;
	    					else
	    						inclination = (altitudeFromGPS - prevAltitudeFromGPS);
	    				}
	    				// ID is still 0 on the first loaded record, leaving its acceleration and
	    				// inclination at 0. From the second on, acceleration is the change in GPS
	    				// speed, or in computer speed when GPS speed is blank (e.g. 40 then 43
	    				// gives 3), and inclination is the altitude change, or 0.00001 when
	    				// altitude is blank.
	    				ID++;
	                    // Floats are concatenated using Java's float formatting; the four Blank
	                    // columns are written only by this insert and are what cleanseData()
	                    // filters on.
	                    String saveStatement = " insert into tblTestSessionData" + 
		                           " (TestSessionID" +
	                                ",    ID" +
		    		                ",    EngineCoolantTemp" +
	                                ",    VehicleSpeedFromComputer" +
	                                ",    AltitudeFromGPS" +
	                                ",    VehicleSpeedFromGPS" +
	                                ",    InstantaneousCO2Emmissions" +
	                                ",    ExhaustTemperature" +
	                                ",    Acceleration" +
	                                ",    Inclination" +
	                                ",    InstantaneousCO2EmmissionsBlank" +
	                                ",    VehicleSpeedFromComputerBlank" +
	                                ",    VehicleSpeedFromGPSBlank" +
	                                ",    AltitudeFromGPSBlank)" +
		                          " values (" + testSessionID +
		    		                 "," + ID +
		                             "," + engineCoolantTemp +
                                     "," + vehicleSpeedFromComputer +
                                     "," + altitudeFromGPS +
                                     "," + vehicleSpeedFromGPS +
                                     "," + instantaneousCO2Emmissions +
                                     "," + exhaustTemperature +
                                     "," + acceleration +
                                     "," + inclination +
                                     "," + instantaneousCO2EmmissionsBlank +
                                     "," + vehicleSpeedFromComputerBlank +
                                     "," + vehicleSpeedFromGPSBlank +
                                     "," + altitudeFromGPSBlank +")";
	                    // Perform the update
		                Params.db_statement.executeUpdate(saveStatement);
		                // Save for the next loop
		                prevVehicleSpeedFromComputer = vehicleSpeedFromComputer;
		                // Previous values update on every record; a blank reading was set to 0, so
		                // the next record's difference is measured from 0.
		                prevVehicleSpeedFromGPS = vehicleSpeedFromGPS;
		                prevAltitudeFromGPS = altitudeFromGPS;
		                
	                    // Check if Engine Coolant Temp is the highest
	                    if (engineCoolantTemp > maxEngineCoolantTemp)
	                    	maxEngineCoolantTemp = engineCoolantTemp;
	                    // Blank coolant cells add 0 and still count toward the average.
	                    totalEngineCoolantTemp = totalEngineCoolantTemp + engineCoolantTemp;
	                    numEngineCoolantTemps++;    
	            	}
	                // Counted for every record, including those before firstDataLine, so it ends
	                // equal to numberOfLines.
	                lineCount++;      
                    setProgress();             // Set the progress bar
                    // Check if the process has been cancelled
        			if (!keepRunning)
        				break;
        			// Requests a one-nanosecond pause per record; an interrupt here ends the load
        			// through the general catch below, with a rollback.
        			sleep(0, 1);
	            }
				testSessionData.close();
				// Also reached after a cancel, committing the rows inserted so far.
				Params.db.commit();
            } catch (FileNotFoundException e) {
	    		   try {
  	    			 Params.db.rollback();
	    		   } catch (SQLException e1) { }
  		           throw new Exception("Error opening data file " + dataFile.getName() + "\n" + e.getMessage());
		        } catch (IOException e) {
	    		   try {
  	    			 Params.db.rollback();
	    		   } catch (SQLException e1) { }
  		           // lineCount + 1 is the failing record's one-based line, e.g. a bad value on the
  		           // tenth record is reported as Line:10.
  		           throw new Exception("Error reading data file " + dataFile.getName() + "\nLine:" + (lineCount + 1) + "\n" + e.getMessage());
		        } catch (SQLException e) {
	    		   try {
   	    			 Params.db.rollback();
	    		   } catch (SQLException e1) { }
		           throw new Exception("Error reading data file " + dataFile.getName() + "\nLine:" + (lineCount + 1) + "\n" + e.getMessage() + " [" + e.getSQLState() + "] Database error code:" + e.getErrorCode());
		        } catch (Exception e) {
	    		   try {
  	    			 Params.db.rollback();
	    		   } catch (SQLException e1) { }
  		           throw new Exception("Error reading data file " + dataFile.getName() + "\nLine:" + (lineCount + 1) + "\n" + e.getMessage());
		        }
		}
		
		// Cleanse the data
		private void cleanseData() throws Exception {
			// Default threshold percentage, used when tblParameters has no row with ID 1.
			float maxEngineCoolantTempPct = (float) 90.0;
			try {
				int numRows = 0;
				int rowsCleansed = 0;
				// Get the maxEngineCoolantTempPct parameter
		        String query = " select MaxEngineCoolantTempPct" +
	                           " from tblParameters" +
		  		               " where  ID = 1";
		        ResultSet resultSet = Params.db_statement.executeQuery(query);
		        if (resultSet.next()) {
		    		maxEngineCoolantTempPct = resultSet.getFloat(1);
		        }
		        resultSet.close();
				// Calculate the minimum acceptable engine coolant temperature
		    	float averageEngineCoolantTemp = (float)totalEngineCoolantTemp/(float)(numEngineCoolantTemps);
		    	// With an average of 85 and the parameter at 90, maxTemp is 76.5, and rows whose
		    	// coolant temperature is above 0 but below 76.5 are counted and deleted below.
		    	float maxTemp = (float)Params.round(averageEngineCoolantTemp * (maxEngineCoolantTempPct/100), 2);
		    	// Get the total number of rows
		        query = " select count(*) from tblTestSessionData" +
 		 		        " where  TestSessionID = " + testSessionID;
		        resultSet = Params.db_statement.executeQuery(query);
		        if (resultSet.next()) {
		        	numRows = resultSet.getInt(1);
		        }
		        resultSet.close();
		        // Get number of rows to be cleansed
		        query = " select count(*) from tblTestSessionData" +
 		 		        " where  TestSessionID = " + testSessionID + 
 		 		        " and    ((EngineCoolantTemp > 0 and EngineCoolantTemp < " + maxTemp + ")" +
 		 		        " or      InstantaneousCO2EmmissionsBlank = 'T'" +
 		 		        " or      (VehicleSpeedFromComputerBlank = 'T' and VehicleSpeedFromGPSBlank = 'T')" +
 		 		        " or      VehicleSpeedFromGPS > 80" +
 		 		        " or      Acceleration > 10" +
 		 		        " or      Acceleration < -10" +
 		 		        " or      Inclination > 2" +
 		 		        " or      Inclination < -2)";
		        // The count and the delete use the same condition, which must stay identical for
		        // the reported count to match what is removed: coolant low but nonzero, CO2 blank,
		        // both speeds blank, GPS speed over 80, or acceleration outside -10 to 10 or
		        // inclination outside -2 to 2.
		        resultSet = Params.db_statement.executeQuery(query);
		        if (resultSet.next()) {
		        	rowsCleansed = resultSet.getInt(1);
		        }
		        resultSet.close();
		        // Percentage of rows cleansed
		        float cleansedPct = (float)Params.round(((float)rowsCleansed/(float)numRows)*100, 2);
		        // Delete the rows
 				String delete = " delete from tblTestSessionData" +
 		 		 		        " where  TestSessionID = " + testSessionID + 
 		 		 		        " and    ((EngineCoolantTemp > 0 and EngineCoolantTemp < " + maxTemp + ")" +
	 		 		            " or      InstantaneousCO2EmmissionsBlank = 'T'" +
 		 		 		        " or      (VehicleSpeedFromComputerBlank = 'T' and VehicleSpeedFromGPSBlank = 'T')" +
 		 		 		        " or      VehicleSpeedFromGPS > 80" +
  		 		                " or      Acceleration > 10" +
  		 		                " or      Acceleration < -10" +
  		 		                " or      Inclination > 2" +
  		 		                " or      Inclination < -2)";
 				// Deletes the rows matching the same condition as the count above.
 				Params.db_statement.executeUpdate(delete);
 				// Commit changes
 				Params.db.commit();
 		        // Queued to the event thread, so it may appear after run() has disposed the
 		        // dialog.
 		        loadMessage(rowsCleansed + " rows cleansed, out of " + numRows + " [" + cleansedPct + "%]", "Data Cleansed");
			} catch (SQLException ex) {
	    		   // The loaded rows were already committed in loadData(), so a rollback here
	    		   // undoes only the cleansing delete.
	    		   try {
	    			 Params.db.rollback();
	    		   } catch (SQLException e) { }
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			} catch (Exception ex) {
	    		   try {
   	    			 Params.db.rollback();
	    		   } catch (SQLException e) { }
				throw ex;   	
			}
		}
	}
}
