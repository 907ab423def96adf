/*
 * Builds an Excel workbook of every test session whose status is 1 or 4, joined to its vehicle
 * lookup tables and TrueMPG results, then opens the file with the desktop's associated
 * application. The constructor builds and shows a progress dialog. When that window opens, a
 * WriteFileThread starts and runs init (a count query that fails on zero rows), then createFile
 * (styles, title and heading rows, one row per session, column widths, footer, print setup,
 * write), then disposes the dialog. Cancel and both window-close events clear the thread's
 * keepRunning flag, which is read only after the file is written, to decide whether to open it.
 * Errors raised on the worker thread reach the user through threadException on the event thread.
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
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.Region;
import org.jdesktop.jdic.desktop.Desktop;

/**
 * Owns the progress dialog and the state that the dialog's listeners and the inner worker thread
 * share: the counters, the export file and the thread itself.
 */
public class ExportDataValidationReportToExcel {
	/**
	 * Used both as the dialog title and as the text of the merged title cell on the first
	 * worksheet row.
	 */
	private String
		reportTitle = "Data Validation Report";
	/**
	 * numberOfRecords is filled by init from the count query; together with recordCount it forms
	 * the percentage shown by setProgress.
	 */
	private int
		numberOfRecords = 0,
		recordCount = 0;
	private EscapeDialog
		dialog;
	private JProgressBar
		progressBar;
	private JLabel
		progressLabel;
	/**
	 * Created with the field rather than in createDialog, so the window listener and the worker
	 * thread's error path can enable or disable the same button.
	 */
	private JButton
		cancel = new JButton("Cancel");
	/**
	 * Set by createFile on the worker thread and read afterwards by exportComplete on that same
	 * thread to open the written workbook.
	 */
	private File
		exportFile = null;
	/**
	 * Stays null until the window has opened, which is why the close handlers check for null: the
	 * dialog can close before any thread exists.
	 */
	private WriteFileThread
		writeFileThread = null;	
	/**
	 * All setup happens in createDialog, and showing the dialog is its last step, so the
	 * constructor returns only after that call to setVisible returns.
	 */
	public ExportDataValidationReportToExcel() {
		createDialog();
	}
	private void createDialog() {
		// Params.frame is the owner, and the third argument is the modal flag passed through to
		// EscapeDialog.
		dialog = new EscapeDialog(Params.frame,reportTitle,true);
		dialog.addWindowListener(new WindowAdapter() {
			// The export starts from this event rather than from the constructor, so the progress
			// components already exist and are on screen before the worker thread starts. If
			// starting the thread throws, Cancel is disabled again and the message is shown.
			public void windowOpened(WindowEvent e) {
				try {
					cancel.setEnabled(true);
					startExport();
				}
				catch (Exception ex) {
					cancel.setEnabled(false);
					JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
				}
			}
			// Both close paths clear the worker's flag. A close that comes after createFile has
			// finished has no effect, because the file has already been written and opened by
			// then.
			public void windowClosing(WindowEvent e) {
				if (writeFileThread != null) {writeFileThread.cancel();}
			}
			public void windowClosed(WindowEvent e) {
				if (writeFileThread != null) {writeFileThread.cancel();}
			}
		});
		// The 0 to 100 range lets setProgress pass a rounded percentage straight to setValue.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL,0,100);
		progressBar.setPreferredSize(new Dimension(450,25));
		// String painting is needed for the text passed to setString to appear on the bar.
		progressBar.setStringPainted(true);
		// A single space rather than an empty string gives the label a text height, so pack
		// reserves room for the progress line that replaces it later.
		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);
		cancel.setMnemonic('S');
		cancel.setEnabled(false);
		// The button starts disabled and is enabled only in windowOpened, just before the thread
		// is created, so a click here reaches an existing thread.
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				writeFileThread.cancel();
			}
		});
		JPanel progressPanel = new JPanel();
		progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
		progressPanel.add(progressBar);
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
		labelPanel.add(progressLabel);
		// The vertical box stacks the progress bar and the label with 10-pixel gaps between them,
		// and the Cancel column sits to the east of this box.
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
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new GridLayout(1,0,0,0));
		controlPanel.add(cancel);
		controlPanel.setBorder(new EmptyBorder(20,0,30,5));
		dialog.getContentPane().add(detailBox,BorderLayout.CENTER);
		dialog.getContentPane().add(controlPanel,BorderLayout.EAST);
		dialog.pack();
		// Centres the packed dialog. For example, a 1920x1080 screen and a 560x110 dialog give a
		// location of (680,485).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// A dialog taller than the screen is placed as if it were half the screen height, and one
		// wider than the screen as if it were the screen width, so the computed location never
		// goes negative.
		if (dialogSize.height > screenSize.height) {dialogSize.height = screenSize.height/2;}
		if (dialogSize.width > screenSize.width) {dialogSize.width = screenSize.width;}
		dialog.setLocation((screenSize.width-dialogSize.width)/2,(screenSize.height-dialogSize.height)/2);
		dialog.setVisible(true);
	}
	/**
	 * Each call creates a new thread and stores it in writeFileThread, which is the object the
	 * Cancel and close handlers signal.
	 */
	private void startExport() throws Exception {
		writeFileThread = new WriteFileThread();
		writeFileThread.start();
	}
	/**
	 * Computes the percentage with rounding to the nearest integer. For example, 37 of 150 records
	 * gives 24.67, which rounds to 25, so the bar is set to 25 and shows "25%".
	 */
	private void setProgress() {
		Double progressPct = new Double(Math.round((double)recordCount / (double)numberOfRecords * 100));
		int progress = progressPct.intValue();
		progressBar.setValue(progress);
		progressBar.setString(progress+"%");
		// The default-locale NumberFormat adds grouping separators, so 1234 records show as
		// "1,234" in an English locale.
		NumberFormat numberFormat = NumberFormat.getInstance();
		progressLabel.setText("    "+numberFormat.format(recordCount)+" records exported [out of "+numberFormat.format(numberOfRecords)+"]");
	}
	/**
	 * Runs on the worker thread after the file has been written. Desktop.open hands the .xls file
	 * to the application the desktop associates with it, and any failure is reported in an error
	 * dialog.
	 */
	private void exportComplete() {
		try {
			Desktop.open(exportFile);
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * The worker thread calls this on failure. invokeLater moves the message dialog onto the event
	 * dispatch thread, and the parameters are final so the anonymous Runnable can capture them.
	 */
	public void threadException(final String exceptionMessage, final String exceptionTitle) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(Params.frame,exceptionMessage,exceptionTitle,JOptionPane.ERROR_MESSAGE);
			}
		});
	}
	/**
	 * Worker that owns the workbook, fonts and styles for a single export. run calls init before
	 * createFile, because a zero count must stop the export before any file is created.
	 */
	class WriteFileThread extends Thread {
		/**
		 * Cleared by cancel from the event thread and read once, at the end of createFile.
		 */
		private boolean
			keepRunning = true;
		private HSSFWorkbook
			workBook = null;
		private HSSFSheet
			workSheet = null;
		/**
		 * Holds whichever worksheet row is currently being filled; createFile replaces it for the
		 * title row, the heading row and each data row.
		 */
		private HSSFRow
			row = null;
		/**
		 * Created in createFile before setCellStyles runs, because every style takes one of these
		 * fonts.
		 */
		private HSSFFont
			titleFont = null,
			normalFont = null,
			boldFont = null;
		/**
		 * Every style has thin borders on all four sides. They differ only in font, alignment,
		 * wrapping or data format.
		 */
		private HSSFCellStyle
			titleStyle = null,
			headingStyle = null,
			normalStyle = null,
			normalCenterStyle = null,
			normalRightStyle = null,
			wrapStyle = null,
			amountStyle = null,
			percentStyle = null;
				
		/**
		 * The dialog is disposed only on success. On failure Cancel is disabled and the error is
		 * shown, and the dialog stays open for the user to close.
		 */
		public void run() {
			try {
				init();
				createFile();
				dialog.dispose();
			}
			catch (Exception e) {
				cancel.setEnabled(false);
				threadException(e.getMessage(),"Error");
			}
		}
		/**
		 * Only sets the flag. Work already running in createFile carries on to the end, and the
		 * flag decides only whether exportComplete runs.
		 */
		public void cancel() {
			keepRunning = false;
		}
		/**
		 * Stores the value as a rich text string, so the cell holds text even when the string is a
		 * formatted number.
		 */
		private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, String value) {
			HSSFCell cell = row.createCell(column);
			cell.setCellValue(new HSSFRichTextString(value));
			cell.setCellStyle(style);
			return cell;
		}
		/**
		 * Stores a numeric cell. The int arguments passed in createFile also land in this
		 * overload, because int widens to float but cannot convert to String or boolean.
		 */
		private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, float value) {
			HSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return cell;
		}
		/**
		 * Formats the value through a LightAmountField using Params.amountFormat and the given
		 * number of decimals, then stores the resulting text rather than a number.
		 */
		private HSSFCell setAmountCell(HSSFRow row, int column, HSSFCellStyle style, float value, int numDecimals) {
			LightAmountField amountField = new LightAmountField();
			amountField.setAmountFormat(Params.amountFormat);
			amountField.setDecimalPlaces(numDecimals);
			amountField.setAmount(value);
			HSSFCell cell = row.createCell(column);
			cell.setCellValue(amountField.getText());
			cell.setCellStyle(style);
			return cell;
		}
		private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, boolean value) {
			HSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			return cell;
		}
		/**
		 * POI's setCellFormula takes the formula text without a leading equals sign.
		 */
		private HSSFCell setCellFormula(HSSFRow row, int column, HSSFCellStyle style, String formula) {
			HSSFCell cell = row.createCell(column);
			cell.setCellFormula(formula);
			cell.setCellStyle(style);
			return cell;
		}
		/**
		 * Must run after the fonts are created in createFile. amountFormat is the pattern for
		 * amountStyle, and createFile passes "#,##0.00".
		 */
		private void setCellStyles(String amountFormat) {
			titleStyle = workBook.createCellStyle();
			titleStyle.setFont(titleFont);
			titleStyle.setWrapText(true);
			titleStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			titleStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			titleStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			titleStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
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
			normalCenterStyle = workBook.createCellStyle();
			normalCenterStyle.setFont(normalFont);
			normalCenterStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			normalCenterStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			normalCenterStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			normalCenterStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			normalCenterStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
			normalRightStyle = workBook.createCellStyle();
			normalRightStyle.setFont(normalFont);
			normalRightStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			normalRightStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			normalRightStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			normalRightStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			normalRightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
			wrapStyle = workBook.createCellStyle();
			wrapStyle.setFont(normalFont);
			wrapStyle.setWrapText(true);
			wrapStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			amountStyle = workBook.createCellStyle();
			amountStyle.setFont(normalFont);
			// HSSFDataFormat.getFormat maps the pattern string to a format index, which is what
			// setDataFormat expects.
			amountStyle.setDataFormat(new HSSFDataFormat(new Workbook()).getFormat(amountFormat));
			amountStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			amountStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			amountStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			amountStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			percentStyle = workBook.createCellStyle();
			percentStyle.setFont(normalFont);
			// The "0%" format displays the stored fraction times 100, so a cell holding -0.1 shows
			// as -10%.
			percentStyle.setDataFormat(new HSSFDataFormat(new Workbook()).getFormat("0%"));
			percentStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			percentStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			percentStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			percentStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
		}
		/**
		 * Uses the same joins and the same status filter as the main query in createFile, so
		 * numberOfRecords equals the number of data rows that will be written.
		 */
		private void init() throws Exception {
			String countQuery = " select count(*)" +
				" from   ((((((tblTestSession" +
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
				"     tblTransmission.ID = tblTestSession.TransmissionID)" +
				" left join tblTestSessionTrueMPG on" +
				"     tblTestSessionTrueMPG.TestSessionID = tblTestSession.ID" +
				" where  tblTestSession.Status in (1,4)";
			try {
				// Uses the shared Params.db_statement. The count is read only if a row comes back;
				// otherwise numberOfRecords keeps its previous value.
				ResultSet resultSet = Params.db_statement.executeQuery(countQuery);
				if (resultSet.next()) {
					numberOfRecords = resultSet.getInt(1);
				}
				resultSet.close();
			}
			catch (SQLException ex) {
				// Rewraps the SQLException so that its message, SQL state and vendor error code
				// reach the error dialog as a single string.
				throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
			}
			// Throwing here sends run to its catch block, so an empty export shows "No matching
			// records found" and no file is created.
			if (numberOfRecords == 0) {throw new Exception("No matching records found");}
		}
		/**
		 * Builds the whole sheet in memory, then writes it in one step at the end. Fonts must be
		 * created before setCellStyles, and the heading columns must match the data row columns
		 * index for index.
		 */
		private void createFile() throws Exception {
			SimpleDateFormat
				df = new SimpleDateFormat("yyyyMMdd");
			// The temporary file is created only to learn the platform's temp directory, and the
			// export file is named inside that directory.
			File
				tmpFile = File.createTempFile("tmp",".xls"),
				tmpDir = tmpFile.getParentFile();
			// The name ends with the current date in yyyyMMdd form, so a second export on the same
			// day reuses the name and FileOutputStream overwrites the earlier file.
			exportFile = new File(tmpDir.getPath(),"TrueMPG validation report "+df.format(Params.getCurrentDate().getTime())+".xls");
			// Both files are added to Params.tempFiles, the program's shared list of temporary
			// files.
			Params.tempFiles.addElement(tmpFile);
			Params.tempFiles.addElement(exportFile);
			// The three fonts share the same face and 8-point size; the title and bold fonts are
			// also bold.
			workBook = new HSSFWorkbook();
			workSheet = workBook.createSheet("Data Validation Report");
			titleFont = workBook.createFont();
			titleFont.setFontName("Tahoma");
			titleFont.setFontHeightInPoints((short)8);
			titleFont.setBoldweight((short)HSSFFont.BOLDWEIGHT_BOLD);
			normalFont = workBook.createFont();
			normalFont.setFontName("Tahoma");
			normalFont.setFontHeightInPoints((short)8);
			boldFont = workBook.createFont();
			boldFont.setFontName("Tahoma");
			boldFont.setFontHeightInPoints((short)8);
			boldFont.setBoldweight((short)HSSFFont.BOLDWEIGHT_BOLD);
			String amountFormat = "#,##0.00";
			setCellStyles(amountFormat);
			int rowId = 0;
			// Row 0 holds the title, merged across columns 0 to 3 by Region(firstRow, firstCol,
			// lastRow, lastCol).
			row = workSheet.createRow(rowId);
			workSheet.addMergedRegion(new Region(rowId,(short)0,rowId,(short)3));
			setCell(row,(short)0,titleStyle,reportTitle);
			// Cells 1 to 3 get the bordered title style as well, so the border runs along the
			// whole merged area and not only around its first cell.
			setCell(row,(short)1,titleStyle,"");
			setCell(row,(short)2,titleStyle,"");
			setCell(row,(short)3,titleStyle,"");
			// Two increments leave row 1 blank, which places the heading on row 2.
			rowId++;
			rowId++;
			
			// Set heading row
			row = workSheet.createRow(rowId);
			// Column indices 0 to 50 here must match the indices used for each data row below;
			// moving a column means changing both places and the width list.
			setCell(row, 0,headingStyle,"Status");
			setCell(row, 1,headingStyle,"Date of Test");
			setCell(row, 2,headingStyle,"VRM");
			setCell(row, 3,headingStyle,"Core ID");
			setCell(row, 4,headingStyle,"Edition ID");
			setCell(row, 5,headingStyle,"Make");
			setCell(row, 6,headingStyle,"Model");
			setCell(row, 7,headingStyle,"Engine Size");
			setCell(row, 8,headingStyle,"Derivative");
			setCell(row, 9,headingStyle,"Euro Stage");
			setCell(row,10,headingStyle,"CO2");
			setCell(row,11,headingStyle,"CO");
			setCell(row,12,headingStyle,"NO2");
			setCell(row,13,headingStyle,"NO");
			setCell(row,14,headingStyle,"THC");
			setCell(row,15,headingStyle,"Particulates");
			setCell(row,16,headingStyle,"Driven Wheels");
			setCell(row,17,headingStyle,"Power");
			setCell(row,18,headingStyle,"Fuel");
			setCell(row,19,headingStyle,"Body Style");
			setCell(row,20,headingStyle,"Doors");
			setCell(row,21,headingStyle,"Gears");
			setCell(row,22,headingStyle,"Transmission");
			setCell(row,23,headingStyle,"Driving Setting");
			setCell(row,24,headingStyle,"ECU X-ref");
			setCell(row,25,headingStyle,"Official Urban MPG");
			setCell(row,26,headingStyle,"Official Extra-Urban MPG");
			setCell(row,27,headingStyle,"Official Combined MPG");
			setCell(row,28,headingStyle,"P1");
			setCell(row,29,headingStyle,"P2");
			setCell(row,30,headingStyle,"P3");
			setCell(row,31,headingStyle,"P4");
			setCell(row,32,headingStyle,"R sq");
			setCell(row,33,headingStyle,"Aggressive Driving Penalty");
			setCell(row,34,headingStyle,"Congestion Penalty");
			setCell(row,35,headingStyle,"Adjusted Urban MPG");
			setCell(row,36,headingStyle,"Adjusted Urban CO2");
			setCell(row,37,headingStyle,"Adjusted Extra-Urban MPG");
			setCell(row,38,headingStyle,"Adjusted Extra-Urban CO2");
			setCell(row,39,headingStyle,"Adjusted Combined MPG");
			setCell(row,40,headingStyle,"Adjusted Combined CO2");
			setCell(row,41,headingStyle,"Urban Cross Check");
			setCell(row,42,headingStyle,"Extra-Urban Cross Check");
			setCell(row,43,headingStyle,"Combined Cross Check");
			setCell(row,44,headingStyle,"Variance of TMPG to Official combined");
			setCell(row,45,headingStyle,"Variance of TMPG to ECU");
			setCell(row,46,headingStyle,"Speed Adjustment");
			setCell(row,47,headingStyle,"Acceleration Adjustment");
			setCell(row,48,headingStyle,"Inclination Adjustment");
			setCell(row,49,headingStyle,"Electricity Adjustment");
			setCell(row,50,headingStyle,"AC Adjustment");
			
			// Write to the worksheet
			rowId++;
			LightDateField
				testDate = new LightDateField();
			// The date field is configured from the program-wide Params date settings, and its
			// text is what column 1 shows.
			testDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
			LightAmountField
				engineSize = new LightAmountField(),
				ecuXRef = new LightAmountField(),
				officialUrbanMPG = new LightAmountField(),
				officialExtraUrbanMPG = new LightAmountField(),
				officialCombinedMPG = new LightAmountField(),
				p1 = new LightAmountField(),
				p2 = new LightAmountField(),
				p3 = new LightAmountField(),
				p4 = new LightAmountField(),
				rSquared = new LightAmountField(),
				aggressiveDrivingPenalty = new LightAmountField(),
				congestionPenalty = new LightAmountField(),
				testedCombinedMPG = new LightAmountField(),
				adjustedUrbanMPG = new LightAmountField(),
				adjustedUrbanMPGElectricAC = new LightAmountField(),
				adjustedUrbanCO2 = new LightAmountField(),
				adjustedUrbanCO2AC = new LightAmountField(),
				adjustedExtraUrbanMPG = new LightAmountField(),
				adjustedExtraUrbanMPGElectricAC = new LightAmountField(),
				adjustedExtraUrbanCO2 = new LightAmountField(),
				adjustedExtraUrbanCO2AC = new LightAmountField(),
				adjustedCombinedMPG = new LightAmountField(),
				adjustedCombinedMPGElectricAC = new LightAmountField(),
				adjustedCombinedCO2 = new LightAmountField(),
				adjustedCombinedCO2AC = new LightAmountField(),
				urbanCrossCheck = new LightAmountField(),
				extraUrbanCrossCheck = new LightAmountField(),
				combinedCrossCheck = new LightAmountField(),
				combinedMPGVarianceToOfficial = new LightAmountField(),
				speedAdjustment = new LightAmountField(),
				accelerationAdjustment = new LightAmountField(),
				inclinationAdjustment = new LightAmountField(),
				electricityAdjustment = new LightAmountField(),
				acAdjustment = new LightAmountField();
			// The four patterns differ only in the number of decimals (zero to three). The other
			// constructor arguments are the same for all of them.
			AmountFieldFormat
				zeroDPFormat = new AmountFieldFormat("###,##0",'.',',','-',true,"",false,false),
				oneDPFormat = new AmountFieldFormat("###,##0.0",'.',',','-',true,"",false,false),
				twoDPFormat = new AmountFieldFormat("###,##0.00",'.',',','-',true,"",false,false),
				threeDPFormat = new AmountFieldFormat("###,##0.000",'.',',','-',true,"",false,false);
			// MPG figures use one decimal, CO2 and cross checks use none, engine size and ECU
			// cross-reference use two, and P1 to P4, R squared, the penalties and the adjustments
			// use three.
			engineSize.setAmountFormat(twoDPFormat);
			ecuXRef.setAmountFormat(twoDPFormat);
			officialUrbanMPG.setAmountFormat(oneDPFormat);
			officialExtraUrbanMPG.setAmountFormat(oneDPFormat);
			officialCombinedMPG.setAmountFormat(oneDPFormat);
			p1.setAmountFormat(threeDPFormat);
			p2.setAmountFormat(threeDPFormat);
			p3.setAmountFormat(threeDPFormat);
			p4.setAmountFormat(threeDPFormat);
			rSquared.setAmountFormat(threeDPFormat);
			aggressiveDrivingPenalty.setAmountFormat(threeDPFormat);
			congestionPenalty.setAmountFormat(threeDPFormat);
			testedCombinedMPG.setAmountFormat(oneDPFormat);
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
			urbanCrossCheck.setAmountFormat(zeroDPFormat);
			extraUrbanCrossCheck.setAmountFormat(zeroDPFormat);
			combinedCrossCheck.setAmountFormat(zeroDPFormat);
			combinedMPGVarianceToOfficial.setAmountFormat(oneDPFormat);
			speedAdjustment.setAmountFormat(threeDPFormat);
			accelerationAdjustment.setAmountFormat(threeDPFormat);
			inclinationAdjustment.setAmountFormat(threeDPFormat);
			electricityAdjustment.setAmountFormat(threeDPFormat);
			acAdjustment.setAmountFormat(threeDPFormat);
			// Declared once and reassigned on every row. Each value is read from the result set
			// before the row is built, so nothing carries over from one row to the next.
			String
				vrm,
				coreID,
				editionID,
				vehicleMake,
				vehicleModel,
				vehicleDerivative,
				measurementCO2,
				measurementCO,
				measurementNO2,
				measurementNO,
				measurementTHC,
				measurementParticulates,
				power,
				fuelType,
				bodyStyle,
				transmission,
				drivingSetting,
				status,
				query = " select tblTestSession.ID," +
					"\t     tblTestSession.TestDate," +
					"\t     tblTestSession.VRM," +
					"\t     tblTestSession.CoreID," +
					"\t     tblTestSession.EditionID," +
					"        tblVehicleMake.Description," +
					"        tblVehicleModel.Description," +
					"        tblTestSession.EngineSize," +
					"        tblVehicleDerivative.Description," +
					"        tblTestSession.EuroStage," +
					"        tblTestSession.MeasurementCO2," +
					"        tblTestSession.MeasurementCO," +
					"        tblTestSession.MeasurementNO2," +
					"        tblTestSession.MeasurementNO," +
					"        tblTestSession.MeasurementTHC," +
					"        tblTestSession.MeasurementParticulates," +
					"        tblTestSession.DrivenWheels," +
					"        tblTestSession.Power," +
					"        tblFuelType.Description," +
					"        tblBodyStyle.Description," +
					"        tblTestSession.NumDoors," +
					"        tblTestSession.NumGears," +
					"        tblTransmission.Description," +
					"        tblTestSession.DrivingSetting," +
					"        tblTestSession.ECUXRef," +
					"        tblTestSession.OfficialUrbanMPG," +
					"        tblTestSession.OfficialExtraUrbanMPG," +
					"        tblTestSession.OfficialCombinedMPG," +
					"        tblTestSession.Status," +
					"        tblTestSessionTrueMPG.P1," +
					"        tblTestSessionTrueMPG.P2," +
					"        tblTestSessionTrueMPG.P3," +
					"        tblTestSessionTrueMPG.P4," +
					"        tblTestSessionTrueMPG.RSquared," +
					"        tblTestSessionTrueMPG.AggressiveDrivingPenalty," +
					"        tblTestSessionTrueMPG.CongestionPenalty," +
					"        tblTestSessionTrueMPG.TestedCombinedMPG," +
					"        tblTestSessionTrueMPG.AdjustedUrbanMPG," +
					"        tblTestSessionTrueMPG.AdjustedUrbanMPGElectricAC," +
					"        tblTestSessionTrueMPG.AdjustedUrbanCO2," +
					"        tblTestSessionTrueMPG.AdjustedUrbanCO2AC," +
					"        tblTestSessionTrueMPG.AdjustedExtraUrbanMPG," +
					"        tblTestSessionTrueMPG.AdjustedExtraUrbanMPGElectricAC," +
					"        tblTestSessionTrueMPG.AdjustedExtraUrbanCO2," +
					"        tblTestSessionTrueMPG.AdjustedExtraUrbanCO2AC," +
					"        tblTestSessionTrueMPG.AdjustedCombinedMPG," +
					"        tblTestSessionTrueMPG.AdjustedCombinedMPGElectricAC," +
					"        tblTestSessionTrueMPG.AdjustedCombinedCO2," +
					"        tblTestSessionTrueMPG.AdjustedCombinedCO2AC," +
					"        tblTestSessionTrueMPG.UrbanCrossCheck," +
					"        tblTestSessionTrueMPG.ExtraUrbanCrossCheck," +
					"        tblTestSessionTrueMPG.CombinedCrossCheck," +
					"        tblTestSessionTrueMPG.CombinedMPGElectricACVarianceToOfficial," +
					"        tblTestSessionTrueMPG.SpeedAdjustment," +
					"        tblTestSessionTrueMPG.AccelerationAdjustment," +
					"        tblTestSessionTrueMPG.InclinationAdjustment," +
					"        tblTestSessionTrueMPG.ElectricityAdjustment," +
					"        tblTestSessionTrueMPG.ACAdjustment" +
					" from   ((((((tblTestSession" +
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
					"     tblTransmission.ID = tblTestSession.TransmissionID)" +
					" left join tblTestSessionTrueMPG on" +
					"     tblTestSessionTrueMPG.TestSessionID = tblTestSession.ID" +
					" where  tblTestSession.Status in (1,4)";
			// The select list order fixes the column indices used by the getters below. Inserting
			// a column shifts every later index.
			try {
				ResultSet resultSet = Params.db_statement.executeQuery(query);
				// rowId advances by one per record, so the last data row is 3 + numberOfRecords -
				// 1 when the two queries agree.
				while (resultSet.next()) {
					resultSet.getLong(1);
					testDate.setDate(resultSet.getDate(2));
					vrm = resultSet.getString(3);
					coreID = resultSet.getString(4);
					editionID = resultSet.getString(5);
					vehicleMake = resultSet.getString(6);
					vehicleModel = resultSet.getString(7);
					// JDBC getFloat and getInt return 0 for SQL NULL. That matters because the
					// left joins leave the TrueMPG columns NULL for a session that has no TrueMPG
					// row.
					engineSize.setAmount(resultSet.getFloat(8));
					vehicleDerivative = resultSet.getString(9);
					// Euro stage, driven wheels, doors and gears are kept as ints, so they become
					// numeric cells rather than formatted text.
					int euroStage = resultSet.getInt(10);
					measurementCO2 = resultSet.getString(11);
					measurementCO = resultSet.getString(12);
					measurementNO2 = resultSet.getString(13);
					measurementNO = resultSet.getString(14);
					measurementTHC = resultSet.getString(15);
					measurementParticulates = resultSet.getString(16);
					int drivenWheels = resultSet.getInt(17);
					power = resultSet.getString(18);
					fuelType = resultSet.getString(19);
					bodyStyle = resultSet.getString(20);
					int numDoors = resultSet.getInt(21);
					int numGears = resultSet.getInt(22);
					transmission = resultSet.getString(23);
					drivingSetting = resultSet.getString(24);
					ecuXRef.setAmount(resultSet.getFloat(25));
					officialUrbanMPG.setAmount(resultSet.getFloat(26));
					officialExtraUrbanMPG.setAmount(resultSet.getFloat(27));
					officialCombinedMPG.setAmount(resultSet.getFloat(28));
					int statusID = resultSet.getInt(29);
					p1.setAmount(resultSet.getFloat(30));
					p2.setAmount(resultSet.getFloat(31));
					p3.setAmount(resultSet.getFloat(32));
					p4.setAmount(resultSet.getFloat(33));
					rSquared.setAmount(resultSet.getFloat(34));
					aggressiveDrivingPenalty.setAmount(resultSet.getFloat(35));
					congestionPenalty.setAmount(resultSet.getFloat(36));
					testedCombinedMPG.setAmount(resultSet.getFloat(37));
					adjustedUrbanMPG.setAmount(resultSet.getFloat(38));
					adjustedUrbanMPGElectricAC.setAmount(resultSet.getFloat(39));
					adjustedUrbanCO2.setAmount(resultSet.getFloat(40));
					adjustedUrbanCO2AC.setAmount(resultSet.getFloat(41));
					adjustedExtraUrbanMPG.setAmount(resultSet.getFloat(42));
					adjustedExtraUrbanMPGElectricAC.setAmount(resultSet.getFloat(43));
					adjustedExtraUrbanCO2.setAmount(resultSet.getFloat(44));
					adjustedExtraUrbanCO2AC.setAmount(resultSet.getFloat(45));
					adjustedCombinedMPG.setAmount(resultSet.getFloat(46));
					adjustedCombinedMPGElectricAC.setAmount(resultSet.getFloat(47));
					adjustedCombinedCO2.setAmount(resultSet.getFloat(48));
					adjustedCombinedCO2AC.setAmount(resultSet.getFloat(49));
					urbanCrossCheck.setAmount(resultSet.getFloat(50));
					extraUrbanCrossCheck.setAmount(resultSet.getFloat(51));
					combinedCrossCheck.setAmount(resultSet.getFloat(52));
					combinedMPGVarianceToOfficial.setAmount(resultSet.getFloat(53));
					speedAdjustment.setAmount(resultSet.getFloat(54));
					accelerationAdjustment.setAmount(resultSet.getFloat(55));
					inclinationAdjustment.setAmount(resultSet.getFloat(56));
					electricityAdjustment.setAmount(resultSet.getFloat(57));
					acAdjustment.setAmount(resultSet.getFloat(58));
					
					// Each trim is guarded, because getString returns null for SQL NULL.
					if (vrm != null) {vrm = vrm.trim();}
					if (coreID != null) {coreID = coreID.trim();}
					if (editionID != null) {editionID = editionID.trim();}
					if (drivingSetting != null)  {drivingSetting = drivingSetting.trim();}
					// The integer status indexes TestSession.sessionStatus. The where clause
					// limits it to 1 or 4.
					status = TestSession.sessionStatus[statusID];
					combinedMPGVarianceToOfficial.setAmount(combinedMPGVarianceToOfficial.getAmount()*100);
					row = workSheet.createRow(rowId);
					setCell( row, 0,normalCenterStyle,status);
					setCell( row, 1,normalCenterStyle,testDate.getText());
					setCell( row, 2,normalCenterStyle,vrm);
					setCell( row, 3,normalCenterStyle,coreID);
					setCell( row, 4,normalCenterStyle,editionID);
					// Free-text descriptions (make, model, derivative, fuel, body style,
					// transmission, driving setting) use the wrapping style so long values stay
					// inside fixed column widths.
					setCell( row, 5,wrapStyle,vehicleMake);
					setCell( row, 6,wrapStyle,vehicleModel);
					setCell( row, 7,normalCenterStyle,engineSize.getText());
					setCell( row, 8,wrapStyle,vehicleDerivative);
					// Goes through the float overload of setCell, so the cell is stored as a
					// number.
					setCell( row, 9,normalCenterStyle,euroStage);
					setCell( row,10,normalCenterStyle,measurementCO2);
					setCell( row,11,normalCenterStyle,measurementCO);
					setCell( row,12,normalCenterStyle,measurementNO2);
					setCell( row,13,normalCenterStyle,measurementNO);
					setCell( row,14,normalCenterStyle,measurementTHC);
					setCell( row,15,normalCenterStyle,measurementParticulates);
					setCell( row,16,normalCenterStyle,drivenWheels);
					setCell( row,17,normalCenterStyle,power);
					setCell( row,18,wrapStyle,fuelType);
					setCell( row,19,wrapStyle,bodyStyle);
					setCell( row,20,normalCenterStyle,numDoors);
					setCell( row,21,normalCenterStyle,numGears);
					setCell( row,22,wrapStyle,transmission);
					setCell( row,23,wrapStyle,drivingSetting);
					// Amount columns hold the formatted text from each LightAmountField,
					// right-aligned so the decimals line up in a column.
					setCell( row,24,normalRightStyle,ecuXRef.getText());
					setCell( row,25,normalRightStyle,officialUrbanMPG.getText());
					setCell( row,26,normalRightStyle,officialExtraUrbanMPG.getText());
					setCell( row,27,normalRightStyle,officialCombinedMPG.getText());
					setCell( row,28,normalRightStyle,p1.getText());
					setCell( row,29,normalRightStyle,p2.getText());
					setCell( row,30,normalRightStyle,p3.getText());
					setCell( row,31,normalRightStyle,p4.getText());
					setCell( row,32,normalRightStyle,rSquared.getText());
					setCell( row,33,normalRightStyle,aggressiveDrivingPenalty.getText());
					setCell( row,34,normalRightStyle,congestionPenalty.getText());
					// Use the electric/AC adjusted figure unless it is missing and the plain adjusted figure is present
					if (adjustedUrbanMPGElectricAC.getAmount() != 0.0 || adjustedUrbanMPG.getAmount() == 0.0) {
						setCell( row,35,normalRightStyle,adjustedUrbanMPGElectricAC.getText());
					}
					else {
						setCell( row,35,normalRightStyle,adjustedUrbanMPG.getText());
					}
					// The same rule applies to CO2 and to the other bands. For example, with a
					// CO2AC value of 0 and a plain CO2 value of 168, the cell shows 168. With both
					// at 0 it shows the CO2AC text of zero, and with a CO2AC value of 175 it shows
					// 175 whatever the plain value is.
					if (adjustedUrbanCO2AC.getAmount() != 0.0 || adjustedUrbanCO2.getAmount() == 0.0) {
						setCell( row,36,normalRightStyle,adjustedUrbanCO2AC.getText());
					}
					else {
						setCell( row,36,normalRightStyle,adjustedUrbanCO2.getText());
					}
					if (adjustedExtraUrbanMPGElectricAC.getAmount() != 0.0 || adjustedExtraUrbanMPG.getAmount() == 0.0) {
						setCell( row,37,normalRightStyle,adjustedExtraUrbanMPGElectricAC.getText());
					}
					else {
						setCell( row,37,normalRightStyle,adjustedExtraUrbanMPG.getText());
					}
					if (adjustedExtraUrbanCO2AC.getAmount() != 0.0 || adjustedExtraUrbanCO2.getAmount() == 0.0) {
						setCell( row,38,normalRightStyle,adjustedExtraUrbanCO2AC.getText());
					}
					else {
						setCell( row,38,normalRightStyle,adjustedExtraUrbanCO2.getText());
					}
					if (adjustedCombinedMPGElectricAC.getAmount() != 0.0 || adjustedCombinedMPG.getAmount() == 0.0) {
						setCell( row,39,normalRightStyle,adjustedCombinedMPGElectricAC.getText());
					}
					else {
						setCell( row,39,normalRightStyle,adjustedCombinedMPG.getText());
					}
					if (adjustedCombinedCO2AC.getAmount() != 0.0 || adjustedCombinedCO2.getAmount() == 0.0) {
						setCell( row,40,normalRightStyle,adjustedCombinedCO2AC.getText());
					}
					else {
						setCell( row,40,normalRightStyle,adjustedCombinedCO2.getText());
					}
					setCell( row,41,normalRightStyle,urbanCrossCheck.getText());
					setCell( row,42,normalRightStyle,extraUrbanCrossCheck.getText());
					setCell( row,43,normalRightStyle,combinedCrossCheck.getText());
					// Stores a numeric fraction that percentStyle displays. For example, an
					// adjusted combined MPG of 45.0 against an official 50.0 gives 45/50 - 1 =
					// -0.1, which shows as -10%. The adjusted figure used here is always the plain
					// one, not the electric/AC one.
					setCell( row,44,percentStyle,(float)(adjustedCombinedMPG.getAmount()/officialCombinedMPG.getAmount())-1);
					// The same ratio as column 44, but measured against the ECU cross-reference
					// value from column 24.
					setCell( row,45,percentStyle,(float)(adjustedCombinedMPG.getAmount()/ecuXRef.getAmount())-1);
					setCell( row,46,normalRightStyle,speedAdjustment.getText());
					setCell( row,47,normalRightStyle,accelerationAdjustment.getText());
					setCell( row,48,normalRightStyle,inclinationAdjustment.getText());
					setCell( row,49,normalRightStyle,electricityAdjustment.getText());
					setCell( row,50,normalRightStyle,acAdjustment.getText());
					rowId++;
					
				}
				resultSet.close();
			}
			catch (SQLException ex) {
				throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());
			}
			// POI widths are in 1/256ths of a character, so 2048 is 8 characters, 2560 is 10,
			// 96*32 is 12, 96*40 is 15 and 5120 is 20.
			workSheet.setColumnWidth( 0,2560);
			workSheet.setColumnWidth( 1,96*40);
			workSheet.setColumnWidth( 2,96*32);
			workSheet.setColumnWidth( 3,96*40);
			workSheet.setColumnWidth( 4,96*40);
			workSheet.setColumnWidth( 5,5120);
			workSheet.setColumnWidth( 6,5120);
			workSheet.setColumnWidth( 7,2560);
			workSheet.setColumnWidth( 8,5120);
			workSheet.setColumnWidth( 9,2560);
			workSheet.setColumnWidth(10,2560);
			workSheet.setColumnWidth(11,2560);
			workSheet.setColumnWidth(12,2560);
			workSheet.setColumnWidth(13,2560);
			workSheet.setColumnWidth(14,2560);
			workSheet.setColumnWidth(15,96*32);
			workSheet.setColumnWidth(16,2560);
			workSheet.setColumnWidth(17,2560);
			workSheet.setColumnWidth(18,96*32);
			workSheet.setColumnWidth(19,96*40);
			workSheet.setColumnWidth(20,2048);
			workSheet.setColumnWidth(21,2048);
			workSheet.setColumnWidth(22,96*40);
			workSheet.setColumnWidth(23,96*40);
			workSheet.setColumnWidth(24,96*32);
			workSheet.setColumnWidth(25,96*40);
			workSheet.setColumnWidth(26,96*40);
			workSheet.setColumnWidth(27,96*40);
			workSheet.setColumnWidth(28,2560);
			workSheet.setColumnWidth(29,2560);
			workSheet.setColumnWidth(30,2560);
			workSheet.setColumnWidth(31,2560);
			workSheet.setColumnWidth(32,96*40);
			workSheet.setColumnWidth(33,96*40);
			workSheet.setColumnWidth(34,96*40);
			workSheet.setColumnWidth(35,96*40);
			workSheet.setColumnWidth(36,96*40);
			workSheet.setColumnWidth(37,96*40);
			workSheet.setColumnWidth(38,96*40);
			workSheet.setColumnWidth(39,96*40);
			workSheet.setColumnWidth(40,96*40);
			workSheet.setColumnWidth(41,96*40);
			workSheet.setColumnWidth(42,96*40);
			workSheet.setColumnWidth(43,96*40);
			workSheet.setColumnWidth(44,96*32);
			workSheet.setColumnWidth(45,96*32);
			workSheet.setColumnWidth(46,96*32);
			workSheet.setColumnWidth(47,96*32);
			workSheet.setColumnWidth(48,96*32);
			workSheet.setColumnWidth(49,96*32);
			workSheet.setColumnWidth(50,96*32);
			// The year comes from Params.getCurrentDate, the same source used for the file name,
			// and is appended to the left footer text.
			int currentYear = Params.getCurrentDate().get(Calendar.YEAR);
			workSheet.getFooter().font("Tahoma","Bold");
			workSheet.getFooter().fontSize((short)10);
			workSheet.getFooter().setLeft("Copyright Sample Testing Co "+currentYear);
			// page() and numPages() return Excel header/footer field codes, which Excel replaces
			// with the current page and the page count when the sheet is printed.
			workSheet.getFooter().setRight("Page "+workSheet.getFooter().page()+" of "+workSheet.getFooter().numPages());
			// Freezes the first three rows (title, blank row and heading) so they stay visible
			// while scrolling through the data.
			workSheet.createFreezePane(0,3);
			workSheet.setDisplayGridlines(false);
			workSheet.setAutobreaks(true);
			workSheet.setFitToPage(false);
			// Asks for landscape pages that are 2 pages wide and up to 200 pages tall.
			workSheet.getPrintSetup().setFitWidth((short)2);
			workSheet.getPrintSetup().setFitHeight((short)200);
			workSheet.getPrintSetup().setLandscape(true);
			workSheet.getPrintSetup().setPaperSize((short)9); // A4
			// The whole in-memory workbook is serialised in one write, and the stream is then
			// closed so the file is complete before anything opens it.
			FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
			workBook.write(fileOut);
			fileOut.close();
			// This is the only place the cancel flag is read. A cancelled export still leaves the
			// written file in the temp directory, but it is not opened.
			if (keepRunning) {
				exportComplete();
			}
		}
	}
}
