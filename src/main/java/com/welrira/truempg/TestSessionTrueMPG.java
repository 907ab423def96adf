/*
 * Shows the stored results of one test session as a read-only, sideways table. Each label in
 * rowNames is a row, and each record read from tblTestSessionTrueMPG for the session becomes a
 * further column of formatted values. Three parallel arrays drive everything: fieldNames gives the
 * database column for each row, and dataTypes says how to read, format and write it. A Spacer
 * entry makes a blank separator row that is left out of SQL. find loads data through the model's
 * executeQuery, which rebuilds the columns and fills them via setValueAt; save turns the modified
 * columns back into an update or insert keyed by the session id.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightNumberField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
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
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Holds one scroll-wrapped JTable whose model and renderer are inner classes; the panel keeps the
 * session id that both loading and saving use as their key.
 */
@SuppressWarnings("serial")
class TestSessionTrueMPG extends JPanel {
//  =========================
    public static final Object[] rowNames = {
        "Base combined MPG",
        "Speed adjustment",
        "Acceleration adjustment",
        "Inclination adjustment",
        "Electricity adjustment",
        "AC adjustment",
        "Adjusted combined MPG",
        "Adjusted combined MPGe",
        "Adjusted combined MPGeAC",
        "Combined MPG variance to official",
        "Combined MPGeAC variance to official",
        "",
        "AC effect urban MPG",
        "AC effect extra-urban MPG",
        "AC effect urban CO2",
        "AC effect extra-urban CO2",
        "",
        "P1",
        "P2",
        "P3",
        "P4",
        "<html>R&sup2;</html>",
        "",
        "Tested urban MPG",
        "Tested extra-urban MPG",
        "Tested combined MPG",
        "Tested urban CO2",
        "Tested extra-urban CO2",
        "Tested combined CO2",
        "Tested urban MPH",
        "Tested extra-urban MPH",
        "Tested combined MPH",
        "",
        "A",
        "D",
        "R",
        "F",
        "",
        "Adjusted urban MPG",
        "Adjusted urban MPGe",
        "Adjusted urban MPGeAC",
        "Adjusted extra-urban MPG",
        "Adjusted extra-urban MPGe",
        "Adjusted extra-urban MPGeAC",
        "Adjusted combined MPG",
        "Adjusted urban CO2",
        "Adjusted urban CO2 AC",
        "Adjusted extra-urban CO2",
        "Adjusted extra-urban CO2 AC",
        "Adjusted combined CO2",
        "Adjusted combined CO2 AC",
        "",
        "SAF1",
        "SAF2",
        "AAF1",
        "AAF2",
        "HAF1",
        "HAF2",
        "Aggressive driving penalty",
        "Congestion penalty",
        "",
        "Road1UnEcMPGOff",
        "Road2UnEcMPGOff",
        "Road3UnEcMPGOff",
        "Road4UnEcMPGOff",
        "Road1CongEcMPGOff",
        "Road2CongEcMPGOff",
        "Road3CongEcMPGOff",
        "Road4CongEcMPGOff",
        "Road1UnSpMPGOff",
        "Road2UnSpMPGOff",
        "Road3UnSpMPGOff",
        "Road4UnSpMPGOff",
        "Road1CongSpMPGOff",
        "Road2CongSpMPGOff",
        "Road3CongSpMPGOff",
        "Road4CongSpMPGOff",
        "",
        "Road1UnEcCO2Off",
        "Road2UnEcCO2Off",
        "Road3UnEcCO2Off",
        "Road4UnEcCO2Off",
        "Road1CongEcCO2Off",
        "Road2CongEcCO2Off",
        "Road3CongEcCO2Off",
        "Road4CongEcCO2Off",
        "Road1UnSpCO2Off",
        "Road2UnSpCO2Off",
        "Road3UnSpCO2Off",
        "Road4UnSpCO2Off",
        "Road1CongSpCO2Off",
        "Road2CongSpCO2Off",
        "Road3CongSpCO2Off",
        "Road4CongSpCO2Off",
        "",
        "Road1UnEcMPGOn",
        "Road2UnEcMPGOn",
        "Road3UnEcMPGOn",
        "Road4UnEcMPGOn",
        "Road1CongEcMPGOn",
        "Road2CongEcMPGOn",
        "Road3CongEcMPGOn",
        "Road4CongEcMPGOn",
        "Road1UnSpMPGOn",
        "Road2UnSpMPGOn",
        "Road3UnSpMPGOn",
        "Road4UnSpMPGOn",
        "Road1CongSpMPGOn",
        "Road2CongSpMPGOn",
        "Road3CongSpMPGOn",
        "Road4CongSpMPGOn",
        "",
        "Road1UnEcCO2On",
        "Road2UnEcCO2On",
        "Road3UnEcCO2On",
        "Road4UnEcCO2On",
        "Road1CongEcCO2On",
        "Road2CongEcCO2On",
        "Road3CongEcCO2On",
        "Road4CongEcCO2On",
        "Road1UnSpCO2On",
        "Road2UnSpCO2On",
        "Road3UnSpCO2On",
        "Road4UnSpCO2On",
        "Road1CongSpCO2On",
        "Road2CongSpCO2On",
        "Road3CongSpCO2On",
        "Road4CongSpCO2On",
        "",
        "Urban cross check",
        "Extra-urban cross check",
        "Combined cross check"
    };

