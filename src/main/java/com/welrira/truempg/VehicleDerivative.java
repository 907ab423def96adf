/*
 * Shows vehicle derivatives from the database in a paged, sortable and editable three-column
 * table, filtered by vehicle make and model combo boxes. init() fills the combos and their
 * parallel name and ID vectors, then find() asks the inner model to build SQL from the filters and
 * sort state, count the matches and load the first 50-row page. Cell edits pass through the
 * model's setValueAt, which records modified row indices and maps names to IDs. add, save and
 * delete first stop any active edit; save and delete then write to tblVehicleDerivative through
 * Params.db_statement. Every full reload rebuilds the table's columns, so widths, renderers and
 * editors are reapplied after it.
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
import java.awt.FlowLayout;
import java.awt.Font;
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
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The panel owns the JTable, its inner model, the filter combo boxes and the paging controls. The
 * outer methods handle Swing wiring, while VehicleDerivativeModel holds the rows and issues SQL.
 * The model reads the outer sortColumn, sortDirection, combo selections and lookup vectors
 * directly.
 */
class VehicleDerivative extends JPanel {

    /**
     * Created at field initialisation so it exists before the constructor builds the table around
     * it; as an inner class, each instance is tied to this panel.
     */
    private VehicleDerivativeModel vehicleDerivativeModel = new VehicleDerivativeModel();
    private JTable vehicleDerivativeTable;
    private JScrollPane vehicleDerivativeTableScrollPane;
    private JButton navigateBack;
    private JButton navigateForward;
    private JLabel navigateLabel = new JLabel();

    /**
     * Model column index used for ORDER BY in executeQuery: 0 make, 1 model, 2 derivative
     * description. The table starts sorted by make, ascending.
     */
    private int sortColumn = 0;
    /**
     * Holds either "asc" or "desc" and is appended verbatim to the ORDER BY clause; header clicks
     * flip it.
     */
    private String sortDirection = "asc";

    /**
     * Filter combos; each action event from either one reruns find(). Index 0 is the blank entry
     * added by getVehicleMakes and getVehicleModels and means no filter.
     */
    private JComboBox vehicleMake = new JComboBox();
    private JComboBox vehicleModel = new JComboBox();

    /**
     * Shared by all three cell editor key listeners; holds the key event being handled and is
     * reset to null after a tab has moved editing.
     */
    private KeyEvent lastKeyEvent;

    /**
     * Tracks the table selection through the listener installed in resultsTable.
     */
    private int selectedRow = 0;

    /**
     * Parallel to the vehicleMake combo items: entry i of the IDs, the names and the combo all
     * describe the same make, with index 0 being the blank entry with ID 0. The names vector also
     * feeds the make column's dropdown editor.
     */
    private Vector<Integer> vehicleMakeIDs = new Vector<Integer>();
    private Vector<String> vehicleMakeNames = new Vector<String>();
    /**
     * Same parallel layout as the make vectors, for models; the model column's dropdown editor is
     * built from vehicleModelNames.
     */
    private Vector<Integer> vehicleModelIDs = new Vector<Integer>();
    private Vector<String> vehicleModelNames = new Vector<String>();

    /**
     * Builds the filter row, the table and the navigation row and stacks them vertically with
     * 5-pixel gaps; no data is loaded until init() is called.
     */
    VehicleDerivative() {
        // Display vehicle derivatives in a scrollable table.
        vehicleDerivativeTable = new JTable(vehicleDerivativeModel);
        // Kept in a field because scrollRowToVisible moves this scroll pane's viewport.
        vehicleDerivativeTableScrollPane = new JScrollPane(vehicleDerivativeTable);

        JPanel filterPanel = setupFilterPanel();
        // Must run after the table exists, since it sizes the columns and installs listeners on
        // the table and its header.
        resultsTable();
        JPanel navigationPanel = setupNavigationPanel();

        Box workBox = Box.createVerticalBox();
        Box filterBox = Box.createHorizontalBox();
        Box detailBox = Box.createHorizontalBox();
        Box navigationBox = Box.createHorizontalBox();

        filterBox.add(filterPanel);
        detailBox.add(vehicleDerivativeTableScrollPane);
        navigationBox.add(navigationPanel);

        workBox.add(filterBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(detailBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(navigationBox);

        add(workBox);
    }

    /**
     * Configures both filter combos as read-only with plain fonts and returns a left-aligned row
     * holding them and their labels. Any action event from either combo, such as a selection
     * change, triggers a fresh query through find().
     */
    private JPanel setupFilterPanel() {

        vehicleMake.setEditable(false);
        vehicleMake.setBackground(java.awt.Color.white);
        vehicleMake.setFont(vehicleMake.getFont().deriveFont(Font.PLAIN));
        // Requerying on each action means the view returns to the first page of matches whenever a
        // filter changes.
        vehicleMake.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                find();
            }
        });

