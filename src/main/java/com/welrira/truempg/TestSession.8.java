package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;
import com.standbysoft.component.date.swing.JDatePicker;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

class TestSession extends JPanel {
	private long testSessionID;

	private JDatePicker testDate;
	private JComboBox status = new JComboBox<String>(sessionStatus);
	
	private FormattedTextField vrm = new FormattedTextField(8);
	private TextField vin = new TextField(10);
	private TextField coreID = new TextField(10);
	private TextField editionID = new TextField(10);
	
	private AmountField officialUrbanMPG = new AmountField(5);
	private AutoCompleteComboBox vehicleMake = new AutoCompleteComboBox(new Vector<String>());
	private AutoCompleteComboBox vehicleModel = new AutoCompleteComboBox(new Vector<String>());
	private TextField vehicleModelYear = new TextField(4);
	private NumberField euroStage = new NumberField(5);
	private AmountField engineSize = new AmountField(5);
	private AutoCompleteComboBox vehicleDerivative = new AutoCompleteComboBox(new Vector<String>());
	private NumberField drivenWheels = new NumberField(5);
	private TextField power = new TextField(5);
	private AutoCompleteComboBox fuelType = new AutoCompleteComboBox(new Vector<String>());
	private AutoCompleteComboBox bodyStyle = new AutoCompleteComboBox(new Vector<String>());
	private NumberField numDoors = new NumberField(5);
	private NumberField numGears = new NumberField(5);
	private AutoCompleteComboBox transmission = new AutoCompleteComboBox(new Vector<String>());
	private AmountField batterySize = new AmountField(5);
	private AmountField ecuXRef = new AmountField(5);
	
	private AmountField officialExtraUrbanMPG = new AmountField(5);
	private NumberField flowMeterSize = new NumberField(5);

	private AmountField officialCombinedMPG = new AmountField(5);
	private TextField filename = new TextField(34);
	private NumberField startMileage = new NumberField(5);
	private NumberField endMileage = new NumberField(5);
	private TextField drivingSetting = new TextField(20);
	private NumberField officialKerbWeight = new NumberField(5);
	private NumberField actualWeightEmpty = new NumberField(5);
	private NumberField preTestWeight = new NumberField(5);
	private NumberField postTestWeight = new NumberField(5);
	private AmountField ambientTemperature = new AmountField(5);
	private AmountField humidity = new AmountField(5);
	private AmountField ambientPressure = new AmountField(5);
	private AutoCompleteComboBox tyreMake = new AutoCompleteComboBox(new Vector<String>());
	private AutoCompleteComboBox tyreModel = new AutoCompleteComboBox(new Vector<String>());
	private NumberField tyreWidth = new NumberField(5);
	private NumberField tyreAspectRatio = new NumberField(5);
	private NumberField tyreRimDiameter = new NumberField(5);
	private TextField testDrivers = new TextField(25);
	private JCheckBox measurementCO2 = new JCheckBox(" CO2", false);
	private JCheckBox measurementCO = new JCheckBox(" CO", false);
	private JCheckBox measurementNO2 = new JCheckBox(" NO2", false);
	private JCheckBox measurementNO = new JCheckBox(" NO", false);
	private JCheckBox measurementTHC = new JCheckBox(" THC", false);
	private JCheckBox measurementParticulates = new JCheckBox(" Particulates", false);
	
	private TestSessionResults urbanResults;	
	private TestSessionResults extraUrbanResults;	
	private TestSessionResults combinedResults;	
	private TestSessionAirCon airCon;
	private TestSessionSisterVehicle sisterVehicles;
	
	private TestSessionData data;
	private TestSessionTrueMPG trueMPG;
	private TestSessionAlert alerts;
	private TextArea notes = new TextArea(5, 5);

	private boolean foundTestSession = false;

