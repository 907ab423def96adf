package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.AutoCompleteComboBox;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;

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
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * This panel edits one test session, identified by testSessionID. It holds the condition fields,
 * the measurement flags, the urban, extra-urban and combined results, the loaded data, and the
 * True MPG and alert views.
 */
class TestSession extends JPanel {
  private JFrame parentFrame;
  private long testSessionID;


  private JComboBox status = new JComboBox(sessionStatus);
  private TextField coreID = new TextField(10);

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

  private TestSessionData data;
  private TestSessionTrueMPG trueMPG;
  private TestSessionAlert alerts;

  /**
   * This is the index of the status last set by the code; it is updated when a short file forces
   * Rejected.
   */
  private int currStatus = 0;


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
    // Non-strict mode lets a make or model that is not yet in the list be typed in.
    tyreMake.setStrict(false);
    // The tyre model list is refreshed on two events. The action event covers text typed into the
    // editable box, and the item event, filtered to SELECTED, covers picking from the list. One
    // change can therefore fire both.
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
    // Both grids have 17 rows, one per condition field, and the label order must match the field
    // order in fieldsPanel. The vertical gaps differ (7 against 3) because the field rows are
    // taller than the label rows.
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

  private JPanel setupResultsPanel() {
    // The session is saved before export, so the exported results reflect the current form.
    JButton exportResultsToExcel = new JButton("Export", Images.excelIcon);
    exportResultsToExcel.setPreferredSize(new Dimension(80, 21));
    exportResultsToExcel.setMnemonic('X');
    exportResultsToExcel.setToolTipText("Export the test session results data to Excel");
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
    loadData.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The session is saved before loading, so the data and True MPG are attached to the
          // stored session ID.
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
    // Every button that reads session data calls actionSave first. The export or calculation then
    // works from the stored session rather than from unsaved edits on screen.
    calculateTrueMPG.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          try {
            // The wait cursor is reset on both the success path and the exception path, so a
            // failed calculation does not leave it stuck.
            calculateTrueMPG.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            actionSave();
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

    JPanel filePanel = new JPanel();
    filePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    filePanel.add(new JLabel("Filename:"));
    filePanel.add(filename);
    filePanel.add(getFilename);
    filePanel.add(loadData);

    JPanel exportPanel = new JPanel();
    exportPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    exportPanel.add(new JLabel("Export cleansed data file: "));
    exportPanel.add(exportCleansedDataToExcel);
    exportPanel.add(new JLabel("    Export True MPG raw data: "));
    exportPanel.add(exportDataToExcel);
    exportPanel.add(new JLabel("                          "));
    exportPanel.add(calculateTrueMPG);

    JPanel topPanel = new JPanel();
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

  private JPanel setupTrueMPGPanel() {
    JPanel trueMPGPanel = new JPanel();
    trueMPGPanel.setLayout(new BorderLayout(10, 10));
    trueMPGPanel.add(trueMPG, BorderLayout.WEST);
    trueMPGPanel.add(alerts, BorderLayout.EAST);
    trueMPGPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    return trueMPGPanel;
  }

  private void checkStatus() throws Exception {
    // Index 4 of status is Publishing. At most one session per Core ID may hold that status; this
    // session's own row is excluded by ID so that re-saving it does not clash with itself.
    if (status.getSelectedIndex() == 4) { // Publishing
      boolean exists = false;

      // Single quotes in the Core ID are doubled because the value is concatenated into the SQL
      // text. Only row existence matters here, so the query selects a constant.
      String query = " select 0 from   tblTestSession where  ID != " + testSessionID + " and    Status = " + 4 + " and    CoreID = '" + coreID.getText().replace("'", "''") + "'";
      try {
        ResultSet resultSet = Params.db_statement2.executeQuery(query);
        if (resultSet.next()) {
          exists = true;
        }
        resultSet.close();
      } catch (SQLException ex) {
        // The message, SQL state and vendor error code are folded into a plain Exception so that
        // callers can show the whole thing in one dialog.
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

      if (exists) {
        throw new Exception("A test session already exists for Core ID: " + coreID.getText() + " with a status of Publishing");
      }
    }
  }

  private void chooseFilename() {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Enter A Data File");
    fc.setApproveButtonMnemonic('O');
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setMultiSelectionEnabled(false);
    // The chooser opens in the process working directory, and only single files can be picked.
    fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
    if (fc.showDialog(parentFrame, "Ok") == JFileChooser.APPROVE_OPTION) {
      filename.setText(fc.getSelectedFile().getPath());
    }
  }

  private void loadData() throws Exception {
    // An empty field is caught before the File is built. Otherwise new File("") would fail the
    // exists check with a less helpful message.
    if (filename.getText().equals("")) {
      filename.requestFocus();
      throw new Exception("Enter a data filename");
    }

    File dataFile = new File(filename.getText());
    if (!dataFile.exists()) {
      filename.requestFocus();
      throw new Exception("The data file could not be found");
    }

    // The order matters. The file is loaded first, then createTrueMPG runs against it, and only
    // then do the data, True MPG and alert views re-read from the database for this session ID.
    data.loadData(dataFile);
    createTrueMPG();
    data.find(testSessionID);
    trueMPG.find(testSessionID);
    alerts.find(testSessionID);

    // A file with fewer than 1,800 cleansed rows is still loaded and calculated, but the session
    // is forced to index 3, Rejected. currStatus is synced so that the forced status counts as the
    // current one.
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
   * The same filename checks as loadData are applied, because the report reads the raw file as
   * well as the session.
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

    Object[] possibilities = {"Highlight them", "Remove them"};

    String s = (String)JOptionPane.showInputDialog(parentFrame, "What do you want to do with the cleansed rows", "Export Cleansed Data",
                                                   JOptionPane.PLAIN_MESSAGE, null, possibilities, "Highlight them");

    // A null return means the dialog was cancelled, and nothing is exported. Mode 1 highlights the
    // cleansed rows and mode 2 removes them, matching the two choices offered.
    if (s == null) {
      return;
    } else if (s.equals("Highlight them")) {
      new ExportCleansedDataReportToExcel(parentFrame, testSessionID, dataFile, 1);
    }
    if (s.equals("Remove them")) {
      new ExportCleansedDataReportToExcel(parentFrame, testSessionID, dataFile, 2);
    }
  }

  private void exportDataToExcel() throws Exception {
    new ExportDataToExcel(parentFrame, testSessionID);
  }

}
