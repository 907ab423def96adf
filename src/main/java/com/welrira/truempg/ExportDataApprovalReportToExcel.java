/*
 * Exports the test sessions whose status is 1 or 4, each followed by its sister vehicles, to an
 * .xls workbook built with Apache POI, and shows a progress dialog while a background thread does
 * the work. The constructor builds and shows the dialog. The dialog's windowOpened event starts
 * WriteFileThread, whose run calls init to count matching sessions and refuse an empty export,
 * then createFile to write styles, headings, data rows, column widths and print settings to a
 * dated file in the temp directory. After writing, createFile opens the file through
 * exportComplete unless keepRunning was cleared by the Cancel button or by closing the window, and
 * run then disposes the dialog. Failures inside the thread are reported on the event dispatch
 * thread through threadException, and the inner thread reads and writes the outer dialog,
 * exportFile and numberOfRecords fields directly.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.hssf.model.Workbook;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.jdesktop.jdic.desktop.Desktop;

/**
 * Owns the progress dialog and hands all database and file work to the inner WriteFileThread,
 * which shares this object's fields rather than receiving them as arguments.
 */
public class ExportDataApprovalReportToExcel
{
        /**
         * Used both as the dialog title and as the text of the merged title cell in the sheet's
         * first row; the sheet tab name in createFile is a separate literal with the same wording.
         */
        private String reportTitle = "Data Approval Report";

        /**
         * Filled by WriteFileThread.init from the count query; a value of zero makes init throw,
         * so createFile never runs and no report is written.
         */
        private int numberOfRecords = 0;

        private int recordCount = 0;

        /**
         * Created once in createDialog; WriteFileThread.run disposes it after a successful export,
         * while on failure it stays open with Cancel disabled so the user closes it.
         */
        private EscapeDialog dialog;

        private JProgressBar progressBar;

        private JLabel progressLabel;

        /**
         * Starts disabled and is enabled by the windowOpened handler just before the export thread
         * starts; both failure paths disable it again.
         */
        private JButton cancel = new JButton("Cancel");

        /**
         * Assigned by createFile before anything is written and read by exportComplete to open the
         * finished spreadsheet.
         */
        private File exportFile = null;

        /**
         * Stays null until startExport runs, which is why both window listeners test it before
         * asking it to cancel.
         */
        private WriteFileThread writeFileThread = null;

        /**
         * Building and showing the dialog is all the constructor does; the export itself is
         * started later by the dialog's windowOpened event.
         */
        public ExportDataApprovalReportToExcel()
        {
                createDialog();
        }

        private void createDialog()
        {
                dialog = new EscapeDialog(Params.frame, reportTitle, true);

                // The listener is registered before setVisible is called so that the first
                // windowOpened event, which starts the export, is caught.
                dialog.addWindowListener(new WindowAdapter()
                {
                        public void windowOpened(WindowEvent e)
                        {
                                try
                                {
                                        // Cancel is enabled before the thread starts so the user
                                        // can request a cancel as soon as the work begins.
                                        cancel.setEnabled(true);

                                        startExport();
                                }
                                catch (Exception ex)
                                {
                                        // Reached only if creating or starting the thread throws;
                                        // the dialog stays open with Cancel disabled and the
                                        // message is shown over the main frame.
                                        cancel.setEnabled(false);
                                        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                                }
                        }

                        // Closing the window through its frame controls requests a cancel of the
                        // running export, if one has been started.
                        public void windowClosing(WindowEvent e)
                        {
                                if (writeFileThread != null)
                                        writeFileThread.cancel();
                        }

                        // windowClosed also fires when run() disposes the dialog after a
                        // successful write; by then createFile has already read the flag, so this
                        // cancel changes nothing.
                        public void windowClosed(WindowEvent e)
                        {
                                if (writeFileThread != null)
                                        writeFileThread.cancel();
                        }
                });

                // Orientation 0 is horizontal and the range is 0 to 100, so any value set on the
                // bar is a whole percentage.
                progressBar = new JProgressBar(0, 0, 100);
                progressBar.setPreferredSize(new Dimension(450, 25));
                // Painting the string lets the bar show text such as "45%" over the bar instead of
                // only the filled area.
                progressBar.setStringPainted(true);

                // A single space rather than empty text gives the label a line height, so pack()
                // reserves vertical room for later progress text.
                progressLabel = new JLabel(" ");
                progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
                progressLabel.setForeground(Color.black);

                cancel.setMnemonic('S');
                cancel.setEnabled(false);

                // The handler calls into writeFileThread; the button is disabled until
                // windowOpened has created that thread.
                cancel.addActionListener(new ActionListener()
                {
                        public void actionPerformed(ActionEvent ae)
                        {
                                // Only forwards the request to the thread's cancel method, whose
                                // one effect is described where keepRunning is checked in
                                // createFile.
                                writeFileThread.cancel();
                        }
                });

                // The layout puts the progress bar above the label inside a vertical box separated
                // by 10-pixel struts, with the Cancel button alone to the east.
                JPanel progressPanel = new JPanel();
                progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
                progressPanel.add(progressBar);

                JPanel labelPanel = new JPanel();
                labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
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

                detailBox.setBorder(new EmptyBorder(5, 5, 0, 5));

                JPanel controlPanel = new JPanel();
                controlPanel.setLayout(new GridLayout(1, 0, 0, 0));
                controlPanel.add(cancel);

                // The large top and bottom insets keep the single button from stretching to the
                // full height of the progress area.
                controlPanel.setBorder(new EmptyBorder(20, 0, 30, 5));

                dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
                dialog.getContentPane().add(controlPanel, BorderLayout.EAST);

                // pack sizes the dialog from the preferred sizes, including the 450 by 25 progress
                // bar, before the centering code below reads getSize.
                dialog.pack();

                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension dialogSize = dialog.getSize();

                // The clamped height and width feed only the location calculation below; the
                // dialog keeps its packed size because setSize is not called with them.
                if (dialogSize.height > screenSize.height)
                        dialogSize.height = screenSize.height / 2;

                if (dialogSize.width > screenSize.width)
                        dialogSize.width = screenSize.width;

                // Centers the dialog on screen; for example, a 1920 by 1080 screen and a 600 by
                // 120 dialog give the position (660, 480).
                dialog.setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

                // Making the dialog visible raises windowOpened, which starts the export thread.
                dialog.setVisible(true);
        }