        vehicleModel.setEditable(false);
        vehicleModel.setBackground(java.awt.Color.white);
        vehicleModel.setFont(vehicleModel.getFont().deriveFont(Font.PLAIN));
        vehicleModel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                find();
            }
        });

        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        filterPanel.add(new JLabel("Vehicle make:"));
        filterPanel.add(vehicleMake);
        filterPanel.add(new JLabel("    Model:"));
        filterPanel.add(vehicleModel);

        return filterPanel;
    }

    /**
     * Sets the viewport to 750 by 390 pixels, which fits three 250-pixel columns exactly, applies
     * widths, renderers and editors, and wires up selection tracking and header-click sorting.
     */
    private void resultsTable() {
        vehicleDerivativeTable.setPreferredScrollableViewportSize(new Dimension(750, 390));
        setColumnSizes();
        setColumnCells();
        vehicleDerivativeTable.setShowHorizontalLines(false);

        // Listen for row selection changes.
        vehicleDerivativeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // getMinSelectionIndex gives the lowest selected row, or -1 when the selection
                // becomes empty.
                selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
            }
        });

        JTableHeader th = vehicleDerivativeTable.getTableHeader();

        // Listen for column header clicks.
        th.addMouseListener(new MouseAdapter() {
            // The view column under the pointer is converted to a model index, so the sort still
            // picks the right column if the columns have been dragged into another order.
            public void mouseClicked(MouseEvent e) {

                TableColumnModel columnModel = vehicleDerivativeTable.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = vehicleDerivativeTable.convertColumnIndexToModel(viewColumn);

                // getColumnIndexAtX gives -1 for a point to the right of the last column, and
                // converting -1 keeps it -1, so such clicks are ignored; double clicks are ignored
                // as well.
                if (e.getClickCount() == 1 && column != -1) {

                    // Clicking the current sort column toggles its direction, and clicking another
                    // column starts it ascending. Example: from column 0 asc, a click on column 0
                    // gives 0 desc, then a click on column 2 gives 2 asc.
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

                    // find() rebuilds the query from sortColumn and sortDirection and reloads from
                    // the first page.
                    find();
                }
            }

        });

    }

    /**
     * Builds the record-range label on the left and the back and forward buttons on the right, in
     * a two-column grid. Both buttons start disabled; find() and the handlers below enable them
     * from the model's paging state.
     */
    private JPanel setupNavigationPanel() {

        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(java.awt.Color.black);

        navigateBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Moves to the previous 50-row page. The model may return without changing
                // anything when pending edits are not resolved, and the button states are
                // recomputed from the model either way.
                try {
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    vehicleDerivativeModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    // Loading a page fires a full table change that rebuilds the table's columns,
                    // so widths, renderers and editors are applied again here.
                    setColumnSizes();
                    setColumnCells();
                    // The rebuild also drops the selection, so the first row is reselected and
                    // focused.
                    vehicleDerivativeTable.addRowSelectionInterval(0, 0);
                    vehicleDerivativeTable.requestFocus();
                    // Back is available only when the page does not start at record 1; forward is
                    // available only while the model has not reached the last record.
                    if (vehicleDerivativeModel.getFirstRecordSetRow() == 1) {
                        navigateBack.setEnabled(false);
                    }
                    else {
                        navigateBack.setEnabled(true);
                    }
                    if (vehicleDerivativeModel.getEndOfRecords()) {
                        navigateForward.setEnabled(false);
                    }
                    else {
                        navigateForward.setEnabled(true);
                    }
                } catch (Exception e) {
                    // Any failure during paging, including SQL errors wrapped by the model, is
                    // shown in an error dialog rather than propagated.
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        navigateForward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // Mirrors the back handler but requests the following page; nextRecordSet
                    // returns without change once endOfRecords is set.
                    vehicleDerivativeModel.nextRecordSet();
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    setColumnSizes();
                    setColumnCells();
                    vehicleDerivativeTable.addRowSelectionInterval(0, 0);
                    vehicleDerivativeTable.requestFocus();
                    if (vehicleDerivativeModel.getFirstRecordSetRow() == 1) {
                        navigateBack.setEnabled(false);
                    }
                    else {
                        navigateBack.setEnabled(true);
                    }
                    if (vehicleDerivativeModel.getEndOfRecords()) {
                        navigateForward.setEnabled(false);
                    }
                    else {
                        navigateForward.setEnabled(true);
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);

        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);

        JPanel navPanel = new JPanel();
        // A GridLayout with 0 rows and 2 columns splits the width equally between the label panel
        // and the button panel.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

        return navPanel;
    }

    /**
     * Applies 250-pixel preferred widths to the three columns. This is needed after every full
     * table change, because JTable then recreates its columns and the earlier widths are lost.
     */
    private void setColumnSizes() {
        TableColumn column = null;
        column = vehicleDerivativeTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(250);
        column = vehicleDerivativeTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(250);
        column = vehicleDerivativeTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(250);
    }

    /**
     * Sets the header renderer options and gives each column a renderer with a tooltip and left
     * alignment, plus an editor. The make and model columns get dropdowns backed by
     * vehicleMakeNames and vehicleModelNames, and the derivative column gets a text field editor.
     * Called after every full table change, since recreated columns lose these settings.
     */
    private void setColumnCells() {

        // The header's default renderer draws every column title, so the tooltip and centering
        // apply to all three; the instanceof check skips them when another renderer type is
        // installed.
        TableCellRenderer headerRenderer = vehicleDerivativeTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
          ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Vehicle Derivatives");
          ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
        }

        // Allocate a default cell renderer.
        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Vehicle make");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        vehicleDerivativeTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

        // Allocate an editor that uses a dropdown box with data from the vehicleMakeNames vector.
        DropdownCellEditor vehicleMakeCellEditor = new DropdownCellEditor(vehicleMakeNames);
        // Editors use an 11-point font derived from the component's current one.
        vehicleMakeCellEditor.getComponent().setFont(vehicleMakeCellEditor.getComponent().getFont().deriveFont(11.0f));
        // Tab order across the three editors forms a cycle: make to model to derivative and back
        // to make, with shift-tab going the other way. Each listener consumes the tab so the
        // default tab handling does not act on it as well.
        vehicleMakeCellEditor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {

                lastKeyEvent = ke;

                if (ke != null && ke.getKeyChar() == '\t')  { // TAB key pressed.
                    ke.consume();
                    // Edit the vehicle model cell, or the vehicle derivative cell on shift-tab.
                    if (lastKeyEvent.isShiftDown()) {
                        // Shift-tab from the make column wraps round to the derivative column,
                        // index 2.
                        editCell(vehicleDerivativeTable.getSelectedRow(), 2);
                    }
                    else {
                        editCell(vehicleDerivativeTable.getSelectedRow(), 1);
                    }
                    // Cleared so a later key handler does not see this tab event.
                    lastKeyEvent = null;
                }
            }
        });
        vehicleDerivativeTable.getColumnModel().getColumn(0).setCellEditor(vehicleMakeCellEditor);

        // Allocate a default cell renderer.
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Vehicle model");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        vehicleDerivativeTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

        // Allocate an editor that uses a dropdown box with data from the vehicleModelNames vector.
        DropdownCellEditor vehicleModelCellEditor = new DropdownCellEditor(vehicleModelNames);
        vehicleModelCellEditor.getComponent().setFont(vehicleModelCellEditor.getComponent().getFont().deriveFont(11.0f));
        vehicleModelCellEditor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {

                lastKeyEvent = ke;

                if (ke != null && ke.getKeyChar() == '\t')  { // TAB key pressed.
                    ke.consume();
                    // Edit the vehicle derivative cell, or the vehicle make cell on shift-tab.
                    if (lastKeyEvent.isShiftDown()) {
                        // Shift-tab from the model column returns to make, and a plain tab
                        // advances to the derivative column.
                        editCell(vehicleDerivativeTable.getSelectedRow(), 0);
                    }
                    else {
                        editCell(vehicleDerivativeTable.getSelectedRow(), 2);
                    }
                    lastKeyEvent = null;
                }
            }
        });
        vehicleDerivativeTable.getColumnModel().getColumn(1).setCellEditor(vehicleModelCellEditor);

        // Allocate a default cell renderer.
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Vehicle derivative");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        vehicleDerivativeTable.getColumnModel().getColumn(2).setCellRenderer(renderer);

        // Allocate an editor that supports text input of vehicle derivatives.
        TextField vehicleDerivative = new TextField();
        // The project's TextField is wrapped in the project's CellEditor; a single click starts
        // editing this column.
        vehicleDerivative.setFont(vehicleDerivative.getFont().deriveFont(11.0f));
        CellEditor editor = new CellEditor(vehicleDerivative);
        editor.setClickCountToStart(1);
        editor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {

                lastKeyEvent = ke;

                if (ke != null && ke.getKeyChar() == '\t') { // TAB key pressed.
                    ke.consume();
                    // From the derivative column, shift-tab goes back to model and a plain tab
                    // wraps to make in column 0.
                    if (lastKeyEvent.isShiftDown()) {
                        editCell(vehicleDerivativeTable.getSelectedRow(), 1);
                    } else {
                        editCell(vehicleDerivativeTable.getSelectedRow(), 0);
                    }
                    lastKeyEvent = null;
                }
            }
        });
        vehicleDerivativeTable.getColumnModel().getColumn(2).setCellEditor(editor);
    }

    /**
     * Moves the viewport so the given row's first cell sits at the top-left of the visible area,
     * then repaints the whole frame.
     */
    private void scrollRowToVisible(int row) {
        JViewport viewport = vehicleDerivativeTableScrollPane.getViewport();
        Rectangle rect = vehicleDerivativeTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }

    /**
     * Defers the edit to a later event, so it starts after the current key or action event has
     * been fully handled. The row and column are copied into finals for the anonymous Runnable.
     */
    private void editCell(int row, int column) {
        final int n = row;
        final int c = column;
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The table is focused first and then the editor component itself. Columns 0 and 1
                // hold DropdownCellEditor instances and column 2 holds an editor reached through
                // DefaultCellEditor, matching what setColumnCells installs.
                vehicleDerivativeTable.editCellAt(n, c);
                vehicleDerivativeTable.requestFocus();
                // Ensure the edit cell has the focus.
                if (c == 0 || c == 1)  {
                    ((DropdownCellEditor)vehicleDerivativeTable.getCellEditor(n, c)).getComponent().requestFocus();
                }
                else {
                    ((DefaultCellEditor)vehicleDerivativeTable.getCellEditor(n, c)).getComponent().requestFocus();
                }
            }
        });
    }

    /**
     * Reloads all makes, ordered by description, into the combo and the two parallel vectors. Any
     * SQLException is rethrown as a plain Exception whose message carries the SQL state and the
     * vendor error code. The combo then keeps its preferred width, but at least 100 pixels, with a
     * fixed height of 21.
     */
    private void getVehicleMakes() throws Exception {
        vehicleMake.removeAllItems();
        vehicleMakeIDs.removeAllElements();
        vehicleMakeNames.removeAllElements();
        // The blank first entry lets index 0 mean no filter in executeQuery, and lets clearFilter
        // reset by index.
        vehicleMake.addItem("");
        vehicleMakeIDs.addElement(new Integer(0));
        vehicleMakeNames.addElement("");
        String query = " select ID," +
                       "\t Description from" +
                       "\t tblVehicleMake order by Description";
        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);
            while (resultSet.next()) {
                int vehicleMakeID = resultSet.getInt(1);
                String vehicleMakeName = resultSet.getString(2);
                // A null description stays null in all three lists, so the indices stay aligned.
                if (vehicleMakeName != null) {
                    vehicleMakeName = vehicleMakeName.trim();
                }
                vehicleMake.addItem(vehicleMakeName);
                vehicleMakeIDs.addElement(new Integer(vehicleMakeID));
                vehicleMakeNames.addElement(vehicleMakeName);
            }
            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        // Example: a preferred width of 80 is raised to 100, while 160 stays 160.
        int width = (int) vehicleMake.getPreferredSize().getWidth();
        if (width < 100) {
            width = 100;
        }
        vehicleMake.setPreferredSize(new Dimension(width, 21));
    }

    /**
     * Linear search that returns the ID of the first name equal to the argument, or 0 when none
     * matches. With duplicate names the earlier one in description order wins. The argument must
     * not be null, since equals is called on it; setValueAt checks for null first.
     */
    private int getVehicleMakeID(String vehicleMakeName) {
        int vehicleMakeID = 0;
        for (int i=0; i<vehicleMakeNames.size(); i++) {
            if (vehicleMakeName.equals(vehicleMakeNames.elementAt(i))) {
                vehicleMakeID = ((Integer)vehicleMakeIDs.elementAt(i)).intValue();
                break;
            }
        }
        return vehicleMakeID;
    }

    /**
     * Same procedure as getVehicleMakes, run against tblVehicleModel, keeping vehicleModel and its
     * two vectors aligned index by index.
     */
    private void getVehicleModels() throws Exception {
        vehicleModel.removeAllItems();
        vehicleModelIDs.removeAllElements();
        vehicleModelNames.removeAllElements();
        vehicleModel.addItem("");
        vehicleModelIDs.addElement(new Integer(0));
        vehicleModelNames.addElement("");
        String query = " select ID," +
                       "\t Description from" +
                       "\t tblVehicleModel order by Description";
        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);
            while (resultSet.next()) {
                int vehicleModelID = resultSet.getInt(1);
                String vehicleModelName = resultSet.getString(2);
                if (vehicleModelName != null) {
                    vehicleModelName = vehicleModelName.trim();
                }
                vehicleModel.addItem(vehicleModelName);
                vehicleModelIDs.addElement(new Integer(vehicleModelID));
                vehicleModelNames.addElement(vehicleModelName);
            }
            resultSet.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }

        int width = (int) vehicleModel.getPreferredSize().getWidth();
        if (width < 100) {
            width = 100;
        }
        vehicleModel.setPreferredSize(new Dimension(width, 21));
    }

    /**
     * Same lookup as getVehicleMakeID over the model vectors; returns 0 when the name is absent,
     * and the first match wins.
     */
    private int getVehicleModelID(String vehicleModelName) {
        int vehicleModelID = 0;
        for (int i=0; i<vehicleModelNames.size(); i++) {
            if (vehicleModelName.equals(vehicleModelNames.elementAt(i))) {
                vehicleModelID = ((Integer)vehicleModelIDs.elementAt(i)).intValue();
                break;
            }
        }
        return vehicleModelID;
    }

    /**
     * Entry point for loading the panel: fills both filter lists, then queries. A failure while
     * loading the lists is shown in a dialog, and the query still runs.
     */
    public void init() {
        try {
            getVehicleMakes();
            getVehicleModels();
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        find();
    }

    public void clearFilter() {
        // Index 0 is the blank entry in each combo, so these two calls remove both filters.
        vehicleMake.setSelectedIndex(0);
        vehicleModel.setSelectedIndex(0);
    }

    /**
     * Empties the filter and the table and reapplies column setup, because the model fires a full
     * table change. The paging controls stay hidden until a later find() finds rows.
     */
    public void clear() {
        clearFilter();
        vehicleDerivativeModel.clear();
        setColumnSizes();
        setColumnCells();
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }

    /**
     * Runs the model's query with the current filters and sort, showing the wait cursor on the
     * frame, this panel and the table header for the duration. A query failure is shown in a
     * dialog, and processing continues with whatever rows the model then holds.
     */
    public void find() {
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        vehicleDerivativeTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try {
            vehicleDerivativeModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        // Column setup is reapplied because loading a page rebuilds the table's columns.
        setColumnSizes();
        setColumnCells();

        // With no rows, the paging controls are hidden and a status message is posted. Otherwise
        // the first row is selected and focused, and back is disabled because a new query starts
        // at record 1. Forward is enabled when more rows remain.
        if (vehicleDerivativeModel.getRowCount() < 1) {
            vehicleDerivativeModel.clear();
            vehicleDerivativeModel.clear();
            setColumnSizes();
            setColumnCells();
            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
            Params.navigation.setStatus("No matching entries found");
        }
        else {
            vehicleDerivativeTable.addRowSelectionInterval(0, 0);
            vehicleDerivativeTable.requestFocus();
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            navigateBack.setEnabled(false);
            if (!vehicleDerivativeModel.getEndOfRecords()) {
                navigateForward.setEnabled(true);
            }
        }

        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());
        vehicleDerivativeTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Inserts a blank row just below the selected row, or at the top when nothing is selected,
     * then selects it, scrolls to it and starts editing its make cell. Example: with row 4
     * selected, the new row becomes row 5.
     */
    public void add() {
        if (vehicleDerivativeTable.isEditing()) {
            // Ensure any current cell edit is finished and its value saved before adding a new row.
            if (vehicleDerivativeTable.getCellEditor() instanceof DropdownCellEditor) {
                ((DropdownCellEditor)vehicleDerivativeTable.getCellEditor()).stopCellEditing();
            }
            // Once an editor has stopped, the table no longer reports a current editor, so this
            // second test then fails and at most one editor is stopped.
            if (vehicleDerivativeTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor)vehicleDerivativeTable.getCellEditor()).stopCellEditing();
            }
        }

        int rowId = 0;
        if (vehicleDerivativeTable.getSelectedRowCount() > 0) {
            rowId = vehicleDerivativeTable.getSelectedRow();
            rowId++;
        }
        // addRow fires a full table change, which clears the selection and rebuilds the columns;
        // that is why the column setup and the explicit reselection follow.
        vehicleDerivativeModel.addRow(rowId);
        setColumnSizes();
        setColumnCells();
        vehicleDerivativeTable.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);
        editCell(rowId, 0);
    }

    /**
     * Commits any active edit, writes every modified row through the model, then reapplies column
     * setup. Model errors, including its validation messages, reach the caller unchanged.
     */
    public void save() throws Exception {
        if (vehicleDerivativeTable.isEditing()) {
            // Ensure any current cell edit is finished and its value saved before attempting to save.
            if (vehicleDerivativeTable.getCellEditor() instanceof DropdownCellEditor) {
                ((DropdownCellEditor)vehicleDerivativeTable.getCellEditor()).stopCellEditing();
            }
            if (vehicleDerivativeTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor)vehicleDerivativeTable.getCellEditor()).stopCellEditing();
            }
        }
        try {
            vehicleDerivativeModel.save();
        }
        catch (Exception e) {
            throw e;
        }
        setColumnSizes();
        setColumnCells();
    }

    /**
     * Deletes every selected row, working from the highest index down so that removing one row
     * does not shift the indices of rows still to be removed. Example: with rows 2 and 5 selected,
     * row 5 goes first, and index 2 still refers to the same record.
     */
    public void delete() throws Exception {
        if (vehicleDerivativeTable.isEditing()) {
            // Ensure any current cell edit is finished and its value saved before deleting the row.
            if (vehicleDerivativeTable.getCellEditor() instanceof DropdownCellEditor) {
                ((DropdownCellEditor)vehicleDerivativeTable.getCellEditor()).stopCellEditing();
            }
            if (vehicleDerivativeTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor)vehicleDerivativeTable.getCellEditor()).stopCellEditing();
            }
        }
        int rowId = 0;
        if (vehicleDerivativeTable.getSelectedRowCount() > 0) {
            rowId = vehicleDerivativeTable.getSelectedRow();
            // The selected indices are captured once, before the loop starts changing the
            // selection.
            int[] selectRows = vehicleDerivativeTable.getSelectedRows();
            for (int i=(vehicleDerivativeTable.getSelectedRowCount()-1); i>=0; i--) {
                rowId = selectRows[i];
                try {
                    vehicleDerivativeModel.deleteRow(rowId);
                }
                catch (Exception e) {
                    throw e;
                }
                // After each deletion the row above the removed one is selected, or row 0 when the
                // top row was removed; once the table is empty, nothing is selected.
                if (vehicleDerivativeModel.getRowCount() > 0) {
                    vehicleDerivativeTable.clearSelection();
                    if (rowId == 0) {
                        vehicleDerivativeTable.addRowSelectionInterval(0, 0);
                    }
                    else {
                        vehicleDerivativeTable.addRowSelectionInterval(rowId-1, rowId-1);
                    }
                }
            }
        }
        else {
            // With no selection nothing is deleted, and the caller receives this message.
            throw new Exception("No Row Selected");
        }
    }

    /**
     * True while any inserted or edited row has not yet been saved.
     */
    public boolean modified() {
        return vehicleDerivativeModel.modified();
    }

    /**
     * Holds the current page as parallel vectors. rows carries the visible make, model and
     * derivative names, keys carries the derivative, make and model IDs in that different order,
     * and modifiedRows lists the row indices to write on save. The paging counters track where the
     * page lies within the full ordered result.
     */
    class VehicleDerivativeModel extends AbstractTableModel {

        /**
         * Rebuilt by executeQuery and reused by the paging methods, which rerun the full query
         * from its start each time.
         */
        String query;
        String countQuery;
        /**
         * loadRecordSet reads whatever nextRecordSet or previousRecordSet has just opened here, so
         * it must run right after one of them has positioned the cursor.
         */
        ResultSet resultSet;
        String[] columnNames = {"Vehicle Make",
                                "Vehicle Model",
                                "Vehicle Derivative"};
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        Vector<Integer> modifiedRows = new Vector<Integer>();

        /**
         * endOfRecords is set once no row follows the current page. firstRecordSetRow and
         * lastRecordSetRow are the 1-based first and last record numbers shown, numCurrentSetRows
         * is the number of rows on this page, numRecordSetRows is the page size of 50, and
         * numRecords is the total from the count query.
         */
        boolean endOfRecords = false;
        int firstRecordSetRow = 1;
        int lastRecordSetRow = 0;
        int numRecords = 0;
        int numCurrentSetRows = 0;
        int numRecordSetRows = 50;

        public VehicleDerivativeModel() {
        }

        /**
         * Builds the select and count statements from the filter combos and the sort state,
         * refreshes the total count, resets the paging position and loads the first page. Both
         * statements left-join make and model, so derivatives without a matching make or model
         * still appear, with null names.
         */
        public void executeQuery() throws Exception {

            String whereClause = null;

            query = " select tblVehicleDerivative.ID," +
                    "        tblVehicleDerivative.Description," +
                    "        tblVehicleMake.ID," +
                    "        tblVehicleMake.Description," +
                    "        tblVehicleModel.ID," +
                    "        tblVehicleModel.Description" +
                    " from   (tblVehicleDerivative left join tblVehicleMake on" +
                    "\t tblVehicleMake.ID = tblVehicleDerivative.VehicleMakeID) left join tblVehicleModel on" +
                    "\t tblVehicleModel.ID = tblVehicleDerivative.VehicleModelID";

            countQuery = " select count(*)" +
                         " from   (tblVehicleDerivative left join tblVehicleMake on" +
                         "     tblVehicleMake.ID = tblVehicleDerivative.VehicleMakeID) left join tblVehicleModel on" +
                         "     tblVehicleModel.ID = tblVehicleDerivative.VehicleModelID";

            // Include vehicle make, if selected.
            if (vehicleMake.getSelectedIndex() > 0) {
                // whereClause starts null, so the first filter opens with where and a later one is
                // appended with and. Example: make ID 3 and model ID 8 produce a where on
                // VehicleMakeID = 3 and on VehicleModelID = 8.
                if (whereClause == null) {
                    whereClause = " where" +
                                  "\t tblVehicleDerivative.VehicleMakeID = " + getVehicleMakeID((String)vehicleMake.getSelectedItem());
                }
                else {
                    whereClause += " and" +
                                   "    tblVehicleDerivative.VehicleMakeID = " + getVehicleMakeID((String)vehicleMake.getSelectedItem());
                }
            }

            // Include vehicle model, if selected.
            if (vehicleModel.getSelectedIndex() > 0) {
                if (whereClause == null) {
                    whereClause = " where" +
                                  "\t tblVehicleDerivative.VehicleModelID = " + getVehicleModelID((String)vehicleModel.getSelectedItem());
                }
                else {
                    whereClause += " and" +
                                   "    tblVehicleDerivative.VehicleModelID = " + getVehicleModelID((String)vehicleModel.getSelectedItem());
                }
            }

            // The count query gets the same filter but no ordering, so its total matches the
            // number of rows the paged query can return.
            if (whereClause != null) {
                query +=  whereClause;
                countQuery += whereClause;
            }

            // Ensure results are sorted.
            if (sortColumn == 0) {
                // Each sortColumn value picks the description column shown in that table column,
                // so the order matches what the user clicked.
                query += " order by tblVehicleMake.Description " + sortDirection;
            }
            if (sortColumn == 1) {
                query += " order by tblVehicleModel.Description " + sortDirection;
            }
            if (sortColumn == 2) {
                query += " order by tblVehicleDerivative.Description " + sortDirection;
            }

            // A failed count is reported but does not stop loading; numRecords then keeps its
            // previous value.
            try {
                getNumRecords();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }

            // Reset position at start of records.
            firstRecordSetRow = 1;
            // With lastRecordSetRow at 0, nextRecordSet skips no rows and loads records 1 to 50.
            lastRecordSetRow = 0;
            endOfRecords = false;
            try {
                nextRecordSet();
            }
            catch (Exception e) {
                throw e;
            }
        }

        /**
         * Runs countQuery and stores the single count in numRecords, which supplies the total
         * shown in the page label. If the query returns no row, numRecords is left unchanged.
         */
        public void getNumRecords() throws Exception {
            try {
                resultSet = Params.db_statement.executeQuery(countQuery);
                if (resultSet.next()) {
                    numRecords = resultSet.getInt(1);
                }
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        }

        /**
         * Loads the page after the current one by rerunning the full query and stepping past the
         * rows already shown. Example with 120 matches: after records 1 to 50, 50 rows are
         * skipped, so firstRecordSetRow ends at 51 and the load takes lastRecordSetRow to 100. The
         * next call skips 100 rows, loads the final 20 and sets endOfRecords.
         */
        public void nextRecordSet() throws Exception {

            if (endOfRecords) {
                // Already reached end of records.
                return;
            }

            // Pending edits must be resolved through the navigation object before the page is
            // replaced; a false result leaves the current page and counters untouched.
            if (!Params.navigation.saveModifications()) {
                return;
            }

            // Fresh vectors replace the page; modifiedRows is emptied because its indices refer to
            // the old page.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try {
                resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            if (lastRecordSetRow > 0) {
                // Skip through previous record set end.
                firstRecordSetRow = 1;
                // Each next() passes one earlier record, and the counter stops one past
                // lastRecordSetRow, which is the first record number of the new page. On the first
                // page lastRecordSetRow is 0, so nothing is skipped.
                while (firstRecordSetRow <= lastRecordSetRow) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
            }

            try {
                loadRecordSet();
            } catch (Exception e) {
                throw e;
            }

            resultSet.close();
        }

        /**
         * Reruns the query and skips to the start of the page before the current one. Subtracting
         * the current page's size from lastRecordSetRow gives the last record of the previous
         * page, and subtracting one more page size gives the count to skip. Example with 120
         * matches, showing 101 to 120: 120 - (20 + 50) = 50 rows are skipped, firstRecordSetRow
         * becomes 51, and lastRecordSetRow becomes 50 and then 100 after the load.
         */
        public void previousRecordSet() throws Exception {
            if (firstRecordSetRow == 1) {
                // Already at start of records.
                return;
            }

            if (!Params.navigation.saveModifications()) {
                return;
            }

            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try {
                resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            if (firstRecordSetRow > 1) {
                // Moving back always leaves records after the page that gets loaded, so
                // endOfRecords is cleared.
                endOfRecords = false;
                // Skip through to the start of the previous record set.
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
                // lastRecordSetRow now points at the record just before the page, and
                // loadRecordSet increments it once per row. Example: from records 51 to 100, 100 -
                // (50 + 50) = 0, so nothing is skipped and the page becomes 1 to 50.
                lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows);
            }

            try {
                loadRecordSet();
            } catch (Exception e) {
                throw e;
            }

            resultSet.close();
        }

        private void loadRecordSet() throws Exception {
            // Load specified number of records.
            numCurrentSetRows = 0;
            // Reads up to numRecordSetRows rows from the current cursor position, appending names
            // to rows and IDs to keys and advancing lastRecordSetRow once per row. It then fires a
            // full table change and updates the range label.
            for (int row = 0; row < numRecordSetRows; row++) {
                // A short page sets endOfRecords; a full page is checked for a further row below.
                if (!resultSet.next()) {
                    endOfRecords = true;
                    // No more records.
                    break;
                }
                // Column positions follow the select list in executeQuery: 1 derivative ID, 2
                // derivative description, 3 make ID, 4 make description, 5 model ID, 6 model
                // description.
                int vehicleDerivativeID = resultSet.getInt(1);
                String vehicleDerivativeName = resultSet.getString(2);
                // For a derivative with no matching make or model, the left join yields SQL NULL,
                // which getInt returns as 0.
                int vehicleMakeID = resultSet.getInt(3);
                String vehicleMakeName = resultSet.getString(4);
                int vehicleModelID = resultSet.getInt(5);
                String vehicleModelName = resultSet.getString(6);

                if (vehicleDerivativeName != null) {
                    vehicleDerivativeName = vehicleDerivativeName.trim();
                }
                if (vehicleMakeName != null) {
                    vehicleMakeName = vehicleMakeName.trim();
                }
                if (vehicleModelName != null) {
                    vehicleModelName = vehicleModelName.trim();
                }
                Vector<Object> newRow = new Vector<Object>();
                // Row order is make, model, derivative, matching the table columns; the key order
                // below is derivative, make, model.
                newRow.addElement(vehicleMakeName);
                newRow.addElement(vehicleModelName);
                newRow.addElement(vehicleDerivativeName);
                rows.addElement(newRow);

                Vector<Object> newKey = new Vector<Object>();
                newKey.addElement(new Integer(vehicleDerivativeID));
                newKey.addElement(new Integer(vehicleMakeID));
                newKey.addElement(new Integer(vehicleModelID));
                keys.addElement(newKey);

                numCurrentSetRows++;
                lastRecordSetRow++;
            }
            // After a full page, one more row is read to see whether any remain. Example: with
            // exactly 50 matches the first page fills, this read finds nothing, and endOfRecords
            // is already true after the first page.
            if (!endOfRecords && !resultSet.next()) {
                endOfRecords = true;
            }

            try {
                // A null event makes JTable treat the whole model as changed, rebuilding its
                // columns and clearing its selection; callers therefore reapply column setup and
                // selection afterwards.
                fireTableChanged(null);
            } catch (Exception e) {
            }

            // Example: the second page of 120 matches shows "Records 51 to 100 [of 120]".
            navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
        }

        /**
         * Drops all page data and pending changes without touching the paging counters.
         */
        public void clear() {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            try {
                fireTableChanged(null);
            } catch (Exception e) {
            }
        }

        /**
         * Inserts an empty row and an all-null key at rowId and marks the row modified. Indices in
         * modifiedRows at or after rowId first move up by one, so they keep pointing at the same
         * rows. Example: modifiedRows {2, 5} with an insert at 3 becomes {2, 6}, and then 3 is
         * added.
         */
        public void addRow(int rowId) {
            // Fix up modifiedRows.
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = ((Integer) modifiedRows.elementAt(i)).intValue();
                if (row >= rowId) {
                    modifiedRows.setElementAt(new Integer(row + 1), i);
                }
            }
            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);
            rows.insertElementAt(newRow, rowId);
            Vector<Object> newKey = new Vector<Object>();
            // Null key slots mark the row as unsaved: checkDBRow returns false for a null
            // derivative ID, so save inserts the row. The make and model slots are filled when
            // setValueAt stores names.
            newKey.addElement(null);
            newKey.addElement(null);
            newKey.addElement(null);
            keys.insertElementAt(newKey, rowId);
            if (modifiedRows.indexOf(new Integer(rowId)) < 0) {
                modifiedRows.addElement(new Integer(rowId));
            }
            try {
                fireTableChanged(null);
            } catch (Exception e) {
            }
        }

        /**
         * Removes a row from the page, first deleting its record when it exists in the database.
         * Deletion is refused with an exception naming the derivative when any tblTestSession row
         * references its ID, and in that case the page is left unchanged.
         */
        public void deleteRow(int rowId) throws Exception {
            try {
                if (checkDBRow(rowId)) {
                    int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
                    String name = (String) getValueAt(rowId, 2);
                    if (name != null) {
                        name = name.trim();
                    }

                    boolean assigned = false;
                    String query = " select 0 from" +
                            "   tblTestSession where" +
                            "  VehicleDerivativeID = " + ID;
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
                        throw new Exception("Vehicle derivative '" + name + "' has been assigned to one or more test session(s)");
                    }

                    String delete = " delete from" +
                            " tblVehicleDerivative where" +
                            "  ID = " + ID;
                    try {
                        Params.db_statement.executeUpdate(delete);
                        // The record no longer appears in later query results, so the page's last
                        // record number and row count drop by one to keep later skip counts
                        // aligned.
                        lastRecordSetRow--;
                        numCurrentSetRows--;
                    } catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                    }
                }
            } catch (Exception e) {
                throw e;
            }

            // Fix up modifiedRows.
            if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {
                // Passing an Integer object selects Vector.remove(Object), which removes the
                // matching value rather than the element at that index.
                modifiedRows.remove(new Integer(rowId));
            }
            // Indices after the removed row shift down by one. Example: modifiedRows {1, 4}
            // becomes {1, 3} after deleting row 2.
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = ((Integer) modifiedRows.elementAt(i)).intValue();
                if (row > rowId) {
                    modifiedRows.setElementAt(new Integer(row - 1), i);
                }
            }
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            // This fires a row deletion event rather than a full change, so the table's columns
            // and their settings are kept.
            fireTableRowsDeleted(rowId, rowId);
        }

        /**
         * Writes each modified row in list order: checks that make, model and derivative are all
         * non-empty, then updates the existing record or inserts a new one with a generated ID.
         * The first failing row throws. Rows before it have already been written and modifiedRows
         * is kept, so a repeated save processes them again, as updates where their ID is now set.
         */
        public void save() throws Exception {
            String saveStatement = "";
            for (int row = 0; row < modifiedRows.size(); row++) {
                int rowId = ((Integer) modifiedRows.elementAt(row)).intValue();
                // Check the fields in the visible columns.
                if ((String) getValueAt(rowId, 0) == null || ((String) getValueAt(rowId, 0)).equals("")) {
                    throw new Exception("Select a vehicle make");
                }
                if ((String) getValueAt(rowId, 1) == null || ((String) getValueAt(rowId, 1)).equals("")) {
                    throw new Exception("Select a vehicle model");
                }
                if ((String) getValueAt(rowId, 2) == null || ((String) getValueAt(rowId, 2)).equals("")) {
                    throw new Exception("Enter a vehicle derivative");
                }
                // Get key values.
                int vehicleMakeID = ((Integer) getKeyValueAt(rowId, 1)).intValue();
                // The make and model IDs come from the key slots that setValueAt maintains by name
                // lookup, not from the displayed names.
                int vehicleModelID = ((Integer) getKeyValueAt(rowId, 2)).intValue();
                // Get values for SQL saveStatement.
                String name = (String) getValueAt(rowId, 2);
                // The trimmed text goes through StringManager.SQLStringFormat and is wrapped in
                // single quotes to form the SQL literal; the checks above have already rejected a
                // null or empty value.
                if (name != null) {
                   name = "'" + StringManager.SQLStringFormat(name.trim()) + "'";
                }
                int ID = 0;
                try {
                    if (checkDBRow(rowId)) {
                        // Update existing record.
                        ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
                        saveStatement = " update tblVehicleDerivative set" +
                                        "    VehicleMakeID = " + vehicleMakeID + "," +
                                        "        VehicleModelID = " + vehicleModelID + "," +
                                        "\t Description = " + name +
                                        " where" +
                                        "\t ID = " + ID;
                        try {
                             Params.db_statement.executeUpdate(saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                        }
                    } else {
                        // Add new record.
                        // Get next available ID.
                        try {
                            // The new ID is stored in the key at once, so from then on checkDBRow
                            // finds the row in the database and later saves update it instead of
                            // inserting.
                            ID = (int) IDGenerator.getID("tblVehicleDerivative", "ID");
                            setKeyValueAt(new Integer(ID), rowId, 0);
                        } catch (Exception e) {
                            throw e;
                        }
                        saveStatement = " insert into tblVehicleDerivative" +
                                   "   (ID," +
                                   "    VehicleMakeID," +
                                   "    VehicleModelID," +
                                   "    Description)" +
                                   " values (" + ID + "," + vehicleMakeID + "," + vehicleModelID + "," + name + ")";
                        try {
                            Params.db_statement.executeUpdate(saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                        }
                    }
                }
                catch (Exception e) {
                    throw e;
                }
            }
            // Reached only after every modified row has been written.
            modifiedRows = new Vector<Integer>();
        }

        /**
         * Returns true only when the row has a derivative ID and a record with that ID exists in
         * tblVehicleDerivative. Rows added by addRow have a null ID and return false without
         * querying.
         */
        private boolean checkDBRow(int rowId) throws Exception {
            boolean DBrecord = false;
            if (getKeyValueAt(rowId, 0) != null) {
                int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
                try {
                    String query = " select 0 from" +
                            "   tblVehicleDerivative where" +
                            "  ID = " + ID;
                    resultSet = Params.db_statement.executeQuery(query);
                    if (resultSet.next()) {
                        DBrecord = true;
                    }
                    resultSet.close();
                }
                catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                }
            }
            return DBrecord;
        }

        public int getFirstRecordSetRow() {
            return firstRecordSetRow;
        }

        public int getLastRecordSetRow() {
            return lastRecordSetRow;
        }

        public int getNumCurrentSetRows() {
            return numCurrentSetRows;
        }

        /**
         * Returns the total match count from getNumRecords, not the page size.
         */
        public int getNumRecordSetRows() {
            return numRecords;
        }

        public boolean getEndOfRecords() {
            return endOfRecords;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public String getColumnName(int column) {
            if (columnNames[column] != null) {
                return columnNames[column];
            } else {
                return "";
            }
        }

        /**
         * All three columns hold text; any other index falls back to Object.
         */
        public Class getColumnClass(int column) {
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

        public boolean isCellEditable(int row, int column) {
            // All columns are editable
            return true;
        }

        public Object getValueAt(int aRow, int aColumn) {
            // rows is indexed by table row and then by column 0 to 2.
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        /**
         * Key columns are 0 derivative ID, 1 make ID and 2 model ID, each an Integer, or null for
         * a row that has not been saved.
         */
        public Object getKeyValueAt(int aRow, int aColumn) {
            Vector key = (Vector) keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        /**
         * Called by the table when an edit commits. Marks the row modified once, stores the value,
         * and for the make or model column looks up the matching ID by name and writes it into key
         * slot 1 or 2; a null or unknown name gives ID 0.
         */
        public void setValueAt(Object value, int row, int column) {
            if (modifiedRows.indexOf(new Integer(row)) < 0) {
                modifiedRows.addElement(new Integer(row));
            }
            Vector<Object> dataRow = (Vector) rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);

            // Column 2, the derivative text, has no key slot to update.
            if (column == 0) {
                int vehicleMakeID = 0;
                if (getValueAt(row, 0) != null) {
                    vehicleMakeID = getVehicleMakeID((String) getValueAt(row, 0));
                }
                setKeyValueAt(new Integer(vehicleMakeID), row, 1);
            }
            else if (column == 1) {
                int vehicleModelID = 0;
                if (getValueAt(row, 1) != null) {
                    vehicleModelID = getVehicleModelID((String) getValueAt(row, 1));
                }
                setKeyValueAt(new Integer(vehicleModelID), row, 2);
            }
        }

        public void setKeyValueAt(Object value, int row, int column) {
            Vector key = (Vector) keys.elementAt(row);
            key.setElementAt(value, column);
        }

        /**
         * True while any row index awaits saving; save, clear and each page load empty the list.
         */
        public boolean modified() {
            if (modifiedRows.isEmpty()) {
                return false;
            }
            else {
                return true;
            }
        }

    } // End of VehicleDerivativeModel class.

} // End of VehicleDerivative class.
