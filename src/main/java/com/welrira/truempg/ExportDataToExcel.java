/*
 * Exports one test session's rows from tblTestSessionData to a temporary .xls workbook while a
 * dialog shows progress, then opens the finished file. The constructor builds and shows the
 * dialog, and when the window opens a WriteFileThread starts: it counts the session's rows, writes
 * a heading row plus one row per record whose four values are all non-zero, saves the workbook and
 * disposes the dialog. The worker and the dialog share the record counters, the progress widgets
 * and the export file through the outer instance. Cancelling or closing the dialog clears the
 * worker's run flag, which ends the row loop early; the partial workbook is still saved but is not
 * opened.
 */
package com.welrira.truempg;

import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.jdesktop.jdic.desktop.Desktop;

public class ExportDataToExcel
{
    /**
     * Owner of the progress dialog and parent of every error message box.
     */
    private JFrame parentFrame;
    /**
     * Session key put straight into both SQL queries, so the count and the exported rows always
     * come from the same session.
     */
    private long testSessionID;
    private String reportTitle;
    /**
     * Total rows from the count query, and the denominator of the progress percentage; init throws
     * before any division when it is zero.
     */
    private int numberOfRecords;
    /**
     * Rows read so far, including rows skipped for a zero value, so it reaches numberOfRecords
     * when the loop runs to the end.
     */
    private int recordCount;
    /**
     * The progress dialog; its windowOpened event is what starts the export, and the worker
     * disposes it when the file is done.
     */
    private EscapeDialog dialog;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JButton cancel;
    /**
     * Temporary workbook file, null until createFile creates it; exportComplete opens it.
     */
    private File exportFile;

    /**
     * Null until the dialog opens, so the window listeners check it before cancelling.
     */
    private WriteFileThread writeFileThread;


    // ********************************************************************************************************************
    //
    // Constructor.
    //
    // ********************************************************************************************************************
    public ExportDataToExcel(JFrame parentFrame, long testSessionID)
    {
        // Fields are set before createDialog because the dialog uses reportTitle as its title and
        // wires the already built cancel button.
        this.reportTitle = "True MPG Raw Data";
        this.numberOfRecords = 0;
        this.recordCount = 0;
        this.cancel = new JButton("Cancel");
        this.exportFile = null;
        this.writeFileThread = null;
        this.parentFrame = parentFrame;
        this.testSessionID = testSessionID;
        createDialog();
    }

    // ********************************************************************************************************************
    //
    // Create the processing dialog
    //
    // ********************************************************************************************************************
    private void createDialog()
    {
        // The dialog is built and shown here, and the listener below starts the worker only once
        // the window is actually open.
        dialog = new EscapeDialog(parentFrame, reportTitle, true);

        dialog.addWindowListener
        (
            new WindowAdapter()
            {
                public void windowOpened(WindowEvent e)
                {
                    try
                    {
                        // start the export
                        cancel.setEnabled(true);
                        // Starting the thread rarely fails, but any exception here disables Cancel
                        // and is reported in a message box instead of leaving the dialog waiting.
                        startExport();
                    }
                    catch (Exception ex)
                    {
                        cancel.setEnabled(false);
                        JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
                    }
                }
                // Closing the window, by closing or disposal, only clears the worker's run flag;
                // the worker finishes the current row, saves what it has and skips opening the
                // file.
                public void windowClosing(WindowEvent e)
                {
                    if (writeFileThread != null)
                        writeFileThread.cancel();
                }
                public void windowClosed(WindowEvent e)
                {
                    if (writeFileThread != null)
                        writeFileThread.cancel();
                }
            }
        );

        // progress bar
        progressBar = new JProgressBar(0, 0, 100);
        // The bar runs 0 to 100 because setProgress feeds it a whole percentage, not a record
        // count.
        progressBar.setPreferredSize(new Dimension(450, 25));
        progressBar.setStringPainted(true);
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);

