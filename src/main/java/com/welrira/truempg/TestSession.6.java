package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;
import com.standbysoft.component.date.swing.JDatePicker;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel for entering and maintaining a vehicle test session. New lookup values
 * (derivative, fuel type, body style, transmission, tyre make and model) typed
 * by the user are saved to the database when first used.
 */
class TestSession extends JPanel {
   // component data
   private JFrame parentFrame;
   // current data
   private long testSessionID;

   // navigation buttons
   private JButton previous = new JButton(Images.upIcon);
   private JButton next = new JButton(Images.downIcon);

   // data fields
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
   private TestSessionResults urbanResults;
   private TestSessionResults extraUrbanResults;
   private TestSessionResults combinedResults;
   private TestSessionAirCon  airCon;
   private TestSessionSisterVehicle  sisterVehicles;
   private TestSessionData data;
   private TestSessionTrueMPG  trueMPG;
   private TestSessionAlert alerts;

   // data fields
   private TextArea notes = new TextArea(5, 5);

   private boolean foundTestSession = false;
   // working data
   private Vector vehicleDerivativeIDs = new Vector();
   private Vector vehicleDerivativeNames = new Vector();
   private Vector fuelTypeIDs = new Vector();
   private Vector fuelTypeNames = new Vector();
   private Vector bodyStyleIDs = new Vector();
   private Vector bodyStyleNames = new Vector();
   private Vector transmissionIDs = new Vector();
   private Vector transmissionNames = new Vector();
   private Vector tyreMakeIDs = new Vector();
   private Vector tyreMakeNames = new Vector();
   private Vector tyreModelIDs = new Vector();
   private Vector tyreModelNames = new Vector();

   private int currStatus = 0;

   /**
    * Returns the ID of the selected derivative, inserting a new tblVehicleDerivative row first
    * when the name is not yet known. Returns 0 when nothing or an empty string is selected, so
    * callers must treat 0 as "no derivative".
    */
   private int saveVehicleDerivative()
      throws Exception {
      int ID = 0;
      if (vehicleDerivative.getSelectedItem() != null && !((String) vehicleDerivative.getSelectedItem()).equals("")) {
         ID = getVehicleDerivativeID((String) vehicleDerivative.getSelectedItem());
         // An ID of 0 from the lookup means the typed name is not in the cached list, so a new row
         // is created; a match skips the insert entirely.
         if (ID == 0) {
            try {
               ID = (int) IDGenerator.getID("tblVehicleDerivative", "ID");
               String description = (String) vehicleDerivative.getSelectedItem();
               // The make and model IDs are looked up from the current selections at insert time,
               // so the derivative row is tied to whatever make and model are chosen when the
               // session is saved.
               int vehicleMakeID = getVehicleMakeID((String) vehicleMake.getSelectedItem());
               int vehicleModelID = getVehicleModelID((String) vehicleModel.getSelectedItem());
               String saveStatement = " insert into tblVehicleDerivative " +
                     "  (ID, " +
                     "   Description, " +
                     "   VehicleMakeID, " +
                     "   VehicleModelID) " +
                     "values (" +
                     ID + "," +
                     "'" + StringManager.SQLStringFormat(description) + "'" + "," +
                     vehicleMakeID + "," +
                     vehicleModelID + ")";
               Params.db_statement.executeUpdate(saveStatement);
               // The new ID and name are appended to the cached lists only after the insert
               // succeeds, so a failed insert leaves the cache unchanged and the next save tries
               // again.
               vehicleDerivativeIDs.addElement(new Integer(ID));
               vehicleDerivativeNames.addElement(description);
            }
            catch (SQLException ex) {
               // SQL failures are rethrown as a plain Exception whose message carries the SQL
               // state and vendor error code, so the caller can show them in a dialog.
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
               // Non-SQL failures, such as from the ID generator, pass through unchanged.
               throw ex;
            }
         }
      }
      return ID;
   }

