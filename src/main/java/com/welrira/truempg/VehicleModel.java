/*
 * Shows vehicle models and their makes in a two-column editable table. A make dropdown filters the
 * rows, and the rows are paged from the database in sets of 50 through Params.db_statement. The
 * inner table model holds three parallel structures for the current page: display rows of make
 * name and model name, keys of model ID and make ID, and the indexes of rows added or edited since
 * the last load or save. The outer panel drives the model through find, add, save and delete, and
 * keeps the paging buttons and label in step with it. Every model change that fires a null table
 * event rebuilds the table's columns, so the panel reapplies column widths, renderers and editors
 * after each one.
 */
package com.welrira.truempg;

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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class VehicleModel extends JPanel {
  private VehicleModelModel vehicleModelModel = new VehicleModelModel();
  private JTable vehicleModelTable = new JTable(vehicleModelModel);
  private JScrollPane vehicleModelTableScrollPane = new JScrollPane(
      vehicleModelTable);
  private JButton navigateBack;
  private JButton navigateForward;
  private JLabel navigateLabel = new JLabel();
  /**
   * Model column used for ordering: 0 orders by make description and 1 by model description.
   * sortDirection is appended to the SQL as the literal text "asc" or "desc".
   */
  private int sortColumn = 0;
  private String sortDirection = "asc";
  private JComboBox vehicleMake = new JComboBox();
  /**
   * Holds the key press being handled by a cell editor's listener, and is reset to null after a
   * Tab has been handled.
   */
  private KeyEvent lastKeyEvent;
  /**
   * Set by the selection listener to the lowest selected row index, or -1 when the selection is
   * empty.
   */
  private int selectedRow = 0;
  /**
   * Parallel to vehicleMakeNames and to the dropdown's items: the same index gives a make's ID and
   * trimmed description. Index 0 is the blank entry with ID 0.
   */
  private Vector<Integer> vehicleMakeIDs = new Vector();
  private Vector<String> vehicleMakeNames = new Vector();

  /**
   * Stacks the filter row, the table and the paging row vertically with 5-pixel gaps. The table is
   * set up through resultsTable before it is added.
   */
  VehicleModel() {
    JPanel filterPanel = setupFilterPanel();
    resultsTable();
    JPanel navigationPanel = setupNavigationPanel();
    Box workBox = Box.createVerticalBox();
    Box filterBox = Box.createHorizontalBox();
    Box detailBox = Box.createHorizontalBox();
    Box navigationBox = Box.createHorizontalBox();
    filterBox.add(filterPanel);
    detailBox.add(vehicleModelTableScrollPane);
    navigationBox.add(navigationPanel);
    workBox.add(filterBox);
    workBox.add(Box.createVerticalStrut(5));
    workBox.add(detailBox);
    workBox.add(Box.createVerticalStrut(5));
    workBox.add(navigationBox);
    this.add(workBox);
  }

  /**
   * Every action event from the make dropdown reruns find, so choosing a make reloads the table
   * from the first page.
   */
  private JPanel setupFilterPanel() {
    this.vehicleMake.setEditable(false);
    this.vehicleMake.setBackground(Color.white);
    this.vehicleMake.setFont(this.vehicleMake.getFont().deriveFont(Font.PLAIN));
    this.vehicleMake.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        VehicleModel.this.find();
      }
    });
    JPanel filterPanel = new JPanel();
    filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    filterPanel.add(new JLabel("Vehicle make:"));
    filterPanel.add(this.vehicleMake);
    return filterPanel;
  }

  private void resultsTable() {
    this.vehicleModelTable.setPreferredScrollableViewportSize(new Dimension(
        500, 390));
    setColumnSizes();
    setColumnCells();
    this.vehicleModelTable.setShowHorizontalLines(false);
    // Only records the selected index here; paging and editing read the selection from the table
    // directly.
    this.vehicleModelTable.getSelectionModel().addListSelectionListener(
        new ListSelectionListener() {
          public void valueChanged(ListSelectionEvent e) {
            VehicleModel.this.selectedRow = ((ListSelectionModel) e
                .getSource()).getMinSelectionIndex();
          }
        });
    JTableHeader th = this.vehicleModelTable.getTableHeader();
    // The view column is converted to a model column, so sorting follows the data column even if
    // the user has dragged columns into another order. Double clicks and clicks outside any column
    // are ignored.
    th.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = VehicleModel.this.vehicleModelTable.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = VehicleModel.this.vehicleModelTable.convertColumnIndexToModel(viewColumn);
        if ((e.getClickCount() != 1) || (column == -1)) {
          return;
        }
        // Clicking the current sort column toggles the direction, and clicking another column
        // starts ascending. For example, with column 0 ascending, a click on column 0 gives
        // descending, and a click on column 1 gives column 1 ascending.
        if (column== VehicleModel.this.sortColumn) {
          if (VehicleModel.this.sortDirection.equals("asc"))
            VehicleModel.this.sortDirection = "desc";
          else
            VehicleModel.this.sortDirection = "asc";
        } else {
          VehicleModel.this.sortDirection = "asc";
        }
        VehicleModel.this.sortColumn = column;
        VehicleModel.this.find();
      }
    });
  }

  /**
   * Both buttons start disabled; find and the button handlers enable them from the model's paging
   * state.
   */
  private JPanel setupNavigationPanel() {
    this.navigateBack = new JButton(Images.backIcon);
    this.navigateForward = new JButton(Images.forwardIcon);
    this.navigateBack.setToolTipText("Previous group of records");
    this.navigateForward.setToolTipText("Next group of records");
    this.navigateBack.setPreferredSize(new Dimension(22, 22));
    this.navigateForward.setPreferredSize(new Dimension(22, 22));
    this.navigateBack.setEnabled(false);
    this.navigateForward.setEnabled(false);
    this.navigateLabel.setFont(this.navigateLabel.getFont().deriveFont(Font.PLAIN));
    this.navigateLabel.setForeground(Color.black);
    // Loads the preceding page, then reapplies column setup because the reload rebuilt the
    // columns, and selects the first row.
    this.navigateBack.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          VehicleModel.this.navigateBack.setCursor(Cursor
              .getPredefinedCursor(Cursor.WAIT_CURSOR));
          VehicleModel.this.vehicleModelModel.previousRecordSet();
          VehicleModel.this.navigateBack.setCursor(Cursor
              .getDefaultCursor());
          VehicleModel.this.setColumnSizes();
          VehicleModel.this.setColumnCells();
          VehicleModel.this.vehicleModelTable.addRowSelectionInterval(0, 0);
          VehicleModel.this.vehicleModelTable.requestFocus();
          // Back is enabled only when the page does not start at record 1, and forward only while
          // more records remain past this page.
          if (VehicleModel.this.vehicleModelModel.getFirstRecordSetRow() == 1)
            VehicleModel.this.navigateBack.setEnabled(false);
          else
            VehicleModel.this.navigateBack.setEnabled(true);
          if (VehicleModel.this.vehicleModelModel.getEndOfRecords())
            VehicleModel.this.navigateForward.setEnabled(false);
          else
            VehicleModel.this.navigateForward.setEnabled(true);
        } catch (Exception e) {
          JOptionPane.showMessageDialog(Params.frame, e.getMessage(),
              "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    // Same flow as the back button, but it loads the following page.
    this.navigateForward.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        try {
          VehicleModel.this.navigateForward.setCursor(Cursor
              .getPredefinedCursor(Cursor.WAIT_CURSOR));
          VehicleModel.this.vehicleModelModel.nextRecordSet();
          VehicleModel.this.navigateForward.setCursor(Cursor
              .getDefaultCursor());
          VehicleModel.this.setColumnSizes();
          VehicleModel.this.setColumnCells();
          VehicleModel.this.vehicleModelTable.addRowSelectionInterval(0, 0);
          VehicleModel.this.vehicleModelTable.requestFocus();
          if (VehicleModel.this.vehicleModelModel.getFirstRecordSetRow() == 1)
            VehicleModel.this.navigateBack.setEnabled(false);
          else
            VehicleModel.this.navigateBack.setEnabled(true);
          if (VehicleModel.this.vehicleModelModel.getEndOfRecords())
            VehicleModel.this.navigateForward.setEnabled(false);
          else
            VehicleModel.this.navigateForward.setEnabled(true);
        } catch (Exception e) {
          JOptionPane.showMessageDialog(Params.frame, e.getMessage(),
              "Error", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    JPanel navLabelPanel = new JPanel();
    navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    navLabelPanel.add(this.navigateLabel);
    JPanel navButtonPanel = new JPanel();
    navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    navButtonPanel.add(this.navigateBack);
    navButtonPanel.add(this.navigateForward);
    JPanel navPanel = new JPanel();
    navPanel.setLayout(new GridLayout(0, 2, 0, 0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);
    return navPanel;
  }

  /**
   * Gives both columns 250 pixels, which together fill the 500-pixel preferred viewport width.
   */
  private void setColumnSizes() {
    TableColumn column = null;
    column = this.vehicleModelTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(250);
    column = this.vehicleModelTable.getColumnModel().getColumn(1);
    column.setPreferredWidth(250);
  }

  /**
   * Installs the header and cell renderers and the editors for both columns. It must run again
   * after any model change that rebuilds the columns, or the column defaults return.
   */
  private void setColumnCells() {
    TableCellRenderer headerRenderer = this.vehicleModelTable
        .getTableHeader().getDefaultRenderer();
    if ((headerRenderer instanceof DefaultTableCellRenderer)) {
      ((DefaultTableCellRenderer) headerRenderer)
          .setToolTipText("Vehicle Models");
      ((DefaultTableCellRenderer) headerRenderer)
          .setHorizontalAlignment(JLabel.CENTER);
    }
    MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Vehicle make");
    renderer.setHorizontalAlignment(JLabel.LEFT);
    this.vehicleModelTable.getColumnModel().getColumn(0).setCellRenderer(
        renderer);
    // The make editor is built from the current vehicleMakeNames each time this method runs, so it
    // offers the makes loaded by getVehicleMakes, including the blank first entry.
    DropdownCellEditor vehicleMakeCellEditor = new DropdownCellEditor(
        this.vehicleMakeNames);
    vehicleMakeCellEditor.getComponent().setFont(
        vehicleMakeCellEditor.getComponent().getFont().deriveFont(11.0F));
    // Tab in the make editor, with or without Shift, is consumed and moves editing to the model
    // column of the selected row.
    vehicleMakeCellEditor.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent ke) {
        VehicleModel.this.lastKeyEvent = ke;
        if ((ke != null) && (ke.getKeyChar() == '\t')) {
          ke.consume();
          if (VehicleModel.this.lastKeyEvent.isShiftDown())
            VehicleModel.this.editCell(VehicleModel.this.vehicleModelTable.getSelectedRow(), 1);
          else
            VehicleModel.this.editCell(VehicleModel.this.vehicleModelTable.getSelectedRow(), 1);
          VehicleModel.this.lastKeyEvent = null;
        }
      }
    });
    this.vehicleModelTable.getColumnModel().getColumn(0).setCellEditor(
        vehicleMakeCellEditor);
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Vehicle model");
    renderer.setHorizontalAlignment(JLabel.LEFT);
    this.vehicleModelTable.getColumnModel().getColumn(1).setCellRenderer(
        renderer);
    // The model column edits through a TextField wrapped in CellEditor, which starts editing on a
    // single click.
    TextField vehicleModel = new TextField();
    vehicleModel.setFont(vehicleModel.getFont().deriveFont(11.0F));
    CellEditor editor = new CellEditor(vehicleModel);
    editor.setClickCountToStart(1);
    // Tab in the model editor, with or without Shift, is consumed and moves editing back to the
    // make column of the selected row.
    editor.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent ke) {
        VehicleModel.this.lastKeyEvent = ke;
        if ((ke != null) && (ke.getKeyChar() == '\t')) {
          ke.consume();
          if (VehicleModel.this.lastKeyEvent.isShiftDown())
            VehicleModel.this.editCell(VehicleModel.this.vehicleModelTable.getSelectedRow(), 0);
          else
            VehicleModel.this.editCell(VehicleModel.this.vehicleModelTable.getSelectedRow(), 0);
          VehicleModel.this.lastKeyEvent = null;
        }
      }
    });
    this.vehicleModelTable.getColumnModel().getColumn(1).setCellEditor(
        editor);
  }

  /**
   * Moves the top-left corner of the row's first cell to the viewport origin, so the row becomes
   * the top visible line as far as scrolling allows.
   */
  private void scrollRowToVisible(int row) {
    JViewport viewport = this.vehicleModelTableScrollPane.getViewport();
    Rectangle rect = this.vehicleModelTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());
    Params.frame.repaint();
  }

  /**
   * The edit is deferred with invokeLater so it runs after the current key or action event has
   * finished. Focus then goes to the editor's own component so typing reaches it.
   */
  private void editCell(int row, int column) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        VehicleModel.this.vehicleModelTable.editCellAt(row, column);
        VehicleModel.this.vehicleModelTable.requestFocus();
        // The column 0 editor is cast to DropdownCellEditor. For other columns the cast requires
        // the installed editor to be a DefaultCellEditor.
        if (column == 0)
          ((DropdownCellEditor) VehicleModel.this.vehicleModelTable.getCellEditor(row, column)).getComponent().requestFocus();
        else
          ((DefaultCellEditor) VehicleModel.this.vehicleModelTable.getCellEditor(row, column)).getComponent().requestFocus();
      }
    });
  }

  /**
   * Rebuilds the dropdown and both make vectors together so their indexes stay aligned. A blank
   * entry with ID 0 goes first, then one entry per tblVehicleMake row in description order.
   */
  private void getVehicleMakes()
      throws Exception {
    this.vehicleMake.removeAllItems();
    this.vehicleMakeIDs.removeAllElements();
    this.vehicleMakeNames.removeAllElements();
    this.vehicleMake.addItem("");
    this.vehicleMakeIDs.addElement(new Integer(0));
    this.vehicleMakeNames.addElement("");
    String query = " select ID,\t Description from\t tblVehicleMake order by Description";
    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);
      while (resultSet.next()) {
        int vehicleMakeID = resultSet.getInt(1);
        String vehicleMakeName = resultSet.getString(2);
        if (vehicleMakeName != null)
          vehicleMakeName = vehicleMakeName.trim();
        this.vehicleMake.addItem(vehicleMakeName);
        this.vehicleMakeIDs.addElement(new Integer(vehicleMakeID));
        this.vehicleMakeNames.addElement(vehicleMakeName);
      }
      resultSet.close();
    } catch (SQLException ex) {
      // An SQLException is rewrapped so the message carries the SQL state and the vendor error
      // code.
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
          + "] Database error code:" + ex.getErrorCode());
    }
    // The dropdown is kept at least 100 pixels wide and 21 high. For example, a preferred width of
    // 80 becomes 100, and 140 stays 140.
    int width = (int) this.vehicleMake.getPreferredSize().getWidth();
    if (width < 100)
      width = 100;
    this.vehicleMake.setPreferredSize(new Dimension(width, 21));
  }

  /**
   * Linear search by name, where the first match wins. The result is 0 when the name is absent,
   * which is the same ID as the blank entry. The argument must not be null, since equals is called
   * on it.
   */
  private int getVehicleMakeID(String vehicleMakeName) {
    int vehicleMakeID = 0;
    for (int i = 0; i < this.vehicleMakeNames.size(); i++) {
      if (vehicleMakeName.equals(this.vehicleMakeNames.elementAt(i))) {
        vehicleMakeID = this.vehicleMakeIDs.elementAt(i).intValue();
        break;
      }
    }
    return vehicleMakeID;
  }

  /**
   * A failure loading makes is shown to the user, and find still runs so the table reflects the
   * current filter.
   */
  public void init() {
    try {
      getVehicleMakes();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
          "Error", JOptionPane.ERROR_MESSAGE);
    }
    find();
  }

  public void clearFilter() {
    // Index 0 is the blank entry, which removes the make filter from the next query.
    this.vehicleMake.setSelectedIndex(0);
  }

  /**
   * Empties the table without touching the database and hides the paging controls.
   */
  public void clear() {
    clearFilter();
    this.vehicleModelModel.clear();
    setColumnSizes();
    setColumnCells();
    this.navigateBack.setVisible(false);
    this.navigateForward.setVisible(false);
    this.navigateLabel.setVisible(false);
  }

  /**
   * Shows a wait cursor on the frame, the panel and the header while the query runs, and restores
   * the default cursor at the end. A query error is shown, and the rest of the method still runs.
   */
  public void find() {
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    this.vehicleModelTable.getTableHeader().setCursor(
        Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      this.vehicleModelModel.executeQuery();
    } catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(),
          "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();
    // An empty result hides the paging controls and reports that nothing matched on the shared
    // status line.
    if (this.vehicleModelModel.getRowCount() < 1) {
      this.vehicleModelModel.clear();
      this.vehicleModelModel.clear();
      setColumnSizes();
      setColumnCells();
      this.navigateBack.setVisible(false);
      this.navigateForward.setVisible(false);
      this.navigateLabel.setVisible(false);
      Params.navigation.setStatus("No matching entries found");
    } else {
      // A load always starts at the first page, so back is disabled, and forward is enabled when
      // more records remain.
      this.vehicleModelTable.addRowSelectionInterval(0, 0);
      this.vehicleModelTable.requestFocus();
      this.navigateBack.setVisible(true);
      this.navigateForward.setVisible(true);
      this.navigateLabel.setVisible(true);
      this.navigateBack.setEnabled(false);
      if (!this.vehicleModelModel.getEndOfRecords())
        this.navigateForward.setEnabled(true);
    }
    Params.frame.setCursor(Cursor.getDefaultCursor());
    setCursor(Cursor.getDefaultCursor());
    this.vehicleModelTable.getTableHeader().setCursor(
        Cursor.getDefaultCursor());
  }

  public void add() {
    // Stops any edit in progress so its value is stored before rows shift. Once editing stops,
    // getCellEditor returns null, so at most one of the two checks acts.
    if (this.vehicleModelTable.isEditing()) {
      if ((this.vehicleModelTable.getCellEditor() instanceof DropdownCellEditor))
        ((DropdownCellEditor) this.vehicleModelTable.getCellEditor())
            .stopCellEditing();
      if ((this.vehicleModelTable.getCellEditor() instanceof DefaultCellEditor)) {
        ((DefaultCellEditor) this.vehicleModelTable.getCellEditor())
            .stopCellEditing();
      }
    }
    // The new row goes just below the selected row, or at the top when nothing is selected. For
    // example, with row 4 selected, the row is inserted at 5.
    int rowId = 0;
    if (this.vehicleModelTable.getSelectedRowCount() > 0) {
      rowId = this.vehicleModelTable.getSelectedRow();
      rowId++;
    }
    this.vehicleModelModel.addRow(rowId);
    setColumnSizes();
    setColumnCells();
    this.vehicleModelTable.addRowSelectionInterval(rowId,
        rowId);
    scrollRowToVisible(rowId);
    // Starts editing the make column of the new row, since make is checked first on save.
    editCell(rowId, 0);
  }

  public void save()
      throws Exception {
    // Stops any edit in progress so the value being typed reaches the model before it is written.
    if (this.vehicleModelTable.isEditing()) {
      if ((this.vehicleModelTable.getCellEditor() instanceof DropdownCellEditor))
        ((DropdownCellEditor) this.vehicleModelTable.getCellEditor())
            .stopCellEditing();
      if ((this.vehicleModelTable.getCellEditor() instanceof DefaultCellEditor)) {
        ((DefaultCellEditor) this.vehicleModelTable.getCellEditor())
            .stopCellEditing();
      }
    }
    try {
      // Errors from the model, validation messages included, propagate to the caller. Column setup
      // is then reapplied only after a successful save.
      this.vehicleModelModel.save();
    } catch (Exception e) {
      throw e;
    }
    setColumnSizes();
    setColumnCells();
  }

  public void delete()
      throws Exception {
    if (this.vehicleModelTable.isEditing()) {
      if ((this.vehicleModelTable.getCellEditor() instanceof DropdownCellEditor))
        ((DropdownCellEditor) this.vehicleModelTable.getCellEditor())
            .stopCellEditing();
      if ((this.vehicleModelTable.getCellEditor() instanceof DefaultCellEditor)) {
        ((DefaultCellEditor) this.vehicleModelTable.getCellEditor())
            .stopCellEditing();
      }
    }
    // Rows are deleted from the last selected index to the first, so each deletion leaves the
    // indexes still to be processed unchanged. For example, with rows [2, 5] selected, row 5 is
    // deleted and then row 2.
    int rowId = 0;
    if (this.vehicleModelTable.getSelectedRowCount() > 0) {
      rowId = this.vehicleModelTable.getSelectedRow();
      // The indexes are captured before the loop because the loop clears and replaces the table
      // selection.
      int[] selectRows = this.vehicleModelTable.getSelectedRows();
      for (int i = this.vehicleModelTable.getSelectedRowCount() - 1; i >= 0; i--) {
        rowId = selectRows[i];
        try {
          // A failure stops the loop, and rows already deleted stay deleted.
          this.vehicleModelModel.deleteRow(rowId);
        } catch (Exception e) {
          throw e;
        }
        // After each deletion the selection moves to the row above the deleted one, or to row 0
        // when the top row was deleted.
        if (this.vehicleModelModel.getRowCount() > 0) {
          this.vehicleModelTable.clearSelection();
          if (rowId == 0)
            this.vehicleModelTable.addRowSelectionInterval(0, 0);
          else
            this.vehicleModelTable.addRowSelectionInterval(rowId - 1,
                rowId - 1);
        }
      }
    } else {
      throw new Exception("No Row Selected");
    }
  }

  /**
   * True while any row has been added or edited since the last page load, clear or successful
   * save.
   */
  public boolean modified() {
    return this.vehicleModelModel.modified();
  }

  /**
   * Each row holds make name and model name, and each key holds model ID and make ID at the same
   * index. New rows carry null keys until they are saved. firstRecordSetRow is the 1-based
   * position of the page's first record in the query result, lastRecordSetRow is the number of
   * records up to the end of the page, and numCurrentSetRows is the size of the page.
   */
  class VehicleModelModel extends AbstractTableModel {
    String query;
    String countQuery;
    ResultSet resultSet;
    /**
     * The array order defines model columns 0 and 1, which sortColumn, the renderers and the
     * editors all rely on.
     */
    String[] columnNames = { "Vehicle Make", "Vehicle Model" };
    Vector<Vector<Object>> rows = new Vector();
    Vector<Vector<Object>> keys = new Vector();
    /**
     * Indexes into rows of entries added or edited; each index appears at most once and must be
     * shifted whenever rows are inserted or removed.
     */
    Vector<Integer> modifiedRows = new Vector();
    boolean endOfRecords = false;
    int firstRecordSetRow = 1;
    int lastRecordSetRow = 0;
    int numRecords = 0;
    int numCurrentSetRows = 0;
    /**
     * Page size: the most rows one page load reads.
     */
    int numRecordSetRows = 50;

    public VehicleModelModel() {
    }

    /**
     * Builds the page query and a matching count query; the left join keeps models with no make,
     * which then show a null make. With a make of ID 7 selected and sortColumn 1 descending, the
     * query ends with "where tblVehicleModel.VehicleMakeID = 7 order by
     * tblVehicleModel.Description desc".
     */
    public void executeQuery()
        throws Exception {
      String whereClause = null;
      this.query = " select tblVehicleModel.ID,        tblVehicleModel.Description,        tblVehicleMake.ID,        tblVehicleMake.Description from   tblVehicleModel left join tblVehicleMake on\t tblVehicleMake.ID = tblVehicleModel.VehicleMakeID";
      this.countQuery = " select count(*) from   tblVehicleModel left join tblVehicleMake on     tblVehicleMake.ID = tblVehicleModel.VehicleMakeID";
      if (VehicleModel.this.vehicleMake.getSelectedIndex() > 0) {
        if (whereClause == null) {
          whereClause = " where\t tblVehicleModel.VehicleMakeID = " + VehicleModel.this.getVehicleMakeID((String) VehicleModel.this.vehicleMake.getSelectedItem());
        }
        else {
          whereClause = whereClause + " and    tblVehicleModel.VehicleMakeID = " + VehicleModel.this.getVehicleMakeID((String) VehicleModel.this.vehicleMake.getSelectedItem());
        }
      }
      if (whereClause != null) {
        this.query = (this.query + whereClause);
        this.countQuery = (this.countQuery + whereClause);
      }
      if (VehicleModel.this.sortColumn == 0) {
        this.query = (this.query + " order by tblVehicleMake.Description " + VehicleModel.this.sortDirection);
      }
      if (VehicleModel.this.sortColumn == 1) {
        this.query = (this.query + " order by tblVehicleModel.Description " + VehicleModel.this.sortDirection);
      }
      // A failed count is shown but does not stop the load; numRecords then keeps its previous
      // value.
      try {
        getNumRecords();
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(Params.frame,
            ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      // Resets paging to before the first record so nextRecordSet reads the first page.
      this.firstRecordSetRow = 1;
      this.lastRecordSetRow = 0;
      this.endOfRecords = false;
      try {
        nextRecordSet();
      } catch (Exception e) {
        throw e;
      }
    }

    /**
     * Stores the single count value in numRecords. If the query returns no row, the previous value
     * is kept.
     */
    public void getNumRecords()
        throws Exception {
      try {
        this.resultSet = Params.db_statement.executeQuery(this.countQuery);
        if (this.resultSet.next()) {
          this.numRecords = this.resultSet.getInt(1);
        }
        this.resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
            + "] Database error code:" + ex.getErrorCode());
      }
    }

    /**
     * Does nothing when no records remain or when Params.navigation.saveModifications() returns
     * false. Otherwise it reruns the whole query and steps forward through the result to the next
     * page.
     */
    public void nextRecordSet()
        throws Exception {
      if (this.endOfRecords) {
        return;
      }
      if (!Params.navigation.saveModifications()) {
        return;
      }
      this.rows = new Vector();
      this.keys = new Vector();
      this.modifiedRows = new Vector();
      try {
        this.resultSet = Params.db_statement.executeQuery(this.query);
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
            + "] Database error code:" + ex.getErrorCode());
      }
      // skip the rows already shown in earlier record sets
      if (this.lastRecordSetRow > 0) {
        // For example, after a first page where lastRecordSetRow is 50, this loop advances 50
        // times and leaves firstRecordSetRow at 51. loadRecordSet then reads records 51 to 100 and
        // raises lastRecordSetRow to 100.
        this.firstRecordSetRow = 1;
        while (this.firstRecordSetRow <= this.lastRecordSetRow) {
          this.resultSet.next();
          this.firstRecordSetRow += 1;
        }
      }
      try {
        loadRecordSet();
      } catch (Exception e) {
        throw e;
      }
      this.resultSet.close();
    }

    /**
     * Does nothing on the first page or when Params.navigation.saveModifications() returns false.
     * Otherwise it reruns the query and skips to the start of the preceding page.
     */
    public void previousRecordSet()
        throws Exception {
      if (this.firstRecordSetRow == 1) {
        return;
      }
      if (!Params.navigation.saveModifications()) {
        return;
      }
      this.rows = new Vector();
      this.keys = new Vector();
      this.modifiedRows = new Vector();
      try {
        this.resultSet = Params.db_statement.executeQuery(this.query);
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
            + "] Database error code:" + ex.getErrorCode());
      }
      // skip forward to the start of the preceding record set
      if (this.firstRecordSetRow > 1) {
        this.endOfRecords = false;
        this.firstRecordSetRow = 1;
        // The skip count is lastRecordSetRow minus the current page size minus one full page. For
        // example, when showing records 101 to 120, the count is 120 - (20 + 50) = 50, so
        // firstRecordSetRow becomes 51 and records 51 to 100 load.
        while (this.firstRecordSetRow <= this.lastRecordSetRow - (this.numCurrentSetRows + this.numRecordSetRows)) {
          this.resultSet.next();
          this.firstRecordSetRow += 1;
        }

        // Rewinds lastRecordSetRow to the record just before the page about to load; in the
        // example it becomes 50 and then 100 after loading.
        this.lastRecordSetRow -= this.numCurrentSetRows + this.numRecordSetRows;
      }
      try {
        loadRecordSet();
      } catch (Exception e) {
        throw e;
      }
      this.resultSet.close();
    }

    /**
     * Appends up to one page of records to rows and keys, trimming both names. A model without a
     * make gets a null make name and a make ID of 0 from getInt.
     */
    private void loadRecordSet()
        throws Exception {
      this.numCurrentSetRows = 0;
      // Reads at most numRecordSetRows (50) rows. endOfRecords is set when next() fails, also on
      // the read after a full set.
      for (int row = 0; row < this.numRecordSetRows; row++) {
        if (!this.resultSet.next()) {
          this.endOfRecords = true;
          break;
        }
        int vehicleModelID = this.resultSet.getInt(1);
        String vehicleModelName = this.resultSet.getString(2);
        int vehicleMakeID = this.resultSet.getInt(3);
        String vehicleMakeName = this.resultSet.getString(4);
        if (vehicleModelName != null)
          vehicleModelName = vehicleModelName.trim();
        if (vehicleMakeName != null)
          vehicleMakeName = vehicleMakeName.trim();
        Vector<Object> newRow = new Vector();
        newRow.addElement(vehicleMakeName);
        newRow.addElement(vehicleModelName);
        this.rows.addElement(newRow);
        Vector<Object> newKey = new Vector();
        newKey.addElement(new Integer(vehicleModelID));
        newKey.addElement(new Integer(vehicleMakeID));
        this.keys.addElement(newKey);
        this.numCurrentSetRows += 1;
        this.lastRecordSetRow += 1;
      }
      if (!this.endOfRecords && !this.resultSet.next())
        this.endOfRecords = true;
      try {
        // A null event makes JTable treat the whole model as changed. That clears the selection
        // and, with auto-created columns, rebuilds the columns, which is why callers reapply
        // sizes, renderers and editors.
        fireTableChanged(null);
      } catch (Exception e) {
      }
      // For example, the second page of a 130-record result shows "Records 51 to 100 [of 130]".
      VehicleModel.this.navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
    }

    /**
     * Empties the three row structures but leaves the paging counters unchanged.
     */
    public void clear() {
      this.rows = new Vector();
      this.keys = new Vector();
      this.modifiedRows = new Vector();
      try {
        fireTableChanged(null);
      } catch (Exception e) {
      }
    }

    public void addRow(int rowId) {
      // Modified indexes at or after the insertion point move down one place so they still name
      // the same rows. For example, with [3, 6] and an insert at 5, the list becomes [3, 7], and 5
      // is added below.
      for (int i = 0; i < this.modifiedRows.size(); i++) {
        int row = this.modifiedRows.elementAt(i).intValue();
        if (row >= rowId)
          this.modifiedRows.setElementAt(new Integer(row + 1), i);
      }
      Vector<Object> newRow = new Vector();
      newRow.addElement(null);
      newRow.addElement(null);
      this.rows.insertElementAt(newRow, rowId);
      Vector<Object> newKey = new Vector();
      // Null keys mark the row as not yet in the database, so checkDBRow returns false and save
      // inserts it.
      newKey.addElement(null);
      newKey.addElement(null);
      this.keys.insertElementAt(newKey, rowId);
      if (this.modifiedRows.indexOf(new Integer(rowId)) < 0)
        this.modifiedRows.addElement(new Integer(rowId));
      try {
        fireTableChanged(null);
      } catch (Exception e) {
      }
    }

    public void deleteRow(int rowId)
        throws Exception {
      try {
        // Only a row that exists in tblVehicleModel is checked and deleted in the database; an
        // unsaved row is simply dropped from the table.
        if (checkDBRow(rowId)) {
          int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
          String name = (String) getValueAt(rowId, 1);
          if (name != null)
            name = name.trim();
          boolean assigned = false;
          String query = " select 0 from   tblVehicleDerivative where  VehicleModelID = " + ID;
          try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);
            if (resultSet.next()) {
              assigned = true;
            }
            resultSet.close();
          } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
          }
          // Deletion is refused while any vehicle derivative or test session still refers to this
          // model ID.
          if (assigned) {
            throw new Exception("Vehicle model '" + name + "' has been assigned to one or more vehicle derivative");
          }
          assigned = false;
          query = " select 0 from   tblTestSession where  VehicleModelID = " + ID;
          try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);
            if (resultSet.next()) {
              assigned = true;
            }
            resultSet.close();
          } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
          }
          if (assigned) {
            throw new Exception("Vehicle model '" + name + "' has been assigned to one or more test session(s)");
          }
          String delete = " delete from tblVehicleModel where  ID = " + ID;
          try {
            Params.db_statement.executeUpdate(delete);
            // Both counters shrink with the deleted database row so later page arithmetic counts
            // from the shortened result.
            this.lastRecordSetRow--;
            this.numCurrentSetRows--;
          } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
          }
        }
      } catch (Exception e) {
        throw e;
      }
      if (this.modifiedRows.indexOf(new Integer(rowId)) >= 0) {
        // Passing an Integer object selects Vector.remove(Object), so this removes the value rowId
        // and not the element at position rowId.
        this.modifiedRows.remove(new Integer(rowId));
      }
      // Higher modified indexes shift up one place. For example, with [2, 5, 8] and row 5 deleted,
      // the list becomes [2, 7].
      for (int i = 0; i < this.modifiedRows.size(); i++) {
        int row = this.modifiedRows.elementAt(i).intValue();
        if (row > rowId) {
          this.modifiedRows.setElementAt(new Integer(row - 1), i);
        }
      }
      this.rows.removeElementAt(rowId);
      this.keys.removeElementAt(rowId);
      // A row-deletion event leaves the table's columns in place, unlike the null event used
      // elsewhere.
      fireTableRowsDeleted(rowId, rowId);
    }

    /**
     * Writes every modified row in list order: an update for rows found in the database and an
     * insert otherwise. The first invalid row or failed statement stops the loop; rows already
     * written stay written, and the modified list is kept whole.
     */
    public void save()
        throws Exception {
      String saveStatement = "";
      for (int row = 0; row < this.modifiedRows.size(); row++) {
        int rowId = this.modifiedRows.elementAt(row).intValue();
        if ((getValueAt(rowId, 0) == null)
            || (((String) getValueAt(rowId, 0)).equals("")))
          throw new Exception("Select a vehicle make");
        if ((getValueAt(rowId, 1) == null)
            || (((String) getValueAt(rowId, 1)).equals("")))
          throw new Exception("Enter a vehicle model");
        // The make ID comes from key column 1, which setValueAt fills whenever the make column is
        // set.
        int vehicleMakeID = ((Integer) getKeyValueAt(rowId, 1)).intValue();
        String name = (String) getValueAt(rowId, 1);
        if (name != null)
          name = "'" + StringManager.SQLStringFormat(name.trim()) + "'";
        int ID = 0;
        try {
          if (checkDBRow(rowId)) {
            ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
            saveStatement = " update tblVehicleModel set    VehicleMakeID = "
                + vehicleMakeID
                + ","
                + "\t Description = "
                + name
                + " where\t ID = " + ID;
            try {
              Params.db_statement.executeUpdate(saveStatement);
            } catch (SQLException ex) {
              throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                  + "] Database error code:" + ex.getErrorCode());
            }
          } else {
            try {
              // The generated ID is stored in the row's key before the insert, so later saves and
              // deletes treat the row as a database row.
              ID = (int) IDGenerator.getID("tblVehicleModel", "ID");
              setKeyValueAt(new Integer(ID), rowId, 0);
            } catch (Exception e) {
              throw e;
            }
            saveStatement = " insert into tblVehicleModel   (ID,    VehicleMakeID,    Description) values ("
                + ID
                + ","
                + vehicleMakeID
                + ","
                + name
                + ")";
            try {
              Params.db_statement.executeUpdate(saveStatement);
            } catch (SQLException ex) {
              throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                  + "] Database error code:" + ex.getErrorCode());
            }
          }
        } catch (Exception e) {
          throw e;
        }
      }
      // Reached only when every modified row was written.
      this.modifiedRows = new Vector();
    }

    /**
     * A null model ID means a new row and returns false without a query. Otherwise the result
     * depends on whether that ID still exists in tblVehicleModel, so a row deleted elsewhere would
     * be inserted again on save.
     */
    private boolean checkDBRow(int rowId)
        throws Exception {
      boolean DBrecord = false;
      if (getKeyValueAt(rowId, 0) != null) {
        int ID = ((Integer) getKeyValueAt(rowId, 0))
            .intValue();
        try {
          String query = " select 0 from   tblVehicleModel where  ID = "
              + ID;
          this.resultSet = Params.db_statement.executeQuery(query);
          if (this.resultSet.next()) {
            DBrecord = true;
          }
          this.resultSet.close();
        } catch (SQLException ex) {
          throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
              + "] Database error code:" + ex.getErrorCode());
        }
      }
      return DBrecord;
    }

    public int getFirstRecordSetRow() {
      return this.firstRecordSetRow;
    }

    public int getLastRecordSetRow() {
      return this.lastRecordSetRow;
    }

    public int getNumCurrentSetRows() {
      return this.numCurrentSetRows;
    }

    /**
     * Returns the total from the count query, not the page size.
     */
    public int getNumRecordSetRows() {
      return this.numRecords;
    }

    public boolean getEndOfRecords() {
      return this.endOfRecords;
    }

    public int getColumnCount() {
      return this.columnNames.length;
    }

    public int getRowCount() {
      return this.rows.size();
    }

    public String getColumnName(int column) {
      if (this.columnNames[column] != null) {
        return this.columnNames[column];
      }
      return "";
    }

    public Class getColumnClass(int column) {
      if (column == 0)
        return String.class;
      if (column == 1)
        return String.class;
      return Object.class;
    }

    /**
     * Every cell is editable; the column editors decide what can be entered.
     */
    public boolean isCellEditable(int row, int column) {
      return true;
    }

    public Object getValueAt(int aRow, int aColumn) {
      Vector<Object> row = this.rows.elementAt(aRow);
      return row.elementAt(aColumn);
    }

    public Object getKeyValueAt(int aRow, int aColumn) {
      Vector<Object> key = this.keys.elementAt(aRow);
      return key.elementAt(aColumn);
    }

    /**
     * Records the row as modified once, stores the value and repaints that cell. Setting the make
     * column also looks up the make ID and keeps it in key column 1.
     */
    public void setValueAt(Object value, int row, int column) {
      if (this.modifiedRows.indexOf(new Integer(row)) < 0) {
        this.modifiedRows.addElement(new Integer(row));
      }
      Vector<Object> dataRow = this.rows.elementAt(row);
      dataRow.setElementAt(value, column);
      fireTableCellUpdated(row, column);
      if (column == 0) {
        int vehicleMakeID = 0;
        // A null or unknown make name stores ID 0. For example, a name at index 3 of
        // vehicleMakeNames stores vehicleMakeIDs[3].
        if (getValueAt(row, 0) != null)
          vehicleMakeID = VehicleModel.this.getVehicleMakeID((String) getValueAt(row, 0));
        setKeyValueAt(new Integer(vehicleMakeID), row,
            1);
      }
    }

    /**
     * Changes only the hidden key. It does not mark the row modified or fire a table event.
     */
    public void setKeyValueAt(Object value, int row, int column) {
      Vector<Object> keyRow = this.keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    public boolean modified() {
      if (this.modifiedRows.isEmpty())
        return false;
      return true;
    }
  }
}