    /**
     * Kept index-aligned with rowNames and dataTypes: entry i names the database column shown in
     * row i, and an empty name pairs with a Spacer type. All three arrays must keep the same
     * length, because setValueAt indexes dataTypes by row and executeQuery fills one value per
     * row. The first entry must not be a Spacer, since every SQL builder puts a comma before each
     * non-Spacer field after index 0.
     */
    public static final String[] fieldNames = {
        "BaseCombinedMPG",
        "SpeedAdjustment",
        "AccelerationAdjustment",
        "InclinationAdjustment",
        "ElectricityAdjustment",
        "ACAdjustment",
        "AdjustedCombinedMPG",
        "AdjustedCombinedMPGElectric",
        "AdjustedCombinedMPGElectricAC",
        "CombinedMPGVarianceToOfficial",
        "CombinedMPGElectricACVarianceToOfficial",
        "",
        "ACEffectMPGUrban",
        "ACEffectMPGExtraUrban",
        "ACEffectCO2Urban",
        "ACEffectCO2ExtraUrban",
        "",
        "P1",
        "P2",
        "P3",
        "P4",
        "RSquared",
        "",
        "TestedUrbanMPG",
        "TestedExtraUrbanMPG",
        "TestedCombinedMPG",
        "TestedUrbanCO2",
        "TestedExtraUrbanCO2",
        "TestedCombinedCO2",
        "TestedUrbanMPH",
        "TestedExtraUrbanMPH",
        "TestedCombinedMPH",
        "",
        "A",
        "D",
        "R",
        "F",
        "",
        "AdjustedUrbanMPG",
        "AdjustedUrbanMPGElectric",
        "AdjustedUrbanMPGElectricAC",
        "AdjustedExtraUrbanMPG",
        "AdjustedExtraUrbanMPGElectric",
        "AdjustedExtraUrbanMPGElectricAC",
        "AdjustedCombinedMPG",
        "AdjustedUrbanCO2",
        "AdjustedUrbanCO2AC",
        "AdjustedExtraUrbanCO2",
        "AdjustedExtraUrbanCO2AC",
        "AdjustedCombinedCO2",
        "AdjustedCombinedCO2AC",
        "",
        "SAF1",
        "SAF2",
        "AAF1",
        "AAF2",
        "HAF1",
        "HAF2",
        "AggressiveDrivingPenalty",
        "CongestionPenalty",
        "",
        "Road1UnEcMPG",
        "Road2UnEcMPG",
        "Road3UnEcMPG",
        "Road4UnEcMPG",
        "Road1CongEcMPG",
        "Road2CongEcMPG",
        "Road3CongEcMPG",
        "Road4CongEcMPG",
        "Road1UnSpMPG",
        "Road2UnSpMPG",
        "Road3UnSpMPG",
        "Road4UnSpMPG",
        "Road1CongSpMPG",
        "Road2CongSpMPG",
        "Road3CongSpMPG",
        "Road4CongSpMPG",
        "",
        "Road1UnEcCO2",
        "Road2UnEcCO2",
        "Road3UnEcCO2",
        "Road4UnEcCO2",
        "Road1CongEcCO2",
        "Road2CongEcCO2",
        "Road3CongEcCO2",
        "Road4CongEcCO2",
        "Road1UnSpCO2",
        "Road2UnSpCO2",
        "Road3UnSpCO2",
        "Road4UnSpCO2",
        "Road1CongSpCO2",
        "Road2CongSpCO2",
        "Road3CongSpCO2",
        "Road4CongSpCO2",
        "",
        "Road1UnEcMPGOn",
        "Road2UnEcMPGOn",
        "Road3UnEcMPGOn",
        "Road4UnEcMPGOn",
        "Road1CongEcMPGOn",
        "Road2CongEcMPGOn",
        "Road3CongEcMPGOn",
        "Road4CongEcMPGOn",
        "Road1UnSpMPGOn",
        "Road2UnSpMPGOn",
        "Road3UnSpMPGOn",
        "Road4UnSpMPGOn",
        "Road1CongSpMPGOn",
        "Road2CongSpMPGOn",
        "Road3CongSpMPGOn",
        "Road4CongSpMPGOn",
        "",
        "Road1UnEcCO2On",
        "Road2UnEcCO2On",
        "Road3UnEcCO2On",
        "Road4UnEcCO2On",
        "Road1CongEcCO2On",
        "Road2CongEcCO2On",
        "Road3CongEcCO2On",
        "Road4CongEcCO2On",
        "Road1UnSpCO2On",
        "Road2UnSpCO2On",
        "Road3UnSpCO2On",
        "Road4UnSpCO2On",
        "Road1CongSpCO2On",
        "Road2CongSpCO2On",
        "Road3CongSpCO2On",
        "Road4CongSpCO2On",
        "",
        "UrbanCrossCheck",
        "ExtraUrbanCrossCheck",
        "CombinedCrossCheck"
    };

