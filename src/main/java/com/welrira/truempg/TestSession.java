package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.standbysoft.component.date.swing.JDatePicker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Panel for editing a test session: the session's detail form, its navigation
 * and status controls, and the tabbed layout that holds the other session
 * sections.
 */
class TestSession extends JPanel {
   /**
    * Labels for the status list; a session's status is the index into this array, so the order
    * here must match the sessionStatus_ constants below.
    */
   public static final String[] sessionStatus = {"Pending", "Checking", "Ignore", "Rejected", "Publishing"};
   /**
    * Index constants into sessionStatus. Renumbering or reordering either side changes which label
    * a stored index shows.
    */
   public static final int sessionStatus_PENDING = 0;
   public static final int sessionStatus_CHECKING = 1;
   public static final int sessionStatus_IGNORE = 2;
   public static final int sessionStatus_REJECTED = 3;
   public static final int sessionStatus_PUBLISHING = 4;

   /**
    * Owner passed in by the caller; kept as a plain Object because this class never calls anything
    * on it.
    */
   private Object parent;
   private JFrame parentFrame;
   private long testSessionID;
   private JButton previous = new JButton(Images.upIcon), next = new JButton(Images.downIcon);
   private JComboBox status = new JComboBox(sessionStatus);

   /**
    * The section panels are built before setupPanel() because setupPanel() adds airCon and
    * sisterVehicles to the tab pane directly; building them afterwards would hand null components
    * to the tabs.
    */
   TestSession(Object parent, JFrame parentFrame) {
      this.parent = parent;
      this.parentFrame = parentFrame;

      // The third argument tells the three result panels apart: 1 for urban, 2 for extra-urban and
      // 3 for combined, matching the field names they are stored in.
      urbanResults = new TestSessionResults(this, this.parentFrame, 1);
      extraUrbanResults = new TestSessionResults(this, this.parentFrame, 2);
      combinedResults = new TestSessionResults(this, this.parentFrame, 3);
      airCon = new TestSessionAirCon(this, this.parentFrame);
      sisterVehicles = new TestSessionSisterVehicle(this, this.parentFrame);
      data = new TestSessionData(this, this.parentFrame);
      trueMPG = new TestSessionTrueMPG(this, this.parentFrame);
      alerts = new TestSessionAlert(this, this.parentFrame);

      setupPanel();
   }

