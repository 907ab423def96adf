/*
 * Exports every test session row, joined to its lookup descriptions, into an .xls workbook in a
 * temporary file while a modal dialog shows progress, then opens that file with the desktop's
 * default application. The constructor builds and shows the dialog, and the dialog's windowOpened
 * handler starts WriteFileThread. The worker first counts the rows (init), then writes the title,
 * headings, one sheet row per record, column widths, footer and print settings (createFile), and
 * finally disposes the dialog. It shares numberOfRecords, recordCount and exportFile with the
 * outer class. Closing the dialog clears the worker's keepRunning flag, and worker errors reach
 * the user through threadException on the event thread.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.LightNumberField;
import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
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
 * Constructing an instance runs the whole export; nothing else needs to be called from outside.
 */
public class ExportTestSessionDetailsToExcel
{
	/**
	 * Row total from the count query in init, used as the divisor in setProgress; init throws when
	 * it is zero, so the data loop never divides by zero.
	 */
	private int numberOfRecords = 0;
	/**
	 * Rows written and counted so far; the loop increments it after each row unless a cancel is
	 * seen first.
	 */
	private int recordCount = 0;

	private EscapeDialog            dialog;
	private JProgressBar            progressBar;
	private JLabel                  progressLabel;
	/**
	 * Temporary .xls created in createFile, recorded in Params.tempFiles and opened by
	 * exportComplete.
	 */
	private File                    exportFile = null;
	/**
	 * Stays null until windowOpened starts the worker, which is why both close handlers check for
	 * null before cancelling.
	 */
	private WriteFileThread         writeFileThread = null;

	
	/**
	 * Because the dialog is modal, setVisible(true) at the end of createDialog blocks, so this
	 * constructor returns only after the dialog is disposed by the worker or closed by the user.
	 */
	public ExportTestSessionDetailsToExcel()
	{
		createDialog();
	}

	private void createDialog()
	{
		// The true argument makes the dialog modal; that is what makes setVisible(true) block
		// until the dialog goes away.
		dialog = new EscapeDialog(Params.frame,"Export Test Session Details To Excel",true) ;
		// The worker is started from windowOpened rather than before setVisible, because
		// setVisible blocks and would not return until the dialog closed.
		dialog.addWindowListener(new WindowAdapter(){
			public void windowOpened(WindowEvent ev)
			{
				try
				{
					startExport();
				}
				catch(Exception ex)
				{
					// Only thread creation and start run in this try block; failures inside the
					// worker are reported separately through threadException.
					JOptionPane.showMessageDialog(dialog, ex.getMessage(),
						"Error", JOptionPane.ERROR_MESSAGE);	
				}
			}

			// Cancelling only clears a flag, so the loop stops after the row in progress; the file
			// is still written but not opened.
			public void windowClosing(WindowEvent ev)
			{
				if (writeFileThread != null)
					writeFileThread.cancel();
			}
			
			
			// A second cancel after windowClosing is harmless because cancel just sets the same
			// flag again; the worker's own dispose also lands here once the export is finished.
			public void windowClosed(WindowEvent ev)
			{
				if (writeFileThread != null)
					writeFileThread.cancel();
			}
		});

		// The 0 to 100 range matches the whole-number percentage computed in setProgress.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		progressBar.setPreferredSize(new Dimension(450,25));
		progressBar.setStringPainted(true);
		// A single space rather than empty text gives the label a text height when pack sizes the
		// dialog.
		progressLabel = new JLabel(" ");
		progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
		progressLabel.setForeground(Color.black);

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

		dialog.getContentPane().add(detailBox,BorderLayout.CENTER);

		dialog.pack();
		// Centres the dialog on screen, first limiting its size to the screen; for example a
		// 480x100 dialog on a 1024x768 screen is placed at (272, 334).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = dialog.getSize();
		// A dialog taller than the screen is treated as half the screen height for positioning
		// only; the dialog size itself is not changed.
		if (dialogSize.height > screenSize.height)
			dialogSize.height = screenSize.height/2;
		if (dialogSize.width > screenSize.width)
			dialogSize.width = screenSize.width;
		dialog.setLocation((screenSize.width-dialogSize.width)/2,
			(screenSize.height-dialogSize.height)/2);

		// Blocks here until the dialog is disposed, since the dialog is modal.
		dialog.setVisible(true);
	}

	private void startExport() throws Exception
	{
		// A new worker is created each time windowOpened fires.
		writeFileThread = new WriteFileThread();
		writeFileThread.start();
	}

