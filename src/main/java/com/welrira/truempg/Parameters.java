/*
 * Shows a modal settings dialog whose values live in one row of tblParameters, the row with ID 1.
 * The constructor builds every input widget, lays them out on five tabs, loads the stored row into
 * them through find(), and then shows the dialog. Pressing Okay runs save(), which updates or
 * inserts that row, commits it and disposes the dialog. Closing the window instead runs
 * cancelAction(), which re-reads the row through modified(), compares it with the form and offers
 * to save. find(), save() and modified() all reach the database through the shared
 * Params.db_statement. In find() and modified(), the column order of the select list must match
 * the numeric getter positions 1 to 26.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A caller only has to construct an instance: the constructor opens the dialog and returns after
 * it has been closed, so nothing else needs to be called from outside.
 */
class Parameters
{
   
   /**
    * The chosen position in this list, not the text, is stored in the AdjustedCombinedMPGFormula
    * column. Index 0 selects the first entry and 1 the second, so reordering or inserting entries
    * changes the meaning of rows already saved.
    */
   private final static String[] adjustedCombinedMPGFormulas =
   {
      "(1/(0.55/U+0.45/E)",                    // [U = Urban, E = Extra-urban]
      "(U+E)/2"
   };

   /**
    * Created in createDialog() as modal and owned by Params.frame. okayAction() disposes it only
    * after a successful save.
    */
   private EscapeDialog          parametersDialog;

   /**
    * The FTP fields are written to the FTPHostname, FTPUsername and FTPPassword columns. An empty
    * field is stored as NULL rather than as an empty string.
    */
   private TextField             ftpHostname;
   private TextField             ftpUsername;
   /**
    * A password field, so its contents are read as a char array through getPassword() and turned
    * into a String before they are compared or saved.
    */
   private JPasswordField        ftpPassword;
   /**
    * The AmountField inputs are loaded with getFloat and read back with getAmount(). The
    * NumberField inputs below are loaded with getInt and read with getNumber().
    */
   private AmountField           maxEngineCoolantTempPct;
   private AmountField           urbanSpeedBenchmark;
   private AmountField           extraUrbanSpeedBenchmark;
   private AmountField           combinedSpeedBenchmark;
   private AmountField           urbanAccelerationRateBenchmark;
   private AmountField           urbanInclinationRateBenchmark;
   private AmountField           extraUrbanAccelerationRateBenchmark;
   private AmountField           extraUrbanInclinationRateBenchmark;
   /**
    * Only the selected index is saved, and find() restores it with setSelectedIndex().
    */
   private JComboBox             adjustedCombinedMPGFormula;
   private AmountField           maxExhaustTemperature;
   private AmountField           minACUplift;
   private AmountField           maxACUplift;
   private NumberField           averageACLoad;
   private NumberField           testDurationUrban;
   private NumberField           testDurationExtraUrban;
   /**
    * Both combos take their entries from arrays in Params. Their stored indices must stay inside
    * those arrays for find() to restore them.
    */
   private JComboBox             co2Measurement;
   private JComboBox             fuelConsumption;
   private AmountField           electricalEnergyPetrol;   // Electrical energy in US gallons of petrol
   private AmountField           electricalEnergyDiesel;   // Electrical energy in US gallons of diesel
   private NumberField           urbanSpeedMinimum;
   private NumberField           urbanSpeedMaximum;
   private NumberField           extraUrbanSpeedMinimum;
   private NumberField           extraUrbanSpeedMaximum;

   private JButton               okay;

   /**
    * The widgets must exist before createDialog() runs, because setupPanel() adds these same
    * instances to the tabs. init() then sets display formats and fills in the stored values.
    * Because the dialog is modal, setVisible(true) must come last: it blocks until the dialog is
    * disposed.
    */
   Parameters()
   {
      // Class constructor

      adjustedCombinedMPGFormula = new JComboBox( adjustedCombinedMPGFormulas);
      // JPasswordField(20) asks for a 20-column field. The TextField and the AmountField and
      // NumberField widgets are built with the same kind of width argument.
      ftpHostname = new TextField( 20);
      ftpUsername = new TextField( 20);
      ftpPassword = new JPasswordField( 20);
      maxEngineCoolantTempPct = new AmountField( 5);
      urbanSpeedBenchmark = new AmountField( 5);
      extraUrbanSpeedBenchmark = new AmountField( 5);
      combinedSpeedBenchmark = new AmountField( 5);
      urbanAccelerationRateBenchmark = new AmountField( 5);
      urbanInclinationRateBenchmark = new AmountField( 5);
      extraUrbanAccelerationRateBenchmark = new AmountField( 5);
      extraUrbanInclinationRateBenchmark = new AmountField( 5);
      maxExhaustTemperature = new AmountField( 5);
      minACUplift = new AmountField( 5);
      maxACUplift = new AmountField( 5);
      averageACLoad = new NumberField( 5);
      testDurationUrban = new NumberField( 5);
      testDurationExtraUrban = new NumberField( 5);
      // Built here, before createDialog(), because setupResultsPanel() and setupTrueMPGPanel()
      // style these combos and add them to the layout.
      co2Measurement = new JComboBox( Params.co2Measurement);
      fuelConsumption = new JComboBox( Params.fuelConsumption);
      electricalEnergyPetrol = new AmountField( 5);
      electricalEnergyDiesel = new AmountField( 5);
      urbanSpeedMinimum = new NumberField( 5);
      urbanSpeedMaximum = new NumberField( 5);
      extraUrbanSpeedMinimum = new NumberField( 5);
      extraUrbanSpeedMaximum = new NumberField( 5);

      // Window listeners, layout, packing and centring happen in createDialog(). Data loading is
      // left to init(), so a database error there still leaves a complete dialog to show.
      createDialog();
      init();
      parametersDialog.setVisible( true);
   }