   /**
    * Returns the ID of the selected fuel type, inserting a new tblFuelType row when the name is
    * not yet cached. Returns 0 when the selection is null or empty.
    */
   private int saveFuelType()
      throws Exception {
      int ID = 0;
      if (fuelType.getSelectedItem() != null && !((String) fuelType.getSelectedItem()).equals("")) {
         ID = getFuelTypeID((String) fuelType.getSelectedItem());
         if (ID == 0) {
            try {
               ID = (int) IDGenerator.getID("tblFuelType", "ID");
               String description = (String) fuelType.getSelectedItem();
               String saveStatement = " insert into tblFuelType " +
                     "  (ID, " +
                     "   Description) " +
                     "values (" +
                     ID + "," +
                     "'" + StringManager.SQLStringFormat(description) + "'" +
                     ")";
               Params.db_statement.executeUpdate(saveStatement);
               // The cache is updated after the insert, so a repeat save in the same session finds
               // the ID instead of inserting a duplicate row.
               fuelTypeIDs.addElement(new Integer(ID));
               fuelTypeNames.addElement(description);
            }
            catch (SQLException ex) {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
               throw ex;
            }
         }
      }
      return ID;
   }

   /**
    * Returns the ID of the selected body style, inserting a new tblBodyStyle row when the name is
    * not yet cached. Returns 0 when the selection is null or empty.
    */
   private int saveBodyStyle()
      throws Exception {
      int ID = 0;
      if (bodyStyle.getSelectedItem() != null && !((String) bodyStyle.getSelectedItem()).equals("")) {
         ID = getBodyStyleID((String) bodyStyle.getSelectedItem());
         if (ID == 0) {
            try {
               ID = (int) IDGenerator.getID("tblBodyStyle", "ID");
               String description = (String) bodyStyle.getSelectedItem();
               String saveStatement = " insert into tblBodyStyle " +
                     "  (ID, " +
                     "   Description) " +
                     "values (" +
                     ID + "," +
                     "'" + StringManager.SQLStringFormat(description) + "'" +
                     ")";
               Params.db_statement.executeUpdate(saveStatement);
               bodyStyleIDs.addElement(new Integer(ID));
               bodyStyleNames.addElement(description);
            }
            catch (SQLException ex) {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
               throw ex;
            }
         }
      }
      return ID;
   }

   /**
    * Returns the ID of the selected transmission, inserting a new tblTransmission row when the
    * name is not yet cached. Returns 0 when the selection is null or empty.
    */
   private int saveTransmission()
      throws Exception {
      int ID = 0;
      if (transmission.getSelectedItem() != null && !((String) transmission.getSelectedItem()).equals("")) {
         ID = getTransmissionID((String) transmission.getSelectedItem());
         if (ID == 0) {
            try {
               ID = (int) IDGenerator.getID("tblTransmission", "ID");
               String description = (String) transmission.getSelectedItem();
               String saveStatement = " insert into tblTransmission " +
                     "  (ID, " +
                     "   Description) " +
                     "values (" +
                     ID + "," +
                     "'" + StringManager.SQLStringFormat(description) + "'" +
                     ")";
               Params.db_statement.executeUpdate(saveStatement);
               transmissionIDs.addElement(new Integer(ID));
               transmissionNames.addElement(description);
            }
            catch (SQLException ex) {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
               throw ex;
            }
         }
      }
      return ID;
   }

   /**
    * Returns the ID of the selected tyre make, inserting a new tblTyreMake row when the name is
    * not yet cached. Returns 0 when the selection is null or empty.
    */
   private int saveTyreMake()
      throws Exception {
      int ID = 0;
      if (tyreMake.getSelectedItem() != null && !((String) tyreMake.getSelectedItem()).equals("")) {
         ID = getTyreMakeID((String) tyreMake.getSelectedItem());
         if (ID == 0) {
            try {
               ID = (int) IDGenerator.getID("tblTyreMake", "ID");
               String description = (String) tyreMake.getSelectedItem();
               String saveStatement = " insert into tblTyreMake " +
                     "  (ID, " +
                     "   Description) " +
                     "values (" +
                     ID + "," +
                     "'" + StringManager.SQLStringFormat(description) + "'" +
                     ")";
               Params.db_statement.executeUpdate(saveStatement);
               tyreMakeIDs.addElement(new Integer(ID));
               tyreMakeNames.addElement(description);
            }
            catch (SQLException ex) {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
               throw ex;
            }
         }
      }
      return ID;
   }

