package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.standbysoft.component.date.swing.JDatePicker;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.util.Vector;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

class TestSession extends JPanel
{
   /**
    * Spliced directly into the lookup query in modified(), so it must identify the row to load
    * whenever foundTestSession is true.
    */
   private long       testSessionID;
   private JDatePicker   testDate;
   /**
    * The combo is filled from sessionStatus, so its selected index is the status value stored and
    * compared in modified().
    */
   private JComboBox     status                = new JComboBox(TestSession.sessionStatus);
   private FormattedTextField   vrm            = new FormattedTextField(8);
   private TextField     vin                   = new TextField(10);
   private TextField     coreID                = new TextField(10);
   private TextField     editionID             = new TextField(10);
   private AutoCompleteComboBox  vehicleMake   = new AutoCompleteComboBox(new Vector());
   private AutoCompleteComboBox  vehicleModel  = new AutoCompleteComboBox(new Vector());
   private TextField     vehicleModelYear      = new TextField(4);
   private NumberField   euroStage             = new NumberField(5);
   private AmountField   engineSize            = new AmountField(5);
   private AutoCompleteComboBox    vehicleDerivative = new AutoCompleteComboBox(new Vector()) ;
   private NumberField   drivenWheels          = new NumberField(5);   
   private TextField     power                 = new TextField(5);
   private AutoCompleteComboBox    fuelType          = new AutoCompleteComboBox(new Vector());
   private AutoCompleteComboBox    bodyStyle         = new AutoCompleteComboBox(new Vector());
   private NumberField   numDoors              = new NumberField(5);
   private NumberField   numGears              = new NumberField(5);
   private AutoCompleteComboBox    transmission      = new AutoCompleteComboBox(new Vector());
   private AmountField   batterySize           = new AmountField(5);
   private AmountField   ecuXRef               = new AmountField(5);
   private AmountField   officialUrbanMPG      = new AmountField(5);
   private AmountField   officialExtraUrbanMPG = new AmountField(5);
   private AmountField   officialCombinedMPG   = new AmountField(5);
   private TextField     filename              = new TextField(34);
   private NumberField   startMileage          = new NumberField(5);
   private NumberField   endMileage            = new NumberField(5);
   private TextField     drivingSetting        = new TextField(20);
   private NumberField   officialKerbWeight    = new NumberField(5);
   private NumberField   actualWeightEmpty     = new NumberField(5);
   private NumberField   preTestWeight         = new NumberField(5);
   private NumberField   postTestWeight        = new NumberField(5);
   private NumberField   flowMeterSize         = new NumberField(5);
   private AmountField   ambientTemperature    = new AmountField(5);
   private AmountField   humidity              = new AmountField(5);
   private AmountField   ambientPressure       = new AmountField(5);
   private AutoCompleteComboBox tyreMake       = new AutoCompleteComboBox(new Vector());
   private AutoCompleteComboBox tyreModel      = new AutoCompleteComboBox(new Vector());
   private NumberField   tyreWidth             = new NumberField(5);
   private NumberField   tyreAspectRatio       = new NumberField(5);
   private NumberField   tyreRimDiameter       = new NumberField(5);
   private TextField     testDrivers           = new TextField(25);
   private JCheckBox     measurementCO2        = new JCheckBox(" CO2", false);
   private JCheckBox     measurementCO         = new JCheckBox(" CO", false);
   private JCheckBox     measurementNO2        = new JCheckBox(" NO2", false);
   private JCheckBox     measurementNO         = new JCheckBox(" NO", false);
   private JCheckBox     measurementTHC        = new JCheckBox(" THC", false);
   private JCheckBox     measurementParticulates=new JCheckBox(" Particulates", false);

   private TestSessionResults     urbanResults;
   private TestSessionResults     extraUrbanResults;
   private TestSessionResults     combinedResults;
   private TestSessionAirCon      airCon;
   private TestSessionSisterVehicle sisterVehicles;
   private TestSessionData          data;
   private TestSessionTrueMPG       trueMPG;
   private TestSessionAlert         alerts;

   private TextArea      notes                 = new TextArea(5,5);

   /**
    * Decides whether modified() loads a stored row to compare against or compares against empty
    * defaults.
    */
   private boolean    foundTestSession         = false;

