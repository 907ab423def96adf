package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.standbysoft.component.date.swing.JDatePicker;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

class TestSession extends JPanel {

    private long testSessionID;

    private JDatePicker testDate;
    private JComboBox status = new JComboBox(sessionStatus);
    private FormattedTextField vrm = new FormattedTextField(8);
    private TextField vin = new TextField(10);
    private TextField coreID = new TextField(10);
    private TextField editionID = new TextField(10);
    private AutoCompleteComboBox vehicleMake = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox vehicleModel = new AutoCompleteComboBox(new Vector());
    private TextField vehicleModelYear = new TextField(4);
    private NumberField euroStage = new NumberField(5);
    private AmountField engineSize = new AmountField(5);
    private AutoCompleteComboBox vehicleDerivative = new AutoCompleteComboBox(new Vector());
    private NumberField drivenWheels = new NumberField(5);
    private TextField power = new TextField(5);
    private AutoCompleteComboBox fuelType = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox bodyStyle = new AutoCompleteComboBox(new Vector());
    private NumberField numDoors = new NumberField(5);
    private NumberField numGears = new NumberField(5);
    private AutoCompleteComboBox transmission = new AutoCompleteComboBox(new Vector());
    private AmountField batterySize = new AmountField(5);
    private AmountField ecuXRef = new AmountField(5);
    private AmountField officialUrbanMPG = new AmountField(5);
    private AmountField officialExtraUrbanMPG = new AmountField(5);
    private AmountField officialCombinedMPG = new AmountField(5);
    private TextField filename = new TextField(34);
    private NumberField startMileage = new NumberField(5);
    private NumberField endMileage = new NumberField(5);
    private TextField drivingSetting = new TextField(20);
    private NumberField officialKerbWeight = new NumberField(5);
    private NumberField actualWeightEmpty = new NumberField(5);
    private NumberField preTestWeight = new NumberField(5);
    private NumberField postTestWeight = new NumberField(5);
    private NumberField flowMeterSize = new NumberField(5);
    private AmountField ambientTemperature = new AmountField(5);
    private AmountField humidity = new AmountField(5);
    private AmountField ambientPressure = new AmountField(5);
    private AutoCompleteComboBox tyreMake = new AutoCompleteComboBox(new Vector());
    private AutoCompleteComboBox tyreModel = new AutoCompleteComboBox(new Vector());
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

    private TestSessionResults urbanResults, extraUrbanResults, combinedResults;
    private TestSessionAirCon airCon;
    private TestSessionSisterVehicle sisterVehicles;
    private TestSessionData data;
    private TestSessionTrueMPG trueMPG;
    private TestSessionAlert alerts;

    private TextArea notes = new TextArea(5,5);

    private boolean foundTestSession = false;

    private int currStatus = 0;


