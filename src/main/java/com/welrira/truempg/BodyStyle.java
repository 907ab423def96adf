package com.welrira.truempg;

import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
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
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

//------------------------------------------------------------------------------

class BodyStyle extends JPanel
{
//------------------------------------------------------------------------------

    private BodyStyleModel bodyStyleModel = new BodyStyleModel();
    private JTable bodyStyleTable = new JTable(bodyStyleModel);
    private JScrollPane bodyStyleTableScrollPane = new JScrollPane(bodyStyleTable);

    private JButton navigateBack;
    private JButton navigateForward;
    private JLabel navigateLabel = new JLabel();

    private int sortColumn = 0;
    private String sortDirection = "asc";

    // The table this screen lists, the heading of its one column, and for each table that refers
    // to its rows, in threes: that table, its column, and what its rows are called in the in-use
    // message. The Transmissions, Tyre Makes and User Types screens are this screen on their own
    // tables.
    private String tableName;
    private String heading;
    private String[] references;

//------------------------------------------------------------------------------

    BodyStyle()

//------------------------------------------------------------------------------

    {
        this("tblBodyStyle", "Body Style", "tblTestSession", "BodyStyleID", "test session(s)");
    }

    BodyStyle(String tableName, String heading, String... references)
    {
        this.tableName = tableName;
        this.heading = heading;
        this.references = references;
        bodyStyleModel.columnNames[0] = heading;
        resultsTable();

    // Set up navigation buttons

        JPanel navigationPanel = setupNavigationPanel();

    // Add panels and labels to frame

        Box workBox = Box.createVerticalBox();  //...................................

        Box detailBox = Box.createHorizontalBox();  //...............................
        Box navigationBox = Box.createHorizontalBox();  //...........................

    // Add the panels to the work box

        detailBox.add(bodyStyleTableScrollPane);
        navigationBox.add(navigationPanel);

        workBox.add(Box.createVerticalStrut(30));
        workBox.add(detailBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(navigationBox);

        add(workBox);
    } // end BodyStyle()

//------------------------------------------------------------------------------

    private void resultsTable()

//------------------------------------------------------------------------------

    {
        final JTable t = bodyStyleTable;

    // Set the size of the viewport

        t.setPreferredScrollableViewportSize(new Dimension(250, 370));

     // Set column sizes

        setColumnSizes();

    // Set column cells

        setColumnCells();

    // Turn off the horizontal grid lines (looks better)

        t.setShowHorizontalLines(false);

    // Add mouse click handling for sort

        JTableHeader th = t.getTableHeader();

        th.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
            // Convert the clicked view column to the model column

                TableColumnModel columnModel = t.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = t.convertColumnIndexToModel(viewColumn);

                // getColumnIndexAtX returns -1 for a click beyond the last column. That gives a
                // model column of -1, so the click is ignored.
                if (e.getClickCount() == 1 && column != -1)
                {
                    // Clicking the same column again toggles between ascending and descending.
                    // Clicking a new column always starts ascending.
                    if (column == sortColumn)
                    { // reverse sort order
                        if (sortDirection.equals("asc")) sortDirection = "desc";
                        else sortDirection = "asc";
                    }
                    else sortDirection = "asc";

                    sortColumn = column;
                    find();
                }
            }
        });
    } // end resultsTable()

//------------------------------------------------------------------------------

    private JPanel setupNavigationPanel()

