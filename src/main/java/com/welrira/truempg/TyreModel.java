/*
 * Shows tyre models and their makes from the database in an editable table, with a make filter,
 * header-click sorting and paging in sets of 50 rows. The outer panel owns the widgets and routes
 * user actions into the inner table model, which runs the SQL, holds the current set and remembers
 * which rows were edited. init must run first: it fills the make list that the filter, the make
 * dropdown editor and the name-to-ID lookup all share, then calls find. Each full table refresh
 * rebuilds the JTable columns, so callers reapply column widths, renderers and editors afterwards.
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class TyreModel extends JPanel
{
	/**
	 * The model, table and scroll pane are built at field initialisation so the helpers called
	 * from the constructor can configure them.
	 */
	private TyreModelModel tyreModelModel = new TyreModelModel();
	private JTable tyreModelTable         = new JTable(tyreModelModel);
	private JScrollPane tyreModelTableScrollPane = new JScrollPane(tyreModelTable);

	private JButton navigateBack, navigateForward;
	private JLabel  navigateLabel = new JLabel();

	/**
	 * sortColumn is a model column index (0 make, 1 model) and sortDirection is appended as-is to
	 * the SQL order by clause, so it must stay "asc" or "desc".
	 */
	private int sortColumn         = 0;
	private String sortDirection   = "asc";

	/**
	 * Make filter; item 0 is a blank entry meaning no filter.
	 */
	private JComboBox tyreMake = new JComboBox();

	private KeyEvent lastKeyEvent;
	/**
	 * Lowest selected row index as reported by the selection model, which gives -1 when nothing is
	 * selected.
	 */
	private int selectedRow                   = 0;

	/**
	 * Parallel lists kept in the same order as the combo items, so index i in one matches index i
	 * in the other; element 0 is the blank name with ID 0.
	 */
	private Vector<Integer> tyreMakeIDs       = new Vector<Integer>();
	private Vector<String>  tyreMakeNames     = new Vector<String>();

	/**
	 * Lays out filter, table and navigation stacked vertically with 5-pixel gaps; no data is
	 * loaded until init is called.
	 */
	TyreModel()
	{
		JPanel filterPanel = setupFilterPanel();
		resultsTable();

		JPanel navigationPanel = setupNavigationPanel();

		Box workBox       = Box.createVerticalBox();
	  Box filterBox     = Box.createHorizontalBox();
  	Box detailBox     = Box.createHorizontalBox();
	  Box navigationBox = Box.createHorizontalBox();

		filterBox.add(filterPanel);
		detailBox.add(tyreModelTableScrollPane);
		navigationBox.add(navigationPanel);

		workBox.add(filterBox);
		workBox.add(Box.createVerticalStrut(5));
		workBox.add(detailBox);
		workBox.add(Box.createVerticalStrut(5));
		workBox.add(navigationBox);

		add(workBox);
	}

	private JPanel setupFilterPanel()
	{
		tyreMake.setEditable(false);
		tyreMake.setBackground(Color.white);
		tyreMake.setFont(tyreMake.getFont().deriveFont(Font.PLAIN));
		// Selecting a make reruns the query from the first set.
		tyreMake.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				find();
			}
		});

		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
		filterPanel.add(new JLabel("Tyre make:"));
		filterPanel.add(tyreMake);

		return filterPanel;
	}

	/**
	 * Sets the table's visible size, applies column settings, tracks the selected row and wires
	 * header clicks to sorting.
	 */
	private void resultsTable()
	{
		tyreModelTable.setPreferredScrollableViewportSize(new Dimension(500,390));

		setColumnSizes();
		setColumnCells();

		tyreModelTable.setShowHorizontalLines(false);

		tyreModelTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
			  selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
			}
		});

		JTableHeader th = tyreModelTable.getTableHeader();
		th.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
			  TableColumnModel columnModel = tyreModelTable.getColumnModel();
			  // The x position is turned into a view column and then a model column, so sorting
			  // still targets the right SQL column if columns are dragged into another order; -1
			  // means the click fell outside every column.
			  int viewColumn               = columnModel.getColumnIndexAtX(e.getX());
			  int column                   = tyreModelTable.convertColumnIndexToModel(viewColumn);

			  if(e.getClickCount() == 1 && column != -1)
			  {
					// Clicking the current sort column flips its direction; clicking another
					// column starts it ascending. Example: two clicks on Tyre Model give "asc"
					// then "desc".
					if(column == sortColumn)
					{
						if(sortDirection.equals("asc"))
							sortDirection  = "desc";
						else
							sortDirection  = "asc";
					}
					else
						sortDirection  = "asc";

					sortColumn = column;
					find();
			  }
			}
		});
	}

	/**
	 * Both paging buttons start disabled and are only enabled by find or by a completed page move.
	 */
	private JPanel setupNavigationPanel()
	{
		navigateBack    = new JButton(Images.backIcon);
		navigateForward = new JButton(Images.forwardIcon);

		navigateBack.setToolTipText("Previous group of records");
		navigateForward.setToolTipText("Next group of records");

		navigateBack.setPreferredSize(new Dimension(22,22));
		navigateForward.setPreferredSize(new Dimension(22,22));

		navigateBack.setEnabled(false);
		navigateForward.setEnabled(false);

		navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
		navigateLabel.setForeground(Color.black);

		navigateBack.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// The model reloads the data, which rebuilds the table columns and clears the
					// selection, so column settings and the first-row selection are reapplied
					// here.
					tyreModelModel.previousRecordSet();
					navigateBack.setCursor(Cursor.getDefaultCursor());
					setColumnSizes();
					setColumnCells();
					tyreModelTable.addRowSelectionInterval(0,0);
					tyreModelTable.requestFocus();

					// Back is enabled only when the new set does not start at record 1; forward
					// only while rows remain after this set.
					if(tyreModelModel.getFirstRecordSetRow() == 1)
						navigateBack.setEnabled(false);
					else
						navigateBack.setEnabled(true);

					if(tyreModelModel.getEndOfRecords())
						navigateForward.setEnabled(false);
					else
						navigateForward.setEnabled(true);
				}
				catch(Exception e)
				{
					JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		navigateForward.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				try
				{
					navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					// Same sequence as the back button, moving one set forward instead.
					tyreModelModel.nextRecordSet();
					navigateForward.setCursor(Cursor.getDefaultCursor());
					setColumnSizes();
					setColumnCells();
					tyreModelTable.addRowSelectionInterval(0,0);
					tyreModelTable.requestFocus();

					if(tyreModelModel.getFirstRecordSetRow() == 1)
						navigateBack.setEnabled(false);
					else
						navigateBack.setEnabled(true);

					if(tyreModelModel.getEndOfRecords())
						navigateForward.setEnabled(false);
					else
						navigateForward.setEnabled(true);
				}
				catch(Exception e)
				{
					JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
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
		// Two equal-width cells put the record count on the left and the buttons on the right.
		navPanel.setLayout(new GridLayout(0,2,0,0));
		navPanel.add(navLabelPanel);
		navPanel.add(navButtonPanel);

		return navPanel;
	}

	/**
	 * Both columns get 250 pixels, together matching the 500-pixel viewport width set in
	 * resultsTable.
	 */
	private void setColumnSizes()
	{
		TableColumn column = null;
		column             = tyreModelTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(250);

		column  = tyreModelTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(250);
	}

	/**
	 * Sets the centred header renderer, then a renderer and editor for each column; it is called
	 * again after every full model refresh because that refresh discards the column objects
	 * holding these settings.
	 */
	private void setColumnCells()
	{
		TableCellRenderer headerRenderer = tyreModelTable.getTableHeader().getDefaultRenderer();

	 	if(headerRenderer instanceof DefaultTableCellRenderer)
  	{
	  	((DefaultTableCellRenderer)headerRenderer).setToolTipText("Tyre Models");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
  	}

		MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Tyre make");
		renderer.setHorizontalAlignment(JLabel.LEFT);
		tyreModelTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

  	// The dropdown lists tyreMakeNames, the same vector getTyreMakes refills, so the choices
  	// follow the current make list.
  	DropdownCellEditor tyreMakeCellEditor = new DropdownCellEditor(tyreMakeNames);
  	tyreMakeCellEditor.getComponent().setFont(tyreMakeCellEditor.getComponent().getFont().deriveFont(11F));
  	tyreMakeCellEditor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent ke)
			{
				lastKeyEvent = ke;

		  	if(ke != null)
		  	{
		  		// Tab is consumed and editing jumps to the model column of the selected row, so
		  		// Tab moves between the two cells instead of leaving the table.
		  		if(ke.getKeyChar() == KeyEvent.VK_TAB)
		 			{
		 				ke.consume();

		 				if(lastKeyEvent.isShiftDown())
		 					editCell(tyreModelTable.getSelectedRow(),1);
		 				else
		 					editCell(tyreModelTable.getSelectedRow(),1);
		 				lastKeyEvent = null;
		 			}
		 		}
			}
		});
  	tyreModelTable.getColumnModel().getColumn(0).setCellEditor(tyreMakeCellEditor);

		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Tyre model");
		renderer.setHorizontalAlignment(JLabel.LEFT);
		tyreModelTable.getColumnModel().getColumn(1).setCellRenderer(renderer);

	 	TextField tyreModel = new TextField();
		tyreModel.setFont(tyreModel.getFont().deriveFont(11F));
 		CellEditor editor=new CellEditor(tyreModel);
		// A single click starts editing the model text.
		editor.setClickCountToStart(1);
  	editor.addKeyListener(new KeyAdapter()
  	{
  		public void keyPressed(KeyEvent ke)
  		{
  			lastKeyEvent = ke;

  			if(ke != null)
  			{
  				// Tab from the model column returns editing to the make column of the same row.
  				if(ke.getKeyChar() == KeyEvent.VK_TAB)
  				{
  					ke.consume();

  					if(lastKeyEvent.isShiftDown())
  						editCell(tyreModelTable.getSelectedRow(),0);
  					else
  						editCell(tyreModelTable.getSelectedRow(),0);
  					lastKeyEvent = null;
  				}
  			}
  		}
  	});
  	tyreModelTable.getColumnModel().getColumn(1).setCellEditor(editor);
	}

	/**
	 * Moves the viewport so the top-left corner of the row's first cell is at the top of the view,
	 * then repaints the main frame.
	 */
	private void scrollRowToVisible(int row)
	{
    JViewport viewport = tyreModelTableScrollPane.getViewport();

    Rectangle rect = tyreModelTable.getCellRect(row, 0, true);
    viewport.setViewPosition(rect.getLocation());

    Params.frame.repaint();
	}

	/**
	 * Deferred with invokeLater so it runs after the current key or edit event has finished; it
	 * then starts editing and moves keyboard focus into the editor component.
	 */
	private void editCell(int row,int column)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				tyreModelTable.editCellAt(row,column);
				tyreModelTable.requestFocus();
				// Column 0 carries the dropdown editor set in setColumnCells; any other column is
				// treated as a DefaultCellEditor.
				if(column == 0)
					((DropdownCellEditor)tyreModelTable.getCellEditor(row,column)).getComponent().requestFocus();
				else
					((DefaultCellEditor)tyreModelTable.getCellEditor(row,column)).getComponent().requestFocus();
			}
		});
	}

	/**
	 * Rebuilds the filter combo and both parallel vectors from tblTyreMake ordered by description;
	 * the blank first entry with ID 0 is added first so indices stay aligned with the combo.
	 */
	private void getTyreMakes() throws Exception
	{
		tyreMake.removeAllItems();
		tyreMakeIDs.removeAllElements();
		tyreMakeNames.removeAllElements();

		tyreMake.addItem("");
  	tyreMakeIDs.addElement(new Integer(0));
		tyreMakeNames.addElement("");

		String query = " select ID,"
                 + "\t Description"
                 + " from\t tblTyreMake"
                 + " order by Description";

		try
		{
  		ResultSet resultSet = Params.db_statement.executeQuery(query);

			while(resultSet.next())
			{
				int tyreMakeID          = resultSet.getInt(1);
				String tyreMakeName     = resultSet.getString(2);
	      if(tyreMakeName != null) tyreMakeName = tyreMakeName.trim();

				tyreMake.addItem(tyreMakeName);
		  	tyreMakeIDs.addElement(new Integer(tyreMakeID));
	  		tyreMakeNames.addElement(tyreMakeName);
		  }

		  resultSet.close();
		}
		catch(SQLException ex)
		{
				// SQL errors are rethrown as plain exceptions carrying the SQL state and vendor
				// error code in the message.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

	  // The combo keeps its natural width but never less than 100 pixels, at a fixed height of 21.
	  int width = (int)tyreMake.getPreferredSize().getWidth();

		if(width < 100)
			width = 100;

	  tyreMake.setPreferredSize(new Dimension(width,21));
	}

	/**
	 * Linear search of tyreMakeNames; returns the ID of the first equal name, or 0 when nothing
	 * matches, including the blank entry. With duplicate names the first one wins.
	 */
	private int getTyreMakeID(String tyreMakeName)
	{
		int tyreMakeID = 0;

		for(int i=0; i<tyreMakeNames.size(); i++)
		{
			if(tyreMakeName.equals((String)tyreMakeNames.elementAt(i)))
			{
				tyreMakeID = ((Integer)tyreMakeIDs.elementAt(i)).intValue();
				break;
			}
		}

		return tyreMakeID;
	}

	/**
	 * A failure loading makes is reported in a dialog, but find still runs with whatever list is
	 * left.
	 */
	public void init()
	{
		try
		{
			getTyreMakes();
		}
		catch(Exception ex)
		{
		 	JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
		}
		find();
	}

	/**
	 * Index 0 is the blank no-filter entry.
	 */
	public void clearFilter()
	{
		tyreMake.setSelectedIndex(0);
	}

 	/**
 	 * Empties the table and hides the paging controls without touching the database.
 	 */
 	public void clear()
 	{
 		clearFilter();
 		tyreModelModel.clear();
		setColumnSizes();
		setColumnCells();

		navigateBack.setVisible(false);
		navigateForward.setVisible(false);
		navigateLabel.setVisible(false);
  }

	/**
	 * Shows a wait cursor on the frame, panel and header while the query runs; a query error is
	 * shown in a dialog and the empty-table branch then handles the display.
	 */
	public void find()
	{
		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		tyreModelTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		try
		{
			tyreModelModel.executeQuery();
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(Params.frame,e.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
		}
		setColumnSizes();
		setColumnCells();

	  // With no rows the paging controls are hidden and the shared status line reports it.
	  if(tyreModelModel.getRowCount() < 1)
	  {
  		tyreModelModel.clear();
  		tyreModelModel.clear();
  		setColumnSizes();
  		setColumnCells();

  		navigateBack.setVisible(false);
  		navigateForward.setVisible(false);
  		navigateLabel.setVisible(false);

			Params.navigation.setStatus("No matching entries found");
	  }
	  else
	  {
	  	tyreModelTable.addRowSelectionInterval(0,0);
	  	tyreModelTable.requestFocus();

	  	navigateBack.setVisible(true);
	  	navigateForward.setVisible(true);
	  	navigateLabel.setVisible(true);

	  	// A fresh search always starts at record 1, so back is disabled; forward is enabled only
	  	// when more rows follow.
	  	navigateBack.setEnabled(false);
	  	if(!tyreModelModel.getEndOfRecords())
	  		navigateForward.setEnabled(true);
	  }

		Params.frame.setCursor(Cursor.getDefaultCursor());
		this.setCursor(Cursor.getDefaultCursor());
		tyreModelTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Any open edit is stopped first so its value reaches the model before rows shift.
	 */
	public void add()
	{
		if(tyreModelTable.isEditing())
		{
	  	if(tyreModelTable.getCellEditor() instanceof DropdownCellEditor)
	  		((DropdownCellEditor)tyreModelTable.getCellEditor()).stopCellEditing();

	  	if(tyreModelTable.getCellEditor() instanceof DefaultCellEditor)
	  		((DefaultCellEditor)tyreModelTable.getCellEditor()).stopCellEditing();
		}

  	int rowId = 0;

  	// The new row goes just below the selected row, or at the top when nothing is selected.
  	// Example: with row 3 selected it is inserted at row 4.
  	if(tyreModelTable.getSelectedRowCount() > 0)
   	{
   		rowId = tyreModelTable.getSelectedRow();
  		rowId++;
  	}

  	tyreModelModel.addRow(rowId);
 		setColumnSizes();
 		setColumnCells();

 		// The new row is selected, scrolled into view and opened in the make column for input.
 		tyreModelTable.addRowSelectionInterval(rowId,rowId);
 		scrollRowToVisible(rowId);
 		editCell(rowId,0);
	}

	public void save() throws Exception
	{
		// Stopping the open edit commits the value being typed so it is included in the save.
		if(tyreModelTable.isEditing())
		{
	  	if(tyreModelTable.getCellEditor() instanceof DropdownCellEditor)
	  		((DropdownCellEditor)tyreModelTable.getCellEditor()).stopCellEditing();

	  	if(tyreModelTable.getCellEditor() instanceof DefaultCellEditor)
	  		((DefaultCellEditor)tyreModelTable.getCellEditor()).stopCellEditing();
		}

	 	try
	 	{
	 		tyreModelModel.save();
	 	}
	 	catch(Exception e)
	 	{
	 		throw e;
	 	}
 		setColumnSizes();
 		setColumnCells();
	}

	public void delete() throws Exception
	{
		// Any open edit is stopped before rows are removed.
		if(tyreModelTable.isEditing())
		{
	  	if(tyreModelTable.getCellEditor() instanceof DropdownCellEditor)
	  		((DropdownCellEditor)tyreModelTable.getCellEditor()).stopCellEditing();

	  	if(tyreModelTable.getCellEditor() instanceof DefaultCellEditor)
	  		((DefaultCellEditor)tyreModelTable.getCellEditor()).stopCellEditing();
		}

	 	int rowId = 0;

  	if(tyreModelTable.getSelectedRowCount() > 0)
  	{
  		rowId = tyreModelTable.getSelectedRow();
    	int[] selectRows = tyreModelTable.getSelectedRows();
    	// Selected rows are deleted from the last to the first so the indices still waiting in
    	// selectRows stay valid. Example: with rows 2 and 5 selected, row 5 goes first, then row
    	// 2.
    	for(int i=tyreModelTable.getSelectedRowCount()-1; i>=0; i--)
    	{
	    	rowId = selectRows[i];
	 	   	try
	 	   	{
	 		   	tyreModelModel.deleteRow(rowId);
	 	   	}
	 	   	catch(Exception e)
	 	   	{
	 		   	// A failed row stops the loop; rows later in the table that were already processed
	 		   	// stay deleted.
	 		   	throw e;
	 	   	}

	  	 	// After each deletion the selection moves to the row above the deleted one, or to row
	  	 	// 0 when the first row was removed.
	  	 	if(tyreModelModel.getRowCount() > 0)
	 		 	{
	 			 	tyreModelTable.clearSelection();
	 			 	if(rowId == 0)
	 				 	tyreModelTable.addRowSelectionInterval(0,0);
	 			 	else
        	 	tyreModelTable.addRowSelectionInterval(rowId-1,rowId-1);
	 		 	}
      }
   	}
	  else
	  	throw new Exception("No Row Selected");
	 }

	 /**
	  * True while any row has edits not yet saved.
	  */
	 public boolean modified()
	 {
		 return tyreModelModel.modified();
	 }

	/**
	 * Table model holding one set of records: rows has the shown values (make name, model name),
	 * keys has the matching IDs (model ID, make ID) at the same index, and modifiedRows lists
	 * indices of rows needing a save.
	 */
	class TyreModelModel extends AbstractTableModel
	{
		/**
		 * Built by executeQuery and rerun by the paging methods, so every page uses the same
		 * filter and sort.
		 */
		String query,countQuery;
		ResultSet resultSet;

		String[] columnNames               = {"Tyre Make","Tyre Model"};
  	Vector<Vector<Object>> rows        = new Vector<Vector<Object>>();
  	Vector<Vector<Object>> keys        = new Vector<Vector<Object>>();
  	Vector<Integer> modifiedRows       = new Vector<Integer>();

		/**
		 * Paging state: firstRecordSetRow and lastRecordSetRow are 1-based record numbers of the
		 * current set, numRecords is the filtered total, and numRecordSetRows is the set size of
		 * 50.
		 */
		boolean endOfRecords               = false;
		int firstRecordSetRow              = 1;
		int lastRecordSetRow               = 0;
		int numRecords                     = 0;
		int numCurrentSetRows              = 0;
		int numRecordSetRows               = 50;

		public TyreModelModel()
		{
		}

		/**
		 * Builds the select and count queries, counts the matching records, resets the paging
		 * state and loads the first set.
		 */
		public void executeQuery() throws Exception
		{
			String whereClause = null;

			// The left join keeps models whose make ID has no match in tblTyreMake; their make
			// name comes back null.
			query = " select tblTyreModel.ID,"
	 						+ "        tblTyreModel.Description,"
	 						+ "        tblTyreMake.ID,"
					  	+ "        tblTyreMake.Description"
	 						+ " from   tblTyreModel"
	 						+ " left join tblTyreMake on"
	 						+ "\t tblTyreMake.ID = tblTyreModel.TyreMakeID";

			countQuery = " select count(*)"
			           + " from   tblTyreModel"
			           + " left join tblTyreMake on"
			           + "     tblTyreMake.ID = tblTyreModel.TyreMakeID";

	    // The filter compares the numeric make ID looked up from the selected name; the blank
	    // entry at index 0 adds no condition.
	    if(tyreMake.getSelectedIndex() > 0)
	    {
	    	if(whereClause == null)
	    		whereClause = " where\t tblTyreModel.TyreMakeID = " + getTyreMakeID((String)tyreMake.getSelectedItem());
	    	else
	      	whereClause = whereClause + " and    tblTyreModel.TyreMakeID = " + getTyreMakeID((String)tyreMake.getSelectedItem());
	    }

			if(whereClause != null)
			{
				query      = query + whereClause;
				countQuery = countQuery + whereClause;
			}

			// Order by is added only to the select, since the count does not need it. Example:
			// column 1 descending gives "order by tblTyreModel.Description desc".
			if(sortColumn == 0)
			  query = query + " order by tblTyreMake.Description " + sortDirection;

			if(sortColumn == 1)
			  query = query + " order by tblTyreModel.Description "  + sortDirection;

 			// A failed count is shown but does not stop loading the first set.
 			try
 			{
 				getNumRecords();
 			}
 			catch(Exception ex)
 			{
  		 	JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error", JOptionPane.ERROR_MESSAGE);
 			}

			firstRecordSetRow = 1;
			lastRecordSetRow  = 0;
			endOfRecords      = false;

			try
			{
				nextRecordSet();
			}
			catch(Exception e)
			{
				throw e;
			}
		}

		public void getNumRecords() throws Exception
		{
			try
			{
 				resultSet = Params.db_statement.executeQuery(countQuery);

  			if(resultSet.next())
   				numRecords = resultSet.getInt(1);
   			resultSet.close();
 			}
 			catch(SQLException ex)
 			{
  			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
 			}
		}

		/**
		 * Does nothing at the end of the records or when saveModifications returns false;
		 * otherwise drops the current set and unsaved edit list and reruns the query from the
		 * start.
		 */
		public void nextRecordSet() throws Exception
		{
	 		if(endOfRecords)
	     	return;

	 		if(Params.navigation.saveModifications() == false)
	    	return;

  		rows  = new Vector<Vector<Object>>();
	  	keys  = new Vector<Vector<Object>>();
  		modifiedRows = new Vector<Integer>();

			try
			{
	  		resultSet = Params.db_statement.executeQuery(query);
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Skip past the rows already shown in earlier sets
			if(lastRecordSetRow > 0)
			{
		 		firstRecordSetRow = 1;
     		while(firstRecordSetRow <= lastRecordSetRow)
     		{
       		resultSet.next();
		   		firstRecordSetRow++;
     		}
			}

   		try
   		{
				loadRecordSet();
   		}
   		catch(Exception e)
   		{
   			throw e;
   		}

			resultSet.close();
		}

		/**
		 * Does nothing on the first set or when saveModifications returns false; otherwise reruns
		 * the query and positions the cursor at the start of the previous set.
		 */
		public void previousRecordSet() throws Exception
		{
	 		if(firstRecordSetRow == 1)
	     	return;

	 		if(Params.navigation.saveModifications() == false)
	    	return;

  		rows         = new Vector<Vector<Object>>();
			keys         = new Vector<Vector<Object>>();
  		modifiedRows = new Vector<Integer>();

			try
			{
  			resultSet = Params.db_statement.executeQuery(query);
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Skip to the start of the set before the current one
  		if(firstRecordSetRow > 1)
  		{
		 		// Moving back means rows exist after the new set, so the end flag is cleared.
		 		endOfRecords      = false;
		 		firstRecordSetRow = 1;
    		// Rows to skip are the current last row minus the current set size and one more full
    		// set. Example: showing 101 to 120 (20 rows), 120 - (20 + 50) = 50 rows are skipped,
    		// so the set shows 51 to 100.
    		while(firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))
    		{
   		    resultSet.next();
		   		firstRecordSetRow++;
    		}
		   	lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
  		}

   		try
   		{
   			loadRecordSet();
   		}
   		catch(Exception e)
   		{
   			throw e;
   		}

			resultSet.close();
		}

		/**
		 * Reads up to 50 rows from the open result set into rows and keys, counting them in
		 * numCurrentSetRows and advancing lastRecordSetRow; running out of rows sets endOfRecords.
		 */
		private void loadRecordSet() throws Exception
		{
			numCurrentSetRows = 0;
   		for(int row=0; row<numRecordSetRows; row++)
   		{
		 		if(resultSet.next() == false)
		 		{
		    	endOfRecords = true;
		    	break;
		 		}

   	 		int tyreModelID         = resultSet.getInt(1);
   	 		String tyreModelName    = resultSet.getString(2);
   	 		int tyreMakeID          = resultSet.getInt(3);
  	 		String tyreMakeName     = resultSet.getString(4);

 	 			if(tyreModelName != null) tyreModelName = tyreModelName.trim();
 	 			if(tyreMakeName != null)  tyreMakeName  = tyreMakeName.trim();

 	 	    Vector<Object> newRow = new Vector<Object>();
 	 	    newRow.addElement(tyreMakeName);
 			  newRow.addElement(tyreModelName);
   			rows.addElement(newRow);

 	 	    Vector<Object> newKey = new Vector<Object>();
   			newKey.addElement(new Integer(tyreModelID));
   			newKey.addElement(new Integer(tyreMakeID));
   			keys.addElement(newKey);

   			numCurrentSetRows++;
			  lastRecordSetRow++;
   		}

   		// A full set with no row after it is also the end of the records.
   		if(!endOfRecords && !resultSet.next())
   			endOfRecords = true;

	 		try
	 		{
	     	// A null event makes JTable treat this as a full structure change, so it rebuilds its
	     	// columns and clears the selection.
	     	fireTableChanged(null);
	 		}
	 		catch(Exception e)
	 		{}

   		// Label text uses the total from getNumRecords, e.g. "Records 51 to 100 [of 230]".
   		navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
		}

		/**
		 * Empties the set and the edit list; paging counters are left as they are.
		 */
		public void clear()
		{
	  	rows         = new Vector<Vector<Object>>();
  		keys         = new Vector<Vector<Object>>();
  		modifiedRows = new Vector<Integer>();

	 		try
	 		{
	     	fireTableChanged(null);
	 		}
	 		catch(Exception e)
	 		{}
		}

		/**
		 * Indices in modifiedRows at or after the insert point move up by one so they still name
		 * the same rows. Example: {2, 5} with an insert at 3 becomes {2, 6}, then 3 is added for
		 * the new row.
		 */
		public void addRow(int rowId)
 		{
 			int row;
 	 		for(int i=0; i<modifiedRows.size(); i++)
 	 		{
 	 			row = ((Integer)modifiedRows.elementAt(i)).intValue();
 	 			if(row >= rowId)
 	 			{
 	 				modifiedRows.setElementAt(new Integer(row + 1),i);
 	 			}
 	 		}

 	 		// The new row starts with null values and null keys; the null model ID is what makes
 	 		// checkDBRow treat it as unsaved.
 	 		Vector<Object> newRow = new Vector<Object>();
	 			newRow.addElement(null);
	 			newRow.addElement(null);

 	 		rows.insertElementAt(newRow,rowId);

  	 	Vector<Object> newKey = new Vector<Object>();
	 			newKey.addElement(null);
	 			newKey.addElement(null);
  	 	keys.insertElementAt(newKey,rowId);

 	 		if(modifiedRows.indexOf(new Integer(rowId)) < 0)
 			 	modifiedRows.addElement(new Integer(rowId));

	 		try
	 		{
 		  	fireTableChanged(null);
  		}
  		catch(Exception e)
  		{}
 		}

		/**
		 * Rows stored in the database are deleted there first, but only when no test session
		 * refers to the model; unsaved rows are only removed from the table.
		 */
		public void deleteRow(int rowId) throws Exception
		{
  		try
  		{
  			if(checkDBRow(rowId))
  			{
          int ID   = ((Integer)getKeyValueAt(rowId,0)).intValue();
         	String name = (String)getValueAt(rowId,1);
         	if(name != null) name = name.trim();

	   			boolean assigned = false;

					String query = " select 0"
					    + " from   tblTestSession"
					    + " where  TyreModelID = " + ID;
			  	try
			  	{
  					ResultSet resultSet = Params.db_statement.executeQuery(query);
  				 	if(resultSet.next())
                 assigned = true;
	   			 	resultSet.close();
  			 	}
  			 	catch(SQLException ex)
					{
						throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
					}
					if(assigned)
						throw new Exception("Tyre model '" + name + "' has been assigned to one or more test session(s)");

					String delete = " delete from tblTyreModel"
        					    + " where  ID = " + ID;
				  	try
					  {
			 			  Params.db_statement.executeUpdate(delete);
			 			  // The database delete shortens the current set, so the paging counters
			 			  // drop by one.
			 			  lastRecordSetRow--;
			 			  numCurrentSetRows--;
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

  		// The boxed argument selects Vector.remove(Object), which removes the value rowId and not
  		// the element at that position; higher indices then move down by one.
  		if(modifiedRows.indexOf(new Integer(rowId)) >= 0)
  			modifiedRows.remove(new Integer(rowId));

      int row;
			for(int i=0; i<modifiedRows.size(); i++)
			{
		 		row = ((Integer)modifiedRows.elementAt(i)).intValue();
		 		if(row > rowId)
		 		{
		 			modifiedRows.setElementAt(new Integer(row - 1),i);
		 		}
			}

 	 		rows.removeElementAt(rowId);
 	 		keys.removeElementAt(rowId);
  		// A row-level event keeps the existing columns, so no column settings are needed after it.
  		fireTableRowsDeleted(rowId,rowId);
		}

	 	/**
	 	 * Writes every row listed in modifiedRows, updating rows already in the database and
	 	 * inserting the others with a new ID. The list is cleared only after all rows succeed, so
	 	 * a failure leaves every listed row to be saved again.
	 	 */
	 	public void save() throws Exception
	 	{
			int tyreMakeID,ID;
			String name;
  		String saveStatement = "";

  		for(int row=0;row<modifiedRows.size();row++)
	  	{
  			int rowId = ((Integer)modifiedRows.elementAt(row)).intValue();

 			  // Validation stops the save at the first row missing a make or a model; earlier rows
 			  // in the list have already been written.
 			  if((String)getValueAt(rowId,0) == null || ((String)getValueAt(rowId,0)).equals(""))
 				  throw new Exception("Select a tyre make");
 			  if((String)getValueAt(rowId,1) == null || ((String)getValueAt(rowId,1)).equals(""))
 				  throw new Exception("Enter a tyre model");

 			  // The make ID comes from key column 1, which setValueAt keeps in step with the
 			  // chosen make name.
 			  tyreMakeID = ((Integer)getKeyValueAt(rowId,1)).intValue();

	   		name       = (String)getValueAt(rowId,1);
	   		// The trimmed name is passed through StringManager.SQLStringFormat and wrapped in
	   		// quotes before being placed in the statement.
	   		if(name != null) name = "'" + StringManager.SQLStringFormat(name.trim()) + "'";

	   		ID = 0;

	   		try
	   		{
					if(checkDBRow(rowId))
					{
						ID = ((Integer)getKeyValueAt(rowId,0)).intValue();

						saveStatement = " update tblTyreModel"
							  + " set    TyreMakeID = " + tyreMakeID + ","
							  + "\t Description = " + name
								+ " where\t ID = " + ID;

			  		try
			  		{
			  			Params.db_statement.executeUpdate(saveStatement);
			  		}
			  		catch(SQLException ex)
						{
							throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			  		}
					}
					else
			 		{
						try
						{
		  	 	  	// The new ID is stored in key column 0 so a later save updates this row and
		  	 	  	// delete can find it.
		  	 	  	ID = (int)IDGenerator.getID("tblTyreModel","ID");
						 	setKeyValueAt(new Integer(ID),rowId,0);
						}
						catch(Exception e)
						{
							throw e;
						}

						saveStatement = " insert into tblTyreModel"
                          + "   (ID,"
                          + "    TyreMakeID,"
						              + "    Description)"
						    		  + " values ("
						    			+ ID + ","
						    		  + tyreMakeID + ","
						          + name
						    		  + ")";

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
	  	modifiedRows = new Vector<Integer>();
	 	}

		/**
		 * True only when the row has a model ID and tblTyreModel still has a row with that ID; new
		 * rows with a null key always return false.
		 */
		private boolean checkDBRow(int rowId) throws Exception
		{
			int ID;
			boolean DBrecord = false;

			if(getKeyValueAt(rowId,0) != null)
			{
		 		ID = ((Integer)getKeyValueAt(rowId,0)).intValue();

		 		try
		 		{
		 			String query = " select 0"
				           	+ " from   tblTyreModel"
				           	+ " where  ID = " + ID;

  					resultSet = Params.db_statement.executeQuery(query);

					if(resultSet.next())
					     DBrecord = true;
  					resultSet.close();
		 		}
		 		catch(SQLException ex)
		 		{
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		 		}
			}
			return DBrecord;
		}

 		public int getFirstRecordSetRow()
 		{
 			return firstRecordSetRow;
 		}

 		public int getLastRecordSetRow()
 		{
 			return lastRecordSetRow;
 		}

 		public int getNumCurrentSetRows()
 		{
 			return numCurrentSetRows;
 		}

 		/**
 		 * Returns the filtered total from getNumRecords, not the set size.
 		 */
 		public int getNumRecordSetRows()
 		{
 			return numRecords;
 		}

 		public boolean getEndOfRecords()
 		{
 			return endOfRecords;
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
	  	if(columnNames[column] != null)
	     	return columnNames[column];
	  	else
	     	return "";
		}

		public Class getColumnClass(int column)
		{
			if(column == 0) return String.class;
			if(column == 1) return String.class;

			return Object.class;
		}

		/**
		 * Every cell can be edited.
		 */
		public boolean isCellEditable(int row, int column)
		{
			return true;
		}

		public Object getValueAt(int aRow, int aColumn)
		{
	  	Vector<Object> row = (Vector<Object>)rows.elementAt(aRow);
			return row.elementAt(aColumn);
		}

		public Object getKeyValueAt(int aRow, int aColumn)
		{
			Vector<Object> key = (Vector<Object>)keys.elementAt(aRow);
			return key.elementAt(aColumn);
		}

		/**
		 * Adds the row to modifiedRows once, stores the value and, for the make column, looks up
		 * its ID so key column 1 matches the name; a null or unknown name stores 0.
		 */
		public void setValueAt(Object value, int row, int column)
		{
			if(modifiedRows.indexOf(new Integer(row)) < 0)
			 	modifiedRows.addElement(new Integer(row));

	  	Vector<Object> dataRow = (Vector<Object>)rows.elementAt(row);
			dataRow.setElementAt(value,column);
	 		fireTableCellUpdated(row, column);

			// Keep the tyre make key in step with the chosen make name
			if(column == 0)
			{
			  int tyreMakeID = 0;
			  if(getValueAt(row,0) != null)
			  	tyreMakeID = getTyreMakeID((String)getValueAt(row,0));
			  setKeyValueAt(new Integer(tyreMakeID),row,1);
			}
		}

		public void setKeyValueAt(Object value, int row, int column)
		{
   		Vector<Object> keyRow = (Vector<Object>)keys.elementAt(row);
	  	keyRow.setElementAt(value,column);
		}

		public boolean modified()
		{
			if(modifiedRows.isEmpty())
		  	return false;
			else
		  	return true;
		}
	}

}