    public void find() throws Exception {

        foundTestSession = false;
        
        // The ID is concatenated into the SQL; it is a long, so only digits and a possible minus
        // sign reach the query text.
        String query = " select TestDate,\t" +
" Status,\t" +
" VRM,\t" +
" VIN,\t" +
" CoreID,\t" +
" EditionID,\t" +
" VehicleMakeID,\t" +
" VehicleModelID,\t" +
" VehicleModelYear,\t" +
" EuroStage,\t" +
" EngineSize,\t" +
" VehicleDerivativeID,\t" +
" DrivenWheels,\t" +
" Power,\t" +
" FuelTypeID,\t" +
" BodyStyleID,\t" +
" NumDoors,\t" +
" NumGears,\t" +
" TransmissionID,\t" +
" BatterySize,\t" +
" ECUXRef,\t" +
" OfficialUrbanMPG,\t" +
" OfficialExtraUrbanMPG,\t" +
" OfficialCombinedMPG,\t" +
" Filename,\t" +
" StartMileage,\t" +
" EndMileage,\t" +
" DrivingSetting,\t" +
" OfficialKerbWeight,\t" +
" ActualWeightEmpty,\t" +
" PreTestWeight,\t" +
" PostTestWeight,\t" +
" FlowMeterSize,\t" +
" AmbientTemperature,\t" +
" Humidity,\t" +
" AmbientPressure,\t" +
" TyreMakeID,\t" +
" TyreModelID,\t" +
" TyreWidth,\t" +
" TyreAspectRatio,\t" +
" TyreRimDiameter,\t" +
" TestDrivers," +
"        MeasurementCO2," +
"        MeasurementCO," +
"        MeasurementNO2," +
"        MeasurementNO," +
"        MeasurementTHC," +
"        MeasurementParticulates,\t" +
" Notes from\t" +
" tblTestSession where\t" +
" ID = " + String.valueOf(testSessionID);

        try {

            ResultSet result = Params.db_statement.executeQuery(query);

            // At most one row is read; if none matches, the fields keep their earlier contents and
            // foundTestSession stays false, so the child tables are not loaded.
            if (result.next()) {
                testDate.setSelectedDate(result.getDate(1));
                // ID columns are held in locals and applied after the text fields, because the
                // combo boxes need a name lookup rather than the raw ID.
                int statusID = result.getInt(2);
                vrm.setText(result.getString(3));
                vin.setText(result.getString(4));
                coreID.setText(result.getString(5));
                editionID.setText(result.getString(6));
                int vehicleMakeID = result.getInt(7);
                int vehicleModelID = result.getInt(8);
                vehicleModelYear.setText(result.getString(9));
                // getInt and getFloat return 0 for SQL NULL, so an empty numeric column shows as 0
                // rather than blank.
                euroStage.setNumber(result.getInt(10));
                engineSize.setAmount(result.getFloat(11));
                int vehicleDerivativeID = result.getInt(12);
                drivenWheels.setNumber(result.getInt(13));
                power.setText(result.getString(14));
                int fuelTypeID = result.getInt(15);
                int bodyStyleID = result.getInt(16);
                numDoors.setNumber(result.getInt(17));
                numGears.setNumber(result.getInt(18));
                int transmissionID = result.getInt(19);
                batterySize.setAmount(result.getFloat(20));
                ecuXRef.setAmount(result.getFloat(21));
                officialUrbanMPG.setAmount(result.getFloat(22));
                officialExtraUrbanMPG.setAmount(result.getFloat(23));
                officialCombinedMPG.setAmount(result.getFloat(24));
                filename.setText(result.getString(25));
                startMileage.setNumber(result.getInt(26));
                endMileage.setNumber(result.getInt(27));
                drivingSetting.setText(result.getString(28));
                officialKerbWeight.setNumber(result.getInt(29));
                actualWeightEmpty.setNumber(result.getInt(30));
                preTestWeight.setNumber(result.getInt(31));
                postTestWeight.setNumber(result.getInt(32));
                flowMeterSize.setNumber(result.getInt(33));
                ambientTemperature.setAmount(result.getFloat(34));
                humidity.setAmount(result.getFloat(35));
                ambientPressure.setAmount(result.getFloat(36));
                int tyreMakeID = result.getInt(37);
                int tyreModelID = result.getInt(38);
                tyreWidth.setNumber(result.getInt(39));
                tyreAspectRatio.setNumber(result.getInt(40));
                tyreRimDiameter.setNumber(result.getInt(41));
                testDrivers.setText(result.getString(42));
                // The flag columns go into locals that shadow the checkbox fields of the same
                // name; the checkboxes are reached through this. further down.
                String measurementCO2 = result.getString(43);
                String measurementCO = result.getString(44);
                String measurementNO2 = result.getString(45);
                String measurementNO = result.getString(46);
                String measurementTHC = result.getString(47);
                String measurementParticulates = result.getString(48);
                notes.setText(result.getString(49));

                // The text is read back from the field, so trimming applies to whatever the field
                // holds after setText, including the case where the column was NULL.
                if (!vrm.getText().equals("")) {
                    vrm.setText(vrm.getText().trim());
                }
                if (!vin.getText().equals("")) {
                    vin.setText(vin.getText().trim());
                }
                if (!coreID.getText().equals("")) {
                    coreID.setText(coreID.getText().trim());
                }
                if (!editionID.getText().equals("")) {
                    editionID.setText(editionID.getText().trim());
                }
                if (!vehicleModelYear.getText().equals("")) {
                    vehicleModelYear.setText(vehicleModelYear.getText().trim());
                }
                if (!power.getText().equals("")) {
                    power.setText(power.getText().trim());
                }
                if (!filename.getText().equals("")) {
                    filename.setText(filename.getText().trim());
                }
                if (!drivingSetting.getText().equals("")) {
                    drivingSetting.setText(drivingSetting.getText().trim());
                }
                if (!testDrivers.getText().equals("")) {
                    testDrivers.setText(testDrivers.getText().trim());
                }
                if (!notes.getText().equals("")) {
                    notes.setText(notes.getText().trim());
                }
                // The stored status number is used directly as a list index, so the order of
                // sessionStatus must match the values in the Status column.
                status.setSelectedIndex(statusID);
                // currStatus records the status as loaded, giving a later change of status a value
                // to compare against.
                currStatus = status.getSelectedIndex();
                
                // Look up the display names for the stored IDs
                vehicleMake.setSelectedItem(getVehicleMakeName(vehicleMakeID));
                vehicleModel.setSelectedItem(getVehicleModelName(vehicleModelID));

                vehicleDerivative.setSelectedItem(getVehicleDerivativeName(vehicleDerivativeID));
                fuelType.setSelectedItem(getFuelTypeName(fuelTypeID));
                bodyStyle.setSelectedItem(getBodyStyleName(bodyStyleID));
                transmission.setSelectedItem(getTransmissionName(transmissionID));

                tyreMake.setSelectedItem(getTyreMakeName(tyreMakeID));
                tyreModel.setSelectedItem(getTyreModelName(tyreModelID));

                // Measurement flags are stored as "T" when selected
                if (measurementCO2 != null && measurementCO2.equals("T")) {
                    this.measurementCO2.setSelected(true);
                } else {
                    this.measurementCO2.setSelected(false);
                }
                if (measurementCO != null && measurementCO.equals("T")) {
                    this.measurementCO.setSelected(true);
                } else {
                    this.measurementCO.setSelected(false);
                }
                if (measurementNO2 != null && measurementNO2.equals("T")) {
                    this.measurementNO2.setSelected(true);
                } else {
                    this.measurementNO2.setSelected(false);
                }
                if (measurementNO != null && measurementNO.equals("T")) {
                    this.measurementNO.setSelected(true);
                } else {
                    this.measurementNO.setSelected(false);
                }
                if (measurementTHC != null && measurementTHC.equals("T")) {
                    this.measurementTHC.setSelected(true);
                } else {
                    this.measurementTHC.setSelected(false);
                }
                if (measurementParticulates != null && measurementParticulates.equals("T")) {
                    this.measurementParticulates.setSelected(true);
                } else {
                    this.measurementParticulates.setSelected(false);
                }

                // Set only after every column has been copied, so a failure partway through the
                // row leaves the flag false.
                foundTestSession = true;
            }
            // The result set is closed only on the normal path; an SQLException thrown before this
            // line skips the close.
            result.close();
        } catch (SQLException se) {
            // The SQL state and vendor error code are folded into the message, since the rethrown
            // plain Exception does not carry them otherwise.
            throw new Exception(se.getMessage() + " [" + se.getSQLState() + "] Database error code:" + se.getErrorCode());
        }

        // Child sections are loaded only for an existing session and only after the main result
        // set is closed, as all of them use the same session ID.
        if (foundTestSession) {
            try {
                // Find details of other tables
                urbanResults.find(testSessionID);
                extraUrbanResults.find(testSessionID);
                combinedResults.find(testSessionID);
                airCon.find(testSessionID);
                sisterVehicles.find(testSessionID);
                data.find(testSessionID);
                trueMPG.find(testSessionID);
                alerts.find(testSessionID);
            } catch (Exception e) {
                throw e;
            }
        }

        // Focus returns to the date picker whether or not a session was found.
        testDate.requestFocus();
    }

    public void add() {
    }

}