    /**
     * Chooses per row how values are read and written: Float rows are read with getFloat and
     * formatted, and Spacer rows stay blank and are left out of every SELECT, UPDATE and INSERT.
     * The model also has branches for Integer and String types.
     */
    public static final String[] dataTypes = {
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Float",
        "Spacer",
        "Float",
        "Float",
        "Float"
    };
//  =========================
    
    private Object parent;
    /**
     * Owner of the error dialogs shown by find and setValueAt.
     */
    private JFrame parentFrame;

    /**
     * Session key: joined into the WHERE clause of the load, the existence check and the update,
     * and written as the first value of an insert. Zero after clear.
     */
    private long testSessionID;
    
    /**
     * Field initializers run top to bottom, so the model must come before the table built on it,
     * and the table before the scroll pane that wraps it.
     */
    private TestSessionTrueMPGModel testSessionTrueMPGModel = new TestSessionTrueMPGModel();
    private JTable testSessionTrueMPGTable = new JTable(testSessionTrueMPGModel);
    private JScrollPane testSessionTrueMPGTableScrollPane = new JScrollPane(testSessionTrueMPGTable);

    private KeyEvent lastKeyEvent;

//  Constants

    private static final AmountFieldFormat amountFormat0dp = new AmountFieldFormat("###,##0",    '.', ',', '-', true, "", false, false);
    /**
     * Shared display formats: comma grouping, a dot for decimals and a minus sign, with zero, one,
     * two or three decimals. setValueAt picks one per row, and the model's save parses text back
     * with the three-decimal one.
     */
    private static final AmountFieldFormat amountFormat1dp = new AmountFieldFormat("###,##0.0",  '.', ',', '-', true, "", false, false);
    private static final AmountFieldFormat amountFormat2dp = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
    private static final AmountFieldFormat amountFormat3dp = new AmountFieldFormat("###,##0.000", '.', ',', '-', true, "", false, false);

//  Class methods

    TestSessionTrueMPG(Object parent, JFrame parentFrame) {
//  =====================================================

        this.parent = parent;
        this.parentFrame = parentFrame;

        // Configures widths, renderers and row height before the scroll pane is placed in the
        // centre of a border layout with a 5-pixel vertical gap inside a 5-pixel empty border.
        resultsTable();

        setLayout(new BorderLayout(0, 5));
        add(testSessionTrueMPGTableScrollPane, BorderLayout.CENTER);
        setBorder(new EmptyBorder(5, 5, 5, 5));

    }

    /**
     * One-time table setup at construction; the preferred viewport size set first is replaced by
     * setColumnSizes with the real total width.
     */
    private void resultsTable() {
//  ===========================

        testSessionTrueMPGTable.setPreferredScrollableViewportSize(new Dimension(220, 200));
        setColumnSizes();
        setColumnCells();
        // With auto-resize off, columns keep the widths set above and the scroll pane scrolls
        // sideways when there are many result columns, instead of squeezing them into the
        // viewport.
        testSessionTrueMPGTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        // Shrinks rows to three quarters of the look-and-feel height to suit the 10-point renderer
        // font; a default of 16 pixels becomes 12, and the cast drops any fraction.
        testSessionTrueMPGTable.setRowHeight((int) (testSessionTrueMPGTable.getRowHeight() * 0.75));

    }

    /**
     * Gives the label column 220 pixels and each result column 90, and sizes the viewport to their
     * sum; with three result columns the width is 220 + 3 × 90 = 490. It must run again after
     * every model rebuild, because JTable recreates its TableColumn objects when the model fires a
     * null event, and the widths set here are lost.
     */
    private void setColumnSizes() {
//  ===========================

        int totalWidth = 220;
        TableColumn column = null;

        column = testSessionTrueMPGTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(220);

        for (int i = 1; i < testSessionTrueMPGModel.getColumnCount(); i++) {
            column = testSessionTrueMPGTable.getColumnModel().getColumn(i);
            column.setPreferredWidth(90);
            totalWidth += 90;
        }
        testSessionTrueMPGTable.setPreferredScrollableViewportSize(new Dimension(totalWidth, 200));
        // Asks the panel to lay out again so the new preferred size takes effect.
        revalidate();
    }

