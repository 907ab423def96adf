/*
 * Shows an editable, paged, one-column table of vehicle make descriptions read from
 * tblVehicleMake, with back and forward buttons and a header click that toggles the sort. The
 * panel owns the JTable and its navigation controls. The inner table model holds the current page
 * of rows, a parallel vector of database IDs and the indices of edited rows, and runs all SQL
 * through Params.db_statement. find(), reached from init() or a header click, reloads from the
 * first page, while add(), delete() and save() edit the model and write to the database.
 */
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
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class VehicleMake extends JPanel {
   private VehicleMakeModel vehicleMakeModel = new VehicleMakeModel();
   private JTable vehicleMakeTable = new JTable(vehicleMakeModel);
   private JScrollPane vehicleMakeTableScrollPane = new JScrollPane(vehicleMakeTable);
   private JButton navigateBack;
   private JButton navigateForward;
   private JLabel navigateLabel = new JLabel();
   /**
    * Model column the query is ordered by, and its SQL direction; the inner model reads both when
    * it builds its query, so they must be set before find() runs.
    */
   private int sortColumn = 0;
   private String sortDirection = "asc";

   VehicleMake() {
      // Detail table
      resultsTable();
      
      // Navigation panel
      JPanel navigationPanel = setupNavigationPanel();

      // Layout
      Box workBox = Box.createVerticalBox();
      Box detailBox = Box.createHorizontalBox();
      Box navigationBox = Box.createHorizontalBox();

      // Add table
      detailBox.add(vehicleMakeTableScrollPane);
      navigationBox.add(navigationPanel);

      // Main layout area
      workBox.add(Box.createVerticalStrut(30));
      workBox.add(detailBox);
      workBox.add(Box.createVerticalStrut(5));
      workBox.add(navigationBox);

      add(workBox);
   }
   private void resultsTable() {
      // Table
      vehicleMakeTable.setPreferredScrollableViewportSize(new Dimension(250,370));
      setColumnSizes();
      setColumnCells();
      vehicleMakeTable.setShowHorizontalLines(false);
      // Sort event
      JTableHeader tableHeader = vehicleMakeTable.getTableHeader();
      // Clicking a header re-sorts from the first page: clicking the same column flips between asc
      // and desc, and any other column starts at asc.
      tableHeader.addMouseListener(new MouseAdapter() {
         public void mouseClicked(MouseEvent e) {
            TableColumnModel columnModel = vehicleMakeTable.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            // Converts the view index to a model index so the choice still holds if columns are
            // reordered; -1 means the click hit no column and is ignored.
            int column = vehicleMakeTable.convertColumnIndexToModel(viewColumn);
            if (e.getClickCount() == 1 && column != -1) {
               // get direction
               if (column == sortColumn) {
                  if (sortDirection.equals("asc"))
                     sortDirection = "desc";
                  else
                     sortDirection = "asc";
               }
               else
                  sortDirection = "asc";
               
               // populate results table
               sortColumn = column;
               find();
            }
         }
      });
   }
   /**
    * Builds a two-cell grid with the record-range label on the left and the back and forward
    * buttons on the right. Both buttons start disabled until find() has loaded a page.
    */
   private JPanel setupNavigationPanel() {
      navigateBack = new JButton(Images.backIcon);
      navigateForward = new JButton(Images.forwardIcon);
      navigateBack.setToolTipText("Previous group of records");
      navigateForward.setToolTipText("Next group of records");
      navigateBack.setPreferredSize(new Dimension(22,22));
      navigateForward.setPreferredSize(new Dimension(22,22));
      navigateBack.setEnabled(false);
      navigateForward.setEnabled(false);
      navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
      navigateLabel.setForeground(Color.black);
      navigateBack.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               // previousRecordSet may return without reloading, either on the first page or when
               // Params.navigation.saveModifications() returns false. The rows and counters are
               // then left as they were, and the buttons below are re-evaluated from them.
               vehicleMakeModel.previousRecordSet();
               navigateBack.setCursor(Cursor.getDefaultCursor());
               // A reload rebuilds the table's columns and clears its selection, so widths,
               // renderers, the editor and the first-row selection are applied again here.
               setColumnSizes();
               setColumnCells();
               vehicleMakeTable.addRowSelectionInterval(0,0);
               vehicleMakeTable.requestFocus();
               // Back is usable whenever the page does not start at record 1; forward is usable
               // only while the model has not reached the end of the result set.
               if (vehicleMakeModel.getFirstRecordSetRow() == 1)
                  navigateBack.setEnabled(false);
               else
                  navigateBack.setEnabled(true);
               if (vehicleMakeModel.getEndOfRecords())
                  navigateForward.setEnabled(false);
               else
                  navigateForward.setEnabled(true);
            }
            catch (Exception e) {
               JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      navigateForward.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
               // Same sequence as the back button; nextRecordSet returns without change once
               // endOfRecords is set.
               vehicleMakeModel.nextRecordSet();
               navigateForward.setCursor(Cursor.getDefaultCursor());
               setColumnSizes();
               setColumnCells();
               vehicleMakeTable.addRowSelectionInterval(0,0);
               vehicleMakeTable.requestFocus();
               if (vehicleMakeModel.getFirstRecordSetRow() == 1)
                  navigateBack.setEnabled(false);
               else
                  navigateBack.setEnabled(true);
               if (vehicleMakeModel.getEndOfRecords())
                  navigateForward.setEnabled(false);
               else
                  navigateForward.setEnabled(true);
            }
            catch (Exception e) {
               JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      JPanel navLabelPanel = new JPanel();
      navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
      navLabelPanel.add(navigateLabel);
      JPanel navButtonPanel = new JPanel();
      navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,0,0));
      navButtonPanel.add(navigateBack);
      navButtonPanel.add(navigateForward);
      JPanel navPanel = new JPanel();
      navPanel.setLayout(new GridLayout(0,2,0,0));
      navPanel.add(navLabelPanel);
      navPanel.add(navButtonPanel);
      return navPanel;
   }
   /**
    * columnNames has one entry, so column 0 is the only column to size.
    */
   private void setColumnSizes() {
      TableColumn column = null;
      column = vehicleMakeTable.getColumnModel().getColumn(0);
      column.setPreferredWidth(250);
   }
   /**
    * Must run after every reload, because rebuilt columns lose their renderer and editor. The
    * header renderer is adjusted only when it is a DefaultTableCellRenderer, as the casts require.
    */
   private void setColumnCells() {
      // table header
      TableCellRenderer headerRenderer = vehicleMakeTable.getTableHeader().getDefaultRenderer();
      if (headerRenderer instanceof DefaultTableCellRenderer) {
         ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Vehicle Makes");
         ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
      }
      // Vehicle make
      MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
      renderer.setToolTipText("Vehicle make");
      renderer.setHorizontalAlignment(SwingConstants.LEFT);
      vehicleMakeTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
      TextField vehicleMake = new TextField();
      vehicleMake.setFont(vehicleMake.getFont().deriveFont(11f));
      CellEditor editor = new CellEditor(vehicleMake);
      // A single click starts editing instead of the default double click.
      editor.setClickCountToStart(1);
      vehicleMakeTable.getColumnModel().getColumn(0).setCellEditor(editor);
   }
   /**
    * Puts the top-left corner of the row's cell at the viewport origin, so the row becomes the
    * first visible line rather than just being brought into view.
    */
   private void scrollRowToVisible(int row) {
      JViewport viewport = vehicleMakeTableScrollPane.getViewport();
      Rectangle rect = vehicleMakeTable.getCellRect(row,0,true);
      viewport.setViewPosition(rect.getLocation());
      Params.frame.repaint();
   }
   private void editCell(int row, int column) {
      // Deferred to the event queue so editing starts after the current event, including the table
      // change fired by addRow, has been handled. The cast means the column's editor must be a
      // DefaultCellEditor.
      EventQueue.invokeLater(new Runnable() {
         public void run() {
            vehicleMakeTable.editCellAt(row,column);
            vehicleMakeTable.requestFocus();
            ((DefaultCellEditor)vehicleMakeTable.getCellEditor(row,column)).getComponent().requestFocus();
         }
      });
   }

   public void init() {
      find();
   }
   /**
    * Empties the model and hides the navigation controls; the model's paging counters stay as they
    * are until the next executeQuery resets them.
    */
   public void clear() {
      vehicleMakeModel.clear();
      setColumnSizes();
      setColumnCells();
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
   }
   /**
    * Runs the query from the first page with wait cursors on the frame, the panel and the header.
    * A query failure is shown in a dialog and processing goes on with whatever rows the model
    * holds, so the empty-result branch below also covers failed loads.
    */
   public void find() {
	  Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	  setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	  vehicleMakeTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      try {
         vehicleMakeModel.executeQuery();
      }
      catch (Exception e) {
          JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      setColumnSizes();
      setColumnCells();
      // With no rows, the model is cleared, all navigation is hidden and the status line reports
      // that nothing matched.
      if (vehicleMakeModel.getRowCount() < 1) {
    	 vehicleMakeModel.clear();
         vehicleMakeModel.clear();
         setColumnSizes();
         setColumnCells();
         navigateBack.setVisible(false);
         navigateForward.setVisible(false);
         navigateLabel.setVisible(false);
         Params.navigation.setStatus("No matching entries found");
      }
      else {
    	  // The reload cleared the selection, so the first row is selected to give focus a target.
    	  // Back is disabled because executeQuery always restarts at record 1; forward is enabled
    	  // only when more rows remain.
    	  vehicleMakeTable.addRowSelectionInterval(0,0);
    	  vehicleMakeTable.requestFocus();
          navigateBack.setVisible(true);
          navigateForward.setVisible(true);
          navigateLabel.setVisible(true);
          navigateBack.setEnabled(false);
          if (!vehicleMakeModel.getEndOfRecords())
             navigateForward.setEnabled(true);
      }
	  Params.frame.setCursor(Cursor.getDefaultCursor());
	  setCursor(Cursor.getDefaultCursor());
	  vehicleMakeTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
   }
   /**
    * Pending edits are committed first, so the edited value lands on its row before indices shift.
    * The new blank row goes just below the selected row, or at the top when nothing is selected.
    * For example, with row 4 selected the new row becomes row 5, is selected, scrolled to the top
    * of the view and opened for editing.
    */
   public void add() {
      // Stop cell editing
      if (vehicleMakeTable.isEditing())
         ((DefaultCellEditor)vehicleMakeTable.getCellEditor()).stopCellEditing();
      // Where to insert?
      int rowId = 0;
      if (vehicleMakeTable.getSelectedRowCount() > 0)
         rowId =  vehicleMakeTable.getSelectedRow() + 1;
      // add new row
      vehicleMakeModel.addRow(rowId);
      // Reset column widths and cell types
      setColumnSizes();
      setColumnCells();
      vehicleMakeTable.addRowSelectionInterval(rowId,rowId);
      scrollRowToVisible(rowId);
      editCell(rowId,0);
   }
   /**
    * Commits any open edit so the value being typed is included in the save. The model then writes
    * each flagged row, and any exception goes to the caller.
    */
   public void save() throws Exception {
      // Stop cell editing
      if (vehicleMakeTable.isEditing())
         ((DefaultCellEditor)vehicleMakeTable.getCellEditor()).stopCellEditing();
      try {
         // Save modified data
         vehicleMakeModel.save();
      }
      catch (Exception e) {
         throw e;
      }
      setColumnSizes();
      setColumnCells();
   }
   /**
    * Deletes every selected row, working from the highest index down so each removal leaves the
    * indices still to be processed unchanged. For selected rows 1 and 3, row 3 goes first, then
    * row 1. selectRows is captured before the loop changes the selection.
    */
   public void delete() throws Exception {
     // Stop cell editing
     if (vehicleMakeTable.isEditing())
        ((DefaultCellEditor)vehicleMakeTable.getCellEditor()).stopCellEditing();
     int rowId = 0;
     if (vehicleMakeTable.getSelectedRowCount() > 0) {
        rowId = vehicleMakeTable.getSelectedRow();
        int[] selectRows = vehicleMakeTable.getSelectedRows();
        for (int row=vehicleMakeTable.getSelectedRowCount()-1; row>=0; row--) {
	        rowId = selectRows[row];
	        // delete from db and rowset
	        try {
	            vehicleMakeModel.deleteRow(rowId);
	        }
	        catch (Exception e) {
	       	 throw e;
	        }
	        // adjust selections
	        if (vehicleMakeModel.getRowCount() > 0) {
	       	vehicleMakeTable.clearSelection();
	           if (rowId == 0)
	           	vehicleMakeTable.addRowSelectionInterval(0,0);
	           else
	           	vehicleMakeTable.addRowSelectionInterval(rowId-1,rowId-1);
	        }
        }
        return;
     }
     // Reached only when no row is selected.
     throw new Exception("No Row Selected");
  }
  public boolean modified() {
    return vehicleMakeModel.modified();
  }

   /**
    * Holds one page of at most numRecordSetRows rows. rows and keys are parallel: index i in rows
    * is the displayed description, and index i in keys is the matching tblVehicleMake ID, or null
    * for a row not yet inserted. modifiedRows lists the indices of rows to write on save, without
    * repeats.
    */
   class VehicleMakeModel extends AbstractTableModel {
      String query, countQuery;
      ResultSet resultSet;
      String[] columnNames = {"Vehicle Make"};
      // Data
      Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
      Vector<Vector<Object>> keys = new Vector<Vector<Object>>();  // Keys
      Vector<Integer> modifiedRows = new Vector<Integer>();
      /**
       * firstRecordSetRow and lastRecordSetRow are the 1-based positions of the current page
       * within the ordered result, for example 51 and 100 for the second full page.
       * lastRecordSetRow is 0 before anything is loaded, and numRecords is the total from the
       * count query.
       */
      boolean endOfRecords = false;
      int firstRecordSetRow = 1;
      int lastRecordSetRow = 0;
      int numRecords = 0;
      int numCurrentSetRows = 0;
      int numRecordSetRows = 50;
      
      public VehicleMakeModel() {
      }
      /**
       * Rebuilds both queries from the outer sort settings, refreshes the total, then resets the
       * page position so nextRecordSet loads page one. A count failure is only shown in a dialog,
       * and loading goes on with the previous total.
       */
      public void executeQuery() throws Exception {
		//----- Find query ----- 
		query = " select ID, " + 
				"        Description" +
				" from   tblVehicleMake";
		countQuery = " select count(*)" + 
				" from   tblVehicleMake";
		// Only column 0 is handled, ordering by Description in sortDirection.
		switch (sortColumn) {
			case (0):
				query = query + " order by Description " + sortDirection;
				break;
		}
		try {
			getNumRecords();
		}
		catch(Exception ex) {
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		firstRecordSetRow = 1;
		lastRecordSetRow = 0;
		endOfRecords = false;
		try {
			nextRecordSet();
		}
		catch(Exception e) {
			throw e;
		}
      }
      /**
       * Leaves numRecords unchanged when the count query returns no row. SQL errors are rewrapped
       * into a plain Exception carrying the SQL state and the vendor error code.
       */
      public void getNumRecords() throws Exception {
		try {
			resultSet = Params.db_statement.executeQuery(countQuery);
			if (resultSet.next())
				numRecords = resultSet.getInt(1);
			resultSet.close();
		}
		catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
      }
      /**
       * Loads the next page by re-running the full query and skipping lastRecordSetRow rows. After
       * page one, lastRecordSetRow is 50, so 50 rows are skipped and firstRecordSetRow ends at 51;
       * loading 50 more makes lastRecordSetRow 100. Does nothing once endOfRecords is set, or when
       * Params.navigation.saveModifications() returns false.
       */
      public void nextRecordSet() throws Exception {
         if (endOfRecords == true)
            return ;
         // Save entries to db
         if (Params.navigation.saveModifications() == false)
            return ;
         // Fresh vectors replace the old page; modified-row indices from that page no longer
         // apply.
         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();
         modifiedRows = new Vector<Integer>();
         try {
            resultSet = Params.db_statement.executeQuery(query);
         }
         catch (SQLException ex) {
    	    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }
         // Scroll to position
         if (lastRecordSetRow > 0) {
            firstRecordSetRow = 1;
            while (firstRecordSetRow <= lastRecordSetRow) {
               resultSet.next();
               firstRecordSetRow+=1;
            }
         }
         // Load rows
         try {
            loadRecordSet();
         }
         catch (Exception e) {
            throw e;
         }
         resultSet.close();
      }
      /**
       * Goes back one page by re-running the query and skipping to the start of the previous page.
       * The skip count is lastRecordSetRow minus this page's size minus a full page. On page
       * three, holding 20 rows with lastRecordSetRow at 120, it skips 120 - (20 + 50) = 50 rows
       * and sets the counters to 51 and 50; loading then raises lastRecordSetRow back to 100.
       */
      public void previousRecordSet() throws Exception {
         if (firstRecordSetRow == 1)
            return ;
         // Save entries to db
         if (Params.navigation.saveModifications() == false)
            return ;
         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();
         modifiedRows = new Vector<Integer>();
         try {
            resultSet = Params.db_statement.executeQuery(query);
         }
         catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
         }
         // Scroll to position
         if (firstRecordSetRow > 1) {
            // Moving back always leaves rows after the loaded page, so the end flag is reset.
            endOfRecords = false;
            firstRecordSetRow = 1;
            while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)) {
               resultSet.next();
               firstRecordSetRow+=1;
            }
            lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
         }
         // Load rows
         try {
            loadRecordSet();
         }
         catch (Exception e) {
            throw e;
         }
         resultSet.close();
      }
      /**
       * Loads up to numRecordSetRows (50) rows from the current cursor position. endOfRecords
       * becomes true when next() returns false, also on the read after a full page.
       */
      private void loadRecordSet() throws Exception {
         int ID;
         String name;
         // numCurrentSetRows counts the rows in this page; previousRecordSet needs it to find
         // where the previous page starts.
         numCurrentSetRows = 0;
         for (int row=0;row<numRecordSetRows;row++) {
            if (resultSet.next() == false) {
               endOfRecords = true;
               break ;
            }
            // Vehicle make
            ID = resultSet.getInt(1);
            name = resultSet.getString(2);
            if (name != null)
               name = name.trim();
            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(name);
            rows.addElement(newRow);
            // ID
            Vector<Object> newKey = new Vector<Object>();
            newKey.addElement(new Integer(ID));
            keys.addElement(newKey);
            numCurrentSetRows = numCurrentSetRows + 1;
            lastRecordSetRow = lastRecordSetRow + 1;
         }
         if (!endOfRecords && !resultSet.next())
            endOfRecords = true;
         try {
            // A null event reaches JTable as a whole-structure change that rebuilds its columns,
            // which is why the panel reapplies sizes and cells after each load.
            fireTableChanged(null);
         }
         catch (Exception e) {
            // No error handling
         }     
         // For the second page of 120 records this reads "Records 51 to 100 [of 120]"; the last
         // figure is the count-query total.
         navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
      }
      /**
       * Empties the page without touching the paging counters or the label.
       */
      public void clear() {
         rows = new Vector<Vector<Object>>();
         keys = new Vector<Vector<Object>>();
         modifiedRows = new Vector<Integer>();
         try {
            fireTableChanged(null);
         }
         catch (Exception e) {
            // No error handling
         }     
      }
      /**
       * Flagged indices at or after rowId shift up by one to stay on the same rows. For
       * modifiedRows holding 2 and 5, inserting at 3 gives 2 and 6, and then 3 is added for the
       * new row.
       */
      public void addRow(int rowId) {
         for (int i=0; i<modifiedRows.size(); i++) {
            int row = (modifiedRows.elementAt(i)).intValue();
            if (row >= rowId)
               modifiedRows.setElementAt(new Integer(row + 1),i);
         }
         // Vehicle make
         Vector<Object> newRow = new Vector<Object>();
         newRow.addElement(null);
         rows.insertElementAt(newRow,rowId);
         // ID
         Vector<Object> newKey = new Vector<Object>();
         // A null key marks the row as new, so checkDBRow returns false and save() inserts it.
         newKey.addElement(null);
         keys.insertElementAt(newKey,rowId);
         // Flag modification
         if (modifiedRows.indexOf(new Integer(rowId)) < 0)
            modifiedRows.addElement(new Integer(rowId));
         
         try {
            fireTableChanged(null);
         }
         catch (Exception e) {
            // No error handling
         }     

      }
      /**
       * Only rows that exist in tblVehicleMake touch the database; a new, unsaved row is simply
       * dropped from the page. A database row is refused, with a message naming the make, while
       * tblVehicleModel, tblVehicleDerivative or tblTestSession still refers to its ID, and is
       * deleted only after all three checks pass.
       */
      public void deleteRow(int rowId) throws Exception {
         // If exists on database, delete
         try {
	         if (checkDBRow(rowId) == true) {
                int ID = ((Integer)getKeyValueAt(rowId,0)).intValue();
                String name = (String)getValueAt(rowId,0);
                if (name != null)
                	name = name.trim();
	            // Check - tblVehicleModel
	            boolean assigned = false; 
		        String query = " select 0" +
				               " from   tblVehicleModel" +
				               " where  VehicleMakeID = " + ID;
		        ResultSet resultSet;
		        try {
	                resultSet = Params.db_statement.executeQuery(query);
	                if (resultSet.next())
	                   assigned = true;
	                resultSet.close();
		        }
		        catch (SQLException ex) {
                   throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		        }
		        if (assigned == true)
		           throw new Exception("Vehicle make '" + name + "' has been assigned to one or more vehicle model");
	            // Check - tblVehicleDerivative
	            assigned = false; 
		        query = " select 0" +
				               " from   tblVehicleDerivative" +
				               " where  VehicleMakeID = " + ID;
		        try {
	                resultSet = Params.db_statement.executeQuery(query);
	                if (resultSet.next())
	                   assigned = true;
	                resultSet.close();
		        }
		        catch (SQLException ex) {
                   throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		        }
		        if (assigned == true)
		           throw new Exception("Vehicle make '" + name + "' has been assigned to one or more vehicle derivative");
	            // Check - tblTestSession
	            assigned = false; 
		        query = " select 0" +
				               " from   tblTestSession" +
				               " where  VehicleMakeID = " + ID;
		        try {
	                resultSet = Params.db_statement.executeQuery(query);
	                if (resultSet.next())
	                   assigned = true;
	                resultSet.close();
		        }
		        catch (SQLException ex) {
                   throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		        }
		        if (assigned == true)
		           throw new Exception("Vehicle make '" + name + "' has been assigned to one or more test session(s)");

		        // Perform delete
                String delete = " delete from tblVehicleMake" +
		                        " where  ID = " + ID;
		        try {
		           Params.db_statement.executeUpdate(delete);
		           // The page counters shrink by one so later page skips match a result that is
		           // one row shorter.
		           lastRecordSetRow = lastRecordSetRow - 1;
		           numCurrentSetRows = numCurrentSetRows - 1;
		        }
		        catch (SQLException ex) {
                   throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		        }
	         }
         }
         catch (Exception e) {
            throw e;
         }

         // Remove modification flag
         if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
            modifiedRows.remove(new Integer(rowId));

         // Adjust modifiedRows vector;
         for (int i=0; i<modifiedRows.size(); i++) {
            int row = (modifiedRows.elementAt(i)).intValue();
            if (row > rowId)
               modifiedRows.setElementAt(new Integer(row - 1),i);
         }

         // Remove row
         rows.removeElementAt(rowId);      

         // Remove key
         keys.removeElementAt(rowId);      

         // Notify listeners that the row has been deleted
         fireTableRowsDeleted(rowId,rowId);
      }
      /**
       * Writes each flagged row in order: rows with an existing database record are updated, and
       * the others get a new ID from IDGenerator and are inserted. An empty or null description
       * throws before that row is written. Rows already written in this call stay flagged, because
       * the list is cleared only after the loop, and their stored key makes the next save update
       * them.
       */
      public void save() throws Exception {
         String saveStatement = "";
         // Save modified rows
         for (int row=0; row<modifiedRows.size(); row++) {
            int rowId = (modifiedRows.elementAt(row)).intValue();
            // Vehicle make
            if ((String)getValueAt(rowId,0) == null || ((String)getValueAt(rowId,0)).equals(""))
               throw new Exception("Enter an vehicle make");
            String name = (String)getValueAt(rowId,0);
            if (name != null)
               name = "'" + StringManager.SQLStringFormat(name.trim()) + "'";
            int ID = 0;
            try {
	            if (checkDBRow(rowId) == true) {
	            	// Update
	                ID = ((Integer)getKeyValueAt(rowId,0)).intValue();
	                saveStatement = " update tblVehicleMake" +
					                " set    Description = " + name +
					                " where	 ID = " + ID;
	                try {
		                Params.db_statement.executeUpdate(saveStatement);
	                }
                    catch (SQLException ex) {
        				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	                }
	            }
	            else {
	            	// Insert
	            	// Set ID with new value
                    try {
    	            	ID = (int)IDGenerator.getID("tblVehicleMake","ID");
        			    // Storing the new ID in keys makes later saves of this row take the update
        			    // path.
        			    setKeyValueAt(new Integer(ID),rowId,0);
                    }
                    catch (Exception e) {
                        throw e;
                    }
                    // Save data
	            	saveStatement = " insert into tblVehicleMake" +
	                                " (ID,    Description)" +
	                                " values (" + ID + "," + name + ")";
	                try {
		                Params.db_statement.executeUpdate(saveStatement);
	                }
                    catch (SQLException ex) {
        				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
	                }
	            }
            }
            catch (Exception e) {
            	throw e;
            }
         }
         // Clear modifications array
         modifiedRows = new Vector<Integer>();
      }
      /**
       * True only when the row has a key and a tblVehicleMake row with that ID is found; a null
       * key returns false without querying.
       */
      private boolean checkDBRow(int rowId) throws Exception {
         boolean DBrecord = false;
         if (getKeyValueAt(rowId,0) != null) {
            int ID = ((Integer)getKeyValueAt(rowId,0)).intValue();
            try {
               String query = " select 0" +
			                  " from   tblVehicleMake" +
			                  " where  ID = " + ID;
               resultSet = Params.db_statement.executeQuery(query);
               if (resultSet.next())
                  DBrecord = true;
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
       * Returns the total from the count query, not the page size.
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
      @Override
      public String getColumnName(int column) {
         if (columnNames[column] != null)
            return columnNames[column];
         else
            return "";
      }
      @Override
      public Class getColumnClass(int column) {
          return (column == 0 ? String.class : Object.class);
      }
      @Override
      public boolean isCellEditable(int row, int column) {
         return true;
      }
      public Object getValueAt(int aRow, int aColumn) {
         Vector<Object> row = (Vector<Object>)rows.elementAt(aRow);
         return row.elementAt(aColumn);
      }
      public Object getKeyValueAt(int aRow, int aColumn) {
         Vector<Object> key = (Vector<Object>)keys.elementAt(aRow);
         return key.elementAt(aColumn);
      }
      /**
       * Each edit flags its row once, so save() writes it a single time however many edits it had.
       */
      @Override
      public void setValueAt(Object value, int row, int column) {
         // Flag modification
         if (modifiedRows.indexOf(new Integer(row)) < 0)
            modifiedRows.addElement(new Integer(row));
         Vector<Object> dataRow = (Vector<Object>)rows.elementAt(row);
         dataRow.setElementAt(value,column);
         fireTableCellUpdated(row,column);
     }
     public void setKeyValueAt(Object value, int row, int column) {
        Vector<Object> keyRow = (Vector<Object>)keys.elementAt(row);
        keyRow.setElementAt(value,column);
     }
     /**
      * Reports whether any row is waiting to be saved; the panel's modified() passes this on.
      */
     public boolean modified() {
        if (modifiedRows.isEmpty())
           return false;
        else
           return true;
     }
   }
}