//------------------------------------------------------------------------------

    {
    // Set up the navigation buttons

        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);

    // Add tool tips

        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");

    // Set the size of the buttons

        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize( new Dimension(22, 22) );

    // Disable the buttons (until find is pressed)

        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

    //------------------------------------------

    // Set up the navigation label

        navigateLabel.setFont(navigateLabel.getFont().deriveFont( Font.PLAIN ));
        navigateLabel.setForeground(Color.black);

    // Navigation buttons

    // Navigate back event

        navigateBack.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    navigateBack.setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));

                // Get the previous record set and load into the table

                    bodyStyleModel.previousRecordSet();

                    navigateBack.setCursor(Cursor.getDefaultCursor());

                // Reset the column sizes and cells

                    setColumnSizes();
                    setColumnCells();

                // Select the first row

                    bodyStyleTable.addRowSelectionInterval(0, 0);

                    bodyStyleTable.requestFocus();

                // Manage buttons

                    if (bodyStyleModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled( false );
                    else
                        navigateBack.setEnabled( true );

                    if (bodyStyleModel.getEndOfRecords())
                        navigateForward.setEnabled( false );
                    else
                        navigateForward.setEnabled( true );
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

    // Navigate forward event

        navigateForward.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                try
                {
                    navigateForward.setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));

                // Get the next record set and load into the table

                    bodyStyleModel.nextRecordSet();

                    navigateForward.setCursor(Cursor.getDefaultCursor());

                // Reset the column sizes and cells

                    setColumnSizes();
                    setColumnCells();

                // Select the first row

                    bodyStyleTable.addRowSelectionInterval(0, 0);

                    bodyStyleTable.requestFocus();

                // Manage buttons

                    if (bodyStyleModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled( false );
                    else
                        navigateBack.setEnabled( true );

                    if (bodyStyleModel.getEndOfRecords())
                        navigateForward.setEnabled( false );
                    else
                        navigateForward.setEnabled( true );
                }
                catch (Exception e)
                {
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
           }
        });

    //------------------------------------------

    // Build the navigation panel

        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);

        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);

        JPanel navPanel = new JPanel();
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));

        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

    // Return the navigation panel

        return navPanel;
    } // end setupNavigationPanel()

//------------------------------------------------------------------------------

    private void setColumnSizes()

//------------------------------------------------------------------------------

    {
        TableColumn column = null;

        column = bodyStyleTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(250);
    } // end setColumnSizes()

//------------------------------------------------------------------------------

    private void setColumnCells()

//------------------------------------------------------------------------------

    {
    // Center the header

        TableCellRenderer headerRenderer = bodyStyleTable.getTableHeader().getDefaultRenderer();

        if (headerRenderer instanceof DefaultTableCellRenderer)
        {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText(heading + "s");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }

    // Left align the column data

        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText(heading.charAt(0) + heading.substring(1).toLowerCase());

        renderer.setHorizontalAlignment(JLabel.LEFT);  // 2

        bodyStyleTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

    // Make the column an editable text field

        TextField bodyStyle = new TextField();
        bodyStyle.setFont( bodyStyle.getFont().deriveFont( 11.0f ));

        CellEditor editor = new CellEditor(bodyStyle);

        // The editor starts on a single click instead of the usual two.
        editor.setClickCountToStart(1);  // default click count is 2

        bodyStyleTable.getColumnModel().getColumn(0).setCellEditor(editor);
    } // end setColumnCells()

//------------------------------------------------------------------------------

    private void scrollRowToVisible(int row)

//------------------------------------------------------------------------------

    {
        JViewport viewport = bodyStyleTableScrollPane.getViewport();
        Rectangle rect = bodyStyleTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());

        // Repaints the whole frame so the scrolled viewport is drawn straight away.
        Params.frame.repaint();
    }

//------------------------------------------------------------------------------

    private void editCell(final int row, final int column)

//------------------------------------------------------------------------------

    {
        // Deferred to a later event so that editing starts after the table has handled the row
        // insert and the selection change.
        EventQueue.invokeLater( new Runnable()
            {
                public void run()
                {
                    bodyStyleTable.editCellAt(row, column);
                    bodyStyleTable.requestFocus();
                    ((DefaultCellEditor)bodyStyleTable.getCellEditor(row, column)).getComponent().requestFocus();
                }
            });
    }

//------------------------------------------------------------------------------

    public void init()

//------------------------------------------------------------------------------

    {
        find();
    } // end init()

//------------------------------------------------------------------------------

    public void clear()

//------------------------------------------------------------------------------

    {
        bodyStyleModel.clear();

        setColumnSizes();
        setColumnCells();

    // Hide navigator buttons and label

        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    } // end clear()

//------------------------------------------------------------------------------

    public void find()