    /**
     * Installs renderers on the current TableColumn objects, so like setColumnSizes it has to run
     * again whenever the model rebuilds its columns.
     */
    private void setColumnCells() {
//  ============================

        TableCellRenderer headerRenderer = testSessionTrueMPGTable.getTableHeader().getDefaultRenderer();
        // The tooltip and centring are applied only when the look and feel's header renderer is a
        // DefaultTableCellRenderer; any other header renderer keeps its own settings.
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText("Test Session True MPG");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
        }

        TrueMPGTableCellRenderer renderer;

        // Row labels are left-aligned in column 0. Each value column gets its own right-aligned
        // renderer instance, since alignment is state held by the renderer.
        renderer = new TrueMPGTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.LEFT);
        testSessionTrueMPGTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

        for (int col = 1; col < testSessionTrueMPGModel.getColumnCount(); col++) {
            renderer = new TrueMPGTableCellRenderer();
            renderer.setHorizontalAlignment(SwingConstants.RIGHT);
            testSessionTrueMPGTable.getColumnModel().getColumn(col).setCellRenderer(renderer);
        }
    }

    /**
     * Moves the viewport so the top-left corner of the row's first cell becomes the view origin,
     * which puts that row at the top of the visible area, then repaints the frame held by Params.
     */
    private void scrollRowToVisible(int row) {
//  ======================================

        JViewport viewport = (JViewport) testSessionTrueMPGTableScrollPane.getViewport();
        Rectangle rect = testSessionTrueMPGTable.getCellRect(row, 0, true);
        Point pt = rect.getLocation();
        viewport.setViewPosition(pt);
        Params.frame.repaint();
    }

    /**
     * Puts the caret into a cell after a rejected value. The work is deferred with invokeLater so
     * it runs after the current event, such as the failed setValueAt, has finished. It selects
     * only that row, starts editing, and passes focus first to the table and then to the editor's
     * component; the cast assumes the table's editor for the cell is a DefaultCellEditor.
     */
    private void editCell(final int row, final int column) {
//  ==================================================

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                testSessionTrueMPGTable.clearSelection();
                testSessionTrueMPGTable.addRowSelectionInterval(row, row);
                testSessionTrueMPGTable.editCellAt(row, column);
                testSessionTrueMPGTable.requestFocus();
                ((DefaultCellEditor)testSessionTrueMPGTable.getCellEditor(row, column)).getComponent().requestFocus();
            }
        });
    }

    public void init() {
//   ===============
    }

    /**
     * Resets the panel to the blank state: no session, only the label column, and nothing marked
     * as modified. Widths and renderers are reapplied because the model's clear fires a structure
     * change.
     */
    public void clear() {
//  ==================

        testSessionID = 0;
        testSessionTrueMPGModel.clear();
        setColumnSizes();
        setColumnCells();

    }

    /**
     * Stores the session id first, because the model's query reads it from the outer instance.
     */
    public void find(long testSessionID) {
//  ==================================

        this.testSessionID = testSessionID;
        find();
    }

    /**
     * Loads the session's data into the model. A query failure is shown in an error dialog and not
     * thrown, so the model keeps whatever it held when the exception hit, at least the label rows,
     * since clear runs first. Widths and renderers are then reapplied for the new columns.
     */
    private void find() {
//  =================

        try {
            testSessionTrueMPGModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parentFrame, (Object)e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        setColumnSizes();
        setColumnCells();

        // When the model ends up with no rows it is cleared again so the label rows return, and
        // the layout is reapplied.
        if (testSessionTrueMPGModel.getRowCount() < 1) {
            testSessionTrueMPGModel.clear();
            testSessionTrueMPGModel.clear();
            setColumnSizes();
            setColumnCells();
        }

    }

    public void add() {
//  =============

    }

    /**
     * Stores the session id before saving so the update or insert is keyed to it; exceptions from
     * the model pass to the caller.
     */
    public void save(long testSessionID) throws Exception {
//  =================================================

        this.testSessionID = testSessionID;
        save();

    }

    /**
     * An edit still open in a cell is stopped first. This passes its text through the model's
     * setValueAt, so the value is formatted and its column marked modified before the model writes
     * anything.
     */
    private void save() throws Exception {
//  ===============================

        if (testSessionTrueMPGTable.isEditing()) {
            if (testSessionTrueMPGTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor)testSessionTrueMPGTable.getCellEditor()).stopCellEditing();
            }
        }

        // Database errors are rethrown unchanged to the caller; on success, column widths and
        // renderers are reapplied.
        try {
            testSessionTrueMPGModel.save();
        } catch (Exception e) {
            throw e;
        }

        setColumnSizes();
        setColumnCells();

    }

    public void delete() throws Exception {
//  ================================

    }

    /**
     * True while any column has been changed through setValueAt since the last load, clear or
     * save.
     */
    public boolean modified() {
//  ========================

        return testSessionTrueMPGModel.modified();
    }