   /**
     * Checks whether any of the fields in the test session have
     * been modified from the values stored in the database.
     *
     * @return true if a field has been modified, false otherwise
     */
   public boolean modified()
   {
      // Each local shadows the field of the same name and holds the stored value. The
      // this.-qualified fields hold what is on screen.
      boolean modifiedFlag   = false;
      LightDateField    testDate                 = new LightDateField();
      // The locals start at zero, empty or false. When no row is read, a new session counts as
      // modified as soon as any field differs from these defaults.
      int               status                   = 0;
      String            vrm                      = "";
      String            vin                      = "";
      String            coreID                   = "";
      String            editionID                = "";
      int               vehicleMakeID            = 0;
      int               vehicleModelID           = 0;
      String            vehicleModelYear         = "";
      int               euroStage                = 0;
      float             engineSize               = 0;
      int               vehicleDerivativeID      = 0;
      int               drivenWheels             = 0;
      String            power                    = "";
      int               fuelTypeID               = 0;
      int               bodyStyleID              = 0;
      int               numDoors                 = 0;
      int               numGears                 = 0;
      int               transmissionID           = 0;
      float             batterySize              = 0;
      float             ecuXRef                  = 0;
      float             officialUrbanMPG         = 0;
      float             officialExtraUrbanMPG    = 0;
      float             officialCombinedMPG      = 0;
      String            filename                 = "";
      int               startMileage             = 0;
      int               endMileage               = 0;
      String            drivingSetting           = "";
      int               officialKerbWeight       = 0;
      int               actualWeightEmpty        = 0;
      int               preTestWeight            = 0;
      int               postTestWeight           = 0;
      int               flowMeterSize            = 0;
      float             ambientTemperature       = 0;
      float             humidity                 = 0;
      float             ambientPressure          = 0;
      int               tyreMakeID               = 0;
      int               tyreModelID              = 0;
      int               tyreWidth                = 0;
      int               tyreAspectRatio          = 0;
      int               tyreRimDiameter          = 0;
      String            testDrivers              = "";
      boolean           measurementCO2           = false;
      boolean           measurementCO            = false;
      boolean           measurementNO2           = false;
      boolean           measurementNO            = false;
      boolean           measurementTHC           = false;
      boolean           measurementParticulates  = false;
      String            notes                    = "";

      // The stored date and the picker date are both rendered with the same display format, so the
      // text comparison below is like-for-like rather than raw-date equality.
      testDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
      LightDateField    testDt = new LightDateField();
      testDt.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
      // testDt carries the on-screen date taken from the picker field, not from the database.
      testDt.setDate(this.testDate.getSelectedDate());
      // Only an existing session has a row to load. Otherwise the defaults above act as the
      // baseline.
      if (foundTestSession)
      {
         // Column order here fixes the indices read below: TestDate is 1 and Notes is 49. Adding,
         // removing or reordering a column means renumbering every getter that follows it.
         String query = " select TestDate,\t     Status,\t     VRM,\t     VIN,\t     CoreID,\t     EditionID,\t     VehicleMakeID,\t     VehicleModelID,\t     VehicleModelYear,        EuroStage,        EngineSize,        VehicleDerivativeID,        DrivenWheels,        Power,        FuelTypeID,        BodyStyleID,        NumDoors,        NumGears,        TransmissionID,        BatterySize,        ECUXRef,        OfficialUrbanMPG,        OfficialExtraUrbanMPG,        OfficialCombinedMPG,        Filename,        StartMileage,        EndMileage,        DrivingSetting,        OfficialKerbWeight,        ActualWeightEmpty,        PreTestWeight,        PostTestWeight,        FlowMeterSize,        AmbientTemperature,        Humidity,        AmbientPressure,\t     TyreMakeID,\t     TyreModelID,\t     TyreWidth,\t     TyreAspectRatio,\t     TyreRimDiameter,        TestDrivers,        MeasurementCO2,        MeasurementCO,        MeasurementNO2,        MeasurementNO,        MeasurementTHC,        MeasurementParticulates,        Notes from   tblTestSession where  ID = "
                        + testSessionID;
         try
         {
            ResultSet   resultSet = Params.db_statement.executeQuery(query);
            // If no row matches testSessionID, every value keeps its default and the comparison
            // runs against those.
            if (resultSet.next())
            {
               testDate.setDate(resultSet.getDate(1));
               status                     = resultSet.getInt(2);
               vrm                        = resultSet.getString(3);
               vin                        = resultSet.getString(4);
               coreID                     = resultSet.getString(5);
               editionID                  = resultSet.getString(6);
               vehicleMakeID              = resultSet.getInt(7);
               vehicleModelID             = resultSet.getInt(8);
               vehicleModelYear           = resultSet.getString(9);
               euroStage                  = resultSet.getInt(10);
               engineSize                 = resultSet.getFloat(11);
               vehicleDerivativeID        = resultSet.getInt(12);
               drivenWheels               = resultSet.getInt(13);
               power                      = resultSet.getString(14);
               fuelTypeID                 = resultSet.getInt(15);
               bodyStyleID                = resultSet.getInt(16);
               numDoors                   = resultSet.getInt(17);
               numGears                   = resultSet.getInt(18);
               transmissionID             = resultSet.getInt(19);
               batterySize                = resultSet.getFloat(20);
               ecuXRef                    = resultSet.getFloat(21);
               officialUrbanMPG           = resultSet.getFloat(22);
               officialExtraUrbanMPG      = resultSet.getFloat(23);
               officialCombinedMPG        = resultSet.getFloat(24);
               filename                   = resultSet.getString(25);
               startMileage               = resultSet.getInt(26);
               endMileage                 = resultSet.getInt(27);
               drivingSetting             = resultSet.getString(28);
               officialKerbWeight         = resultSet.getInt(29);
               actualWeightEmpty          = resultSet.getInt(30);
               preTestWeight              = resultSet.getInt(31);
               postTestWeight             = resultSet.getInt(32);
               flowMeterSize              = resultSet.getInt(33);
               ambientTemperature         = resultSet.getFloat(34);
               humidity                   = resultSet.getFloat(35);
               ambientPressure            = resultSet.getFloat(36);
               tyreMakeID                 = resultSet.getInt(37);
               tyreModelID                = resultSet.getInt(38);
               tyreWidth                  = resultSet.getInt(39);
               tyreAspectRatio            = resultSet.getInt(40);
               tyreRimDiameter            = resultSet.getInt(41);
               testDrivers                = resultSet.getString(42);

               // These columns are read as text and turned into booleans further down, not read as
               // booleans directly.
               String measureCO2          = resultSet.getString(43);
               String measureCO           = resultSet.getString(44);
               String measureNO2          = resultSet.getString(45);
               String measureNO           = resultSet.getString(46);
               String measureTHC          = resultSet.getString(47);
               String measureParticulates = resultSet.getString(48);

               notes                      = resultSet.getString(49);

               // Null columns become "" and every string is trimmed. This keeps equals() from
               // failing on null, and it means a blank field matches a null column. The screen
               // side is trimmed too, so surrounding spaces never count as a change.
               if (vrm != null)
                  vrm = vrm.trim();
               else
                  vrm = "";
               if (vin != null)
                  vin = vin.trim();
               else
                  vin = "";

               if (coreID != null)
                  coreID = coreID.trim();
               else
                  coreID = "";
               if (editionID != null)
                  editionID = editionID.trim();
               else
                  editionID = "";
               if (vehicleModelYear != null)
                  vehicleModelYear = vehicleModelYear.trim();
               else
                  vehicleModelYear = "";
               if (power != null)
                  power = power.trim();
               else
                  power = "";
               if (filename != null)
                  filename = filename.trim();
               else
                 filename = "";
               if (drivingSetting != null)
                  drivingSetting = drivingSetting.trim();
               else
                  drivingSetting = "";
               if (testDrivers != null)
                  testDrivers = testDrivers.trim();
               else
                  testDrivers = "";
               if (notes != null)
                  notes = notes.trim();
               else
                  notes = "";
               // Only the exact value "T" marks a measurement as selected. Null, "t", "F" or any
               // other text reads as false.
               if (measureCO2 != null && measureCO2.equals("T") )
                  measurementCO2 = true;
               if (measureCO != null && measureCO.equals("T") )
                  measurementCO = true;
               if (measureNO2 != null && measureNO2.equals("T") )
                  measurementNO2 = true;
               if (measureNO != null && measureNO.equals("T") )
                  measurementNO = true;
               if (measureTHC != null && measureTHC.equals("T") )
                  measurementTHC = true;
               if (measureParticulates != null && measureParticulates.equals("T") )
                  measurementParticulates = true;

               }
            resultSet.close();
         }
         catch(Exception ex)
         {
            return false;
         }
      }         

      // A date is compared through its formatted text. Two dates that format the same, such as
      // differing only in time of day, count as equal.
      if (testDate.getText().equals(testDt.getText()) == false)
         modifiedFlag = true;
      // The stored status is an index into sessionStatus, which fills the status combo. Reordering
      // that array changes the meaning of every stored status.
      if (status != this.status.getSelectedIndex())
         modifiedFlag = true;
      if (vrm.equals(this.vrm.getText().trim()) == false)
         modifiedFlag = true;
      if (vin.equals(this.vin.getText().trim()) == false)
         modifiedFlag = true;
      if (coreID.equals(this.coreID.getText().trim()) == false)
         modifiedFlag = true;
      if (editionID.equals(this.editionID.getText().trim()) == false)
         modifiedFlag = true;
      // Combo selections are compared by the ID their displayed text resolves to, not by the text
      // itself.
      if (vehicleMakeID != getVehicleMakeID((String ) vehicleMake.getSelectedItem()))
         modifiedFlag = true;
      if (vehicleModelID != getVehicleModelID((String ) vehicleModel.getSelectedItem()))
         modifiedFlag = true;
      if (vehicleModelYear.equals(this.vehicleModelYear.getText().trim()) == false)
         modifiedFlag = true;
      // NumberField values are compared as ints against getInt results. A null numeric column
      // reads as 0, so an empty stored value matches a field showing 0.
      if (euroStage != this.euroStage.getNumber())
         modifiedFlag = true;
      // The on-screen amount is narrowed to float because the stored value came from getFloat. For
      // example, 1.6 read as float and 1.6 narrowed to float compare equal, where the wider 1.6
      // would not.
      if (engineSize != (float) this.engineSize.getAmount())
         modifiedFlag = true;
      if (vehicleDerivativeID != getVehicleDerivativeID((String ) vehicleDerivative.getSelectedItem()))
         modifiedFlag = true;
      if (drivenWheels != this.drivenWheels.getNumber()) 
         modifiedFlag = true;
      if (power.equals(this.power.getText().trim()) == false)
         modifiedFlag = true;
      if (fuelTypeID != getFuelTypeID((String ) fuelType.getSelectedItem())) 
         modifiedFlag = true;
      if (bodyStyleID != getBodyStyleID((String ) bodyStyle.getSelectedItem())) 
         modifiedFlag = true;
      if (numDoors != this.numDoors.getNumber())
         modifiedFlag = true;
      if (numGears != this.numGears.getNumber())
         modifiedFlag = true;
      if (transmissionID != getTransmissionID((String ) transmission.getSelectedItem())) 
         modifiedFlag = true;
      if (batterySize != (float) this.batterySize.getAmount())
         modifiedFlag = true;
       if (ecuXRef != (float) this.ecuXRef.getAmount())
         modifiedFlag = true;
       if (officialUrbanMPG != (float) this.officialUrbanMPG.getAmount())
         modifiedFlag = true;
      if (officialExtraUrbanMPG != (float) this.officialExtraUrbanMPG.getAmount())
         modifiedFlag = true;
      if (officialCombinedMPG != (float) this.officialCombinedMPG.getAmount())
         modifiedFlag = true;
      if (filename.equals(this.filename.getText().trim()) == false)
         modifiedFlag = true;
      if (startMileage != this.startMileage.getNumber())
         modifiedFlag = true;
      if (endMileage != this.endMileage.getNumber())
         modifiedFlag = true;
      if (drivingSetting.equals(this.drivingSetting.getText().trim()) == false)
         modifiedFlag = true;
      if (officialKerbWeight != this.officialKerbWeight.getNumber())
         modifiedFlag = true;
      if (actualWeightEmpty != this.actualWeightEmpty.getNumber())
         modifiedFlag = true;
      if (preTestWeight != this.preTestWeight.getNumber())
         modifiedFlag = true;
      if (postTestWeight != this.postTestWeight.getNumber())
         modifiedFlag = true;
      if (flowMeterSize != this.flowMeterSize.getNumber())
         modifiedFlag = true;
      if (ambientTemperature != (float) this.ambientTemperature.getAmount())
         modifiedFlag = true;
      if (humidity != (float) this.humidity.getAmount())
         modifiedFlag = true;
      if (ambientPressure != (float) this.ambientPressure.getAmount())
         modifiedFlag = true;
      if (tyreMakeID != getTyreMakeID((String ) tyreMake.getSelectedItem())) 
         modifiedFlag = true;
      if (tyreModelID != getTyreModelID((String ) tyreModel.getSelectedItem()))
         modifiedFlag = true;
      if (tyreWidth != this.tyreWidth.getNumber())
         modifiedFlag = true;
      if (tyreAspectRatio != this.tyreAspectRatio.getNumber())
         modifiedFlag = true;
      if (tyreRimDiameter != this.tyreRimDiameter.getNumber()) 
         modifiedFlag = true;
      if (testDrivers.equals(this.testDrivers.getText().trim()) == false)
         modifiedFlag = true;

      // Checkbox state is compared against the "T" flags decoded above.
      if (measurementCO2 != this.measurementCO2.isSelected())
         modifiedFlag = true;
      if (measurementCO != this.measurementCO.isSelected())
         modifiedFlag = true;
      if (measurementNO2 != this.measurementNO2.isSelected())
         modifiedFlag = true;
      if (measurementNO != this.measurementNO.isSelected())
         modifiedFlag = true;
      if (measurementTHC != this.measurementTHC.isSelected())
         modifiedFlag = true;
      if (measurementParticulates != this.measurementParticulates.isSelected())
         modifiedFlag = true;
      if (notes.equals(this.notes.getText().trim()) == false)
         modifiedFlag = true;

      // The checks never stop early. Every comparison and every sub-panel's modified() runs even
      // after a change has been found.
      if (urbanResults.modified())
         modifiedFlag = true;
      if (extraUrbanResults.modified())
         modifiedFlag = true;
      if (combinedResults.modified())
         modifiedFlag = true;
      if (airCon.modified())
         modifiedFlag = true;
      if (sisterVehicles.modified())
         modifiedFlag = true;
      if (data.modified())
         modifiedFlag = true;
      if (trueMPG.modified())
         modifiedFlag = true;
      if (alerts.modified())
         modifiedFlag = true;

      // True if any single field or any sub-panel differs from its stored value.
      return modifiedFlag;
   }