   /**
    * Returns the ID of the selected tyre model, inserting a new tblTyreModel row when the name is
    * not yet cached. Returns 0 when the selection is null or empty.
    */
   private int saveTyreModel()
      throws Exception {
      int ID = 0;
      if (tyreModel.getSelectedItem() != null && !((String) tyreModel.getSelectedItem()).equals("")) {
         ID = getTyreModelID((String) tyreModel.getSelectedItem());
         if (ID == 0) {
            try {
               ID = (int) IDGenerator.getID("tblTyreModel", "ID");
               String description = (String) tyreModel.getSelectedItem();
               // The make ID is read from the cache, so saveTyreMake must run before this method
               // whenever the make is new; otherwise the model row is stored against make ID 0.
               int tyreMakeID = getTyreMakeID((String) tyreMake.getSelectedItem());
               String saveStatement = " insert into tblTyreModel " +
                     "  (ID, " +
                     "   Description, " +
                     "   TyreMakeID) " +
                     "values (" +
                     ID + "," +
                     "'" + StringManager.SQLStringFormat(description) + "'" + "," +
                     tyreMakeID + ")";
               Params.db_statement.executeUpdate(saveStatement);
               tyreModelIDs.addElement(new Integer(ID));
               tyreModelNames.addElement(description);
            }
            catch (SQLException ex) {
               throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
            }
            catch (Exception ex) {
               throw ex;
            }
         }
      }
      return ID;
   }

   /**
    * Checks the fields a session cannot be saved without, in screen order. The first missing field
    * takes focus and its message is thrown for the caller to display.
    */
   public void checkMand()
      throws Exception {
      if (testDate.getSelectedDate() == null) {
         testDate.requestFocus();
         throw new Exception("Enter a test date");
      }
      if (vehicleMake.getSelectedItem() == null || ((String) vehicleMake.getSelectedItem()).equals("")) {
         vehicleMake.requestFocus();
         throw new Exception("Enter a vehicle make");
      }
      if (vehicleModel.getSelectedItem() == null || ((String) vehicleModel.getSelectedItem()).equals("")) {
         vehicleModel.requestFocus();
         throw new Exception("Enter a vehicle model");
      }
   }

