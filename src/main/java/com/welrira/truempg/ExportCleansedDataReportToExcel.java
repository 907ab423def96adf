/*
 * Exports a comma-separated test data file to a temporary Excel workbook while a progress dialog
 * shows how far it has got. It then opens the workbook, and rows with no matching database record
 * are either highlighted or dropped. The constructor builds and shows the dialog, and the dialog's
 * windowOpened event starts a WriteFileThread. That thread reads the file twice: init counts its
 * lines and finds the header line, then createFile looks up each data line in tblTestSessionData
 * and writes it to the sheet. The shared fields headerLine, firstDataLine, numberOfRecords and
 * recordCount tie the two passes and the progress display together.
 */
package com.welrira.truempg;

import com.welrira.textfields.LightAmountField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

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
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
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
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.jdesktop.jdic.desktop.Desktop;

public class ExportCleansedDataReportToExcel {
    /**
     * Mode values for the constructor. createFile only tests for DELETE_CLEANSED_ROWS, so any
     * other value keeps every row and fills the cleansed ones yellow.
     */
    public static final int HIGHLIGHT_CLEANSED_ROWS = 1;
    public static final int DELETE_CLEANSED_ROWS = 2;
    private JFrame parentFrame;
    private long testSessionID;
    private File dataFile;
    private int mode;
    private String reportTitle = "Cleansed Data Report";
    /**
     * Zero-based line indexes set by init. They stay 0 when no header line is found, and then
     * every line is exported and treated as data.
     */
    private int headerLine = 0;
    private int firstDataLine = 0;
    /**
     * numberOfRecords is the progress total from init; recordCount is the zero-based index of the
     * line createFile is on, and rises by one after each line.
     */
    private int numberOfRecords = 0;
    private int recordCount = 0;
    private EscapeDialog dialog;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JButton cancel = new JButton("Cancel");
    private File exportFile = null;
    /**
     * Stays null until the dialog opens, which is why the window listeners check it before
     * cancelling.
     */
    private WriteFileThread writeFileThread = null;

    /**
     * Stores the export settings, then builds and shows the dialog; the export itself starts only
     * when the dialog's window opens.
     */
    public ExportCleansedDataReportToExcel(JFrame parentFrame, 
                                           long testSessionID, File dataFile, int mode) {
        this.parentFrame = parentFrame;
        this.testSessionID = testSessionID;
        this.dataFile = dataFile;
        this.mode = mode;
        createDialog();
    }

    private void createDialog() {
        dialog = new EscapeDialog(parentFrame, reportTitle, true);
        //Anonymous inner-class listener to terminate progress in the event
            //that the user (or main class) destroys the dialog box
            dialog.addWindowListener(new WindowAdapter() {
                // Runs on the event thread, so writeFileThread is assigned within this same event,
                // before any click on the newly enabled Cancel button can be handled.
                public void windowOpened(WindowEvent e) {
                    try {
                        cancel.setEnabled(true);
                        startExport();
                    } catch (Exception ex) {
                        cancel.setEnabled(false);
                        JOptionPane.showMessageDialog(parentFrame,
                                                      ex.getMessage(),
                                                      "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }

                // Closing the dialog and the dialog being closed both only clear the thread's run
                // flag; the thread stops at its next check in createFile.
                public void windowClosing(WindowEvent e) {
                    if (writeFileThread != null) {
                        writeFileThread.cancel();
                    }
                }

                public void windowClosed(WindowEvent e) {
                    if (writeFileThread != null) {
                        writeFileThread.cancel();
                    }
                }
            });

        progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
        progressBar.setPreferredSize(new Dimension(450, 25));
        progressBar.setStringPainted(true);
        progressLabel = new JLabel(" ");
        progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
        progressLabel.setForeground(Color.black);
        cancel.setMnemonic('S');
        // Kept disabled until windowOpened, so the button's listener never runs while
        // writeFileThread is still null.
        cancel.setEnabled(false);

        cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // No null check: this relies on the button being enabled only after
                    // windowOpened has created the thread.
                    writeFileThread.cancel();
                }
            });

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
        controlPanel.setBorder(new EmptyBorder(20, 0, 30, 5));
        dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
        dialog.getContentPane().add(controlPanel, BorderLayout.EAST);
        dialog.pack();
        Dimension screenSize =
            Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        // An oversized dialog is clamped (height to half the screen, width to the full screen)
        // before it is centred.
        if (dialogSize.height > screenSize.height) {
            dialogSize.height = screenSize.height / 2;
        }

        if (dialogSize.width > screenSize.width) {
            dialogSize.width = screenSize.width;
        }

        dialog.setLocation((screenSize.width - dialogSize.width) /
                           2,
                           (screenSize.height - dialogSize.height) /
                           2);
        // Made visible last so that windowOpened, and so the export, fires only after every
        // component is laid out.
        dialog.setVisible(true);
    }