   private void setupPanel() {
      // navigation buttons
      previous.setPreferredSize(new Dimension(22, 22));
      previous.setMaximumSize(new Dimension(22, 22));
      previous.setToolTipText("Previous record");
      // The current record is saved before moving. If actionSave() throws, previousRecord() never
      // runs, so the user stays on the unsaved record and sees the error message.
      previous.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               actionSave();
               previousRecord();
            }
            catch (Exception ex) {
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
         }
      });

      next.setPreferredSize(new Dimension(22, 22));
      next.setMaximumSize(new Dimension(22, 22));
      next.setToolTipText("Next record");
      // Same save-then-move order as the previous button. A failed save blocks navigation instead
      // of discarding the edits.
      next.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               actionSave();
               nextRecord();
            }
            catch (Exception ex) {
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
         }
      });

      // date of test; a missing month or year is taken from the current date
      testDate = new JDatePicker() {
         // Fills in a missing month or year from Params.getCurrentDate() before the normal commit.
         // For example, a date typed as day 5 only, with the current date in March 2024, commits
         // as 5 March 2024.
         public void commitEdit() {
           if (!dateModel.isSet(Calendar.MONTH)) {
              // A failure to read the current date is ignored, so that part stays unset and
              // super.commitEdit() decides how to treat the incomplete date.
              try {
                 dateModel.set(Calendar.MONTH, Params.getCurrentDate().get(Calendar.MONTH));
              }
              catch (Exception e) {}
           }
           if (!dateModel.isSet(Calendar.YEAR)) {
              try {
                 dateModel.set(Calendar.YEAR, Params.getCurrentDate().get(Calendar.YEAR));
              }
              catch (Exception e) {}
           }           
           // Must stay last so the parent commit sees the filled-in month and year.
           super.commitEdit();
         }
      };
      testDate.setPreferredSize(new Dimension(100, 20));
      testDate.setEditable(true);

      // status select list
      status.setEditable(false);
      status.setBackground(Color.white);
      status.setFont(status.getFont().deriveFont(Font.PLAIN));
      status.setPreferredSize(new Dimension((int)status.getPreferredSize().getWidth(), 20));
      // checkStatus() runs before currStatus is updated. If it throws, the list is set back to the
      // last accepted index, so currStatus always holds the last status that passed checkStatus().
      status.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               checkStatus();
               currStatus = status.getSelectedIndex();
            }
            catch (Exception ex) {
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               // Calling setSelectedIndex here fires this listener again. With the earlier value
               // restored, checkStatus() is expected to pass and simply record the same index.
               status.setSelectedIndex(currStatus);
            }
         }
      });

      // vehicle make select list
      vehicleMake.setEditable(true);
      vehicleMake.setBackground(Color.white);
      vehicleMake.setFont(vehicleMake.getFont().deriveFont(Font.PLAIN));
      // Non-strict, so text that matches no list entry is kept instead of being forced to an
      // existing make. The same applies to the other combo boxes below.
      vehicleMake.setStrict(false);
      // Both the action and item listeners reload models and then derivatives, so one change may
      // trigger the reload twice. Derivatives are loaded after models because they depend on the
      // model selection.
      vehicleMake.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               getVehicleModels();
               getVehicleDerivatives();
            }
            catch (Exception ex) {
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      vehicleMake.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent ie) {
            // Only SELECTED events reload the lists. The DESELECTED event for the item being
            // replaced is skipped, so each change reloads once per selection and not twice.
            if (ie.getStateChange() == ItemEvent.SELECTED) {
               try {
                  getVehicleModels();
                  getVehicleDerivatives();
               }
               catch (Exception ex) {
                  JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }
            }
         }
      });

      // vehicle model select list
      vehicleModel.setEditable(true);
      vehicleModel.setBackground(Color.white);
      vehicleModel.setFont(vehicleModel.getFont().deriveFont(Font.PLAIN));
      vehicleModel.setStrict(false);
      // Changing the model reloads only the derivatives; makes are unaffected.
      vehicleModel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               getVehicleDerivatives();
            }
            catch (Exception ex) {
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      vehicleModel.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent ie) {
            if (ie.getStateChange() == ItemEvent.SELECTED) {
               try {
                  getVehicleDerivatives();
               }
               catch (Exception ex) {
                  JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               }
            }
         }
      });

      // vehicle derivative select list
      vehicleDerivative.setEditable(true);
      vehicleDerivative.setBackground(Color.white);
      vehicleDerivative.setFont(vehicleDerivative.getFont().deriveFont(Font.PLAIN));
      vehicleDerivative.setStrict(false);

      // fuel types select list
      fuelType.setEditable(true);
      fuelType.setBackground(Color.white);
      fuelType.setFont(fuelType.getFont().deriveFont(Font.PLAIN));
      fuelType.setStrict(false);

      // body style select list
      bodyStyle.setEditable(true);
      bodyStyle.setBackground(Color.white);
      bodyStyle.setFont(bodyStyle.getFont().deriveFont(Font.PLAIN));
      bodyStyle.setStrict(false);

      // transmissions select list
      transmission.setEditable(true);
      transmission.setBackground(Color.white);
      transmission.setFont(transmission.getFont().deriveFont(Font.PLAIN));
      transmission.setStrict(false);

      // align number fields
      coreID.setHorizontalAlignment(JTextField.RIGHT);
      editionID.setHorizontalAlignment(JTextField.RIGHT);
      power.setHorizontalAlignment(JTextField.RIGHT);
      euroStage.setHorizontalAlignment(JTextField.RIGHT);
      engineSize.setHorizontalAlignment(JTextField.RIGHT);
      drivenWheels.setHorizontalAlignment(JTextField.RIGHT);
      numDoors.setHorizontalAlignment(JTextField.RIGHT);
      numGears.setHorizontalAlignment(JTextField.RIGHT);
      batterySize.setHorizontalAlignment(JTextField.RIGHT);
      ecuXRef.setHorizontalAlignment(JTextField.RIGHT);
      officialUrbanMPG.setHorizontalAlignment(JTextField.RIGHT);
      officialExtraUrbanMPG.setHorizontalAlignment(JTextField.RIGHT);
      officialCombinedMPG.setHorizontalAlignment(JTextField.RIGHT);

      // **** setup panels **** //

      // navigation panel
      JPanel navigationPanel = new JPanel();
      navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
      navigationPanel.add(previous);
      navigationPanel.add(next);
      navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

      // date panel
      JPanel testDatePanel = new JPanel();
      testDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      // The trailing spaces pad the label so the picker lines up with the field column of the
      // details grid below.
      testDatePanel.add(new JLabel("Date of test:                        "));
      testDatePanel.add(testDate);
      testDatePanel.add(new JLabel("        Status: "));
      testDatePanel.add(status);
      testDatePanel.add(navigationPanel);
      testDatePanel.setBorder(new EmptyBorder(0, 5, 0, 0));

      // setup details panel
      // field panels
      JPanel vrmPanel = new JPanel();
      vrmPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      vrmPanel.add(vrm);

      JPanel vinPanel = new JPanel();
      vinPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      vinPanel.add(vin);

      JPanel coreIDPanel = new JPanel();
      coreIDPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      coreIDPanel.add(coreID);

      JPanel editionIDPanel = new JPanel();
      editionIDPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      editionIDPanel.add(editionID);

      JPanel vehicleMakePanel = new JPanel();
      vehicleMakePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      vehicleMakePanel.add(vehicleMake);

      JPanel vehicleModelPanel = new JPanel();
      vehicleModelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      vehicleModelPanel.add(vehicleModel);

      JPanel vehicleModelYearPanel = new JPanel();
      vehicleModelYearPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      vehicleModelYearPanel.add(vehicleModelYear);

      JPanel euroStagePanel = new JPanel();
      euroStagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      euroStagePanel.add(euroStage);

      JPanel engineSizePanel = new JPanel();
      engineSizePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      engineSizePanel.add(engineSize);

      JPanel vehicleDerivativePanel = new JPanel();
      vehicleDerivativePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      vehicleDerivativePanel.add(vehicleDerivative);

      JPanel drivenWheelsPanel = new JPanel();
      drivenWheelsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      drivenWheelsPanel.add(drivenWheels);

      JPanel powerPanel = new JPanel();
      powerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      powerPanel.add(power);

      JPanel fuelTypePanel = new JPanel();
      fuelTypePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      fuelTypePanel.add(fuelType);

      JPanel bodyStylePanel = new JPanel();
      bodyStylePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      bodyStylePanel.add(bodyStyle);

      JPanel numDoorsPanel = new JPanel();
      numDoorsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      numDoorsPanel.add(numDoors);

      JPanel numGearsPanel = new JPanel();
      numGearsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      numGearsPanel.add(numGears);

      JPanel transmissionPanel = new JPanel();
      transmissionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      transmissionPanel.add(transmission);

      JPanel batterySizePanel = new JPanel();
      batterySizePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      batterySizePanel.add(batterySize);

      JPanel ecuXRefPanel = new JPanel();
      ecuXRefPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      ecuXRefPanel.add(ecuXRef);

      JPanel officialUrbanMPGPanel = new JPanel();
      officialUrbanMPGPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      officialUrbanMPGPanel.add(officialUrbanMPG);

      JPanel officialExtraUrbanMPGPanel = new JPanel();
      officialExtraUrbanMPGPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      officialExtraUrbanMPGPanel.add(officialExtraUrbanMPG);

      JPanel officialCombinedMPGPanel = new JPanel();
      officialCombinedMPGPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      officialCombinedMPGPanel.add(officialCombinedMPG);

      // label panel
      JPanel labelsPanel = new JPanel();
      // 22 rows, one per detail label. It must match fieldsPanel's row count and order so each
      // label sits beside its field. The 7 px gap here against 3 px in fieldsPanel makes up for
      // labels being shorter than the field panels.
      labelsPanel.setLayout(new GridLayout(22, 0, 0, 7));
      labelsPanel.add(new JLabel("VRM (Registration): "));
      labelsPanel.add(new JLabel("VIN: "));
      labelsPanel.add(new JLabel("Core ID: "));
      labelsPanel.add(new JLabel("Edition ID: "));
      labelsPanel.add(new JLabel("Vehicle make: "));
      labelsPanel.add(new JLabel("Vehicle model: "));
      labelsPanel.add(new JLabel("Model year: "));
      labelsPanel.add(new JLabel("Euro stage: "));
      labelsPanel.add(new JLabel("Engine size: "));
      labelsPanel.add(new JLabel("Vehicle derivative: "));
      labelsPanel.add(new JLabel("Driven wheels: "));
      labelsPanel.add(new JLabel("Power: "));
      labelsPanel.add(new JLabel("Fuel type: "));
      labelsPanel.add(new JLabel("Body style: "));
      labelsPanel.add(new JLabel("Number of doors: "));
      labelsPanel.add(new JLabel("Number of gears: "));
      labelsPanel.add(new JLabel("Transmission: "));
      labelsPanel.add(new JLabel("Battery size (kWh): "));
      labelsPanel.add(new JLabel("ECU X-ref: "));
      labelsPanel.add(new JLabel("Official urban MPG: "));
      labelsPanel.add(new JLabel("Official extra-urban MPG: "));
      labelsPanel.add(new JLabel("Official combined MPG: "));

      // fields panel
      JPanel fieldsPanel = new JPanel();
      // Rows are added in the same order as the labels above. Adding a field means adding a label
      // at the same position and keeping both row counts equal.
      fieldsPanel.setLayout(new GridLayout(22, 0, 0, 3));
      fieldsPanel.add(vrmPanel);
      fieldsPanel.add(vinPanel);
      fieldsPanel.add(coreIDPanel);
      fieldsPanel.add(editionIDPanel);
      fieldsPanel.add(vehicleMakePanel);
      fieldsPanel.add(vehicleModelPanel);
      fieldsPanel.add(vehicleModelYearPanel);
      fieldsPanel.add(euroStagePanel);
      fieldsPanel.add(engineSizePanel);
      fieldsPanel.add(vehicleDerivativePanel);
      fieldsPanel.add(drivenWheelsPanel);
      fieldsPanel.add(powerPanel);
      fieldsPanel.add(fuelTypePanel);
      fieldsPanel.add(bodyStylePanel);
      fieldsPanel.add(numDoorsPanel);
      fieldsPanel.add(numGearsPanel);
      fieldsPanel.add(transmissionPanel);
      fieldsPanel.add(batterySizePanel);
      fieldsPanel.add(ecuXRefPanel);
      fieldsPanel.add(officialUrbanMPGPanel);
      fieldsPanel.add(officialExtraUrbanMPGPanel);
      fieldsPanel.add(officialCombinedMPGPanel);

      // vehicle details panel
      JPanel testSessionPanel = new JPanel();
      // The labels and fields sit side by side as two grids. They are only aligned because both
      // grids have the same row count and order.
      testSessionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      testSessionPanel.add(labelsPanel);
      testSessionPanel.add(fieldsPanel);

      // add panels
      JPanel detailsPanel = new JPanel();
      detailsPanel.setLayout(new BorderLayout(20, 0));
      // Placed WEST so the form keeps its preferred width instead of stretching to fill the tab.
      detailsPanel.add(testSessionPanel, BorderLayout.WEST);
      detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

      // notes panel
      notes.setWrapStyleWord(true);
      notes.setLineWrap(true);
      JPanel notesPanel = new JPanel();
      notesPanel.setLayout(new BorderLayout(0, 0));
      notesPanel.add(new JScrollPane(notes), BorderLayout.CENTER);
      notesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

      // add test session panels
      JTabbedPane testSessionPane = new JTabbedPane();
      // The tab titles are shown in the order they are added, so inserting a tab shifts the index
      // of every tab after it.
      testSessionPane.setTabPlacement(JTabbedPane.BOTTOM);
      testSessionPane.add("Details", detailsPanel);
      testSessionPane.add("Conditions", setupConditionsPanel());
      testSessionPane.add("Measurements", setupMeasurementsPanel());
      testSessionPane.add("Results", setupResultsPanel());
      // airCon and sisterVehicles are added as panels themselves, while the other sections go
      // through the setup methods.
      testSessionPane.add("AC", airCon);
      testSessionPane.add("Sister Vehicles", sisterVehicles);
      testSessionPane.add("Data", setupDataPanel());
      testSessionPane.add("True MPG", setupTrueMPGPanel());
      testSessionPane.add("Notes", notesPanel);

      // add panels
      setLayout(new BorderLayout(0, 10));
      add(testDatePanel, BorderLayout.NORTH);
      add(testSessionPane, BorderLayout.CENTER);
      setBorder(new EmptyBorder(5, 5, 5, 5));

   }

   private JDatePicker testDate;
   /**
    * The detail fields are built as field initialisers, which Java runs before the constructor
    * body, so they already exist when setupPanel() configures and lays them out. testDate alone is
    * created inside setupPanel().
    */
   private FormattedTextField vrm = new FormattedTextField(8);
   private TextField vin = new TextField(10);
   private TextField coreID = new TextField(10);
   private TextField editionID = new TextField(10);
   /**
    * Each combo box starts with an empty list and is filled at runtime.
    */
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
   /**
    * The measurement check boxes start unchecked.
    */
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
   /**
    * Starts false until a session is found.
    */
   private boolean foundTestSession = false;

   /**
    * Parallel lists: each ID at index i belongs to the name at the same index in its paired names
    * list. Both lists of a pair must be filled and cleared together, or looking up an ID by its
    * shown name will return the wrong one.
    */
   private Vector<Integer> vehicleMakeIDs = new Vector();
   private Vector<String> vehicleMakeNames = new Vector();
   private Vector<Integer> vehicleModelIDs = new Vector();
   private Vector<String> vehicleModelNames = new Vector();
   private Vector<Integer> vehicleDerivativeIDs = new Vector();
   private Vector<String> vehicleDerivativeNames = new Vector();
   private Vector<Integer> fuelTypeIDs = new Vector();
   private Vector<String> fuelTypeNames = new Vector();
   private Vector<Integer> bodyStyleIDs = new Vector();
   private Vector<String> bodyStyleNames = new Vector();
   private Vector<Integer> transmissionIDs = new Vector();
   private Vector<String> transmissionNames = new Vector();
   private Vector<Integer> tyreMakeIDs = new Vector();
   private Vector<String> tyreMakeNames = new Vector();
   private Vector<Integer> tyreModelIDs = new Vector();
   private Vector<String> tyreModelNames = new Vector();

   /**
    * The last status index accepted by checkStatus(). The status listener falls back to it when a
    * change is refused. It starts at 0, which is sessionStatus_PENDING.
    */
   private int currStatus;
}
