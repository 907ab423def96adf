/*
 * A Swing panel that lists vehicle test sessions from the database in pages of up to 50 rows,
 * above a filter bar for test date, VRM, make and model. The inner table model reads the filter
 * components and the outer sort fields, builds a row query and a matching count query, and fills
 * two parallel vectors: display rows and their session IDs. Header clicks, the filter keys and the
 * paging buttons all lead back to find() or to the model's paging methods. Double-click or Enter
 * opens a TestSessionDetails dialog, which calls back into this panel to add, update or step
 * through rows. The panel must be constructed and then given init() before any paging or
 * searching.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.utils.MyDefaultCellRenderer;
import com.standbysoft.component.date.swing.JDatePicker;

import java.awt.BorderLayout;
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
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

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
 * One object acts as the key listener for every filter field, so pressing Enter in any of them
 * goes to the same keyTyped handler below.
 */
class TestSessions extends JPanel implements KeyListener{

//************************************************************************************************************
//	Class constructor:
//************************************************************************************************************

	TestSessions()
	{
		// Initialise the data windows:
		// ----------------------------

		// Initialise the test sessions display:
		resultsTable();
		// The navigation panel creates the back and forward buttons, so it must exist before
		// find(), clear() or either paging handler touches them.
		JPanel navigationPanel = setupNavigationPanel();
		JPanel detailsPanel = new JPanel();
		detailsPanel.setLayout(new BorderLayout(0, 10));
		// The table's scroll pane fills the centre and the record label and paging buttons sit
		// beneath it. The 10 pixel vertical gap separates them.
		detailsPanel.add(testSessionsTableScrollPane, BorderLayout.CENTER);
		detailsPanel.add(navigationPanel, BorderLayout.SOUTH);

		// The outer scroll pane is fixed at 900 by 500, while the table's own scroll pane prefers
		// 1570 wide, so the outer pane scrolls sideways to reach the right-hand columns.
		JScrollPane detailPane = new JScrollPane(detailsPanel);
		detailPane.setPreferredSize(new Dimension(900, 500));
		detailPane.setMaximumSize(new Dimension(900, 500));

		// Initialise the filter panel:
		JPanel filterPanel = filterPanel();

		// Initialise the display panel:

		setLayout(new BorderLayout(0, 10));
		// The filter bar goes above the results, and the empty border adds 10 pixels at the top
		// and 5 on the other sides.
		add(filterPanel, BorderLayout.NORTH);
		add(detailPane, BorderLayout.CENTER);
		setBorder(new EmptyBorder(10, 5, 5, 5));
	}

//************************************************************************************************************
//	Define the class data objects:
//************************************************************************************************************

	// Define the local data models:
	private TestSessionsModel testSessionsModel = new TestSessionsModel();

	// Define the local data views:
	private JTable testSessionsTable = new JTable(testSessionsModel);
	/**
	 * Field initialisers run before the constructor body, so the model, table and this scroll pane
	 * already exist when the constructor calls resultsTable().
	 */
	private JScrollPane testSessionsTableScrollPane = new JScrollPane(testSessionsTable);
	/**
	 * Both paging buttons start disabled. Their enabled state is reset after each find() and each
	 * page move from the model's first-row number and end-of-records flag.
	 */
	private JButton navigateBack;
	private JButton navigateForward;
	/**
	 * Shows "Records first to last [of total]". The model rewrites it after each page load and
	 * each database delete.
	 */
	private JLabel navigateLabel = new JLabel();

	// Define the display filter components:
	private JDatePicker testDateFrom;
	/**
	 * Both pickers start with no date. A from-date alone filters on one exact day, and a to-date
	 * is only used together with a from-date.
	 */
	private JDatePicker testDateTo;
	/**
	 * The VRM filter is matched exactly against the stored VRM, and only when it is not empty.
	 */
	private FormattedTextField vrm = new FormattedTextField(8);
	/**
	 * Index 0 of each combo is always a blank entry standing for "any", so a selected index above
	 * 0 means a filter is active.
	 */
	private JComboBox vehicleMake = new JComboBox();
	private JComboBox vehicleModel = new JComboBox();

	// Define the test session table sort settings:
	private int sortColumn = 0;
	/**
	 * sortColumn is a model column index from 0 to 19, and sortDirection is only ever "asc" or
	 * "desc". Both are appended to the row query each time executeQuery builds it.
	 */
	private String sortDirection = "asc";

	// Define the class interface data objects:
	private KeyEvent lastKeyEvent;

	/**
	 * selectedRow holds the lowest selected row, or -1 when nothing is selected.
	 * previousSelectedRow holds the value selectedRow had before the latest selection change.
	 */
	private int selectedRow = 0;
	private int previousSelectedRow = 0;

	// Define the class local data objects:
	private Vector <Integer> vehicleMakeIDs = new Vector();
	/**
	 * The ID and name vectors run in parallel with the combo items: entry i of each describes
	 * combo item i, and entry 0 is the blank with ID 0.
	 */
	private Vector <java.lang.String> vehicleMakeNames = new Vector();
	private Vector <Integer> vehicleModelIDs = new Vector();
	private Vector <java.lang.String> vehicleModelNames = new Vector();

//************************************************************************************************************
//	Create the panel for filtering test sessions displayed in the table:
//************************************************************************************************************

	private JPanel filterPanel()
	{
		// When an edited date lacks a month or a year, the gaps are filled from the application's
		// current date before the picker commits it. For example, a typed day alone becomes that
		// day in the current month and year.
		testDateFrom = new JDatePicker()
		{
			@Override
			public void commitEdit()
			{
				// The picker's date model reports which calendar fields the typed text supplied.
				// Only the missing ones are filled.
				if (!dateModel.isSet(Calendar.MONTH))
				{
					try
					{
						// Any failure while filling is ignored, so the commit below still runs
						// with whatever fields are set.
						dateModel.set(Calendar.MONTH, Params.getCurrentDate().get(Calendar.MONTH));
					}
					catch (Exception ex)
					{
					}
				}
				if (!dateModel.isSet(Calendar.YEAR))
				{
					try
					{
						dateModel.set(Calendar.YEAR, Params.getCurrentDate().get(Calendar.YEAR));
					}
					catch (Exception ex)
					{
					}
				}
				// The superclass commit runs last, so it sees the month and year filled in above.
				super.commitEdit();
			}
		};
		testDateFrom.setPreferredSize(new Dimension(100, 20));
		testDateFrom.setEditable(true);
		testDateFrom.setSelectedDate(null);
		// The to-date picker has the same month and year filling as the from-date picker.
		testDateTo = new JDatePicker()
		{
			@Override
			public void commitEdit()
			{
				if (!dateModel.isSet(Calendar.MONTH))
				{
					try
					{
						dateModel.set(Calendar.MONTH, Params.getCurrentDate().get(Calendar.MONTH));
					}
					catch (Exception ex)
					{
					}
				}
				if (!dateModel.isSet(Calendar.YEAR))
				{
					try
					{
						dateModel.set(Calendar.YEAR, Params.getCurrentDate().get(Calendar.YEAR));
					}
					catch (Exception ex)
					{
					}
				}
				super.commitEdit();
			}
		};
		testDateTo.setPreferredSize(new Dimension(100, 20));
		testDateTo.setEditable(true);
		testDateTo.setSelectedDate(null);
		vehicleMake.setEditable(false);
		vehicleMake.setBackground(Color.white);
		vehicleMake.setFont(vehicleMake.getFont().deriveFont(Font.PLAIN));
		vehicleMake.setPreferredSize(new Dimension(150, 20));
		// Choosing a make reloads the model combo with that make's models. Choosing the blank make
		// queries for make ID 0.
		vehicleMake.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						// A database failure here is shown in an error dialog rather than thrown,
						// so the make selection itself still stands.
						getVehicleModels();
					}
					catch(Exception ex)
					{
						JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		vehicleModel.setEditable(false);
		vehicleModel.setBackground(Color.white);
		vehicleModel.setFont(vehicleModel.getFont().deriveFont(Font.PLAIN));
		vehicleModel.setPreferredSize(new Dimension(150, 20));

		// Each filter field reports its keys to this panel's keyTyped, where Enter starts a
		// search.
		testDateFrom.addKeyListener(this);
		testDateTo.addKeyListener(this);
		vrm.addKeyListener(this);
		vehicleMake.addKeyListener(this);
		vehicleModel.addKeyListener(this);

		JPanel filterPanel1 = new JPanel();
		filterPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		filterPanel1.add(new JLabel("Test date: "));
		filterPanel1.add(testDateFrom);
		filterPanel1.add(new JLabel("  [to: "));
		filterPanel1.add(testDateTo);
		filterPanel1.add(new JLabel("]"));
		filterPanel1.add(new JLabel("    VRM: "));
		filterPanel1.add(vrm);
		filterPanel1.add(new JLabel("    Make: "));
		filterPanel1.add(vehicleMake);
		filterPanel1.add(new JLabel("    Model: "));
		filterPanel1.add(vehicleModel);

		JPanel filterPanel = new JPanel();
		// A one-row grid stretches the left-aligned filter row across the full width.
		filterPanel.setLayout(new GridLayout(1, 0, 0, 3));
		filterPanel.add(filterPanel1);

		return filterPanel;
	}

//************************************************************************************************************
//	Create the test sessions results display table:
//************************************************************************************************************

