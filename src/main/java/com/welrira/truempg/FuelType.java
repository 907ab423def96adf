/*
 * Shows the rows of tblFuelType in an editable, sortable JTable that loads 50 records per page and
 * writes edits back with generated SQL. The panel's public methods init, find, add, save, delete
 * and modified drive the inner FuelTypeModel. The model re-runs the query for every page move,
 * keeps the visible rows alongside a parallel list of ID keys, and records the indices of edited
 * or added rows until save writes them as updates or inserts. Because the model announces each
 * reload as a whole-table change, the panel re-applies column widths, renderers and editors after
 * those calls. Header clicks change the shared sort column and direction, then call find, which
 * restarts from the first page.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.DropdownCellEditor;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridLayout;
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

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Lays out the table above a navigation row holding a record-range label and back/forward buttons;
 * the buttons start disabled and are enabled only by find and the two navigation handlers.
 */
class FuelType extends JPanel {

  /**
   * Choices for the third column, indexed by the integer stored in ElectricalEnergyType: 0 shows a
   * blank, 1 Petrol and 2 Diesel. loadRecordSet indexes this array to show a label, and save
   * searches it to turn the label back into a code.
   */
  public static final String[] electricalEnergyTypes = {"", "Petrol", "Diesel" };

  /**
   * Named codes matching positions in electricalEnergyTypes.
   */
  public static final int electricalEnergyType_PETROL  = 1; 
  public static final int electricalEnergyType_DIESEL  = 2; 
  
  private FuelTypeModel  fuelTypeModel      = new FuelTypeModel();
  private JTable         fuelTypeTable      = new JTable(fuelTypeModel);
  /**
   * scrollRowToVisible moves this pane's viewport to bring a row into view.
   */
  private JScrollPane    fuelTypeTableScrollPane = new JScrollPane(fuelTypeTable); 
  private JButton        navigateBack; 
  private JButton        navigateForward; 
  private JLabel         navigateLabel = new JLabel();
  /**
   * Model column index that executeQuery turns into the order by column; 0 sorts by Description.
   */
  private int            sortColumn = 0;
  /**
   * Appended verbatim to the order by clause; the header listener only ever sets it to asc or
   * desc.
   */
  private String         sortDirection = "asc";
  /**
   * Set by each editor's key listener to the key just pressed, and cleared once a Tab has been
   * handled.
   */
  private KeyEvent       lastKeyEvent;

  /**
   * Builds the table and navigation row but loads no data; init or find must be called to fill the
   * table.
   */
  FuelType() {
    
    // initialise visual components 
    resultsTable();

    // create the navigation panel
    JPanel navigationPanel = setupNavigationPanel();
  
    // add components to panels
    Box workBox = Box.createVerticalBox();
    Box detailBox = Box.createHorizontalBox();
    Box navigationBox = Box.createHorizontalBox();
    detailBox.add(fuelTypeTableScrollPane);
    navigationBox.add(navigationPanel);
    workBox.add(Box.createVerticalStrut(30));
    workBox.add(detailBox);
    workBox.add(Box.createVerticalStrut(5));
    workBox.add(navigationBox);
    add(workBox);
  }

