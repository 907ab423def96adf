/*
 * Shows a read-only Swing table listing the alert texts stored for one test session. The inner
 * table model loads rows from tblTestSessionAlert through the shared Params.db_statement and keeps
 * a parallel vector holding each row's database ID. testSessionID is set by find(long) or
 * save(long) and is read by the model when it builds its query. Clicking a column header changes
 * sortColumn and sortDirection and reloads the rows. After every reload, clear and save, column
 * widths and renderers are applied again, because a full table-changed event makes JTable rebuild
 * its columns.
 */
package com.welrira.truempg;

import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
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

class TestSessionAlert extends JPanel
{

    private Object parent;
    /**
     * Owner of the error dialogs that find shows.
     */
    private JFrame parentFrame;
    private long testSessionID;

    private TestSessionAlertModel testSessionAlertModel = new TestSessionAlertModel();

    /**
     * Field initialisers run in declaration order, so the model exists before the table is built
     * on it.
     */
    private JTable testSessionAlertTable = new JTable(testSessionAlertModel);
    private JScrollPane testSessionAlertTableScrollPane = new JScrollPane(testSessionAlertTable);
    /**
     * Model column index used for ordering; only column 0 adds an ORDER BY clause.
     */
    private int sortColumn = 0;
    /**
     * Holds only "asc" or "desc" and is appended directly to the SQL ORDER BY clause.
     */
    private String sortDirection = "asc";

// ********************************************************************************

    TestSessionAlert(Object parent, JFrame parentFrame)
    {
        this.parent = parent;
        this.parentFrame = parentFrame;

        resultsTable();

        setLayout(new BorderLayout(0, 0));
        add(testSessionAlertTableScrollPane, BorderLayout.CENTER);

        setBorder(new EmptyBorder(5, 5, 5, 5));
    };

// ********************************************************************************

    private void resultsTable()
    {
// Test Session Alerts table

        testSessionAlertTable.setPreferredScrollableViewportSize(new Dimension(350, 150));

        // The 350-pixel preferred width matches the 350-pixel viewport width set above, so the
        // single column fills the visible area.
        setColumnSizes();

        setColumnCells();

        testSessionAlertTable.setShowHorizontalLines(false);

        testSessionAlertTable.setFont(testSessionAlertTable.getFont().deriveFont(10.0f));

        JTableHeader th = testSessionAlertTable.getTableHeader();
        th.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel columnModel = testSessionAlertTable.getColumnModel();
                // getColumnIndexAtX gives -1 when the click lies beyond the last column, and the
                // conversion to a model index keeps that -1, which the check below filters out.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = testSessionAlertTable.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1)
                {
                    // A repeated click on the same column toggles the order: a first click gives
                    // asc to desc, a second desc to asc. Clicking a different column always
                    // restarts at asc.
                    if (column == sortColumn)
                    {
                        if (sortDirection.equals("asc"))
                            sortDirection = "desc";
                        else
                            sortDirection = "asc";
                    }
                    else
                    {
                        sortDirection = "asc";
                    };
                    sortColumn = column;
                    // Reloads with the current testSessionID, so the new order comes from the
                    // database.
                    find();
                };
            };
        });
    };

// ********************************************************************************

    private void setColumnSizes()
    {
        TableColumn column = null;

        column = testSessionAlertTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(350);
    };

// ********************************************************************************

    private void setColumnCells()
    {
// get column header cell renderer and set tooltip and alignment of column headers

        TableCellRenderer headerRenderer = testSessionAlertTable.getTableHeader().getDefaultRenderer();
        // The look and feel may supply a header renderer of another type, which lacks these
        // setters and is therefore left as it is.
        if (headerRenderer instanceof DefaultTableCellRenderer)
        {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Test Session Alerts");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
        };

// add customised cell renderers to improve display of data

        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();

        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Alert");
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        // Column 0 is the only column, and its renderer sets the "Alert" tooltip on every cell.
        testSessionAlertTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
    };

// ********************************************************************************
//  scrolls a given row into view

    private void scrollRowToVisible(int row)
    {
        JViewport viewport = testSessionAlertTableScrollPane.getViewport();
        Rectangle rect = testSessionAlertTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    };

// ********************************************************************************
//  place the cursor in a particular table cell in edit mode

    private void editCell(final int row, final int column)
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                testSessionAlertTable.clearSelection();
                testSessionAlertTable.addRowSelectionInterval(row, row);
                testSessionAlertTable.editCellAt(row, column);
                testSessionAlertTable.requestFocus();
                ((DefaultCellEditor)testSessionAlertTable.getCellEditor(row, column)).getComponent().requestFocus();
            };
        });
    };

// ********************************************************************************

    public void init()
    {
    };

