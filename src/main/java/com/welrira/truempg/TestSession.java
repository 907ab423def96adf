/*
 * Shows a Swing panel that edits one vehicle test session row in tblTestSession, keyed by
 * testSessionID. It also hosts child panels for results, air-con, sister vehicles, raw data, True
 * MPG and alerts, and each of them loads and saves by that same ID. find reads the stored row into
 * the form and then asks every child panel to load, and save inserts or updates the row and then
 * asks every child panel to save. modified compares the form and the children against what is
 * stored. Lookup combo boxes are backed by parallel ID and name vectors refilled from lookup
 * tables, and a typed name missing from a list is inserted as a new lookup row while saving. The
 * True MPG calculation fits an exponential CO2 model in R over the session's data rows, combines
 * the fitted coefficients with the urban and extra-urban results and benchmarks from
 * tblParameters, then replaces the stored True MPG row and alerts; saving and record movement go
 * to the parent object through reflection.
 */
package com.welrira.truempg;

import com.standbysoft.component.date.swing.JDatePicker;
import com.welrira.textfields.AmountField;
import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextArea;
import com.welrira.textfields.TextField;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import rcaller.RCaller;

/**
 * Panel for editing a test session: the session's detail form, its navigation
 * and status controls, and the tabbed layout that holds the other session
 * sections.
 *
 * This panel edits one test session, identified by testSessionID. It holds the condition fields,
 * the measurement flags, the urban, extra-urban and combined results, the loaded data, and the
 * True MPG and alert views.
 *
 * A panel bound to one testSessionID. getParameters reads that session's rows and fits an
 * exponential CO2 model in R.
 *
 * Panel for one test session. Each lookup combo box is backed by two parallel vectors, where the
 * same index pairs an ID with its display name. Parent actions are reached by reflection on the
 * parent object.
 *
 * Panel for entering and maintaining a vehicle test session. New lookup values
 * (derivative, fuel type, body style, transmission, tyre make and model) typed
 * by the user are saved to the database when first used.
 */
class TestSession extends JPanel {
   /**
    * Labels for the status combo. The selected index, not the label, is what save writes to the
    * Status column and what find hands back to setSelectedIndex, so the order of this array is the
    * stored encoding and the constants below name its positions.
    */
   public static final String[] sessionStatus = {"Pending", "Checking", "Ignore", "Rejected", "Publishing"};
   /**
    * checkStatus and loadData use the literal values 4 and 3 for the Publishing and Rejected
    * positions rather than these constants, so reordering the array changes what those literals
    * select as well.
    */
   public static final int sessionStatus_PENDING = 0;
   public static final int sessionStatus_CHECKING = 1;
   public static final int sessionStatus_IGNORE = 2;
   public static final int sessionStatus_REJECTED = 3;
   public static final int sessionStatus_PUBLISHING = 4;

   /**
    * Owner object whose public no-argument actionSave, previousRecord and nextRecord methods are
    * found and invoked by reflection. Its type is not checked here, so a parent without one of
    * them fails with NoSuchMethodException the first time the matching button is pressed.
    */
   private Object parent;
   /**
    * Frame that owns every error and information dialog and the file chooser opened here; it is
    * also passed to each child panel and to the export classes.
    */
   private JFrame parentFrame;
   /**
    * Key of the session on screen. clear sets it to 0, save replaces it with a generated ID when
    * it inserts, and it is passed to every child panel's find and save and embedded in the SQL
    * this class builds.
    */
   private long testSessionID;
   /**
    * Record navigation buttons. clear disables both, and only find(long, boolean, boolean) turns
    * them on, using flags supplied by the caller.
    */
   private JButton previous = new JButton(Images.upIcon), next = new JButton(Images.downIcon);
   /**
    * Status chooser over sessionStatus; its listener checks a move to Publishing and rolls the
    * selection back to currStatus when the check fails.
    */
   private JComboBox status = new JComboBox(sessionStatus);

   /**
    * The parent is kept only as an Object because it is reached through reflection, while
    * parentFrame is the typed owner for dialogs.
    */
   TestSession(Object parent, JFrame parentFrame) {
      this.parent = parent;
      this.parentFrame = parentFrame;

      // The child panels are created before setupPanel runs because setupPanel places them into
      // tabs and wraps them in sub-panels, so they must already exist. The three results panels
      // get the modes 1, 2 and 3 and are later shown under the Urban, Extra-Urban and Combined
      // tabs.
      urbanResults = new TestSessionResults(this, this.parentFrame, 1);
      extraUrbanResults = new TestSessionResults(this, this.parentFrame, 2);
      combinedResults = new TestSessionResults(this, this.parentFrame, 3);
      airCon = new TestSessionAirCon(this, this.parentFrame);
      sisterVehicles = new TestSessionSisterVehicle(this, this.parentFrame);
      data = new TestSessionData(this, this.parentFrame);
      trueMPG = new TestSessionTrueMPG(this, this.parentFrame);
      alerts = new TestSessionAlert(this, this.parentFrame);

      // Layout is built here in the constructor, but formats, lookup lists and the blank form
      // state come from init, which the owner calls afterwards.
      setupPanel();
   }