        /**
         * Creates a fresh WriteFileThread and stores it in the field before starting it, so Cancel
         * and the window listeners can reach the running instance.
         */
        private void startExport() throws Exception
        {
                writeFileThread = new WriteFileThread();
                writeFileThread.start();
        }

        private void setProgress()
        {
                Double progressPct = new Double(Math.round(((double) recordCount / (double) numberOfRecords) * 100));
                int progress = progressPct.intValue();

                progressBar.setValue(progress);
                progressBar.setString(progress + "%");

                NumberFormat numberFormat = NumberFormat.getInstance();

                progressLabel.setText("    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]");
        }

        /**
         * Hands exportFile to the JDIC Desktop API, which opens it with the application the
         * operating system associates with .xls files.
         */
        private void exportComplete()
        {
                try
                {
                        Desktop.open(exportFile);
                }
                catch (Exception ex)
                {
                        // An open failure is only reported in an error dialog; the written file
                        // remains in the temp directory.
                        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
        }

        /**
         * Called from the worker thread, so the message dialog is queued with invokeLater and is
         * created and shown on the event dispatch thread rather than on the worker.
         */
        public void threadException(final String exceptionMessage, final String exceptionTitle)
        {
                EventQueue.invokeLater(new Runnable()
                {
                        public void run()
                        {
                                JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
                        }
                });
        }

        /**
         * Does the database reading and spreadsheet writing off the event dispatch thread; run
         * calls init before createFile so an empty result stops the export before any file is
         * created.
         */
        class WriteFileThread extends Thread
        {
                /**
                 * Cleared by cancel(), which is called from event handlers on the event thread,
                 * and read exactly once at the end of createFile.
                 */
                private boolean keepRunning = true;

                /**
                 * The workbook and sheet are created in createFile and kept in fields so that
                 * setCellStyles and the setCell helpers can reach them without parameters.
                 */
                private HSSFWorkbook workBook = null;

                private HSSFSheet workSheet = null;

                /**
                 * Reused for every sheet row; each createRow call in createFile replaces it with
                 * the row currently being filled.
                 */
                private HSSFRow row = null;

                /**
                 * The three fonts are created in createFile and must exist before setCellStyles
                 * runs, because each style is given one of them.
                 */
                private HSSFFont titleFont = null;

                private HSSFFont normalFont = null;

                private HSSFFont boldFont = null;

                /**
                 * Cell styles are shared by every cell of the same kind and are built once by
                 * setCellStyles rather than once per cell.
                 */
                private HSSFCellStyle titleStyle = null;

                private HSSFCellStyle headingStyle = null;

                private HSSFCellStyle normalStyle = null;

                private HSSFCellStyle normalCenterStyle = null;

                private HSSFCellStyle normalRightStyle = null;

                private HSSFCellStyle wrapStyle = null;

                private HSSFCellStyle amountStyle1dp = null;

                private HSSFCellStyle amountStyle2dp = null;

                private HSSFCellStyle percentStyle = null;

                /**
                 * Any exception from init or createFile, including the "No matching records found"
                 * case, skips the dispose call and is shown through threadException with Cancel
                 * disabled.
                 */
                public void run()
                {
                        try
                        {
                                init();

                                createFile();

                                // Reached only when both init and createFile finish without
                                // throwing.
                                dialog.dispose();
                        }
                        catch (Exception e)
                        {
                                cancel.setEnabled(false);

                                threadException(e.getMessage(), "Error");
                        }
                }

                /**
                 * Sets no other state and does not interrupt the thread; the row loop does not
                 * test the flag, so the whole export still runs to the end.
                 */
                public void cancel()
                {
                        keepRunning = false;
                }

                /**
                 * Creates the cell, stores the text as a rich-text string and applies the style;
                 * the returned cell is ignored by every caller in this class.
                 */
                private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, String value)
                {
                        HSSFCell cell = row.createCell(column);

                        cell.setCellValue(new HSSFRichTextString(value));

                        cell.setCellStyle(style);

                        return cell;
                }

                /**
                 * int arguments such as euro stage, driven wheels, door and gear counts and empty
                 * weight also resolve to this overload by widening to float, so those columns hold
                 * numbers rather than text.
                 */
                private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, float value)
                {
                        HSSFCell cell = row.createCell(column);

                        cell.setCellValue(value);

                        cell.setCellStyle(style);

                        return cell;
                }

                private HSSFCell setAmountCell(HSSFRow row, int column, HSSFCellStyle style, float value, int numDecimals)
                {
                        LightAmountField amountField = new LightAmountField();

                        amountField.setAmountFormat(Params.amountFormat);
                        amountField.setDecimalPlaces(numDecimals);
                        amountField.setAmount(value);

                        HSSFCell cell = row.createCell(column);

                        cell.setCellValue(amountField.getText());

                        cell.setCellStyle(style);

                        return cell;
                }