// ********************************************************************************

    public void clear()
    {
        // Resetting the ID to 0 means a later header click queries TestSessionID = 0.
        testSessionID = 0;
        testSessionAlertModel.clear();

        // Re-applied because the model's clear fires a full table-changed event, which rebuilds
        // the columns with default settings.
        setColumnSizes();

        setColumnCells();
    };

// ********************************************************************************

    public void find(long testSessionID)
    {
        // Stored first, because the model's query reads this field when find runs.
        this.testSessionID = testSessionID;
        find();
    };

// ********************************************************************************

    public void find()
    {
// execute query and create rows

        try
        {
            // executeQuery fires a null table event, and JTable answers it by recreating its
            // columns. The width and renderer calls after it restore the settings that were lost.
            testSessionAlertModel.executeQuery();

            setColumnSizes();

            setColumnCells();
        }
        catch (Exception e)
        {
            // Load errors are shown to the user instead of being propagated, so callers of find
            // never see an exception.
            JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        };

// select first alert line

        if (testSessionAlertModel.getRowCount() > 0)
            testSessionAlertTable.addRowSelectionInterval(0, 0);
    };

// ********************************************************************************

    public void add()
    {
    };

// ********************************************************************************

    public void save(long testSessionID) throws Exception
    {
        // Stored so that the session ID is current, although the model's save does not read it.
        this.testSessionID = testSessionID;
        save();
    };

// ********************************************************************************

    private void save() throws Exception
    {
// if an editor is active stop the cell editing so that column modifications can be made

        if (testSessionAlertTable.isEditing())
            ((DefaultCellEditor)testSessionAlertTable.getCellEditor()).stopCellEditing();

        try
        {
            testSessionAlertModel.save();
        }
        catch (Exception e)
        {
            // Rethrown unchanged, so the column resets below are skipped when saving fails.
            throw e;
        };

// resets column sizes and cell renderers after saving

        setColumnSizes();

        setColumnCells();
    };

// ********************************************************************************

    public void delete() throws Exception
    {
    };

// ********************************************************************************

    public boolean modified()
    {
        // True once setValueAt has recorded any row since the last load, clear or save.
        return (testSessionAlertModel.modified() ? true: false);
    };