//  ============
//  Inner Class
//  ============
    
    class TestSessionTrueMPGModel extends AbstractTableModel {
//  =========================================================

        Object[] columnNames = {""};
        /**
         * One Vector per row: element 0 is the row label, and element c (c ≥ 1) is the formatted
         * text of result column c. Each row grows by one when addColumn inserts a column.
         */
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        /**
         * Column indexes touched by setValueAt, each recorded once. save writes only these, and
         * load, clear and save each end by replacing it with an empty list.
         */
        Vector<Integer> modifiedColumns = new Vector<Integer>();

        public TestSessionTrueMPGModel() {
//  ================================

        }

        /**
         * Appends one row per entry of rowNames, holding only its label, so row i lines up with
         * fieldNames[i] and dataTypes[i]. It appends and never empties, so callers must start with
         * an empty rows Vector, as clear does.
         */
        private void createRows() {
//  =========================

            for (int i = 0; i < rowNames.length; i++) {
                Vector<Object> newRow = new Vector<Object>();
                newRow.addElement(rowNames[i]);
                rows.addElement(newRow);
            }

            fireTableChanged(null);
        }

        /**
         * Replaces the header list and fires a null event, which JTable treats as a change of
         * structure and answers by rebuilding its columns.
         */
        public void setColumnNames(Object[] columnNames) {
//  =============================================

            this.columnNames = columnNames;
            fireTableChanged(null);
        }

        /**
         * Inserts a column at colId in the header list and in every row, shifting later columns
         * right. For example, headers {"", "x"} with colId 1 and name "y" become {"", "y", "x"},
         * and a row {label, v} becomes {label, null, v}. colId must lie between 0 and the current
         * column count, or the copy loop reads past columnNames. A row shorter than colId gets the
         * null appended instead.
         */
        public void addColumn(int colId, String colName) {
//  ===========================================

            Object[] newColumnNames = new Object[columnNames.length+1];

            int col = 0;
            for (int i=0; i < newColumnNames.length; i++) {
                if (i==colId) {
                    newColumnNames[i] = colName;
                } else {
                    newColumnNames[i] = columnNames[col];
                    col++;
                }
            }
            setColumnNames(newColumnNames);

            for (int i = 0; i < rows.size(); i++) {
                Vector row = (Vector)rows.elementAt(i);
                if (colId > row.size()) {
                    row.addElement(null);
                } else {
                    row.insertElementAt(null, colId);
                }
            }
            fireTableChanged(null);
        }

        /**
         * Rebuilds the model from the database. clear restores the label column, then each result
         * record for the session becomes one new column, starting at index 1. The SELECT lists the
         * non-Spacer fieldNames in array order, and the reading loop relies on that order.
         */
        public void executeQuery() throws Exception {
//  ===================================

            clear();

            int column = 1;

            String query;

            query =   " select ";
            // The comma goes before each non-Spacer name after index 0, so with fieldNames[0] a
            // real field this gives "select BaseCombinedMPG,SpeedAdjustment,..." with no leading
            // or trailing comma.
            for (int i = 0; i < fieldNames.length; i++) {
                if (!dataTypes[i].equals("Spacer")) {
                    if (i > 0 && i < fieldNames.length) {
                       query = query + ",";
                    }
                    query  = query + fieldNames[i];
                }
            }
            // The session id is a long, joined straight into the WHERE clause.
            query = query + " from   tblTestSessionTrueMPG" +
                            " where  TestSessionID = " + testSessionID;

             try {
                 ResultSet resultSet = Params.db_statement.executeQuery(query);

                 // Each record found adds one column; with no record the model keeps only the
                 // label column.
                 while (resultSet.next()) {
                     // One slot per table row, Spacer rows included.
                     String[] rowValues = new String[fieldNames.length];
                     // fieldID is the 1-based JDBC column index and advances only on non-Spacer
                     // rows, so it follows the select list while col follows the table row. At row
                     // 12, the first row after the Spacer at 11, fieldID is 12 and points at
                     // ACEffectMPGUrban.
                     int fieldID = 1;
                     for (int col = 0; col < rowValues.length; col++) {
                         if (dataTypes[col].equals("Spacer")) {
                             rowValues[col] = "";
                         } else {
                             if (dataTypes[col].equals("Float")) {
                                 // getFloat returns 0 when the column is SQL NULL, so an empty
                                 // database value shows as zero. The float's string form, for
                                 // example "23.5", is what setValueAt later formats.
                                 float rowValue = resultSet.getFloat(fieldID);
                                 rowValues[col] = ""+rowValue;
                             } else if (dataTypes[col].equals("Integer")) {
                                 int rowValue = resultSet.getInt(fieldID);
                                 rowValues[col] = ""+rowValue;
                             } else if (dataTypes[col].equals("String")) {
                                 String rowValue = resultSet.getString(fieldID);
                                 rowValues[col] = rowValue;
                             }
                             fieldID += 1;
                         }
                     }
                     // The new column is added before its values are set. Each value goes through
                     // setValueAt, so it is formatted per row and the column is marked modified.
                     addColumn(column, "");

                     for (int row = 0; row < rows.size(); row++) {
                         setValueAt(rowValues[row], row, column);
                     }

                     column += 1;
                 }
                 resultSet.close();
             } catch (Exception e) {
                 throw e;
            }

            // Setting values during the load marked every loaded column as modified; resetting
            // here makes modified() false right after a load.
            modifiedColumns = new Vector<Integer>();

        }
        
        /**
         * Starts a fresh rows Vector before createRows, since createRows only appends, and resets
         * the headers to one blank name for the label column.
         */
        public void clear() {
//  ===================

            rows = new Vector<Vector<Object>>();
            modifiedColumns = new Vector<Integer>();

            Object[] newColumnNames = {""};
            setColumnNames(newColumnNames);
            createRows();

        }

        /**
         * Writes each modified column back to tblTestSessionTrueMPG. The displayed text of every
         * non-Spacer row is parsed again through a three-decimal amount field, which undoes
         * grouping and formatting before the SQL is built. Every modified column targets the
         * single row keyed by testSessionID, and checkDB decides per column whether to update or
         * insert it.
         */
        public void save() throws Exception {
//  ================================

            LightAmountField fieldValueFloat = new LightAmountField();
            fieldValueFloat.setAmountFormat(amountFormat3dp);
            LightNumberField fieldValueInteger = new LightNumberField();
            String saveStatement = "";

            for (int col = 0; col < modifiedColumns.size(); col++) {
                int colId = modifiedColumns.elementAt(col).intValue();

                String[] fieldValues = new String[fieldNames.length];
                // A value that fails to parse leaves its slot null, and string concatenation then
                // writes the word null into the statement, which SQL reads as NULL.
                for (int i = 0; i < fieldValues.length; i++) {
                    if (dataTypes[i].equals("Spacer")) {
                        fieldValues[i] = "";
                    } else if (dataTypes[i].equals("Float")) {
                        try {
                            fieldValueFloat.setAmount((String) getValueAt(i, colId));
                            fieldValues[i] = ""+((float)fieldValueFloat.getAmount());
                        } catch (Exception e) { }
                    } else if (dataTypes[i].equals("Integer")) {
                        try {
                            fieldValueInteger.setNumber((String) getValueAt(i, colId));
                            fieldValues[i] = ""+(fieldValueInteger.getNumber());
                        } catch (Exception e) { }
                    } else if (dataTypes[i].equals("String")) {
                        try {
                            // String values are wrapped in single quotes after
                            // StringManager.SQLStringFormat has processed them.
                            fieldValues[i] = "'" + StringManager.SQLStringFormat((String) getValueAt(i, colId)) + "'";
                        } catch (Exception e) { }
                    }
                }

                try {
                    // The existence check runs again for each column, so a second modified column
                    // updates the row the first one inserted.
                    if (checkDB()) {
                        // Builds "update tblTestSessionTrueMPG set BaseCombinedMPG =
                        // v0,SpeedAdjustment = v1,... where TestSessionID = id", with the same
                        // first-field comma rule as the query.
                        saveStatement = " update tblTestSessionTrueMPG" +
                                        " set    ";
                        for (int i = 0; i < fieldNames.length; i++) {
                            if (!dataTypes[i].equals("Spacer")) {
                                if (i > 0 && i < fieldNames.length) {
                                    saveStatement = saveStatement + ",";
                                }
                                saveStatement = saveStatement + fieldNames[i] + " = " + fieldValues[i];
                            }
                        }
                        saveStatement = saveStatement +
                                        " where  TestSessionID = " + testSessionID;
                        try {
                            Params.db_statement.executeUpdate(saveStatement);
                        } catch (SQLException ex) {
                            // SQL errors are rethrown as plain Exceptions whose message carries
                            // the driver text, SQL state and vendor error code.
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                        }
                    } else {
                        // The insert lists TestSessionID first, then the non-Spacer fields. The
                        // values list starts with the id and follows the same order, so each value
                        // lands in its column.
                        saveStatement = " insert into tblTestSessionTrueMPG " +
                                        "  (TestSessionID,";
                        for (int i = 0; i < fieldNames.length; i++) {
                            if (!dataTypes[i].equals("Spacer")) {
                                if (i > 0 && i < fieldNames.length) {
                                    saveStatement = saveStatement + ",";
                                }
                                saveStatement = saveStatement + fieldNames[i];
                            }
                        }
                        saveStatement = saveStatement +
                                        ") values (" + testSessionID + ",";
                        for (int i = 0; i < fieldNames.length; i++) {
                            // Spacer rows are skipped here just as in the column list above,
                            // keeping columns and values paired.
                            if (!dataTypes[i].equals("Heading") && !dataTypes[i].equals("Spacer")) {
                                if (i > 0 && i < fieldNames.length) {
                                    saveStatement = saveStatement + ",";
                                }
                                saveStatement = saveStatement + fieldValues[i];
                            }
                        }
                        saveStatement = saveStatement + ")";
                        try {
                            Params.db_statement.executeUpdate(saveStatement);
                        } catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }

            }

            // Clearing the list after all columns are written makes modified() false. If a
            // statement throws, the list stays as it was, so a later save writes every column
            // again.
            modifiedColumns = new Vector<Integer>();
        }

        /**
         * Reports whether tblTestSessionTrueMPG already holds a row for testSessionID by selecting
         * a constant and checking for a first result; SQL errors are rewrapped with state and
         * error code.
         */
        private boolean checkDB() throws Exception {
//  ===========================================

            boolean DBrecord = false;

            try {
                String query = " select 0"
                        + " from   tblTestSessionTrueMPG"
                        + " where  TestSessionID = " + testSessionID;
                ResultSet resultSet = Params.db_statement.executeQuery(query);

                if (resultSet.next()) {
                    DBrecord = true;
                }
                resultSet.close();

                return DBrecord;
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + "Database error code:" + ex.getErrorCode());
            }
        }

        public int getColumnCount() {
//  ==========================

            return columnNames.length;
        }

        public int getRowCount() {
//  =======================

            return rows.size();
        }

        /**
         * Null header entries are shown as empty text.
         */
        public String getColumnName(int column) {
//  ==================================

            if (columnNames[column] != null) {
                return (String) columnNames[column];
            } else {
                return "";
            }
        }

        /**
         * Every column reports String, so JTable uses its String defaults; the values are already
         * formatted text.
         */
        public Class getColumnClass(int column) {
//  ======================================

            return String.class;
        }

        /**
         * No cell can be edited from the table, so values change only through setValueAt called in
         * code.
         */
        public boolean isCellEditable(int row, int column) {
//  =================================================

            return false;
        }

        /**
         * Returns element aColumn of row aRow; column 0 is the label.
         */
        public Object getValueAt(int aRow, int aColumn) {
//  ===============================================

            Vector<Object> row = (Vector<Object>) rows.elementAt(aRow);

            return row.elementAt(aColumn);
        }

        /**
         * Formats and stores a value and marks its column modified. Float rows choose a format by
         * field name, parse the text and store the formatted text; the two variance fields are
         * scaled by 100 and given a percent sign, so 0.125 becomes 12.5 in the one-decimal format,
         * then "%". Spacer rows store the value unchanged. If formatting fails, a dialog appears,
         * editCell is queued and nothing is stored, but the column stays marked modified.
         */
        public void setValueAt(Object value, int row, int column) {
//  =========================================================

            if (modifiedColumns.indexOf(new Integer(column)) < 0) {
                modifiedColumns.addElement(new Integer(column));
            }

            if (dataTypes[row].equals("Float")) {
                String fieldName = fieldNames[row];
                LightAmountField val = new LightAmountField();
                // The two variance fields need this explicit test because their names end in
                // Official and match none of the suffixes below.
                if (fieldName.equals("CombinedMPGVarianceToOfficial")
                    || fieldName.equals("CombinedMPGElectricACVarianceToOfficial")
                    || fieldName.equals("AdjustedCombinedMPGElectric")
                    || fieldName.equals("AdjustedCombinedMPGElectricAC")) {
                    val.setAmountFormat(amountFormat1dp);   // Just one d.p.
                } else if (fieldName.endsWith("MPH")
                            || fieldName.endsWith("MPG") || fieldName.endsWith("MPGOn") || fieldName.endsWith("MPGElectric") || fieldName.endsWith("MPGElectricAC")
                            || fieldName.endsWith("CO2") || fieldName.endsWith("CO2On") || fieldName.endsWith("CO2AC")) {
                    // Speed, fuel economy and CO2 rows, including the road On variants and the AC
                    // forms, get one decimal place.
                    val.setAmountFormat(amountFormat1dp);   // Just one d.p.
                } else if (fieldName.endsWith("CrossCheck")) {
                    // Cross-check rows are whole numbers.
                    val.setAmountFormat(amountFormat0dp);   // No decimals
                } else {
                    // Everything else, such as the adjustments, P1 to P4, RSquared, A, D, R, F,
                    // the factors and the penalties, keeps three decimals.
                    val.setAmountFormat(amountFormat3dp);   // Give it more precision
                }
                float floatVal = 0;
                boolean valid = true;
                try {
                    // parseFloat reads raw text such as "23.5". Text it cannot read, for example
                    // with grouping commas, sets valid to false and is handed to the amount field
                    // as a string instead.
                    floatVal = Float.parseFloat((String) value);
                    if (fieldName.equals("CombinedMPGVarianceToOfficial")
                        || fieldName.equals("CombinedMPGElectricACVarianceToOfficial")) {
                        floatVal = floatVal * 100;
                    }
                } catch (NumberFormatException ex) {
                    valid = false;
                }
                try {
                    if (valid) {
                        val.setAmount(floatVal);
                    } else {
                        val.setAmount((String) value);
                    }
                    if (fieldName.equals("CombinedMPGVarianceToOfficial")
                        || fieldName.equals("CombinedMPGElectricACVarianceToOfficial")) {
                        value = val.getText() + "%";
                    } else {
                        value = val.getText();
                    }
                } catch (Exception ex) {
                    // The dialog shows the message and the rejected text, editCell is queued for
                    // this cell, and returning here leaves the old cell value in place.
                    JOptionPane.showMessageDialog(parentFrame, (Object) (ex.getMessage() + ": " + value), "Error", JOptionPane.ERROR_MESSAGE);
                    editCell(row, column);
                    return;
                }
            } else if (dataTypes[row].equals("Integer")) {
                // Integer rows follow the same pattern without a format choice: parse directly, or
                // else let the number field read the text.
                LightNumberField val = new LightNumberField();
                int intVal = 0;
                boolean valid = true;
                try {
                    intVal = Integer.parseInt((String) value);
                } catch (NumberFormatException ex) {
                    valid = false;
                }
                try {
                    if (valid) {
                        val.setNumber(intVal);
                    } else {
                        val.setNumber((String) value);
                    }
                    value = val.getText();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, (Object) (ex.getMessage() + ": " + value), "Error", JOptionPane.ERROR_MESSAGE);
                    editCell(row, column);
                    return;
                }
            }

            // Stores the value, possibly reformatted, and tells the table that only this one cell
            // changed.
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);
        }

        /**
         * True when any column index was recorded since the last reset.
         */
        public boolean modified() {
//  ========================

            if (modifiedColumns.isEmpty()) {
                return false;
            }
            return true;
        }

    }