  private void resultsTable () {
    // setColumnSizes and setColumnCells need only the model's three columns, which exist even
    // while there are no rows.
    fuelTypeTable.setPreferredScrollableViewportSize(new Dimension(450, 370));
    setColumnSizes();
    setColumnCells();

    // other table attributes
    fuelTypeTable.setShowHorizontalLines(false);

    // enable column sorting by clicking the header
    JTableHeader th = fuelTypeTable.getTableHeader(); 
    th.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = fuelTypeTable.getColumnModel(); 
        // getColumnIndexAtX gives -1 for a click past the last column, and the conversion keeps
        // that -1; converting also ties the sort to the model column if columns are dragged into a
        // new order.
        int viewColumn = columnModel.getColumnIndexAtX(e.getX()); 
        int column = fuelTypeTable.convertColumnIndexToModel(viewColumn); 
        if(e.getClickCount() == 1 && column != -1) { 

          // Clicking the current sort column flips its direction; clicking another column sorts it
          // ascending. Example: with Fuel Type ascending, clicking Fuel Type gives descending,
          // then clicking Fuel Density gives FuelDensity ascending.
          if (column == sortColumn) {
//          reverse direction
            if (sortDirection.equals("asc")) {
              sortDirection = "desc";
            } 
            else {
              sortDirection = "asc";
            }
          }
          else {
            sortDirection = "asc";
          }
          sortColumn = column;

          // refresh the table
          find();
        } 
      }
    });
  }

  private JPanel setupNavigationPanel () {
    
    // create navigation buttons
    navigateBack    = new JButton(Images.backIcon); 
    navigateForward = new JButton(Images.forwardIcon); 
    navigateBack.setToolTipText("Previous group of records");
    navigateForward.setToolTipText("Next group of records");
    navigateBack.setPreferredSize(new Dimension(22, 22));
    navigateForward.setPreferredSize(new Dimension(22, 22));
    navigateBack.setEnabled(false);
    navigateForward.setEnabled(false);
    navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
    navigateLabel.setForeground(Color.black);

    // add action listeners to buttons

    // moves to the previous record set
    navigateBack.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent ae) {
        try {
          // The model call can return without reloading when Params.navigation.saveModifications()
          // reports false, so the button states below are recomputed from the model rather than
          // assumed.
          navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          fuelTypeModel.previousRecordSet();
          navigateBack.setCursor(Cursor.getDefaultCursor());
          // A reload is announced as a whole-table change, which makes the JTable rebuild its
          // columns and clear its selection, so widths, editors and the first-row selection are
          // applied again.
          setColumnSizes();
          setColumnCells();
          fuelTypeTable.addRowSelectionInterval(0,0);
          fuelTypeTable.requestFocus();
          // Back is usable unless the page starts at record 1; forward is usable unless the model
          // found no record after this page.
          if (fuelTypeModel.getFirstRecordSetRow() == 1) {
            navigateBack.setEnabled(false);
          }
          else {
            navigateBack.setEnabled(true);
          }
          if (fuelTypeModel.getEndOfRecords()) {
            navigateForward.setEnabled(false);
          } else {
            navigateForward.setEnabled(true);
          }
        }
        catch (Exception e) {
          JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    // moves to the next record set
    navigateForward.addActionListener(new ActionListener() {
      public void actionPerformed (ActionEvent ae) {
        try {
          navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // Same sequence as the back button, moving one page forward.
          fuelTypeModel.nextRecordSet();
          navigateForward.setCursor(Cursor.getDefaultCursor());
          setColumnSizes();
          setColumnCells();
          fuelTypeTable.addRowSelectionInterval(0,0);
          fuelTypeTable.requestFocus();
          if (fuelTypeModel.getFirstRecordSetRow() == 1) {
            navigateBack.setEnabled(false);
          }
          else {
            navigateBack.setEnabled(true);
          }
          if (fuelTypeModel.getEndOfRecords()) {
            navigateForward.setEnabled(false);
          } else {
            navigateForward.setEnabled(true);
          }
        }
        catch (Exception e) {
          JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    // setup navigation panel
    JPanel navLabelPanel = new JPanel();
    navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    navLabelPanel.add(navigateLabel);
    JPanel navButtonPanel = new JPanel();
    navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    navButtonPanel.add(navigateBack);
    navButtonPanel.add(navigateForward);
    JPanel navPanel = new JPanel();
    // Two equal cells: the record-range label on the left and the buttons on the right.
    navPanel.setLayout(new GridLayout(0,2,0,0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);
    return(navPanel);
  }

  /**
   * Preferred widths for model columns 0 to 2. This is called after each whole-table change,
   * because the table then creates fresh columns at default widths.
   */
  private void setColumnSizes() {
    TableColumn  column = null;
    column = fuelTypeTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(250);
    column = fuelTypeTable.getColumnModel().getColumn(1);
    column.setPreferredWidth(100);
    column = fuelTypeTable.getColumnModel().getColumn(2);
    column.setPreferredWidth(100);
  }

  /**
   * Installs a fresh renderer and editor on each of the three columns. The Tab listeners chain
   * editing along the same row in the order Fuel Type, Fuel Density, Electrical Energy and back to
   * Fuel Type, with Shift+Tab going the other way.
   */
  private void setColumnCells() {
    // column header renderer
    TableCellRenderer headerRenderer = fuelTypeTable.getTableHeader().getDefaultRenderer();
    // The tooltip and centring are applied only when the header's default renderer is a
    // DefaultTableCellRenderer.
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Fuel Types");
      ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER); 
    }
    MyDefaultCellRenderer renderer;
    TextField  fuelType_cellTextField;
    CellEditor fuelType_cellTextFieldEditor;
    renderer = new MyDefaultCellRenderer ();
    renderer.setToolTipText("Fuel type");
    renderer.setHorizontalAlignment(SwingConstants.LEFT);
    fuelTypeTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
    fuelType_cellTextField = new TextField();
    fuelType_cellTextField.setFont(fuelType_cellTextField.getFont().deriveFont(11.0f));
    fuelType_cellTextFieldEditor = new CellEditor(fuelType_cellTextField);
    // One click starts editing instead of a double click.
    fuelType_cellTextFieldEditor.setClickCountToStart(1);
    fuelType_cellTextFieldEditor.addKeyListener(new KeyAdapter() {
      public void keyPressed (KeyEvent ke) {
        lastKeyEvent = ke;
        // Consuming the Tab stops the table's own Tab handling, so editCell alone picks the next
        // cell: from Fuel Type, Tab goes to Fuel Density and Shift+Tab to Electrical Energy.
        if (ke != null && ke.getKeyChar() == '\t') {
          ke.consume();
          if (lastKeyEvent.isShiftDown()) {
            editCell(fuelTypeTable.getSelectedRow(), 2);
          } else {
            editCell(fuelTypeTable.getSelectedRow(), 1);
          }
          lastKeyEvent = null;
        }
      }
    });
    fuelTypeTable.getColumnModel().getColumn(0).setCellEditor(fuelType_cellTextFieldEditor);
    renderer = new MyDefaultCellRenderer ();
    renderer.setToolTipText("Fuel density");
    renderer.setHorizontalAlignment(SwingConstants.RIGHT);
    fuelTypeTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    // setValueAt re-parses whatever this editor returns and keeps the old cell value if the text
    // does not parse as an amount.
    AmountField fuelDensity_cellTextField = new AmountField();
    fuelDensity_cellTextField.setFont(fuelDensity_cellTextField.getFont().deriveFont(11.0f));
    CellEditor fuelDensity_cellTextFieldEditor = new CellEditor(fuelDensity_cellTextField);
    fuelDensity_cellTextFieldEditor.setClickCountToStart(1);
    fuelDensity_cellTextFieldEditor.addKeyListener(new KeyAdapter() {
      public void keyPressed (KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null && ke.getKeyChar() == '\t') {
          ke.consume();
          if (lastKeyEvent.isShiftDown()) {
            editCell(fuelTypeTable.getSelectedRow(), 0);
          } else {
            editCell(fuelTypeTable.getSelectedRow(), 2);
          }
          lastKeyEvent = null;
        }
      }
    });
    fuelTypeTable.getColumnModel().getColumn(1).setCellEditor(fuelDensity_cellTextFieldEditor);
    renderer = new MyDefaultCellRenderer ();
    renderer.setToolTipText("Electrical energy type");
    renderer.setHorizontalAlignment(SwingConstants.CENTER);
    fuelTypeTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
    // Offers the same labels as electricalEnergyTypes, so save can find the chosen label's index.
    DropdownCellEditor electricalEnergyTypeCellEditor = new DropdownCellEditor(electricalEnergyTypes);
    electricalEnergyTypeCellEditor.getComponent().setFont(electricalEnergyTypeCellEditor.getComponent().getFont().deriveFont(11.0f));
    electricalEnergyTypeCellEditor.addKeyListener(new KeyAdapter() {
      public void keyPressed (KeyEvent ke) {
        lastKeyEvent = ke;
        if (ke != null && ke.getKeyChar() == '\t') {
          ke.consume();
          if (lastKeyEvent.isShiftDown()) {
            editCell(fuelTypeTable.getSelectedRow(), 1);
          } else {
            editCell(fuelTypeTable.getSelectedRow(), 0);
          }
          lastKeyEvent = null;
        }
      }
    });
    fuelTypeTable.getColumnModel().getColumn(2).setCellEditor(electricalEnergyTypeCellEditor);

  }
  
  // set the current view of a table to display a requested row
  private void scrollRowToVisible (int row) {
    // getCellRect with spacing included gives the row's top-left corner in table coordinates;
    // moving the viewport there puts that row at the top of the visible area.
    JViewport viewport = fuelTypeTableScrollPane.getViewport();
    Rectangle rect = fuelTypeTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
    Params.frame.repaint();
  }

  /**
   * Deferred with invokeLater so the edit starts after the current key event or table rebuild has
   * finished. Column 2's editor is cast to DropdownCellEditor and the other columns' editors to
   * DefaultCellEditor, to reach the component that must get keyboard focus.
   */
  private void editCell (final int row, final int column) {
    EventQueue.invokeLater(new Runnable() { 
      public void run() { 
        fuelTypeTable.editCellAt(row, column);
        fuelTypeTable.requestFocus();
        if (column == 2) {
          ((DropdownCellEditor)fuelTypeTable.getCellEditor(row, column)).getComponent().requestFocus();
        } else {
          ((DefaultCellEditor)fuelTypeTable.getCellEditor(row, column)).getComponent().requestFocus();
        }
      }
    }); 
  }

  // initialise and populate the table
  public void init () {
    // Loads the first page using the current sort settings, which start as Fuel Type ascending.
    find();
  }

  // clear the screen
  public void clear () {
    // Empties the model without touching the database, and hides the navigation controls until a
    // find returns rows.
    fuelTypeModel.clear();
    setColumnSizes();
    setColumnCells();
    navigateBack.setVisible(false);
    navigateForward.setVisible(false);
    navigateLabel.setVisible(false);
  }

  public void find () {
    // The wait cursor is set on the frame, this panel and the header, and reset at the end whether
    // or not the query succeeded.
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    fuelTypeTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // refresh the scroll pane, button and label
    try {
      // A failed query is reported and the method carries on, so the table shows whatever the
      // model holds; with no rows this falls into the empty branch below.
      fuelTypeModel.executeQuery();      
    }
    catch (Exception e) { 
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();
    // With no rows, the navigation controls are hidden and the status line gives the reason.
    if (fuelTypeModel.getRowCount() < 1) {
      fuelTypeModel.clear();
      fuelTypeModel.clear();
      setColumnSizes();
      setColumnCells();
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
      Params.navigation.setStatus("No matching entries found");
    } else {
      // Fresh results always start at the first page, so back is disabled; forward is enabled when
      // the model saw a record past this page.
      fuelTypeTable.addRowSelectionInterval(0,0);
      fuelTypeTable.requestFocus();
      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);
      navigateBack.setEnabled(false);
      if (!fuelTypeModel.getEndOfRecords()) {
        navigateForward.setEnabled(true);
      }
    }
    Params.frame.setCursor(Cursor.getDefaultCursor());
    this.setCursor(Cursor.getDefaultCursor());
    fuelTypeTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
  }

  // add a new blank row to the table
  public void add () {
    // A cell still being edited is committed first, so its text reaches the model before rows
    // shift.
    if (fuelTypeTable.isEditing()) { 
      if (fuelTypeTable.getCellEditor() instanceof DropdownCellEditor) {
        ((DropdownCellEditor)fuelTypeTable.getCellEditor()).stopCellEditing();
      }
      if (fuelTypeTable.getCellEditor() instanceof DefaultCellEditor) {
        ((DefaultCellEditor)fuelTypeTable.getCellEditor()).stopCellEditing();
      }
    }    
    // The blank row goes just below the selected row, or at the top when nothing is selected: with
    // row 4 selected it is inserted at index 5.
    int rowId = 0;
    if (fuelTypeTable.getSelectedRowCount() > 0) {
      rowId = fuelTypeTable.getSelectedRow();
      rowId++;
    }
    fuelTypeModel.addRow(rowId);
    setColumnSizes();
    setColumnCells();
    fuelTypeTable.addRowSelectionInterval(rowId,rowId);
    scrollRowToVisible(rowId);
    // editCell defers the edit, so it starts after the table has been rebuilt and scrolled.
    editCell(rowId, 0);
  }

  // save new and updated records of table
  public void save () throws Exception {
    // Committing the open editor first makes its pending value part of the saved rows.
    if (fuelTypeTable.isEditing()) { 
      if (fuelTypeTable.getCellEditor() instanceof DropdownCellEditor) {
        ((DropdownCellEditor)fuelTypeTable.getCellEditor()).stopCellEditing();
      }
      if (fuelTypeTable.getCellEditor() instanceof DefaultCellEditor) {
        ((DefaultCellEditor)fuelTypeTable.getCellEditor()).stopCellEditing();
      }
    }    
    try {
      fuelTypeModel.save();      
    }
    catch (Exception e) { 
      throw e;
    }
    setColumnSizes();
    setColumnCells();
  }

  // delete selected rows from table
  public void delete () throws Exception {
    if (fuelTypeTable.isEditing()) { 
      if (fuelTypeTable.getCellEditor() instanceof DropdownCellEditor) {
        ((DropdownCellEditor)fuelTypeTable.getCellEditor()).stopCellEditing();
      }
      if (fuelTypeTable.getCellEditor() instanceof DefaultCellEditor) {
        ((DefaultCellEditor)fuelTypeTable.getCellEditor()).stopCellEditing();
      }
    }    
    // Rows are removed from the highest selected index down, so deleting one row never shifts the
    // indices still waiting in selectRows. Example: with rows 2 and 5 selected, row 5 goes first,
    // then row 2.
    int rowId = 0;
    if (fuelTypeTable.getSelectedRowCount() > 0) {
      rowId = fuelTypeTable.getSelectedRow();
      int[] selectRows = fuelTypeTable.getSelectedRows();
      // The loop start is read once, before clearSelection inside the loop changes the selection.
      for (int i = fuelTypeTable.getSelectedRowCount() - 1; i >= 0; i--) {
        rowId = selectRows[i];
        try {
          // A row in use by a test session makes deleteRow throw; the exception leaves this
          // method, and any higher-index rows already deleted stay deleted.
          fuelTypeModel.deleteRow(rowId);      
        }
        catch (Exception e) { 
          throw e;
        }
        // After each removal, the selection moves to the row before the deleted one, or to row 0
        // if the first row was deleted.
        if (fuelTypeModel.getRowCount() > 0) {
          fuelTypeTable.clearSelection();
          if (rowId == 0) {
            fuelTypeTable.addRowSelectionInterval(0,0);
          } 
          else {
            fuelTypeTable.addRowSelectionInterval(rowId-1,rowId-1);
          }
        }
      }      
    } else {
      throw new Exception("No Row Selected");
    }
  }

  // have any updates been made
  public boolean modified() {
    // True while the model holds any added or edited row not yet saved.
    return fuelTypeModel.modified();
  }

// data model copes with caching result sets and modified rows based on ID fields

  class FuelTypeModel extends AbstractTableModel {
    /**
     * Rebuilt by executeQuery and re-run from the start on every page move.
     */
    String query, countQuery;
    /**
     * Shared by getNumRecords, the page loaders and checkDBRow, each of which opens it on
     * Params.db_statement.
     */
    ResultSet resultSet;
    String[] columnNames = {"Fuel Type","Fuel Density", "Electrical Energy"};
    /**
     * One entry per visible row, holding the Description, the formatted density text and the
     * energy-type label.
     */
    Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    /**
     * Parallel to rows: each entry holds the row's ID, or null for a row added but not yet
     * inserted. addRow and deleteRow change both lists at the same index.
     */
    Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
    /**
     * Indices into rows that save must write; they are shifted when rows are inserted or deleted
     * ahead of them.
     */
    Vector<Integer> modifiedRows = new Vector<Integer>();
    boolean endOfRecords = false;
    /**
     * 1-based positions, within the full ordered result, of the first and last records on the
     * current page; lastRecordSetRow is 0 before anything is loaded.
     */
    int firstRecordSetRow = 1;
    int lastRecordSetRow = 0;
    /**
     * Total from countQuery, shown as the "of" figure in the record-range label.
     */
    int numRecords = 0;
    /**
     * Rows loaded into the current page, at most numRecordSetRows, which is the page size of 50.
     */
    int numCurrentSetRows = 0;
    int numRecordSetRows = 50;

    public FuelTypeModel () {
    }

    // (re-)build the query to get the recordset
    public void executeQuery () throws Exception {
      // ID comes first, then the three columns in the table's order, because loadRecordSet reads
      // them by position.
      query =   " select ID,"
              + "        Description,"
              + "        FuelDensity,"
              + "        ElectricalEnergyType"
              + " from   tblFuelType";

      countQuery =   " select count(*)"
                   + " from   tblFuelType";

      // add the sort order
      if (sortColumn == 0) {
        query += " order by Description " + sortDirection;
      }
      if (sortColumn == 1) {
        query += " order by FuelDensity " + sortDirection;
      }
      if (sortColumn == 2) {
        query += " order by ElectricalEnergyType " + sortDirection;
      }
      try {
        // A failed count is reported but does not stop the page load.
        getNumRecords();
      }
      catch (Exception ex) {
        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }

      // reset position fields 
      firstRecordSetRow = 1;
      lastRecordSetRow  = 0;
      endOfRecords = false;

      // get the recordSet
      try {
        nextRecordSet();
      }
      catch (Exception e) {
        throw e;
      }
    }

    // determine the number of records returned by the query
    public void getNumRecords () throws Exception {
      try {
        resultSet = Params.db_statement.executeQuery(countQuery);
        // numRecords keeps its earlier value if the count returns no row.
        if (resultSet.next()) {
          numRecords = resultSet.getInt(1);
        }
        resultSet.close();
      }
      catch (SQLException ex) {
        // SQL errors are rethrown as plain exceptions whose message carries the SQL state and the
        // vendor error code.
        throw new Exception(ex.getMessage() + " [" + 
          ex.getSQLState() + "] " + "Database error code:" + 
          ex.getErrorCode());
      }
    }   

    // fetches the next record set
    public void nextRecordSet () throws Exception {
      // if we are at the end of the records then return
      if (endOfRecords) return;

      // autosave checking and saving
      if (!Params.navigation.saveModifications()) return;

      // build new table (cleared previous first)
      rows = new Vector<Vector<Object>>();
      // The previous page's rows, keys and pending-edit indices are discarded before loading.
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();

      // get data from database into rows
      try {
        // The query runs again from the first record, so the records already shown have to be
        // skipped.
        resultSet = Params.db_statement.executeQuery(query);
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + 
          ex.getSQLState() + "] " + "Database error code:" + 
          ex.getErrorCode());
      }
     // With records 1 to 50 on show, lastRecordSetRow is 50, so 50 rows are skipped and
     // firstRecordSetRow ends at 51; the load then fills records 51 to 100.
     if (lastRecordSetRow > 0) {
        firstRecordSetRow = 1;
        while (firstRecordSetRow <= lastRecordSetRow) {
          resultSet.next();
          firstRecordSetRow++;
        }
      }
      // load table data 
      try {
        loadRecordSet();
      }
      catch (Exception e) {
        throw e;
      }
      // Closed here rather than in loadRecordSet, because loading reads rows from it.
      resultSet.close();
    }

    // fetches the previous record set
    public void previousRecordSet () throws Exception {
      // if we are at the start of the records then return
      if (firstRecordSetRow == 1) return;

      // autosave checking and saving
      if (!Params.navigation.saveModifications()) return;

      // build new table (cleared previous first)
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();

      // get data from database into rows
      try {
        resultSet = Params.db_statement.executeQuery(query);
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + 
          ex.getSQLState() + "] " + "Database error code:" + 
          ex.getErrorCode());
      }
      // Going back moves the window by the current page's size plus one full page. Example:
      // showing 101 to 120 of 120, lastRecordSetRow is 120 and numCurrentSetRows is 20, so 120 -
      // 70 = 50 rows are skipped. firstRecordSetRow becomes 51, lastRecordSetRow becomes 50, and
      // the load shows 51 to 100.
      if (firstRecordSetRow > 1) {
        // A page before the current one always has records after it, so the end flag is cleared.
        endOfRecords = false;
        firstRecordSetRow = 1;
        while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)) {
          resultSet.next();
          firstRecordSetRow++;
        }
        // lastRecordSetRow is set to the last record before the page about to load; loadRecordSet
        // adds one per row read.
        lastRecordSetRow -= numCurrentSetRows + numRecordSetRows;
      }   

      // load data
      try {
        loadRecordSet();
      }
      catch (Exception e) {
        throw e;
      }
      resultSet.close();
    }

    // load the next group of rows from the result set into the table
    private void loadRecordSet() throws Exception {
      // One formatter is reused for every row to turn the stored float into the text the density
      // column shows.
      LightAmountField fuelDensity = new LightAmountField();
      numCurrentSetRows = 0;
      for (int row = 0; row < numRecordSetRows; row++) {
        // Running out of rows before the page is full marks the end of the records.
        if (!resultSet.next()) {
          endOfRecords = true;
          break;
        }
        int ID = resultSet.getInt(1);
        String name = resultSet.getString(2);
        fuelDensity.setAmount(resultSet.getFloat(3));
        int electricalEnergyType = resultSet.getInt(4);
        if (name != null) {
          name = name.trim();
        }
        Vector<Object> newRow = new Vector<Object>();
        newRow.addElement(name);
        newRow.addElement(fuelDensity.getText());
        // The stored integer code indexes the label list, so 1 displays Petrol.
        newRow.addElement(electricalEnergyTypes[electricalEnergyType]);
        rows.addElement(newRow);
        Vector<Object> newKey = new Vector<Object>();
        newKey.addElement(new Integer(ID));
        keys.addElement(newKey);
        numCurrentSetRows++;
        // lastRecordSetRow counts on from the position set by the caller, so it ends at the
        // 1-based position of this page's last record.
        lastRecordSetRow++;
      }
      // After a full page, one more row is read to see whether another page exists; with exactly
      // 50 records this sets the end flag, so forward is disabled. The extra row is not kept,
      // since every page move re-runs the query.
      if (!endOfRecords && !resultSet.next()) {
        endOfRecords = true;
      }
      try {
        // A null event makes JTable treat the whole model as changed and recreate its columns,
        // which is why callers re-apply column sizes and cells.
        fireTableChanged(null); // notify everyone that we have a new table.
      }
      catch (Exception e) {}
      // Example label: Records 51 to 100 [of 120].
      navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
    }

    // clear table
    public void clear () {
      // Empties the page and pending edits without changing the position fields or the database.
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      try {
        fireTableChanged(null); // notify everyone that we have a new table.
      }
      catch (Exception e) {}
    }

    // add a new row
    public void addRow (int rowId) {
      // update any modified rows indexes
      for (int i=0;i<modifiedRows.size();i++) {
        // Pending indices at or after the insert point move down one: with rows 3 and 7 pending,
        // inserting at 3 makes them 4 and 8 before 3 itself is added for the new row.
        int row = ((Integer)modifiedRows.elementAt(i)).intValue();
        if (row >= rowId) modifiedRows.setElementAt(new Integer(row+1),i);
      }
      // A new row has three null cells and a null key, so save treats it as an insert.
      Vector<Object> newRow = new Vector<Object>();
      newRow.addElement(null);
      newRow.addElement(null);
      newRow.addElement(null);
      rows.insertElementAt(newRow, rowId);
      Vector<Object> newKey = new Vector<Object>();
      newKey.addElement(null);
      keys.insertElementAt(newKey, rowId);
      if (modifiedRows.indexOf(new Integer(rowId)) < 0) {
        modifiedRows.addElement(new Integer(rowId)); 
      }
      try {
        fireTableChanged(null); // notify everyone that we have a new table.
      }
      catch (Exception e) {}
    }

    // delete a row
    public void deleteRow (int rowId) throws Exception { 
      try {
        // Only rows whose ID exists in tblFuelType touch the database; a row not yet inserted is
        // just removed from the lists below.
        if (checkDBRow(rowId)) {
          // check that this isn't being referenced
          int ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
          String name = (String)getValueAt(rowId, 0);
          if (name != null) {
            name = name.trim();
          }
          // has the fuel type been assigned to a test session ?
          boolean assigned = false;
          // Any tblTestSession row with this FuelTypeID blocks the delete; the exception names the
          // fuel type and leaves the row in place.
          String query =   " select 0"
                         + " from   tblTestSession"
                         + " where  FuelTypeID" + " = " + ID;
          try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);
            if (resultSet.next()) {
              assigned = true;
            } 
            resultSet.close();
          } 
          catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + 
              ex.getSQLState() + "] " + "Database error code:" + 
              ex.getErrorCode());
          }  
          if (assigned) {
            throw new Exception("Fuel type '" + name + "' has been assigned to one or more test session(s)");
          }
          String delete =   " delete from tblFuelType"
                          + " where  ID = " + ID;
          try {
            Params.db_statement.executeUpdate(delete);
            // The position counters drop only after a database delete, keeping the record range in
            // line with what the query now returns.
            lastRecordSetRow--;
            numCurrentSetRows--;
          }
          catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + 
              ex.getSQLState() + "] " + "Database error code:" + 
              ex.getErrorCode());
          }
        } 
      }
      catch (Exception e) { 
        throw e;
      }

      // update any modified rows indexes
      if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {
        modifiedRows.remove(new Integer(rowId));
      }
      for (int i=0;i<modifiedRows.size();i++) {
        int row = ((Integer)modifiedRows.elementAt(i)).intValue();
        if (row > rowId) modifiedRows.setElementAt(new Integer(row-1),i);
      }
      rows.removeElementAt(rowId);
      keys.removeElementAt(rowId);
      // A row-level event leaves the table's columns intact, so delete does not need to re-apply
      // column settings.
      fireTableRowsDeleted(rowId, rowId);
    }

    // save added and updated records
    public void save () throws Exception {
      String saveStatement = "";
      LightAmountField fuelDensity = new LightAmountField();
      // Pending rows are validated and written in the order they were recorded; an empty Fuel Type
      // stops the save, and the rows before it have already been written.
      for (int row=0;row<modifiedRows.size();row++) {
        int rowId = ((Integer)modifiedRows.elementAt(row)).intValue();
        if ((String)getValueAt(rowId,0) == null || ((String)getValueAt(rowId,0)).equals("")) {
          throw new Exception("Enter an fuel type");        
        }
        String name = (String)getValueAt(rowId,0);
        try {
          // A density that will not parse is ignored, and the field's initial value is written
          // instead.
          fuelDensity.setAmount((String)getValueAt(rowId,1));
        }
        catch (Exception ex) {
          fuelDensity = new LightAmountField();
        }
        String electricalEnergyTypeName = (String)getValueAt(rowId,2);
        if (name != null) {
          // Trimmed, passed through StringManager.SQLStringFormat and wrapped in single quotes for
          // the SQL text.
          name = "'" + StringManager.SQLStringFormat(name.trim()) + "'";
        }
        int electricalEnergyType = 0;
        // The label is mapped back to its index; a blank, null or unmatched label stores 0.
        for (int i=0;i<electricalEnergyTypes.length;i++) {
          if (electricalEnergyTypes[i].equals(electricalEnergyTypeName)) {
            electricalEnergyType = i;
            break;
          }
        }
        int ID = 0;
        try { 
          // A row whose ID is found in tblFuelType is updated; a null key, or an ID no longer in
          // the table, leads to an insert with a newly generated ID.
          if (checkDBRow(rowId)) {
            ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
            saveStatement =   " update tblFuelType"
                            + " set    Description" + " = " + name + ","
                            + "        FuelDensity" + " = " + fuelDensity.getAmount() + ","
                            + "        ElectricalEnergyType" + " = " + electricalEnergyType
                            + " where"
                            + "\t ID = " + ID;
            try {
              Params.db_statement.executeUpdate(saveStatement);
            }
            catch (SQLException ex) {
              throw new Exception(ex.getMessage() + " [" + 
                ex.getSQLState() + "] " + "Database error code:" + 
                ex.getErrorCode());
            }
          } else {
            // need a new ID
            try {
              // The new ID is stored in the key list before the insert, so after a successful
              // insert the row counts as a database row for later updates and deletes.
              ID = (int)IDGenerator.getID("tblFuelType","ID");
              setKeyValueAt(new Integer(ID),rowId, 0);
            } 
            catch (Exception e) { 
              throw e;
            }
            saveStatement =    " insert into tblFuelType"
                               + "   (ID,"
                               + "    Description,"
                               + "    FuelDensity,"
                               + "    ElectricalEnergyType)"
                               + " values (" + ID + "," + name + "," + fuelDensity.getAmount() + "," + electricalEnergyType + ")";
            try {
              Params.db_statement.executeUpdate(saveStatement);
            }
            catch (SQLException ex) {
              throw new Exception(ex.getMessage() + " [" + 
                ex.getSQLState() + "] " + "Database error code:" + 
                ex.getErrorCode());
            }
          }
        }
        catch (Exception e) { 
          throw e;
        }
      }
      // Pending indices are cleared only after every row is written. If any row fails, they all
      // stay pending, including rows already written, and a later save updates those because their
      // keys are now known.
      modifiedRows = new Vector<Integer>();
    }

    // determine whether the current row exists in the database table (based on whether
    // the row contains key values)
    private boolean checkDBRow (int rowId) throws Exception {
      boolean DBrecord = false;
      // A null key means the row was added in this session and never inserted, so no query is run.
      if (getKeyValueAt(rowId, 0) != null) {
        // get key fields
        int ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();
        // check database
        try {
          String query =   " select 0"
                         + " from   tblFuelType"
                         + " where  ID" + " = " + ID;
          // Reuses the model's shared result set field.
          resultSet = Params.db_statement.executeQuery(query);
          if (resultSet.next()) {
            DBrecord = true;
          } 
          resultSet.close();
        } 
        catch (SQLException ex) {
          throw new Exception(ex.getMessage() + " [" + 
            ex.getSQLState() + "] " + "Database error code:" + 
            ex.getErrorCode());
        }  
      }
      return(DBrecord);
    }

    // table model methods

    public int getFirstRecordSetRow() {
      return(firstRecordSetRow);
    }

    public int getLastRecordSetRow() {
      return(lastRecordSetRow);
    }

    public int getNumCurrentSetRows() {
      return(numCurrentSetRows);
    }

    public int getNumRecordSetRows() {
      // Returns the total record count from countQuery, not the page size.
      return(numRecords);
    }

    public boolean getEndOfRecords() {
      return(endOfRecords);
    }

    public int getColumnCount() {
      return columnNames.length;
    }

    public int getRowCount() {
      return rows.size();
    }

    public String getColumnName (int column) {
      if (columnNames[column] != null) {
        return columnNames[column];
      } else {
        return "";
      }
    }

    /**
     * Every column holds text: density is kept as formatted text and the energy type as its label.
     */
    public Class getColumnClass (int column) {
      if (column == 0) {
        return String.class;
      }
      if (column == 1) {
        return String.class;
      }
      if (column == 2) {
        return String.class;
      }
      return Object.class;
    }

    public boolean isCellEditable (int row, int column) {
      // All cells are editable, including those of new rows.
      return true;
    }

    public Object getValueAt (int aRow, int aColumn) {
      Vector<Object> row = (Vector<Object>)rows.elementAt(aRow);
      return row.elementAt(aColumn);
    }

    public Object getKeyValueAt (int aRow, int aColumn) {
      // Column 0 is the only key column and holds the ID.
      Vector<Object> key = (Vector<Object>)keys.elementAt(aRow);
      return key.elementAt(aColumn);
    }

    public void setValueAt (Object value, int row, int column) {
      // The row is recorded as pending before the value is checked, so a density that fails to
      // parse leaves the cell unchanged while the row stays pending.
      if (modifiedRows.indexOf(new Integer(row)) < 0) {
        modifiedRows.addElement(new Integer(row)); 
      }
      if (column == 1) {
        LightAmountField fuelDensity = new LightAmountField();
        try {
          fuelDensity.setAmount((String)value);
          // The typed density is replaced by the formatter's own text, matching how loaded
          // densities look.
          value = fuelDensity.getText();
        }
        catch (Exception ex) {
          return;
        }
      }
      Vector<Object> dataRow = (Vector<Object>)rows.elementAt(row);
      dataRow.setElementAt(value, column);
      fireTableCellUpdated(row,column); 
    }

    public void setKeyValueAt (Object value, int row, int column) {
      // Changes only the key list and fires no table event, since keys are not displayed.
      Vector<Object> keyRow = (Vector<Object>)keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    // determines if there have been any modifications to this dataset
    public boolean modified () {
      if (modifiedRows.isEmpty()) {
        return false;
      } else {
        return true;
      }
    }
  }
}