   private void createDialog()
   {
      // The third argument makes the dialog modal, which is what makes the constructor's
      // setVisible(true) call wait until the dialog closes.
      parametersDialog = new EscapeDialog( Params.frame, "TrueMPG - Parameters",
                                           true);

      parametersDialog.addWindowListener( new WindowAdapter()
         {
            // Puts the cursor in the first field of the first tab as soon as the dialog opens.
            public void windowOpened( WindowEvent e)
            {
               ftpHostname.requestFocus();
            }
            // Closing the window is the only way to leave without pressing Okay. It may prompt to
            // save, and any database error from the check is shown in a message box instead of
            // escaping the event handler.
            public void windowClosing( WindowEvent e)
            {
               try
               {
                  cancelAction();
               }
               catch( Exception ex)
               {
                  JOptionPane.showMessageDialog( Params.frame, ex.getMessage(),
                                                 "TrueMPG - Parameters",
                                                 JOptionPane.ERROR_MESSAGE);
               }
            }
            // This also fires after dispose(), including the dispose() inside okayAction(), so
            // cancelAction() runs again then. It prompts only if modified() reports a difference
            // between the stored row and the form.
            public void windowClosed( WindowEvent e)
            {
               try 
               {
                  cancelAction();
               }
               catch( Exception ex)
               {
                  JOptionPane.showMessageDialog( Params.frame, ex.getMessage(),
                                                 "TrueMPG - Parameters",
                                                 JOptionPane.ERROR_MESSAGE);
               }
            }
         });

      // A centred FlowLayout with no gaps keeps the single content panel at its preferred size.
      parametersDialog.getContentPane().setLayout( new FlowLayout(
                                                      FlowLayout.CENTER, 0, 0));
      parametersDialog.getContentPane().add( setupPanel());
      // pack() has to run before getSize() below, otherwise the dialog size would still be zero
      // and centring would be wrong.
      parametersDialog.pack();

      // The following code centres the dialogue on the screen

      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = parametersDialog.getSize();

      // The clamped size feeds only the location below; the dialog is not resized. For example, a
      // 1200-pixel-tall dialog on a 1080-pixel screen is treated as 540 tall, giving a top edge at
      // (1080 - 540)/2 = 270.
      if( dialogSize.height > screenSize.height)
         dialogSize.height = screenSize.height/2;
      if( dialogSize.width > screenSize.width)
         dialogSize.width = screenSize.width;

      // For example, a 600x400 dialog on a 1920x1080 screen is placed at x = (1920 - 600)/2 = 660
      // and y = (1080 - 400)/2 = 340.
      parametersDialog.setLocation( (screenSize.width - dialogSize.width)/2,
                                    (screenSize.height - dialogSize.height)/2);
   }