	private void resultsTable()
	{
		// Set the table settings:
		testSessionsTable.setPreferredScrollableViewportSize(new Dimension(1560, 165));
		// The table's preferred viewport is 1560 wide. The column widths set below add up to 1510,
		// and the table's resize mode spreads the difference across the columns.
		testSessionsTableScrollPane.setPreferredSize(new Dimension(1570, 220));
		testSessionsTable.setFont(testSessionsTable.getFont().deriveFont(11.0f));

		// Set the test sessions table column widths and cell renderers:
		setColumnSizes();
		// Widths and renderers belong to the TableColumn objects. They are reapplied after every
		// whole-model change because JTable rebuilds its columns then.
		setColumnCells();

		// Set the test sessions table interaction properties:
		testSessionsTable.setShowHorizontalLines(false);
		// A single click on a header re-sorts on that column through a fresh query, which returns
		// the view to the first page.
		JTableHeader th = testSessionsTable.getTableHeader();
		th.addMouseListener
		(
			new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					TableColumnModel columnModel = testSessionsTable.getColumnModel();
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					// The click position is converted to a model column so that sorting follows
					// the data column even if the user has dragged columns into a new order. A
					// click to the right of the last column gives -1 and is ignored.
					int column = testSessionsTable.convertColumnIndexToModel(viewColumn);
					if(e.getClickCount() == 1 && column != -1)
					{
						// Clicking the current sort column flips between ascending and descending.
						// Clicking any other column starts it ascending. For example, clicking
						// Make twice in a row sorts it A to Z and then Z to A.
						if (column == sortColumn)
						{
							if (sortDirection.equals("asc"))
							{
								sortDirection = "desc";
							}
							else
							{
								sortDirection = "asc";
							}
                        }
                        else
                        {
                            sortDirection = "asc";
                        }
						sortColumn = column;
						// find() runs the query again with the new sort, so ordering is done by
						// the database across all pages, not only within the rows shown.
						find();
					}
				}
			}
		);
		// This records the row that was selected before each change, so the Enter handler below
		// can open the row the user was on.
		testSessionsTable.getSelectionModel().addListSelectionListener
		(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					previousSelectedRow = selectedRow;
					// getMinSelectionIndex returns -1 when the selection is empty.
					// testSessionDetails turns that into row 0.
					selectedRow = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
				}
			}
		);
		testSessionsTable.addMouseListener
		(
			new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// By the time the second click arrives, the first click has already moved the
					// selection, so selectedRow is the row that was double-clicked.
					if (e.getClickCount() == 2)
					{
						try
						{
							testSessionsTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							// The wait cursor stays up while the details dialog is built and
							// loaded. It is reset on both the normal path and the error path.
							testSessionDetails(selectedRow);
							testSessionsTable.setCursor(Cursor.getDefaultCursor());
						}
						catch(Exception ex)
						{
							testSessionsTable.setCursor(Cursor.getDefaultCursor());
							JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		);
		testSessionsTable.addKeyListener
		(
			new KeyAdapter()
			{
				@Override
				public void keyTyped(KeyEvent ke)
				{
					// JTable's default Enter binding moves the selection to the next row before
					// the typed event arrives. For that reason the row opened here is
					// previousSelectedRow, the one highlighted before Enter was pressed.
					if (ke.getKeyChar() == '\n')
					{
						try
						{
							testSessionsTable.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							testSessionDetails(previousSelectedRow);
							testSessionsTable.setCursor(Cursor.getDefaultCursor());
						}
						catch(Exception ex)
						{
							testSessionsTable.setCursor(Cursor.getDefaultCursor());
							JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
						}
					}
				}
			}
		);

	}

//************************************************************************************************************
//	Create the navigation panel for navigating through batches of test sessions returned:
//************************************************************************************************************

	private JPanel setupNavigationPanel()
	{
		// Set the results navigator buttons and label:
		// --------------------------------------------

		navigateBack = new JButton(Images.backIcon);
		// The buttons take their icons from the shared Images class and are kept square at 22
		// pixels.
		navigateForward = new JButton(Images.forwardIcon);
		navigateBack.setToolTipText("Previous group of records");
		navigateForward.setToolTipText("Next group of records");
		navigateBack.setPreferredSize(new Dimension(22, 22));
		navigateForward.setPreferredSize(new Dimension(22, 22));
		navigateBack.setEnabled(false);
		navigateForward.setEnabled(false);
		navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
		navigateLabel.setForeground(Color.black);

		navigateBack.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						// previousRecordSet returns without reloading when the view is already on
						// the first page or when pending changes are not saved.
						testSessionsModel.previousRecordSet();
						navigateBack.setCursor(Cursor.getDefaultCursor());
						// A page load sends a whole-table change, which rebuilds the columns and
						// clears the selection. Widths, renderers and the first-row selection are
						// therefore set again here.
						setColumnSizes();
						setColumnCells();
						testSessionsTable.addRowSelectionInterval(0, 0);
						testSessionsTable.requestFocus();
						// Back is enabled only when the page starts after record 1. Forward is
						// enabled only when the model found more rows beyond the current page.
						if (testSessionsModel.getFirstRecordSetRow() == 1)
						{
							navigateBack.setEnabled(false);
						}
						else
						{
							navigateBack.setEnabled(true);
						}
						if (testSessionsModel.getEndOfRecords())
						{
							navigateForward.setEnabled(false);
						}
						else
						{
							navigateForward.setEnabled(true);
						}
					}
					catch(Exception e)
					{
						JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);
		navigateForward.addActionListener
		(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					try
					{
						navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						// nextRecordSet returns without reloading once the end has been reached or
						// when pending changes are not saved. The buttons are then recomputed from
						// unchanged state.
						testSessionsModel.nextRecordSet();
						navigateForward.setCursor(Cursor.getDefaultCursor());
						setColumnSizes();
						setColumnCells();
						testSessionsTable.addRowSelectionInterval(0, 0);
						testSessionsTable.requestFocus();
						if (testSessionsModel.getFirstRecordSetRow() == 1)
						{
							navigateBack.setEnabled(false);
						}
						else
						{
							navigateBack.setEnabled(true);
						}
						if (testSessionsModel.getEndOfRecords())
						{
							navigateForward.setEnabled(false);
						}
						else
						{
							navigateForward.setEnabled(true);
						}
					}
					catch(Exception e)
					{
						JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		);

		// The record label sits at the left of one half of a two-column grid and the buttons at
		// the right of the other, so they mark opposite ends of the row.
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

		return navPanel;
	}

//************************************************************************************************************
//	Set the column sizes:
//************************************************************************************************************

	private void setColumnSizes()
	{
		TableColumn column = null;
		// The indexes are view positions in the column model, fixed at 20 columns to match the
		// model's column names.
		column = testSessionsTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(80);
		column = testSessionsTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(60);
		column = testSessionsTable.getColumnModel().getColumn(2);
		column.setPreferredWidth(50);
		column = testSessionsTable.getColumnModel().getColumn(3);
		column.setPreferredWidth(50);
		column = testSessionsTable.getColumnModel().getColumn(4);
		column.setPreferredWidth(100);
		column = testSessionsTable.getColumnModel().getColumn(5);
		column.setPreferredWidth(100);
		column = testSessionsTable.getColumnModel().getColumn(6);
		column.setPreferredWidth(50);
		column = testSessionsTable.getColumnModel().getColumn(7);
		column.setPreferredWidth(50);
		column = testSessionsTable.getColumnModel().getColumn(8);
		column.setPreferredWidth(170);
		column = testSessionsTable.getColumnModel().getColumn(9);
		column.setPreferredWidth(50);
		column = testSessionsTable.getColumnModel().getColumn(10);
		column.setPreferredWidth(50);
		column = testSessionsTable.getColumnModel().getColumn(11);
		column.setPreferredWidth(80);
		column = testSessionsTable.getColumnModel().getColumn(12);
		column.setPreferredWidth(50);
		column = testSessionsTable.getColumnModel().getColumn(13);
		column.setPreferredWidth(50);
		column = testSessionsTable.getColumnModel().getColumn(14);
		column.setPreferredWidth(80);
		column = testSessionsTable.getColumnModel().getColumn(15);
		column.setPreferredWidth(80);
		column = testSessionsTable.getColumnModel().getColumn(16);
		column.setPreferredWidth(100);
		column = testSessionsTable.getColumnModel().getColumn(17);
		column.setPreferredWidth(100);
		column = testSessionsTable.getColumnModel().getColumn(18);
		column.setPreferredWidth(100);
		column = testSessionsTable.getColumnModel().getColumn(19);
		column.setPreferredWidth(60);
	}

//************************************************************************************************************
//	Set the column cell renderers:
//************************************************************************************************************

	private void setColumnCells()
	{
		// The shared header renderer gets one tooltip and centred text, and applies them to every
		// header cell.
		TableCellRenderer headerRenderer = testSessionsTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer)
		{
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("Test Sessions");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}

		// Each column gets its own renderer instance so that each can carry its own tooltip.
		// Reusing one instance would leave every column with the last tooltip set.
		MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Test date");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("VRM");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Core ID");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Edition ID");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(3).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Vehicle make");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(4).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Vehicle model");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(5).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Vehicle model year");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(6).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Engine size");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(7).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Vehicle derivative");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(8).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Driven wheels");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(9).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Power");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(10).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Fuel type");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(11).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Number of doors");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(12).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Number of gears");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(13).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Transmission");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(14).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("ECU X-ref");
		// The ECU X-ref and the three official MPG columns are formatted decimal numbers, and they
		// are right-aligned so the digits line up.
		renderer.setHorizontalAlignment(JLabel.RIGHT);
		testSessionsTable.getColumnModel().getColumn(15).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Official urban MPG");
		renderer.setHorizontalAlignment(JLabel.RIGHT);
		testSessionsTable.getColumnModel().getColumn(16).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Official extra-urban MPG");
		renderer.setHorizontalAlignment(JLabel.RIGHT);
		testSessionsTable.getColumnModel().getColumn(17).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Official combined MPG");
		renderer.setHorizontalAlignment(JLabel.RIGHT);
		testSessionsTable.getColumnModel().getColumn(18).setCellRenderer(renderer);
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Status");
		renderer.setHorizontalAlignment(JLabel.CENTER);
		testSessionsTable.getColumnModel().getColumn(19).setCellRenderer(renderer);

		JTableHeader header = testSessionsTable.getTableHeader();
		// A 32 pixel header leaves room for the two-line HTML column titles that use a line break.
		header.setPreferredSize(new Dimension(header.getWidth(), 32));
	}