//  ============
//  Inner Class
//  ============
    
    class TrueMPGTableCellRenderer extends DefaultTableCellRenderer {
//  ==============================================================

        private Color evenBackColor = Color.white;
        private Color evenTextColor = Color.black;
        /**
         * Odd rows get a light grey background so the long run of rows is easier to follow; text
         * is black on both.
         */
        private Color oddBackColor = new Color(246, 246, 246);
        private Color oddTextColor = Color.black;

        /**
         * Does not call the superclass version, so it sets colours, font and value itself. The
         * 10-point size is absolute, so it does not shrink on repeated calls even though getFont
         * returns the font left by the previous call. Unselected rows alternate by parity: row 0
         * is white, row 1 grey. A selected row takes the table's selection background but keeps
         * whichever foreground the renderer last set.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
//  ===================================================================================================================================

            this.setFont(getFont().deriveFont(10.0f));

            if (!isSelected) {
                if (row % 2 == 0) {
                    setForeground(evenTextColor);
                    setBackground(evenBackColor);
                } else {
                    setForeground(oddTextColor);
                    setBackground(oddBackColor);
                }
            } else {
                setBackground(table.getSelectionBackground());
            }

            // Forces a plain style after the size change and keeps the 10-point size.
            this.setFont(getFont().deriveFont(Font.PLAIN));
            // setValue puts the value's text into the label, or empty text for null.
            setValue(value);

            return this;
        }
    }
    
}