	// Save or update record and return ID
	public long save() throws Exception {
		boolean insert = true;
		try {
			// Mandatory-field checks run before any database access, so a failure here leaves both
			// the database and testSessionID untouched.
			checkMand();
		} catch (Exception me) {
			throw me;
		}

		// This decides between insert and update. If a row with the current ID exists, the record
		// is updated in place; otherwise a fresh ID is generated further down.
		String select = "select 0 from tblTestSession where ID = "	+ testSessionID;
		try {
			ResultSet resultSet = Params.db_statement.executeQuery(select);
			if (resultSet.next())
				insert = false;
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// The picker's date is copied into a LightDateField so that getDBDate renders it in the
		// database format configured in Params.
		LightDateField testDate = new LightDateField();
		testDate.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		testDate.setDate(this.testDate.getSelectedDate());

		String vrm = null;
		String vin = null;
		String coreID = null;
		String editionID = null;
		String vehicleModelYear = null;
		String power = null;
		String filename = null;
		String drivingSetting = null;
		String testDrivers = null;
		// The flags are kept as quoted SQL literals, so they can be concatenated directly into
		// either statement. An unticked box is saved as 'F', a ticked one as 'T'.
		String measurementCO2 = "'F'";
		String measurementCO = "'F'";
		String measurementNO2 = "'F'";
		String measurementNO = "'F'";
		String measurementTHC = "'F'";
		String measurementParticulates = "'F'";
		String notes = null;
		
		// Empty text fields are stored as SQL NULL, not as empty strings, because setText binds a
		// null value with setNull.
		if (!this.vrm.getText().equals(""))
			vrm = this.vrm.getText();
		if (!this.vin.getText().equals(""))
			vin = this.vin.getText();
		if (!this.coreID.getText().equals(""))
			coreID = this.coreID.getText();
		if (!this.editionID.getText().equals(""))
			editionID = this.editionID.getText();
		if (!this.vehicleModelYear.getText().equals(""))
			vehicleModelYear = this.vehicleModelYear.getText();
		if (!this.power.getText().equals(""))
			power = this.power.getText();
		if (!this.filename.getText().equals(""))
			filename = this.filename.getText();
		if (!this.drivingSetting.getText().equals(""))
			drivingSetting = this.drivingSetting.getText();
		if (!this.testDrivers.getText().equals(""))
			testDrivers = this.testDrivers.getText();
		if (!this.notes.getText().equals(""))
			notes = this.notes.getText();
		
		if (this.measurementCO2.isSelected())
			measurementCO2 = "'T'";
		if (this.measurementCO.isSelected())
			measurementCO = "'T'";
		if (this.measurementNO2.isSelected())
			measurementNO2 = "'T'";
		if (this.measurementNO.isSelected())
			measurementNO = "'T'";
		if (this.measurementTHC.isSelected())
			measurementTHC = "'T'";
		if (this.measurementParticulates.isSelected())
			measurementParticulates = "'T'";
				
		int vehicleMakeID = 0;
		if (vehicleMake.getSelectedItem() != null) {
			vehicleMakeID = saveVehicleMake();
		} else 
			vehicleMakeID = getVehicleMakeID((String) vehicleMake.getSelectedItem());
		
		int vehicleModelID = 0;
		if (vehicleModel.getSelectedItem() != null) {
			vehicleModelID = saveVehicleModel();
		} else 
			vehicleModelID = getVehicleModelID((String) vehicleModel.getSelectedItem());
		
		int vehicleDerivativeID = 0;
		if (vehicleDerivative.getSelectedItem() != null) {
			vehicleDerivativeID = saveVehicleDerivative();
		} else 
			vehicleDerivativeID = getVehicleDerivativeID((String) vehicleDerivative.getSelectedItem());
		
		int fuelTypeID = 0;
		if (fuelType.getSelectedItem() != null) {
			fuelTypeID = saveFuelType();
		} else 
			fuelTypeID = getFuelTypeID((String) fuelType.getSelectedItem());
		
		int bodyStyleID = 0;
		if (bodyStyle.getSelectedItem() != null) {
			bodyStyleID = saveBodyStyle();
		} else 
			bodyStyleID = getBodyStyleID((String) bodyStyle.getSelectedItem());
		
		int transmissionID = 0;
		if (transmission.getSelectedItem() != null) {
			transmissionID = saveTransmission();
		} else 
			transmissionID = getTransmissionID((String) transmission.getSelectedItem());
		
		int tyreMakeID = 0;
		if (tyreMake.getSelectedItem() != null) {
			tyreMakeID = saveTyreMake();
		} else 
			tyreMakeID = getTyreMakeID((String) tyreMake.getSelectedItem());
		
		int tyreModelID = 0;
		if (tyreModel.getSelectedItem() != null) {
			tyreModelID = saveTyreModel();
		} else 
			tyreModelID = getTyreModelID((String) tyreModel.getSelectedItem());
		
		String saveStatement = "";
		if (insert) {
			try {
				// A new ID is taken only when no row with the current ID exists. It overwrites
				// testSessionID before the insert text is built, because the insert and every
				// later section save use this field.
				testSessionID = IDGenerator.getID("tblTestSession", "ID");
			} catch (Exception ex) {
				throw ex;
			}

			// Only the ten free-text columns go through placeholders. Numbers, IDs, the date and
			// the T/F flags are written straight into the SQL text, so a new text column needs a
			// "?" here and in the update, not inline concatenation.
			saveStatement = " insert into tblTestSession"
					+ "\t(ID,"
					+ "    TestDate,"
					+ "    Status,"
					+ "	 VRM,"
					+ "	 VIN,"
					+ "	 CoreID,"
					+ "	 EditionID,"
					+ "	 VehicleMakeID,"
					+ "	 VehicleModelID,"
					+ "	 VehicleModelYear,"
					+ "	 EuroStage,"	
					+ "	 EngineSize,"	
					+ "	 VehicleDerivativeID,"
					+ "	 DrivenWheels,"
					+ "	 Power,"
					+ "	 FuelTypeID,"
					+ "	 BodyStyleID,"
					+ "	 NumDoors,"
					+ "	 NumGears,"
					+ "	 TransmissionID,"
					+ "	 BatterySize,"
					+ "	 ECUXRef,"
					+ "	 OfficialUrbanMPG,"
					+ "	 OfficialExtraUrbanMPG,"
					+ "	 OfficialCombinedMPG,"
					+ "	 Filename,"
					+ "	 StartMileage,"
					+ "	 EndMileage,"
					+ "	 DrivingSetting,"
					+ "	 OfficialKerbWeight,"
					+ "	 ActualWeightEmpty,"
					+ "	 PreTestWeight,"
					+ "	 PostTestWeight,"
					+ "	 FlowMeterSize,"
					+ "	 AmbientTemperature,"
					+ "	 Humidity,"
					+ "	 AmbientPressure,"
					+ "	 TyreMakeID,"
					+ "	 TyreModelID,"
					+ "	 TyreWidth,"
					+ "	 TyreAspectRatio,"
					+ "	 TyreRimDiameter,"
					+ "	 TestDrivers,"
					+ "	 MeasurementCO2,"
					+ "	 MeasurementCO,"
					+ "	 MeasurementNO2,"
					+ "	 MeasurementNO,"
					+ "	 MeasurementTHC,"
					+ "	 MeasurementParticulates,"
					+ "	 Notes) values ("
					+ testSessionID
					+ "," + testDate.getDBDate()
					+ "," + status.getSelectedIndex()
					+ ",?"
					+ ",?"
					+ ",?"
					+ ",?"
					+ "," + vehicleMakeID 
					+ "," + vehicleModelID 
					+ ",?"
					+ "," + euroStage.getNumber() 
					+ "," + engineSize.getAmount() 
					+ "," + vehicleDerivativeID 
					+ "," + drivenWheels.getNumber() 
					+ ",?"
					+ "," + fuelTypeID 
					+ "," + bodyStyleID 
					+ "," + numDoors.getNumber() 
					+ "," + numGears.getNumber() 
					+ "," + transmissionID 
					+ "," + batterySize.getAmount() 
					+ "," + ecuXRef.getAmount() 
					+ "," + officialUrbanMPG.getAmount() 
					+ "," + officialExtraUrbanMPG.getAmount()
					+ "," + officialCombinedMPG .getAmount()
					+ ",?"
					+ "," + startMileage.getNumber() 
					+ "," + endMileage.getNumber() 
					+ ",?"
					+ "," + officialKerbWeight.getNumber() 	
					+ "," + actualWeightEmpty.getNumber()
					+ "," + preTestWeight.getNumber()
					+ "," + postTestWeight.getNumber() 
					+ "," + flowMeterSize.getNumber() 
					+ "," + ambientTemperature.getAmount() 
					+ "," + humidity.getAmount() 
					+ "," + ambientPressure.getAmount() 
					+ "," + tyreMakeID
					+ "," + tyreModelID 
					+ "," + tyreWidth.getNumber() 
					+ "," + tyreAspectRatio.getNumber() 
					+ "," + tyreRimDiameter.getNumber() 
					+ ",?"
					+ "," + measurementCO2 
					+ "," + measurementCO 
					+ "," + measurementNO2 
					+ "," + measurementNO 
					+ "," + measurementTHC 
					+ "," + measurementParticulates 
					+ ",?"
					+ ")";
		} else {
			// The column list mirrors the insert except for ID, which is used only in the where
			// clause. The "?" markers appear in the same relative order so that the same setText
			// calls serve both statements.
			saveStatement = " update tblTestSession set " 
					+ "   TestDate = " + testDate.getDBDate() 
					+ "," + "        Status = " + status.getSelectedIndex() 
					+ "," + "	     VRM = ?"
					+ "," + "	     VIN = ?"
					+ "," + "	     CoreID = ?"
					+ "," + "	     EditionID = ?"
					+ "," + "	     VehicleMakeID = " + vehicleMakeID 
					+ "," + "	     VehicleModelID = " + vehicleModelID 
					+ "," + "	     VehicleModelYear = ?"
					+ "," + "	     EuroStage = " + euroStage.getNumber() 
					+ "," + "	     EngineSize = " + engineSize.getAmount() 
					+ "," + "	     VehicleDerivativeID = " + vehicleDerivativeID 
					+ "," + "	     DrivenWheels = " + drivenWheels.getNumber() 
					+ "," + "	     Power = ?"
					+ "," + "	     FuelTypeID = " + fuelTypeID 
					+ "," + "	     BodyStyleID = " + bodyStyleID 
					+ "," + "	     NumDoors = " + numDoors.getNumber()
					+ "," + "	     NumGears = " + numGears.getNumber() 
					+ "," + "	     TransmissionID = " + transmissionID 
					+ "," + "	     BatterySize = " + batterySize.getAmount() 
					+ "," + "	     ECUXRef = " + ecuXRef.getAmount() 
					+ "," + "	     OfficialUrbanMPG = " + officialUrbanMPG .getAmount()
					+ "," + "	     OfficialExtraUrbanMPG = " + officialExtraUrbanMPG.getAmount()
					+ "," + "	     OfficialCombinedMPG = " + officialCombinedMPG.getAmount()
					+ "," + "	     Filename = ?"
					+ "," + "	     StartMileage = " + startMileage.getNumber() 
					+ "," + "	     EndMileage = " + endMileage.getNumber() 
					+ "," + "	     DrivingSetting = ?"
					+ "," + "	     OfficialKerbWeight = " + officialKerbWeight.getNumber() 	
					+ "," + "	     ActualWeightEmpty = " + actualWeightEmpty.getNumber() 
					+ "," + "	     PreTestWeight = " + preTestWeight.getNumber() 
					+ "," + "	     PostTestWeight = " + postTestWeight.getNumber() 
					+ "," + "	     FlowMeterSize = " + flowMeterSize.getNumber() 
					+ "," + "	     AmbientTemperature = " + ambientTemperature.getAmount()
					+ "," + "	     Humidity = " + humidity.getAmount()
					+ "," + "	     AmbientPressure = " + ambientPressure.getAmount()
					+ "," + "	     TyreMakeID = " + tyreMakeID 
					+ "," + "	     TyreModelID = " + tyreModelID 
					+ "," + "	     TyreWidth = " + tyreWidth.getNumber() 
					+ "," + "	     TyreAspectRatio = " + tyreAspectRatio.getNumber() 
					+ "," + "	     TyreRimDiameter = " + tyreRimDiameter.getNumber() 
					+ "," + "	     TestDrivers = ?"
					+ "," + "	     MeasurementCO2 = " + measurementCO2 
					+ "," + "	     MeasurementCO = " + measurementCO 
					+ "," + "	     MeasurementNO2 = " + measurementNO2 
					+ "," + "	     MeasurementNO = " + measurementNO 
					+ "," + "	     MeasurementTHC = " + measurementTHC 
					+ "," + "	     MeasurementParticulates = " + measurementParticulates 
					+ "," + "	     Notes = ?"
					+ " where " + " ID = " + testSessionID;
		}
		try {
			// The statement is closed in the finally block even when a bind or the update fails.
			// SQL errors are rethrown as a plain Exception that carries the state and vendor code.
			PreparedStatement saveStmt = Params.db_statement.getConnection().prepareStatement(saveStatement);
			try {
				// The ten placeholders are bound by position, so this order must match the order
				// of the "?" markers in both the insert and the update: VRM, VIN, CoreID,
				// EditionID, VehicleModelYear, Power, Filename, DrivingSetting, TestDrivers,
				// Notes. Adding a text column to one statement means adding it at the same
				// position in the other and shifting these indices.
				setText(saveStmt, 1, vrm);
				setText(saveStmt, 2, vin);
				setText(saveStmt, 3, coreID);
				setText(saveStmt, 4, editionID);
				setText(saveStmt, 5, vehicleModelYear);
				setText(saveStmt, 6, power);
				setText(saveStmt, 7, filename);
				setText(saveStmt, 8, drivingSetting);
				setText(saveStmt, 9, testDrivers);
				setText(saveStmt, 10, notes);
				saveStmt.executeUpdate();
			} finally {
				saveStmt.close();
			}
			// The dependent sections are saved only after the main row has been written, and each
			// gets the same testSessionID. On insert, that is the ID generated just above, so they
			// must stay after executeUpdate. If any of them throws, the main row is already
			// written and the exception propagates.
			urbanResults.save(testSessionID);
			extraUrbanResults.save(testSessionID);
			combinedResults.save(testSessionID);
			airCon.save(testSessionID);
			sisterVehicles.save(testSessionID);
			data.save(testSessionID);
			trueMPG.save(testSessionID);
			alerts.save(testSessionID);
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
					+ "] Database error code:" + ex.getErrorCode());
		} catch (Exception ex) {
			throw ex;
		}
		// This is reached only when the main row and every dependent section saved without an
		// exception, so the flag never marks a partly failed save as found.
		foundTestSession = true;
		return testSessionID;
	}

	/**
	 * Binds a text parameter, sending SQL NULL as VARCHAR when the value is null so the column
	 * receives NULL rather than a string.
	 */
	private static void setText(PreparedStatement ps, int index, String value) throws SQLException {
		if (value == null)
			ps.setNull(index, Types.VARCHAR);
		else
			ps.setString(index, value);
	}

}