                private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, boolean value)
                {
                        HSSFCell cell = row.createCell(column);

                        cell.setCellValue(value);

                        cell.setCellStyle(style);

                        return cell;
                }

                /**
                 * Stores the formula text as it is; its result is computed by the spreadsheet
                 * application when the file is opened, not by this code.
                 */
                private HSSFCell setCellFormula(HSSFRow row, int column, HSSFCellStyle style, String formula)
                {
                        HSSFCell cell = row.createCell(column);

                        cell.setCellFormula(formula);

                        cell.setCellStyle(style);

                        return cell;
                }

                /**
                 * Each style gets thin borders on all four sides; because createFile hides the
                 * sheet gridlines, these borders are what draw the table grid.
                 */
                private void setCellStyles()
                {
                        // Bold font and wrapping for the merged title cell at the top of the
                        // sheet.
                        titleStyle = workBook.createCellStyle();
                        titleStyle.setFont(titleFont);
                        titleStyle.setWrapText(true);

                        titleStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
                        titleStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                        titleStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                        titleStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

                        // Used for the heading row: bold, wrapped so long headings such as
                        // "Adjusted Extra-Urban MPG" fit within the fixed column widths, and
                        // centered.
                        headingStyle = workBook.createCellStyle();
                        headingStyle.setFont(boldFont);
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

                        // Centered plain text, used for the date, VRM, the T or E marker, the IDs,
                        // model year and the small counts.
                        normalCenterStyle = workBook.createCellStyle();
                        normalCenterStyle.setFont(normalFont);

                        normalCenterStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
                        normalCenterStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                        normalCenterStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                        normalCenterStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

                        normalCenterStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

                        // Right-aligned plain text, used for the MPG and CO2 figures, euro stage
                        // and empty weight.
                        normalRightStyle = workBook.createCellStyle();
                        normalRightStyle.setFont(normalFont);

                        normalRightStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
                        normalRightStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                        normalRightStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                        normalRightStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

                        normalRightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);

                        // Wrapped plain text for the free-text descriptions such as make, model,
                        // derivative, fuel type, body style and transmission.
                        wrapStyle = workBook.createCellStyle();
                        wrapStyle.setFont(normalFont);
                        wrapStyle.setWrapText(true);

                        wrapStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
                        wrapStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                        wrapStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                        wrapStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

                        amountStyle1dp = workBook.createCellStyle();
                        amountStyle1dp.setFont(normalFont);

                        HSSFDataFormat dataFormat = new HSSFDataFormat(new Workbook());
                        amountStyle1dp.setDataFormat(dataFormat.getFormat("0.0"));

                        amountStyle1dp.setBorderTop(HSSFCellStyle.BORDER_THIN);
                        amountStyle1dp.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                        amountStyle1dp.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                        amountStyle1dp.setBorderRight(HSSFCellStyle.BORDER_THIN);

                        amountStyle2dp = workBook.createCellStyle();
                        amountStyle2dp.setFont(normalFont);

                        dataFormat = new HSSFDataFormat(new Workbook());
                        amountStyle2dp.setDataFormat(dataFormat.getFormat("#,##0.00"));

                        amountStyle2dp.setBorderTop(HSSFCellStyle.BORDER_THIN);
                        amountStyle2dp.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                        amountStyle2dp.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                        amountStyle2dp.setBorderRight(HSSFCellStyle.BORDER_THIN);

                        percentStyle = workBook.createCellStyle();
                        percentStyle.setFont(normalFont);

                        dataFormat = new HSSFDataFormat(new Workbook());
                        // The "0%" format shows a fraction multiplied by 100 with no decimals, so
                        // a variance formula result of -0.1 displays as -10%.
                        percentStyle.setDataFormat(dataFormat.getFormat("0%"));

                        percentStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
                        percentStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
                        percentStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
                        percentStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
                }

                /**
                 * Counts the test sessions that the main export query will return and stores the
                 * result in numberOfRecords; sister-vehicle rows are not part of this count.
                 */
                private void init() throws Exception
                {
                        // The joins and the status filter of 1 or 4 repeat those of the main query
                        // in createFile, so both select the same sessions; a change to one needs
                        // the same change in the other.
                        String countQuery = " select count(*)" + " from   ((((((tblTestSession left join tblVehicleMake on" + "     tblVehicleMake.ID = tblTestSession.VehicleMakeID) left join tblVehicleModel on" + "     tblVehicleModel.ID = tblTestSession.VehicleModelID) left join tblVehicleDerivative on" + "     tblVehicleDerivative.ID = tblTestSession.VehicleDerivativeID) left join tblFuelType on" + "     tblFuelType.ID = tblTestSession.FuelTypeID) left join tblBodyStyle on" + "     tblBodyStyle.ID = tblTestSession.BodyStyleID) left join tblTransmission on" + "     tblTransmission.ID = tblTestSession.TransmissionID) left join tblTestSessionTrueMPG on" + "     tblTestSessionTrueMPG.TestSessionID = tblTestSession.ID" + " where  tblTestSession.Status in (1,4)";

                        try
                        {
                                ResultSet resultSet = Params.db_statement.executeQuery(countQuery);

                                // A count query returns a single row, and its first column becomes
                                // numberOfRecords.
                                if (resultSet.next())
                                        numberOfRecords = resultSet.getInt(1);

                                resultSet.close();
                        }
                        catch (SQLException ex)
                        {
                                // The SQLException is rewrapped as a plain Exception whose message
                                // also carries the SQL state and the vendor error code, which
                                // run() then shows to the user.
                                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                        }

                        // Throwing here ends the thread before createFile, so no temp files are
                        // created or registered and the message appears through threadException.
                        if (numberOfRecords == 0)
                                throw new Exception("No matching records found");
                }

                /**
                 * Builds the entire workbook in memory: fonts and styles, a title row, a blank row
                 * and a heading row, then one row per test session followed by one row per sister
                 * vehicle, then column widths and print settings. It writes the file last and
                 * opens it unless cancelled.
                 */
                private void createFile() throws Exception
                {
                        // Produces an eight-digit date stamp such as 20240131 for the file name.
                        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");

                        // The temporary file is created only to find the system temp directory;
                        // the report itself goes to a separately named file in that same
                        // directory.
                        File tmpFile = File.createTempFile("tmp", ".xls");
                        File tmpDir = tmpFile.getParentFile();

                        // The name carries only the current date, so exports made on the same day
                        // use the same path and the FileOutputStream below replaces the earlier
                        // file.
                        exportFile = new File(tmpDir.getPath(), "TrueMPG approval report " + df.format(Params.getCurrentDate().getTime()) + ".xls");

                        // Both the placeholder temp file and the report file are added to the
                        // application-wide Params.tempFiles list.
                        Params.tempFiles.addElement(tmpFile);
                        Params.tempFiles.addElement(exportFile);

                        /*------------------------------------------------------------*/
                        /* Create a new workbook and worksheet within the workbook.   */
                        /*------------------------------------------------------------*/

                        workBook = new HSSFWorkbook();

                        // Sheet tab name, set independently of reportTitle.
                        workSheet = workBook.createSheet("Data Approval Report");

                        /*----------------------------------------------*/
                        /* Apply some standard styles to cells in file. */
                        /*----------------------------------------------*/

                        titleFont = workBook.createFont();
                        // All three fonts use the same face at 8 points; the title and bold fonts
                        // differ from the normal one only in bold weight.
                        titleFont.setFontName("Tahoma");
                        titleFont.setFontHeightInPoints((short) 8);
                        titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

                        normalFont = workBook.createFont();
                        normalFont.setFontName("Tahoma");
                        normalFont.setFontHeightInPoints((short) 8);

                        boldFont = workBook.createFont();
                        boldFont.setFontName("Tahoma");
                        boldFont.setFontHeightInPoints((short) 8);
                        boldFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

                        // Must run after the three fonts are created, since each style is given
                        // one of them.
                        setCellStyles();

                        // POI row indexes are zero-based: row 0 holds the title, row 1 is left
                        // blank, row 2 holds the headings and data starts at row 3.
                        int rowId = 0;

                        row = workSheet.createRow(rowId);

                        // Merges columns 0 to 3 of the title row into one cell that holds the
                        // report title.
                        workSheet.addMergedRegion(new Region(rowId, (short) 0, rowId, (short) 3));

                        setCell(row, 0, titleStyle, reportTitle);
                        // The other three cells of the merged range are still created with
                        // titleStyle so the thin border is drawn along the whole merged area.
                        setCell(row, 1, titleStyle, "");
                        setCell(row, 2, titleStyle, "");
                        setCell(row, 3, titleStyle, "");

                        // Two increments leave row 1 empty between the title and the headings.
                        rowId++;
                        rowId++;

                        // The heading order fixes the column letters that the variance formulas
                        // depend on: T, U, W, X, Z and AA are columns 19, 20, 22, 23, 25 and 26.
                        row = workSheet.createRow(rowId);
                        setCell(row, 0, headingStyle, "Date of Test");
                        setCell(row, 1, headingStyle, "VRM");
                        setCell(row, 2, headingStyle, "Tested / Extrapolated");
                        setCell(row, 3, headingStyle, "Core ID");
                        setCell(row, 4, headingStyle, "Edition ID");
                        setCell(row, 5, headingStyle, "Make");
                        setCell(row, 6, headingStyle, "Model");
                        setCell(row, 7, headingStyle, "Model Year");
                        setCell(row, 8, headingStyle, "Euro Stage");
                        setCell(row, 9, headingStyle, "Engine Size");
                        setCell(row, 10, headingStyle, "Derivative");
                        setCell(row, 11, headingStyle, "Driven Wheels");
                        setCell(row, 12, headingStyle, "Power");
                        setCell(row, 13, headingStyle, "Fuel");
                        setCell(row, 14, headingStyle, "Body Style");
                        setCell(row, 15, headingStyle, "Doors");
                        setCell(row, 16, headingStyle, "Gears");
                        setCell(row, 17, headingStyle, "Transmission");
                        setCell(row, 18, headingStyle, "Driving Setting");
                        setCell(row, 19, headingStyle, "Official Urban MPG");
                        setCell(row, 20, headingStyle, "Adjusted Urban MPG");
                        setCell(row, 21, headingStyle, "Urban Variance");
                        setCell(row, 22, headingStyle, "Official Extra-Urban MPG");
                        setCell(row, 23, headingStyle, "Adjusted Extra-Urban MPG");
                        setCell(row, 24, headingStyle, "Extra-Urban Variance");
                        setCell(row, 25, headingStyle, "Official Combined MPG");
                        setCell(row, 26, headingStyle, "Adjusted Combined MPG");
                        setCell(row, 27, headingStyle, "Combined Variance");
                        setCell(row, 28, headingStyle, "Adjusted Urban CO2");
                        setCell(row, 29, headingStyle, "Adjusted Extra-Urban CO2");
                        setCell(row, 30, headingStyle, "Adjusted Combined CO2");
                        setCell(row, 31, headingStyle, "Status");
                        setCell(row, 32, headingStyle, "Actual Weight Empty");

                        // Data begins at row 3, directly under the three rows frozen later by
                        // createFreezePane.
                        rowId++;

                        // The date and amount fields serve as reusable formatters: each data row
                        // sets its value and then reads the formatted text back with getText.
                        LightDateField testDate = new LightDateField();
                        // The display format comes from the application settings in Params, so the
                        // date text follows the user's configured format.
                        testDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);

                        LightAmountField engineSize = new LightAmountField();
                        LightAmountField ecuXRef = new LightAmountField();
                        LightAmountField officialUrbanMPG = new LightAmountField();
                        LightAmountField officialExtraUrbanMPG = new LightAmountField();
                        LightAmountField officialCombinedMPG = new LightAmountField();
                        LightAmountField adjustedUrbanMPG = new LightAmountField();
                        LightAmountField adjustedUrbanMPGElectricAC = new LightAmountField();
                        LightAmountField adjustedUrbanCO2 = new LightAmountField();
                        LightAmountField adjustedUrbanCO2AC = new LightAmountField();
                        LightAmountField adjustedExtraUrbanMPG = new LightAmountField();
                        LightAmountField adjustedExtraUrbanMPGElectricAC = new LightAmountField();
                        LightAmountField adjustedExtraUrbanCO2 = new LightAmountField();
                        LightAmountField adjustedExtraUrbanCO2AC = new LightAmountField();
                        LightAmountField adjustedCombinedMPG = new LightAmountField();
                        LightAmountField adjustedCombinedMPGElectricAC = new LightAmountField();
                        LightAmountField adjustedCombinedCO2 = new LightAmountField();
                        LightAmountField adjustedCombinedCO2AC = new LightAmountField();

                        // Three patterns by precision: whole numbers for CO2, one decimal for MPG
                        // and two decimals for engine size; the remaining constructor arguments
                        // are the same in all three.
                        AmountFieldFormat zeroDPFormat = new AmountFieldFormat("###,##0", '.', ',', '-', true, "", false, false);

                        AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);

                        AmountFieldFormat twoDPFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);

                        engineSize.setAmountFormat(twoDPFormat);
                        ecuXRef.setAmountFormat(twoDPFormat);
                        officialUrbanMPG.setAmountFormat(oneDPFormat);
                        officialExtraUrbanMPG.setAmountFormat(oneDPFormat);
                        officialCombinedMPG.setAmountFormat(oneDPFormat);
                        adjustedUrbanMPG.setAmountFormat(oneDPFormat);
                        adjustedUrbanMPGElectricAC.setAmountFormat(oneDPFormat);
                        adjustedUrbanCO2.setAmountFormat(zeroDPFormat);
                        adjustedUrbanCO2AC.setAmountFormat(zeroDPFormat);
                        adjustedExtraUrbanMPG.setAmountFormat(oneDPFormat);
                        adjustedExtraUrbanMPGElectricAC.setAmountFormat(oneDPFormat);
                        adjustedExtraUrbanCO2.setAmountFormat(zeroDPFormat);
                        adjustedExtraUrbanCO2AC.setAmountFormat(zeroDPFormat);
                        adjustedCombinedMPG.setAmountFormat(oneDPFormat);
                        adjustedCombinedMPGElectricAC.setAmountFormat(oneDPFormat);
                        adjustedCombinedCO2.setAmountFormat(zeroDPFormat);
                        adjustedCombinedCO2AC.setAmountFormat(zeroDPFormat);

                        // Columns are read by position in the loop below, so the select list order
                        // must stay in step with the result-set indexes 1 to 36. Left joins keep
                        // sessions whose lookup or TrueMPG rows are missing, and those columns
                        // then come back as SQL NULL.
                        String query = " select tblTestSession.ID," + "	     tblTestSession.TestDate," + "	     tblTestSession.VRM," + "	     tblTestSession.CoreID," + "	     tblTestSession.EditionID," + "        tblVehicleMake.Description," + "        tblVehicleModel.Description," + "        tblTestSession.VehicleModelYear," + "        tblTestSession.EuroStage," + "        tblTestSession.EngineSize," + "        tblVehicleDerivative.Description," + "        tblTestSession.DrivenWheels," + "        tblTestSession.Power," + "        tblFuelType.Description," + "        tblBodyStyle.Description," + "        tblTestSession.NumDoors," + "        tblTestSession.NumGears," + "        tblTransmission.Description," + "        tblTestSession.DrivingSetting," + "        tblTestSession.OfficialUrbanMPG," + "        tblTestSession.OfficialExtraUrbanMPG," + "        tblTestSession.OfficialCombinedMPG," + "        tblTestSessionTrueMPG.AdjustedUrbanMPG," + "        tblTestSessionTrueMPG.AdjustedUrbanMPGElectricAC," + "        tblTestSessionTrueMPG.AdjustedUrbanCO2," + "        tblTestSessionTrueMPG.AdjustedUrbanCO2AC," + "        tblTestSessionTrueMPG.AdjustedExtraUrbanMPG," + "        tblTestSessionTrueMPG.AdjustedExtraUrbanMPGElectricAC," + "        tblTestSessionTrueMPG.AdjustedExtraUrbanCO2," + "        tblTestSessionTrueMPG.AdjustedExtraUrbanCO2AC," + "        tblTestSessionTrueMPG.AdjustedCombinedMPG," + "        tblTestSessionTrueMPG.AdjustedCombinedMPGElectricAC," + "        tblTestSessionTrueMPG.AdjustedCombinedCO2," + "        tblTestSessionTrueMPG.AdjustedCombinedCO2AC," + "        tblTestSession.Status," + "        tblTestSession.ActualWeightEmpty" + " from   ((((((tblTestSession left join tblVehicleMake on" + "     tblVehicleMake.ID = tblTestSession.VehicleMakeID) left join tblVehicleModel on" + "     tblVehicleModel.ID = tblTestSession.VehicleModelID) left join tblVehicleDerivative on" + "     tblVehicleDerivative.ID = tblTestSession.VehicleDerivativeID) left join tblFuelType on" + "     tblFuelType.ID = tblTestSession.FuelTypeID) left join tblBodyStyle on" + "     tblBodyStyle.ID = tblTestSession.BodyStyleID) left join tblTransmission on" + "     tblTransmission.ID = tblTestSession.TransmissionID) left join tblTestSessionTrueMPG on" + "     tblTestSessionTrueMPG.TestSessionID = tblTestSession.ID" + " where  tblTestSession.Status in (1,4)";

                        try
                        {
                                // The outer query runs on Params.db_statement; the sister-vehicle
                                // query uses a second statement because running a new query on a
                                // JDBC Statement closes the ResultSet it already has open.
                                ResultSet resultSet = Params.db_statement.executeQuery(query);

                                while (resultSet.next())
                                {
                                        // The session ID is not written to the sheet; it is used
                                        // only to look up the session's sister vehicles.
                                        long ID = resultSet.getLong(1);
                                        testDate.setDate(resultSet.getDate(2));
                                        String vrm = resultSet.getString(3);
                                        String coreID = resultSet.getString(4);
                                        String editionID = resultSet.getString(5);
                                        String vehicleMake = resultSet.getString(6);
                                        String vehicleModel = resultSet.getString(7);
                                        String vehicleModelYear = resultSet.getString(8);
                                        // For SQL NULL, getInt and getFloat return 0 and getString
                                        // returns null, so missing numbers show as 0 and missing
                                        // text stays null.
                                        int euroStage = resultSet.getInt(9);
                                        // Engine size is stored as formatted text with two
                                        // decimals, so the sheet holds it as a string rather than
                                        // a number.
                                        engineSize.setAmount(resultSet.getFloat(10));
                                        String vehicleDerivative = resultSet.getString(11);
                                        int drivenWheels = resultSet.getInt(12);
                                        String power = resultSet.getString(13);
                                        String fuelType = resultSet.getString(14);
                                        String bodyStyle = resultSet.getString(15);
                                        int numDoors = resultSet.getInt(16);
                                        int numGears = resultSet.getInt(17);
                                        String transmission = resultSet.getString(18);
                                        String drivingSetting = resultSet.getString(19);
                                        officialUrbanMPG.setAmount(resultSet.getFloat(20));
                                        officialExtraUrbanMPG.setAmount(resultSet.getFloat(21));
                                        officialCombinedMPG.setAmount(resultSet.getFloat(22));
                                        adjustedUrbanMPG.setAmount(resultSet.getFloat(23));
                                        adjustedUrbanMPGElectricAC.setAmount(resultSet.getFloat(24));
                                        adjustedUrbanCO2.setAmount(resultSet.getFloat(25));
                                        adjustedUrbanCO2AC.setAmount(resultSet.getFloat(26));
                                        adjustedExtraUrbanMPG.setAmount(resultSet.getFloat(27));
                                        adjustedExtraUrbanMPGElectricAC.setAmount(resultSet.getFloat(28));
                                        adjustedExtraUrbanCO2.setAmount(resultSet.getFloat(29));
                                        adjustedExtraUrbanCO2AC.setAmount(resultSet.getFloat(30));
                                        adjustedCombinedMPG.setAmount(resultSet.getFloat(31));
                                        adjustedCombinedMPGElectricAC.setAmount(resultSet.getFloat(32));
                                        adjustedCombinedCO2.setAmount(resultSet.getFloat(33));
                                        adjustedCombinedCO2AC.setAmount(resultSet.getFloat(34));
                                        int status = resultSet.getInt(35);
                                        int actualWeightEmpty = resultSet.getInt(36);

                                        // Each string is trimmed only when not null, because
                                        // getString returns null for SQL NULL and calling trim on
                                        // it would throw.
                                        if (vrm != null)
                                                vrm = vrm.trim();

                                        if (coreID != null)
                                                coreID = coreID.trim();

                                        if (editionID != null)
                                                editionID = editionID.trim();

                                        if (drivingSetting != null)
                                                drivingSetting = drivingSetting.trim();

                                        /*----------------------------------------*/
                                        /* Write out a row of data for this test. */
                                        /*----------------------------------------*/

                                        row = workSheet.createRow(rowId);
                                        setCell(row, 0, normalCenterStyle, testDate.getText());
                                        setCell(row, 1, normalCenterStyle, vrm);
                                        // "T" marks a tested session row; the sister-vehicle rows
                                        // below get "E" in the same column, matching the "Tested /
                                        // Extrapolated" heading.
                                        setCell(row, 2, normalCenterStyle, "T");
                                        setCell(row, 3, normalCenterStyle, coreID);
                                        setCell(row, 4, normalCenterStyle, editionID);
                                        setCell(row, 5, wrapStyle, vehicleMake);
                                        setCell(row, 6, wrapStyle, vehicleModel);
                                        setCell(row, 7, normalCenterStyle, vehicleModelYear);
                                        // euroStage is an int and goes through the float overload
                                        // of setCell, so this cell holds a number.
                                        setCell(row, 8, normalRightStyle, euroStage);
                                        setCell(row, 9, normalCenterStyle, engineSize.getText());
                                        setCell(row, 10, wrapStyle, vehicleDerivative);
                                        setCell(row, 11, normalCenterStyle, drivenWheels);
                                        setCell(row, 12, normalCenterStyle, power);
                                        setCell(row, 13, wrapStyle, fuelType);
                                        setCell(row, 14, wrapStyle, bodyStyle);
                                        setCell(row, 15, normalCenterStyle, numDoors);
                                        setCell(row, 16, normalCenterStyle, numGears);
                                        setCell(row, 17, wrapStyle, transmission);
                                        setCell(row, 18, wrapStyle, drivingSetting);
                                        setCell(row, 19, normalRightStyle, officialUrbanMPG.getText());

                                        // Chooses which adjusted figure to show: the plain value
                                        // only when the electric-AC value is zero and the plain
                                        // value is not; otherwise the electric-AC value. For
                                        // example, AC 0.0 and plain 42.3 show 42.3, AC 40.1 and
                                        // plain 42.3 show 40.1, and both at 0.0 show the AC
                                        // field's text.
                                        if (adjustedUrbanMPGElectricAC.getAmount() == 0.0 && adjustedUrbanMPG.getAmount() != 0.0)
                                                setCell(row, 20, normalRightStyle, adjustedUrbanMPG.getText());
                                        else
                                                setCell(row, 20, normalRightStyle, adjustedUrbanMPGElectricAC.getText());

                                        // Spreadsheet references are one-based, hence rowId + 1:
                                        // for rowId 3 this writes U4/T4-1, the adjusted urban MPG
                                        // over the official one minus one. Official 40.0 and
                                        // adjusted 36.0 give -0.1, shown as -10%.
                                        setCellFormula(row, 21, percentStyle, "U" + (rowId + 1) + "/T" + (rowId + 1) + "-1");
                                        setCell(row, 22, normalRightStyle, officialExtraUrbanMPG.getText());

                                        // Same choice rule as the urban column, applied to the
                                        // extra-urban MPG pair.
                                        if (adjustedExtraUrbanMPGElectricAC.getAmount() == 0.0 && adjustedExtraUrbanMPG.getAmount() != 0.0)
                                                setCell(row, 23, normalRightStyle, adjustedExtraUrbanMPG.getText());
                                        else
                                                setCell(row, 23, normalRightStyle, adjustedExtraUrbanMPGElectricAC.getText());

                                        // X and W are the adjusted and official extra-urban
                                        // columns 23 and 22, giving X4/W4-1 on the first data row.
                                        setCellFormula(row, 24, percentStyle, "X" + (rowId + 1) + "/W" + (rowId + 1) + "-1");
                                        setCell(row, 25, normalRightStyle, officialCombinedMPG.getText());

                                        if (adjustedCombinedMPGElectricAC.getAmount() == 0.0 && adjustedCombinedMPG.getAmount() != 0.0)
                                                setCell(row, 26, normalRightStyle, adjustedCombinedMPG.getText());
                                        else
                                                setCell(row, 26, normalRightStyle, adjustedCombinedMPGElectricAC.getText());

                                        // AA and Z are columns 26 and 25, the adjusted and
                                        // official combined MPG.
                                        setCellFormula(row, 27, percentStyle, "AA" + (rowId + 1) + "/Z" + (rowId + 1) + "-1");

                                        // The same zero test picks between the plain and AC
                                        // figures for each of the three CO2 columns.
                                        if (adjustedUrbanCO2AC.getAmount() == 0.0 && adjustedUrbanCO2.getAmount() != 0.0)
                                                setCell(row, 28, normalRightStyle, adjustedUrbanCO2.getText());
                                        else
                                                setCell(row, 28, normalRightStyle, adjustedUrbanCO2AC.getText());

                                        if (adjustedExtraUrbanCO2AC.getAmount() == 0.0 && adjustedExtraUrbanCO2.getAmount() != 0.0)
                                                setCell(row, 29, normalRightStyle, adjustedExtraUrbanCO2.getText());
                                        else
                                                setCell(row, 29, normalRightStyle, adjustedExtraUrbanCO2AC.getText());

                                        if (adjustedCombinedCO2AC.getAmount() == 0.0 && adjustedCombinedCO2.getAmount() != 0.0)
                                                setCell(row, 30, normalRightStyle, adjustedCombinedCO2.getText());
                                        else
                                                setCell(row, 30, normalRightStyle, adjustedCombinedCO2AC.getText());

                                        // The status code indexes TestSession.sessionStatus to get
                                        // display text; the query returns only statuses 1 and 4.
                                        setCell(row, 31, normalCenterStyle, TestSession.sessionStatus[status]);
                                        // An int, so this goes through the float overload and the
                                        // weight is stored as a number.
                                        setCell(row, 32, normalRightStyle, actualWeightEmpty);

                                        // Advanced after each written row so the sister rows that
                                        // follow sit directly under their test session.
                                        rowId++;

                                        // ID is a long read from the outer row and concatenated
                                        // directly into the SQL; ordering by CoreID fixes the
                                        // order of the extrapolated rows.
                                        String query2 = " select CoreID," + "        EditionID" + " from   tblTestSessionSisterVehicle" + " where  TestSessionID = " + ID + " order by CoreID";

                                        ResultSet resultSet2 = Params.db_statement2.executeQuery(query2);

                                        while (resultSet2.next())
                                        {
                                                // coreID and editionID from the parent row are
                                                // overwritten here for each sister vehicle, since
                                                // the parent row has already been written.
                                                coreID = resultSet2.getString(1);
                                                editionID = resultSet2.getString(2);

                                                if (coreID != null)
                                                        coreID = coreID.trim();

                                                if (editionID != null)
                                                        editionID = editionID.trim();

                                                // Each sister row repeats the parent's date, make,
                                                // model, model year and euro stage plus the chosen
                                                // adjusted MPG figures, and leaves the other cells
                                                // blank.
                                                row = workSheet.createRow(rowId);
                                                setCell(row, 0, normalCenterStyle, testDate.getText());
                                                setCell(row, 1, normalCenterStyle, "");
                                                // "E" marks an extrapolated row that belongs to the
                                                // tested session written just above it.
                                                setCell(row, 2, normalCenterStyle, "E");
                                                setCell(row, 3, normalCenterStyle, coreID);
                                                setCell(row, 4, normalCenterStyle, editionID);
                                                setCell(row, 5, wrapStyle, vehicleMake);
                                                setCell(row, 6, wrapStyle, vehicleModel);
                                                setCell(row, 7, normalCenterStyle, vehicleModelYear);
                                                setCell(row, 8, normalRightStyle, euroStage);
                                                setCell(row, 9, normalCenterStyle, "");
                                                setCell(row, 10, wrapStyle, "");
                                                setCell(row, 11, normalCenterStyle, "");
                                                setCell(row, 12, normalCenterStyle, "");
                                                setCell(row, 13, wrapStyle, "");
                                                setCell(row, 14, wrapStyle, "");
                                                setCell(row, 15, normalCenterStyle, "");
                                                setCell(row, 16, normalCenterStyle, "");
                                                setCell(row, 17, wrapStyle, "");
                                                setCell(row, 18, wrapStyle, "");
                                                setCell(row, 19, normalRightStyle, "");

                                                if (adjustedUrbanMPGElectricAC.getAmount() == 0.0 && adjustedUrbanMPG.getAmount() != 0.0)
                                                        setCell(row, 20, normalRightStyle, adjustedUrbanMPG.getText());
                                                else
                                                        setCell(row, 20, normalRightStyle, adjustedUrbanMPGElectricAC.getText());

                                                // Variance cells hold blank text here rather than
                                                // formulas, so only tested rows show a percentage.
                                                setCell(row, 21, normalRightStyle, "");
                                                setCell(row, 22, normalRightStyle, "");

                                                if (adjustedExtraUrbanMPGElectricAC.getAmount() == 0.0 && adjustedExtraUrbanMPG.getAmount() != 0.0)
                                                        setCell(row, 23, normalRightStyle, adjustedExtraUrbanMPG.getText());
                                                else
                                                        setCell(row, 23, normalRightStyle, adjustedExtraUrbanMPGElectricAC.getText());

                                                setCell(row, 24, normalRightStyle, "");
                                                setCell(row, 25, normalRightStyle, "");

                                                if (adjustedCombinedMPGElectricAC.getAmount() == 0.0 && adjustedCombinedMPG.getAmount() != 0.0)
                                                        setCell(row, 26, normalRightStyle, adjustedCombinedMPG.getText());
                                                else
                                                        setCell(row, 26, normalRightStyle, adjustedCombinedMPGElectricAC.getText());

                                                setCell(row, 27, normalRightStyle, "");

                                                // Sister rows always take the plain adjusted CO2
                                                // values, without the AC choice that the tested row
                                                // makes.
                                                setCell(row, 28, normalRightStyle, adjustedUrbanCO2.getText());
                                                setCell(row, 29, normalRightStyle, adjustedExtraUrbanCO2.getText());
                                                setCell(row, 30, normalRightStyle, adjustedCombinedCO2.getText());
                                                setCell(row, 31, normalCenterStyle, "");
                                                setCell(row, 32, normalCenterStyle, "");

                                                rowId++;
                                        }

                                        // Each sister-vehicle result set is closed before the
                                        // outer loop moves on to the next test session.
                                        resultSet2.close();
                                }

                                resultSet.close();
                        }
                        catch (SQLException ex)
                        {
                                // Same rewrapping as in init; because the write happens after this
                                // block, an error here leaves the report file unwritten.
                                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
                        }

                        // Widths are in 1/256ths of a character: 3840 is 15 characters, 3072 is
                        // 12, 5120 is 20, 2560 is 10 and 2048 is 8.
                        workSheet.setColumnWidth(0, 3840);
                        workSheet.setColumnWidth(1, 3072);
                        workSheet.setColumnWidth(2, 3072);
                        workSheet.setColumnWidth(3, 3840);
                        workSheet.setColumnWidth(4, 3840);
                        workSheet.setColumnWidth(5, 5120);
                        workSheet.setColumnWidth(6, 5120);
                        workSheet.setColumnWidth(7, 2560);
                        workSheet.setColumnWidth(8, 2560);
                        workSheet.setColumnWidth(9, 2560);
                        workSheet.setColumnWidth(10, 5120);
                        workSheet.setColumnWidth(11, 2560);
                        workSheet.setColumnWidth(12, 2560);
                        workSheet.setColumnWidth(13, 3072);
                        workSheet.setColumnWidth(14, 3840);
                        workSheet.setColumnWidth(15, 2048);
                        workSheet.setColumnWidth(16, 2048);
                        workSheet.setColumnWidth(17, 3840);
                        workSheet.setColumnWidth(18, 3840);
                        workSheet.setColumnWidth(19, 3840);
                        workSheet.setColumnWidth(20, 3840);
                        workSheet.setColumnWidth(21, 3840);
                        workSheet.setColumnWidth(22, 3840);
                        workSheet.setColumnWidth(23, 3840);
                        workSheet.setColumnWidth(24, 3840);
                        workSheet.setColumnWidth(25, 3840);
                        workSheet.setColumnWidth(26, 3840);
                        workSheet.setColumnWidth(27, 3840);
                        workSheet.setColumnWidth(28, 3840);
                        workSheet.setColumnWidth(29, 3840);
                        workSheet.setColumnWidth(30, 3840);
                        workSheet.setColumnWidth(31, 2560);
                        workSheet.setColumnWidth(32, 2560);

                        /*------------------------------------*/
                        /* Set up the page footer for output. */
                        /*------------------------------------*/

                        int currentYear = Params.getCurrentDate().get(Calendar.YEAR);

                        HSSFFooter.font("Tahoma", "Bold");
                        HSSFFooter.fontSize((short) 10);

                        workSheet.getFooter().setLeft("Copyright Acme Test Labs " + currentYear);
                        // page() and numPages() return codes that the spreadsheet application
                        // replaces with the current page number and the page count when printing.
                        workSheet.getFooter().setRight("Page " + HSSFFooter.page() + " of " + HSSFFooter.numPages());

                        // Freezes the first three rows (title, blank row and headings) so they
                        // stay visible while scrolling; no columns are frozen.
                        workSheet.createFreezePane(0, 3);

                        // Gridlines are hidden because every cell style draws its own thin
                        // borders.
                        workSheet.setDisplayGridlines(false);
                        // Automatic page breaks are on and fit-to-page is off, so the wide sheet
                        // prints at normal scale across as many landscape A4 pages as it needs.
                        workSheet.setAutobreaks(true);
                        workSheet.setFitToPage(false);

                        workSheet.getPrintSetup().setLandscape(true);
                        workSheet.getPrintSetup().setPaperSize(HSSFPrintSetup.A4_PAPERSIZE);

                        // Opens the stream on the dated path, replacing any existing file of that
                        // name, and closes it once the whole workbook has been written.
                        FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
                        workBook.write(fileOut);
                        fileOut.close();

                        // The only read of keepRunning: a cancel requested at any point during the
                        // export still leaves the written file on disk but skips opening it.
                        if (keepRunning)
                                exportComplete();
                }
        }
}