//------------------------------------------------------------------------------

    {
    // Show the wait cursor

        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        bodyStyleTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // Execute results query for the table

        try
        {
            bodyStyleModel.executeQuery();
        }
        catch (Exception e)
        {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        setColumnSizes();
        setColumnCells();

    // No rows found so view and menu clear

        if (bodyStyleModel.getRowCount() < 1)
        {
            bodyStyleModel.clear();

            bodyStyleModel.clear();

            setColumnSizes();
            setColumnCells();

            navigateBack.setVisible(false);      // hide navigator
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);

            Params.navigation.setStatus("No matching entries found");
        }
        else
        {
    // Select the first row

            bodyStyleTable.addRowSelectionInterval(0, 0);

            bodyStyleTable.requestFocus();

    // Manage navigator buttons

            navigateBack.setVisible(true);      // show navigator
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);

            // After a new query the first page is showing, so back is always disabled. Forward is
            // only enabled here. It is never disabled in this method, so it keeps its previous
            // enabled state when the result fits on one page.
            navigateBack.setEnabled( false );   // disabled because on first row

            if (!bodyStyleModel.getEndOfRecords())
                navigateForward.setEnabled( true );
        }

    // Restore the cursor

        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());
        bodyStyleTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    } // end find()

//------------------------------------------------------------------------------

    public void add()

//------------------------------------------------------------------------------

    {
    // Force table edit complete to get new cell values

        if (bodyStyleTable.isEditing())
            ((DefaultCellEditor)bodyStyleTable.getCellEditor()).stopCellEditing();

    // Determine which record is selected (just after selected row > if any)

		int rowId = 0;

        // Inserts just below the selected row. With no selection the new row goes to the top, at
        // index 0.
        if (bodyStyleTable.getSelectedRowCount() > 0)
        {
            rowId = bodyStyleTable.getSelectedRow();
            rowId++;
        }

    // Add a row after the the selected row

        bodyStyleModel.addRow(rowId);

        setColumnSizes();
        setColumnCells();

    // Select this row and scroll into view

        bodyStyleTable.addRowSelectionInterval(rowId, rowId);

        scrollRowToVisible(rowId);

    // Setup to edit name

        editCell(rowId, 0);
    } // end add()

//------------------------------------------------------------------------------

    public void save() throws Exception

//------------------------------------------------------------------------------

    {
    // Force table edit complete to get new cell values

        if (bodyStyleTable.isEditing())
            ((DefaultCellEditor)bodyStyleTable.getCellEditor()).stopCellEditing();

    // Save table data in database

        try
        {
            bodyStyleModel.save();
        }
        catch (Exception e)
        {
            throw e;
        }

        setColumnSizes();
        setColumnCells();
    } // end save()

//------------------------------------------------------------------------------

    public void delete() throws Exception

//------------------------------------------------------------------------------

    {
    // Force table edit complete to get new cell values

        if (bodyStyleTable.isEditing())
            ((DefaultCellEditor)bodyStyleTable.getCellEditor()).stopCellEditing();

    // Determine which record is selected

		int rowId = 0;

        if (bodyStyleTable.getSelectedRowCount() > 0)
        {
            rowId = bodyStyleTable.getSelectedRow();  // initialize before deletion

            int [] selectRows = bodyStyleTable.getSelectedRows();

            // Deletes from the highest selected index down, so each removal leaves the lower
            // indexes still pending unchanged.
            for (int i = bodyStyleTable.getSelectedRowCount() - 1;  i >= 0;  i--)
            {
                rowId = selectRows[i];

            // Delete the row

                try
                {
                    bodyStyleModel.deleteRow(rowId);
                }
                catch (Exception e)
                {
                    throw e;
                }

                if (bodyStyleModel.getRowCount() > 0)
                {
                // Adjust to select the appropriate record after the delete

                    bodyStyleTable.clearSelection();  // remove selection on deleted row

                    // After a delete, selects the row above the deleted one, or row 0 if the first
                    // row was deleted.
                    if (rowId == 0)
                        bodyStyleTable.addRowSelectionInterval(0, 0);
                    else
                        bodyStyleTable.addRowSelectionInterval(rowId - 1, rowId - 1);
                }
            } // next i
        }
        else
            throw new Exception("No Row Selected");
    } // end delete()

//------------------------------------------------------------------------------

    public boolean modified()

//------------------------------------------------------------------------------

    {
        return bodyStyleModel.modified();
    }