        // buttons
        cancel.setMnemonic('S');
        // Cancel stays disabled until windowOpened, so its action never runs before
        // writeFileThread exists.
        cancel.setEnabled(false);
        cancel.addActionListener
        (
            new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // This does not stop the thread at once; it sets the flag that the row loop
                    // checks after each written row.
                    writeFileThread.cancel();
                }
            }
        );

        // progress detail
        JPanel progressPanel = new JPanel();
        progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
        progressPanel.add(progressBar);
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        labelPanel.add(progressLabel);
        Box detailBox = Box.createVerticalBox();
        Box progressBox = Box.createHorizontalBox();
        Box labelBox = Box.createHorizontalBox();
        progressBox.add(progressPanel);
        labelBox.add(labelPanel);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(progressBox);
        detailBox.add(Box.createVerticalStrut(10));
        detailBox.add(labelBox);
        detailBox.setBorder(new EmptyBorder(5,5,0,5));

        // control buttons
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new GridLayout(1,0,0,0));
        controlPanel.add(cancel);
        controlPanel.setBorder(new EmptyBorder(20,0,30,5));

        // display the dialog
        dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
        dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
        // The packed size is clamped to the screen (an oversized height drops to half the screen
        // height) and the dialog is centred on the screen.
        dialog.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height / 2;
        if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;
        dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);
        dialog.setVisible(true);
    }

    // ********************************************************************************************************************
    //
    // Start the export of the data to a file
    //
    // ********************************************************************************************************************
    private void startExport() throws Exception
    {
        // write the file
        writeFileThread = new WriteFileThread();
        // The export runs off the event thread so the dialog can repaint and Cancel can be clicked
        // while rows are written.
        writeFileThread.start();
    }

    // ********************************************************************************************************************
    //
    // Update the record progress
    //
    // ********************************************************************************************************************
    private void setProgress()
    {
        // update the progress bar
        Double progressPct = new Double(Math.round((double) recordCount / numberOfRecords * 100));
        // Percentage is rounded from the ratio; for example 37 of 120 records gives 30.83, so the
        // bar shows 31%. numberOfRecords is never zero here because init throws first.
        int progress = progressPct.intValue();
        progressBar.setValue(progress);
        progressBar.setString(progress + "%");

        // formatted display of current records
        NumberFormat numberFormat = NumberFormat.getInstance();
        // The label shows both counts with locale grouping, such as 1,200 records exported [out of
        // 3,450].
        progressLabel.setText("    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]");
    }

    // ********************************************************************************************************************
    //
    // End of export. Open the exported file
    //
    // ********************************************************************************************************************
    private void exportComplete()
    {
        try
        {
            // Opens the saved workbook with the desktop's default handler for .xls files; a
            // failure only shows a message, since the file is already written.
            Desktop.open(exportFile);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
    }

    // ********************************************************************************************************************
    //
    // An unexpected exception occurred. Show the details.
    //
    // ********************************************************************************************************************
    public void threadException(final String exceptionMessage, final String exceptionTitle)
    {
        // Called from the worker thread, so the message box is posted to the event queue rather
        // than shown directly.
        EventQueue.invokeLater
        (
            new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog(parentFrame,exceptionMessage,exceptionTitle,JOptionPane.ERROR_MESSAGE);
                }
            }
        );
    }


    //*********************************************************************************************************************
    //
    // Write file in a separate thread
    //
    //*********************************************************************************************************************
    class WriteFileThread extends Thread
    {
        /**
         * Run flag cleared by cancel(); createFile checks it after each written row and again
         * before opening the file.
         */
        private boolean keepRunning;
        /**
         * The workbook, sheet, current row, font and styles are created in createFile in a set
         * order, so every field is null until then.
         */
        private HSSFWorkbook workBook;
        private HSSFSheet workSheet;
        private HSSFRow row;
        private HSSFFont normalFont;
        private HSSFCellStyle headingStyle;
        private HSSFCellStyle normalStyle;
        private HSSFCellStyle amountStyle;

        WriteFileThread()
        {
            keepRunning = true;
            workBook = null;
            workSheet = null;
            row = null;
            normalFont = null;
            headingStyle = null;
            normalStyle = null;
            amountStyle = null;
        }

        @Override
        public void run()
        {
            try
            {
                // perform the export
                init();
                // init must run first: it sets numberOfRecords and throws when there are no rows,
                // which skips the file and the progress division.
                createFile();
                // The dialog is disposed only on success; on an exception it stays open with
                // Cancel disabled and the error is shown separately.
                dialog.dispose();
            }
            catch (Exception e)
            {
                cancel.setEnabled(false);
                threadException(e.getMessage(), "Error");
            }
        }

        /**
         * Stop the export
         */
        public void cancel()
        {
            // Only sets the flag; the worker reads it between rows, so the current row is always
            // finished first.
            keepRunning = false;
        }

        // ********************************************************************************************************************
        //
        // Set string cell value and set style
        //
        // ********************************************************************************************************************
        private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, String value)
        {
            // Text goes in as a rich text string; the style is set after the value on the newly
            // created cell.
            HSSFCell cell = row.createCell(column);
            cell.setCellValue(new HSSFRichTextString(value));
            cell.setCellStyle(style);
            return cell;
        }

        // ********************************************************************************************************************
        //
        // Set number cell value and set style
        //
        // ********************************************************************************************************************
        private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, float value)
        {
            // The float is stored as a numeric cell, so the style's data format, not this code,
            // decides how many decimals are shown.
            HSSFCell cell = row.createCell(column);
            cell.setCellValue(value);
            cell.setCellStyle(style);
            return cell;
        }

        // ********************************************************************************************************************
        //
        // Set amount cell value and set style
        //
        // ********************************************************************************************************************
        private HSSFCell setAmountCell(HSSFRow row, int column, HSSFCellStyle style, float value, int numDecimals)
        {
            // The value is formatted through LightAmountField using Params.amountFormat and the
            // given decimals, and the resulting text, not a number, is stored in the cell.
            LightAmountField amountField = new LightAmountField();
            amountField.setAmountFormat(Params.amountFormat);
            amountField.setDecimalPlaces(numDecimals);
            amountField.setAmount(value);
            HSSFCell cell = row.createCell(column);
            cell.setCellValue(amountField.getText());
            cell.setCellStyle(style);
            return cell;
        }

        // ********************************************************************************************************************
        //
        // Set boolean cell value and set style
        //
        // ********************************************************************************************************************
        private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, boolean value)
        {
            // Stores a boolean cell with the given style.
            HSSFCell cell = row.createCell(column);
            cell.setCellValue(value);
            cell.setCellStyle(style);
            return cell;
        }

        // ********************************************************************************************************************
        //
        // Set cell formula and set style
        //
        // ********************************************************************************************************************
        private HSSFCell setCellFormula(HSSFRow row, int column, HSSFCellStyle style, String formula)
        {
            // The formula string is passed to the cell as is, with the given style.
            HSSFCell cell = row.createCell(column);
            cell.setCellFormula(formula);
            cell.setCellStyle(style);
            return cell;
        }

        // ********************************************************************************************************************
        //
        // Set cell styles
        //
        // ********************************************************************************************************************
        private void setCellStyles(String amountFormat)
        {
            // All three styles share normalFont, so createFile must create that font before
            // calling this method.
            headingStyle = workBook.createCellStyle();
            headingStyle.setFont(normalFont);
            headingStyle.setWrapText(true);
            headingStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
            headingStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            headingStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            headingStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
            headingStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

            normalStyle = workBook.createCellStyle();
            normalStyle.setFont(normalFont);
            normalStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
            normalStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            normalStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            normalStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

            amountStyle = workBook.createCellStyle();
            amountStyle.setFont(normalFont);
            // The format string is turned into a workbook format index; with the "#,##0.00" passed
            // in, amounts show grouped thousands and two decimals, e.g. 1234.5 as 1,234.50.
            amountStyle.setDataFormat(new HSSFDataFormat(new org.apache.poi.hssf.model.Workbook()).getFormat(amountFormat));
            amountStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
        }

        // ********************************************************************************************************************
        //
        // Initialise - check for records
        //
        // ********************************************************************************************************************
        private void init() throws Exception
        {
            // Reset first so a failed query leaves zero, which then fails the no-records check
            // below.
            numberOfRecords = 0;

            // create the select clause
            String query = " select count(*) " +
                           " from   tblTestSessionData " +
                           " where  TestSessionID = " + testSessionID;
            // Uses the shared Params.db_statement; the result set is closed before the next query
            // runs on it in createFile.
            try
            {
                ResultSet resultSet = Params.db_statement.executeQuery(query);

                if (resultSet.next())
                    numberOfRecords = resultSet.getInt(1);

                resultSet.close();
            }
            catch (SQLException ex)
            {
                // The SQL error is rewrapped with its SQL state and vendor code so run() can show
                // one message in the error box.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            /* check for no records found */
            if (numberOfRecords == 0)
                throw new Exception("No matching records found");
        }

        // ********************************************************************************************************************
        //
        // Create the export excel file
        //
        // ********************************************************************************************************************
        private void createFile() throws Exception
        {
            // The file is added to Params.tempFiles, the program's shared list of temporary files.
            exportFile = File.createTempFile("TrueMPG", ".xls");
            Params.tempFiles.addElement(exportFile);

            // initialisation
            workBook = new HSSFWorkbook();
            // The sheet is named after the dialog title.
            workSheet = workBook.createSheet(reportTitle);

            // fonts
            normalFont = workBook.createFont();
            // One 8-point Tahoma font is used by every style in the sheet.
            normalFont.setFontName("Tahoma");
            normalFont.setFontHeightInPoints((short) 8);

            // cell styles
            String amountFormat = "#,##0.00";
            // The styles need normalFont and workBook, so this call comes after both are created.
            setCellStyles(amountFormat);

            // The timestamp is the current time, set once before the loop, so every exported row
            // carries the same export time, not a time from the data.
            LightDateTimeField timestamp = new LightDateTimeField();
            timestamp.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter, Params.dateTimeDBFormat);
            timestamp.setDateTime(Params.getCurrentTime());

            // create the column headings
            int rowId = 0;
            // Row 0 holds the headings and data starts at row 1; rowId grows only for written
            // rows, so skipped records leave no gaps.
            row = workSheet.createRow(rowId);
            setCell(row,  0, headingStyle, "Date-time");
            setCell(row,  1, headingStyle, "H");
            setCell(row,  2, headingStyle, "S");
            setCell(row,  3, headingStyle, "A");
            setCell(row,  4, headingStyle, "C");
            rowId++;

            // create the select clause
            String query = " select Inclination, " +
                           "        VehicleSpeedFromGPS, " +
                           "        Acceleration, " +
                           "        InstantaneousCO2Emmissions " +
                           " from   tblTestSessionData " +
                           " where  TestSessionID = " + testSessionID;
            // Column order in the select fixes H, S, A and C as columns 1 to 4, matching the
            // headings above.
            try
            {
                ResultSet resultSet = Params.db_statement.executeQuery(query);

                // read the records and write those without zero values to the sheet
                while (resultSet.next())
                {
                    // getFloat returns 0 for SQL NULL, so a null value also causes the row to be
                    // skipped below.
                    float H = resultSet.getFloat(1);
                    float S = resultSet.getFloat(2);
                    float A = resultSet.getFloat(3);
                    float C = resultSet.getFloat(4);
                    // A record with any zero value is counted for progress but not written; with
                    // 120 records, 20 of them holding a zero, the sheet gets 100 data rows under
                    // the heading. Skipped records neither check the run flag nor pause.
                    if (H == 0 || S == 0 || A == 0 || C == 0)
                    {
                        recordCount++;
                        setProgress();
                        continue;
                    }

                    // Numeric columns use amountStyle, so the stored floats display with the
                    // two-decimal grouped format.
                    row = workSheet.createRow(rowId);
                    setCell(row,  0, normalStyle, timestamp.getText());
                    setCell(row,  1, amountStyle, H);
                    setCell(row,  2, amountStyle, S);
                    setCell(row,  3, amountStyle, A);
                    setCell(row,  4, amountStyle, C);
                    rowId++;

                    recordCount++;
                    setProgress();
                    // The flag is checked after the row is written, so a cancel still keeps every
                    // row up to this one.
                    if (!keepRunning)
                        break;
                    // A minimal pause between written rows lets other threads, such as the event
                    // thread, get time while the loop runs.
                    sleep(0, 1);
                }

                // no further records
                resultSet.close();
            }
            catch (SQLException ex)
            {
                // Same rewrapping as in init, so both queries report errors the same way.
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }

            // final progress update
            setProgress();

            // set suitable column widths
            workSheet.setColumnWidth(0, 256 * 15);
            // Widths are in 1/256 of a character: the line above gives the date-time column 15
            // characters, and here and below each value column gets 10.
            workSheet.setColumnWidth(1, 256 * 10);
            workSheet.setColumnWidth(2, 256 * 10);
            workSheet.setColumnWidth(3, 256 * 10);
            workSheet.setColumnWidth(4, 256 * 10);

            // save the workbook
            FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
            // The workbook is saved even after a cancel, holding only the rows written so far.
            workBook.write(fileOut);
            // The check that follows opens the file only when the loop was not cancelled; once the
            // file is open the worker disposes the dialog.
            fileOut.close();

            // display the file
            if (keepRunning)
                exportComplete();
        }
    }
}