	/**
	 * Called from the worker after each row. For example, 37 of 120 records gives 37/120*100 =
	 * 30.83, which rounds to 31 and shows "31%". Counts in the label use the default locale's
	 * grouping, such as 1,234 in an English locale.
	 */
	private void setProgress()
	{
		Double progressPct = new Double(Math.round((double)recordCount/(double)numberOfRecords*100));
		int progress=progressPct.intValue();
		progressBar.setValue(progress);
		progressBar.setString(progress + "%");

		NumberFormat numberFormat = NumberFormat.getInstance();
		progressLabel.setText("    " + numberFormat.format(recordCount) + " records exported [out of " +
			numberFormat.format(numberOfRecords) + "]");
	}


	/**
	 * Reached only when the worker finishes without being cancelled; a failure to launch the file
	 * is shown as an error message over Params.frame.
	 */
	private void exportComplete()
	{
		try
		{
			Desktop.open(exportFile);
		}
		catch(Exception ex)
		{
			JOptionPane.showMessageDialog(Params.frame, ex.getMessage(),
				"Error", JOptionPane.ERROR_MESSAGE);	
		}
	}

	/**
	 * Moves the error message onto the event dispatch thread with invokeLater before showing it.
	 * On this path the worker does not dispose the progress dialog, so the dialog stays up until
	 * the user closes it.
	 */
	public void threadException(final String exceptionMessage, final String exceptionTitle)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				JOptionPane.showMessageDialog(Params.frame, exceptionMessage,
					exceptionTitle, JOptionPane.ERROR_MESSAGE);	
			}
		});
	}

	/**
	 * Does all database reading and workbook building off the event thread; its fields hold the
	 * workbook plus the fonts and styles shared by every cell it writes.
	 */
	class WriteFileThread extends Thread
	{
		/**
		 * Set to false by cancel from the dialog's close handlers and read by the data loop after
		 * each row and again before the file is opened.
		 */
		private boolean         keepRunning = true;
		private HSSFWorkbook    workBook = null;
		private HSSFSheet       workSheet = null;
		/**
		 * Reused for each sheet row as it is created: title, headings, then every data row.
		 */
		private HSSFRow         row = null;
		/**
		 * Fonts must exist before setCellStyles runs, because each style takes one of them.
		 */
		private HSSFFont        titleFont = null;
		private HSSFFont        headingFont = null;
		private HSSFFont        normalFont = null;
		private HSSFCellStyle   titleStyle = null;
		private HSSFCellStyle   headingStyle = null;
		private HSSFCellStyle   wrapStyle = null;
		private HSSFCellStyle   normalCenterStyle = null;
		private HSSFCellStyle   normalRightStyle = null;

		/**
		 * Order matters: init throws on a failed or empty count before any temp file is created,
		 * and the dialog is disposed only after createFile has finished.
		 */
		public void run()
		{
			try
			{
				init();
				createFile();
				dialog.dispose();				
			}
			catch(Exception ex)
			{
				threadException(ex.getMessage(), "Error");
			}								
		}

		public void cancel()
		{
			keepRunning = false;
		}

		/**
		 * Text overload; stores the value as rich text and applies the given style to the new
		 * cell.
		 */
		private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, String value)
		{
			HSSFCell cell = row.createCell(column);
			cell.setCellValue(new HSSFRichTextString(value));
			cell.setCellStyle(style);
			
			return cell;
		}

		/**
		 * Integer overload; the value is stored as a number, so columns such as mileage and
		 * weights stay numeric in the sheet.
		 */
		private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, int value)
		{
			HSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			
			return cell;
		}

		/**
		 * Formats the float through a LightAmountField with the application's amount format and
		 * the given decimal places, then stores the resulting text, so these cells hold strings
		 * rather than numbers.
		 */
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

		/**
		 * Boolean overload, used for the six measurement flags so they appear as TRUE or FALSE
		 * cells.
		 */
		private HSSFCell setCell(HSSFRow row, int column, HSSFCellStyle style, boolean value)
		{
			HSSFCell cell = row.createCell(column);
			cell.setCellValue(value);
			cell.setCellStyle(style);
			
			return cell;
		}

		/**
		 * Stores a formula instead of a value, with the same style handling as the other setters.
		 */
		private HSSFCell setCellFormula(HSSFRow row, int column, HSSFCellStyle style, String formula)
		{
			HSSFCell cell = row.createCell(column);
			cell.setCellFormula(formula);
			cell.setCellStyle(style);
			
			return cell;
		}

		/**
		 * All five styles draw a thin border on every side; they differ in font, wrapping and
		 * alignment. Title, heading and wrap styles wrap text, heading and normalCenter centre it,
		 * and normalRight right-aligns it.
		 */
		private void setCellStyles()
		{
			titleStyle = workBook.createCellStyle();
			titleStyle.setFont(titleFont);
			titleStyle.setWrapText(true);
			titleStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			titleStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			titleStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			titleStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

			headingStyle = workBook.createCellStyle();
			headingStyle.setFont(headingFont);
			headingStyle.setWrapText(true);
			headingStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			headingStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			headingStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			headingStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
			headingStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

			wrapStyle = workBook.createCellStyle();
			wrapStyle.setFont(normalFont);
			wrapStyle.setWrapText(true);
			wrapStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
			wrapStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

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
		}

		/**
		 * The count uses the same joins as the export query in createFile, so numberOfRecords
		 * equals the number of rows the data loop reads, which keeps the progress bar accurate.
		 */
		private void init() throws Exception
		{
			String query =
				" select count(*) from " +
				"  (((((((tblTestSession left join tblVehicleMake on "  +
				"     tblVehicleMake.ID = tblTestSession.VehicleMakeID) left join tblVehicleModel on "  +
				"     tblVehicleModel.ID = tblTestSession.VehicleModelID) left join tblVehicleDerivative on "  +
				"     tblVehicleDerivative.ID = tblTestSession.VehicleDerivativeID) left join tblFuelType on "  +
				"     tblFuelType.ID = tblTestSession.FuelTypeID) left join tblBodyStyle on "  +
				"     tblBodyStyle.ID = tblTestSession.BodyStyleID) left join tblTransmission on "  +
				"     tblTransmission.ID = tblTestSession.TransmissionID) left join tblTyreMake on "  +
				"     tblTyreMake.ID = tblTestSession.TyreMakeID) left join tblTyreModel on "  +
				"     tblTyreModel.ID = tblTestSession.TyreModelID";     
			
			try
			{
				// Uses the shared Params.db_statement; the result set is closed here before
				// createFile runs its own query on the same statement.
				ResultSet resultSet = Params.db_statement.executeQuery(query);

				if (resultSet.next())
					numberOfRecords = resultSet.getInt(1);
	
				resultSet.close();
			}
			catch(SQLException ex)
			{
				// The SQL state and vendor error code are added to the message text because run
				// shows only the exception's message.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// An empty table ends the export here with "No records found", shown through
			// threadException; no file is created.
			if (numberOfRecords == 0)
				throw new Exception("No records found");
		}

		/**
		 * Builds the whole workbook in memory, filling it row by row from the query, and writes it
		 * to disk in one step at the end.
		 */
		private void createFile() throws Exception
		{
			int rowId = 0;
			int status, euroStage, drivenWheels, numDoors, numGears, startMileage, endMileage, officialKerbWeight,
				actualWeightEmpty, preTestWeight, postTestWeight, flowMeterSize, tyreWidth, tyreAspectRatio,
				tyreRimDiameter;
			float engineSize, batterySize, ecuXRef, officialUrbanMPG, officialExtraUrbanMPG, officialCombinedMPG,
				ambientTemperature, humidity, ambientPressure;
			String vrm, vin, coreID, editionID, vehicleMake, vehicleModel, vehicleModelYear, power, vehicleDerivative,
				fuelType, bodyStyle, transmission, drivingSetting, tyreMake, tyreModel, testDrivers, measurementCO2Str,
				measurementCOStr, measurementNO2Str, measurementNOStr, measurementTHCStr, measurementParticulatesStr;
			boolean measurementCO2, measurementCO, measurementNO2, measurementNO, measurementTHC, measurementParticulates;

			// Creates a uniquely named file with the TrueMPG prefix and .xls suffix in the system
			// temporary directory.
			exportFile = File.createTempFile("TrueMPG",".xls");
			Params.tempFiles.addElement(exportFile);
			workBook = new HSSFWorkbook();
			workSheet = workBook.createSheet();

			titleFont = workBook.createFont();
			titleFont.setFontName("Tahoma");
			titleFont.setFontHeightInPoints((short)10);
			titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

			headingFont = workBook.createFont();
			headingFont.setFontName("Tahoma");
			headingFont.setFontHeightInPoints((short)8);
			headingFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

			normalFont = workBook.createFont();
			normalFont.setFontName("Tahoma");
			normalFont.setFontHeightInPoints((short)8);

			// Must follow the three font definitions above, since every style references one of
			// them.
			setCellStyles();

			// Title
         row = workSheet.createRow(rowId);
         // Row 0 is merged across columns 0 to 3; the three empty cells are still given titleStyle
         // so the border covers the whole merged area.
         workSheet.addMergedRegion(new Region(rowId,(short)0,rowId,(short)3));
         setCell(row,0,titleStyle,"Test Session Details");
         setCell(row,1,titleStyle,"");
         setCell(row,2,titleStyle,"");
         setCell(row,3,titleStyle,"");

			// Row 1 is left empty, headings go on row 2, and data starts on row 3.
			rowId ++;
			// Allow for blank row
			rowId ++;

         // Headings
         row = workSheet.createRow(rowId);
			// The 47 headings run from column 0 to column 46; each must stay in step with the
			// setCell column used for that field in the data loop below.
			setCell(row,0,headingStyle,"Date of Test");
			setCell(row,1,headingStyle,"Status");
			setCell(row,2,headingStyle,"VRM");
			setCell(row,3,headingStyle,"VIN");
			setCell(row,4,headingStyle,"Core ID");
			setCell(row,5,headingStyle,"Edition ID");
			setCell(row,6,headingStyle,"Vehicle Make");
			setCell(row,7,headingStyle,"Vehicle Model");
			setCell(row,8,headingStyle,"Model Year");
			setCell(row,9,headingStyle,"Euro Stage");
			setCell(row,10,headingStyle,"Engine Size");
			setCell(row,11,headingStyle,"Vehicle Derivative");
			setCell(row,12,headingStyle,"Driven Wheels");
			setCell(row,13,headingStyle,"Power");
			setCell(row,14,headingStyle,"Fuel Type");
			setCell(row,15,headingStyle,"Body Style");
			setCell(row,16,headingStyle,"Num Doors");
			setCell(row,17,headingStyle,"Num Gears");
			setCell(row,18,headingStyle,"Transmission");
			setCell(row,19,headingStyle,"Battery Size (kWh)");
			setCell(row,20,headingStyle,"ECU X-ref");
			setCell(row,21,headingStyle,"Official Urban MPG");
			setCell(row,22,headingStyle,"Official Extra-Urban MPG");
			setCell(row,23,headingStyle,"Official Combined MPG");
			setCell(row,24,headingStyle,"Start Mileage");
			setCell(row,25,headingStyle,"End Mileage");
			setCell(row,26,headingStyle,"Driving Setting");
			setCell(row,27,headingStyle,"Official Kerb Weight (Kg)");
			setCell(row,28,headingStyle,"Actual Weight Empty (Kg)");
			setCell(row,29,headingStyle,"Pre-Test Weight (Kg)");
			setCell(row,30,headingStyle,"Post-Test Weight (Kg)");
			setCell(row,31,headingStyle,"Flow Meter Size (mm)");
			setCell(row,32,headingStyle,"Ambient Temp (deg C)");
			setCell(row,33,headingStyle,"Relative Humidity (%)");
			setCell(row,34,headingStyle,"Ambient Pressure (mbar)");
			setCell(row,35,headingStyle,"Tye Make");
			setCell(row,36,headingStyle,"Tye Model");
			setCell(row,37,headingStyle,"Tye Width");
			setCell(row,38,headingStyle,"Tye Aspect Ratio");
			setCell(row,39,headingStyle,"Tye Rim Diameter");
			setCell(row,40,headingStyle,"Test Drivers");
			setCell(row,41,headingStyle,"CO2");
			setCell(row,42,headingStyle,"CO");
			setCell(row,43,headingStyle,"NO2");
			setCell(row,44,headingStyle,"NO");
			setCell(row,45,headingStyle,"THC");
			setCell(row,46,headingStyle,"Particulates");

			rowId ++;

			LightNumberField numberField = new LightNumberField();
			LightAmountField miles = new LightAmountField();
			LightAmountField mph = new LightAmountField();
			LightAmountField fuelConsumed = new LightAmountField();
			LightAmountField mpg = new LightAmountField();
			LightAmountField co2 = new LightAmountField();
			LightNumberField stageField = new LightNumberField();
			LightNumberField thresholdField = new LightNumberField();
			LightAmountField startCharge = new LightAmountField();
			LightAmountField endCharge = new LightAmountField();
			AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0",'.',',','-',
				true,"",false,false);
			AmountFieldFormat threeDPFormat = new AmountFieldFormat("###,##0.000",'.',',','-',
				true,"",false,false);
			miles.setAmountFormat(threeDPFormat);
			mph.setAmountFormat(oneDPFormat);
			fuelConsumed.setAmountFormat(threeDPFormat);
			mpg.setAmountFormat(oneDPFormat);
			co2.setAmountFormat(oneDPFormat);
			startCharge.setAmountFormat(oneDPFormat);
			endCharge.setAmountFormat(oneDPFormat);

			// Configured with the application's date settings so column 0 shows dates in the same
			// form as the rest of the program.
			LightDateField testDate = new LightDateField();
			testDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);

			// Selects 47 columns with the same left joins as the count query, so every test
			// session appears once per join match even when a lookup ID has no description; rows
			// come out in ascending TestDate order.
			String query =
				" select tblTestSession.TestDate, " +
				"       tblTestSession.Status, " +
				"       tblTestSession.VRM, " +
				"       tblTestSession.VIN, " +
				"       tblTestSession.CoreID, " +
				"       tblTestSession.EditionID, " +
				"       tblVehicleMake.Description, " +
				"       tblVehicleModel.Description, " +
				"       tblTestSession.VehicleModelYear, " +
				"       tblTestSession.EuroStage, " +
				"       tblTestSession.EngineSize, " +
				"       tblVehicleDerivative.Description, " +
				"       tblTestSession.DrivenWheels, " +
				"       tblTestSession.Power, " +
				"       tblFuelType.Description, " +
				"       tblBodyStyle.Description, " +
				"       tblTestSession.NumDoors, " +
				"       tblTestSession.NumGears, " +
				"       tblTransmission.Description, " +
				"       tblTestSession.BatterySize, " +
				"       tblTestSession.ECUXRef, " +
				"       tblTestSession.OfficialUrbanMPG, " +
				"       tblTestSession.OfficialExtraUrbanMPG, " +
				"       tblTestSession.OfficialCombinedMPG, " +
				"       tblTestSession.StartMileage, " +
				"       tblTestSession.EndMileage, " +
				"       tblTestSession.DrivingSetting, " +
				"       tblTestSession.OfficialKerbWeight, " +
				"       tblTestSession.ActualWeightEmpty, " +
				"       tblTestSession.PreTestWeight, " +
				"       tblTestSession.PostTestWeight, " +
				"       tblTestSession.FlowMeterSize, " +
				"       tblTestSession.AmbientTemperature, " +
				"       tblTestSession.Humidity, " +
				"       tblTestSession.AmbientPressure, " +
				"       tblTyreMake.Description, " +
				"       tblTyreModel.Description, " +
				"       tblTestSession.TyreWidth, " +
				"       tblTestSession.TyreAspectRatio, " +
				"       tblTestSession.TyreRimDiameter, " +
				"       tblTestSession.TestDrivers, " +
				"       tblTestSession.MeasurementCO2, " +
				"       tblTestSession.MeasurementCO, " +
				"       tblTestSession.MeasurementNO2, " +
				"       tblTestSession.MeasurementNO, " +
				"       tblTestSession.MeasurementTHC, " +
				"       tblTestSession.MeasurementParticulates from " +
				"  (((((((tblTestSession left join tblVehicleMake on "  +
				"     tblVehicleMake.ID = tblTestSession.VehicleMakeID) left join tblVehicleModel on "  +
				"     tblVehicleModel.ID = tblTestSession.VehicleModelID) left join tblVehicleDerivative on "  +
				"     tblVehicleDerivative.ID = tblTestSession.VehicleDerivativeID) left join tblFuelType on "  +
				"     tblFuelType.ID = tblTestSession.FuelTypeID) left join tblBodyStyle on "  +
				"     tblBodyStyle.ID = tblTestSession.BodyStyleID) left join tblTransmission on "  +
				"     tblTransmission.ID = tblTestSession.TransmissionID) left join tblTyreMake on "  +
				"     tblTyreMake.ID = tblTestSession.TyreMakeID) left join tblTyreModel on "  +
				"     tblTyreModel.ID = tblTestSession.TyreModelID order by tblTestSession.TestDate";     
			
			try
			{
				ResultSet resultSet = Params.db_statement.executeQuery(query);
	
				while(resultSet.next()) 
				{ 
					// Each result column index is one more than the sheet column it fills, for
					// example index 2 (Status) goes to column 1.
					testDate.setDate(resultSet.getDate(1));
					// JDBC getInt and getFloat return 0 for SQL NULL, so missing numeric values
					// appear as 0 in the sheet rather than as blank cells.
					status = resultSet.getInt(2);
					vrm = resultSet.getString(3);
					vin = resultSet.getString(4);
					coreID = resultSet.getString(5);
					editionID = resultSet.getString(6);
					vehicleMake = resultSet.getString(7);
					vehicleModel = resultSet.getString(8);
					vehicleModelYear = resultSet.getString(9);
					euroStage = resultSet.getInt(10);
					engineSize = resultSet.getFloat(11);
					vehicleDerivative = resultSet.getString(12);
					drivenWheels = resultSet.getInt(13);
					power = resultSet.getString(14);
					fuelType = resultSet.getString(15);
					bodyStyle = resultSet.getString(16);
					numDoors = resultSet.getInt(17);
					numGears = resultSet.getInt(18);
					transmission = resultSet.getString(19);
					batterySize = resultSet.getFloat(20);
					ecuXRef = resultSet.getFloat(21);
					officialUrbanMPG = resultSet.getFloat(22);
					officialExtraUrbanMPG = resultSet.getFloat(23);
					officialCombinedMPG = resultSet.getFloat(24);
					startMileage = resultSet.getInt(25);
					endMileage = resultSet.getInt(26);
					drivingSetting = resultSet.getString(27);
					officialKerbWeight = resultSet.getInt(28);
					actualWeightEmpty = resultSet.getInt(29);
					preTestWeight = resultSet.getInt(30);
					postTestWeight = resultSet.getInt(31);
					flowMeterSize = resultSet.getInt(32);
					ambientTemperature = resultSet.getFloat(33);
					humidity = resultSet.getFloat(34);
					ambientPressure = resultSet.getFloat(35);
					tyreMake = resultSet.getString(36);
					tyreModel = resultSet.getString(37);
					tyreWidth = resultSet.getInt(38);
					tyreAspectRatio = resultSet.getInt(39);
					tyreRimDiameter = resultSet.getInt(40);
					testDrivers = resultSet.getString(41);
					measurementCO2Str = resultSet.getString(42);
					measurementCOStr = resultSet.getString(43);
					measurementNO2Str = resultSet.getString(44);
					measurementNOStr = resultSet.getString(45);
					measurementTHCStr = resultSet.getString(46);
					measurementParticulatesStr = resultSet.getString(47);

					// Only non-null strings are trimmed; null descriptions from unmatched left
					// joins stay null and are passed to setCell as they are.
					if (vrm != null)
						vrm = vrm.trim();
					if (vin != null)
						vin = vin.trim();
					if (coreID != null)
						coreID = coreID.trim();
					if (editionID != null)
						editionID = editionID.trim();
					if (vehicleMake != null)
						vehicleMake = vehicleMake.trim();
					if (vehicleModel != null)
						vehicleModel = vehicleModel.trim();
					if (vehicleModelYear != null)
						vehicleModelYear = vehicleModelYear.trim();
					if (vehicleDerivative != null)
						vehicleDerivative = vehicleDerivative.trim();
					if (power != null)
						power = power.trim();
					if (fuelType != null)
						fuelType = fuelType.trim();
					if (bodyStyle != null)
						bodyStyle = bodyStyle.trim();
					if (transmission != null)
						transmission = transmission.trim();
					if (drivingSetting != null)
						drivingSetting = drivingSetting.trim();
					if (tyreMake != null)
						tyreMake = tyreMake.trim();
					if (tyreModel != null)
						tyreModel = tyreModel.trim();
					if (testDrivers != null)
						testDrivers = testDrivers.trim();

					// Each flag is true only when the column is exactly "T"; null, "F", a
					// lowercase "t" or an untrimmed "T " all give false, since these strings are
					// not trimmed.
					measurementCO2 = false;
					if (measurementCO2Str != null)
					{
						if (measurementCO2Str.equals("T"))
							measurementCO2 = true;
					}

					measurementCO = false;
					if (measurementCOStr != null)
					{
						if (measurementCOStr.equals("T"))
							measurementCO = true;
					}

					measurementNO2 = false;
					if (measurementNO2Str != null)
					{
						if (measurementNO2Str.equals("T"))
							measurementNO2 = true;
					}

					measurementNO = false;
					if (measurementNOStr != null)
					{
						if (measurementNOStr.equals("T"))
							measurementNO = true;
					}

					measurementTHC = false;
					if (measurementTHCStr != null)
					{
						if (measurementTHCStr.equals("T"))
							measurementTHC = true;
					}

					measurementParticulates = false;
					if (measurementParticulatesStr != null)
					{
						if (measurementParticulatesStr.equals("T"))
							measurementParticulates = true;
					}

            	row = workSheet.createRow(rowId);
					setCell(row,0,normalCenterStyle,testDate.getText());
					// The numeric status indexes TestSession.sessionStatus; a value outside that
					// array throws an unchecked exception that is not caught as SQLException, so
					// it reaches run and is shown as an error.
					setCell(row,1,normalCenterStyle,TestSession.sessionStatus[status]);
					setCell(row,2,normalCenterStyle,vrm);
					setCell(row,3,wrapStyle,vin);
					setCell(row,4,wrapStyle,coreID);
					setCell(row,5,wrapStyle,editionID);
					setCell(row,6,wrapStyle,vehicleMake);
					setCell(row,7,wrapStyle,vehicleModel);
					setCell(row,8,normalCenterStyle,vehicleModelYear);
					setCell(row,9,normalRightStyle,euroStage);
					// Engine size and ECU X-ref are shown with two decimals; battery size,
					// official MPG figures and the ambient readings use one.
					setAmountCell(row,10,normalRightStyle,engineSize,2);
					setCell(row,11,wrapStyle,vehicleDerivative);
					setCell(row,12,normalRightStyle,drivenWheels);
					setCell(row,13,normalRightStyle,power);
					setCell(row,14,wrapStyle,fuelType);
					setCell(row,15,wrapStyle,bodyStyle);
					setCell(row,16,normalRightStyle,numDoors);
					setCell(row,17,normalRightStyle,numGears);
					setCell(row,18,wrapStyle,transmission);
					setAmountCell(row,19,normalRightStyle,batterySize,1);
					setAmountCell(row,20,normalRightStyle,ecuXRef,2);
					setAmountCell(row,21,normalRightStyle,officialUrbanMPG,1);
					setAmountCell(row,22,normalRightStyle,officialExtraUrbanMPG,1);
					setAmountCell(row,23,normalRightStyle,officialCombinedMPG,1);
					setCell(row,24,normalRightStyle,startMileage);
					setCell(row,25,normalRightStyle,endMileage);
					setCell(row,26,wrapStyle,drivingSetting);
					setCell(row,27,normalRightStyle,officialKerbWeight);
					setCell(row,28,normalRightStyle,actualWeightEmpty);
					setCell(row,29,normalRightStyle,preTestWeight);
					setCell(row,30,normalRightStyle,postTestWeight);
					setCell(row,31,normalRightStyle,flowMeterSize);
					setAmountCell(row,32,normalRightStyle,ambientTemperature,1);
					setAmountCell(row,33,normalRightStyle,humidity,1);
					setAmountCell(row,34,normalRightStyle,ambientPressure,1);
					setCell(row,35,wrapStyle,tyreMake);
					setCell(row,36,wrapStyle,tyreModel);
					setCell(row,37,normalRightStyle,tyreWidth);
					setCell(row,38,normalRightStyle,tyreAspectRatio);
					setCell(row,39,normalRightStyle,tyreRimDiameter);
					setCell(row,40,wrapStyle,testDrivers);
					setCell(row,41,normalCenterStyle,measurementCO2);
					setCell(row,42,normalCenterStyle,measurementCO);
					setCell(row,43,normalCenterStyle,measurementNO2);
					setCell(row,44,normalCenterStyle,measurementNO);
					setCell(row,45,normalCenterStyle,measurementTHC);
					setCell(row,46,normalCenterStyle,measurementParticulates);

					// The row index is advanced before the cancel check, so the row just written
					// is kept in the file when the user cancels.
					rowId ++;

					// On cancel the loop ends without counting this row or updating progress; the
					// workbook is still written below, but exportComplete is skipped.
					if (!keepRunning)
						break;
	
					recordCount++;
					setProgress();
					// Pauses very briefly after each row, giving the event thread a chance to
					// repaint the progress bar and handle a close request.
					sleep(0,1);
				}
	
				resultSet.close();
			}
			catch(SQLException ex)
			{
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			// Set column widths
         workSheet.setColumnWidth((short)0,(short)(256 * 10));
         workSheet.setColumnWidth((short)1,(short)(256 * 10));
         workSheet.setColumnWidth((short)2,(short)(256 * 10));
         workSheet.setColumnWidth((short)3,(short)(256 * 10));
         workSheet.setColumnWidth((short)4,(short)(256 * 10));
         workSheet.setColumnWidth((short)5,(short)(256 * 10));
         workSheet.setColumnWidth((short)6,(short)(256 * 15));
         workSheet.setColumnWidth((short)7,(short)(256 * 15));
         workSheet.setColumnWidth((short)8,(short)(256 * 10));
         workSheet.setColumnWidth((short)9,(short)(256 * 10));
         workSheet.setColumnWidth((short)10,(short)(256 * 10));
         workSheet.setColumnWidth((short)11,(short)(256 * 15));
         workSheet.setColumnWidth((short)12,(short)(256 * 10));
         workSheet.setColumnWidth((short)13,(short)(256 * 10));
         workSheet.setColumnWidth((short)14,(short)(256 * 15));
         workSheet.setColumnWidth((short)15,(short)(256 * 15));
         workSheet.setColumnWidth((short)16,(short)(256 * 10));
         workSheet.setColumnWidth((short)17,(short)(256 * 10));
         workSheet.setColumnWidth((short)18,(short)(256 * 15));
         workSheet.setColumnWidth((short)19,(short)(256 * 10));
         workSheet.setColumnWidth((short)20,(short)(256 * 10));
         workSheet.setColumnWidth((short)21,(short)(256 * 10));
         workSheet.setColumnWidth((short)22,(short)(256 * 10));
         workSheet.setColumnWidth((short)23,(short)(256 * 10));
         workSheet.setColumnWidth((short)24,(short)(256 * 10));
         workSheet.setColumnWidth((short)25,(short)(256 * 10));
         workSheet.setColumnWidth((short)26,(short)(256 * 10));
         workSheet.setColumnWidth((short)27,(short)(256 * 10));
         workSheet.setColumnWidth((short)28,(short)(256 * 10));
         workSheet.setColumnWidth((short)29,(short)(256 * 10));
         workSheet.setColumnWidth((short)30,(short)(256 * 10));
         workSheet.setColumnWidth((short)31,(short)(256 * 10));
         workSheet.setColumnWidth((short)32,(short)(256 * 10));
         workSheet.setColumnWidth((short)33,(short)(256 * 10));
         workSheet.setColumnWidth((short)34,(short)(256 * 10));
         workSheet.setColumnWidth((short)35,(short)(256 * 15));
         workSheet.setColumnWidth((short)36,(short)(256 * 15));
         workSheet.setColumnWidth((short)37,(short)(256 * 10));
         workSheet.setColumnWidth((short)38,(short)(256 * 10));
         workSheet.setColumnWidth((short)39,(short)(256 * 10));
         workSheet.setColumnWidth((short)40,(short)(256 * 15));
         workSheet.setColumnWidth((short)41,(short)(256 * 10));
         workSheet.setColumnWidth((short)42,(short)(256 * 10));
         workSheet.setColumnWidth((short)43,(short)(256 * 10));
         workSheet.setColumnWidth((short)44,(short)(256 * 10));
         workSheet.setColumnWidth((short)45,(short)(256 * 10));
         workSheet.setColumnWidth((short)46,(short)(256 * 11));

			// The current year from Params.getCurrentDate is placed in the left footer text.
			int currentYear = Params.getCurrentDate().get(Calendar.YEAR);

			workSheet.getFooter();
			HSSFFooter.font("Tahoma","Bold");
			workSheet.getFooter();
			HSSFFooter.fontSize((short) 10);
			workSheet.getFooter().setLeft("Copyright Sample Company " + currentYear);
			HSSFFooter footer2 = workSheet.getFooter();
			// HSSFFooter.page() and numPages() insert footer codes that the spreadsheet program
			// replaces with page numbers when printing, giving text such as "Page 2 of 5".
			footer2.setRight("Page " + HSSFFooter.page() + " of " + HSSFFooter.numPages());

			// The sheet prints in portrait on A4 with automatic page breaks and no fit-to-page
			// scaling, and gridlines are hidden on screen.
			workSheet.setDisplayGridlines(false);
			workSheet.setAutobreaks(true);
			workSheet.setFitToPage(false);
			workSheet.getPrintSetup().setLandscape(false);
			workSheet.getPrintSetup().setPaperSize(HSSFPrintSetup.A4_PAPERSIZE); 

			// The file is written even after a cancel, keeping the rows exported up to that point.
			FileOutputStream fileOut = new FileOutputStream(exportFile.getPath());
			workBook.write(fileOut);
			fileOut.close();
			
			// Opens the file only when the export ran to the end without a cancel.
			if (keepRunning)
				exportComplete();
		}
	}
}