   /**
    * Sets up formats and child panels, loads the lookup lists, then clears the form. The lists
    * must be loaded before clear() runs, because clear() selects index 0 in each combo box.
    */
   public void init() {
      vrm.setFormatStyle((byte) 0);
      // One and two decimal place formats with '.' as the decimal point, ',' for grouping and '-'
      // for negatives; for example 1234.5 shows as "1,234.5" or "1,234.50".
      AmountFieldFormat oneDPFormat = new AmountFieldFormat("###,##0.0", '.', ',', '-', true, "", false, false);
      AmountFieldFormat twoDPFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
      engineSize.setAmountFormat(twoDPFormat);
      batterySize.setAmountFormat(oneDPFormat);
      ecuXRef.setAmountFormat(twoDPFormat);
      officialUrbanMPG.setAmountFormat(oneDPFormat);
      officialExtraUrbanMPG.setAmountFormat(oneDPFormat);
      officialCombinedMPG.setAmountFormat(oneDPFormat);
      ambientTemperature.setAmountFormat(oneDPFormat);
      humidity.setAmountFormat(oneDPFormat);
      ambientPressure.setAmountFormat(oneDPFormat);

      // Each child panel sets itself up before the first clear() below calls clear() on it.
      urbanResults.init();
      extraUrbanResults.init();
      combinedResults.init();
      airCon.init();
      sisterVehicles.init();
      data.init();
      trueMPG.init();
      alerts.init();

      // A failed lookup load is reported but does not stop set-up, so the form still opens with
      // whatever lists did load.
      try {
         getVehicleMakes();
         getFuelTypes();
         getBodyStyles();
         getTransmissions();
         getTyreMakes();
      }
      catch (Exception ex) {
         JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      clear();
      testDate.requestFocus();
   }

   /**
    * Resets the form to a new, unsaved session. A testSessionID of 0 marks the session as not yet
    * stored.
    */
   public void clear() {
      testSessionID = 0;
      previous.setEnabled(false);
      next.setEnabled(false);
      testDate.setSelectedDate(null);
      status.setSelectedIndex(0);
      // currStatus records the status as loaded, so later code can compare it with the user's
      // choice.
      currStatus = status.getSelectedIndex();
      vrm.setText("");
      vin.setText("");
      coreID.setText("");
      editionID.setText("");
      vehicleMake.setSelectedIndex(0);
      vehicleModel.setSelectedIndex(0);
      vehicleModelYear.setText("");
      // Setting a numeric field to empty may throw; the error is ignored because a blank field is
      // the intended state.
      try {
         euroStage.setNumber("");
      }
      catch (Exception ex) {}
      try {
         engineSize.setAmount("");
      }
      catch (Exception ex) {}
      vehicleDerivative.setSelectedIndex(0);
      try {
         drivenWheels.setNumber("");
      }
      catch (Exception ex) {}
      power.setText("");
      fuelType.setSelectedIndex(0);
      bodyStyle.setSelectedIndex(0);
      try {
         numDoors.setNumber("");
      }
      catch (Exception ex) {}
      try {
         numGears.setNumber("");
      }
      catch (Exception ex) {}
      transmission.setSelectedIndex(0);
      try {
         batterySize.setAmount("");
      }
      catch (Exception ex) {}
      try {
         ecuXRef.setAmount("");
      }
      catch (Exception ex) {}
      try {
         officialUrbanMPG.setAmount("");
      }
      catch (Exception ex) {}
      try {
         officialExtraUrbanMPG.setAmount("");
      }
      catch (Exception ex) {}
      try {
         officialCombinedMPG.setAmount("");
      }
      catch (Exception ex) {}

      filename.setText("");
      try {
         startMileage.setNumber("");
      }
      catch (Exception ex) {}
      try {
         endMileage.setNumber("");
      }
      catch (Exception ex) {}
      drivingSetting.setText("");
      try {
         officialKerbWeight.setNumber("");
      }
      catch (Exception ex) {}
      try {
         actualWeightEmpty.setNumber("");
      }
      catch (Exception ex) {}
      try {
         preTestWeight.setNumber("");
      }
      catch (Exception ex) {}
      try {
         postTestWeight.setNumber("");
      }
      catch (Exception ex) {}
      try {
         flowMeterSize.setNumber("");
      }
      catch (Exception ex) {}
      try {
         ambientTemperature.setAmount("");
      }
      catch (Exception ex) {}
      try {
         humidity.setAmount("");
      }
      catch (Exception ex) {}
      try {
         ambientPressure.setAmount("");
      }
      catch (Exception ex) {}

      tyreMake.setSelectedIndex(0);
      tyreModel.setSelectedIndex(0);
      try {
         tyreWidth.setNumber("");
      }
      catch (Exception ex) {}
      try {
         tyreAspectRatio.setNumber("");
      }
      catch (Exception ex) {}
      try {
         tyreRimDiameter.setNumber("");
      }
      catch (Exception ex) {}

      testDrivers.setText("");
      measurementCO2.setSelected(false);
      measurementCO.setSelected(false);
      measurementNO2.setSelected(false);
      measurementNO.setSelected(false);
      measurementTHC.setSelected(false);
      measurementParticulates.setSelected(false);
      notes.setText("");
      urbanResults.clear();
      extraUrbanResults.clear();
      combinedResults.clear();
      airCon.clear();
      sisterVehicles.clear();
      data.clear();
      trueMPG.clear();
      alerts.clear();
      // Cleared here so a later save treats the form as a new session until a find succeeds.
      foundTestSession = false;
      testDate.requestFocus();
   }

   /**
    * Loads the given session by ID. Any error is shown in a dialog rather than passed to the
    * caller.
    */
   public void showTestSession(Long testSessionID) {
      this.testSessionID = testSessionID.longValue();
      try {
         find();
      }
      catch (Exception ex) {
         JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Clears the form before loading, so values from the previous session cannot remain in fields
    * the loaded record leaves empty. The ID is set after clear(), because clear() resets it to 0.
    */
   public void find(long testSessionID, boolean enablePrevious, boolean enableNext)
      throws Exception {
      clear();
      this.testSessionID = testSessionID;
      previous.setEnabled(enablePrevious);
      next.setEnabled(enableNext);
      find();
   }
}