   /**
    * Builds the root panel: the five-tab pane in the centre and a column holding the Okay button
    * on the right.
    */
   private JPanel setupPanel()
   {
      JPanel parametersPanel;
      JPanel controlPanel;
      JTabbedPane parametersPane;

      // Okay is the only button. Leaving without saving goes through the window close path
      // instead.
      okay = new JButton( "Okay");
      okay.setPreferredSize( new Dimension( 75, 25));
      okay.setToolTipText( "Save the changes");
      okay.setMnemonic( 'O');
      // The listener only calls okayAction(); errors are reported there, so the dialog stays open
      // when a save fails.
      okay.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent e)
            {
               okayAction();
            }
         });

      controlPanel = new JPanel();
      controlPanel.setLayout( new BorderLayout());
      // Placing the button at NORTH of a BorderLayout keeps it at its preferred 75x25 size at the
      // top, instead of stretching it to the height of the tabs.
      controlPanel.add( okay, BorderLayout.NORTH);

      // Tabs appear in the order they are added. "FTP" comes first, and that is where windowOpened
      // puts the focus.
      parametersPane = new JTabbedPane();
      parametersPane.add( "FTP", setupFTPPanel());
      parametersPane.add( "Data", setupDataPanel());
      parametersPane.add( "Results", setupResultsPanel());
      parametersPane.add( "Benchmark", setupBenchmarkPanel());
      parametersPane.add( "True MPG", setupTrueMPGPanel());

      parametersPanel = new JPanel();
      // The horizontal gap of 10 separates the tabs from the button column. The border below adds
      // 10 pixels top, left and right and 20 at the bottom.
      parametersPanel.setLayout( new BorderLayout( 10, 0));

      parametersPanel.add( parametersPane, BorderLayout.CENTER);
      parametersPanel.add( controlPanel, BorderLayout.EAST);
      parametersPanel.setBorder( new EmptyBorder( 10, 10, 20, 10));

      return parametersPanel;
   }

   /**
    * Every tab uses the same pattern: a grid of labels next to a grid of fields inside a
    * left-aligned FlowLayout. Row i of the labels sits beside row i of the fields, so the two
    * grids must always get the same number of rows in the same order.
    */
   private JPanel setupFTPPanel()
   {
      JPanel labelsPanel;
      JPanel fieldsPanel;
      JPanel ftpHostnamePanel;
      JPanel ftpUsernamePanel;
      JPanel ftpPasswordPanel;
      JPanel detailPanel;

      labelsPanel = new JPanel();
      // In GridLayout, rows 3 and columns 0 mean three rows with as many columns as the components
      // need; three components give a single column. Labels use a vertical gap of 7 and fields use
      // 3, because the two grids are sized independently.
      labelsPanel.setLayout( new GridLayout( 3, 0, 0, 7));
      labelsPanel.add( new JLabel( "FTP hostname: "));
      labelsPanel.add( new JLabel( "FTP username: "));
      labelsPanel.add( new JLabel( "FTP password: "));

      fieldsPanel = new JPanel();
      fieldsPanel.setLayout( new GridLayout( 3, 0, 0, 3));

      // Each field is wrapped in its own left-aligned FlowLayout panel, so the grid cell does not
      // stretch the field to the full cell width.
      ftpHostnamePanel = new JPanel();
      ftpHostnamePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      ftpHostnamePanel.add( ftpHostname);
      fieldsPanel.add( ftpHostnamePanel);

      ftpUsernamePanel = new JPanel();
      ftpUsernamePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      ftpUsernamePanel.add( ftpUsername);
      fieldsPanel.add( ftpUsernamePanel);

      ftpPasswordPanel = new JPanel();
      ftpPasswordPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      ftpPasswordPanel.add( ftpPassword);
      fieldsPanel.add( ftpPasswordPanel);

      detailPanel = new JPanel();
      detailPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));

      detailPanel.add( labelsPanel);
      detailPanel.add( fieldsPanel);
      detailPanel.setBorder( new EmptyBorder( 5, 5, 5, 5));

      return detailPanel;
   }

   /**
    * Builds the Data tab, which has one real row. The blank labels pad both grids to seven rows,
    * the same count as on the Results and Benchmark tabs.
    */
   private JPanel setupDataPanel()
   {
      JPanel labelsPanel;
      JPanel fieldsPanel;
      JPanel maxEngineCoolantTempPctPanel;
      JPanel detailPanel;

      maxEngineCoolantTempPctPanel = new JPanel();
      // Holds the coolant field followed by its "%" unit label on one row.
      maxEngineCoolantTempPctPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      maxEngineCoolantTempPctPanel.add( maxEngineCoolantTempPct);
      maxEngineCoolantTempPctPanel.add( new JLabel( "%"));

      labelsPanel = new JPanel();
      labelsPanel.setLayout( new GridLayout( 7, 0, 0, 7));
      labelsPanel.add( new JLabel( "Max engine coolant temp: "));

      // Six empty labels here pair with the six empty labels added to the field grid below.
      // Changing one count without the other would misalign the rows.
      labelsPanel.add( new JLabel( ""));
      labelsPanel.add( new JLabel( ""));
      labelsPanel.add( new JLabel( ""));
      labelsPanel.add( new JLabel( ""));
      labelsPanel.add( new JLabel( ""));
      labelsPanel.add( new JLabel( ""));

      fieldsPanel = new JPanel();
      fieldsPanel.setLayout( new GridLayout( 7, 0, 0, 3));
      fieldsPanel.add( maxEngineCoolantTempPctPanel);

      fieldsPanel.add( new JLabel());
      fieldsPanel.add( new JLabel());
      fieldsPanel.add( new JLabel());
      fieldsPanel.add( new JLabel());
      fieldsPanel.add( new JLabel());
      fieldsPanel.add( new JLabel());

      detailPanel = new JPanel();
      detailPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      detailPanel.add( labelsPanel);
      detailPanel.add( fieldsPanel);
      detailPanel.setBorder( new EmptyBorder( 5, 5, 5, 5));

      return detailPanel;
   }

   /**
    * Builds the Results tab: the fuel consumption choice, two electrical energy amounts and the
    * urban and extra-urban speed limits, seven rows in all.
    */
   private JPanel setupResultsPanel()
   {
      JPanel labelsPanel;
      JPanel fieldsPanel;
      JPanel fuelConsumptionPanel;
      JPanel electricalEnergyPetrolPanel;
      JPanel electricalEnergyDieselPanel;
      JPanel urbanSpeedMinimumPanel;
      JPanel urbanSpeedMaximumPanel;
      JPanel extraUrbanSpeedMinimumPanel;
      JPanel extraUrbanSpeedMaximumPanel;
      JPanel detailPanel;

      // A non-editable combo lets the user pick only entries from the list, which keeps the saved
      // index within range. The white background and plain font are set to make it look like the
      // text fields beside it.
      fuelConsumption.setEditable( false);
      fuelConsumption.setBackground( Color.white);
      fuelConsumption.setFont( fuelConsumption.getFont().deriveFont( Font.PLAIN));

      // The four speed limits are whole numbers read with getNumber(). Right alignment lines up
      // their digits.
      urbanSpeedMinimum.setHorizontalAlignment( JTextField.RIGHT);
      urbanSpeedMaximum.setHorizontalAlignment( JTextField.RIGHT);
      extraUrbanSpeedMinimum.setHorizontalAlignment( JTextField.RIGHT);
      extraUrbanSpeedMaximum.setHorizontalAlignment( JTextField.RIGHT);

      fuelConsumptionPanel = new JPanel();
      fuelConsumptionPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      fuelConsumptionPanel.add( fuelConsumption);

      electricalEnergyPetrolPanel = new JPanel();
      electricalEnergyPetrolPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      electricalEnergyPetrolPanel.add( electricalEnergyPetrol);
      // The unit label sits on the same row, right after the amount field.
      electricalEnergyPetrolPanel.add( new JLabel( "KWh"));

      electricalEnergyDieselPanel = new JPanel();
      electricalEnergyDieselPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      electricalEnergyDieselPanel.add( electricalEnergyDiesel);
      electricalEnergyDieselPanel.add( new JLabel( "KWh"));

      urbanSpeedMinimumPanel = new JPanel();
      urbanSpeedMinimumPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      urbanSpeedMinimumPanel.add( urbanSpeedMinimum);

      urbanSpeedMaximumPanel = new JPanel();
      urbanSpeedMaximumPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      urbanSpeedMaximumPanel.add( urbanSpeedMaximum);

      extraUrbanSpeedMinimumPanel = new JPanel();
      extraUrbanSpeedMinimumPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      extraUrbanSpeedMinimumPanel.add( extraUrbanSpeedMinimum);

      extraUrbanSpeedMaximumPanel = new JPanel();
      extraUrbanSpeedMaximumPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      extraUrbanSpeedMaximumPanel.add( extraUrbanSpeedMaximum);

      // These seven labels must stay in the same order as the seven field panels added to
      // fieldsPanel below.
      labelsPanel = new JPanel();
      labelsPanel.setLayout( new GridLayout( 7, 0, 0, 7));
      labelsPanel.add( new JLabel( "Fuel consumption: "));
      labelsPanel.add( new JLabel( "Electrical energy in US gallons of petrol: "));
      labelsPanel.add( new JLabel( "Electrical energy in US gallons of diesel: "));
      labelsPanel.add( new JLabel( "Minimum urban speed: "));
      labelsPanel.add( new JLabel( "Maximum urban speed: "));
      labelsPanel.add( new JLabel( "Minimum extra-urban speed: "));
      labelsPanel.add( new JLabel( "Maximum extra-urban speed: "));

      fieldsPanel = new JPanel();
      fieldsPanel.setLayout( new GridLayout( 7, 0, 0, 3));
      fieldsPanel.add( fuelConsumptionPanel);
      fieldsPanel.add( electricalEnergyPetrolPanel);
      fieldsPanel.add( electricalEnergyDieselPanel);
      fieldsPanel.add( urbanSpeedMinimumPanel);
      fieldsPanel.add( urbanSpeedMaximumPanel);
      fieldsPanel.add( extraUrbanSpeedMinimumPanel);
      fieldsPanel.add( extraUrbanSpeedMaximumPanel);

      detailPanel = new JPanel();
      detailPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      detailPanel.add( labelsPanel);
      detailPanel.add( fieldsPanel);
      detailPanel.setBorder( new EmptyBorder( 5, 5, 5, 5));

      return detailPanel;
   }

   /**
    * Builds the Benchmark tab with seven amount fields: three speeds, then an acceleration rate
    * and an inclination rate each for urban and extra-urban driving. No unit labels are shown.
    */
   private JPanel setupBenchmarkPanel()
   {
      JPanel labelsPanel;
      JPanel fieldsPanel;
      JPanel urbanSpeedBenchmarkPanel;
      JPanel extraUrbanSpeedBenchmarkPanel;
      JPanel combinedSpeedBenchmarkPanel;
      JPanel urbanAccelerationRateBenchmarkPanel;
      JPanel urbanInclinationRateBenchmarkPanel;
      JPanel extraUrbanAccelerationRateBenchmarkPanel;
      JPanel extraUrbanInclinationRateBenchmarkPanel;
      JPanel detailPanel;

      labelsPanel = new JPanel();
      // Seven rows, the same as the fieldsPanel grid below. Adding a benchmark means adding both a
      // label and a field panel in the same position.
      labelsPanel.setLayout( new GridLayout( 7, 0, 0, 7));
      labelsPanel.add( new JLabel( "Urban speed: "));
      labelsPanel.add( new JLabel( "Extra-urban speed: "));
      labelsPanel.add( new JLabel( "Combined speed: "));
      labelsPanel.add( new JLabel( "Urban acceleration rate: "));
      labelsPanel.add( new JLabel( "Urban inclination rate: "));
      labelsPanel.add( new JLabel( "Extra-urban acceleration rate: "));
      labelsPanel.add( new JLabel( "Extra-urban inclination rate: "));

      fieldsPanel = new JPanel();
      fieldsPanel.setLayout( new GridLayout( 7, 0, 0, 3));

      urbanSpeedBenchmarkPanel = new JPanel();
      urbanSpeedBenchmarkPanel.setLayout(
                                    new FlowLayout( FlowLayout.LEFT, 0, 0));
      urbanSpeedBenchmarkPanel.add( urbanSpeedBenchmark);
      fieldsPanel.add( urbanSpeedBenchmarkPanel);

      extraUrbanSpeedBenchmarkPanel = new JPanel();
      extraUrbanSpeedBenchmarkPanel.setLayout(
                                    new FlowLayout( FlowLayout.LEFT, 0, 0));
      extraUrbanSpeedBenchmarkPanel.add( extraUrbanSpeedBenchmark);
      fieldsPanel.add( extraUrbanSpeedBenchmarkPanel);

      combinedSpeedBenchmarkPanel = new JPanel();
      combinedSpeedBenchmarkPanel.setLayout(
                                    new FlowLayout( FlowLayout.LEFT, 0, 0));
      combinedSpeedBenchmarkPanel.add( combinedSpeedBenchmark);
      fieldsPanel.add( combinedSpeedBenchmarkPanel);

      urbanAccelerationRateBenchmarkPanel = new JPanel();
      urbanAccelerationRateBenchmarkPanel.setLayout(
                                    new FlowLayout( FlowLayout.LEFT, 0, 0));
      urbanAccelerationRateBenchmarkPanel.add( urbanAccelerationRateBenchmark);
      fieldsPanel.add( urbanAccelerationRateBenchmarkPanel);

      urbanInclinationRateBenchmarkPanel = new JPanel();
      urbanInclinationRateBenchmarkPanel.setLayout(
                                    new FlowLayout( FlowLayout.LEFT, 0, 0));
      urbanInclinationRateBenchmarkPanel.add( urbanInclinationRateBenchmark);
      fieldsPanel.add( urbanInclinationRateBenchmarkPanel);

      extraUrbanAccelerationRateBenchmarkPanel = new JPanel();
      extraUrbanAccelerationRateBenchmarkPanel.setLayout(
                                    new FlowLayout( FlowLayout.LEFT, 0, 0));
      extraUrbanAccelerationRateBenchmarkPanel.add( extraUrbanAccelerationRateBenchmark);

      // The extra-urban acceleration panel goes into the grid before the extra-urban inclination
      // panel, matching the order of the last two labels.
      fieldsPanel.add( extraUrbanAccelerationRateBenchmarkPanel);
      extraUrbanInclinationRateBenchmarkPanel = new JPanel();
      extraUrbanInclinationRateBenchmarkPanel.setLayout(
                                    new FlowLayout( FlowLayout.LEFT, 0, 0));
      extraUrbanInclinationRateBenchmarkPanel.add( extraUrbanInclinationRateBenchmark);

      fieldsPanel.add( extraUrbanInclinationRateBenchmarkPanel);

      detailPanel = new JPanel();
      detailPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      detailPanel.add( labelsPanel);
      detailPanel.add( fieldsPanel);
      detailPanel.setBorder( new EmptyBorder( 5, 5, 5, 5));

      return detailPanel;
   }

   /**
    * Builds the True MPG tab with eight rows: the formula choice, exhaust temperature, AC uplift
    * limits, AC load, the two test durations and the CO2 measurement choice.
    */
   private JPanel setupTrueMPGPanel()
   {
      JPanel labelsPanel;
      JPanel fieldsPanel;
      JPanel adjustedCombinedMPGFormulaPanel;
      JPanel maxExhaustTemperaturePanel;
      JPanel minACUpliftPanel;
      JPanel maxACUpliftPanel;
      JPanel averageACLoadPanel;
      JPanel testDurationUrbanPanel;
      JPanel testDurationExtraUrbanPanel;
      JPanel co2MeasurementPanel;
      JPanel detailPanel;

      // Same treatment as the fuel consumption combo: the list is fixed, so the stored index
      // always refers to an entry in adjustedCombinedMPGFormulas.
      adjustedCombinedMPGFormula.setEditable( false);
      adjustedCombinedMPGFormula.setBackground( Color.white);
      adjustedCombinedMPGFormula.setFont( adjustedCombinedMPGFormula.getFont().deriveFont( Font.PLAIN));

      // These three are whole numbers. Right alignment lines up their digits next to the "%" and
      // "s" unit labels.
      averageACLoad.setHorizontalAlignment( JTextField.RIGHT);
      testDurationUrban.setHorizontalAlignment( JTextField.RIGHT);
      testDurationExtraUrban.setHorizontalAlignment( JTextField.RIGHT);

      co2Measurement.setEditable( false);
      co2Measurement.setBackground( Color.white);
      co2Measurement.setFont( co2Measurement.getFont().deriveFont( Font.PLAIN));

      labelsPanel = new JPanel();
      // Eight label rows against eight field rows in the GridLayout set a few lines below.
      labelsPanel.setLayout( new GridLayout( 8, 0, 0, 7));
      labelsPanel.add( new JLabel( "Adjusted combined MPG formula: "));
      labelsPanel.add( new JLabel( "Max exhaust temperature: "));
      labelsPanel.add( new JLabel( "Min AC uplift: "));
      labelsPanel.add( new JLabel( "Max AC uplift: "));
      labelsPanel.add( new JLabel( "Average AC load: "));
      labelsPanel.add( new JLabel( "Test duration urban: "));
      labelsPanel.add( new JLabel( "Test duration extra-urban: "));
      labelsPanel.add( new JLabel( "CO2 measurement: "));
      fieldsPanel = new JPanel();

      fieldsPanel.setLayout( new GridLayout( 8, 0, 0, 3));
      adjustedCombinedMPGFormulaPanel = new JPanel();

      adjustedCombinedMPGFormulaPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      adjustedCombinedMPGFormulaPanel.add( adjustedCombinedMPGFormula);
      fieldsPanel.add( adjustedCombinedMPGFormulaPanel);
      maxExhaustTemperaturePanel = new JPanel();

      maxExhaustTemperaturePanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      maxExhaustTemperaturePanel.add( maxExhaustTemperature);
      fieldsPanel.add( maxExhaustTemperaturePanel);
      minACUpliftPanel = new JPanel();

      minACUpliftPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      minACUpliftPanel.add( minACUplift);
      fieldsPanel.add( minACUpliftPanel);
      maxACUpliftPanel = new JPanel();

      maxACUpliftPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      maxACUpliftPanel.add( maxACUplift);
      fieldsPanel.add( maxACUpliftPanel);
      averageACLoadPanel = new JPanel();

      averageACLoadPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      averageACLoadPanel.add( averageACLoad);
      // The AC load is entered as an integer followed by a "%" label.
      averageACLoadPanel.add( new JLabel( "%"));
      fieldsPanel.add( averageACLoadPanel);

      testDurationUrbanPanel = new JPanel();
      testDurationUrbanPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      testDurationUrbanPanel.add( testDurationUrban);
      // Test durations are integers shown with an "s" label.
      testDurationUrbanPanel.add( new JLabel( "s"));
      fieldsPanel.add( testDurationUrbanPanel);

      testDurationExtraUrbanPanel = new JPanel();
      testDurationExtraUrbanPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));

      testDurationExtraUrbanPanel.add( testDurationExtraUrban);
      testDurationExtraUrbanPanel.add( new JLabel( "s"));
      fieldsPanel.add( testDurationExtraUrbanPanel);
      co2MeasurementPanel = new JPanel();

      co2MeasurementPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      co2MeasurementPanel.add( co2Measurement);
      fieldsPanel.add( co2MeasurementPanel);

      detailPanel = new JPanel();
      detailPanel.setLayout( new FlowLayout( FlowLayout.LEFT, 0, 0));
      detailPanel.add( labelsPanel);
      detailPanel.add( fieldsPanel);

      detailPanel.setBorder( new EmptyBorder( 5, 5, 5, 5));

      return detailPanel;
   }

   /**
    * Saves first and disposes only if save() returned normally. If it throws, the message is shown
    * and the dialog stays open with the user's edits intact. cancelAction() also calls this method
    * when the user agrees to save.
    */
   private void okayAction()
   {
      try
      {
         save();
         parametersDialog.dispose();
      }
      catch( Exception e)
      {
         JOptionPane.showMessageDialog( Params.frame, e.getMessage(),
                                        "TrueMPG - Parameters",
                                        JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Only asks and possibly saves; it never disposes the dialog itself. Yes hands over to
    * okayAction(). No, or an unmodified form, does nothing, so the edits are discarded.
    */
   private void cancelAction() throws Exception
   {
      int          option;

      // modified() makes its own database query. A SQL failure there is rethrown to the window
      // listener, which shows it.
      if( modified())
      {
         option = JOptionPane.showConfirmDialog( Params.frame,
                                                 "Do you want to save the changes made",
                                                 "Save Changes",
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE);
         if( option == JOptionPane.YES_OPTION)
            okayAction();
      }
   }

   /**
    * Sets number formats on some amount fields, then loads the stored values. The formats are set
    * before find() puts values into those fields. maxExhaustTemperature gets no explicit format.
    */
   private void init()
   {
      maxEngineCoolantTempPct.setAmountFormat( Params.dp2Format);
      electricalEnergyPetrol.setAmountFormat( Params.dp1Format);
      electricalEnergyDiesel.setAmountFormat( Params.dp1Format);

      urbanSpeedBenchmark.setAmountFormat( Params.dp2Format);
      extraUrbanSpeedBenchmark.setAmountFormat( Params.dp2Format);
      combinedSpeedBenchmark.setAmountFormat( Params.dp2Format);
      // The four rate benchmarks share dp3Format, while the speed benchmarks above use dp2Format.
      urbanAccelerationRateBenchmark.setAmountFormat( Params.dp3Format);
      urbanInclinationRateBenchmark.setAmountFormat( Params.dp3Format);
      extraUrbanAccelerationRateBenchmark.setAmountFormat( Params.dp3Format);
      extraUrbanInclinationRateBenchmark.setAmountFormat( Params.dp3Format);
      minACUplift.setAmountFormat( Params.dp1Format);
      maxACUplift.setAmountFormat( Params.dp1Format);

      // If loading fails, the error is shown and the dialog still opens with whatever the fields
      // held after construction.
      try
      {
         find();
      }
      catch( Exception e)
      {
         JOptionPane.showMessageDialog( Params.frame, e.getMessage(),
                                        "TrueMPG - Parameters",
                                        JOptionPane.ERROR_MESSAGE);
      }
   } // [init()]

   /**
    * Loads row ID 1 and copies its columns into the widgets by position, 1 to 26, following the
    * select list. If there is no such row, the widgets keep their constructed state. Any exception
    * other than SQLException, for example from setSelectedIndex, passes out unchanged to init().
    */
   private void find() throws Exception
   {
      String query =
         " select FTPHostname," +
         "\t FTPUsername," +
         "\t FTPPassword," +
         "\t UrbanSpeedBenchmark," +
         "\t ExtraUrbanSpeedBenchmark," +
         "\t CombinedSpeedBenchmark," +
         "\t UrbanAccelerationRateBenchmark," +
         "\t UrbanInclinationRateBenchmark," +
         "\t ExtraUrbanAccelerationRateBenchmark," +
         "\t ExtraUrbanInclinationRateBenchmark," +
         "\t AdjustedCombinedMPGFormula," +
         "\t MaxExhaustTemperature," +
         "\t MinACUplift," +
         "\t MaxACUplift," +
         "\t FuelConsumption," +
         "        ElectricalEnergyPetrol," +
         "        ElectricalEnergyDiesel," +
         "        AverageACLoad," +
         "        TestDurationUrban," +
         "        TestDurationExtraUrban," +
         "        UrbanSpeedMinimum," +
         "        UrbanSpeedMaximum," +
         "        ExtraUrbanSpeedMinimum," +
         "        ExtraUrbanSpeedMaximum," +
         "        CO2Measurement," +
         "        MaxEngineCoolantTempPct" +
         " from\t tblParameters" +
         " where\t ID = 1";

      // These locals share names with the combo fields. The indices read into them are applied
      // through this.* only after every column has been read.
      int          adjustedCombinedMPGFormula;
      int          fuelConsumption;
      int          co2Measurement;

      try
      {
         // Uses the shared Params.db_statement, so this result set is only valid until the next
         // query runs on that statement.
         ResultSet  resultSet = Params.db_statement.executeQuery( query);

         if( resultSet.next())
         {
            ftpHostname.setText( resultSet.getString( 1));
            ftpUsername.setText( resultSet.getString( 2));
            // Kept in a local String, because the field of the same name is a JPasswordField that
            // is filled only after the null and empty checks below.
            String ftpPassword = resultSet.getString( 3);
            urbanSpeedBenchmark.setAmount( resultSet.getFloat( 4));
            extraUrbanSpeedBenchmark.setAmount( resultSet.getFloat( 5));
            combinedSpeedBenchmark.setAmount( resultSet.getFloat( 6));
            urbanAccelerationRateBenchmark.setAmount( resultSet.getFloat( 7));
            urbanInclinationRateBenchmark.setAmount( resultSet.getFloat( 8));
            extraUrbanAccelerationRateBenchmark.setAmount( resultSet.getFloat( 9));
            extraUrbanInclinationRateBenchmark.setAmount( resultSet.getFloat( 10));
            // Under JDBC, getInt and getFloat return 0 for SQL NULL. A NULL index therefore
            // selects the first entry, and NULL amounts show as zero.
            adjustedCombinedMPGFormula = resultSet.getInt( 11);
            maxExhaustTemperature.setAmount( resultSet.getFloat( 12));
            minACUplift.setAmount( resultSet.getFloat( 13));
            maxACUplift.setAmount( resultSet.getFloat( 14));
            fuelConsumption = resultSet.getInt( 15);
            electricalEnergyPetrol.setAmount( resultSet.getFloat( 16));
            electricalEnergyDiesel.setAmount( resultSet.getFloat( 17));
            averageACLoad.setNumber( resultSet.getInt( 18));
            testDurationUrban.setNumber( resultSet.getInt( 19));
            testDurationExtraUrban.setNumber( resultSet.getInt( 20));
            urbanSpeedMinimum.setNumber( resultSet.getInt( 21));
            urbanSpeedMaximum.setNumber( resultSet.getInt( 22));
            extraUrbanSpeedMinimum.setNumber( resultSet.getInt( 23));
            extraUrbanSpeedMaximum.setNumber( resultSet.getInt( 24));
            co2Measurement = resultSet.getInt( 25);
            maxEngineCoolantTempPct.setAmount( resultSet.getFloat( 26));

            // The stored FTP strings are trimmed before display. modified() trims the stored
            // values the same way, so an untouched form compares equal to the row.
            if( !ftpHostname.getText().equals( ""))
               ftpHostname.setText( ftpHostname.getText().trim());
            if( !ftpUsername.getText().equals( ""))
               ftpUsername.setText( ftpUsername.getText().trim());
            // The password is set only when the column holds text. A NULL or empty password leaves
            // the password field empty.
            if( ftpPassword != null && !ftpPassword.equals( ""))
               this.ftpPassword.setText( ftpPassword.trim());
            // JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or
            // at or past the item count, so a stored index outside the list stops the load here.
            this.adjustedCombinedMPGFormula.setSelectedIndex( adjustedCombinedMPGFormula);
            this.fuelConsumption.setSelectedIndex( fuelConsumption);
            this.co2Measurement.setSelectedIndex( co2Measurement);
         }

         resultSet.close();
      }
      catch( SQLException ex)
      {
         // Rewraps the SQL error with its SQL state and vendor error code so that init() can show
         // a single message.
         throw new Exception( "Error creating database connection - " + 
                              ex.getMessage() + " [" + ex.getSQLState() +
                              "] Database error code:" + ex.getErrorCode());
      }
   } // [find()]

   /**
    * Writes the form to row ID 1. It first checks whether the row exists, then builds an update or
    * an insert as one SQL string and executes it on the shared statement. It commits on success
    * and attempts a rollback on failure. Any exception stops okayAction() from closing the dialog.
    */
   private void save() throws Exception
   {
      boolean      exists = false;

      // Selecting a constant is enough here, because only whether a row comes back matters.
      String query =
         " select 0 from" +
         "\t tblParameters" +
         " where\t ID = 1";

      try
      {
         ResultSet  resultSet = Params.db_statement.executeQuery( query);

         if( resultSet.next())
            exists = true;

         resultSet.close();
      }
      catch( SQLException ex)
      {
         throw new Exception( ex.getMessage() + " [" + ex.getSQLState() +
                              "] Database error code:" + ex.getErrorCode());
      }

      // These stay null when a field is empty. String concatenation then writes the word null into
      // the SQL, so the column is set to SQL NULL. For example, an empty hostname produces
      // "FTPHostname = null,". Non-empty values are passed through StringManager.SQLStringFormat
      // and wrapped in single quotes.
      String ftpHostname = null;
      String ftpUsername = null;
      String ftpPassword = null;

      if( !this.ftpHostname.getText().equals( ""))
         ftpHostname = "'" +
                       StringManager.SQLStringFormat( this.ftpHostname.getText()) + "'";

      if( !this.ftpUsername.getText().equals( ""))
         ftpUsername = "'" +
                       StringManager.SQLStringFormat( this.ftpUsername.getText()) + "'";

      // The password characters are copied into a String only when at least one was typed, so an
      // empty field is saved as NULL, like the other FTP fields.
      if( this.ftpPassword.getPassword().length > 0)
      {
         ftpPassword = new String( this.ftpPassword.getPassword(), 0,
                                   this.ftpPassword.getPassword().length);

         ftpPassword = "'" +
                       StringManager.SQLStringFormat( ftpPassword) + "'";
      }

      String saveStatement = "";

      // An existing row is updated in place. Otherwise a new row is inserted with ID 1. In the
      // insert, the values list must follow the column list one for one. Numbers and combo indices
      // are concatenated as Java prints them.
      if( exists)
      {
         saveStatement =
            " update tblParameters" +
            " set    FTPHostname = " + ftpHostname + "," +
            "\t     FTPUsername = " + ftpUsername + "," +
            "\t     FTPPassword = " + ftpPassword + "," +
            "        UrbanSpeedBenchmark = " + urbanSpeedBenchmark.getAmount() + "," +
            "        ExtraUrbanSpeedBenchmark = " + extraUrbanSpeedBenchmark.getAmount() + "," +
            "        CombinedSpeedBenchmark = " + combinedSpeedBenchmark.getAmount() + "," +
            "        UrbanAccelerationRateBenchmark = " + urbanAccelerationRateBenchmark.getAmount() + "," +
            "        UrbanInclinationRateBenchmark = " + urbanInclinationRateBenchmark.getAmount() + "," +
            "        ExtraUrbanAccelerationRateBenchmark = " + extraUrbanAccelerationRateBenchmark.getAmount() + "," +
            "        ExtraUrbanInclinationRateBenchmark = " + extraUrbanInclinationRateBenchmark.getAmount() + "," +
            "        AdjustedCombinedMPGFormula = " + adjustedCombinedMPGFormula.getSelectedIndex() + "," +
            "        MaxExhaustTemperature = " + maxExhaustTemperature.getAmount() + "," +
            "        MinACUplift = " + minACUplift.getAmount() + "," +
            "        MaxACUplift = " + maxACUplift.getAmount() + "," +
            "        FuelConsumption = " + fuelConsumption.getSelectedIndex() + "," +
            "        ElectricalEnergyPetrol = " + electricalEnergyPetrol.getAmount() + "," +
            "        ElectricalEnergyDiesel = " + electricalEnergyDiesel.getAmount() + "," +
            "        AverageACLoad = " + averageACLoad.getNumber() + "," +
            "        TestDurationUrban = " + testDurationUrban.getNumber() + "," +
            "        TestDurationExtraUrban = " + testDurationExtraUrban.getNumber() + "," +
            "        UrbanSpeedMinimum = " + urbanSpeedMinimum.getNumber() + "," +
            "        UrbanSpeedMaximum = " + urbanSpeedMaximum.getNumber() + "," +
            "        ExtraUrbanSpeedMinimum = " + extraUrbanSpeedMinimum.getNumber() + "," +
            "        ExtraUrbanSpeedMaximum = " + extraUrbanSpeedMaximum.getNumber() + "," +
            "        CO2Measurement = " + co2Measurement.getSelectedIndex() + "," +
            "        MaxEngineCoolantTempPct = " + maxEngineCoolantTempPct.getAmount() +
            " where  ID = 1";
      }
      else
         saveStatement =
            " insert into tblParameters" +
            "\t(ID," +
            "    FTPHostname," +
            "\t FTPUsername," +
            "\t FTPPassword," +
            "    UrbanSpeedBenchmark," +
            "    ExtraUrbanSpeedBenchmark," +
            "    CombinedSpeedBenchmark," +
            "    UrbanAccelerationRateBenchmark," +
            "    UrbanInclinationRateBenchmark," +
            "    ExtraUrbanAccelerationRateBenchmark," +
            "    ExtraUrbanInclinationRateBenchmark," +
            "    AdjustedCombinedMPGFormula," +
            "    MaxExhaustTemperature," +
            "    MinACUplift," +
            "    MaxACUplift," +
            "    FuelConsumption," +
            "    ElectricalEnergyPetrol," +
            "    ElectricalEnergyDiesel," +
            "    AverageACLoad," +
            "    TestDurationUrban," +
            "    TestDurationExtraUrban," +
            "    UrbanSpeedMinimum," +
            "    UrbanSpeedMaximum," +
            "    ExtraUrbanSpeedMinimum," +
            "    ExtraUrbanSpeedMaximum," +
            "    CO2Measurement," +
            "    MaxEngineCoolantTempPct" +
            ") values (1," +
            ftpHostname + "," +
            ftpUsername + "," +
            ftpPassword + "," +
            urbanSpeedBenchmark.getAmount() + "," +
            extraUrbanSpeedBenchmark.getAmount() + "," +
            combinedSpeedBenchmark.getAmount() + "," +
            urbanAccelerationRateBenchmark.getAmount() + "," +
            urbanInclinationRateBenchmark.getAmount() + "," +
            extraUrbanAccelerationRateBenchmark.getAmount() + "," +
            extraUrbanInclinationRateBenchmark.getAmount() + "," +
            adjustedCombinedMPGFormula.getSelectedIndex() + "," +
            maxExhaustTemperature.getAmount() + "," +
            minACUplift.getAmount() + "," +
            maxACUplift.getAmount() + "," +
            fuelConsumption.getSelectedIndex() + "," +
            electricalEnergyPetrol.getAmount() + "," +
            electricalEnergyDiesel.getAmount() + "," +
            averageACLoad.getNumber() + "," +
            testDurationUrban.getNumber() + "," +
            testDurationExtraUrban.getNumber() + "," +
            urbanSpeedMinimum.getNumber() + "," +
            urbanSpeedMaximum.getNumber() + "," +
            extraUrbanSpeedMinimum.getNumber() + "," +
            extraUrbanSpeedMaximum.getNumber() + "," +
            co2Measurement.getSelectedIndex() + "," +
            maxEngineCoolantTempPct.getAmount() + ")";

      // The statement and the commit share a single try, so a failure in either is handled by the
      // same rollback.
      try
      {
         Params.db_statement.executeUpdate( saveStatement);

         // Commits through Params.db, which is why a failed statement is followed by a rollback on
         // the same connection.
         Params.db.commit();
      }
      catch( SQLException ex)
      {
         try
         {
            // A failed rollback is ignored, so the error that gets reported is the original one
            // from the update or insert.
            Params.db.rollback();
         }
         catch( SQLException e)
         {
         }
         // This message carries no prefix, unlike the one in find(). okayAction() shows it as it
         // is.
         throw new Exception( ex.getMessage() + " [" + ex.getSQLState() +
                              "] Database error code:" + ex.getErrorCode());
      }
   } // [save()]

   /**
    * Reports whether the form differs from the stored row by re-reading row ID 1 and comparing
    * each value. Every comparison runs; there is no early return. If the row is missing, the
    * defaults of empty strings and zeros are used, so a blank, all-zero form counts as unmodified.
    */
   private boolean modified() throws Exception
   {
      boolean      modifiedFlag = false;

      // ftpPassword holds the typed password and ftpPwd holds the stored one. Both start empty, so
      // an empty field and a NULL column compare equal.
      String       ftpHostname = "";
      String       ftpUsername = "";
      String       ftpPassword = "";
      String       ftpPwd = "";
      float        urbanSpeedBenchmark = 0.0f;
      float        extraUrbanSpeedBenchmark = 0.0f;
      float        combinedSpeedBenchmark = 0.0f;
      float        urbanAccelerationRateBenchmark = 0.0f;
      float        urbanInclinationRateBenchmark = 0.0f;
      float        extraUrbanAccelerationRateBenchmark = 0.0f;
      float        extraUrbanInclinationRateBenchmark = 0.0f;
      int          adjustedCombinedMPGFormula = 0;
      float        maxExhaustTemperature = 0.0f;
      float        minACUplift = 0.0f;
      float        maxACUplift = 0.0f;
      int          fuelConsumption = 0;
      float        electricalEnergyPetrol = 0.0f;
      float        electricalEnergyDiesel = 0.0f;
      int          averageACLoad = 0;
      int          testDurationUrban = 0;
      int          testDurationExtraUrban = 0;
      int          urbanSpeedMinimum = 0;
      int          urbanSpeedMaximum = 0;
      int          extraUrbanSpeedMinimum = 0;
      int          extraUrbanSpeedMaximum = 0;
      int          co2Measurement = 0;
      float        maxEngineCoolantTempPct = 0.0f;

      // The typed password is copied only when the field has characters; otherwise ftpPassword
      // stays "".
      if( this.ftpPassword.getPassword().length > 0)
         ftpPassword = new String( this.ftpPassword.getPassword(), 0,
                                   this.ftpPassword.getPassword().length);

      String query =
         " select FTPHostname," +
         "\t FTPUsername," +
         "\t FTPPassword," +
         "\t UrbanSpeedBenchmark," +
         "\t ExtraUrbanSpeedBenchmark," +
         "\t CombinedSpeedBenchmark," +
         "\t UrbanAccelerationRateBenchmark," +
         "\t UrbanInclinationRateBenchmark," +
         "\t ExtraUrbanAccelerationRateBenchmark," +
         "\t ExtraUrbanInclinationRateBenchmark," +
         "        AdjustedCombinedMPGFormula," +
         "        MaxExhaustTemperature," +
         "        MinACUplift," +
         "        MaxACUplift," +
         "        FuelConsumption," +
         "        ElectricalEnergyPetrol," +
         "        ElectricalEnergyDiesel," +
         "        AverageACLoad," +
         "        TestDurationUrban," +
         "        TestDurationExtraUrban," +
         "        UrbanSpeedMinimum," +
         "        UrbanSpeedMaximum," +
         "        ExtraUrbanSpeedMinimum," +
         "        ExtraUrbanSpeedMaximum," +
         "        CO2Measurement," +
         "        MaxEngineCoolantTempPct" +
         " from\t tblParameters" +
         " where\t ID = 1";

      try
      {
         ResultSet  resultSet = Params.db_statement.executeQuery( query);

         if( resultSet.next())
         {
            ftpHostname = resultSet.getString( 1);
            ftpUsername = resultSet.getString( 2);
            // The stored password goes into ftpPwd, so the typed value in ftpPassword is not
            // overwritten.
            ftpPwd = resultSet.getString( 3);
            urbanSpeedBenchmark = resultSet.getFloat( 4);
            extraUrbanSpeedBenchmark = resultSet.getFloat( 5);
            combinedSpeedBenchmark = resultSet.getFloat( 6);
            urbanAccelerationRateBenchmark = resultSet.getFloat( 7);
            urbanInclinationRateBenchmark = resultSet.getFloat( 8);
            extraUrbanAccelerationRateBenchmark = resultSet.getFloat( 9);
            extraUrbanInclinationRateBenchmark = resultSet.getFloat( 10);
            adjustedCombinedMPGFormula = resultSet.getInt( 11);
            maxExhaustTemperature = resultSet.getFloat( 12);
            minACUplift = resultSet.getFloat( 13);
            maxACUplift = resultSet.getFloat( 14);
            fuelConsumption = resultSet.getInt( 15);
            electricalEnergyPetrol = resultSet.getFloat( 16);
            electricalEnergyDiesel = resultSet.getFloat( 17);
            averageACLoad = resultSet.getInt( 18);
            testDurationUrban = resultSet.getInt( 19);
            testDurationExtraUrban = resultSet.getInt( 20);
            urbanSpeedMinimum = resultSet.getInt( 21);
            urbanSpeedMaximum = resultSet.getInt( 22);
            extraUrbanSpeedMinimum = resultSet.getInt( 23);
            extraUrbanSpeedMaximum = resultSet.getInt( 24);
            co2Measurement = resultSet.getInt( 25);
            maxEngineCoolantTempPct = resultSet.getFloat( 26);

            // A NULL string column becomes "" and stored text is trimmed, matching what find()
            // displays. The form text is compared as it stands, without trimming.
            if( ftpHostname != null)
               ftpHostname = ftpHostname.trim();
            else
               ftpHostname = "";
            if( ftpUsername != null)
               ftpUsername = ftpUsername.trim();
            else
               ftpUsername = "";
            if( ftpPwd != null)
               ftpPwd = ftpPwd.trim();
            else
               ftpPwd = "";
         }

         resultSet.close();
      }
      catch( SQLException ex)
      {
         throw new Exception( ex.getMessage() + " [" + ex.getSQLState() +
                              "] Database error code:" + ex.getErrorCode());
      }

      // String comparison is exact: "Host" and "host" count as a change.
      if( !ftpHostname.equals( this.ftpHostname.getText()))
         modifiedFlag = true;

      if( !ftpUsername.equals( this.ftpUsername.getText()))
         modifiedFlag = true;

      if( !ftpPwd.equals( ftpPassword))
         modifiedFlag = true;

      // The form amount is cast to float so it is compared at the same precision as the value read
      // with getFloat.
      if( urbanSpeedBenchmark != (float)this.urbanSpeedBenchmark.getAmount())
         modifiedFlag = true;

      if( extraUrbanSpeedBenchmark != (float)this.extraUrbanSpeedBenchmark.getAmount())
         modifiedFlag = true;

      if( combinedSpeedBenchmark != (float)this.combinedSpeedBenchmark.getAmount())
         modifiedFlag = true;

      if( urbanAccelerationRateBenchmark != (float)this.urbanAccelerationRateBenchmark.getAmount())
         modifiedFlag = true;

      if( urbanInclinationRateBenchmark != (float)this.urbanInclinationRateBenchmark.getAmount())
         modifiedFlag = true;

      if( extraUrbanAccelerationRateBenchmark != (float)this.extraUrbanAccelerationRateBenchmark.getAmount())
         modifiedFlag = true;

      if( extraUrbanInclinationRateBenchmark != (float)this.extraUrbanInclinationRateBenchmark.getAmount())
         modifiedFlag = true;

      // Combo choices are compared by index, the same value that save() writes.
      if( adjustedCombinedMPGFormula != this.adjustedCombinedMPGFormula.getSelectedIndex())
         modifiedFlag = true;

      if( maxExhaustTemperature != (float)this.maxExhaustTemperature.getAmount())
         modifiedFlag = true;

      if( minACUplift != (float)this.minACUplift.getAmount())
         modifiedFlag = true;

      if( maxACUplift != (float)this.maxACUplift.getAmount())
         modifiedFlag = true;

      if( fuelConsumption != this.fuelConsumption.getSelectedIndex())
         modifiedFlag = true;

      if( electricalEnergyPetrol != (float)this.electricalEnergyPetrol.getAmount())
         modifiedFlag = true;

      if( electricalEnergyDiesel != (float)this.electricalEnergyDiesel.getAmount())
         modifiedFlag = true;

      // The integer fields are compared directly with the ints read by getInt. A NULL column reads
      // as 0.
      if( averageACLoad != this.averageACLoad.getNumber())
         modifiedFlag = true;

      if( testDurationUrban != this.testDurationUrban.getNumber())
         modifiedFlag = true;

      if( testDurationExtraUrban != this.testDurationExtraUrban.getNumber())
         modifiedFlag = true;

      if( urbanSpeedMinimum != this.urbanSpeedMinimum.getNumber())
         modifiedFlag = true;

      if( urbanSpeedMaximum != this.urbanSpeedMaximum.getNumber())
         modifiedFlag = true;

      if( extraUrbanSpeedMinimum != this.extraUrbanSpeedMinimum.getNumber())
         modifiedFlag = true;

      if( extraUrbanSpeedMaximum != this.extraUrbanSpeedMaximum.getNumber())
         modifiedFlag = true;

      if( co2Measurement != this.co2Measurement.getSelectedIndex())
         modifiedFlag = true;

      if( maxEngineCoolantTempPct != (float)this.maxEngineCoolantTempPct.getAmount())
         modifiedFlag = true;

      // True if any single comparison above found a difference.
      return modifiedFlag;
   } // [modified()]
}