//------------------------------------------------------------------------------

    class BodyStyleModel extends AbstractTableModel

//------------------------------------------------------------------------------

    {
    // Table data variables

        String query;
        String countQuery;
        ResultSet resultSet;

        String[] columnNames =
        {
            "Body Style"
        };

        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();       // vector of vector of column values
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();       // vector of vector of key column values
        Vector<Integer> modifiedRows = new Vector<Integer>();    // vector of modified rows

    // Fields for row set navigation

        boolean endOfRecords = false;
        int firstRecordSetRow = 1;             // current row set - row number of first row
        int lastRecordSetRow = 0;              // current row set - row number of last row
        int numRecords = 0;                    // number of rows in the table
        int numCurrentSetRows = 0;             // current row set - number of rows
        int numRecordSetRows = 50;             // maximum number of rows in a record set

//------------------------------------------------------------------------------

        public BodyStyleModel()

//------------------------------------------------------------------------------

        {
        } // end BodyStyleModel()

//------------------------------------------------------------------------------

        public void executeQuery() throws Exception

//------------------------------------------------------------------------------

        {
            query = " select ID,        Description from   " + tableName;

            countQuery = " select count(*) from   " + tableName;
            // Column 0 is the only sortable column. Any other sortColumn leaves the rows in
            // database order.
            if (sortColumn == 0)
                query = query + " order by Description " + sortDirection;
            try
            {
                // A failed count is shown to the user but does not stop the query. numRecords
                // keeps its earlier value.
                getNumRecords();
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            // A new query, for example after a sort click, always restarts at the first page.
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;

            try
            {
                nextRecordSet();
            }
            catch (Exception e)
            {
                throw e;
            }
        } // end executeQuery()

//------------------------------------------------------------------------------

        public void getNumRecords() throws Exception

//------------------------------------------------------------------------------

        {
            try
            {
                resultSet = Params.db_statement.executeQuery(countQuery);
                if (resultSet.next())
                {
                    numRecords = resultSet.getInt(1);
                }
                resultSet.close();
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
        } // end getNumRecords()

//------------------------------------------------------------------------------

        public void nextRecordSet() throws Exception

//------------------------------------------------------------------------------

        {
        // Don't get next record set if already at the end

            if (endOfRecords) return;

        // Check if the user wants to save table data in the database

            if (!Params.navigation.saveModifications())
                return;

        // Run the query

            rows = new Vector<Vector<Object>>();     // vector of vector (row) column values
            keys = new Vector<Vector<Object>>();     // vector of vector (row) column key values
            modifiedRows = new Vector<Integer>();   // vector of modified rows

            try
            {
                resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

        // Move to the last record set

            if (lastRecordSetRow > 0)
            {
                firstRecordSetRow = 1;
                // Skips every row already shown, so the next load starts just after
                // lastRecordSetRow. At the end of the loop firstRecordSetRow is lastRecordSetRow +
                // 1. Example: after records 1 to 50 it is 51.
                while (firstRecordSetRow <= lastRecordSetRow)
                {
                    resultSet.next();
                    firstRecordSetRow++;
                }
            }

        // Load the record set

            try
            {
                loadRecordSet();
            }
            catch (Exception e)
            {
                throw e;
            }
            resultSet.close();
        } // end nextRecordSet()

//------------------------------------------------------------------------------

        public void previousRecordSet() throws Exception

//------------------------------------------------------------------------------

        {
        // Don't get previous record set if already at the beginning

            if (firstRecordSetRow == 1) return;

        // Check if the user wants to save table data in the database

            if (!Params.navigation.saveModifications())
                return;

        // Run the query

            rows = new Vector<Vector<Object>>();     // vector of vector (row) column values
            keys = new Vector<Vector<Object>>();     // vector of vector (row) column key values
            modifiedRows = new Vector<Integer>();   // vector of modified rows

            try
            {
                resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex)
            {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

        // Move to the first record set

            if (firstRecordSetRow > 1)
            {
                // Stepping back means there are rows after this page, so the end flag is cleared.
                endOfRecords = false;
                firstRecordSetRow = 1;
                // Rewinds to one record set before the current one. Example: after viewing records
                // 51 to 100, lastRecordSetRow is 100, numCurrentSetRows is 50 and numRecordSetRows
                // is 50, so 100 - (50 + 50) = 0 rows are skipped and loading starts again at
                // record 1.
                while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))
                {
                    resultSet.next();
                    firstRecordSetRow++;
                }

                // lastRecordSetRow must be moved back by the same amount as the skip, because
                // loadRecordSet adds one to it for each row it reads. Here it goes back to 0 and
                // reading 50 rows brings it to 50.
                lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
            }

        // Load the record set

            try
            {
                loadRecordSet();
            }
            catch (Exception e)
            {
                throw e;
            }
            resultSet.close();
        } // end previousRecordSet()

//------------------------------------------------------------------------------

        private void loadRecordSet() throws Exception

//------------------------------------------------------------------------------

        {
        // For each row...

            numCurrentSetRows = 0;

            // Reads at most numRecordSetRows rows. If the result ends early, endOfRecords is set.
            // After a full page, one more row is read to check whether any rows remain.
            for (int row = 0;  row <  numRecordSetRows;  row++)
            {
                if (!resultSet.next())
                {
                    endOfRecords = true;
                    break;
                }

                int ID = resultSet.getInt(1);

                String name = resultSet.getString(2);

                // Trims the description read from the database. A null description stays null.
                if (name != null)
                    name = name.trim();

            // Add a row

                Vector newRow = new Vector();
                newRow.addElement(name);
                rows.addElement(newRow);

            // Add the key values

                Vector newKey = new Vector();
                newKey.addElement(new Integer(ID));
                keys.addElement( newKey );

            // Increment the number of rows read

                numCurrentSetRows++;
                // lastRecordSetRow is a running position within the whole result. It is not reset
                // here, so the navigators depend on it staying in step with the rows that have
                // been read.
                lastRecordSetRow++;

            } // end for each row in the result set

            if (!endOfRecords && !resultSet.next())
                endOfRecords = true;

            try
            {
                fireTableChanged( null );
            }
            catch (Exception e) {};

            // getNumRecordSetRows returns numRecords, which is the count(*) total and not the page
            // size. That gives labels such as "Records 1 to 50 [of 120]".
            navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
        } // end loadRecordSet()

//------------------------------------------------------------------------------

        public void clear()

//------------------------------------------------------------------------------

        {
            rows = new Vector<Vector<Object>>();                    // vector of vector (row) column values
            keys = new Vector<Vector<Object>>();                    // vector of vector (row) column key values
            modifiedRows = new Vector<Integer>();   // vector of modified rows

            try
            {
                fireTableChanged(null);
            }
            catch (Exception e) {};
        } // end clear()

//------------------------------------------------------------------------------

        public void addRow(int rowId)

//------------------------------------------------------------------------------

        {
        // Adjust the modifiedRows list for new row

            for (int i = 0; i < modifiedRows.size(); i++)
            {
                int row = ((Integer)modifiedRows.elementAt( i )).intValue();
                if (row >= rowId)
                    modifiedRows.setElementAt(new Integer(row + 1), i);
            }

        // Add a new element to the rows vector with null values for each column

            Vector newRow = new Vector();
            newRow.addElement( null );
            rows.insertElementAt(newRow, rowId);

            Vector newKey = new Vector();
            newKey.addElement( null );
            keys.insertElementAt(newKey, rowId);

        // Add the row to the list of modified rows so the above null
        // values will be inserted as a new record in the database

            if (modifiedRows.indexOf(new Integer(rowId)) < 0)
                modifiedRows.addElement(new Integer(rowId));

        // Inform the table object that a new row has been inserted

            try
            {
                fireTableChanged(null);
            }
            catch (Exception e) {};
        } // end addRow()

//------------------------------------------------------------------------------

        public void deleteRow(int rowId) throws Exception

//------------------------------------------------------------------------------

        {
        // Delete record in the database

            try
            {
            // Check if the row is already in the database

                if (checkDBRow(rowId))
                {
                // Get the row id

                    int ID = ((Integer)getKeyValueAt(rowId, 0)).intValue();

                // Get the name

                    String name = (String)getValueAt(rowId, 0);

                    if (name != null)
                        name = name.trim();

                // Check that the Body Style has not been assigned to any Test Sessions

                  for (int i = 0; i < references.length; i += 3)
                  {
                    boolean assigned = false;

                    String query = " select 0 from   " + references[i];
                    query = query + " where  " + references[i + 1] + " = " + ID;

                    try
                    {
                        ResultSet resultSet = Params.db_statement.executeQuery(query);

                        if (resultSet.next())
                            assigned = true;

                        resultSet.close();
                    }
                    catch (SQLException ex)
                    {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                    }

                    // A body style used by any test session is not deleted. The exception stops
                    // the whole delete loop in BodyStyle.delete.
                    if (assigned)
                        throw new Exception(heading.charAt(0) + heading.substring(1).toLowerCase() + " '" + name + "' has been assigned to one or more " + references[i + 2]);
                  }

                // Delete the row

                    String delete = " delete from " + tableName;
                    delete = delete + " where  ID = " + ID;

                    try
                    {
                        Params.db_statement.executeUpdate(delete);
                    }
                    catch (SQLException ex)
                    {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                    }

                    lastRecordSetRow--;
                    numCurrentSetRows--;
                    numRecords--;
                    navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
                }
            }
            catch (Exception e)
            {
                throw e;
            }

        // Remove the row from the modifiedRows vector if it is present

            if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
                modifiedRows.remove(new Integer(rowId));

        // Re-index the modifiedRows list to match the deleted rows

            for (int i = 0;  i < modifiedRows.size();  i++)
            {
                int row = ((Integer)modifiedRows.elementAt(i)).intValue();
                if (row > rowId)
                    modifiedRows.setElementAt( new Integer(row - 1), i);
            }

        // Remove the row from the table vectors

            rows.removeElementAt( rowId );
            keys.removeElementAt( rowId );

        //  Inform the table object that a row has been deleted

            fireTableRowsDeleted(rowId, rowId);
        } // end deleteRow()

      //------------------------------------------------------------------------------

        public void save() throws Exception

      //------------------------------------------------------------------------------

        {
            String saveStatement = "";

        // For each modified row...

            for (int row = 0; row < modifiedRows.size(); row++)
            {
                int rowId = ((Integer) modifiedRows.elementAt(row)).intValue();

            // Check for missing name

                if ((String) getValueAt(rowId, 0) == null || ((String) getValueAt(rowId, 0)).equals(""))
                    throw new Exception("Enter an " + heading.toLowerCase());

            // Get the name

                String name = (String) getValueAt(rowId, 0);

                // Quotes and escapes the trimmed name for a SQL string literal. The empty check
                // above ensures the name is not null at this point.
                if (name != null)
                    name = "'" + StringManager.SQLStringFormat(name.trim()) + "'";

            // Check if the row is already in the database
                int ID = 0;

                try
                {
                    if (checkDBRow(rowId))
                    {
                    // Row id is alrady in database so update record

                    // Get the row id

                        ID = ((Integer) getKeyValueAt(rowId, 0));

                        saveStatement = " update " + tableName;
                        saveStatement = saveStatement + " set    Description = " + name;
                        saveStatement = saveStatement + " where	 ID = " + ID;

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
                    // Row id is not in database so get next id

                        try
                        {
                            // The new ID is stored as the row's key before the insert. If the
                            // insert then fails, the row is treated as existing on a later save
                            // and gets an update instead.
                            ID = (int) IDGenerator.getID(tableName, "ID");
                            setKeyValueAt(new Integer(ID), rowId, 0);
                        }
                        catch (Exception e)
                        {
                            throw e;
                        }

                    // Create a new database record

                        saveStatement = " insert into " + tableName;
                        saveStatement = saveStatement + "   (ID,";
                        saveStatement = saveStatement + "    Description)";
                        saveStatement = saveStatement + " values (" + ID + ",";
                        saveStatement = saveStatement + name + ")";
                        try {
                            Params.db_statement.executeUpdate(saveStatement);
                        }
                        catch (SQLException ex)
                        {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                        }
                    }
                }
                catch (Exception e)
                {
                    throw e;
                }
            } // next modified row

        // Remove all modified rows from the modifiedRows vector

            modifiedRows = new Vector<Integer>();
        } // end save()

//------------------------------------------------------------------------------

        private boolean checkDBRow(int rowId) throws Exception

//------------------------------------------------------------------------------

        {
        // Check if the row is already in the database

            boolean DBrecord = false;

            // A null key marks a row added in the table but never saved. Such a row skips the
            // database lookup.
            if (getKeyValueAt(rowId, 0) != null)
            {
            // Row has a key, look it up in the database

                int ID = ((Integer) getKeyValueAt(rowId, 0));

                try
                {
                    String query = " select 0 from   " + tableName;
                    query += " where  ID = " + ID;
                    resultSet = Params.db_statement.executeQuery(query);

                    if (resultSet.next())
                        DBrecord = true;

                    resultSet.close();
                }
                catch (SQLException ex)
                {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                }
            }
            return DBrecord;
        } // end checkDBRow()

//------------------------------------------------------------------------------

        public int getFirstRecordSetRow()

//------------------------------------------------------------------------------

        {
            return firstRecordSetRow;
        }

//------------------------------------------------------------------------------

        public int getLastRecordSetRow()

//------------------------------------------------------------------------------

        {
            return lastRecordSetRow;
        }

//------------------------------------------------------------------------------

        public int getNumCurrentSetRows()

//------------------------------------------------------------------------------

        {
            return numCurrentSetRows;
        }

//------------------------------------------------------------------------------

        public int getNumRecordSetRows()

//------------------------------------------------------------------------------

        {
            // Returns the total record count from count(*), not the page size.
            return numRecords;
        }

//------------------------------------------------------------------------------

        public boolean getEndOfRecords()

//------------------------------------------------------------------------------

        {
            return endOfRecords;
        }

//------------------------------------------------------------------------------

        public int getColumnCount()

//------------------------------------------------------------------------------

        {
            return columnNames.length;
        }

//------------------------------------------------------------------------------

        public int getRowCount()

//------------------------------------------------------------------------------

        {
            return rows.size();
        }

//------------------------------------------------------------------------------

        public String getColumnName(int column)

//------------------------------------------------------------------------------

        {
            if (columnNames[column] != null)
            {
                return columnNames[column];
            }
            else
            {
                return "";
            }
        }

//------------------------------------------------------------------------------

        public Class getColumnClass(int column)

//------------------------------------------------------------------------------

        {
            if (column == 0)
                return String.class;
            else
                return Object.class;
        }

//------------------------------------------------------------------------------

        public boolean isCellEditable(int row, int column)

//------------------------------------------------------------------------------

        {
            {
                // Every cell is editable, including rows that came from the database.
                return true;
            }
        }

//------------------------------------------------------------------------------

        public Object getValueAt(int aRow, int aColumn)

//------------------------------------------------------------------------------

        {
            Vector row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

//------------------------------------------------------------------------------

        public Object getKeyValueAt(int aRow, int aColumn)

//------------------------------------------------------------------------------

        {
            Vector key = (Vector) keys.elementAt(aRow);
            return key.elementAt(aColumn);
        } // end getKeyValueAt()

//------------------------------------------------------------------------------

        public void setValueAt(Object value, int row, int column)

//------------------------------------------------------------------------------

        {
        // Add the row to the modfified rows vector if not already present

            if (modifiedRows.indexOf(new Integer(row)) < 0)
                modifiedRows.addElement(new Integer(row));

        // Update the rows vector with the new value

            Vector dataRow = (Vector) rows.elementAt(row);
            dataRow.setElementAt(value, column);

        // Inform the table that a cell has had an update

            fireTableCellUpdated(row, column);
        } // end setValueAt()

//------------------------------------------------------------------------------

        public void setKeyValueAt(Object value, int row, int column)

//------------------------------------------------------------------------------

        {
            Vector keyRow = (Vector) keys.elementAt(row);
            keyRow.setElementAt(value, column);
        } // end setKeyValueAt()

//------------------------------------------------------------------------------

        public boolean modified()

//------------------------------------------------------------------------------

        {
            // True whenever an edit, insert or delete bookkeeping has left modified row indexes
            // pending.
            if (modifiedRows.isEmpty())
                return false;
            else
                return true;
        }
    } // end BodyStyleModel class
} // end BodyStyle class