// ********************************************************************************
// ********************************************************************************
// TestSessionAlertModel extends AbstractTableModel
// ********************************************************************************
// ********************************************************************************

    class TestSessionAlertModel extends AbstractTableModel
    {
        String                      query;
        String                      countQuery;
        /**
         * Shared by executeQuery and checkDBRow; each closes it after reading.
         */
        ResultSet                   resultSet;

        String[]                    columnNames = {"Alert"};
        /**
         * One inner vector per displayed row, holding a single cell with the alert text.
         */
        Vector<Vector<Object>>      rows = new Vector<Vector<Object>>();
        /**
         * Parallel to rows: the entry at the same index holds that row's database ID as an
         * Integer.
         */
        Vector<Vector<Object>>      keys = new Vector<Vector<Object>>();
        /**
         * Indexes of rows changed through setValueAt, each stored once.
         */
        Vector<Integer>             modifiedRows = new Vector<Integer>();

// ********************************************************************************

        public TestSessionAlertModel()
        {
        };

// ********************************************************************************
//  execute the query and create rows

        public void executeQuery() throws Exception
        {
            // Fresh vectors on every load, so earlier edits and keys are discarded and the
            // modified flag clears.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            // Example: for session 42 sorted descending, the statement ends with "where
            // TestSessionID = 42 order by AlertText desc".
            query = " select ID,\t AlertText" +
                    " from   tblTestSessionAlert" +
                    " where  TestSessionID = " + testSessionID;

            // For any other sortColumn value the rows come back in whatever order the database
            // returns.
            if (sortColumn == 0)
                query += " order by AlertText " + sortDirection;

            try
            {
                resultSet = Params.db_statement.executeQuery(query);

                while (resultSet.next())
                {
                    int ID = resultSet.getInt(1);

                    String alertText = resultSet.getString(2);
                    // A null alert text stays null; any other text loses its leading and trailing
                    // whitespace.
                    if (alertText != null)
                        alertText = alertText.trim();

                    Vector newRow = new Vector();
                    newRow.addElement(alertText);
                    rows.addElement(newRow);

                    Vector newKey = new Vector();
                    // Boxed so that getKeyValueAt returns an Integer key for the row.
                    newKey.addElement(new Integer(ID));
                    keys.addElement(newKey);
                };

                // Closed only when reading succeeds; an exception skips this line.
                resultSet.close();
            }
            catch (SQLException ex)
            {
                // Example message: "<driver text> [42X05] Database error code:30000", which
                // combines the SQL state and the vendor code.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            };

            try
            {
                // A null event tells JTable that the whole structure changed, so it clears the
                // selection and recreates its columns.
                fireTableChanged(null);
            }
            catch (Exception e)
            {
// ignore exceptions converting values within the column cells
            };
        };

// ********************************************************************************

        public void clear()
        {
            // Empties the model without touching the database, and fires the same full-structure
            // event as a load.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try
            {
                fireTableChanged(null);
            }
            catch (Exception e)
            {
// ignore exceptions converting values within the column cells
            };
        };

// ********************************************************************************

        public void addRow(int rowId)
        {
        };

// ********************************************************************************

        public void deleteRow(int rowId) throws Exception
        {
        };

// ********************************************************************************

        public void save() throws Exception
        {
//  Test Session Alerts not saved themselves
    
            modifiedRows = new Vector<Integer>();
        };

// ********************************************************************************
//  checks if DB contains row with given row ID

        private boolean checkDBRow(int rowId) throws Exception
        {
            boolean DBrecord = false;

            if (getKeyValueAt(rowId, 0) != null)
            {
                int ID = (int)getKeyValueAt(rowId, 0);
                try
                {
                    String query = " select 0" +
                                   " from   tblTestSessionAlert" +
                                   " where  TestSessionID = " + testSessionID +
                                   " and    ID = " + ID;

                    resultSet = Params.db_statement.executeQuery(query);
                    if (resultSet.next())
                        DBrecord = true;

                    resultSet.close();
                }
                catch (SQLException ex)
                {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                };
            };
            return DBrecord;
        };

// ********************************************************************************
//  gets the next available ID

        private int getID() throws Exception
        {
            int ID = 0;
            String query = " select max(ID)" +
                           " from   tblTestSessionAlert" +
                           " where  TestSessionID = " + testSessionID;
            try
            {
                ResultSet resultSet = Params.db_statement.executeQuery(query);
                if (resultSet.next())
                    ID = resultSet.getInt(1);

                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            };
            ID++;
            return ID;
        };

// ********************************************************************************
//  returns number of columns in model

        public int getColumnCount()
        {
            return columnNames.length;
        };

// ********************************************************************************
// returns number of rows in model

        public int getRowCount()
        {
            return rows.size();
        };

// ********************************************************************************
//  returns the heading of a column

        public String getColumnName(int column)
        {
            // A null heading is shown as an empty string.
            if (columnNames[column] != null)
                return columnNames[column];
            else
                return "";
        };

// ********************************************************************************
//  returns the class type of a column

        public Class getColumnClass(int column)
        {
            // String for the alert column, so JTable picks its string renderer; any other index
            // falls back to Object.
            if (column == 0)
                return String.class;

            return Object.class;
        };

// ********************************************************************************
//  indicates that no cells are editable

        public boolean isCellEditable(int row, int column)
        {
            // Because no cell is editable, JTable never starts an editor, and setValueAt is
            // reached only by direct calls.
            return false;
        };

// ********************************************************************************
//  return value of key for given row and column

        public Object getKeyValueAt(int aRow, int aColumn)
        {
            // Throws ArrayIndexOutOfBoundsException for a row or column outside the loaded keys.
            Vector row = (Vector)keys.elementAt(aRow);

            return row.elementAt(aColumn);
        };

// ********************************************************************************
//  return value of cell for given row and column

        public Object getValueAt(int aRow, int aColumn)
        {
            Vector row = (Vector)rows.elementAt(aRow);

            return row.elementAt(aColumn);
        };

// ********************************************************************************
//  set value of key for given row and column

        public void setKeyValueAt(Object value, int row, int column)
        {
            Vector keyRow = (Vector)keys.elementAt(row);

            keyRow.setElementAt(value, column);
        };

// ********************************************************************************
// set value for given row and column

        public void setValueAt(Object value, int row, int column)
        {
            // Duplicate check by Integer equality: setting row 3 twice records 3 only once.
            if (modifiedRows.indexOf(new Integer(row)) < 0)
                modifiedRows.addElement(new Integer(row));

            Vector dataRow = (Vector)rows.elementAt(row);

            dataRow.setElementAt(value, column);

            // Notifies listeners of that one cell only, so the view repaints it without rebuilding
            // the columns.
            fireTableCellUpdated(row, column);
        };

// ********************************************************************************
//  return true if there have been any updates

        public boolean modified()
        {
            // An empty list, as after a load, clear or save, means no pending changes.
            if (modifiedRows.isEmpty())
                return false;

            return true;
        };

// ********************************************************************************
    };

// ********************************************************************************
// ********************************************************************************
// ********************************************************************************
}