   /**
    * The listener goes on each child component rather than the panel itself, because keystrokes
    * are delivered to the focused field, not to its container. A new input field needs its own
    * line here or its keystrokes will not reach l.
    */
   @Override
   public void addKeyListener(KeyListener l)
   {
         // Every field and sub-panel must already exist when this is called, or the call fails at
         // the first null one.
         testDate.addKeyListener(l);
         status.addKeyListener(l);
         vrm.addKeyListener(l);

         vin.addKeyListener(l);
         coreID.addKeyListener(l);
         editionID.addKeyListener(l);
         vehicleMake.addKeyListener(l);
         vehicleModel.addKeyListener(l);
         vehicleModelYear.addKeyListener(l);
         euroStage.addKeyListener(l);
         engineSize.addKeyListener(l);
         vehicleDerivative.addKeyListener(l);
         drivenWheels.addKeyListener(l);
         power.addKeyListener(l);
         fuelType.addKeyListener(l);
         bodyStyle.addKeyListener(l);
         numDoors.addKeyListener(l);
         numGears.addKeyListener(l);
         transmission.addKeyListener(l);
         batterySize.addKeyListener(l);
         ecuXRef.addKeyListener(l);
         officialUrbanMPG.addKeyListener(l);
         officialExtraUrbanMPG.addKeyListener(l);
         officialCombinedMPG.addKeyListener(l);
         filename.addKeyListener(l);
         startMileage.addKeyListener(l);
         endMileage.addKeyListener(l);
         drivingSetting.addKeyListener(l);
         officialKerbWeight.addKeyListener(l);
         actualWeightEmpty.addKeyListener(l);
         preTestWeight.addKeyListener(l);
         postTestWeight.addKeyListener(l);
         flowMeterSize.addKeyListener(l);
         ambientTemperature.addKeyListener(l);
         humidity.addKeyListener(l);
         ambientPressure.addKeyListener(l);
         tyreMake.addKeyListener(l);
         tyreModel.addKeyListener(l);
         tyreWidth.addKeyListener(l);
         tyreAspectRatio.addKeyListener(l);
         tyreRimDiameter.addKeyListener(l);
         testDrivers.addKeyListener(l);
         measurementCO2.addKeyListener(l);
         measurementCO.addKeyListener(l);
         measurementNO2.addKeyListener(l);
         measurementNO.addKeyListener(l);
         measurementTHC.addKeyListener(l);
         measurementParticulates.addKeyListener(l);

         notes.addKeyListener(l);

         // Sub-panels receive the same listener through their own addKeyListener, which passes it
         // on to their children.
         urbanResults.addKeyListener(l);
         extraUrbanResults.addKeyListener(l);
         combinedResults.addKeyListener(l);
         airCon.addKeyListener(l);
         sisterVehicles.addKeyListener(l);
         data.addKeyListener(l);
         trueMPG.addKeyListener(l);
         alerts.addKeyListener(l);
   }
}