//************************************************************************************************************
//	Set the row in the display that the table view needs to automatically scroll to:
//************************************************************************************************************

	private void scrollRowToVisible(int row)
	{
		JViewport viewport = testSessionsTableScrollPane.getViewport();
		// The rectangle of the row's first cell gives its top-left point. Moving the viewport
		// there brings that row to the top of the visible area.
		Rectangle rect = this.testSessionsTable.getCellRect(row, 0, true);
		viewport.setViewPosition(rect.getLocation());
		Params.frame.repaint();
	}

//************************************************************************************************************
//	Get the vehicle make ID associated with the vehicle make name:
//************************************************************************************************************

	private int getVehicleMakeID(String vehicleMakeName)
	{
		Integer vehicleMakeID = new Integer(0);

		// A name that is not in the list gives -1, and the method then returns 0, the same ID as
		// the blank entry.
		int i = vehicleMakeNames.indexOf(vehicleMakeName);
		if (i >= 0)
		{
			vehicleMakeID = (Integer)vehicleMakeIDs.elementAt(i);
		}

		return vehicleMakeID;
	}

//************************************************************************************************************
//	Get the vehicle makes list:
//************************************************************************************************************

	private void getVehicleMakes()throws Exception
	{
		// The combo and its two parallel vectors are cleared together, so indexes in all three
		// still match afterwards.
		vehicleMake.removeAllItems();
		vehicleMakeIDs.removeAllElements();
		vehicleMakeNames.removeAllElements();

		// The blank first entry with ID 0 means "any make". executeQuery ignores index 0 when
		// building its filter.
		vehicleMake.addItem("");
		vehicleMakeIDs.addElement(new Integer(0));
		vehicleMakeNames.addElement("");

		String query =
			" select ID," +
			"	 Description" +
			" from" +
			"	 tblVehicleMake" +
			" order by Description";

		try
		{
			// The result set is read to its end and then closed before the method returns, so
			// Params.db_statement is free for the next query.
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			while(resultSet.next())
			{
				int vehicleMakeID = resultSet.getInt(1);
				String vehicleMakeName = resultSet.getString(2);
				// Names are trimmed so that combo items, and the later lookups by name, do not
				// carry padding from fixed-width database columns. A null name is kept as null.
				if (vehicleMakeName != null)
				{
					vehicleMakeName = vehicleMakeName.trim();
				}
				vehicleMake.addItem(vehicleMakeName);
				vehicleMakeIDs.addElement(new Integer(vehicleMakeID));
				vehicleMakeNames.addElement(vehicleMakeName);
			}
			resultSet.close();
		}
		catch(SQLException ex)
		{
			// The SQL error is rethrown as a plain Exception whose message holds the database
			// message, the SQL state and the vendor error code. Callers display that message
			// directly.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

//************************************************************************************************************
//	Get the vehicle model ID associated with the vehicle model name:
//************************************************************************************************************

	private int getVehicleModelID(String vehicleModelName)
	{
		Integer vehicleModelID = new Integer(0);

		int i = vehicleModelNames.indexOf(vehicleModelName);
		if (i >= 0)
		{
			vehicleModelID = (Integer)vehicleModelIDs.elementAt(i);
		}

		return vehicleModelID;
	}

//************************************************************************************************************
//	Get the vehicle models list:
//************************************************************************************************************

	private void getVehicleModels()throws Exception
	{
		// This clears the model combo and its vectors and puts back the blank "any model" entry
		// with ID 0.
		vehicleModel.removeAllItems();
		vehicleModelIDs.removeAllElements();
		vehicleModelNames.removeAllElements();

		vehicleModel.addItem("");
		vehicleModelIDs.addElement(new Integer(0));
		vehicleModelNames.addElement("");

		// The make ID is looked up from the selected make name. A blank or unknown name gives 0,
		// so the query then matches only models stored with make ID 0.
		String query =
			" select ID," +
			"	 Description" +
			" from" +
			"	 tblVehicleModel" +
			" where " +
			" VehicleMakeID = " + getVehicleMakeID((String)vehicleMake.getSelectedItem()) +
			" order by Description";

		try
		{
			// The query runs on a second statement, so it does not close any result set currently
			// open on Params.db_statement.
			ResultSet resultSet = Params.db_statement2.executeQuery(query);
			while(resultSet.next())
			{
				int vehicleModelID = resultSet.getInt(1);
				String vehicleModelName = resultSet.getString(2);
				if (vehicleModelName != null)
				{
					vehicleModelName = vehicleModelName.trim();
				}
				vehicleModel.addItem(vehicleModelName);
				vehicleModelIDs.addElement(new Integer(vehicleModelID));
				vehicleModelNames.addElement(vehicleModelName);
			}
			resultSet.close();
		}
		catch(SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

//************************************************************************************************************
//	Display the details of a test session:
//************************************************************************************************************

	private void testSessionDetails(int rowID)throws Exception
	{
		// An empty selection reports -1, so the details open on the first row instead.
		if (rowID < 0) rowID = 0;
		// The session ID comes from the keys vector, which runs in parallel with the displayed
		// rows.
		long testSessionID = ((Long)testSessionsModel.getKeyValueAt(rowID, 0)).longValue();
		boolean enablePrevious = true;
		boolean enableNext = true;
		// The dialog's previous and next controls are switched off at the ends of the current
		// page. For example, on a 50-row page, row 0 disables previous and row 49 disables next.
		if (rowID == 0) enablePrevious = false;
		if (rowID == testSessionsModel.getRowCount() - 1) enableNext = false;

		try
		{
			// Each call builds a new details dialog that holds a reference to this panel, through
			// which it calls the row callbacks below.
			TestSessionDetails testSessionDetails = new TestSessionDetails(this);
			testSessionDetails.find(rowID, testSessionID, enablePrevious, enableNext);
		}
		catch(Exception e)
		{
			throw e;
		}
	}

//************************************************************************************************************
//	Callback to add a new test session row to the display:
//************************************************************************************************************

	public Integer testSessionAdded(
		Long testSessionID,
		String testDate,
		String vrm,
		String coreID,
		String editionID,
		String vehicleMake,
		String vehicleModel,
		String vehicleModelYear,
		String engineSize,
		String vehicleDerivative,
		String drivenWheels,
		String power,
		String fuelType,
		String numDoors,
		String numGears,
		String transmission,
		String ecuXRef,
		String officialUrbanMPG,
		String officialExtraUrbanMPG,
		String officialCombinedMPG,
		String status)throws Exception
	{
		// The new row goes directly after the selected row, or at the top when nothing is
		// selected. For example, with row 4 selected the new row becomes row 5.
		int rowID = 0;
		if (testSessionsTable.getSelectedRowCount() > 0)
		{
			rowID = testSessionsTable.getSelectedRow();
			rowID++;
		}

		// addRow sends a whole-table change, which rebuilds the columns and clears the selection.
		// Widths and renderers are therefore reapplied before the values are filled in.
		testSessionsModel.addRow(rowID);
		setColumnSizes();
		setColumnCells();

		// The session ID goes into the keys vector, which is not displayed. Without it, a later
		// delete would treat the row as having no stored session.
		testSessionsModel.setKeyValueAt(testSessionID, rowID, 0);
		testSessionsModel.setValueAt(testDate, rowID, 0);
		testSessionsModel.setValueAt(vrm, rowID, 1);
		testSessionsModel.setValueAt(coreID, rowID, 2);
		testSessionsModel.setValueAt(editionID, rowID, 3);
		testSessionsModel.setValueAt(vehicleMake, rowID, 4);
		testSessionsModel.setValueAt(vehicleModel, rowID, 5);
		testSessionsModel.setValueAt(vehicleModelYear, rowID, 6);
		testSessionsModel.setValueAt(engineSize, rowID, 7);
		testSessionsModel.setValueAt(vehicleDerivative, rowID, 8);
		testSessionsModel.setValueAt(drivenWheels, rowID, 9);
		testSessionsModel.setValueAt(power, rowID, 10);
		testSessionsModel.setValueAt(fuelType, rowID, 11);
		testSessionsModel.setValueAt(numDoors, rowID, 12);
		testSessionsModel.setValueAt(numGears, rowID, 13);
		testSessionsModel.setValueAt(transmission, rowID, 14);
		testSessionsModel.setValueAt(ecuXRef, rowID, 15);
		testSessionsModel.setValueAt(officialUrbanMPG, rowID, 16);
		testSessionsModel.setValueAt(officialExtraUrbanMPG, rowID, 17);
		testSessionsModel.setValueAt(officialCombinedMPG, rowID, 18);
		testSessionsModel.setValueAt(status, rowID, 19);

		// Selecting and scrolling to the new row keeps it in view. The returned index is what the
		// dialog later passes to testSessionSaved.
		testSessionsTable.addRowSelectionInterval(rowID, rowID);
		scrollRowToVisible(rowID);

		save();

		// The row index is returned boxed, matching the Integer parameter that testSessionSaved
		// and the navigation callbacks take back.
		return new Integer(rowID);
	}

//************************************************************************************************************
//	Callback to update the displayed row of a saved test session:
//************************************************************************************************************

	public void testSessionSaved(
		Integer rowIdObj,
		Long testSessionID,
		String testDate,
		String vrm,
		String coreID,
		String editionID,
		String vehicleMake,
		String vehicleModel,
		String vehicleModelYear,
		String engineSize,
		String vehicleDerivative,
		String drivenWheels,
		String power,
		String fuelType,
		String numDoors,
		String numGears,
		String transmission,
		String ecuXRef,
		String officialUrbanMPG,
		String officialExtraUrbanMPG,
		String officialCombinedMPG,
		String status)throws Exception
	{
		// The row index is the one testSessionAdded returned or the one the dialog was opened on.
		// Each column value is overwritten in the same order as the model's column names.
		int rowID = rowIdObj.intValue();
		testSessionsModel.setValueAt(testDate, rowID, 0);
		testSessionsModel.setValueAt(vrm, rowID, 1);
		testSessionsModel.setValueAt(coreID, rowID, 2);
		testSessionsModel.setValueAt(editionID, rowID, 3);
		testSessionsModel.setValueAt(vehicleMake, rowID, 4);
		testSessionsModel.setValueAt(vehicleModel, rowID, 5);
		testSessionsModel.setValueAt(vehicleModelYear, rowID, 6);
		testSessionsModel.setValueAt(engineSize, rowID, 7);
		testSessionsModel.setValueAt(vehicleDerivative, rowID, 8);
		testSessionsModel.setValueAt(drivenWheels, rowID, 9);
		testSessionsModel.setValueAt(power, rowID, 10);
		testSessionsModel.setValueAt(fuelType, rowID, 11);
		testSessionsModel.setValueAt(numDoors, rowID, 12);
		testSessionsModel.setValueAt(numGears, rowID, 13);
		testSessionsModel.setValueAt(transmission, rowID, 14);
		testSessionsModel.setValueAt(ecuXRef, rowID, 15);
		testSessionsModel.setValueAt(officialUrbanMPG, rowID, 16);
		testSessionsModel.setValueAt(officialExtraUrbanMPG, rowID, 17);
		testSessionsModel.setValueAt(officialCombinedMPG, rowID, 18);
		testSessionsModel.setValueAt(status, rowID, 19);

		save();
	}

//************************************************************************************************************
//	TestSessionDetails callback to navigate to the previous test session:
//************************************************************************************************************

	public void previousRecord(TestSessionDetails details, Integer rowIdObj)throws Exception
	{
		// The dialog asks for the row above the one it shows. The selection moves with it, so the
		// table and the dialog agree on the current row.
		int rowID = rowIdObj.intValue() - 1;
		testSessionsTable.clearSelection();
		testSessionsTable.addRowSelectionInterval(rowID, rowID);
		long testSessionID = ((Long)testSessionsModel.getKeyValueAt(rowID, 0)).longValue();
		boolean enablePrevious = true;
		// Only previous can become disabled here, since the row just left lies below this one and
		// next must exist.
		if (rowID == 0) enablePrevious = false;

		details.find(rowID, testSessionID, enablePrevious, true);
	}

//************************************************************************************************************
//	TestSessionDetails callback to navigate to the next test session:
//************************************************************************************************************

	public void nextRecord(TestSessionDetails details, Integer rowIdObj)throws Exception
	{
		// This is the mirror of previousRecord. It moves one row down, and only next can become
		// disabled, when the last row of the page is reached.
		int rowID = rowIdObj.intValue() + 1;
		testSessionsTable.clearSelection();
		testSessionsTable.addRowSelectionInterval(rowID, rowID);
		long testSessionID = ((Long)testSessionsModel.getKeyValueAt(rowID, 0)).longValue();
		boolean enableNext = true;
		if (rowID == testSessionsModel.getRowCount() - 1) enableNext = false;

		details.find(rowID, testSessionID, true, enableNext);
	}

//************************************************************************************************************
//	Key listener methods for the KeyListener interface:
//************************************************************************************************************

	public void keyPressed(KeyEvent ke)
	{
	}

	public void keyReleased(KeyEvent ke)
	{
	}

	public void keyTyped(KeyEvent ke)
	{
		// Enter in any filter field asks the application's navigation object to run its find
		// action.
		if (ke.getKeyChar() == '\n')
		{
			Params.navigation.actionFind();
		}
	}

//************************************************************************************************************
//	Initialise the test sessions display:
//************************************************************************************************************

	public void init()
	{
		try
		{
			// A failure to load makes is shown but does not stop the search, so the table still
			// fills with unfiltered results.
			getVehicleMakes();
		}
		catch(Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		find();
	}

//************************************************************************************************************
//	Clear the test sessions display filter:
//************************************************************************************************************

	public void clearFilter()
	{
		testDateFrom.setSelectedDate(null);
		testDateTo.setSelectedDate(null);
		vrm.setText("");
		// Index 0 in both combos is the blank "any" entry, so this removes the make and model
		// filters without emptying the lists.
		vehicleMake.setSelectedIndex(0);
		vehicleModel.setSelectedIndex(0);
	}

//************************************************************************************************************
//	Clear the test sessions display:
//************************************************************************************************************

	public void clear()
	{
		// The filter is reset, the table emptied, and the paging controls hidden until the next
		// search finds rows.
		clearFilter();
		testSessionsModel.clear();
		setColumnSizes();
		setColumnCells();
		navigateBack.setVisible(false);
		navigateForward.setVisible(false);
		navigateLabel.setVisible(false);
	}

//************************************************************************************************************
//	Find the test sessions based on the current display filters:
//************************************************************************************************************

	public void find()
	{
		// Set the wait cursor:
		// --------------------

		Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// The wait cursor is set on the frame, this panel and the table header, and all three are
		// reset at the end whether or not the query failed.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		testSessionsTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// Execute the search query:
		// -------------------------

		try
		{
			// A query failure is shown, and the display setup below still runs on whatever rows
			// the model holds.
			testSessionsModel.executeQuery();
		}
		catch(Exception e)
		{
			JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}

		// Configure the table display:
		// ----------------------------

		setColumnSizes();
		// The model load rebuilt the table's columns, so their widths and renderers are set again.
		setColumnCells();

		// With no rows, the paging controls are hidden and the status line reports that nothing
		// matched.
		if (testSessionsModel.getRowCount() < 1)
		{
			testSessionsModel.clear();
			testSessionsModel.clear();
			setColumnSizes();
			setColumnCells();
			navigateBack.setVisible(false);
			navigateForward.setVisible(false);
			navigateLabel.setVisible(false);
			Params.navigation.setStatus("No matching entries found");
		}
		else
		{
			// The new result always starts on its first page, so the first row is selected, back
			// is disabled, and forward is enabled when more rows remain.
			testSessionsTable.addRowSelectionInterval(0, 0);
			testSessionsTable.requestFocus();
			navigateBack.setVisible(true);
			navigateForward.setVisible(true);
			navigateLabel.setVisible(true);
			navigateBack.setEnabled(false);
			if (!testSessionsModel.getEndOfRecords())
			{
				navigateForward.setEnabled(true);
			}
		}

		// Reset the default cursor:
		// -------------------------

		Params.frame.setCursor(Cursor.getDefaultCursor());
		setCursor(Cursor.getDefaultCursor());
		testSessionsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
	}

//************************************************************************************************************
//	Add a new test session:
//************************************************************************************************************

	public void add()
	{
		// Stop any cell editing in progress:
		// ----------------------------------

		if (testSessionsTable.isEditing())
		{
			((DefaultCellEditor)testSessionsTable.getCellEditor()).stopCellEditing();
		}

		// Show the test session details dialog:
		// -------------------------------------

		TestSessionDetails testSessionDetails = new TestSessionDetails(this);
		// The details dialog opens in add mode and reports a new session back through
		// testSessionAdded.
		testSessionDetails.add();
	}

//************************************************************************************************************
//	Edit the cell in the table at the specified row and column:
//************************************************************************************************************

	private void editCell(final int row, final int column)
	{
		 // The work is deferred to the event queue so that it runs after the current event has
		 // finished. It selects only the given row, starts editing the given cell, and moves focus
		 // to that cell's editor component.
		 EventQueue.invokeLater
		 (
			new Runnable()
			{
				public void run()
				{
					testSessionsTable.clearSelection();
					testSessionsTable.addRowSelectionInterval(row, row);
					testSessionsTable.editCellAt(row, column);
					testSessionsTable.requestFocus();
					((DefaultCellEditor)testSessionsTable.getCellEditor(row, column)).getComponent().requestFocus();
				}
			 }
		 );
	}

//************************************************************************************************************
//	Save the changes to the current displayed test session:
//************************************************************************************************************

	public void save()throws Exception
	{
	}

//************************************************************************************************************
//	Delete the currently selected test sessions:
//************************************************************************************************************

	public void delete()throws Exception
	{
		// Stop any cell editing in progress:
		// ----------------------------------

		if (testSessionsTable.isEditing())
		{
			((DefaultCellEditor)testSessionsTable.getCellEditor()).stopCellEditing();
		}

		// Delete the row in the test sessions table:
		// ------------------------------------------

		int row = 0;
		// Both getSelectedRows and the loop work from the selection as it stood before any
		// deletion.
		if (testSessionsTable.getSelectedRowCount() > 0)
		{
			row = testSessionsTable.getSelectedRow();
			// Delete each row selected in the table, starting from the end:
			int rows[] = testSessionsTable.getSelectedRows();
			// Rows are deleted from the highest index down, so removing one does not shift the
			// indexes still waiting in the array. For example, with rows 2 and 5 selected, row 5
			// goes first and row 2 is still row 2.
			for (int i = testSessionsTable.getSelectedRowCount() - 1; i >= 0; i--)
			{
				row = rows[i];
				try
				{
					testSessionsModel.deleteRow(row);
				}
				catch (Exception e)
				{
					throw e;
				}
				// After each delete the selection moves to the row just above the deleted one, or
				// to row 0 when the top row was removed, so one row stays highlighted.
				if (testSessionsModel.getRowCount() > 0)
				{
					testSessionsTable.clearSelection();
					if (row == 0)
					{
						testSessionsTable.addRowSelectionInterval(0, 0);
					}
					else
					{
						testSessionsTable.addRowSelectionInterval(row - 1, row - 1);
					}
				}
			}
		}
		else
		{
			// Calling delete with nothing selected is reported as an error to the caller.
			throw new Exception("No Row Selected");
		}
	}

//************************************************************************************************************
//	Check whether any of the test sessions have been modified:
//************************************************************************************************************

	public boolean modified()
	{
		// Always returns false, so this panel reports no unsaved changes.
		return false;
	}

//************************************************************************************************************
//	Refocus on the test sessions panel after a dialog closes:
//************************************************************************************************************

	public void dialogClosed()
	{
		// Focus returns to this panel after a dialog closes.
		this.requestFocus();
	}

//************************************************************************************************************
//	Create the table model for test sessions:
//************************************************************************************************************

    class TestSessionsModel extends AbstractTableModel
    {
		/**
		 * Both strings are rebuilt on every executeQuery and then reused by the paging methods, so
		 * paging keeps the filter and sort that were in force when the search ran.
		 */
		String query, countQuery;
		/**
		 * One shared result set field is used in turn by the count, page and existence queries.
		 * Each use closes it before the next query opens.
		 */
		ResultSet resultSet;

		/**
		 * Swing renders header text beginning with html as HTML, which gives these headers a small
		 * font, centred text and two-line titles.
		 */
		String[] columnNames = {
			"<html><div align=center><small>Test Date</small></div></html>",
			"<html><div align=center><small>VRM</small></div></html>",
			"<html><div align=center><small>Core ID</small></div></html>",
			"<html><div align=center><small>Edition ID</small></div></html>",
			"<html><div align=center><small>Make</small></div></html>",
			"<html><div align=center><small>Model</small></div></html>",
			"<html><div align=center><small>Year</small></div></html>",
			"<html><div align=center><small>Engine<br>Size</small></div></html>",
			"<html><div align=center><small>Derivative</small></div></html>",
			"<html><div align=center><small>Driven<br>Wheels</small></div></html>",
			"<html><div align=center><small>Power</small></div></html>",
			"<html><div align=center><small>Fuel</small></div></html>",
			"<html><div align=center><small>Doors</small></div></html>",
			"<html><div align=center><small>Gears</small></div></html>",
			"<html><div align=center><small>Transmission</small></div></html>",
			"<html><div align=center><small>ECU X-ref</small></div></html>",
			"<html><div align=center><small>Official<br>Urban MPG</small></div></html>",
			"<html><div align=center><small>Official<br>Extra-Urban MPG</small></div></html>",
			"<html><div align=center><small>Official<br>Combined MPG</small></div></html>",
			"<html><div align=center><small>Status</small></div></html>"};

		// Create the data vectors:

		Vector <Vector <Object>> rows = new Vector();
		/**
		 * The keys vector stays the same length as rows, and each entry is a one-element vector
		 * holding the session ID as a Long, or null for a row added but not yet keyed.
		 */
		Vector <Vector <Object>> keys = new Vector();
		/**
		 * firstRecordSetRow and lastRecordSetRow are 1-based positions in the full result of the
		 * first and last rows loaded. lastRecordSetRow is 0 before any load. numRecordSetRows is
		 * the page size of 50, and numRecords is the total from the count query.
		 */
		boolean endOfRecords = false;
		int firstRecordSetRow = 1;
		int lastRecordSetRow = 0;
		int numRecords = 0;
		int numCurrentSetRows = 0;
		int numRecordSetRows = 50;

//************************************************************************************************************
//	TestSessionsModel class constructor:
//************************************************************************************************************

		public TestSessionsModel()
		{
		}

//************************************************************************************************************
//	Run the query to find test sessions matching the test sessions search criteria:
//************************************************************************************************************

		public void executeQuery()throws Exception
		{
			// Set up the query and count query strings:
			// -----------------------------------------

			query =
				" select tblTestSession.ID," +
				"\t     tblTestSession.TestDate," +
				"\t     tblTestSession.VRM," +
				"\t     tblTestSession.CoreID," +
				"\t     tblTestSession.EditionID," +
				"        tblVehicleMake.Description," +
				"        tblVehicleModel.Description," +
				"\t     tblTestSession.VehicleModelYear," +
				"\t     tblTestSession.EngineSize," +
				"        tblVehicleDerivative.Description," +
				"\t     tblTestSession.DrivenWheels," +
				"        tblTestSession.Power," +
				"        tblFuelType.Description," +
				"        tblBodyStyle.Description," +
				"        tblTestSession.NumDoors," +
				"        tblTestSession.NumGears," +
				"        tblTransmission.Description," +
				"        tblTestSession.ECUXRef," +
				"        tblTestSession.OfficialUrbanMPG," +
				"        tblTestSession.OfficialExtraUrbanMPG," +
				"        tblTestSession.OfficialCombinedMPG," +
				"        tblTestSession.Status" +
				" from" +
				"   (((((tblTestSession" +
				" left join tblVehicleMake on" +
				"     tblVehicleMake.ID = tblTestSession.VehicleMakeID)" +
				" left join tblVehicleModel on" +
				"     tblVehicleModel.ID = tblTestSession.VehicleModelID)" +
				" left join tblVehicleDerivative on" +
				"     tblVehicleDerivative.ID = tblTestSession.VehicleDerivativeID)" +
				" left join tblFuelType on" +
				"     tblFuelType.ID = tblTestSession.FuelTypeID)" +
				" left join tblBodyStyle on" +
				"     tblBodyStyle.ID = tblTestSession.BodyStyleID)" +
				" left join tblTransmission on" +
				"     tblTransmission.ID = tblTestSession.TransmissionID";

			// The count query uses the same joins and receives the same where clause, so its total
			// matches the rows the main query can return.
			countQuery =
				" select count(*)" +
				" from" +
				"   (((((tblTestSession" +
				" left join tblVehicleMake on" +
				"     tblVehicleMake.ID = tblTestSession.VehicleMakeID)" +
				" left join tblVehicleModel on" +
				"     tblVehicleModel.ID = tblTestSession.VehicleModelID)" +
				" left join tblVehicleDerivative on" +
				"     tblVehicleDerivative.ID = tblTestSession.VehicleDerivativeID)" +
				" left join tblFuelType on" +
				"     tblFuelType.ID = tblTestSession.FuelTypeID)" +
				" left join tblBodyStyle on" +
				"     tblBodyStyle.ID = tblTestSession.BodyStyleID)" +
				" left join tblTransmission on" +
				"     tblTransmission.ID = tblTestSession.TransmissionID";

			// whereClause stays null until the first condition. That condition starts with " where
			// " and each later one with " and ", so any mix of filters joins correctly.
			String whereClause = null;
			if (testDateFrom.getSelectedDate() != null)
			{
				LightDateField testDtFrom = new LightDateField();
				testDtFrom.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
				testDtFrom.setDate(testDateFrom.getSelectedDate());
				// With both dates set, the SQL between test includes both ends. For example, a
				// range from the 1st to the 3rd matches sessions on the 1st, 2nd and 3rd.
				if (testDateTo.getSelectedDate() != null)
				{
					LightDateField testDtTo = new LightDateField();
					testDtTo.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
					testDtTo.setDate(testDateTo.getSelectedDate());
					if (whereClause == null)
					{
						whereClause = " where tblTestSession.TestDate between " + testDtFrom.getDBQueryDate() + " and " + testDtTo.getDBQueryDate();
					}
					else
					{
						whereClause += " and tblTestSession.TestDate between " + testDtFrom.getDBQueryDate() + " and " + testDtTo.getDBQueryDate();
					}
				}
				else
				{
					if (whereClause == null)
					{
						// A from-date with no to-date matches that single day only. A to-date on
						// its own adds no condition, because it is only read inside this branch.
						whereClause = " where tblTestSession.TestDate = " + testDtFrom.getDBQueryDate();
					}
					else
					{
						whereClause += " and tblTestSession.TestDate = " + testDtFrom.getDBQueryDate();
					}
				}
			}
			if (!vrm.getText().equals(""))
			{
				// Double any single quotes so the VRM stays a plain SQL literal:
				if (whereClause == null)
				{
					whereClause = " where tblTestSession.VRM = '" + vrm.getText().replace("'", "''") + "'";
				}
				else
				{
					whereClause += " and tblTestSession.VRM = '" + vrm.getText().replace("'", "''") + "'";
				}
			}
			// Index 0 is the blank "any make" entry, so only a real choice adds a make filter. Its
			// ID is looked up by the selected name.
			if (vehicleMake.getSelectedIndex() > 0)
			{
				if (whereClause == null)
				{
					whereClause = " where tblTestSession.VehicleMakeID = " + getVehicleMakeID((String)vehicleMake.getSelectedItem());
				}
				else
				{
					whereClause += " and tblTestSession.VehicleMakeID = " + getVehicleMakeID((String)vehicleMake.getSelectedItem());
				}
			}
			// The model filter works the same way, using the ID vectors that the last make change
			// loaded.
			if (vehicleModel.getSelectedIndex() > 0)
			{
				if (whereClause == null)
				{
					whereClause = " where tblTestSession.VehicleModelID = " + getVehicleModelID((String)vehicleModel.getSelectedItem());
				}
				else
				{
					whereClause += " and tblTestSession.VehicleModelID = " + getVehicleModelID((String)vehicleModel.getSelectedItem());
				}
			}

			// The where clause goes on both queries before the order clause, which is added to the
			// row query only because a count needs no ordering.
			if (whereClause != null)
			{
				query += whereClause;
				countQuery += whereClause;
			}

			// Set the sort options for the main query:
			// ----------------------------------------

			if (sortColumn == 0)
			{
				// Each model column index maps to its database column. Lookup columns sort by the
				// joined table's description, not by the stored ID.
				query += " order by tblTestSession.TestDate " + sortDirection;
			}
			if (sortColumn == 1)
			{
				query += " order by tblTestSession.VRM " + sortDirection;
			}
			if (sortColumn == 2)
			{
				query += " order by tblTestSession.CoreID " + sortDirection;
			}
			if (sortColumn == 3)
			{
				query += " order by tblTestSession.EditionID " + sortDirection;
			}
			if (sortColumn == 4)
			{
				query += " order by tblVehicleMake.Description " + sortDirection;
			}
			if (sortColumn == 5)
			{
				query += " order by tblVehicleModel.Description " + sortDirection;
			}
			if (sortColumn == 6)
			{
				query += " order by tblTestSession.VehicleModelYear " + sortDirection;
			}
			if (sortColumn == 7)
			{
				query += " order by tblTestSession.EngineSize " + sortDirection;
			}
			if (sortColumn == 8)
			{
				query += " order by tblVehicleDerivative.Description " + sortDirection;
			}
			if (sortColumn == 9)
			{
				query += " order by tblTestSession.DrivenWheels " + sortDirection;
			}
			if (sortColumn == 10)
			{
				query += " order by tblTestSession.Power " + sortDirection;
			}
			if (sortColumn == 11)
			{
				query += " order by tblFuelType.Description " + sortDirection;
			}
			if (sortColumn == 12)
			{
				query += " order by tblTestSession.NumDoors " + sortDirection;
			}
			if (sortColumn == 13)
			{
				query += " order by tblTestSession.NumGears " + sortDirection;
			}
			if (sortColumn == 14)
			{
				query += " order by tblTransmission.Description " + sortDirection;
			}
			if (sortColumn == 15)
			{
				query += " order by tblTestSession.ECUXRef " + sortDirection;
			}
			if (sortColumn == 16)
			{
				query += " order by tblTestSession.OfficialUrbanMPG " + sortDirection;
			}
			if (sortColumn == 17)
			{
				query += " order by tblTestSession.OfficialExtraUrbanMPG " + sortDirection;
			}
			if (sortColumn == 18)
			{
				query += " order by tblTestSession.OfficialCombinedMPG " + sortDirection;
			}
			if (sortColumn == 19)
			{
				query += " order by tblTestSession.Status " + sortDirection;
			}

			try
			{
				// A failed count is shown and paging goes on, with numRecords keeping its earlier
				// value.
				getNumRecords();
			}
			catch(Exception ex)
			{
				JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}

			// These resets put the pager at the start of the new result, so the nextRecordSet call
			// below loads records 1 to 50 without skipping.
			firstRecordSetRow = 1;
			lastRecordSetRow = 0;
			endOfRecords = false;
			try
			{
				nextRecordSet();
			}
			catch(Exception e)
			{
				throw e;
			}
		}

//************************************************************************************************************
//	Get the total number of records returned by a query:
//************************************************************************************************************

		public void getNumRecords()throws Exception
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
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "+ "Database error code:" + ex.getErrorCode());
			}
		}

//************************************************************************************************************
//	Get the next segment of the recordset table:
//************************************************************************************************************

		public void nextRecordSet()throws Exception
		{
			// Paging stops when the end has been reached, or when the navigation object's
			// saveModifications returns false, which leaves the current page untouched.
			if ((endOfRecords) || (!Params.navigation.saveModifications())) return;

			// Clear the rows and keys vectors:

			rows = new Vector();
			keys = new Vector();

			// Generate the query result set:

			try
			{
				// The full query is run again for every page, and the rows already seen are
				// skipped by stepping the cursor forward.
				resultSet = Params.db_statement.executeQuery(query);
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "+ "Database error code:" + ex.getErrorCode());
			}

			// This steps past every row up to the last row of the page shown. For example, with
			// records 1 to 50 loaded it calls next 50 times and leaves firstRecordSetRow at 51,
			// the first row of the new page.
			if (lastRecordSetRow > 0)
			{
				firstRecordSetRow = 1;
				while (firstRecordSetRow <= lastRecordSetRow)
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

//************************************************************************************************************
//	Get the previous segment of the recordset table:
//************************************************************************************************************

		public void previousRecordSet()throws Exception
		{
			// On the first page there is nothing earlier to load, so the method returns at once.
			if (firstRecordSetRow == 1) return;
			if (!Params.navigation.saveModifications()) return;

			// Clear the rows and keys vectors:

			rows = new Vector();
			keys = new Vector();

			// Generate the query result set:

			try
			{
				resultSet = Params.db_statement.executeQuery(query);
			}
			catch (SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "+ "Database error code:" + ex.getErrorCode());
			}

			// Leaving any page clears the end flag, since at least the page just left still lies
			// ahead.
			if (firstRecordSetRow > 1)
			{
				endOfRecords = false;
				firstRecordSetRow = 1;
				// The new first row is found by stepping back over the current page and one full
				// page. For example, with records 51 to 100 shown (50 rows), 100 - (50 + 50) = 0
				// rows are skipped and records 1 to 50 reload. With records 101 to 120 shown (20
				// rows), 120 - 70 = 50 rows are skipped and records 51 to 100 reload.
				while (firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)))
				{
					resultSet.next();
					firstRecordSetRow++;
				}
				// lastRecordSetRow is set to the row before the new page, and loadRecordSet then
				// counts it up again as each row is read.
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

//************************************************************************************************************
//	Read the recordset generated by the query execution:
//************************************************************************************************************

		private void loadRecordSet()throws Exception{

			long ID;
			String vrm;
			String coreID;
			String editionID;
			String vehicleMake;
			String vehicleModel;
			String vehicleModelYear;
			String vehicleDerivative;
			String power;
			String fuelType;
			String bodyStyle;
			String transmission;
			int status;

			// The formatting fields are built once and reused for every row. Each holds a single
			// value, and its text is copied into the row vector before the next row overwrites it.
			LightDateField testDate = new LightDateField();
			testDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
			LightAmountField engineSize = new LightAmountField();
			LightNumberField drivenWheels = new LightNumberField();
			LightNumberField numDoors = new LightNumberField();
			LightNumberField numGears = new LightNumberField();
			LightAmountField ecuXRef = new LightAmountField();
			LightAmountField officialUrbanMPG = new LightAmountField();
			LightAmountField officialExtraUrbanMPG = new LightAmountField();
			LightAmountField officialCombinedMPG = new LightAmountField();
			// Engine size and ECU X-ref show two decimal places, and the three official MPG values
			// show one, with comma grouping. For example, 1598 becomes 1,598.00 and 45.6 stays
			// 45.6.
			AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
			AmountFieldFormat twoDPFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
			engineSize.setAmountFormat(twoDPFormat);
			ecuXRef.setAmountFormat(twoDPFormat);
			officialUrbanMPG.setAmountFormat(oneDPFormat);
			officialExtraUrbanMPG.setAmountFormat(oneDPFormat);
			officialCombinedMPG.setAmountFormat(oneDPFormat);

			// numCurrentSetRows counts the rows on this page, which is 50 except on a final page
			// that is shorter.
			numCurrentSetRows = 0;
			for (int row = 0; row < numRecordSetRows; row ++)
			{
				// The end flag is set when a read runs past the last row. A page that fills
				// completely is checked for a further row after the loop.
				if (!resultSet.next())
				{
					endOfRecords = true;
					break;
				}
				// Result columns are 1-based. Display column k comes from result column k + 2 up
				// to fuel type, and from k + 3 from doors onward, because result column 14 is body
				// style.
				ID = resultSet.getLong(1);
				testDate.setDate(resultSet.getDate(2));
				vrm = resultSet.getString(3);
				coreID = resultSet.getString(4);
				editionID = resultSet.getString(5);
				vehicleMake = resultSet.getString(6);
				vehicleModel = resultSet.getString(7);
				vehicleModelYear = resultSet.getString(8);
				engineSize.setAmount(resultSet.getFloat(9));
				vehicleDerivative = resultSet.getString(10);
				drivenWheels.setNumber(resultSet.getInt(11));
				power = resultSet.getString(12);
				fuelType = resultSet.getString(13);
				bodyStyle = resultSet.getString(14);
				numDoors.setNumber(resultSet.getInt(15));
				numGears.setNumber(resultSet.getInt(16));
				transmission = resultSet.getString(17);
				ecuXRef.setAmount(resultSet.getFloat(18));
				officialUrbanMPG.setAmount(resultSet.getFloat(19));
				officialExtraUrbanMPG.setAmount(resultSet.getFloat(20));
				officialCombinedMPG.setAmount(resultSet.getFloat(21));
				status = resultSet.getInt(22);

				if (vrm != null) vrm = vrm.trim();
				if (coreID != null) coreID = coreID.trim();
				if (editionID != null) editionID = editionID.trim();

				// Add a new record entry to the rows and keys vectors:

				Vector <Object> newRow = new Vector();
				newRow.addElement(testDate.getText());
				newRow.addElement(vrm);
				newRow.addElement(coreID);
				newRow.addElement(editionID);
				newRow.addElement(vehicleMake);
				newRow.addElement(vehicleModel);
				newRow.addElement(vehicleModelYear);
				newRow.addElement(engineSize.getText());
				newRow.addElement(vehicleDerivative);
				newRow.addElement(drivenWheels.getText());
				newRow.addElement(power);
				newRow.addElement(fuelType);
				newRow.addElement(numDoors.getText());
				newRow.addElement(numGears.getText());
				newRow.addElement(transmission);
				newRow.addElement(ecuXRef.getText());
				newRow.addElement(officialUrbanMPG.getText());
				newRow.addElement(officialExtraUrbanMPG.getText());
				newRow.addElement(officialCombinedMPG.getText());
				// The stored status number is used as an index into TestSession's status names,
				// and the name is what the Status column shows.
				newRow.addElement(TestSession.sessionStatus[status]);
				rows.addElement(newRow);

				Vector <Object> newKey = new Vector();
				// The ID is kept in the keys vector at the same index as the row, so row-based
				// lookups can find the session behind any displayed row.
				newKey.addElement(new Long(ID));
				keys.addElement(newKey);

				numCurrentSetRows++;
				// lastRecordSetRow goes up once per row read, so after a page it holds the 1-based
				// position of the page's last row in the full result.
				lastRecordSetRow++;
			}
			// After a full page, one more read shows whether any rows remain beyond it.
			if (!endOfRecords && !resultSet.next()) endOfRecords = true;

			try
			{
				// A null event tells JTable that the whole model changed. It then rebuilds its
				// columns and clears the selection, which is why callers reapply widths and
				// renderers and reselect a row.
				fireTableChanged(null);
			}
			catch(Exception e)
			{
			}

			// The label reports the page range and the total. For example, the second page of 120
			// records reads "Records 51 to 100 [of 120]".
			navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
		}

//************************************************************************************************************
//	Clear the list of test sessions:
//************************************************************************************************************

		public void clear()
		{
			// Fresh empty vectors leave the table with no rows. The paging counters are left as
			// they are until the next executeQuery resets them.
			rows = new Vector();
			keys = new Vector();
			try
			{
				fireTableChanged(null);
			}
			catch(Exception e)
			{
			}
		}

//************************************************************************************************************
//	Add a test session row:
//************************************************************************************************************

		public void addRow(int rowID)
		{
			// A blank row needs one null per display column, 20 in all, so that the setValueAt
			// calls for columns 0 to 19 have slots to replace.
			Vector <Object> newRow = new Vector();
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
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			newRow.addElement(null);
			// insertElementAt accepts any index from 0 up to the current row count. An index of
			// exactly the row count appends the row.
			rows.insertElementAt(newRow, rowID);
			
			Vector <Object> newKey = new Vector();
			newKey.addElement(null);
			// The key slot starts as null, which checkDBRow treats as not stored. The caller then
			// fills in the session ID.
			keys.insertElementAt(newKey, rowID);
			
			try
			{
				fireTableChanged(null);
			}
			catch(Exception e)
			{
			}
		}

//************************************************************************************************************
//	Delete the specified test session:
//************************************************************************************************************

		public void deleteRow(int rowID)throws Exception
		{
			try
			{
				// Only a row whose key exists in the session table is deleted from the database. A
				// row that is not stored is just dropped from the display.
				if (checkDBRow(rowID))
				{
					long testSessionID = ((Long)getKeyValueAt(rowID, 0)).longValue();
					try
					{
						TestSession.deleteTestSession(testSessionID);
					}
					catch (Exception ex)
					{
						// If the database delete fails, the exception leaves before the row is
						// removed, so the display still matches the database.
						throw ex;
					}
					// The stored session is gone, so the paging counters and the total drop by one.
					lastRecordSetRow--;
					numCurrentSetRows--;
					numRecords--;
					navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
				}
			}
			catch(Exception e)
			{
				throw e;
			}
			// Row and key are removed at the same index, so the two vectors stay in step. A
			// single-row delete event lets the table keep its columns.
			rows.removeElementAt(rowID);
			keys.removeElementAt(rowID);
			fireTableRowsDeleted(rowID, rowID);
		}

//************************************************************************************************************
//	Check that the row selected is a valid database entry:
//************************************************************************************************************

		private boolean checkDBRow(int rowID)throws Exception
		{
			boolean DBrecord = false;

			// A null key marks a row added in the display but not yet given an ID, and such a row
			// cannot match any stored session.
			if (getKeyValueAt(rowID, 0) != null)
			{
				long testSessionID = ((Long)getKeyValueAt(rowID, 0)).longValue();
				try
				{
					// The query selects a constant because only the existence of a row with this
					// ID matters, not its contents.
					String query =
						" select 0" +
						" from" +
						"   tblTestSession" +
						" where " +
						" ID = " + testSessionID;

					resultSet = Params.db_statement.executeQuery(query);
					if(resultSet.next())
					{
						DBrecord = true;
					}
					resultSet.close();
				}
				catch (SQLException ex)
				{
					throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] "+ "Database error code:" + ex.getErrorCode());
				}
			}
			return DBrecord;
		}

//************************************************************************************************************
//	Get the number of the first row in the current set of rows:
//************************************************************************************************************

		public int getFirstRecordSetRow()
		{
			return firstRecordSetRow;
		}

//************************************************************************************************************
//	Get the number of the last row in the current set of rows:
//************************************************************************************************************

		public int getLastRecordSetRow()
		{
			return lastRecordSetRow;
		}

//************************************************************************************************************
//	Get the number of rows in the current set of rows:
//************************************************************************************************************

		public int getNumCurrentSetRows()
		{
			return numCurrentSetRows;
		}

//************************************************************************************************************
//	Get the number of rows in the record set:
//************************************************************************************************************

		public int getNumRecordSetRows()
		{
			// Returns the total matching record count from the count query, which the record label
			// shows after "of".
			return numRecords;
		}

//************************************************************************************************************
//	Get the end of records flag:
//************************************************************************************************************

		public boolean getEndOfRecords()
		{
			return endOfRecords;
		}

//************************************************************************************************************
//	Get the number of columns in the table model:
//************************************************************************************************************

		public int getColumnCount()
		{
			// Always 20, the number of column titles, which is also the number of values in each
			// row vector.
			return columnNames.length;
		}

//************************************************************************************************************
//	Get the number of rows in the table model:
//************************************************************************************************************

		public int getRowCount()
		{
			// Counts only the rows of the current page, not the whole query result.
			return rows.size();
		}

//************************************************************************************************************
//	Get the column name at the specified column position:
//************************************************************************************************************

		public String getColumnName(int column)
		{
			// A null title would show as an empty header instead of failing.
			if(columnNames[column] != null)
			{
				return columnNames[column];
			}
			else
			{
				return "";
			}
		}

//************************************************************************************************************
//	Get the column class at the specified column position:
//************************************************************************************************************

		public Class getColumnClass(int column)
		{
			// Every display column holds formatted text, so columns 0 to 19 all report String and
			// any other index falls back to Object.
			if(column == 0){
				return String.class;
			}
			if(column == 1){
				return String.class;
			}
			if(column == 2){
				return String.class;
			}
			if(column == 3){
				return String.class;
			}
			if(column == 4){
				return String.class;
			}
			if(column == 5){
				return String.class;
			}
			if(column == 6){
				return String.class;
			}
			if(column == 7){
				return String.class;
			}
			if(column == 8){
				return String.class;
			}
			if(column == 9){
				return String.class;
			}
			if(column == 10){
				return String.class;
			}
			if(column == 11){
				return String.class;
			}
			if(column == 12){
				return String.class;
			}
			if(column == 13){
				return String.class;
			}
			if(column == 14){
				return String.class;
			}
			if(column == 15){
				return String.class;
			}
			if(column == 16){
				return String.class;
			}
			if(column == 17){
				return String.class;
			}
			if(column == 18){
				return String.class;
			}
			if(column == 19){
				return String.class;
			}
			return Object.class;
		}

//************************************************************************************************************
//	Define the editability of table cells:
//************************************************************************************************************

		public boolean isCellEditable(int row, int column)
		{
			// No cell can be edited in place. Changes are made through the details dialog and
			// written back by testSessionSaved.
			return false;
		}

//************************************************************************************************************
//	Get the key value at a specified table cell position:
//************************************************************************************************************

		public Object getKeyValueAt(int aRow, int aColumn)
		{
    		// Keys are addressed like cells, but each key row holds a single ID, so column 0 is
    		// the only valid column.
    		Vector row = (Vector)keys.elementAt(aRow);
    		return row.elementAt(aColumn);
		}

//************************************************************************************************************
//	Get the value at a specified table cell position:
//************************************************************************************************************

		public Object getValueAt(int aRow, int aColumn)
		{
    		Vector row = (Vector)rows.elementAt(aRow);
    		return row.elementAt(aColumn);
		}

//************************************************************************************************************
//	Set the key value at a specified table cell position:
//************************************************************************************************************

		public void setKeyValueAt(Object value, int row, int column)
		{
			// No table event is sent here because keys are never displayed.
			Vector keyRow = (Vector)keys.elementAt(row);
			keyRow.setElementAt(value, column);
		}

//************************************************************************************************************
//	Set the value at a specified table cell position:
//************************************************************************************************************

		public void setValueAt(Object value, int row, int column)
		{
			// The cell update event makes the table redraw just the changed cell, without
			// rebuilding columns or clearing the selection.
			Vector dataRow = (Vector)rows.elementAt(row);
			dataRow.setElementAt(value, column);
			fireTableCellUpdated(row, column);
		}
	}

}

// End of class: TestSessions