   /**
    * Configures the header controls and the Details tab, then assembles the nine-tab pane; the
    * other tab contents come from the setupXxxPanel helpers, which also wire their own buttons.
    */
   private void setupPanel() {
      // navigation buttons
      previous.setPreferredSize(new Dimension(22, 22));
      // Maximum size is pinned to the preferred size as well, so a layout that honours maximum
      // sizes keeps the icon buttons square.
      previous.setMaximumSize(new Dimension(22, 22));
      previous.setToolTipText("Previous record");
      // Saves through the parent before moving so edits on screen are written first. If actionSave
      // throws, previousRecord is not reached and the message is shown instead, leaving the
      // current record displayed.
      previous.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               // actionSave goes through the parent rather than calling save here, so whatever the
               // parent does around saving also happens before navigation.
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
      // Same save-then-move order as the previous button: a failed save keeps the current record
      // on screen and reports the error in a dialog.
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
         // Runs before the picker's own commit so that the date it parses already carries
         // defaults. When only a day is entered, the month and year are taken from
         // Params.getCurrentDate. A failure reading the current date is swallowed, which leaves
         // that field unset, and super.commitEdit runs in every case.
         public void commitEdit() {
           if (!dateModel.isSet(Calendar.MONTH)) {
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
           // The picker's own commit runs last and turns the completed model into the selected
           // date that checkMand, save and modified read.
           super.commitEdit();
         }
      };
      // The date field is made editable so a date can be typed as well as picked; typed input goes
      // through commitEdit above.
      testDate.setPreferredSize(new Dimension(100, 20));
      testDate.setEditable(true);

      // status select list
      status.setEditable(false);
      // The status combo is not editable, so its selected index is always a position in
      // sessionStatus.
      status.setBackground(Color.white);
      status.setFont(status.getFont().deriveFont(Font.PLAIN));
      status.setPreferredSize(new Dimension((int)status.getPreferredSize().getWidth(), 20));
      // checkStatus runs first and currStatus is updated only after it passes, so currStatus holds
      // the last index that was accepted and can be restored when a later change is refused.
      status.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               checkStatus();
               // Recorded here because the catch block below uses it as the value to fall back to.
               currStatus = status.getSelectedIndex();
            }
            catch (Exception ex) {
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
               // Putting back the previous index fires this same listener again with the old
               // index, which is then checked and stored, so the combo and currStatus end up
               // agreeing.
               status.setSelectedIndex(currStatus);
            }
         }
      });

      // vehicle make select list
      vehicleMake.setEditable(true);
      // The make combo is editable so a make missing from the list can be typed; saveVehicleMake
      // inserts such a name as a new tblVehicleMake row when the session is saved.
      vehicleMake.setBackground(Color.white);
      vehicleMake.setFont(vehicleMake.getFont().deriveFont(Font.PLAIN));
      vehicleMake.setStrict(false);
      // A different make changes which models and derivatives are valid, so both lists are
      // reloaded. Models are reloaded first because getVehicleDerivatives reads the model
      // selection as well as the make.
      vehicleMake.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            try {
               // getVehicleModels resolves the make text to an ID through the make vectors; a
               // typed make not yet stored resolves to 0.
               getVehicleModels();
               getVehicleDerivatives();
            }
            catch (Exception ex) {
               JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
         }
      });
      // The item listener also reacts to choices made from the drop-down list. The SELECTED test
      // skips the DESELECTED event sent for the previous item. When both listeners fire for one
      // change, the reload simply runs twice, and each run clears and refills the vectors from
      // scratch.
      vehicleMake.addItemListener(new ItemListener() {
         public void itemStateChanged(ItemEvent ie) {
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
      // Derivatives are filtered by both make ID and model ID, so a model change reloads only the
      // derivative list; the model list itself is left alone.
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
      // Mirrors the make item listener: only the SELECTED half of an item change triggers the
      // derivative reload.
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
      // The derivative combo is editable with no listener of its own because nothing depends on
      // it; a typed derivative is inserted by saveVehicleDerivative under the current make and
      // model IDs.
      vehicleDerivative.setBackground(Color.white);
      vehicleDerivative.setFont(vehicleDerivative.getFont().deriveFont(Font.PLAIN));
      vehicleDerivative.setStrict(false);

      // fuel types select list
      fuelType.setEditable(true);
      // Fuel type feeds the calculation as well as the form: createTrueMPG turns the selected name
      // into an ID and reads FuelDensity for it, so a typed name that has not been saved yet
      // resolves to ID 0.
      fuelType.setBackground(Color.white);
      fuelType.setFont(fuelType.getFont().deriveFont(Font.PLAIN));
      fuelType.setStrict(false);

      // body style select list
      bodyStyle.setEditable(true);
      // Body style and transmission are flat lookups with no dependent lists, so they get
      // formatting only and no listeners.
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
      // Identifier and numeric fields are right-aligned; power is a plain TextField here but is
      // aligned the same way as the numeric fields.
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
      // The navigation buttons sit inside the header row, to the right of the status combo, with a
      // small left border separating them.
      navigationPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
      navigationPanel.add(previous);
      navigationPanel.add(next);
      navigationPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

      // date panel
      JPanel testDatePanel = new JPanel();
      // The header row carries the date, status and navigation buttons and is added above the tab
      // pane, so it stays visible whichever tab is open.
      testDatePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      testDatePanel.add(new JLabel("Date of test:                        "));
      testDatePanel.add(testDate);
      testDatePanel.add(new JLabel("        Status: "));
      testDatePanel.add(status);
      testDatePanel.add(navigationPanel);
      testDatePanel.setBorder(new EmptyBorder(0, 5, 0, 0));

      // setup details panel
      // field panels
      JPanel vrmPanel = new JPanel();
      // Each field is wrapped in its own left-aligned FlowLayout panel because GridLayout
      // stretches a component to fill its cell, whereas FlowLayout keeps it at its preferred
      // width.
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
      // Labels and fields sit in two parallel GridLayouts of 22 rows, so the nth label lines up
      // with the nth field panel. A new field needs an entry at the same position in both grids,
      // and the row counts must be raised together.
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
      // Same 22-row count as the labels grid; the smaller vertical gap here is paired with the
      // taller field panels so that the rows line up.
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
      // The label and field grids are placed side by side in a left-aligned flow so the form keeps
      // its natural width instead of stretching across the tab.
      testSessionPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
      testSessionPanel.add(labelsPanel);
      testSessionPanel.add(fieldsPanel);

      // add panels
      JPanel detailsPanel = new JPanel();
      // Placing the form in BorderLayout.WEST keeps it at its preferred width on a wide window.
      detailsPanel.setLayout(new BorderLayout(20, 0));
      detailsPanel.add(testSessionPanel, BorderLayout.WEST);
      detailsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

      // notes panel
      notes.setWrapStyleWord(true);
      // Word wrapping keeps long notes within the scroll pane's width so only a vertical scroll
      // bar is needed.
      notes.setLineWrap(true);
      JPanel notesPanel = new JPanel();
      notesPanel.setLayout(new BorderLayout(0, 0));
      notesPanel.add(new JScrollPane(notes), BorderLayout.CENTER);
      notesPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

      // add test session panels
      JTabbedPane testSessionPane = new JTabbedPane();
      // Tabs are placed along the bottom edge and appear in the order added here. The AC and
      // Sister Vehicles tabs hold the child panels directly, while the other tabs hold panels
      // built by the setup helpers.
      testSessionPane.setTabPlacement(JTabbedPane.BOTTOM);
      testSessionPane.add("Details", detailsPanel);
      testSessionPane.add("Conditions", setupConditionsPanel());
      testSessionPane.add("Measurements", setupMeasurementsPanel());
      testSessionPane.add("Results", setupResultsPanel());
      testSessionPane.add("AC", airCon);
      testSessionPane.add("Sister Vehicles", sisterVehicles);
      testSessionPane.add("Data", setupDataPanel());
      testSessionPane.add("True MPG", setupTrueMPGPanel());
      // Notes get a tab of their own and are saved with the session row through the last bound
      // parameter in save.
      testSessionPane.add("Notes", notesPanel);

      // add panels
      setLayout(new BorderLayout(0, 10));
      add(testDatePanel, BorderLayout.NORTH);
      add(testSessionPane, BorderLayout.CENTER);
      setBorder(new EmptyBorder(5, 5, 5, 5));

   }

   /**
    * Assigned in setupPanel as an anonymous subclass, so it is null until the constructor has
    * called setupPanel.
    */
   private JDatePicker testDate;
   /**
    * Registration field; init sets format style 0 on it, find trims its text, and save stores
    * empty text as NULL.
    */
   private FormattedTextField vrm = new FormattedTextField(8);
   private TextField vin = new TextField(10);
   private TextField coreID = new TextField(10);
   private TextField editionID = new TextField(10);
   /**
    * Lookup combos start with empty lists. init and the selection listeners fill them through
    * setDataList from the name vectors declared below.
    */
   private AutoCompleteComboBox vehicleMake = new AutoCompleteComboBox(new Vector());
   private AutoCompleteComboBox vehicleModel = new AutoCompleteComboBox(new Vector());
   private TextField vehicleModelYear = new TextField(4);
   private NumberField euroStage = new NumberField(5);
   /**
    * Engine size shows two decimals after init and is written with getAmount as a plain number in
    * the session SQL.
    */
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
   /**
    * Compared with the adjusted combined MPG in the 110% and 90% alerts of createTrueMPG, and
    * shown with two decimals after init.
    */
   private AmountField ecuXRef = new AmountField(5);
   /**
    * The official MPG figures drive the above-official and below-70% alerts in createTrueMPG. The
    * combined figure also drives the two variance ratios, which stay at -1 when it is 0.
    */
   private AmountField officialUrbanMPG = new AmountField(5);
   private AmountField officialExtraUrbanMPG = new AmountField(5);
   private AmountField officialCombinedMPG = new AmountField(5);
   /**
    * Path of the raw data file. loadData and the cleansed export both require it to be non-empty
    * and to exist on disk, and it is saved with the session.
    */
   private TextField filename = new TextField(34);
   private NumberField startMileage = new NumberField(5);
   private NumberField endMileage = new NumberField(5);
   private TextField drivingSetting = new TextField(20);
   /**
    * Weights, flow meter size and mileages are integer NumberFields, written with getNumber
    * straight into the session SQL.
    */
   private NumberField officialKerbWeight = new NumberField(5);
   private NumberField actualWeightEmpty = new NumberField(5);
   private NumberField preTestWeight = new NumberField(5);
   private NumberField postTestWeight = new NumberField(5);
   private NumberField flowMeterSize = new NumberField(5);
   private AmountField ambientTemperature = new AmountField(5);
   private AmountField humidity = new AmountField(5);
   private AmountField ambientPressure = new AmountField(5);
   /**
    * Tyre make and model are a second cascade: changing the make reloads the models through
    * getTyreModels.
    */
   private AutoCompleteComboBox tyreMake = new AutoCompleteComboBox(new Vector());
   private AutoCompleteComboBox tyreModel = new AutoCompleteComboBox(new Vector());
   private NumberField tyreWidth = new NumberField(5);
   private NumberField tyreAspectRatio = new NumberField(5);
   private NumberField tyreRimDiameter = new NumberField(5);
   private TextField testDrivers = new TextField(25);
   /**
    * Stored as 'T' or 'F' in the Measurement columns. find and modified treat any other value,
    * NULL included, as unchecked.
    */
   private JCheckBox measurementCO2 = new JCheckBox(" CO2", false);
   private JCheckBox measurementCO = new JCheckBox(" CO", false);
   private JCheckBox measurementNO2 = new JCheckBox(" NO2", false);
   private JCheckBox measurementNO = new JCheckBox(" NO", false);
   private JCheckBox measurementTHC = new JCheckBox(" THC", false);
   private JCheckBox measurementParticulates = new JCheckBox(" Particulates", false);
   /**
    * The urban and extra-urban results are the per-test rows that the True MPG calculation
    * adjusts; the combined results feed only the tested combined averages stored alongside them.
    */
   private TestSessionResults urbanResults;
   private TestSessionResults extraUrbanResults;
   private TestSessionResults combinedResults;
   private TestSessionAirCon airCon;
   private TestSessionSisterVehicle sisterVehicles;
   /**
    * Holds the loaded data rows. Its row count decides whether a freshly loaded file is rejected
    * for having fewer than 1,800 rows.
    */
   private TestSessionData data;
   /**
    * Views over the rows createTrueMPG writes; they are reloaded with find after each calculation
    * because the calculation writes only to the database.
    */
   private TestSessionTrueMPG trueMPG;
   private TestSessionAlert alerts;
   private TextArea notes = new TextArea(5, 5);
   /**
    * True once the row for testSessionID has been read by find or written by save. modified
    * compares against the stored row only when this is true, and against blank defaults otherwise.
    */
   private boolean foundTestSession = false;

   /**
    * Each lookup uses an ID vector and a name vector kept at the same length, where index i pairs
    * an ID with its description. The refill methods put ID 0 with an empty name at index 0, so the
    * blank choice maps to 0. A name not in the list also maps to 0, which the save methods read as
    * not yet stored.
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
    * Index of the last status that passed checkStatus, used to roll the combo back when a change
    * is refused.
    */
   private int currStatus;


  /**
   * Builds the Conditions tab: ten right-aligned numeric fields, the tyre make and model cascade,
   * and a 17-row label and field grid laid out like the Details tab.
   */
  private JPanel setupConditionsPanel() {
    startMileage.setHorizontalAlignment(SwingConstants.RIGHT);
    endMileage.setHorizontalAlignment(SwingConstants.RIGHT);
    officialKerbWeight.setHorizontalAlignment(SwingConstants.RIGHT);
    actualWeightEmpty.setHorizontalAlignment(SwingConstants.RIGHT);
    preTestWeight.setHorizontalAlignment(SwingConstants.RIGHT);
    postTestWeight.setHorizontalAlignment(SwingConstants.RIGHT);
    flowMeterSize.setHorizontalAlignment(SwingConstants.RIGHT);
    ambientTemperature.setHorizontalAlignment(SwingConstants.RIGHT);
    humidity.setHorizontalAlignment(SwingConstants.RIGHT);
    ambientPressure.setHorizontalAlignment(SwingConstants.RIGHT);

    tyreMake.setEditable(true);
    tyreMake.setBackground(Color.white);
    tyreMake.setFont(tyreMake.getFont().deriveFont(Font.PLAIN));
    tyreMake.setStrict(false);
    // Tyre models are filtered by tyre make, so any make change reloads that list through
    // getTyreModels; as with vehicle make, both the action event and the SELECTED item event
    // trigger it.
    tyreMake.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          try {
            getTyreModels();
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });
    // The SELECTED check ignores the DESELECTED half of the item change, so each real change
    // reloads once from this listener.
    tyreMake.addItemListener(
      new ItemListener() {
        public void itemStateChanged(ItemEvent ie) {
          if (ie.getStateChange() == ItemEvent.SELECTED) {
            try {
              getTyreModels();
            } catch (Exception ex) {
              JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
          }
        }
      });

    // The tyre model combo is editable with no listener; a typed model is inserted by
    // saveTyreModel under the tyre make ID resolved at save time.
    tyreModel.setEditable(true);
    tyreModel.setBackground(Color.white);
    tyreModel.setFont(tyreModel.getFont().deriveFont(Font.PLAIN));
    tyreModel.setStrict(false);


    JPanel startMileagePanel = new JPanel();
    startMileagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    startMileagePanel.add(startMileage);
    JPanel endMileagePanel = new JPanel();
    endMileagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    endMileagePanel.add(endMileage);
    JPanel drivingSettingPanel = new JPanel();
    drivingSettingPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    drivingSettingPanel.add(drivingSetting);
    JPanel officialKerbWeightPanel = new JPanel();
    officialKerbWeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    officialKerbWeightPanel.add(officialKerbWeight);
    JPanel actualWeightEmptyPanel = new JPanel();
    actualWeightEmptyPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    actualWeightEmptyPanel.add(actualWeightEmpty);
    JPanel preTestWeightPanel = new JPanel();
    preTestWeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    preTestWeightPanel.add(preTestWeight);
    JPanel postTestWeightPanel = new JPanel();
    postTestWeightPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    postTestWeightPanel.add(postTestWeight);
    JPanel flowMeterSizePanel = new JPanel();
    flowMeterSizePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    flowMeterSizePanel.add(flowMeterSize);
    JPanel ambientTemperaturePanel = new JPanel();
    ambientTemperaturePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    ambientTemperaturePanel.add(ambientTemperature);
    JPanel humidityPanel = new JPanel();
    humidityPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    humidityPanel.add(humidity);
    JPanel ambientPressurePanel = new JPanel();
    ambientPressurePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    ambientPressurePanel.add(ambientPressure);

    JPanel tyreMakePanel = new JPanel();
    tyreMakePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    tyreMakePanel.add(tyreMake);
    JPanel tyreModelPanel = new JPanel();
    tyreModelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    tyreModelPanel.add(tyreModel);
    JPanel tyreWidthPanel = new JPanel();
    tyreWidthPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    tyreWidthPanel.add(tyreWidth);
    JPanel tyreAspectRatioPanel = new JPanel();
    tyreAspectRatioPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    tyreAspectRatioPanel.add(tyreAspectRatio);
    JPanel tyreRimDiameterPanel = new JPanel();
    tyreRimDiameterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    tyreRimDiameterPanel.add(tyreRimDiameter);
    JPanel testDriversPanel = new JPanel();
    testDriversPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    testDriversPanel.add(testDrivers);

    JPanel labelsPanel = new JPanel();
    // Same parallel-grid rule as the Details tab: 17 labels here and 17 field panels below,
    // matched by position.
    labelsPanel.setLayout(new GridLayout(17, 0, 0, 7));
    labelsPanel.add(new JLabel("Start mileage: "));
    labelsPanel.add(new JLabel("End mileage: "));
    labelsPanel.add(new JLabel("Driving setting: "));
    labelsPanel.add(new JLabel("Official kerb weight (Kg): "));
    labelsPanel.add(new JLabel("Actual weight empty (Kg): "));
    labelsPanel.add(new JLabel("Pre-test weight (Kg): "));
    labelsPanel.add(new JLabel("Post-test weight (Kg): "));
    labelsPanel.add(new JLabel("Flow meter size (mm): "));
    labelsPanel.add(new JLabel("Ambient temperature (degrees C): "));
    labelsPanel.add(new JLabel("Relative humidity (%): "));
    labelsPanel.add(new JLabel("Ambient pressure (mbar): "));
    labelsPanel.add(new JLabel("Tyre make: "));
    labelsPanel.add(new JLabel("Tyre model: "));
    labelsPanel.add(new JLabel("Tyre width: "));
    labelsPanel.add(new JLabel("Tyre aspect ratio: "));
    labelsPanel.add(new JLabel("Tyre rim diameter: "));
    labelsPanel.add(new JLabel("Test drivers: "));

    JPanel fieldsPanel = new JPanel();
    // Row count and order must match the labels grid above; the last row holds the free-text test
    // drivers field.
    fieldsPanel.setLayout(new GridLayout(17, 0, 0, 3));
    fieldsPanel.add(startMileagePanel);
    fieldsPanel.add(endMileagePanel);
    fieldsPanel.add(drivingSettingPanel);
    fieldsPanel.add(officialKerbWeightPanel);
    fieldsPanel.add(actualWeightEmptyPanel);
    fieldsPanel.add(preTestWeightPanel);
    fieldsPanel.add(postTestWeightPanel);
    fieldsPanel.add(flowMeterSizePanel);
    fieldsPanel.add(ambientTemperaturePanel);
    fieldsPanel.add(humidityPanel);
    fieldsPanel.add(ambientPressurePanel);
    fieldsPanel.add(tyreMakePanel);
    fieldsPanel.add(tyreModelPanel);
    fieldsPanel.add(tyreWidthPanel);
    fieldsPanel.add(tyreAspectRatioPanel);
    fieldsPanel.add(tyreRimDiameterPanel);
    fieldsPanel.add(testDriversPanel);

    JPanel conditionsPanel = new JPanel();
    conditionsPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    conditionsPanel.add(labelsPanel);
    conditionsPanel.add(fieldsPanel);
    conditionsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    return conditionsPanel;
  }

  /**
   * Six check boxes in a one-column grid. Adding the grid at BorderLayout.NORTH keeps the boxes at
   * their natural height instead of spreading them down the whole tab.
   */
  private JPanel setupMeasurementsPanel() {
    JPanel detailsPanel = new JPanel();
    detailsPanel.setLayout(new GridLayout(6, 0, 0, 3));
    detailsPanel.add(measurementCO2);
    detailsPanel.add(measurementCO);
    detailsPanel.add(measurementNO2);
    detailsPanel.add(measurementNO);
    detailsPanel.add(measurementTHC);
    detailsPanel.add(measurementParticulates);

    JPanel measurementsPanel = new JPanel();
    measurementsPanel.setLayout(new BorderLayout());
    measurementsPanel.add(detailsPanel, BorderLayout.NORTH);
    measurementsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    return measurementsPanel;
  }

  /**
   * Builds the Results tab: an export button above a nested pane holding the urban, extra-urban
   * and combined results panels.
   */
  private JPanel setupResultsPanel() {
    JButton exportResultsToExcel = new JButton("Export", Images.excelIcon);
    exportResultsToExcel.setPreferredSize(new Dimension(80, 21));
    exportResultsToExcel.setMnemonic('X');
    exportResultsToExcel.setToolTipText("Export the test session results data to Excel");
    // Saves through the parent first, because the export class receives only parentFrame and
    // testSessionID and so sees nothing that is still unsaved on screen.
    exportResultsToExcel.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          try {
            actionSave();
            new ExportTestSessionResultsToExcel(parentFrame, testSessionID);
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });
    JPanel exportPanel = new JPanel();
    exportPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    exportPanel.add(exportResultsToExcel);

    // The three results panels were created in the constructor with modes 1, 2 and 3, and they are
    // shown here under matching tab titles.
    JTabbedPane testSessionResultsPane = new JTabbedPane();
    testSessionResultsPane.add("Urban", urbanResults);
    testSessionResultsPane.add("Extra-Urban", extraUrbanResults);
    testSessionResultsPane.add("Combined", combinedResults);

    JPanel resultsPanel = new JPanel();
    resultsPanel.setLayout(new BorderLayout(0, 0));
    resultsPanel.add(exportPanel, BorderLayout.NORTH);
    resultsPanel.add(testSessionResultsPane, BorderLayout.CENTER);
    resultsPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    return resultsPanel;
  }

  /**
   * Builds the Data tab: a file row (path, chooser and Load) and an export row (cleansed export,
   * raw export and Calculate) above the data table. Every button except the file chooser saves
   * through the parent before acting.
   */
  private JPanel setupDataPanel() {
    JButton getFilename = new JButton(Images.moreIcon);
    getFilename.setPreferredSize(new Dimension(25, 22));
    getFilename.setToolTipText("Select a data file");
    getFilename.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          chooseFilename();
        }
      });

    JButton loadData = new JButton("Load");
    loadData.setPreferredSize(new Dimension(50, 22));
    loadData.setToolTipText("Load the data file");
    loadData.setMnemonic('L');
    // Load saves first and then runs loadData, which parses the file, recalculates and may mark
    // the session Rejected.
    loadData.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            actionSave();
            loadData();
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });

    final JButton calculateTrueMPG = new JButton("Calculate");
    calculateTrueMPG.setPreferredSize(new Dimension(70, 22));
    calculateTrueMPG.setToolTipText("Calculate the True MPG");
    calculateTrueMPG.setMnemonic('C');
    // Shows a wait cursor on the button while the save and the calculation run on the event
    // thread; the R runs inside can each block here for up to 30 seconds. The cursor is reset on
    // both the success path and the error path.
    calculateTrueMPG.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            calculateTrueMPG.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            actionSave();
            // After createTrueMPG the True MPG and alert views are reloaded, since the calculation
            // writes only to the database and does not update them itself.
            createTrueMPG();
            trueMPG.find(testSessionID);
            alerts.find(testSessionID);
            calculateTrueMPG.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(parentFrame, "The True MPG has been calculated", "Calculate True MPG",
                                          JOptionPane.INFORMATION_MESSAGE);
          } catch (Exception ex) {
            calculateTrueMPG.setCursor(Cursor.getDefaultCursor());
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });

    JButton exportCleansedDataToExcel = new JButton(Images.excelIcon);
    exportCleansedDataToExcel.setPreferredSize(new Dimension(25, 22));
    exportCleansedDataToExcel.setToolTipText("Export cleansed data to Excel");
    // The cleansed export needs the data file path as well as the session ID;
    // exportCleansedDataToExcel checks the path and asks how cleansed rows should be treated.
    exportCleansedDataToExcel.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            actionSave();
            exportCleansedDataToExcel();
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });

    JButton exportDataToExcel = new JButton(Images.excelIcon);
    exportDataToExcel.setPreferredSize(new Dimension(25, 22));
    exportDataToExcel.setToolTipText("Export True MPG raw data to Excel");
    // The raw export needs only the session ID, so it has no file checks.
    exportDataToExcel.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            actionSave();
            exportDataToExcel();
          } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
          }
        }
      });

    // File row: the path can be typed into the field or picked with the button next to it.
    JPanel filePanel = new JPanel();
    filePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    filePanel.add(new JLabel("Filename:"));
    filePanel.add(filename);
    filePanel.add(getFilename);
    filePanel.add(loadData);

    // The blank label only pads the Calculate button to the right within the flow layout.
    JPanel exportPanel = new JPanel();
    exportPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    exportPanel.add(new JLabel("Export cleansed data file: "));
    exportPanel.add(exportCleansedDataToExcel);
    exportPanel.add(new JLabel("    Export True MPG raw data: "));
    exportPanel.add(exportDataToExcel);
    exportPanel.add(new JLabel("                          "));
    exportPanel.add(calculateTrueMPG);

    JPanel topPanel = new JPanel();
    // Two grid rows stack the file controls above the export controls, with a 5-pixel gap.
    topPanel.setLayout(new GridLayout(2, 0, 0, 5));
    topPanel.add(filePanel);
    topPanel.add(exportPanel);

    JPanel dataPanel = new JPanel();
    dataPanel.setLayout(new BorderLayout(0, 10));
    dataPanel.add(topPanel, BorderLayout.NORTH);
    dataPanel.add(data, BorderLayout.CENTER);
    dataPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    return dataPanel;
  }

  /**
   * Places the True MPG view on the left and the alerts view on the right of one tab.
   */
  private JPanel setupTrueMPGPanel() {
    JPanel trueMPGPanel = new JPanel();
    trueMPGPanel.setLayout(new BorderLayout(10, 10));
    trueMPGPanel.add(trueMPG, BorderLayout.WEST);
    trueMPGPanel.add(alerts, BorderLayout.EAST);
    trueMPGPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    return trueMPGPanel;
  }

  /**
   * Refuses a move to Publishing (index 4) when another session with the same Core ID already has
   * status 4; the session's own row is excluded by ID. Any other status passes without a query.
   * The error thrown is shown by the status listener, which then restores the previous status.
   */
  private void checkStatus() throws Exception {
    if (status.getSelectedIndex() == 4) { // Publishing
      boolean exists = false;

      // Selecting the constant 0 only tests for existence, so finding a first row is enough.
      // Single quotes in the Core ID are doubled before the text is placed inside the quoted
      // literal.
      String query = " select 0 from   tblTestSession where  ID != " + testSessionID + " and    Status = " + 4 + " and    CoreID = '" + coreID.getText().replace("'", "''") + "'";
      try {
        ResultSet resultSet = Params.db_statement2.executeQuery(query);
        if (resultSet.next()) {
          exists = true;
        }
        resultSet.close();
      } catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

      if (exists) {
        throw new Exception("A test session already exists for Core ID: " + coreID.getText() + " with a status of Publishing");
      }
    }
  }

  /**
   * Opens a single-file chooser starting in the working directory. Only an approved choice
   * replaces the filename text, so cancelling leaves the field as it was, and nothing is loaded
   * here.
   */
  private void chooseFilename() {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Enter A Data File");
    fc.setApproveButtonMnemonic('O');
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setMultiSelectionEnabled(false);
    fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
    if (fc.showDialog(parentFrame, "Ok") == JFileChooser.APPROVE_OPTION) {
      filename.setText(fc.getSelectedFile().getPath());
    }
  }

  /**
   * Checks the path, hands the file to the data panel, recalculates True MPG and reloads the data,
   * True MPG and alert views. The row-count test comes after the calculation, so a short file
   * still has True MPG figures written before the session is marked Rejected. A failure in
   * createTrueMPG stops the method before the views are reloaded.
   */
  private void loadData() throws Exception {
    if (filename.getText().equals("")) {
      filename.requestFocus();
      throw new Exception("Enter a data filename");
    }

    File dataFile = new File(filename.getText());
    if (!dataFile.exists()) {
      filename.requestFocus();
      throw new Exception("The data file could not be found");
    }

    // The data panel does the parsing and storing; this class reads the stored rows again in
    // getParameters.
    data.loadData(dataFile);
    createTrueMPG();
    data.find(testSessionID);
    trueMPG.find(testSessionID);
    alerts.find(testSessionID);

    // 1,800 is the minimum number of cleansed rows named in the message. Below it the status is
    // forced to Rejected, which also runs the status listener, and currStatus is set to match.
    if (data.getRowCount() < 1800) {
      JOptionPane.showMessageDialog(parentFrame,
                                    "The file contains " + data.getRowCount() + " cleansed data rows, which is less than the minimum of 1,800",
                                    "File Rejected", JOptionPane.ERROR_MESSAGE);
      status.setSelectedIndex(3); // Rejected
      currStatus = status.getSelectedIndex();
    } else {
      JOptionPane.showMessageDialog(parentFrame, "The file has been loaded and the True MPG calculated", "File Loaded", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  /**
   * Repeats the path checks made by loadData, then asks whether cleansed rows should be
   * highlighted (mode 1) or removed (mode 2) and passes that mode with the file to the export
   * class. Closing the dialog returns null and exports nothing.
   */
  private void exportCleansedDataToExcel() throws Exception {
    if (filename.getText().equals("")) {
      filename.requestFocus();
      throw new Exception("Enter a data filename");
    }
    File dataFile = new File(filename.getText());
    if (!dataFile.exists()) {
      filename.requestFocus();
      throw new Exception("The data file could not be found");
    }

    // The first option is also given as the dialog's initial selection.
    Object[] possibilities = {"Highlight them", "Remove them"};

    String s = (String)JOptionPane.showInputDialog(parentFrame, "What do you want to do with the cleansed rows", "Export Cleansed Data",
                                                   JOptionPane.PLAIN_MESSAGE, null, possibilities, "Highlight them");

    if (s == null) {
      return;
    } else if (s.equals("Highlight them")) {
      new ExportCleansedDataReportToExcel(parentFrame, testSessionID, dataFile, 1);
    }
    // The choice is compared with the exact option strings, so renaming an option means changing
    // these comparisons as well.
    if (s.equals("Remove them")) {
      new ExportCleansedDataReportToExcel(parentFrame, testSessionID, dataFile, 2);
    }
  }

  /**
   * Exports the raw data for the session by ID only; no file path is needed.
   */
  private void exportDataToExcel() throws Exception {
    new ExportDataToExcel(parentFrame, testSessionID);
  }
	
	/**
	 * Runs one RCaller script off the event thread so the caller can wait on it with a timeout
	 * through get. The Success string it returns is not read by the callers, which only care
	 * whether get returns or throws.
	 */
	private class RSwingWorker extends SwingWorker<String, String> 
	{
		/**
		 * Shared with the caller, which reads the parsed XML from the same RCaller instance after
		 * get returns.
		 */
		private RCaller rcaller;
		private String retVal;
		
		public RSwingWorker(RCaller rcaller,String retVal)
		{
			this.rcaller = rcaller;
			this.retVal = retVal;
		}
		
		@Override
		protected String doInBackground() throws Exception 
		{
			// retVal names the R variable RCaller should return; after the run, rcaller.getParser
			// holds the XML for that variable.
			rcaller.runAndReturnResult(retVal);
			return "Success";
		}
	}

    /**
     * Reads every data row of the session, fits c = exp(p1 + p2*h + p3*s + p4*a) by nonlinear
     * least squares in R, and returns a 13-element vector by position: 0-3 are p1 to p4, 4 is
     * R-squared, 5-8 are the sums of positive and negative accelerations and inclinations, and
     * 9-12 are their averages. createTrueMPG reads these by index, so this order is the contract
     * between the two methods.
     */
    private Vector<Float> getParameters() throws Exception {
        float p1=0.0f;
        float p2=0.0f;
        float p3=0.0f;
        float p4=0.0f;
        float sumPositiveAccelerations=0.0f;
        float sumNegativeAccelerations=0.0f;
        float sumPositiveInclinations=0.0f;
        float sumNegativeInclinations=0.0f;

        // The four vectors receive one element each per accepted row, so index i refers to the
        // same data row in all of them.
        Vector<Float> HVect=new Vector();
        Vector<Float> SVect=new Vector();
        Vector<Float> AVect=new Vector();
        Vector<Float> CVect=new Vector();

        ResultSet rs;
        int numDataRows = 0;
        int numDataRowsHA = 0;

        // Column positions 1 to 6 in this select are the positions read by the getters below.
        String query =
                " select Inclination,"
                + "        VehicleSpeedFromComputer,"
                + "        VehicleSpeedFromGPS,"
                + "        Acceleration,"
                + "        InstantaneousCO2Emmissions,"
                + "        VehicleSpeedFromGPSBlank "
                + "from   tblTestSessionData "
                + "where  TestSessionID = " + testSessionID;

        try {
            // getFloat returns 0 for a NULL column, so a missing reading looks like a zero value
            // and is left out of the fit by the zero test below.
            rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                float H = rs.getFloat(1);
                float vehicleSpeedFromComputer = rs.getFloat(2);
                float vehicleSpeedFromGPS = rs.getFloat(3);
                float A = rs.getFloat(4);
                float C = rs.getFloat(5);
                // VehicleSpeedFromGPSBlank set to 'T' marks a row whose GPS speed is missing, and
                // then the computer speed is used as S. NULL or any other value keeps the GPS
                // speed.
                String vehicleSpeedFromGPSBlank = rs.getString(6);
                float S;
                if (vehicleSpeedFromGPSBlank != null && vehicleSpeedFromGPSBlank.equals("T")) {
                    S = vehicleSpeedFromComputer;
                } else {
                    S = vehicleSpeedFromGPS;
                }

                // Used for averages
                if (H >= 0) {
                    sumPositiveInclinations += H;
                } else {
                    sumNegativeInclinations += H;
                }
                // Zero accelerations and inclinations fall into the positive branch but add
                // nothing to that sum.
                if (A >= 0) {
                    sumPositiveAccelerations += A;
                } else {
                    sumNegativeAccelerations += A;
                }
                // numDataRowsHA counts every row, including rows skipped from the fit below, so
                // the averages divide the signed sums by the full row count. Example:
                // accelerations 0.5, -0.3, 0 and 0.2 give a positive sum of 0.7 and a negative sum
                // of -0.3 over 4 rows, so the averages are 0.175 and -0.075.
                numDataRowsHA++;

                // Skip when inclination (H), speed (S), acceleration (A) or CO2 (C) is zero
                if (H == 0 || S == 0 || A == 0 || C == 0) {
                    continue;
                }

                // Only rows where all four values are non-zero enter the fit, and all four vectors
                // grow together in step.
                HVect.addElement(new Float(H));
                SVect.addElement(new Float(S));
                AVect.addElement(new Float(A));
                CVect.addElement(new Float(C));
                numDataRows++;
            }
            rs.close();
        } catch (SQLException ex) {
            // Re-throw the exception to the calling routine
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
        // A session with no row usable for the fit stops here. numDataRows can only be positive
        // when numDataRowsHA is too, so the averages computed later never divide by a zero count.
        if (numDataRows == 0) {
            throw new Exception("No data found");
        }

        // Run the analysis in R
        if(Params.rScript==null || Params.rScript.equals("")) {
            throw new Exception("No Rscript path found in definition file");
        }
        // Params.rScript is the path to the Rscript executable; cleanRCode is called before
        // anything is added, so the data and model lines below begin the script.
        RCaller rcaller=new RCaller();
        rcaller.setRscriptExecutable(Params.rScript);
        rcaller.cleanRCode();

        // RCaller takes double arrays, so each Float vector is unboxed and widened element by
        // element; all four arrays have numDataRows entries.
        double[] h=new double[HVect.size()];
        double[] s=new double[SVect.size()];
        double[] a=new double[AVect.size()];
        double[] c=new double[CVect.size()];

        for(int i=0;i<HVect.size();i++) {
            h[i]=new Double(HVect.elementAt(i));
        }
        for(int i=0;i<SVect.size();i++) {
            s[i]=new Double(SVect.elementAt(i));
        }
        for(int i=0;i<AVect.size();i++) {
            a[i]=new Double(AVect.elementAt(i));
        }
        for(int i=0;i<CVect.size();i++) {
            c[i]=new Double(CVect.elementAt(i));
        }

        // h, s, a and c become R vectors with those names, which is how the formula below refers
        // to them.
        rcaller.addDoubleArray("h", h);
        rcaller.addDoubleArray("s", s);
        rcaller.addDoubleArray("a", a);
        rcaller.addDoubleArray("c", c);
        // nls starts all four coefficients at 0, where the model predicts exp(0) = 1 for every
        // row, and iterates from there. ols holds the summary whose coefficient table is read back
        // once the run finishes.
        rcaller.addRCode("ols1<-nls(c~exp(p1+p2*h+p3*s+p4*a),start=list(p1=0,p2=0,p3=0,p4=0))");
        rcaller.addRCode("ols<-summary(ols1)");

        // Need to set a timeout to this run. If a timeout happens an Exception is thrown.
        try {
            // execute starts the worker on a background thread and get waits up to 30 seconds. A
            // timeout becomes the "Call to R timed-out" exception, while other failures of the run
            // come out of get as ExecutionException or InterruptedException and propagate to the
            // caller.
            RSwingWorker rSwingWorker = new RSwingWorker(rcaller, "ols");
            rSwingWorker.execute(); // Start the execution in a separate thread
            rSwingWorker.get(30L, TimeUnit.SECONDS); // Wait max 30 seconds for a return call
        } catch(TimeoutException tex) {
            throw new Exception("Call to R timed-out");
        }

        // Extract the parameters (p1, p2, p3, p4) from the returned XML file
        Vector<Float> parameters=extractParameters(rcaller.getParser().getXMLFileAsString());
        // The R-squared lines are added after the first run and refer to ols and c from the first
        // script, so they depend on those lines being present when the second run executes.
        // R-squared is 1 - RSS/TSS: a residual sum of 20 against a total sum about the mean of 100
        // gives 0.8.
        rcaller.addRCode("RSS.p<-sum(residuals(ols)^2)");
        rcaller.addRCode("TSS<-sum((c-mean(c))^2)");
        rcaller.addRCode("r.squared<-1-(RSS.p/TSS)");
        rcaller.addRCode("LIST.rsq<-r.squared");
        // Need to set a timeout to this run. If a timeout happens an Exception is thrown.
        try {
            // Same bounded wait as the first run, this time returning LIST.rsq so the parser holds
            // that variable's XML afterwards.
            RSwingWorker rSwingWorker = new RSwingWorker(rcaller, "LIST.rsq");
            rSwingWorker.execute(); // Start the execution in a separate thread
            rSwingWorker.get(30L, TimeUnit.SECONDS); // Wait max 30 seconds for a return call
        } catch(TimeoutException tex) {
            throw new Exception("Call to R timed-out");
        }

        // The returned XML now describes LIST.rsq, and its value is appended at index 4 right
        // after the four coefficients.
        float rSquared=extractRSquared(rcaller.getParser().getXMLFileAsString());
        parameters.addElement(new Float(rSquared));

        // The divisor is the count of all rows read, which is at least 1 here because of the
        // earlier no-data check.
        float avgPositiveAccelerations = sumPositiveAccelerations / numDataRowsHA;
        float avgNegativeAccelerations = sumNegativeAccelerations / numDataRowsHA;
        float avgPositiveInclinations = sumPositiveInclinations / numDataRowsHA;
        float avgNegativeInclinations = sumNegativeInclinations / numDataRowsHA;

        // Sums go in at positions 5-8 and averages at 9-12, each in the order positive
        // acceleration, negative acceleration, positive inclination, negative inclination.
        parameters.addElement(new Float(sumPositiveAccelerations));
        parameters.addElement(new Float(sumNegativeAccelerations));
        parameters.addElement(new Float(sumPositiveInclinations));
        parameters.addElement(new Float(sumNegativeInclinations));
        parameters.addElement(new Float(avgPositiveAccelerations));
        parameters.addElement(new Float(avgNegativeAccelerations));
        parameters.addElement(new Float(avgPositiveInclinations));
        parameters.addElement(new Float(avgNegativeInclinations));

        return parameters;
    }

    /**
     * Parses the RCaller XML and takes the first four value elements under the variable named
     * coefficients, in document order, as p1 to p4; any further values under it are ignored. A SAX
     * or parser configuration error is printed and swallowed, so the method returns 0 for any
     * coefficient not yet read, while a value Float.parseFloat cannot read throws
     * NumberFormatException to the caller.
     */
    private Vector<Float> extractParameters(String xmlString) throws Exception {
        float p1=0.0f;
        float p2=0.0f;
        float p3=0.0f;
        float p4=0.0f;

        // Parse the returned XML string and extract the coefficients p1, p2, p3 and p4
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Use a StringReader to convert the XML string into a Reader
            InputSource is=new InputSource();
            // The XML arrives as a string, so it is wrapped in a StringReader to give the parser a
            // character stream.
            is.setCharacterStream(new StringReader(xmlString));

            Document document=db.parse(is);
            // normalize merges adjacent text nodes, so getFirstChild on a value element returns
            // the whole number text rather than a fragment of it.
            document.getDocumentElement().normalize();
            NodeList nodeList=document.getElementsByTagName("variable");
            for(int i=0;i<nodeList.getLength();i++) {
                Element element=(Element)nodeList.item(i);
                // Only the variable whose name attribute is exactly coefficients is read; other
                // variables in the same XML are passed over.
                if(element.getAttribute("name").equals("coefficients")) {
                    // Found coefficients
                    NodeList coefficientList=element.getElementsByTagName("value");
                    for(int j=0;j<coefficientList.getLength();j++) {
                        String coefficientValue=coefficientList.item(j).getFirstChild().getNodeValue();
                        if(j==0) p1=Float.parseFloat(coefficientValue);
                        if(j==1) p2=Float.parseFloat(coefficientValue);
                        if(j==2) p3=Float.parseFloat(coefficientValue);
                        if(j==3) p4=Float.parseFloat(coefficientValue);
                    }
                }
            }
        } catch(SAXParseException err) {
            // Parse errors are reported on standard output with the line and system ID, and the
            // wrapped cause is printed if there is one.
            System.out.println("\n** Parsing error, line " + err.getLineNumber() + ", uri " + err.getSystemId());
            System.out.println("   " + err.getMessage());
            Exception x = err;
            if (err.getException() != null) {
                x = err.getException();
            }
            x.printStackTrace();
        } catch(SAXException e) {
            Exception  x = e;
            if (e.getException() != null) {
                x = e.getException();
            }
            x.printStackTrace();
        } catch(ParserConfigurationException pce) {
            pce.printStackTrace();
        }
        Vector<Float> parameters=new Vector();
        parameters.addElement(new Float(p1));
        parameters.addElement(new Float(p2));
        parameters.addElement(new Float(p3));
        parameters.addElement(new Float(p4));
        return parameters;
    }

    /**
     * Same parsing setup as extractParameters, but it reads the first value under the variable
     * named LIST.rsq. A parse error is printed and leaves the result at 0.
     */
    private float extractRSquared(String xmlString) throws Exception {
        float rSquared=0.0f;
        // Parse the returned XML string and extract the LIST.rsq element
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            // Use a StringReader to convert the XML string into a Reader
            InputSource is=new InputSource();
            is.setCharacterStream(new StringReader(xmlString));

            Document document=db.parse(is);
            document.getDocumentElement().normalize();
            NodeList nodeList=document.getElementsByTagName("variable");
            for(int i=0;i<nodeList.getLength();i++) {
                Element element=(Element)nodeList.item(i);
                if(element.getAttribute("name").equals("LIST.rsq")) {
                    // Found LIST.rsq
                    NodeList coefficientList=element.getElementsByTagName("value");
                    for(int j=0;j<coefficientList.getLength();j++) {
                        String coefficientValue=coefficientList.item(j).getFirstChild().getNodeValue();
                        // Only the first value counts, since LIST.rsq is a single number.
                        if(j==0) rSquared=Float.parseFloat(coefficientValue);
                    }
                }
            }
        } catch(SAXParseException spe) {
            System.out.println("\n** Parsing error, line " + spe.getLineNumber() + ", uri " + spe.getSystemId());
            System.out.println("   " + spe.getMessage());
            Exception x = spe;
            if (spe.getException() != null) {
                x = spe.getException();
            }
            x.printStackTrace();
        } catch(SAXException sxe) {
            Exception x = sxe;
            if (sxe.getException() != null) {
                x = sxe.getException();
            }
            x.printStackTrace();
        } catch(ParserConfigurationException pce) {
            pce.printStackTrace();
        }
        return rSquared;
    }

  /*
   * Calculates the adjusted MPG and CO2 figures for this test session,
   * raises the session alerts and saves the true MPG record.
   */
  private void createTrueMPG() throws Exception {

    /*
     * Check there are results to process
     */
    if (this.urbanResults.getRowCount() == 0) {
      // Nothing is deleted or written until these checks, the R fit and the parameter reads have
      // all succeeded, so an early failure leaves the previous True MPG row and alerts in place.
      throw new Exception("No urban results found");
    }
    if (this.extraUrbanResults.getRowCount() == 0) {
      throw new Exception("No extra-urban results found");
    }
    if (this.combinedResults.getRowCount() == 0) {
      throw new Exception("No combined results found");
    }

    /*
     * Check there are AC-off results to process
     */
    if (this.urbanResults.getNumACOff() == 0) {
      // The urban and extra-urban averages below divide by AC-off counts, and these checks stop
      // the run when the results panels report no AC-off rows.
      throw new Exception("No urban results with AC off found");
    }
    if (this.extraUrbanResults.getNumACOff() == 0) {
      throw new Exception("No extra-urban results with AC off found");
    }

    /*
     * Get calculation parameters
     */
    Vector<Float> parameters = getParameters();

    // Positions follow the return layout of getParameters: coefficients at 0-3, R-squared at 4,
    // sums at 5-8 and averages at 9-12.
    float p1 = parameters.elementAt(0);
    float p2 = parameters.elementAt(1);
    float p3 = parameters.elementAt(2);
    float p4 = parameters.elementAt(3);
    float rSquared = parameters.elementAt(4);
    parameters.elementAt(5).floatValue();
    parameters.elementAt(6).floatValue();
    parameters.elementAt(7).floatValue();
    parameters.elementAt(8).floatValue();
    float avgPositiveAccelerations = parameters.elementAt(9);
    float avgNegativeAccelerations = parameters.elementAt(10);
    float avgPositiveInclinations = parameters.elementAt(11);
    float avgNegativeInclinations = parameters.elementAt(12);

    // A, D, R and F are the average positive acceleration, negative acceleration, positive
    // inclination and negative inclination; they are stored under those names and used in the
    // acceleration and inclination factors.
    float A = avgPositiveAccelerations;
    float D = avgNegativeAccelerations;
    float R = avgPositiveInclinations;
    float F = avgNegativeInclinations;

    /*
     * Get data from database
     */
    float fuelDensity = 0;
    // The density comes from tblFuelType for the ID of the selected fuel name. An unknown name
    // gives ID 0, and if no row matches, fuelDensity stays 0, which makes every fuelDensity / MPG
    // figure below 0.
    String query = " select FuelDensity "
                   + "from   tblFuelType "
                   + "where  ID = " + getFuelTypeID((String) this.fuelType.getSelectedItem());

    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);

      if (resultSet.next()) {
        fuelDensity = resultSet.getFloat(1);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                          + "]" + " Database error code:" + ex.getErrorCode()
      );
    }

    float urbanSpeedBenchmark = 0;
    float extraUrbanSpeedBenchmark = 0;
    float combinedSpeedBenchmark = 0;
    float urbanAccelerationRateBenchmark = 0;
    float urbanInclinationRateBenchmark = 0;
    float extraUrbanAccelerationRateBenchmark = 0;
    float extraUrbanInclinationRateBenchmark = 0;
    int adjustedCombinedMPGFormula = 0;
    float maxExhaustTemperature = 0;
    int testDurationUrban = 0;
    int testDurationExtraUrban = 0;
    int averageACLoad = 0;
    float minACUplift = 0;
    float maxACUplift = 0;
    int co2Measurement = 0;

    /*
     * First set default values
     */
    urbanSpeedBenchmark = 15;
    // These defaults apply only when tblParameters has no row with ID 1; the combined default is
    // the midpoint, (15 + 60) / 2 = 37.5. Values with no default here (formula choice, exhaust
    // limit, AC load, uplift limits and CO2 mode) stay 0 in that case, which turns off the checks
    // that require them to be positive.
    extraUrbanSpeedBenchmark = 60;
    combinedSpeedBenchmark = (urbanSpeedBenchmark + extraUrbanSpeedBenchmark) / 2;
    urbanAccelerationRateBenchmark = 0.36f;
    urbanInclinationRateBenchmark = 0.084f;
    extraUrbanAccelerationRateBenchmark = 0.36f;
    extraUrbanInclinationRateBenchmark = 0.084f;

    /*
     * Over-write values from tblParameters
     */
    query = " select UrbanSpeedBenchmark, "
            + "       ExtraUrbanSpeedBenchmark, "
            + "       CombinedSpeedBenchmark, "
            + "       UrbanAccelerationRateBenchmark, "
            + "       UrbanInclinationRateBenchmark, "
            + "       ExtraUrbanAccelerationRateBenchmark, "
            + "       ExtraUrbanInclinationRateBenchmark, "
            + "       AdjustedCombinedMPGFormula, "
            + "       MaxExhaustTemperature, "
            + "       AverageACLoad, "
            + "       TestDurationUrban, "
            + "       TestDurationExtraUrban, "
            + "       MinACUplift, "
            + "       MaxACUplift, "
            + "       CO2Measurement "
            + "from   tblParameters "
            + "where  ID = 1";

    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);

      // When the row exists, every value is replaced, and getFloat and getInt return 0 for NULL,
      // so a blank column gives 0 rather than falling back to the defaults above.
      if (resultSet.next()) {
        urbanSpeedBenchmark = resultSet.getFloat(1);
        extraUrbanSpeedBenchmark = resultSet.getFloat(2);
        combinedSpeedBenchmark = resultSet.getFloat(3);
        urbanAccelerationRateBenchmark = resultSet.getFloat(4);
        urbanInclinationRateBenchmark = resultSet.getFloat(5);
        extraUrbanAccelerationRateBenchmark = resultSet.getFloat(6);
        extraUrbanInclinationRateBenchmark = resultSet.getFloat(7);
        // adjustedCombinedMPGFormula picks how urban and extra-urban figures are combined further
        // down; the values 0 and 1 are handled there.
        adjustedCombinedMPGFormula = resultSet.getInt(8);
        maxExhaustTemperature = resultSet.getFloat(9);
        averageACLoad = resultSet.getInt(10);
        testDurationUrban = resultSet.getInt(11);
        testDurationExtraUrban = resultSet.getInt(12);
        minACUplift = resultSet.getFloat(13);
        maxACUplift = resultSet.getFloat(14);
        co2Measurement = resultSet.getInt(15);
      }
      resultSet.close();
    }
    catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                          + "]" + " Database error code:" + ex.getErrorCode()
      );
    }

    // The MPG, electric MPG and MPH vectors come from one results panel and are indexed together
    // with getAC(i), so they are expected to have the same length and row order.
    Vector<Float> urbanMPGValues = this.urbanResults.getMPGValues();
    Vector<Float> urbanMPGElectricValues = this.urbanResults.getMPGElectricValues();
    Vector<Float> urbanMPHValues = this.urbanResults.getMPHValues();
    Vector<Float> extraUrbanMPGValues = this.extraUrbanResults.getMPGValues();
    Vector<Float> extraUrbanMPGElectricValues = this.extraUrbanResults.getMPGElectricValues();
    Vector<Float> extraUrbanMPHValues = this.extraUrbanResults.getMPHValues();

    // Totals for the urban loop. AC-on and AC-off adjusted sums are kept apart, while the factor
    // totals and the stepwise adjusted MPG totals are summed over AC-off rows only, so their
    // averages describe the AC-off tests.
    float totalTestedUrbanMPG_SAF1 = 0;
    float totalTestedUrbanMPG_SAF1_AAF1 = 0;
    float totalTestedUrbanMPG_SAF1_AAF1_HAF1 = 0;
    float totalAdjustedUrbanMPGACON = 0;
    float totalAdjustedUrbanMPGACOFF = 0;
    float lowestAdjustedUrbanMPG = 0;
    float highestAdjustedUrbanMPG = 0;
    float totalAdjustedUrbanMPGElectricACON = 0;
    float totalAdjustedUrbanMPGElectricACOFF = 0;
    float totalSAF1 = 0;
    float totalAAF1 = 0;
    float totalHAF1 = 0;
    int urbanMPGNumACOffValues = 0;
    int urbanMPGNumACOnValues = 0;

    /*
     * Calculate total adjusted urban MPG values
     */
    for (int i = 0; i < urbanMPGValues.size(); i++) {
      float mpg = urbanMPGValues.elementAt(i);
      float mpgElectric = urbanMPGElectricValues.elementAt(i);
      float mph = urbanMPHValues.elementAt(i);
      // SAF1 simplifies to (benchmark / mph) * exp(p3 * (mph - benchmark)) because the p1 terms
      // cancel. Example: benchmark 15, mph 20 and p3 = 0.01 give 0.75 * exp(0.05) = 0.788.
      float SAF1 = (urbanSpeedBenchmark / mph)
                   / (
                     (float) Math.exp(p1 + p3 * urbanSpeedBenchmark)
                     / (float) Math.exp(p1 + p3 * mph));

      // AAF1 reduces to (2*exp(p4*A) + exp(p4*D)) / (2*exp(p4*b) + exp(-p4*b)), where b is the
      // acceleration benchmark, since the p1 and p3 terms cancel. It uses session averages rather
      // than row values, so it is the same for every row; with p4 = 0 it is 3 / 3 = 1.
      float AAF1 = 1
                   / (
                     (2 * (float) Math.exp(p1 + p3 * urbanSpeedBenchmark + p4 * urbanAccelerationRateBenchmark)
                        + (float) Math.exp(p1 + p3 * urbanSpeedBenchmark + p4 * -urbanAccelerationRateBenchmark)) /
                     (2 * (float) Math.exp(p1 + p3 * urbanSpeedBenchmark + p4 * A) + (float) Math.exp(p1 + p3 * urbanSpeedBenchmark + p4 * D)));

      // HAF1 reduces to (exp(p2*R) + exp(p2*F)) / (exp(p2*b) + exp(-p2*b)), where b is the
      // inclination benchmark. Like AAF1 it does not vary by row, and p2 = 0 gives 2 / 2 = 1.
      float HAF1 = 1
                   /
                   ((0.5f * (float) Math.exp(p1 + p2 * urbanInclinationRateBenchmark + p3 * urbanSpeedBenchmark)
                     + 0.5f * (float) Math.exp(p1 + p2 * -urbanInclinationRateBenchmark + p3 * urbanSpeedBenchmark)) /
                    (0.5f * (float) Math.exp(p1 + p2 * R + p3 * urbanSpeedBenchmark) + 0.5f * (float) Math.exp(p1 + p2 * F + p3 * urbanSpeedBenchmark)));

      // The tested MPG is multiplied by all three factors; for example 40 * 0.9 * 1.02 * 1.0 =
      // 36.72.
      float adjustedUrbanMPG = mpg * SAF1 * AAF1 * HAF1;

      // getAC(i) == 1 marks an AC-on test. Every other value counts as AC-off, and only those rows
      // also feed the factor totals and the stepwise MPG totals used for the adjustment breakdown.
      if (this.urbanResults.getAC(i) == 1) {
        totalAdjustedUrbanMPGACON += adjustedUrbanMPG;
        urbanMPGNumACOnValues++;
      }
      else {
        totalSAF1 += SAF1;
        totalAAF1 += AAF1;
        totalHAF1 += HAF1;
        totalTestedUrbanMPG_SAF1 += mpg * SAF1;
        totalTestedUrbanMPG_SAF1_AAF1 += mpg * SAF1 * AAF1;
        totalTestedUrbanMPG_SAF1_AAF1_HAF1 += mpg * SAF1 * AAF1 * HAF1;
        totalAdjustedUrbanMPGACOFF += adjustedUrbanMPG;
        urbanMPGNumACOffValues++;
      }

      // 0 is the not-yet-set marker for the lowest value, so the first row sets it. Lowest and
      // highest cover AC-on and AC-off rows alike and feed the spread alert later on.
      if (lowestAdjustedUrbanMPG == 0
          ||
          adjustedUrbanMPG < lowestAdjustedUrbanMPG
      ) {
        lowestAdjustedUrbanMPG = adjustedUrbanMPG;
      }
      if (adjustedUrbanMPG > highestAdjustedUrbanMPG) {
        highestAdjustedUrbanMPG = adjustedUrbanMPG;
      }

      float adjustedUrbanMPGElectric = 0;
      // Electric MPG combines like parallel resistances: 1 / (1/adjusted + 1/electric). Example:
      // 40 and 200 give 1 / (0.025 + 0.005) = 33.3. A zero on either side keeps the adjusted MPG
      // unchanged, so a row with no electric figure passes through as is.
      if (adjustedUrbanMPG != 0
          && mpgElectric != 0
      ) {
        adjustedUrbanMPGElectric = 1 / (1 / adjustedUrbanMPG + 1 / mpgElectric);
      } else {
        adjustedUrbanMPGElectric = adjustedUrbanMPG;
      }
      // The electric-combined value is split by AC state just as the plain adjusted MPG is, and
      // only the AC-off total is averaged below.
      if (this.urbanResults.getAC(i) == 1) {
        totalAdjustedUrbanMPGElectricACON += adjustedUrbanMPGElectric;
      } else {
        totalAdjustedUrbanMPGElectricACOFF += adjustedUrbanMPGElectric;
      }
    }

    // Extra-urban totals mirror the urban ones exactly, with suffix 2 on the factor names.
    float totalTestedExtraUrbanMPG_SAF2 = 0;
    float totalTestedExtraUrbanMPG_SAF2_AAF2 = 0;
    float totalTestedExtraUrbanMPG_SAF2_AAF2_HAF2 = 0;
    float totalAdjustedExtraUrbanMPGACON = 0;
    float totalAdjustedExtraUrbanMPGACOFF = 0;
    float lowestAdjustedExtraUrbanMPG = 0;
    float highestAdjustedExtraUrbanMPG = 0;
    float totalAdjustedExtraUrbanMPGElectricACON = 0;
    float totalAdjustedExtraUrbanMPGElectricACOFF = 0;
    float totalSAF2 = 0;
    float totalAAF2 = 0;
    float totalHAF2 = 0;
    int extraUrbanMPGNumACOffValues = 0;
    int extraUrbanMPGNumACOnValues = 0;

    /*
     * Calculate total adjusted extra-urban MPG values
     */
    for (int i = 0; i < extraUrbanMPGValues.size(); i++) {
      float mpg = extraUrbanMPGValues.elementAt(i);
      float mpgElectric = extraUrbanMPGElectricValues.elementAt(i);
      float mph = extraUrbanMPHValues.elementAt(i);
      // Same factor forms as the urban loop, evaluated at the extra-urban speed, acceleration and
      // inclination benchmarks; A, D, R and F are the same session averages in both loops.
      float SAF2 = (extraUrbanSpeedBenchmark / mph)
                   / ((float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark) / (float) Math.exp(p1 + p3 * mph));

      float AAF2 = 1
                   / (
                     (2 * (float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark + p4 * extraUrbanAccelerationRateBenchmark)
                        + (float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark + p4 * -extraUrbanAccelerationRateBenchmark)) /
                     (2 * (float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark + p4 * A) + (float) Math.exp(p1 + p3 * extraUrbanSpeedBenchmark + p4 * D)));

      float HAF2 = 1
                   / ((0.5f * (float) Math.exp(
                         p1 + p2 * extraUrbanInclinationRateBenchmark + p3 * extraUrbanSpeedBenchmark)
                       + 0.5f * (float) Math.exp(
                       p1 + p2 * -extraUrbanInclinationRateBenchmark +
                       p3 * extraUrbanSpeedBenchmark)) /
                      (0.5f * (float) Math.exp(p1 + p2 * R + p3 * extraUrbanSpeedBenchmark) + 0.5f * (float) Math.exp(p1 + p2 * F + p3 * extraUrbanSpeedBenchmark)));


      float adjustedExtraUrbanMPG = mpg * SAF2 * AAF2 * HAF2;

      // The AC split and the AC-off-only totals follow the urban loop, so averages taken below
      // again describe AC-off tests.
      if (this.extraUrbanResults.getAC(i) == 1) {
        totalAdjustedExtraUrbanMPGACON += adjustedExtraUrbanMPG;
        extraUrbanMPGNumACOnValues++;
      }
      else {
        totalSAF2 += SAF2;
        totalAAF2 += AAF2;
        totalHAF2 += HAF2;
        totalTestedExtraUrbanMPG_SAF2 += mpg * SAF2;
        totalTestedExtraUrbanMPG_SAF2_AAF2 += mpg * SAF2 * AAF2;
        totalTestedExtraUrbanMPG_SAF2_AAF2_HAF2 += mpg * SAF2 * AAF2 * HAF2;
        totalAdjustedExtraUrbanMPGACOFF += adjustedExtraUrbanMPG;
        extraUrbanMPGNumACOffValues++;
      }

      // Same zero-as-unset lowest tracking as the urban loop.
      if (lowestAdjustedExtraUrbanMPG == 0
          ||
          adjustedExtraUrbanMPG < lowestAdjustedExtraUrbanMPG
      ) {
        lowestAdjustedExtraUrbanMPG = adjustedExtraUrbanMPG;
      }
      if (adjustedExtraUrbanMPG > highestAdjustedExtraUrbanMPG) {
        highestAdjustedExtraUrbanMPG = adjustedExtraUrbanMPG;
      }

      float adjustedExtraUrbanMPGElectric = 0;
      if (adjustedExtraUrbanMPG != 0
          && mpgElectric != 0
      ) {
        adjustedExtraUrbanMPGElectric = 1 / (1 / adjustedExtraUrbanMPG + 1 / mpgElectric);
      } else {
        adjustedExtraUrbanMPGElectric = adjustedExtraUrbanMPG;
      }
      if (this.extraUrbanResults.getAC(i) == 1) {
        totalAdjustedExtraUrbanMPGElectricACON += adjustedExtraUrbanMPGElectric;
      } else {
        totalAdjustedExtraUrbanMPGElectricACOFF += adjustedExtraUrbanMPGElectric;
      }
    }

    // Averages divide by AC-off counts only. Example: AC-off SAF1 values of 0.8 and 0.9 give an
    // averageSAF1 of 0.85 however many AC-on rows there are.
    float averageSAF1 = totalSAF1 / urbanMPGNumACOffValues;
    float averageAAF1 = totalAAF1 / urbanMPGNumACOffValues;
    float averageHAF1 = totalHAF1 / urbanMPGNumACOffValues;
    float averageSAF2 = totalSAF2 / extraUrbanMPGNumACOffValues;
    float averageAAF2 = totalAAF2 / extraUrbanMPGNumACOffValues;
    float averageHAF2 = totalHAF2 / extraUrbanMPGNumACOffValues;

    // getAverageMPG, getAverageMPH and getAverageCO2 are called with 2 for the urban and
    // extra-urban figures. In the AC block below, a call with 2 is stored as an AC-off figure and
    // a call with 1 as an AC-on figure.
    float averageTestedUrbanMPG = this.urbanResults.getAverageMPG(2);
    float averageTestedUrbanMPG_SAF1 = totalTestedUrbanMPG_SAF1 / urbanMPGNumACOffValues;
    float averageTestedUrbanMPG_SAF1_AAF1 = totalTestedUrbanMPG_SAF1_AAF1 / urbanMPGNumACOffValues;
    float averageTestedUrbanMPG_SAF1_AAF1_HAF1 = totalTestedUrbanMPG_SAF1_AAF1_HAF1 / urbanMPGNumACOffValues;
    this.urbanResults.getAverageMPGElectric();

    float averageTestedExtraUrbanMPG = this.extraUrbanResults.getAverageMPG(2);
    float averageTestedExtraUrbanMPG_SAF2 = totalTestedExtraUrbanMPG_SAF2 / extraUrbanMPGNumACOffValues;
    float averageTestedExtraUrbanMPG_SAF2_AAF2 = totalTestedExtraUrbanMPG_SAF2_AAF2 / extraUrbanMPGNumACOffValues;
    float averageTestedExtraUrbanMPG_SAF2_AAF2_HAF2 = totalTestedExtraUrbanMPG_SAF2_AAF2_HAF2 / extraUrbanMPGNumACOffValues;
    this.extraUrbanResults.getAverageMPGElectric();

    // The combined tested averages are stored for reference; the combined adjusted figures are
    // built from urban and extra-urban only.
    float averageTestedCombinedMPG = this.combinedResults.getAverageMPG();

    float averageTestedUrbanMPH = this.urbanResults.getAverageMPH(2);
    float averageTestedExtraUrbanMPH = this.extraUrbanResults.getAverageMPH(2);
    float averageTestedCombinedMPH = this.combinedResults.getAverageMPH(2);

    float averageTestedUrbanCO2 = this.urbanResults.getAverageCO2(2);
    float averageTestedExtraUrbanCO2 = this.extraUrbanResults.getAverageCO2(2);
    float averageTestedCombinedCO2 = this.combinedResults.getAverageCO2();

    // The headline adjusted urban and extra-urban MPG are AC-off averages of the per-row adjusted
    // values.
    float adjustedUrbanMPG = (totalAdjustedUrbanMPGACOFF / urbanMPGNumACOffValues);
    float adjustedExtraUrbanMPG = (totalAdjustedExtraUrbanMPGACOFF / extraUrbanMPGNumACOffValues);
    float adjustedCombinedMPG = 0;
    // Formula 0 is a 55/45 weighted harmonic mean: urban 40 and extra-urban 60 give 1 / (0.55/40 +
    // 0.45/60) = 1 / 0.02125 = 47.06. Formula 1 gives (40 + 60) / 2 = 50. Any other value leaves
    // adjustedCombinedMPG at 0.
    if (adjustedCombinedMPGFormula == 0) {
      adjustedCombinedMPG = 1 / (0.55f / adjustedUrbanMPG + 0.45f / adjustedExtraUrbanMPG);
    } else {
      if (adjustedCombinedMPGFormula == 1) {
        adjustedCombinedMPG = (adjustedUrbanMPG + adjustedExtraUrbanMPG) / 2;
      }
    }

    float adjustedUrbanMPGElectric = (totalAdjustedUrbanMPGElectricACOFF / urbanMPGNumACOffValues);
    float adjustedExtraUrbanMPGElectric = (totalAdjustedExtraUrbanMPGElectricACOFF / extraUrbanMPGNumACOffValues);
    // The harmonic form is skipped when either electric figure is 0, which leaves the combined
    // electric figure at 0 rather than dividing by zero.
    float adjustedCombinedMPGElectric = 0;
    if (adjustedCombinedMPGFormula == 0) {
      if (adjustedUrbanMPGElectric != 0
          && adjustedExtraUrbanMPGElectric != 0
      ) {
        adjustedCombinedMPGElectric =
            1 / (0.55f / adjustedUrbanMPGElectric + 0.45f / adjustedExtraUrbanMPGElectric);
      }
    }
    else {
      if (adjustedCombinedMPGFormula == 1) {
        adjustedCombinedMPGElectric = (adjustedUrbanMPGElectric + adjustedExtraUrbanMPGElectric) / 2;
      }
    }

    float speedAdjustment = 0;
    float accelerationAdjustment = 0;
    float inclinationAdjustment = 0;
    // Each adjustment is the combined MPG after applying one more factor minus the combined MPG
    // after the earlier ones, so the three add up to the whole change from tested to fully
    // adjusted. Example with the mean form: tested 40/60 (combined 50), speed-adjusted 42/62 (52),
    // then acceleration 43/63 (53), then inclination 43.5/63.5 (53.5) give 2, 1 and 0.5. Every
    // formula value other than 0 uses the mean form.
    if (adjustedCombinedMPGFormula == 0) {
      speedAdjustment = 1 / (0.55f / averageTestedUrbanMPG_SAF1 + 0.45f / averageTestedExtraUrbanMPG_SAF2)
                        - 1 / (0.55f / averageTestedUrbanMPG + 0.45f / averageTestedExtraUrbanMPG);
      accelerationAdjustment = 1 / (0.55f / averageTestedUrbanMPG_SAF1_AAF1 + 0.45f / averageTestedExtraUrbanMPG_SAF2_AAF2)
                               - 1 / (0.55f / averageTestedUrbanMPG + 0.45f / averageTestedExtraUrbanMPG)
                               - speedAdjustment;
      inclinationAdjustment = 1 / (0.55f / averageTestedUrbanMPG_SAF1_AAF1_HAF1 + 0.45f / averageTestedExtraUrbanMPG_SAF2_AAF2_HAF2)
                              - 1 / (0.55f / averageTestedUrbanMPG + 0.45f / averageTestedExtraUrbanMPG)
                              - (speedAdjustment + accelerationAdjustment);
    }
    else {
      speedAdjustment = (averageTestedUrbanMPG_SAF1 + averageTestedExtraUrbanMPG_SAF2) / 2
                        - (averageTestedUrbanMPG + averageTestedExtraUrbanMPG) / 2;
      accelerationAdjustment = (averageTestedUrbanMPG_SAF1_AAF1 + averageTestedExtraUrbanMPG_SAF2_AAF2) / 2
                               - (averageTestedUrbanMPG + averageTestedExtraUrbanMPG) / 2
                               - speedAdjustment;
      inclinationAdjustment = (averageTestedUrbanMPG_SAF1_AAF1_HAF1 + averageTestedExtraUrbanMPG_SAF2_AAF2_HAF2) / 2
                              - (averageTestedUrbanMPG + averageTestedExtraUrbanMPG) / 2
                              - (speedAdjustment + accelerationAdjustment);
    }

    // CO2 is fuelDensity divided by MPG; with a density of 6000, 40 MPG gives 150.
    float adjustedUrbanCO2 = fuelDensity / adjustedUrbanMPG;
    float adjustedExtraUrbanCO2 = fuelDensity / adjustedExtraUrbanMPG;
    float adjustedCombinedCO2 = fuelDensity / adjustedCombinedMPG;

    // Base combined MPG applies the chosen combination formula to the tested, unadjusted averages;
    // it is stored so the stored adjustments can be read against it.
    float baseCombinedMPG = 0;
    if (adjustedCombinedMPGFormula == 0) {
      baseCombinedMPG = 1 / (0.55f / averageTestedUrbanMPG + 0.45f / averageTestedExtraUrbanMPG);
    }
    else {
      if (adjustedCombinedMPGFormula == 1) {
        baseCombinedMPG = (averageTestedUrbanMPG + averageTestedExtraUrbanMPG) / 2;
      }
    }

    // The exponential terms reduce to cosh(2*p4) - 1: p1 and p3 cancel, leaving (exp(4*p4) + 1) /
    // (2*exp(2*p4)) - 1. That expression is not below 0 mathematically, so max(..., 0) only guards
    // against rounding and the working limit is the 0.33 cap. p4 = 0.1 gives cosh(0.2) - 1 =
    // 0.020.
    float aggressiveDrivingPenalty = Math.min(Math.max(
        (5 * (float) Math.exp(p1 + p3 * combinedSpeedBenchmark + p4 * 4) + 5 * (float) Math.exp(p1 + p3 * combinedSpeedBenchmark))
        / (10 * (float) Math.exp(p1 + p3 * combinedSpeedBenchmark + p4 * 2)) - 1, 0), 0.33f);
    // Simplifies to (extra - urban) / (urban + 2*extra), clamped to the range 0 to 0.25. Urban 40
    // and extra-urban 60 give 20 / 160 = 0.125, while an urban figure above the extra-urban one
    // gives a negative value and so 0.
    float congestionPenalty = Math.min(Math.max(-(2 * adjustedUrbanMPG + adjustedExtraUrbanMPG)
        / (adjustedUrbanMPG + 2 * adjustedExtraUrbanMPG) + 1, 0), 0.25f);

    // These AC panel averages are used only in the branches below where the results contain no
    // AC-on tests.
    float averageACOffCO2 = this.airCon.getAverageACOffCO2();
    float averageACOffDuration = this.airCon.getAverageACOffDuration();
    float averageACMaxCO2 = this.airCon.getAverageACMaxCO2();
    float averageACMaxDuration = this.airCon.getAverageACMaxDuration();

    float ACEffectMPGUrban = 0;
    float ACEffectCO2Urban = 0;
    float ACEffectMPGExtraUrban = 0;
    float ACEffectCO2ExtraUrban = 0;
    // With AC-on result rows, the AC effect comes from the results themselves. The MPG effect is
    // (AC-on average - AC-off average) scaled by the load percentage, and the CO2 effect compares
    // CO2 times miles per second for the two states. Example: AC-on 36, AC-off 40 and load 50 give
    // (36 - 40) * 0.5 = -2. A load of 0 leaves both effects at 0.
    if (this.urbanResults.getNumACOn() > 0) {
      float averageUrbanMPGACOff = (totalAdjustedUrbanMPGACOFF / urbanMPGNumACOffValues);
      float averageUrbanMPGACOn = (totalAdjustedUrbanMPGACON / urbanMPGNumACOnValues);
      float averageTestedUrbanCO2ACOff = fuelDensity / averageUrbanMPGACOff;
      float averageTestedUrbanCO2ACOn = fuelDensity / averageUrbanMPGACOn;
      float averageTestedUrbanMilesACOff = this.urbanResults.getAverageMiles(2);
      float averageTestedUrbanMilesACOn = this.urbanResults.getAverageMiles(1);
      float averageTestedUrbanSecondsACOff = this.urbanResults.getAverageSeconds(2);
      float averageTestedUrbanSecondsACOn = this.urbanResults.getAverageSeconds(1);

      // Dividing by 100f keeps the division in floating point, so a load of 50 gives 0.5 rather
      // than the 0 that integer division would produce.
      if (averageACLoad != 0) {
        ACEffectMPGUrban
                =
                (averageUrbanMPGACOn
                 - averageUrbanMPGACOff) *
                (averageACLoad / 100f);
        ACEffectCO2Urban
                =
                (averageTestedUrbanCO2ACOn *
                 (averageTestedUrbanMilesACOn /
                  averageTestedUrbanSecondsACOn))
                -
                (averageTestedUrbanCO2ACOff *
                 (averageTestedUrbanMilesACOff
                  /
                  averageTestedUrbanSecondsACOff) *
                 (averageACLoad / 100f));
      }
    }
    else {
      // Without AC-on results, the CO2 effect comes from the AC panel as (max-AC CO2 / duration -
      // AC-off CO2 / duration) times the load fraction. The MPG effect is the change in
      // fuelDensity / CO2 when that effect, multiplied by 3600 and the load fraction and divided
      // by the speed benchmark, is added to the adjusted CO2.
      if (averageACLoad != 0) {
        ACEffectCO2Urban
                =
                ((averageACMaxCO2 / averageACMaxDuration) -
                 (averageACOffCO2 / averageACOffDuration)) *
                (averageACLoad / 100f);
        ACEffectMPGUrban
                =
                ((fuelDensity / (adjustedUrbanCO2 + ACEffectCO2Urban * 3600 * (averageACLoad / 100f) / urbanSpeedBenchmark))
                 -
                 (fuelDensity / adjustedUrbanCO2));
      }
    }
    // Extra-urban AC effects follow the same two branches, using the extra-urban results and the
    // extra-urban speed benchmark.
    if (this.extraUrbanResults.getNumACOn() > 0) {
      float averageExtraUrbanMPGACOff = (totalAdjustedExtraUrbanMPGACOFF / extraUrbanMPGNumACOffValues);
      float averageExtraUrbanMPGACOn = (totalAdjustedExtraUrbanMPGACON / extraUrbanMPGNumACOnValues);
      float averageTestedExtraUrbanCO2ACOff = fuelDensity / averageExtraUrbanMPGACOff;
      float averageTestedExtraUrbanCO2ACOn = fuelDensity / averageExtraUrbanMPGACOn;
      float averageTestedExtraUrbanMilesACOff = this.extraUrbanResults.getAverageMiles(2);
      float averageTestedExtraUrbanMilesACOn = this.extraUrbanResults.getAverageMiles(1);
      float averageTestedExtraUrbanSecondsACOff = this.extraUrbanResults.getAverageSeconds(2);
      float averageTestedExtraUrbanSecondsACOn = this.extraUrbanResults.getAverageSeconds(1);

      if (averageACLoad != 0) {
        ACEffectMPGExtraUrban
                =
                (averageExtraUrbanMPGACOn
                 - averageExtraUrbanMPGACOff
                ) *
                (averageACLoad / 100f);
        ACEffectCO2ExtraUrban
                =
                (averageTestedExtraUrbanCO2ACOn *
                 (averageTestedExtraUrbanMilesACOn /
                  averageTestedExtraUrbanSecondsACOn))
                -
                (averageTestedExtraUrbanCO2ACOff *
                 (
                   averageTestedExtraUrbanMilesACOff
                   /
                   averageTestedExtraUrbanSecondsACOff) *
                 (averageACLoad / 100f));
      }
    }
    else {
      if (averageACLoad != 0) {
        ACEffectCO2ExtraUrban
                =
                ((averageACMaxCO2 / averageACMaxDuration) -
                 (averageACOffCO2 / averageACOffDuration))
                *
                (averageACLoad / 100f);
        ACEffectMPGExtraUrban
                =
                ((fuelDensity / (adjustedExtraUrbanCO2 + ACEffectCO2ExtraUrban * 3600 * (averageACLoad / 100f) / extraUrbanSpeedBenchmark))
                 -
                 (fuelDensity / adjustedExtraUrbanCO2));
      }
    }

    // Any of the four effects that came out infinite or NaN, for example because a duration or
    // seconds average was 0, is reset to 0, so the sums and the insert below get finite numbers.
    if (Float.isInfinite(ACEffectMPGUrban)
        ||
        Float.isNaN(ACEffectMPGUrban)
    ) {
      ACEffectMPGUrban = 0;
    }
    if (Float.isInfinite(ACEffectMPGExtraUrban)
        ||
        Float.isNaN(ACEffectMPGExtraUrban)
    ) {
      ACEffectMPGExtraUrban = 0;
    }
    if (Float.isInfinite(ACEffectCO2Urban)
        ||
        Float.isNaN(ACEffectCO2Urban)
    ) {
      ACEffectCO2Urban = 0;
    }
    if (Float.isInfinite(ACEffectCO2ExtraUrban)
        ||
        Float.isNaN(ACEffectCO2ExtraUrban)
    ) {
      ACEffectCO2ExtraUrban = 0;
    }

    // AC-adjusted electric MPG adds the MPG effect, which is usually negative when AC lowers
    // economy.
    float adjustedUrbanMPGElectricAC = adjustedUrbanMPGElectric + ACEffectMPGUrban;
    float adjustedExtraUrbanMPGElectricAC = adjustedExtraUrbanMPGElectric + ACEffectMPGExtraUrban;

    // Combined AC figure uses the same formula choice and the same zero guard as the other
    // combined figures; a formula other than 0 or 1 leaves it at 0.
    float adjustedCombinedMPGElectricAC = 0;
    if (adjustedCombinedMPGFormula == 0) {
      if (adjustedUrbanMPGElectricAC != 0
          && adjustedExtraUrbanMPGElectricAC != 0
      ) {
        adjustedCombinedMPGElectricAC =
            1 / (0.55f / adjustedUrbanMPGElectricAC + 0.45f / adjustedExtraUrbanMPGElectricAC);
      }
    }
    else if (adjustedCombinedMPGFormula == 1) {
      adjustedCombinedMPGElectricAC = (adjustedUrbanMPGElectricAC + adjustedExtraUrbanMPGElectricAC) / 2;
    }

    // AC CO2 adds the effect times 3600 divided by the speed benchmark. With formula 0, the
    // combined AC CO2 instead scales adjustedCombinedCO2 by combined electric MPG over combined
    // electric-AC MPG, so a lower AC MPG raises CO2: 150 * 50 / 45 = 166.7.
    float adjustedUrbanCO2AC = adjustedUrbanCO2 + ACEffectCO2Urban * 3600 / urbanSpeedBenchmark;
    float adjustedExtraUrbanCO2AC = adjustedExtraUrbanCO2 + ACEffectCO2ExtraUrban * 3600 / extraUrbanSpeedBenchmark;
    float adjustedCombinedCO2AC = 0;
    if (adjustedCombinedMPGFormula == 0) {
      if (adjustedUrbanCO2AC != 0
          && adjustedExtraUrbanCO2AC != 0
      ) {
        adjustedCombinedCO2AC =
            ((adjustedCombinedMPGElectric * adjustedCombinedCO2) / adjustedCombinedMPGElectricAC);

      }
    }
    else if (adjustedCombinedMPGFormula == 1) {
      adjustedCombinedCO2AC = (adjustedUrbanCO2AC + adjustedExtraUrbanCO2AC) / 2;
    }
    // Infinite or NaN AC CO2 values are reset to 0 before they are stored or compared.
    if (Float.isInfinite(adjustedUrbanCO2AC)
        ||
        Float.isNaN(adjustedUrbanCO2AC)
    ) {
      adjustedUrbanCO2AC = 0;
    }
    if (Float.isInfinite(adjustedExtraUrbanCO2AC)
        ||
        Float.isNaN(adjustedExtraUrbanCO2AC)
    ) {
      adjustedExtraUrbanCO2AC = 0;
    }
    if (Float.isInfinite(adjustedCombinedCO2AC)
        ||
        Float.isNaN(adjustedCombinedCO2AC)
    ) {
      adjustedCombinedCO2AC = 0;
    }

    // Example: load 50, electric 40 and electric-AC 38 give 1 + (-2) / (50 * 40) = 0.999. With a
    // load of 0 both factors stay 0, which zeroes every AC-on road MPG below, and the AC-on road
    // CO2 values then come out infinite and are reset to 0.
    float acUrbanAdjustment = 0;    // Factor used to adjust urban result for AC consumption
    float acExtraUrbanAdjustment = 0;    // Factor used to adjust extra-urban result for AC consumption
    if (averageACLoad != 0) {
      acUrbanAdjustment =
          (1 + (adjustedUrbanMPGElectricAC - adjustedUrbanMPGElectric) / (averageACLoad * adjustedUrbanMPGElectric));
      acExtraUrbanAdjustment =
          (1 + (adjustedExtraUrbanMPGElectricAC - adjustedExtraUrbanMPGElectric) / (averageACLoad * adjustedExtraUrbanMPGElectric));
    }

    // Four road types mix urban and extra-urban figures with weights 90/10, 60/40, 40/60 and
    // 10/90. Urban 40 and extra-urban 60 give 42, 48, 52 and 58.
    float road1UnEcMPGOff = 0.9f * adjustedUrbanMPGElectric + 0.1f * adjustedExtraUrbanMPGElectric;
    float road2UnEcMPGOff = 0.6f * adjustedUrbanMPGElectric + 0.4f * adjustedExtraUrbanMPGElectric;
    float road3UnEcMPGOff = 0.4f * adjustedUrbanMPGElectric + 0.6f * adjustedExtraUrbanMPGElectric;
    float road4UnEcMPGOff = 0.1f * adjustedUrbanMPGElectric + 0.9f * adjustedExtraUrbanMPGElectric;

    // Congested figures divide by 1 plus the congestion penalty: 42 / 1.125 = 37.33.
    float road1CongEcMPGOff = road1UnEcMPGOff / (1 + congestionPenalty);
    float road2CongEcMPGOff = road2UnEcMPGOff / (1 + congestionPenalty);
    float road3CongEcMPGOff = road3UnEcMPGOff / (1 + congestionPenalty);
    float road4CongEcMPGOff = road4UnEcMPGOff / (1 + congestionPenalty);

    // Speeding figures divide by 1 plus the aggressive driving penalty; the congested-and-speeding
    // figures below apply both divisions one after the other.
    float road1UnSpMPGOff = road1UnEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road2UnSpMPGOff = road2UnEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road3UnSpMPGOff = road3UnEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road4UnSpMPGOff = road4UnEcMPGOff / (1 + aggressiveDrivingPenalty);

    // Applying both penalties in turn: 42 / 1.125 / 1.02 = 36.6.
    float road1CongSpMPGOff = road1CongEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road2CongSpMPGOff = road2CongEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road3CongSpMPGOff = road3CongEcMPGOff / (1 + aggressiveDrivingPenalty);
    float road4CongSpMPGOff = road4CongEcMPGOff / (1 + aggressiveDrivingPenalty);

    // The CO2 values are derived from the road MPG before any penalty. The congestion and
    // aggressive driving penalties then multiply the CO2, so a penalty raises CO2 here as
    // it lowers MPG.
    float road1UnEcCO2Off = fuelDensity / road1UnEcMPGOff;
    float road2UnEcCO2Off = fuelDensity / road2UnEcMPGOff;
    float road3UnEcCO2Off = fuelDensity / road3UnEcMPGOff;
    float road4UnEcCO2Off = fuelDensity / road4UnEcMPGOff;

    float road1CongEcCO2Off = road1UnEcCO2Off * (1 + congestionPenalty);
    float road2CongEcCO2Off = road2UnEcCO2Off * (1 + congestionPenalty);
    float road3CongEcCO2Off = road3UnEcCO2Off * (1 + congestionPenalty);
    float road4CongEcCO2Off = road4UnEcCO2Off * (1 + congestionPenalty);

    float road1UnSpCO2Off = road1UnEcCO2Off * (1 + aggressiveDrivingPenalty);
    float road2UnSpCO2Off = road2UnEcCO2Off * (1 + aggressiveDrivingPenalty);
    float road3UnSpCO2Off = road3UnEcCO2Off * (1 + aggressiveDrivingPenalty);
    float road4UnSpCO2Off = road4UnEcCO2Off * (1 + aggressiveDrivingPenalty);

    float road1CongSpCO2Off = road1CongEcCO2Off * (1 + aggressiveDrivingPenalty);
    float road2CongSpCO2Off = road2CongEcCO2Off * (1 + aggressiveDrivingPenalty);
    float road3CongSpCO2Off = road3CongEcCO2Off * (1 + aggressiveDrivingPenalty);
    float road4CongSpCO2Off = road4CongEcCO2Off * (1 + aggressiveDrivingPenalty);

    // AC-on road figures use the AC-adjusted electric MPG multiplied by the AC adjustment factor
    // before the same 90/10 to 10/90 weighting.
    float road1UnEcMPGOn = adjustedUrbanMPGElectricAC * acUrbanAdjustment * 0.9f + adjustedExtraUrbanMPGElectricAC * acExtraUrbanAdjustment * 0.1f;
    float road2UnEcMPGOn = adjustedUrbanMPGElectricAC * acUrbanAdjustment * 0.6f + adjustedExtraUrbanMPGElectricAC * acExtraUrbanAdjustment * 0.4f;
    float road3UnEcMPGOn = adjustedUrbanMPGElectricAC * acUrbanAdjustment * 0.4f + adjustedExtraUrbanMPGElectricAC * acExtraUrbanAdjustment * 0.6f;
    float road4UnEcMPGOn = adjustedUrbanMPGElectricAC * acUrbanAdjustment * 0.1f + adjustedExtraUrbanMPGElectricAC * acExtraUrbanAdjustment * 0.9f;

    // The penalties are applied to AC-on MPG exactly as to AC-off MPG.
    float road1CongEcMPGOn = road1UnEcMPGOn / (1 + congestionPenalty);
    float road2CongEcMPGOn = road2UnEcMPGOn / (1 + congestionPenalty);
    float road3CongEcMPGOn = road3UnEcMPGOn / (1 + congestionPenalty);
    float road4CongEcMPGOn = road4UnEcMPGOn / (1 + congestionPenalty);

    float road1UnSpMPGOn = road1UnEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road2UnSpMPGOn = road2UnEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road3UnSpMPGOn = road3UnEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road4UnSpMPGOn = road4UnEcMPGOn / (1 + aggressiveDrivingPenalty);

    float road1CongSpMPGOn = road1CongEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road2CongSpMPGOn = road2CongEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road3CongSpMPGOn = road3CongEcMPGOn / (1 + aggressiveDrivingPenalty);
    float road4CongSpMPGOn = road4CongEcMPGOn / (1 + aggressiveDrivingPenalty);

    // AC-on CO2 follows the same pattern as AC-off: fuelDensity over the unpenalised road MPG,
    // then multiplied by the penalties.
    float road1UnEcCO2On = fuelDensity / road1UnEcMPGOn;
    float road2UnEcCO2On = fuelDensity / road2UnEcMPGOn;
    float road3UnEcCO2On = fuelDensity / road3UnEcMPGOn;
    float road4UnEcCO2On = fuelDensity / road4UnEcMPGOn;

    float road1CongEcCO2On = road1UnEcCO2On * (1 + congestionPenalty);
    float road2CongEcCO2On = road2UnEcCO2On * (1 + congestionPenalty);
    float road3CongEcCO2On = road3UnEcCO2On * (1 + congestionPenalty);
    float road4CongEcCO2On = road4UnEcCO2On * (1 + congestionPenalty);

    float road1UnSpCO2On = road1UnEcCO2On * (1 + aggressiveDrivingPenalty);
    float road2UnSpCO2On = road2UnEcCO2On * (1 + aggressiveDrivingPenalty);
    float road3UnSpCO2On = road3UnEcCO2On * (1 + aggressiveDrivingPenalty);
    float road4UnSpCO2On = road4UnEcCO2On * (1 + aggressiveDrivingPenalty);

    float road1CongSpCO2On = road1CongEcCO2On * (1 + aggressiveDrivingPenalty);
    float road2CongSpCO2On = road2CongEcCO2On * (1 + aggressiveDrivingPenalty);
    float road3CongSpCO2On = road3CongEcCO2On * (1 + aggressiveDrivingPenalty);
    float road4CongSpCO2On = road4CongEcCO2On * (1 + aggressiveDrivingPenalty);

    // A road MPG of 0 makes its CO2 infinite, and those values are reset to 0 here. This runs
    // before the CO2 mode scaling, so a reset 0 stays 0 after scaling.
    if (Float.isInfinite(road1UnEcCO2Off)) {
      road1UnEcCO2Off = 0;
    }
    if (Float.isInfinite(road2UnEcCO2Off)) {
      road2UnEcCO2Off = 0;
    }
    if (Float.isInfinite(road3UnEcCO2Off)) {
      road3UnEcCO2Off = 0;
    }
    if (Float.isInfinite(road4UnEcCO2Off)) {
      road4UnEcCO2Off = 0;
    }
    if (Float.isInfinite(road1CongEcCO2Off)) {
      road1CongEcCO2Off = 0;
    }
    if (Float.isInfinite(road2CongEcCO2Off)) {
      road2CongEcCO2Off = 0;
    }
    if (Float.isInfinite(road3CongEcCO2Off)) {
      road3CongEcCO2Off = 0;
    }
    if (Float.isInfinite(road4CongEcCO2Off)) {
      road4CongEcCO2Off = 0;
    }
    if (Float.isInfinite(road1UnSpCO2Off)) {
      road1UnSpCO2Off = 0;
    }
    if (Float.isInfinite(road2UnSpCO2Off)) {
      road2UnSpCO2Off = 0;
    }
    if (Float.isInfinite(road3UnSpCO2Off)) {
      road3UnSpCO2Off = 0;
    }
    if (Float.isInfinite(road4UnSpCO2Off)) {
      road4UnSpCO2Off = 0;
    }
    if (Float.isInfinite(road1CongSpCO2Off)) {
      road1CongSpCO2Off = 0;
    }
    if (Float.isInfinite(road2CongSpCO2Off)) {
      road2CongSpCO2Off = 0;
    }
    if (Float.isInfinite(road3CongSpCO2Off)) {
      road3CongSpCO2Off = 0;
    }
    if (Float.isInfinite(road4CongSpCO2Off)) {
      road4CongSpCO2Off = 0;
    }

    // Same infinite-to-zero reset for the AC-on road CO2 values.
    if (Float.isInfinite(road1UnEcCO2On)) {
      road1UnEcCO2On = 0;
    }
    if (Float.isInfinite(road2UnEcCO2On)) {
      road2UnEcCO2On = 0;
    }
    if (Float.isInfinite(road3UnEcCO2On)) {
      road3UnEcCO2On = 0;
    }
    if (Float.isInfinite(road4UnEcCO2On)) {
      road4UnEcCO2On = 0;
    }
    if (Float.isInfinite(road1CongEcCO2On)) {
      road1CongEcCO2On = 0;
    }
    if (Float.isInfinite(road2CongEcCO2On)) {
      road2CongEcCO2On = 0;
    }
    if (Float.isInfinite(road3CongEcCO2On)) {
      road3CongEcCO2On = 0;
    }
    if (Float.isInfinite(road4CongEcCO2On)) {
      road4CongEcCO2On = 0;
    }
    if (Float.isInfinite(road1UnSpCO2On)) {
      road1UnSpCO2On = 0;
    }
    if (Float.isInfinite(road2UnSpCO2On)) {
      road2UnSpCO2On = 0;
    }
    if (Float.isInfinite(road3UnSpCO2On)) {
      road3UnSpCO2On = 0;
    }
    if (Float.isInfinite(road4UnSpCO2On)) {
      road4UnSpCO2On = 0;
    }
    if (Float.isInfinite(road1CongSpCO2On)) {
      road1CongSpCO2On = 0;
    }
    if (Float.isInfinite(road2CongSpCO2On)) {
      road2CongSpCO2On = 0;
    }
    if (Float.isInfinite(road3CongSpCO2On)) {
      road3CongSpCO2On = 0;
    }
    if (Float.isInfinite(road4CongSpCO2On)) {
      road4CongSpCO2On = 0;
    }

    // CO2 mode 2 multiplies all 32 road CO2 values by the same factor; the adjusted urban,
    // extra-urban and combined CO2 figures are not changed by it.
    if (co2Measurement == 2) {
      road1UnEcCO2Off = road1UnEcCO2Off * 1.61f;
      road2UnEcCO2Off = road2UnEcCO2Off * 1.61f;
      road3UnEcCO2Off = road3UnEcCO2Off * 1.61f;
      road4UnEcCO2Off = road4UnEcCO2Off * 1.61f;
      road1CongEcCO2Off = road1CongEcCO2Off * 1.61f;
      road2CongEcCO2Off = road2CongEcCO2Off * 1.61f;
      road3CongEcCO2Off = road3CongEcCO2Off * 1.61f;
      road4CongEcCO2Off = road4CongEcCO2Off * 1.61f;
      road1UnSpCO2Off = road1UnSpCO2Off * 1.61f;
      road2UnSpCO2Off = road2UnSpCO2Off * 1.61f;
      road3UnSpCO2Off = road3UnSpCO2Off * 1.61f;
      road4UnSpCO2Off = road4UnSpCO2Off * 1.61f;
      road1CongSpCO2Off = road1CongSpCO2Off * 1.61f;
      road2CongSpCO2Off = road2CongSpCO2Off * 1.61f;
      road3CongSpCO2Off = road3CongSpCO2Off * 1.61f;
      road4CongSpCO2Off = road4CongSpCO2Off * 1.61f;
      road1UnEcCO2On = road1UnEcCO2On * 1.61f;
      road2UnEcCO2On = road2UnEcCO2On * 1.61f;
      road3UnEcCO2On = road3UnEcCO2On * 1.61f;
      road4UnEcCO2On = road4UnEcCO2On * 1.61f;
      road1CongEcCO2On = road1CongEcCO2On * 1.61f;
      road2CongEcCO2On = road2CongEcCO2On * 1.61f;
      road3CongEcCO2On = road3CongEcCO2On * 1.61f;
      road4CongEcCO2On = road4CongEcCO2On * 1.61f;
      road1UnSpCO2On = road1UnSpCO2On * 1.61f;
      road2UnSpCO2On = road2UnSpCO2On * 1.61f;
      road3UnSpCO2On = road3UnSpCO2On * 1.61f;
      road4UnSpCO2On = road4UnSpCO2On * 1.61f;
      road1CongSpCO2On = road1CongSpCO2On * 1.61f;
      road2CongSpCO2On = road2CongSpCO2On * 1.61f;
      road3CongSpCO2On = road3CongSpCO2On * 1.61f;
      road4CongSpCO2On = road4CongSpCO2On * 1.61f;
    }

    // Each adjusted CO2 was computed as fuelDensity / MPG, so each product gives fuelDensity back,
    // up to float rounding, whenever the MPG is finite and non-zero.
    float urbanCrossCheck = (adjustedUrbanMPG * adjustedUrbanCO2);
    float extraUrbanCrossCheck = (adjustedExtraUrbanMPG * adjustedExtraUrbanCO2);
    float combinedCrossCheck = (adjustedCombinedMPG * adjustedCombinedCO2);
    // -1 marks that no official combined figure was entered. Otherwise the ratio minus 1 gives the
    // fractional difference, so 45 against an official 50 gives -0.1.
    float combinedMPGVarianceToOfficial = -1;
    float combinedMPGElectricACVarianceToOfficial = -1;
    if (this.officialCombinedMPG.getAmount() != 0) {
      combinedMPGVarianceToOfficial = adjustedCombinedMPG / (float) this.officialCombinedMPG.getAmount() - 1;
      combinedMPGElectricACVarianceToOfficial
              = adjustedCombinedMPGElectricAC / (float) this.officialCombinedMPG.getAmount() - 1;
    }

    // The breakdown steps chain together: base to adjusted is covered by the three adjustments,
    // then electricity moves combined MPG to electric-combined, and AC moves electric-combined to
    // electric-AC.
    float electricityAdjustment = (adjustedCombinedMPGElectric - adjustedCombinedMPG);
    float acAdjustment = (adjustedCombinedMPGElectricAC - adjustedCombinedMPGElectric);

    // Old True MPG and alert rows are removed and committed before any new alert is inserted, so
    // alert IDs that restart at 1 do not clash with earlier ones. If a later step throws, the
    // session has no True MPG row until the next successful run.
    try {
      String delete = " delete from tblTestSessionTrueMPG "
                      + "where  TestSessionID = " + testSessionID;

      Params.db_statement.executeUpdate(delete);

      delete = " delete from tblTestSessionAlert "
               + "where  TestSessionID = " + testSessionID;

      Params.db_statement.executeUpdate(delete);

      Params.db.commit();
    }
    catch (SQLException ex) {
      try {
        // Failures of the rollback itself are ignored so that the original error is the one
        // rethrown.
        Params.db.rollback();
      }
      catch (SQLException ey) {
      }
      /*
       * Re-throw errors
       */
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                          + "]" + " Database error code:" + ex.getErrorCode()
      );
    }
    catch (Exception ex) {
      try {
        Params.db.rollback();
      }
      catch (SQLException ey) {
      }
      /*
       * Re-throw errors
       */
      throw ex;
    }

    // Alert IDs are numbered 1, 2, 3 and so on in the order the checks below fire; a check that
    // does not fire uses no number.
    int alertID = 0;
    DecimalFormat numFormat1 = new DecimalFormat("#,##0.0");
    DecimalFormat numFormat2 = new DecimalFormat("#,##0.00");

    /*
     * Check if the final adjusted combined MPG figure is greater than the
     * official combined MPG.
     */
    if (Params.round(adjustedCombinedMPG, 1) > this.officialCombinedMPG.getAmount()) {
      // The adjusted value is rounded to one decimal before comparing, matching the alert text. An
      // official figure of 0 means any positive adjusted MPG raises this alert.
      createTestSessionAlert(++alertID, "Adjusted combined MPG (" + numFormat1.format(Params.round(adjustedCombinedMPG, 1))
                                        + ") > Official combined MPG (" + this.officialCombinedMPG.getText() + ")");
    }

    /*
     * Check if the final adjusted urban MPG figure is greater than the
     * official urban MPG.
     */
    if (Params.round(adjustedUrbanMPG, 1) > this.officialUrbanMPG.getAmount()) {
      // The urban and extra-urban checks repeat the combined one against their own official
      // figures.
      createTestSessionAlert(++alertID, "Adjusted urban MPG (" + numFormat1.format(Params.round(adjustedUrbanMPG, 1))
                                        + ") > Official urban MPG (" + this.officialUrbanMPG.getText() + ")");
    }

    /*
     * Check if the final adjusted extra-urban MPG figure is greater than the
     * official extra-urban MPG.
     */
    if (Params.round(adjustedExtraUrbanMPG, 1) > this.officialExtraUrbanMPG.getAmount()) {
      createTestSessionAlert(++alertID, "Adjusted extra-urban MPG (" + numFormat1.format(Params.round(adjustedExtraUrbanMPG, 1))
                                        + ") > Official extra-urban MPG (" + this.officialExtraUrbanMPG.getText() + ")");
    }

    /*
     * Check if the final adjusted combined MPG figure is below 70% of the
     * official combined MPG.
     *
     * Action: Raise a warning.
     */
    if (Params.round(adjustedCombinedMPG, 1) < Params.round(this.officialCombinedMPG.getAmount() * 0.7, 1)) {
      // The 70% threshold is also rounded to one decimal: an official 50.0 gives 35.0, so an
      // adjusted 34.9 raises the alert and 35.0 does not.
      createTestSessionAlert(++alertID, "Adjusted combined MPG (" + numFormat1.format(Params.round(adjustedCombinedMPG, 1))
                                        + ") < 70% Official combined MPG (" + numFormat1.format(Params.round(this.officialCombinedMPG.getAmount() * 0.7, 1)) + ")");
    }

    /*
     * Check if the final adjusted urban MPG figure is below 70% of the
     * official urban MPG.
     *
     * Action: Raise a warning.
     */
    if (Params.round(adjustedUrbanMPG, 1) < Params.round(this.officialUrbanMPG.getAmount() * 0.7, 1)) {
      createTestSessionAlert(++alertID, "Adjusted urban MPG (" + numFormat1.format(Params.round(adjustedUrbanMPG, 1))
                                        + ") < 70% Official urban MPG (" + numFormat1.format(Params.round(this.officialUrbanMPG.getAmount() * 0.7, 1)) + ")");
    }

    /*
     * Check if the final adjusted extra-urban MPG figure is below 70% of the
     * official extra-urban MPG.
     *
     * Action: Raise a warning.
     */
    if (Params.round(adjustedExtraUrbanMPG, 1) < Params.round(this.officialExtraUrbanMPG.getAmount() * 0.7, 1)
    ) {
      createTestSessionAlert(++alertID, "Adjusted extra-urban MPG (" + numFormat1.format(Params.round(adjustedExtraUrbanMPG, 1))
                                        + ") < 70% Official extra-urban MPG (" + numFormat1.format(Params.round(this.officialExtraUrbanMPG.getAmount() * 0.7, 1)) + ")");
    }

    /*
     * Check if adjusted combined MPG figure is greater than 110% ECU X-Ref value.
     */
    if (Params.round(adjustedCombinedMPG, 1) > Params.round(this.ecuXRef.getAmount() * 1.1, 2)) {
      // ECU thresholds are rounded to two decimals while the MPG is rounded to one, so an ECU
      // X-Ref of 45.00 gives bounds of 49.50 and 40.50. With an ECU X-Ref of 0 both bounds are 0,
      // and any positive MPG raises the above-110% alert.
      createTestSessionAlert(++alertID, "Adjusted combined MPG (" + numFormat1.format(Params.round(adjustedCombinedMPG, 1))
                                        + ") > 110% ECU X-Ref (" + numFormat2.format(Params.round(this.ecuXRef.getAmount() * 1.1, 2)) + ")");
    }

    /*
     * Check if adjusted combined MPG figure is less than 90% ECU X-Ref value.
     */
    if (Params.round(adjustedCombinedMPG, 1) < Params.round(this.ecuXRef.getAmount() * 0.9, 2)) {
      // The lower ECU bound uses the same rounding as the upper one and writes the threshold with
      // two decimals in the text.
      createTestSessionAlert(++alertID, "Adjusted combined MPG (" + numFormat1.format(Params.round(adjustedCombinedMPG, 1))
                                        + ") < 90% ECU X-Ref (" + numFormat2.format(Params.round(this.ecuXRef.getAmount() * 0.9, 2)) + ")");
    }

    /*
     * Check if highest adjusted urban MPG value among individual tests is greater than
     * 110% of the lowest adjusted urban MPG value.
     */
    if (Params.round(highestAdjustedUrbanMPG, 1) > Params.round(lowestAdjustedUrbanMPG * 1.1f, 1)) {
      // A lowest value of 40.0 gives a limit of 44.0, so a highest of 44.1 raises the alert. The
      // spread covers AC-on and AC-off tests together.
      createTestSessionAlert(++alertID, "Highest adjusted urban MPG value (" + numFormat1.format(Params.round(highestAdjustedUrbanMPG, 1))
                                        + ") > 110% lowest value (" + numFormat1.format(Params.round(lowestAdjustedUrbanMPG * 1.1f, 1)) + ")");
    }

    /*
     * Check if highest adjusted extra-urban MPG value among individual tests is greater than
     * 110% of the lowest adjusted extra-urban MPG value.
     */
    if (Params.round(highestAdjustedExtraUrbanMPG, 1) > Params.round(lowestAdjustedExtraUrbanMPG * 1.1f, 1)) {
      createTestSessionAlert(++alertID, "Highest adjusted extra-urban MPG value (" + numFormat1.format(Params.round(highestAdjustedExtraUrbanMPG, 1))
                                        + ") > 110% lowest value (" + numFormat1.format(Params.round(lowestAdjustedExtraUrbanMPG * 1.1f, 1)) + ")");
    }

    /*
     * Check if data points exceeded the maximum exhaust temperature set in tblParameters
     */
    if (maxExhaustTemperature > 0) {
      // Rows above the limit are counted only when tblParameters sets a positive
      // MaxExhaustTemperature; the message switches between singular and plural by the count.
      int pointsExceedingMaxExhaustTemp = 0;

      query = " select count(*) "
              + "from   tblTestSessionData "
              + "where  TestSessionID = " + testSessionID
              + " and    ExhaustTemperature > " + maxExhaustTemperature;

      try {
        ResultSet resultSet = Params.db_statement.executeQuery(query);

        if (resultSet.next()) {
          pointsExceedingMaxExhaustTemp = resultSet.getInt(1);
        }
        resultSet.close();
      }
      catch (SQLException ex) {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                            + "]" + " Database error code:" + ex.getErrorCode()
        );
      }

      // No alert is raised when the count is 0.
      if (pointsExceedingMaxExhaustTemp > 0) {
        if (pointsExceedingMaxExhaustTemp == 1) {
          createTestSessionAlert(++alertID, pointsExceedingMaxExhaustTemp + " Data point has an exhaust temeperate higher than " + maxExhaustTemperature);
        }
        else {
          createTestSessionAlert(++alertID, pointsExceedingMaxExhaustTemp + " Data points have an exhaust temeperate higher than " + maxExhaustTemperature);
        }
      }
    }

    /*
     * Check that the calculated ACEffectCO2Urban figure is not below the minimum uplift
     * set in tblParameters
     */
    if (minACUplift > 0
        &&
        ACEffectCO2Urban < minACUplift
    ) {
      // Each uplift limit is checked only when it is positive. The comparison uses the unrounded
      // effect, while the message shows it rounded to one decimal.
      createTestSessionAlert(++alertID, "ACEffectCO2Urban (" + numFormat1.format(Params.round(ACEffectCO2Urban, 1))
                                        + ") < min value (" + minACUplift + ")");
    }
    /*
     * Check that the calculated ACEffectCO2Urban figure is not above the maximum uplift
     * set in tblParameters
     */
    if (maxACUplift > 0
        &&
        ACEffectCO2Urban > maxACUplift
    ) {
      createTestSessionAlert(++alertID, "ACEffectCO2Urban (" + numFormat1.format(Params.round(ACEffectCO2Urban, 1))
                                        + ") > max value (" + maxACUplift + ")");
    }
    // The extra-urban AC effect is checked against the same minimum and maximum as the urban one.
    if (minACUplift > 0
        &&
        ACEffectCO2ExtraUrban < minACUplift
    ) {
      createTestSessionAlert(++alertID, "ACEffectCO2ExtraUrban (" + numFormat1.format(Params.round(ACEffectCO2ExtraUrban, 1))
                                        + ") < min value (" + minACUplift + ")");
    }
    if (maxACUplift > 0
        &&
        ACEffectCO2ExtraUrban > maxACUplift
    ) {
      createTestSessionAlert(++alertID, "ACEffectCO2ExtraUrban (" + numFormat1.format(Params.round(ACEffectCO2ExtraUrban, 1))
                                        + ") > max value (" + maxACUplift + ")");
    }

    try {
      // The column list and the value list are positional, so each value must stay at the same
      // index as its column. The SAF, AAF and HAF columns receive the AC-off averages, and the
      // road columns without an On suffix receive the AC-off figures.
      String saveStatement = " insert into tblTestSessionTrueMPG "
                             + "  (TestSessionID,"
                             + "	P1,"
                             + "    P2,"
                             + "    P3,"
                             + "    P4,"
                             + "    RSquared,"
                             + "    A,"
                             + "    D,"
                             + "    R,"
                             + "    F,"
                             + "    SAF1,"
                             + "    SAF2,"
                             + "    AAF1,"
                             + "    AAF2,"
                             + "    HAF1,"
                             + "    HAF2,"
                             + "    SpeedAdjustment,"
                             + "    AccelerationAdjustment,"
                             + "    InclinationAdjustment,"
                             + "	TestedUrbanMPG,"
                             + "	TestedExtraUrbanMPG,"
                             + "	TestedCombinedMPG,"
                             + "	TestedUrbanCO2,"
                             + "	TestedExtraUrbanCO2,"
                             + "	TestedCombinedCO2,"
                             + "	TestedUrbanMPH,"
                             + "	TestedExtraUrbanMPH,"
                             + "	TestedCombinedMPH,"
                             + "	AdjustedUrbanMPG,"
                             + "	AdjustedUrbanMPGElectric,"
                             + "	AdjustedUrbanMPGElectricAC,"
                             + "	AdjustedExtraUrbanMPG,"
                             + "	AdjustedExtraUrbanMPGElectric,"
                             + "	AdjustedExtraUrbanMPGElectricAC,"
                             + "	AdjustedCombinedMPG,"
                             + "	AdjustedCombinedMPGElectric,"
                             + "	AdjustedCombinedMPGElectricAC,"
                             + "	AdjustedUrbanCO2,"
                             + "	AdjustedUrbanCO2AC,"
                             + "	AdjustedExtraUrbanCO2,"
                             + "	AdjustedExtraUrbanCO2AC,"
                             + "	AdjustedCombinedCO2,"
                             + "	AdjustedCombinedCO2AC,"
                             + "	AggressiveDrivingPenalty,"
                             + "    CongestionPenalty,"
                             + "    Road1UnEcMPG,"
                             + "    Road2UnEcMPG,"
                             + "    Road3UnEcMPG,"
                             + "    Road4UnEcMPG,"
                             + "    Road1CongEcMPG,"
                             + "    Road2CongEcMPG,"
                             + "    Road3CongEcMPG,"
                             + "    Road4CongEcMPG,"
                             + "    Road1UnSpMPG,"
                             + "    Road2UnSpMPG,"
                             + "    Road3UnSpMPG,"
                             + "    Road4UnSpMPG,"
                             + "    Road1CongSpMPG,"
                             + "    Road2CongSpMPG,"
                             + "    Road3CongSpMPG,"
                             + "    Road4CongSpMPG,"
                             + "    Road1UnEcCO2,"
                             + "    Road2UnEcCO2,"
                             + "    Road3UnEcCO2,"
                             + "    Road4UnEcCO2,"
                             + "    Road1CongEcCO2,"
                             + "    Road2CongEcCO2,"
                             + "    Road3CongEcCO2,"
                             + "    Road4CongEcCO2,"
                             + "    Road1UnSpCO2,"
                             + "    Road2UnSpCO2,"
                             + "    Road3UnSpCO2,"
                             + "    Road4UnSpCO2,"
                             + "    Road1CongSpCO2,"
                             + "    Road2CongSpCO2,"
                             + "    Road3CongSpCO2,"
                             + "    Road4CongSpCO2,"
                             + "    Road1UnEcMPGOn,"
                             + "    Road2UnEcMPGOn,"
                             + "    Road3UnEcMPGOn,"
                             + "    Road4UnEcMPGOn,"
                             + "    Road1CongEcMPGOn,"
                             + "    Road2CongEcMPGOn,"
                             + "    Road3CongEcMPGOn,"
                             + "    Road4CongEcMPGOn,"
                             + "    Road1UnSpMPGOn,"
                             + "    Road2UnSpMPGOn,"
                             + "    Road3UnSpMPGOn,"
                             + "    Road4UnSpMPGOn,"
                             + "    Road1CongSpMPGOn,"
                             + "    Road2CongSpMPGOn,"
                             + "    Road3CongSpMPGOn,"
                             + "    Road4CongSpMPGOn,"
                             + "    Road1UnEcCO2On,"
                             + "    Road2UnEcCO2On,"
                             + "    Road3UnEcCO2On,"
                             + "    Road4UnEcCO2On,"
                             + "    Road1CongEcCO2On,"
                             + "    Road2CongEcCO2On,"
                             + "    Road3CongEcCO2On,"
                             + "    Road4CongEcCO2On,"
                             + "    Road1UnSpCO2On,"
                             + "    Road2UnSpCO2On,"
                             + "    Road3UnSpCO2On,"
                             + "    Road4UnSpCO2On,"
                             + "    Road1CongSpCO2On,"
                             + "    Road2CongSpCO2On,"
                             + "    Road3CongSpCO2On,"
                             + "    Road4CongSpCO2On,"
                             + "    UrbanCrossCheck,"
                             + "    ExtraUrbanCrossCheck,"
                             + "    CombinedCrossCheck,"
                             + "    CombinedMPGVarianceToOfficial,"
                             + "    CombinedMPGElectricACVarianceToOfficial,"
                             + "    BaseCombinedMPG,"
                             + "    ACAdjustment,"
                             + "    ElectricityAdjustment,"
                             + "    ACEffectMPGUrban,"
                             + "    ACEffectMPGExtraUrban,"
                             + "    ACEffectCO2Urban,"
                             + "    ACEffectCO2ExtraUrban)"
                             + " values ("
                             + testSessionID
                             + "," + p1
                             + "," + p2
                             + "," + p3
                             + "," + p4
                             + "," + rSquared
                             + "," + A
                             + "," + D
                             + "," + R
                             + "," + F
                             + "," + averageSAF1
                             + "," + averageSAF2
                             + "," + averageAAF1
                             + "," + averageAAF2
                             + "," + averageHAF1
                             + "," + averageHAF2
                             + "," + speedAdjustment
                             + "," + accelerationAdjustment
                             + "," + inclinationAdjustment
                             + "," + averageTestedUrbanMPG
                             + "," + averageTestedExtraUrbanMPG
                             + "," + averageTestedCombinedMPG
                             + "," + averageTestedUrbanCO2
                             + "," + averageTestedExtraUrbanCO2
                             + "," + averageTestedCombinedCO2
                             + "," + averageTestedUrbanMPH
                             + "," + averageTestedExtraUrbanMPH
                             + "," + averageTestedCombinedMPH
                             + "," + adjustedUrbanMPG
                             + "," + adjustedUrbanMPGElectric
                             + "," + adjustedUrbanMPGElectricAC
                             + "," + adjustedExtraUrbanMPG
                             + "," + adjustedExtraUrbanMPGElectric
                             + "," + adjustedExtraUrbanMPGElectricAC
                             + "," + adjustedCombinedMPG
                             + "," + adjustedCombinedMPGElectric
                             + "," + adjustedCombinedMPGElectricAC
                             + "," + adjustedUrbanCO2
                             + "," + adjustedUrbanCO2AC
                             + "," + adjustedExtraUrbanCO2
                             + "," + adjustedExtraUrbanCO2AC
                             + "," + adjustedCombinedCO2
                             + "," + adjustedCombinedCO2AC
                             + "," + aggressiveDrivingPenalty
                             + "," + congestionPenalty
                             + "," + road1UnEcMPGOff
                             + "," + road2UnEcMPGOff
                             + "," + road3UnEcMPGOff
                             + "," + road4UnEcMPGOff
                             + "," + road1CongEcMPGOff
                             + "," + road2CongEcMPGOff
                             + "," + road3CongEcMPGOff
                             + "," + road4CongEcMPGOff
                             + "," + road1UnSpMPGOff
                             + "," + road2UnSpMPGOff
                             + "," + road3UnSpMPGOff
                             + "," + road4UnSpMPGOff
                             + "," + road1CongSpMPGOff
                             + "," + road2CongSpMPGOff
                             + "," + road3CongSpMPGOff
                             + "," + road4CongSpMPGOff
                             + "," + road1UnEcCO2Off
                             + "," + road2UnEcCO2Off
                             + "," + road3UnEcCO2Off
                             + "," + road4UnEcCO2Off
                             + "," + road1CongEcCO2Off
                             + "," + road2CongEcCO2Off
                             + "," + road3CongEcCO2Off
                             + "," + road4CongEcCO2Off
                             + "," + road1UnSpCO2Off
                             + "," + road2UnSpCO2Off
                             + "," + road3UnSpCO2Off
                             + "," + road4UnSpCO2Off
                             + "," + road1CongSpCO2Off
                             + "," + road2CongSpCO2Off
                             + "," + road3CongSpCO2Off
                             + "," + road4CongSpCO2Off
                             + "," + road1UnEcMPGOn
                             + "," + road2UnEcMPGOn
                             + "," + road3UnEcMPGOn
                             + "," + road4UnEcMPGOn
                             + "," + road1CongEcMPGOn
                             + "," + road2CongEcMPGOn
                             + "," + road3CongEcMPGOn
                             + "," + road4CongEcMPGOn
                             + "," + road1UnSpMPGOn
                             + "," + road2UnSpMPGOn
                             + "," + road3UnSpMPGOn
                             + "," + road4UnSpMPGOn
                             + "," + road1CongSpMPGOn
                             + "," + road2CongSpMPGOn
                             + "," + road3CongSpMPGOn
                             + "," + road4CongSpMPGOn
                             + "," + road1UnEcCO2On
                             + "," + road2UnEcCO2On
                             + "," + road3UnEcCO2On
                             + "," + road4UnEcCO2On
                             + "," + road1CongEcCO2On
                             + "," + road2CongEcCO2On
                             + "," + road3CongEcCO2On
                             + "," + road4CongEcCO2On
                             + "," + road1UnSpCO2On
                             + "," + road2UnSpCO2On
                             + "," + road3UnSpCO2On
                             + "," + road4UnSpCO2On
                             + "," + road1CongSpCO2On
                             + "," + road2CongSpCO2On
                             + "," + road3CongSpCO2On
                             + "," + road4CongSpCO2On
                             + "," + urbanCrossCheck
                             + "," + extraUrbanCrossCheck
                             + "," + combinedCrossCheck
                             + "," + combinedMPGVarianceToOfficial
                             + "," + combinedMPGElectricACVarianceToOfficial
                             + "," + baseCombinedMPG
                             + "," + acAdjustment
                             + "," + electricityAdjustment
                             + "," + ACEffectMPGUrban
                             + "," + ACEffectMPGExtraUrban
                             + "," + ACEffectCO2Urban
                             + "," + ACEffectCO2ExtraUrban
                             + ")";

      // The True MPG row is committed here; on an SQL error the transaction is rolled back and the
      // error is rewrapped with its state and code.
      Params.db_statement.executeUpdate(saveStatement);
      Params.db.commit();
    }
    catch (SQLException ex) {
      try {
        Params.db.rollback();
      }
      catch (SQLException ey) {
      }
      /*
       * Re-throw errors
       */
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState()
                          + "]" + " Database error code:" + ex.getErrorCode()
      );
    }
    catch (Exception ex) {
      // Non-SQL failures also roll back before being rethrown unchanged.
      try {
        Params.db.rollback();
      }
      catch (SQLException ey) {
      }
      /*
       * Re-throw errors
       */
      throw ex;
    }
  }

    /**
     * Inserts one alert row, keyed by session and alert number, through a prepared statement so
     * the text needs no quoting; a null text is stored as NULL. The statement is closed in finally
     * even when the insert fails. It does not commit on its own.
     */
    private void createTestSessionAlert(int alertID, String alertText) throws Exception {
        try {
            String saveStatement = " insert into tblTestSessionAlert " +
                    "  (TestSessionID, " +
                    "   ID, " +
                    "   AlertText) values (?,?,?)";
            // The statement is prepared on the connection behind Params.db_statement, the same
            // connection the other statements in this class use.
            PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(saveStatement);
            try {
                ps.setLong(1, testSessionID);
                ps.setInt(2, alertID);
                if (alertText != null) {
                    ps.setString(3, alertText);
                } else {
                    ps.setNull(3, Types.VARCHAR);
                }
                ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            throw ex;
        }
    }

    //Reflection
    public void actionSave() throws Exception {
        // Looks up a public no-argument actionSave on the parent's runtime class and invokes it;
        // the null arrays are treated as no parameter types and no arguments. An exception thrown
        // inside the parent's method arrives wrapped in InvocationTargetException and is
        // unwrapped, so the callers' dialogs show the parent's own message.
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method actionSaveMethod =
                    parent.getClass().getMethod(
                    "actionSave", parameterTypes);

            actionSaveMethod.invoke(parent, arguments);

        } catch (NoSuchMethodException e) {

            throw e;
        } catch (IllegalAccessException e) {

            throw e;
        } catch (InvocationTargetException e) {
            // The cause is cast to Exception so it can be rethrown through this method's throws
            // clause.
            throw (Exception) e.getCause();
        }
    }

    //Reflection
    private void previousRecord() throws Exception {
        // Same reflective call, for previousRecord. getMethod finds public methods only, so the
        // parent has to declare it public.
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method previousRecordMethod =
                    parent.getClass().getMethod(
                    "previousRecord", parameterTypes);

            previousRecordMethod.invoke(parent, arguments);

        } catch (NoSuchMethodException e) {

            throw e;
        } catch (IllegalAccessException e) {

            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    //Reflection
    private void nextRecord() throws Exception {
        // Same reflective call for nextRecord, with the same unwrapping of the parent's own
        // exception.
        try {
            Class[] parameterTypes = null;
            Object[] arguments = null;
            Method nextRecordMethod =
                    parent.getClass().getMethod(
                    "nextRecord", parameterTypes);

            nextRecordMethod.invoke(parent, arguments);

        } catch (NoSuchMethodException e) {

            throw e;
        } catch (IllegalAccessException e) {

            throw e;
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Reverse lookup from ID to name. Vector.indexOf compares Integer values with equals, so a
     * boxed ID matches by value; an unknown ID gives null, which find then passes to
     * setSelectedItem.
     */
    private String getVehicleMakeName(Integer vehicleMakeID) {
        String vehicleMakeName = null;
        int i = vehicleMakeIDs.indexOf(vehicleMakeID);
        if (i >= 0) {
            vehicleMakeName = vehicleMakeNames.elementAt(i);
        }
        return vehicleMakeName;
    }

    /**
     * Name-to-ID lookup by exact, case-sensitive match against the trimmed descriptions, so 'Abc '
     * with a trailing space or 'ABC' returns 0 when the list holds 'Abc'.
     */
    private int getVehicleMakeID(String vehicleMakeName) {
        Integer vehicleMakeID = new Integer(0);
        int i = vehicleMakeNames.indexOf(vehicleMakeName);
        if (i >= 0) {
            vehicleMakeID = vehicleMakeIDs.elementAt(i);
        }
        return vehicleMakeID.intValue();
    }

    /**
     * Rebuilds both make vectors from tblVehicleMake, sorted by description and starting with the
     * blank ID 0 entry, then hands the name vector to the combo with setDataList. The preferred
     * width is held to at least 110 pixels at a fixed height of 20.
     */
    private void getVehicleMakes() throws Exception {
        vehicleMakeIDs.removeAllElements();
        vehicleMakeNames.removeAllElements();
        vehicleMakeIDs.addElement(new Integer(0));
        vehicleMakeNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblVehicleMake" +
                " order by Description";
        // Descriptions are trimmed so that lookups made against trimmed form text match; a NULL
        // description is stored as null in the name vector.
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int vehicleMakeID = rs.getInt(1);
                String vehicleMakeName = rs.getString(2);
                if (vehicleMakeName != null) {
                    vehicleMakeName = vehicleMakeName.trim();
                }
                vehicleMakeIDs.addElement(new Integer(vehicleMakeID));
                vehicleMakeNames.addElement(vehicleMakeName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        vehicleMake.setDataList(vehicleMakeNames);
        // The width is read after setDataList so the combo can size itself to the new entries
        // first, and only then is it raised to the minimum.
        int width = (int) vehicleMake.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        vehicleMake.setPreferredSize(new Dimension(width, 20));
    }

    private String getVehicleModelName(Integer vehicleModelID) {
        String vehicleModelName = null;
        int i = vehicleModelIDs.indexOf(vehicleModelID);
        if (i >= 0) {
            vehicleModelName = vehicleModelNames.elementAt(i);
        }
        return vehicleModelName;
    }

    private int getVehicleModelID(String vehicleModelName) {
        Integer vehicleModelID = new Integer(0);
        int i = vehicleModelNames.indexOf(vehicleModelName);
        if (i >= 0) {
            vehicleModelID = vehicleModelIDs.elementAt(i);
        }
        return vehicleModelID.intValue();
    }

    /**
     * Filters models by the ID of the selected make name. A typed make not yet saved resolves to
     * 0, so the list then holds only the blank entry unless models are stored under make ID 0.
     */
    private void getVehicleModels() throws Exception {
        vehicleModelIDs.removeAllElements();
        vehicleModelNames.removeAllElements();
        vehicleModelIDs.addElement(new Integer(0));
        vehicleModelNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblVehicleModel" +
                " where " +
                " VehicleMakeID = " + getVehicleMakeID((String) vehicleMake.getSelectedItem()) +

                " order by Description";
        try {
            // Models, derivatives and tyre models are read through db_statement2, while the
            // top-level lists and the session row use db_statement.
            ResultSet rs = Params.db_statement2.executeQuery(query);
            while (rs.next()) {
                int vehicleModelID = rs.getInt(1);
                String vehicleModelName = rs.getString(2);
                if (vehicleModelName != null) {
                    vehicleModelName = vehicleModelName.trim();
                }
                vehicleModelIDs.addElement(new Integer(vehicleModelID));
                vehicleModelNames.addElement(vehicleModelName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        // The model list is replaced as a whole, so a model typed before the make changed is not
        // kept in the list.
        vehicleModel.setDataList(vehicleModelNames);
        int width = (int) vehicleModel.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        vehicleModel.setPreferredSize(new Dimension(width, 20));
    }

    private String getVehicleDerivativeName(Integer vehicleDerivativeID) {
        String vehicleDerivativeName = null;
        int i = vehicleDerivativeIDs.indexOf(vehicleDerivativeID);
        if (i >= 0) {
            vehicleDerivativeName = vehicleDerivativeNames.elementAt(i);
        }
        return vehicleDerivativeName;
    }

    private int getVehicleDerivativeID(String vehicleDerivativeName) {
        Integer vehicleDerivativeID = new Integer(0);
        int i = vehicleDerivativeNames.indexOf(vehicleDerivativeName);
        if (i >= 0) {
            vehicleDerivativeID = vehicleDerivativeIDs.elementAt(i);
        }
        return vehicleDerivativeID.intValue();
    }

    /**
     * Filters derivatives by both make ID and model ID, resolved from the current selections. The
     * minimum width is 180 pixels rather than 110.
     */
    private void getVehicleDerivatives() throws Exception {
        vehicleDerivativeIDs.removeAllElements();
        vehicleDerivativeNames.removeAllElements();
        vehicleDerivativeIDs.addElement(new Integer(0));
        vehicleDerivativeNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblVehicleDerivative" +
                " where " +
                " VehicleMakeID = " + getVehicleMakeID((String) vehicleMake.getSelectedItem()) + " and   " +
                " VehicleModelID = " + getVehicleModelID((String) vehicleModel.getSelectedItem()) +

                " order by Description";
        try {
            ResultSet rs = Params.db_statement2.executeQuery(query);
            while (rs.next()) {
                int vehicleDerivativeID = rs.getInt(1);
                String vehicleDerivativeName = rs.getString(2);
                if (vehicleDerivativeName != null) {
                    vehicleDerivativeName = vehicleDerivativeName.trim();
                }
                vehicleDerivativeIDs.addElement(new Integer(vehicleDerivativeID));
                vehicleDerivativeNames.addElement(vehicleDerivativeName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        vehicleDerivative.setDataList(vehicleDerivativeNames);
        int width = (int) vehicleDerivative.getPreferredSize().getWidth();
        if (width < 180) {
            width = 180;
        }
        vehicleDerivative.setPreferredSize(new Dimension(width, 20));
    }

    private String getFuelTypeName(Integer fuelTypeID) {
        String fuelTypeName = null;
        int i = fuelTypeIDs.indexOf(fuelTypeID);
        if (i >= 0) {
            fuelTypeName = fuelTypeNames.elementAt(i);
        }
        return fuelTypeName;
    }

    /**
     * Used by createTrueMPG to find the fuel density and by the public getFuelTypeID; an unknown
     * name gives 0.
     */
    private int getFuelTypeID(String fuelTypeName) {
        Integer fuelTypeID = new Integer(0);
        int i = fuelTypeNames.indexOf(fuelTypeName);
        if (i >= 0) {
            fuelTypeID = fuelTypeIDs.elementAt(i);
        }
        return fuelTypeID.intValue();
    }

    /**
     * Flat lookup with no parent filter, refilled the same way as the make list.
     */
    private void getFuelTypes() throws Exception {
        fuelTypeIDs.removeAllElements();
        fuelTypeNames.removeAllElements();
        fuelTypeIDs.addElement(new Integer(0));
        fuelTypeNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblFuelType" +
                " order by Description";
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int fuelTypeID = rs.getInt(1);
                String fuelTypeName = rs.getString(2);
                if (fuelTypeName != null) {
                    fuelTypeName = fuelTypeName.trim();
                }
                fuelTypeIDs.addElement(new Integer(fuelTypeID));
                fuelTypeNames.addElement(fuelTypeName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        fuelType.setDataList(fuelTypeNames);
        int width = (int) fuelType.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        fuelType.setPreferredSize(new Dimension(width, 20));
    }

    /**
     * Body style, transmission and tyre make lookups repeat the make pattern for their own tables
     * and vectors.
     */
    private String getBodyStyleName(Integer bodyStyleID) {
        String bodyStyleName = null;
        int i = bodyStyleIDs.indexOf(bodyStyleID);
        if (i >= 0) {
            bodyStyleName = bodyStyleNames.elementAt(i);
        }
        return bodyStyleName;
    }

    private int getBodyStyleID(String bodyStyleName) {
        Integer bodyStyleID = new Integer(0);
        int i = bodyStyleNames.indexOf(bodyStyleName);
        if (i >= 0) {
            bodyStyleID = bodyStyleIDs.elementAt(i);
        }
        return bodyStyleID.intValue();
    }

    /**
     * Loaded once from init; a body style typed later joins the vectors only through
     * saveBodyStyle.
     */
    private void getBodyStyles() throws Exception {
        bodyStyleIDs.removeAllElements();
        bodyStyleNames.removeAllElements();
        bodyStyleIDs.addElement(new Integer(0));
        bodyStyleNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblBodyStyle" +
                " order by Description";
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int bodyStyleID = rs.getInt(1);
                String bodyStyleName = rs.getString(2);
                if (bodyStyleName != null) {
                    bodyStyleName = bodyStyleName.trim();
                }
                bodyStyleIDs.addElement(new Integer(bodyStyleID));
                bodyStyleNames.addElement(bodyStyleName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        bodyStyle.setDataList(bodyStyleNames);
        int width = (int) bodyStyle.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        bodyStyle.setPreferredSize(new Dimension(width, 20));
    }

    private String getTransmissionName(Integer transmissionID) {
        String transmissionName = null;
        int i = transmissionIDs.indexOf(transmissionID);
        if (i >= 0) {
            transmissionName = transmissionNames.elementAt(i);
        }
        return transmissionName;
    }

    private int getTransmissionID(String transmissionName) {
        Integer transmissionID = new Integer(0);
        int i = transmissionNames.indexOf(transmissionName);
        if (i >= 0) {
            transmissionID = transmissionIDs.elementAt(i);
        }
        return transmissionID.intValue();
    }

    /**
     * Same refill pattern for tblTransmission.
     */
    private void getTransmissions() throws Exception {
        transmissionIDs.removeAllElements();
        transmissionNames.removeAllElements();
        transmissionIDs.addElement(new Integer(0));
        transmissionNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblTransmission" +
                " order by Description";
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int transmissionID = rs.getInt(1);
                String transmissionName = rs.getString(2);
                if (transmissionName != null) {
                    transmissionName = transmissionName.trim();
                }
                transmissionIDs.addElement(new Integer(transmissionID));
                transmissionNames.addElement(transmissionName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        transmission.setDataList(transmissionNames);
        int width = (int) transmission.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        transmission.setPreferredSize(new Dimension(width, 20));
    }

    private String getTyreMakeName(Integer tyreMakeID) {
        String tyreMakeName = null;
        int i = tyreMakeIDs.indexOf(tyreMakeID);
        if (i >= 0) {
            tyreMakeName = tyreMakeNames.elementAt(i);
        }
        return tyreMakeName;
    }

    private int getTyreMakeID(String tyreMakeName) {
        Integer tyreMakeID = new Integer(0);
        int i = tyreMakeNames.indexOf(tyreMakeName);
        if (i >= 0) {
            tyreMakeID = tyreMakeIDs.elementAt(i);
        }
        return tyreMakeID.intValue();
    }

    /**
     * Same refill pattern for tblTyreMake; it runs from init, and the tyre model list follows from
     * the make selection.
     */
    private void getTyreMakes() throws Exception {
        tyreMakeIDs.removeAllElements();
        tyreMakeNames.removeAllElements();
        tyreMakeIDs.addElement(new Integer(0));
        tyreMakeNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblTyreMake" +
                " order by Description";
        try {
            ResultSet rs = Params.db_statement.executeQuery(query);
            while (rs.next()) {
                int tyreMakeID = rs.getInt(1);
                String tyreMakeName = rs.getString(2);
                if (tyreMakeName != null) {
                    tyreMakeName = tyreMakeName.trim();
                }
                tyreMakeIDs.addElement(new Integer(tyreMakeID));
                tyreMakeNames.addElement(tyreMakeName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        tyreMake.setDataList(tyreMakeNames);
        int width = (int) tyreMake.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        tyreMake.setPreferredSize(new Dimension(width, 20));
    }

    private String getTyreModelName(Integer tyreModelID) {
        String tyreModelName = null;
        int i = tyreModelIDs.indexOf(tyreModelID);
        if (i >= 0) {
            tyreModelName = tyreModelNames.elementAt(i);
        }
        return tyreModelName;
    }

    private int getTyreModelID(String tyreModelName) {
        Integer tyreModelID = new Integer(0);
        int i = tyreModelNames.indexOf(tyreModelName);
        if (i >= 0) {
            tyreModelID = tyreModelIDs.elementAt(i);
        }
        return tyreModelID.intValue();
    }

    /**
     * Filters tyre models by the ID of the selected tyre make name, with the same ID 0 behaviour
     * as vehicle models.
     */
    private void getTyreModels() throws Exception {
        tyreModelIDs.removeAllElements();
        tyreModelNames.removeAllElements();
        tyreModelIDs.addElement(new Integer(0));
        tyreModelNames.addElement("");
        String query = " select ID,	" +
                " Description from	" +
                " tblTyreModel" +
                " where " +
                " TyreMakeID = " + getTyreMakeID((String) tyreMake.getSelectedItem()) +

                " order by Description";
        try {
            ResultSet rs = Params.db_statement2.executeQuery(query);
            while (rs.next()) {
                int tyreModelID = rs.getInt(1);
                String tyreModelName = rs.getString(2);
                if (tyreModelName != null) {
                    tyreModelName = tyreModelName.trim();
                }
                tyreModelIDs.addElement(new Integer(tyreModelID));
                tyreModelNames.addElement(tyreModelName);
            }
            rs.close();
        } catch (SQLException ex) {
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
        }
        tyreModel.setDataList(tyreModelNames);
        int width = (int) tyreModel.getPreferredSize().getWidth();
        if (width < 110) {
            width = 110;
        }
        tyreModel.setPreferredSize(new Dimension(width, 20));
    }

    /**
     * Returns the ID for the make in the combo, inserting a new tblVehicleMake row with a
     * generated ID when the name is not in the list. A blank or null selection returns 0 and
     * inserts nothing. The new pair is appended to the vectors so later lookups in the same save,
     * such as the make ID read in saveVehicleModel, find it.
     */
    private int saveVehicleMake() throws Exception {
        int ID = 0;
        String description = null;
        String saveStatement = null;
        if (vehicleMake.getSelectedItem() != null && !((String) vehicleMake.getSelectedItem()).equals("")) {
            ID = getVehicleMakeID((String) vehicleMake.getSelectedItem());
            if (ID == 0) {
                try {
                    // IDGenerator supplies the next ID for the table and column named; its value
                    // is narrowed to int for this lookup table.
                    ID = (int) IDGenerator.getID("tblVehicleMake", "ID");
                    description = (String) vehicleMake.getSelectedItem();
                    saveStatement = " insert into tblVehicleMake " +
                            "  (ID, " +
                            "   Description) values (?,?)";
                    PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(saveStatement);
                    try {
                        ps.setInt(1, ID);
                        ps.setString(2, description);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                    // Appending keeps the ID and name vectors the same length and paired by index;
                    // the combo's displayed list is not refreshed here.
                    vehicleMakeIDs.addElement(new Integer(ID));
                    vehicleMakeNames.addElement(description);
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
                } catch (Exception ex) {
                    throw ex;
                }
            }
        }
        return ID;

    }

    /**
     * Creates a model under the make ID found by name, so save resolves the make first. The
     * appended pair lets the derivative save that follows find this model's ID.
     */
    private int saveVehicleModel() throws Exception {
        int ID = 0;
        String description = null;
        String saveStatement = null;
        int vehicleMakeID;
        if (vehicleModel.getSelectedItem() != null && !((String) vehicleModel.getSelectedItem()).equals("")) {
            ID = getVehicleModelID((String) vehicleModel.getSelectedItem());
            if (ID == 0) {
                try {
                    ID = (int) IDGenerator.getID("tblVehicleModel", "ID");
                    description = (String) vehicleModel.getSelectedItem();
                    // Read at insert time, so a make created earlier in the same save is already
                    // present in the vectors.
                    vehicleMakeID = getVehicleMakeID((String) vehicleMake.getSelectedItem());
                    saveStatement = " insert into tblVehicleModel " +
                            "  (ID, " +
                            "   Description, " +
                            "   VehicleMakeID) values (?,?,?)";
                    PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(saveStatement);
                    try {
                        ps.setInt(1, ID);
                        ps.setString(2, description);
                        ps.setInt(3, vehicleMakeID);
                        ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                    vehicleModelIDs.addElement(new Integer(ID));
                    vehicleModelNames.addElement(description);
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "]" + " Database error code:" + ex.getErrorCode());
                } catch (Exception ex) {
                    throw ex;
                }
            }
        }
        return ID;

    }

   /**
    * Builds the insert as literal SQL, with the description passed through
    * StringManager.SQLStringFormat and quoted, unlike the make and model saves, which bind
    * parameters. The make and model IDs come from the current selections and depend on those
    * having been saved first.
    */
   private int saveVehicleDerivative()
      throws Exception {
      int ID = 0;
      if (vehicleDerivative.getSelectedItem() != null && !((String) vehicleDerivative.getSelectedItem()).equals("")) {
         ID = getVehicleDerivativeID((String) vehicleDerivative.getSelectedItem());
         if (ID == 0) {
            try {
               ID = (int) IDGenerator.getID("tblVehicleDerivative", "ID");
               String description = (String) vehicleDerivative.getSelectedItem();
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
               // Runs on db_statement with no commit of its own, so it is written together with
               // the rest of the save.
               Params.db_statement.executeUpdate(saveStatement);
               vehicleDerivativeIDs.addElement(new Integer(ID));
               vehicleDerivativeNames.addElement(description);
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
    * A new fuel type is inserted with only an ID and a description, so the FuelDensity that
    * createTrueMPG reads for it is whatever the table supplies for an omitted column.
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
    * Same insert-if-new pattern for body styles, with no parent ID.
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
    * Same insert-if-new pattern for transmissions.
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
    * Same insert-if-new pattern for tyre makes; it runs before saveTyreModel so that the new
    * make's ID can be found.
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
    * Creates a tyre model under the tyre make ID resolved by name, which relies on saveTyreMake
    * having already appended any new make.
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
    * Requires a test date, a make and a model, in that order, moving focus to the first missing
    * one before throwing; save calls it before touching the database.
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
    * Setup after construction: sets display formats, initialises each child, loads the top-level
    * lookup lists and clears the form. Models, derivatives and tyre models are not loaded here;
    * they follow from the make selections.
    */
   public void init() {
      vrm.setFormatStyle((byte) 0);
      // One-decimal and two-decimal formats are shared: two decimals for engine size and ECU
      // X-Ref, one decimal for the other amount fields listed.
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

      // Children are initialised before any lookup or clear call, since clear calls clear on each
      // of them.
      urbanResults.init();
      extraUrbanResults.init();
      combinedResults.init();
      airCon.init();
      sisterVehicles.init();
      data.init();
      trueMPG.init();
      alerts.init();

      // The lookup loads share one try block, so a failure shows a dialog and skips the loads
      // after it, but clear and the focus request still run.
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
    * Resets to a new, unsaved session: ID 0, navigation off, status Pending, blank fields,
    * unchecked flags and cleared children. Each numeric setter is wrapped so that an exception
    * from one field cannot stop the rest of the reset. foundTestSession becomes false, so modified
    * compares against blanks.
    */
   public void clear() {
      testSessionID = 0;
      previous.setEnabled(false);
      next.setEnabled(false);
      testDate.setSelectedDate(null);
      // Selecting Pending runs the status listener, which passes without a query; currStatus is
      // also set directly.
      status.setSelectedIndex(0);
      currStatus = status.getSelectedIndex();
      vrm.setText("");
      vin.setText("");
      coreID.setText("");
      editionID.setText("");
      // Index 0 of each lookup combo is the blank entry placed first by the refill methods.
      vehicleMake.setSelectedIndex(0);
      vehicleModel.setSelectedIndex(0);
      vehicleModelYear.setText("");
      // Numeric fields are cleared with an empty string, and any exception the field throws for it
      // is ignored.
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
      // Children are cleared after the form so the whole panel shows an empty session.
      urbanResults.clear();
      extraUrbanResults.clear();
      combinedResults.clear();
      airCon.clear();
      sisterVehicles.clear();
      data.clear();
      trueMPG.clear();
      alerts.clear();
      foundTestSession = false;
      testDate.requestFocus();
   }

   /**
    * Loads a session chosen elsewhere without clearing first or changing the navigation buttons.
    * Errors go to a dialog rather than back to the caller.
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
    * clear resets testSessionID to 0, so the ID is assigned after it and before find reads the
    * row.
    */
   public void find(long testSessionID, boolean enablePrevious, boolean enableNext)
      throws Exception {
      clear();
      this.testSessionID = testSessionID;
      previous.setEnabled(enablePrevious);
      next.setEnabled(enableNext);
      find();
   }


    public void find() throws Exception {

        // Reads the session row into the form, then loads every child panel by the same ID. When
        // no row matches, the form keeps whatever it held, the children are not loaded, and
        // foundTestSession stays false.
        foundTestSession = false;
        
        // Column order here is the index order the getters below read, from 1 to 49.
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

            if (result.next()) {
                // getInt and getFloat return 0 for NULL columns, so a missing number is shown as 0
                // rather than blank.
                testDate.setSelectedDate(result.getDate(1));
                // Lookup and status IDs are held in locals and applied after all the text fields,
                // once the text has been trimmed.
                int statusID = result.getInt(2);
                vrm.setText(result.getString(3));
                vin.setText(result.getString(4));
                coreID.setText(result.getString(5));
                editionID.setText(result.getString(6));
                int vehicleMakeID = result.getInt(7);
                int vehicleModelID = result.getInt(8);
                vehicleModelYear.setText(result.getString(9));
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
                String measurementCO2 = result.getString(43);
                String measurementCO = result.getString(44);
                String measurementNO2 = result.getString(45);
                String measurementNO = result.getString(46);
                String measurementTHC = result.getString(47);
                String measurementParticulates = result.getString(48);
                notes.setText(result.getString(49));

                // Stored text may carry padding, so non-empty text is trimmed after loading;
                // modified trims both sides as well.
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
                // setSelectedIndex runs the status listener, which checks Publishing against the
                // other sessions again. A stored value outside 0 to 4 makes JComboBox throw
                // IllegalArgumentException.
                status.setSelectedIndex(statusID);
                currStatus = status.getSelectedIndex();
                
                // Look up the display names for the stored IDs
                vehicleMake.setSelectedItem(getVehicleMakeName(vehicleMakeID));
                // Make is set before model and model before derivative, and tyre make before tyre
                // model, so the selection listeners can refill each dependent list before its
                // stored ID is turned back into a name.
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

                // Marks the row as present so modified compares against it and the children are
                // loaded next.
                foundTestSession = true;
            }
            result.close();
        } catch (SQLException se) {
            throw new Exception(se.getMessage() + " [" + se.getSQLState() + "] Database error code:" + se.getErrorCode());
        }

        // Children are loaded only for a found session; an exception from any child stops the
        // loads after it and reaches the caller.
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

        // Focus returns to the test date whether or not a row was found.
        testDate.requestFocus();
    }

    public void add() {
    }

	// Save or update record and return ID
	public long save() throws Exception {
		// insert stays true unless a row with the current testSessionID already exists. After
		// clear the ID is 0, so a new session is inserted unless a row with ID 0 exists.
		boolean insert = true;
		try {
			checkMand();
		} catch (Exception me) {
			throw me;
		}

		// Selecting the constant 0 tests only for existence; the row's content is not read.
		String select = "select 0 from tblTestSession where ID = "	+ testSessionID;
		try {
			ResultSet resultSet = Params.db_statement.executeQuery(select);
			if (resultSet.next())
				insert = false;
			resultSet.close();
		} catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}

		// The local LightDateField shadows the field of the same name and turns the picker's date
		// into the database date literal used in both statements.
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
		// Flags default to the quoted SQL literal 'F' and are concatenated into the statement as
		// they stand, quotes included.
		String measurementCO2 = "'F'";
		String measurementCO = "'F'";
		String measurementNO2 = "'F'";
		String measurementNO = "'F'";
		String measurementTHC = "'F'";
		String measurementParticulates = "'F'";
		String notes = null;
		
		// Empty text becomes null here, and setText below binds null as SQL NULL.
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
		
		// A checked box switches its literal to 'T', which is the value find and modified test
		// for.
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
				
		// Lookups resolve in dependency order (make, model, derivative, then fuel type, body
		// style, transmission, tyre make and tyre model), because each save method appends new
		// entries that the next one's parent lookup relies on. A non-null selection goes through
		// the saveXxx method, which inserts unknown names.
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
		// A new ID is generated before the insert text is built, and testSessionID keeps it
		// afterwards for the child saves and for the return value.
		if (insert) {
			try {
				testSessionID = IDGenerator.getID("tblTestSession", "ID");
			} catch (Exception ex) {
				throw ex;
			}

			// Numbers, IDs, the date literal and the flag literals are concatenated into the
			// statement, while the ten free-text columns use ? placeholders.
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
			// The update sets the same columns as the insert, except ID, for the row matching
			// testSessionID.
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
		// Both statements have ten ? placeholders in the same order (VRM, VIN, CoreID, EditionID,
		// VehicleModelYear, Power, Filename, DrivingSetting, TestDrivers, Notes), so these
		// bindings serve insert and update alike. A new bound column has to go at the same
		// position in both.
		try {
			PreparedStatement saveStmt = Params.db_statement.getConnection().prepareStatement(saveStatement);
			try {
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
			// Children are saved after the main row with the possibly new ID, so every child row
			// refers to a session row that has already been written.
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
		// After a successful save, modified compares against what was just written.
		foundTestSession = true;
		return testSessionID;
	}

	/**
	 * Binds null as a VARCHAR NULL and any other value as a string, so save can pass optional text
	 * without checking it first.
	 */
	private static void setText(PreparedStatement ps, int index, String value) throws SQLException {
		if (value == null)
			ps.setNull(index, Types.VARCHAR);
		else
			ps.setString(index, value);
	}

   /**
     * Checks whether any of the fields in the test session have
     * been modified from the values stored in the database.
     *
     * @return true if a field has been modified, false otherwise
     */
   public boolean modified()
   {
      // Reads the stored row into locals and compares each one with the form, setting a single
      // flag, then asks every child. Text is compared trimmed, with NULL treated as empty. If the
      // session has not been found or saved, the locals keep their blank defaults, so any entered
      // value counts as a change.
      boolean modifiedFlag   = false;
      LightDateField    testDate                 = new LightDateField();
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

      // Both dates are formatted the same way and compared as text, so a null date on both sides
      // compares equal.
      testDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
      // testDt formats the picker's current date; testDate above formats the stored one.
      LightDateField    testDt = new LightDateField();
      testDt.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
      testDt.setDate(this.testDate.getSelectedDate());
      // The database is queried only for a session that find or save has marked as present.
      if (foundTestSession)
      {
         String query = " select TestDate,\t     Status,\t     VRM,\t     VIN,\t     CoreID,\t     EditionID,\t     VehicleMakeID,\t     VehicleModelID,\t     VehicleModelYear,        EuroStage,        EngineSize,        VehicleDerivativeID,        DrivenWheels,        Power,        FuelTypeID,        BodyStyleID,        NumDoors,        NumGears,        TransmissionID,        BatterySize,        ECUXRef,        OfficialUrbanMPG,        OfficialExtraUrbanMPG,        OfficialCombinedMPG,        Filename,        StartMileage,        EndMileage,        DrivingSetting,        OfficialKerbWeight,        ActualWeightEmpty,        PreTestWeight,        PostTestWeight,        FlowMeterSize,        AmbientTemperature,        Humidity,        AmbientPressure,\t     TyreMakeID,\t     TyreModelID,\t     TyreWidth,\t     TyreAspectRatio,\t     TyreRimDiameter,        TestDrivers,        MeasurementCO2,        MeasurementCO,        MeasurementNO2,        MeasurementNO,        MeasurementTHC,        MeasurementParticulates,        Notes from   tblTestSession where  ID = "
                        + testSessionID;
         try
         {
            ResultSet   resultSet = Params.db_statement.executeQuery(query);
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

               String measureCO2          = resultSet.getString(43);
               String measureCO           = resultSet.getString(44);
               String measureNO2          = resultSet.getString(45);
               String measureNO           = resultSet.getString(46);
               String measureTHC          = resultSet.getString(47);
               String measureParticulates = resultSet.getString(48);

               notes                      = resultSet.getString(49);

               // NULL text becomes an empty string, so a stored NULL matches an empty field.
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
               // Stored flags count as set only when they equal 'T'; the locals start false, so
               // anything else stays unset.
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
            // Any error reading the stored row makes the method report no modification.
            return false;
         }
      }         

      // Each comparison only ever sets the flag, so the order of the checks does not affect the
      // result.
      if (testDate.getText().equals(testDt.getText()) == false)
         modifiedFlag = true;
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
      // Lookup fields compare IDs. A typed name not yet in the list maps to 0 and counts as
      // changed unless the stored ID is also 0.
      if (vehicleMakeID != getVehicleMakeID((String ) vehicleMake.getSelectedItem()))
         modifiedFlag = true;
      if (vehicleModelID != getVehicleModelID((String ) vehicleModel.getSelectedItem()))
         modifiedFlag = true;
      if (vehicleModelYear.equals(this.vehicleModelYear.getText().trim()) == false)
         modifiedFlag = true;
      // Integer fields compare getNumber with the stored int, and a NULL column was read as 0.
      if (euroStage != this.euroStage.getNumber())
         modifiedFlag = true;
      // Amounts are compared as floats after casting the field's value, so the stored value and
      // the field value match only when both give the same float.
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

      // Check box states are compared with the decoded 'T' flags.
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

      // Child panels are checked even when the form has already differed, since every check is
      // made.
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

      // Returns the combined result of the form and child comparisons.
      return modifiedFlag;
   }

   /**
    * Attaches the listener to every input and child panel instead of to this panel;
    * super.addKeyListener is not called, so the panel itself gets no events from it. testDate is
    * created in setupPanel, so this works only after construction has finished.
    */
   @Override
   public void addKeyListener(KeyListener l)
   {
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

         urbanResults.addKeyListener(l);
         extraUrbanResults.addKeyListener(l);
         combinedResults.addKeyListener(l);
         airCon.addKeyListener(l);
         sisterVehicles.addKeyListener(l);
         data.addKeyListener(l);
         trueMPG.addKeyListener(l);
         alerts.addKeyListener(l);
   }
	
	/**
	 * Static delete of one session: child tables first, then the tblTestSession row, then a single
	 * commit. On any failure it rolls back and rethrows, with SQL errors rewrapped to include the
	 * state and code.
	 */
	public static void deleteTestSession(long testSessionID) throws Exception
	{
		String delete = "";
		
		try
		{
			// Child rows are deleted before the session row, so the session row goes last.
			delete = " delete from tblTestSessionSisterVehicle where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionResults where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionAirCon where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionData where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionTrueMPG where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSessionAlert where  TestSessionID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			delete = " delete from tblTestSession where  ID = " + testSessionID;
			
			Params.db_statement.executeUpdate(delete);
			
			// One commit covers all seven deletes.
			Params.db.commit();
		}
		catch (SQLException ex)
		{
			try 
			{
				Params.db.rollback();
			} 
			catch (SQLException e1) 
			{
			}
			
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
					+ ex.getErrorCode());
		}
		catch (Exception ex)
		{
			try 
			{
				Params.db.rollback();
			} 
			catch (SQLException e1) 
			{
			}
			
			throw ex;
		}
	}
	
	/**
	 * Takes the focus back to this panel when a dialog opened from it closes.
	 */
	public void dialogClosed()
	{
		requestFocus();
	}
	
	/**
	 * Formats the picker date with the display format from Params, through a temporary
	 * LightDateField.
	 */
	public String getTestDate()
	{
		LightDateField testDate = new LightDateField();
		testDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
		testDate.setDate(this.testDate.getSelectedDate());
	    return testDate.getText();
	}
	
	/**
	 * Returns the status label rather than the stored index.
	 */
	public String getStatus()
	{
		return (String)status.getSelectedItem();
	}
	
	/**
	 * The getters below return raw field text as it currently is on screen, untrimmed and
	 * including unsaved edits.
	 */
	public String getVRM()
	{
	    return vrm.getText();
	}
	
	public String getVIN()
	{
	    return vin.getText();
	}
	
	public String getCoreID()
	{
	    return coreID.getText();
	}
	
	public String getEditionID()
	{
	    return editionID.getText();
	}
	
	/**
	 * Combo getters return the selected item, which may be typed text not yet stored as a lookup
	 * row.
	 */
	public String getVehicleMake()
	{
	    return (String) vehicleMake.getSelectedItem();
	}
	
	public String getVehicleModel()
	{
	    return (String) vehicleModel.getSelectedItem();
	}
	
	public String getVehicleModelYear()
	{
	    return vehicleModelYear.getText();
	}
	
	public String getEngineSize()
	{
	    return engineSize.getText();
	}
	
	public String getVehicleDerivative()
	{
	    return (String) vehicleDerivative.getSelectedItem();
	}
	
	public String getDrivenWheels()
	{
	    return drivenWheels.getText();
	}
	
	public String getPower()
	{
	    return power.getText();
	}
	
	/**
	 * Boxed ID for the selected fuel name, 0 when the name is not in the list.
	 */
	public Integer getFuelTypeID()
	{
		return new Integer(getFuelTypeID((String) fuelType.getSelectedItem()));
	}
	
	public String getFuelType()
	{
	    return (String) fuelType.getSelectedItem();
	}
	
	public String getBodyStyle()
	{
	    return (String) bodyStyle.getSelectedItem();
	}
	
	public String getNumDoors()
	{
	    return numDoors.getText();
	}
	
	public String getNumGears()
	{
	    return numGears.getText();
	}
	
	public String getTransmission()
	{
	    return (String) transmission.getSelectedItem();
	}
	
	public String getECUXRef()
	{
	    return ecuXRef.getText();
	}
	
	public String getOfficialUrbanMPG()
	{
	    return officialUrbanMPG.getText();
	}
	
	public String getOfficialExtraUrbanMPG()
	{
	    return officialExtraUrbanMPG.getText();
	}
	
	public String getOfficialCombinedMPG()
	{
	    return officialCombinedMPG.getText();
	}
	
	/**
	 * Boxes the battery size amount from the field as a Float.
	 */
	public Float getBatterySize()
	{
		return new Float(batterySize.getAmount());
	}
}