    private void startExport() throws Exception {
        writeFileThread = new WriteFileThread();
        writeFileThread.start();
    }

    /**
     * Rounds the share of lines processed to a whole percent, e.g. 250 of 1001 gives 24.975, shown
     * as 25%. The label shows the same two counts with locale grouping.
     */
    private void setProgress() {
        Double progressPct =
            new Double(Math.round((double)recordCount /
                                  (double)numberOfRecords * 100d));
        int progress = progressPct.intValue();
        progressBar.setValue(progress);
        progressBar.setString(progress + "%");
        NumberFormat numberFormat = NumberFormat.getInstance();
        progressLabel.setText("    " +
                              numberFormat.format(recordCount) +
                              " records exported" + " [out of " +
                              numberFormat.format(numberOfRecords) + "]");
    }

    /**
     * Opens the finished workbook with the desktop's default handler for .xls files; any failure
     * is shown in an error box.
     */
    private void exportComplete() {
        try {
            Desktop.open(exportFile);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(),
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
        }        
    }

    /**
     * Lets the worker thread report an error by queuing the message box on the AWT event dispatch
     * thread.
     */
    public void threadException(final String exceptionMessage, final String exceptionTitle) {
        // Display exception messages on the AWT event dispatch thread
        EventQueue.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(parentFrame, exceptionMessage,
                                                  exceptionTitle,
                                                  JOptionPane.ERROR_MESSAGE);
                }
            });
    }

    /**
     * Worker that runs both passes over the data file and builds the workbook. The cell styles and
     * font it holds are created once in createFile, and every written cell shares them.
     */
    class WriteFileThread extends Thread {
        /**
         * Cleared by cancel(); createFile checks it once per non-empty line and before opening the
         * result.
         */
        private boolean keepRunning = true;
        private HSSFWorkbook workBook = null;
        private HSSFSheet workSheet = null;
        private HSSFRow row = null;
        private HSSFFont normalFont = null;
        private HSSFCellStyle headingStyle = null;
        private HSSFCellStyle normalStyle = null;
        private HSSFCellStyle normalStyleYellow = null;
        private HSSFCellStyle amountStyle = null;
        private HSSFCellStyle amountStyleYellow = null;

        /**
         * The dialog is disposed only on success. On failure, Cancel is disabled and the error is
         * shown, but the dialog stays open for the user to close.
         */
        public void run() {
            try {
                init();
                createFile();
                dialog.dispose();
            } catch (Exception e) {
                cancel.setEnabled(false);
                threadException(e.getMessage(), "Error");                
            }
        }

        public void cancel() {
            keepRunning = false;
        }

        /**
         * Each setCell variant creates a cell at the given column, stores the value, and applies
         * the style.
         */
        private HSSFCell setCell(HSSFRow row, int column,
                                 HSSFCellStyle style, String value) {
            HSSFCell cell = row.createCell(column);
            cell.setCellValue(new HSSFRichTextString(value));
            cell.setCellStyle(style);
            return cell;
        }

        private HSSFCell setCell(HSSFRow row, int column,
                                 HSSFCellStyle style, float value) {
            HSSFCell cell = row.createCell(column);
            cell.setCellValue(value);
            cell.setCellStyle(style);
            return cell;
        }

        /**
         * Stores the text produced by LightAmountField with the given decimal places, so the cell
         * holds a string rather than a number.
         */
        private HSSFCell setAmountCell(HSSFRow row, int column,
                                       HSSFCellStyle style, float value,
                                       int numDecimals) {
            LightAmountField amountField = new LightAmountField();
            amountField.setAmountFormat(Params.amountFormat);
            amountField.setDecimalPlaces(numDecimals);
            amountField.setAmount(value);
            HSSFCell cell = row.createCell(column);
            cell.setCellValue(amountField.getText());
            cell.setCellStyle(style);
            return cell;
        }

        private HSSFCell setCell(HSSFRow row, int column,
                                 HSSFCellStyle style, boolean value) {
            HSSFCell cell = row.createCell(column);
            cell.setCellValue(value);
            cell.setCellStyle(style);
            return cell;
        }

        private HSSFCell setCellFormula(HSSFRow row, int column,
                                        HSSFCellStyle style,
                                        String formula) {
            HSSFCell cell = row.createCell(column);
            cell.setCellFormula(formula);
            cell.setCellStyle(style);
            return cell;
        }

        /**
         * Builds the four body styles, each with thin borders on all sides and the shared Tahoma
         * font. The yellow variants add a solid fill that marks cleansed rows, and the amount
         * variants add the numeric display format.
         */
        private void setCellStyles(String amountFormat) {
            HSSFPalette palette = workBook.getCustomPalette();
            // Redefines palette index 13, the index POI's HSSFColor.YELLOW uses, as RGB
            // 255,255,153. The yellow-filled styles therefore show a pale tint instead of full
            // yellow.
            palette.setColorAtIndex((short)13, (byte)255,
                                    (byte)255, (byte)153);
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
            normalStyleYellow = workBook.createCellStyle();
            normalStyleYellow.setFont(normalFont);
            normalStyleYellow.setBorderTop(HSSFCellStyle.BORDER_THIN);
            normalStyleYellow.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            normalStyleYellow.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            normalStyleYellow.setBorderRight(HSSFCellStyle.BORDER_THIN);
            normalStyleYellow.setFillForegroundColor(new HSSFColor.YELLOW().getIndex());
            normalStyleYellow.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            amountStyle = workBook.createCellStyle();
            amountStyle.setFont(normalFont);
            // Looks up the format index for the given pattern, "#,##0.00" here, so numbers show
            // two decimals with thousands separators.
            amountStyle.setDataFormat(new HSSFDataFormat(new Workbook()).getFormat(amountFormat));
            amountStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            amountStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
            amountStyleYellow = workBook.createCellStyle();
            amountStyleYellow.setFont(normalFont);
            amountStyleYellow.setDataFormat(new HSSFDataFormat(new Workbook()).getFormat(amountFormat));
            amountStyleYellow.setBorderTop(HSSFCellStyle.BORDER_THIN);
            amountStyleYellow.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            amountStyleYellow.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            amountStyleYellow.setBorderRight(HSSFCellStyle.BORDER_THIN);
            amountStyleYellow.setFillForegroundColor(new HSSFColor.YELLOW().getIndex());
            amountStyleYellow.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
        }

        /**
         * First pass: counts lines for the progress total and finds the header line.
         * numberOfRecords also counts the final null read, so a 1000-line file gives 1001. This
         * matches createFile, which also advances recordCount once on that final read, so the bar
         * ends at 100%.
         */
        private void init() throws Exception {
            String loadLine = null;
            numberOfRecords = 0;
            BufferedReader fReader = null;
            try {
                fReader =
                        new BufferedReader(new FileReader(dataFile));
                do {
                    loadLine = fReader.readLine();
                    numberOfRecords++;
                    if (loadLine != null) {
                        // If the header prefix occurs more than once, the last occurrence wins.
                        if (loadLine.startsWith("DATE,TIME,CO2,CO,CO,NO,NO2")) {
                            // Example: a header on the 5th line has numberOfRecords 5 here, so
                            // headerLine is 4 and firstDataLine is 7. The two lines after the
                            // header are written as plain text rows, and data starts on the 8th
                            // line.
                            headerLine = (numberOfRecords - 1);
                            firstDataLine = (numberOfRecords + 2);
                        }
                    }
                } while (loadLine != null);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw e;
            }

            fReader.close();
            if (numberOfRecords == 0) {
                throw new Exception("No matching records found");
            }
        }

        /**
         * Second pass: writes the header line and every line after it to the sheet, one row each.
         * Lines before the header are only counted. The workbook is saved to a temporary file,
         * which is then opened unless the export was cancelled.
         */
        private void createFile() throws Exception {
            // The temp file is recorded in Params.tempFiles along with the program's other
            // temporary files.
            exportFile = File.createTempFile("TrueMPG", ".xls");
            Params.tempFiles.addElement(exportFile);
            workBook = new HSSFWorkbook();
            workSheet = workBook.createSheet("Cleansed Data Report");
            normalFont = workBook.createFont();
            normalFont.setFontName("Tahoma");
            normalFont.setFontHeightInPoints((short)8);
            String amountFormat = "#,##0.00";
            setCellStyles(amountFormat);

            int inputRowId = 0;
            int rowId = 0;
            String dataLine = null;
            try {
                BufferedReader br =
                        new BufferedReader(new FileReader(dataFile));
                do {
                    dataLine = br.readLine();
                    // Empty lines and the final null read only advance the line index; they add no
                    // sheet row and do not advance inputRowId.
                    if (dataLine == null ||
                        dataLine.length() == 0) {
                        recordCount++;
                        setProgress();
                    } else {
                        // Lines before the header line are skipped entirely; they do not advance
                        // inputRowId or rowId.
                        if (recordCount >= headerLine) {
                            boolean cleansed = true;
                            float acceleration = 0;
                            // inputRowId is 0 at the header line, so the header maps to ID -2 and
                            // the next line to -1. The first data line (inputRowId 2 when no blank
                            // lines intervene) maps to ID 0, so each data line k after the header
                            // block looks up ID k.
                            String query = " select Acceleration from" +
                                           "   tblTestSessionData" +
                                           " where" +
                                           "  TestSessionID = " + testSessionID +
                                           " and" +
                                           "    ID = " + (inputRowId - 2);
                            ResultSet resultSet =
                                Params.db_statement.executeQuery(query); 
                            // A line counts as cleansed when the database holds no row for its ID;
                            // finding a row clears the flag.
                            if (resultSet.next()) {
                                acceleration = resultSet.getFloat(1);
                                cleansed = false;
                            }

                            resultSet.close();
                            // In delete mode, cleansed data lines are dropped. inputRowId still
                            // advances to keep the ID mapping aligned, but rowId does not, so the
                            // sheet has no gaps. Header-block lines are never dropped.
                            if (cleansed &&
                                mode == DELETE_CLEANSED_ROWS &&
                                recordCount >= firstDataLine) {
                                inputRowId++;
                                recordCount++;
                                setProgress();
                                continue;
                            }

                            extractData(dataLine, rowId, cleansed,
                                        acceleration);
                            rowId++;
                            inputRowId++;
                        }
                        recordCount++;
                        setProgress();
                        // A cancel stops the loop, but the rows written so far are still saved
                        // below.
                        if (!keepRunning) {
                            break;
                        }

                        // Pauses briefly after each written line before reading the next.
                        sleep(0, 1);
                    }

                } while (dataLine != null);
                br.close();
                // Refreshes the display after the loop, including when a cancel broke out early.
                setProgress();
            } catch (FileNotFoundException e) {
                // Each read or parse error is rewrapped as a plain Exception whose message names
                // the file and the 1-based line (recordCount + 1), for run to display.
                throw new Exception("Error opening data file " +
                                    dataFile.getName() + "\n" +
                                    e.getMessage());
            } catch (IOException e) {
                throw new Exception("Error reading data file " +
                                    dataFile.getName() + "\nLine:" + (recordCount + 1) +
                                    "\n" + e.getMessage());
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" +
                        ex.getSQLState() + "] Database error code:" +
                        ex.getErrorCode());
            } catch (Exception e) {
                throw new Exception("Error loading data file " +
                                    dataFile.getName() + "\nLine:" + (recordCount + 1) +
                                    "\n" + e.getMessage());
            }

            // The workbook is written even after a cancel; only opening it is skipped.
            FileOutputStream fileOut =
                new FileOutputStream(exportFile.getPath());
            workBook.write(fileOut);
            fileOut.close();
            if (keepRunning) {
                exportComplete();
            }
        }

        /**
         * Splits one line on commas and writes each field to the next column of sheet row rowId.
         * Data lines get numeric or text cells, yellow when cleansed; header-block lines get plain
         * text cells.
         */
        private void extractData(String dataLine, int rowId,
                                 boolean cleansed, float acceleration) throws Exception {
            String dataElementDelimiter = ",";
            int dataElementNumber = 0;
            String prevDataElement = null;
            row = workSheet.createRow(rowId);
            // Returning the delimiters as tokens lets two commas in a row be seen as an empty
            // field.
            StringTokenizer t =
                new StringTokenizer(dataLine, dataElementDelimiter, true);
            while (t.hasMoreTokens()) {
                String dataElement = t.nextToken();
                // For "a,,b" the tokens are a , , b: the first comma is skipped and the second
                // becomes an empty cell, giving three cells. A comma at the very start of the
                // line, or a comma at the end, produces no cell.
                if (dataElement.equals(dataElementDelimiter)) {
                    if (prevDataElement == null ||
                        !prevDataElement.equals(dataElementDelimiter)) {
                        prevDataElement = dataElement;
                        continue;
                    } else {
                        prevDataElement = dataElement;
                        dataElement = "";
                    }
                } else {
                    prevDataElement = dataElement;
                }

                // Fields are trimmed, and all double quotes are removed before the value is parsed
                // or written.
                dataElement =
                        StringManager.replaceChar(dataElement.trim(), '\"',
                                                  "");
                dataElementNumber++;
                // recordCount still holds the current line's index here, since createFile advances
                // it only after this call returns.
                if (recordCount >= firstDataLine) {
                    try {
                        // Fields that parse as floats become numeric cells with the amount format.
                        // Any other field falls back to a text cell, in yellow if the line is
                        // cleansed.
                        float val = Float.parseFloat(dataElement);
                        if (cleansed) {
                            setCell(row, (short)(dataElementNumber - 1),
                                    amountStyleYellow, val);
                        } else {
                            setCell(row, (short)(dataElementNumber - 1),
                                    amountStyle, val);
                        }
                    } catch(Exception ex) {
                        if (cleansed) {
                            setCell(row, (short)(dataElementNumber - 1),
                                    normalStyleYellow, dataElement);
                        } else {
                            setCell(row, (short)(dataElementNumber - 1),
                                    normalStyle, dataElement);
                        }
                    }
                } else {
                    setCell(row, (short)(dataElementNumber - 1),
                            normalStyle, dataElement);
                }
            }
        }
    }

}
