/*
 * Shows a dialog that collects an export file path, a UK or US column layout and whether to
 * include historic rows, then writes completed test sessions to a CSV file on a background thread.
 * Pressing Start checks the three choices and starts WriteFileThread. Its init opens the file and
 * counts sessions with status 4. Its createFile then writes the header, the historic CSV rows if
 * chosen, and one row per session with a six-digit core ID plus one row per qualifying sister
 * vehicle. The worker reads the outer class's widgets and fields (exportFile, numberOfRecords, the
 * combo boxes) while the event dispatch thread may still change them. Closing the dialog or
 * pressing Cancel clears the worker's keepRunning flag, which createFile reads once after closing
 * the file to decide whether exportComplete runs; on success the worker disposes the dialog, and
 * on failure it re-enables Start and reports the message through threadException.
 */
package com.welrira.truempg;

import com.csvreader.CsvReader;
import com.welrira.textfields.LightDateField;
import com.welrira.textfields.TextField;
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
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * <p>Title: Export data </p>
 * <p>Description: Exports test data to a csv file</p>
 */

public class ExportData
{
  /**
   * Index 0 is an empty entry, so the combo box starts with no answer; the Start handler rejects
   * index 0, and createFile treats index 1 ("Yes") as the only value that pulls in historic data,
   * so "No" at index 2 simply skips it.
   */
  private static final String yesNoValues[] = {"","Yes","No"};
  /**
   * Index 0 is blank and refused by the Start handler; indices 1 and 2 line up with format_UK and
   * format_US, which every header, row and historic-file choice compares against
   * getSelectedIndex().
   */
  private static final String formats[] = {"","UK","US"};
  /**
   * Must stay equal to the position of "UK" in formats, just as format_US must match "US";
   * reordering formats without changing these constants would swap the layouts written.
   */
  private static final int format_UK = 1;
  private static final int format_US = 2;
  /**
   * Created in createDialog and disposed by the worker thread once an export succeeds; its closing
   * and closed events cancel the worker.
   */
  private EscapeDialog dialog;
  private TextField filename;
  private JComboBox format;
  private JComboBox inclHistoricData;
  private JButton getFilename = new JButton(Images.moreIcon);
  private JButton start = new JButton("Start");
  private JButton cancel = new JButton("Cancel");
  /**
   * Range 0 to 100; setProgress puts a whole percentage and its matching text into it.
   */
  private JProgressBar progressBar;
  private JLabel progressLabel;
  /**
   * Set from the filename field when Start passes validation; init deletes and reopens this file,
   * and exportComplete passes it on.
   */
  private File exportFile = null;
  /**
   * Filled by the count query in init; init refuses to continue while it is 0, and setProgress
   * divides by it.
   */
  private int numberOfRecords = 0;
  /**
   * Numerator of the percentage computed in setProgress.
   */
  private int recordCount = 0;
  /**
   * Null until Start is first accepted, which is why the window listeners test it before
   * cancelling; each accepted Start replaces it with a new thread.
   */
  private WriteFileThread writeFileThread = null;

  /**
   * Builds and shows the dialog in one step; all further work happens in the dialog's listeners
   * and the worker thread.
   */
  public ExportData()
  {
    createDialog();
  }

  /**
   * Creates every widget and listener, lays the parameter rows and progress display out in the
   * centre with Start and Cancel on the east edge, centres the dialog on the screen and makes it
   * visible as the last step, so every listener is attached before the user can touch anything.
   */
  private void createDialog()
  {
    // Create the export dialog
    dialog = new EscapeDialog(Params.frame,"Export Data",true);
    // Both the closing and the closed event cancel a running worker, so leaving the dialog by the
    // window frame or by dispose stops exportComplete from running if the worker has not yet read
    // its flag; windowOpened does nothing.
    dialog.addWindowListener(new WindowAdapter()
    {
      public void windowOpened(WindowEvent e)
      {
      }

      public void windowClosing(WindowEvent e)
      {
        // writeFileThread is still null if Start was never accepted, so this test keeps an early
        // close from dereferencing null.
        if (writeFileThread!=null)
          writeFileThread.cancel();
      }

      public void windowClosed(WindowEvent e)
      {
        // windowClosed also fires after the worker's own dispose on success; by then createFile
        // has already read keepRunning, so this extra cancel changes nothing.
        if (writeFileThread!=null)
          writeFileThread.cancel();
      }
    });

    // Create filename entry field
    filename = new TextField(30);
    // Prefills the path with TrueMPG_data.csv in the working directory (the user.dir property),
    // the same default the file chooser proposes.
    filename.setText(new File(System.getProperty("user.dir"),"TrueMPG_data.csv").getPath());

    // Create format combo box
    format = new JComboBox(formats);
    // Not editable, so the only possible indices are 0 to 2 and the checks in the Start handler
    // cover every choice.
    format.setEditable(false);
    // Keeps the combo box's natural width but fixes its height at 21 pixels; the historic-data
    // combo box below gets the same height.
    format.setPreferredSize(new Dimension((int)format.getPreferredSize().getWidth(),21));

    // Create include historic data combo box
    inclHistoricData = new JComboBox(yesNoValues);
    inclHistoricData.setEditable(false);
    inclHistoricData.setPreferredSize(new Dimension((int)inclHistoricData.getPreferredSize().getWidth(),21));

    // Create progress bar
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
    // A fixed 450 by 25 pixel preferred size, which pack honours when sizing the dialog, so this
    // bar sets the width of the progress row.
    progressBar.setPreferredSize(new Dimension(450,25));
    // Makes the bar paint its string, which setProgress sets to the percentage text such as "25%".
    progressBar.setStringPainted(true);

    // Create progress label
    progressLabel = new JLabel(" ");
    // Derives a plain-style copy of the label's current font, keeping its size.
    progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
    progressLabel.setForeground(Color.black);

    // Create control button
    start.setMnemonic('S');
    // Checks the inputs in the order filename, format, historic data; on the first gap it focuses
    // that field, shows an error and returns without touching the buttons, so the user can correct
    // it and press Start again.
    start.addActionListener(new ActionListener()
    {
      // Start the process
      public void actionPerformed(ActionEvent ae)
      {
        // Any exception raised while checking the inputs or starting the worker falls to the
        // catch, which restores the idle button state.
        try
        {
          // Only an exactly empty string is rejected; the path is otherwise not checked until init
          // opens the file.
          if (filename.getText().equals(""))
          {
            filename.requestFocus();
            JOptionPane.showMessageDialog(Params.frame,
                                          "Enter an export filename",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
            return;
          }

          // Index 0 is the blank entry of formats, so only UK or US gets past this point.
          if (format.getSelectedIndex()==0)
          {
            format.requestFocus();
            JOptionPane.showMessageDialog(Params.frame,
                                          "Select a file format",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
            return;
          }

          // Index 0 is the blank entry of yesNoValues; "No" at index 2 is a valid answer here.
          if (inclHistoricData.getSelectedIndex()==0)
          {
            inclHistoricData.requestFocus();
            JOptionPane.showMessageDialog(Params.frame,
                                          "Select whether or not to include historic data",
                                          "Error",
                                          JOptionPane.ERROR_MESSAGE);
            return;
          }

          // Start is disabled before the worker begins, so a second press cannot launch a second
          // export writing the same file; Cancel becomes usable only now because its listener
          // dereferences writeFileThread.
          start.setEnabled(false);
          cancel.setEnabled(true);
          // The file is taken from the text field at this moment, so later edits to the field do
          // not affect the export that is starting.
          exportFile = new File(filename.getText());
          // Returns once the thread has started; errors inside the export reach the user through
          // threadException, not through the catch below.
          startExport();
        }
        catch(Exception ex)
        {
          // Restores the idle button state if setting up the export throws, for example if the
          // thread cannot be started.
          start.setEnabled(true);
          cancel.setEnabled(false);
          JOptionPane.showMessageDialog(Params.frame,ex.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
        }
      }
    });

    cancel.setMnemonic('C');
    // Disabled until Start is accepted, which guarantees writeFileThread exists when the listener
    // below runs.
    cancel.setEnabled(false);
    cancel.addActionListener(new ActionListener()
    {
      // Cancel the process
      public void actionPerformed(ActionEvent ae)
      {
        // Sets the worker's keepRunning flag to false; createFile reads that flag once, after
        // closing the file, to decide whether to call exportComplete.
        writeFileThread.cancel();
      }
    });

    // Create get filename button
    getFilename = new JButton(Images.moreIcon);
    getFilename.setPreferredSize(new Dimension(25,22));
    getFilename.setToolTipText("Select a data file");
    getFilename.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The chooser's result only updates the filename field; exportFile is read from that field
        // when Start is pressed.
        chooseExportFile();
      }
    });

    // Create panel containing filename field and get filename button
    JPanel filePanel = new JPanel();
    // Zero gaps keep the chooser button flush against the text field.
    filePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    filePanel.add(filename);
    filePanel.add(getFilename);

    // Create panel containing the format combo box
    JPanel formatPanel = new JPanel();
    formatPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    formatPanel.add(format);

    // Create panel containing the include historic data combo box
    JPanel inclHistoricDataPanel = new JPanel();
    inclHistoricDataPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    inclHistoricDataPanel.add(inclHistoricData);

    // Create panel containing the labels
    JPanel labelsPanel = new JPanel();
    // Three rows, one per parameter, in the same order as the three rows of fieldsPanel: filename,
    // format, historic data; the vertical gap is 7 pixels here against 3 in the fields grid.
    labelsPanel.setLayout(new GridLayout(3,0,0,7));
    labelsPanel.add(new JLabel("Filename:"));
    labelsPanel.add(new JLabel("Format:"));
    labelsPanel.add(new JLabel("Include historic data:"));

    // Create panel containing the fields
    JPanel fieldsPanel = new JPanel();
    fieldsPanel.setLayout(new GridLayout(3,0,0,3));
    fieldsPanel.add(filePanel);
    fieldsPanel.add(formatPanel);
    fieldsPanel.add(inclHistoricDataPanel);

    // Create panel containing the fields and labels
    JPanel parametersPanel = new JPanel();
    // Labels column on the left and fields column on the right, with no gap between them.
    parametersPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    parametersPanel.add(labelsPanel);
    parametersPanel.add(fieldsPanel);

    // Create progress panels
    JPanel progressPanel = new JPanel();
    // Unlike the other flow panels, this one leaves 5 pixel gaps around the progress bar.
    progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
    progressPanel.add(progressBar);
    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    labelPanel.add(progressLabel);

    // Create details panel box
    Box detailBox = Box.createVerticalBox();
    Box parametersBox = Box.createHorizontalBox();
    Box progressBox = Box.createHorizontalBox();
    Box labelBox = Box.createHorizontalBox();
    parametersBox.add(parametersPanel);
    progressBox.add(progressPanel);
    labelBox.add(labelPanel);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(parametersBox);
    detailBox.add(Box.createVerticalStrut(5));
    detailBox.add(progressBox);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(labelBox);
    // Five pixel border on the top and sides, none at the bottom.
    detailBox.setBorder(new EmptyBorder(5,5,0,5));

    // Create control panel
    JPanel controlPanel = new JPanel();
    // Start above Cancel; the 70 pixel top border pushes the buttons down beside the parameter
    // rows.
    controlPanel.setLayout(new GridLayout(2,0,0,3));
    controlPanel.add(start);
    controlPanel.add(cancel);
    controlPanel.setBorder(new EmptyBorder(70,0,30,5));

    // Add details and control panels to content panel of dialog
    dialog.getContentPane().add(detailBox, BorderLayout.CENTER);
    dialog.getContentPane().add(controlPanel, BorderLayout.EAST);

    // Size and center the dialog
    dialog.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // getSize returns a new Dimension, so the clamping below only changes the computed position,
    // not the dialog's real size.
    Dimension dialogSize = dialog.getSize();
    // A dialog taller than the screen is positioned as if it were half the screen high: on a 1080
    // pixel screen its top lands at (1080 - 540) / 2 = 270.
    if (dialogSize.height > screenSize.height)
      dialogSize.height = screenSize.height/2;
    if (dialogSize.width > screenSize.width)
      dialogSize.width = screenSize.width;
    // Centres the dialog: a 700 by 300 dialog on a 1920 by 1080 screen is placed at (610, 390).
    dialog.setLocation((screenSize.width - dialogSize.width)/2,(screenSize.height-dialogSize.height)/2);

    // Show the dialog
    dialog.setVisible(true);
  }

  /**
   * Offers a file chooser opened in the working directory with the default name selected; when the
   * user approves, the chosen path replaces the text in the filename field, and when they cancel
   * the field is left unchanged.
   */
  private void chooseExportFile()
  {
    // Resets exportFile to the default every time the chooser opens; this only seeds the chooser's
    // selection, since Start sets exportFile again from the text field.
    exportFile = new File(System.getProperty("user.dir"),"TrueMPG_data.csv");

    // Create file chooser dialog
    JFileChooser fc = new JFileChooser();

    // Set dialog properties
    fc.setDialogTitle("Enter An Export File");
    fc.setApproveButtonMnemonic('O');
    // Only plain files can be chosen, and only one at a time.
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setMultiSelectionEnabled(false);

    // Set dialog location and selected file
    fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
    // Preselects the default name, so pressing Ok at once yields that path.
    fc.setSelectedFile(exportFile);

    // Show the dialog
    if (fc.showDialog(dialog, "Ok")==JFileChooser.APPROVE_OPTION)
      filename.setText(fc.getSelectedFile().getPath());
  }

  /**
   * Returns as soon as the worker thread has started. Start stays disabled and Cancel enabled
   * until the thread ends.
   */
  private void startExport() throws Exception
  {
    // A fresh thread is created for each export because a Thread object can be started only once.
    writeFileThread = new WriteFileThread();
    writeFileThread.start();
  }

  /**
   * Runs one export off the event dispatch thread: init opens the file and counts rows, createFile
   * writes them and closes the file, and run disposes the dialog only if both finish without
   * throwing. It owns the PrintWriter and the two number formats, and reads the outer dialog's
   * combo boxes directly while it runs.
   */
  class WriteFileThread extends Thread
  {
    /**
     * Cleared by cancel, which is called on the event dispatch thread, and read once by createFile
     * after the file has been closed.
     */
    private boolean keepRunning = true;
    /**
     * Opened in init and closed at the end of createFile; writeHistoricData and createFile both
     * write through it, so init must run first.
     */
    private PrintWriter fileWriter = null;
    /**
     * No fraction digits and no grouping, since the pattern has no comma; used for every CO2
     * column, so 128.6 becomes "129" and 1234.4 becomes "1234".
     */
    DecimalFormat decimalFormat0 = new DecimalFormat("##0");
    /**
     * One fraction digit for every MPG column: 42.27 becomes "42.3" and 40 becomes "40.0"; the
     * decimal separator comes from the default locale's symbols.
     */
    DecimalFormat decimalFormat1 = new DecimalFormat("##0.0");

    /**
     * Calls init before createFile because createFile writes through the writer init opens and
     * relies on its record-count check; an exception from either skips the dispose, so the dialog
     * stays open for another attempt.
     */
    public void run()
    {
      try
      {
        init();
        createFile();
        // Reached only after createFile returns, which includes its exportComplete call, so the
        // exported-file list is created before this dialog goes away.
        dialog.dispose();
      }
      catch(Exception e)
      {
        // Puts the buttons back into the idle state so Start can be pressed again, for example
        // after init reports "No matching records found".
        start.setEnabled(true);
        cancel.setEnabled(false);
        // threadException queues the message box on the event dispatch thread, so this worker ends
        // without waiting for the user to dismiss it.
        threadException(e.getMessage(),"Error");
      }
    }

    /**
     * Only records the request; createFile reads the flag at its very end.
     */
    public void cancel()
    {
      keepRunning = false;
    }

    /**
     * Recreates the export file empty, then counts completed test sessions into numberOfRecords
     * and throws when the count is zero, so createFile never runs for an empty result and the file
     * is left with no content.
     */
    private void init() throws Exception
    {
      String countQuery;

      // Open export file
      try
      {
        // Delete the file if it already exists
        if (exportFile.exists())
          exportFile.delete();

        // Open the file
        fileWriter = new PrintWriter(new BufferedWriter(new FileWriter(exportFile)));
          // Uses the same status 4 filter and left joins as the row query in createFile, apart
          // from the fuel type and transmission joins.
          countQuery = " select count(*)" +
                       " from   ((((tblTestSession left join tblVehicleMake" +
                       " on     tblVehicleMake.ID = tblTestSession.VehicleMakeID)" +
                       " left join tblVehicleModel" +
                       " on     tblVehicleModel.ID = tblTestSession.VehicleModelID)" +
                       " left join tblVehicleDerivative" +
                       " on     tblVehicleDerivative.ID = tblTestSession.VehicleDerivativeID)" +
                       " left join tblBodyStyle" +
                       " on     tblBodyStyle.ID = tblTestSession.BodyStyleID)" +
                       " left join tblTestSessionTrueMPG" +
                       " on     tblTestSessionTrueMPG.TestSessionID = tblTestSession.ID" +
                       " where  tblTestSession.Status = 4";
      }
      catch(IOException e)
      {
        // Rethrown unchanged, so run shows the I/O exception's own message.
        throw e;
      }

      // Count the number of records to process
      try
      {
        // count(*) without grouping returns exactly one row, whose first column is the count.
        ResultSet resultSet = Params.db_statement.executeQuery(countQuery);
        if (resultSet.next())
          numberOfRecords=resultSet.getInt(1);
        resultSet.close();
      }
      catch(SQLException ex)
      {
        // Folds the SQL state and vendor error code into a plain Exception message, the form run
        // shows to the user; createFile wraps its SQL errors the same way.
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

      // The count covers every status 4 session, while createFile writes only sessions with a
      // six-digit core ID plus their sisters, so the number of rows written can differ from it.
      if (numberOfRecords==0)
        throw new Exception("No matching records found");
    }

    /**
     * Appends the rows of the historic CSV for the chosen layout after the header createFile has
     * printed; numeric MPG and CO2 columns are re-rounded with the same formats as database rows,
     * and any failure is rethrown with the historic file's name in the message.
     */
    private void writeHistoricData() throws Exception
    {
      File historicFile = null;

      // The file name follows the chosen layout and is looked up in the working directory, for
      // example HistoricTrueMPG_data_US.csv for US.
      if (format.getSelectedIndex()==format_UK)
        historicFile = new File(System.getProperty("user.dir"),"HistoricTrueMPG_data_UK.csv");
      else if (format.getSelectedIndex()==format_US)
        historicFile = new File(System.getProperty("user.dir"),"HistoricTrueMPG_data_US.csv");

      try
      {
        // Opening the reader throws FileNotFoundException when the file is absent, which the first
        // catch turns into an "Error opening" message.
        CsvReader historicData = new CsvReader(historicFile.getPath());
        boolean us = format.getSelectedIndex()==format_US;
        // firstCO2 doubles as the exclusive end of the MPG range and lastCO2 is inclusive, so no
        // separate MPG end index is needed; these bounds must match the column layout of the
        // headers written by createFile.
        int firstMPG = us ? 15 : 11, firstCO2 = us ? 48 : 28, lastCO2 = us ? 80 : 44;
        // Drops the historic file's header line so the output keeps only the header createFile
        // printed.
        historicData.skipRecord();
        while(historicData.readRecord())
        {
          // Values come back without their CSV quoting and are re-joined with bare commas, so
          // historic rows are unquoted while database rows quote every field.
          String values[] = historicData.getValues();
          String data = "";

          for (int i=0;i<values.length;i++)
          {
            if (!data.equals(""))
              data+=",";

            // In the UK layout indices 11 to 27 are the 17 MPG columns, from AverageMPG to
            // Road4CongSpMPG, and get one decimal place, so 42.27 is written as "42.3". Indices 28
            // to 44 are the 17 CO2 columns, from AverageCO2 to Road4CongSpCO2, and get none, so
            // 128.6 is written as "129". In the US layout the 33 MPG columns are 15 to 47 and the
            // 33 CO2 columns 48 to 80. Every other column is copied unchanged.
            if (i>=firstMPG && i<firstCO2)
            {
              // A column in the numeric range that is not a float, for example an empty cell,
              // makes parseFloat throw NumberFormatException, which the last catch reports as an
              // error reading the historic file.
              float val = Float.parseFloat(values[i]);
              data+=decimalFormat1.format(val);
            }
            else if (i>=firstCO2 && i<=lastCO2)
            {
              float val = Float.parseFloat(values[i]);
              data+=decimalFormat0.format(val);
            }
            else
              data+=values[i];
          }

          fileWriter.println(data);
        }
        historicData.close();
      }
      catch(FileNotFoundException e)
      {
        // Only the file name, not its full path, is reported, followed by the underlying message
        // on a new line.
        throw new Exception("Error opening historic data file " + historicFile.getName() + "\n" + e.getMessage());
      }
      catch(IOException e)
      {
        throw new Exception("Error reading historic data file " + historicFile.getName() + "\n" + e.getMessage());
      }
      catch(Exception e)
      {
        // Catches everything else, including NumberFormatException from parseFloat, with the same
        // wording as the I/O case.
        throw new Exception("Error reading historic data file " + historicFile.getName() + "\n" + e.getMessage());
      }
    }

    /**
     * Writes the header for the chosen layout, the historic rows if asked for, then one row per
     * completed session with a six-digit core ID followed by a row for each of its sister vehicles
     * that also has one; finally closes the file and, unless cancelled, calls exportComplete.
     */
    private void createFile() throws Exception
    {
      // Create headings in file
      if (format.getSelectedIndex()==format_UK)
        fileWriter.println("CoreID,EditionID,Make,Model,Derivative,Bodystyle,Doors,Onsale Date,Offsale Date,CoreIDTested,EditionIDTested,AverageMPG,Road1UnEcMPG,Road2UnEcMPG,Road3UnEcMPG,Road4UnEcMPG,Road1CongEcMPG,Road2CongEcMPG,Road3CongEcMPG,Road4CongEcMPG,Road1UnSpMPG,Road2UnSpMPG,Road3UnSpMPG,Road4UnSpMPG,Road1CongSpMPG,Road2CongSpMPG,Road3CongSpMPG,Road4CongSpMPG,AverageCO2,Road1UnEcCO2,Road2UnEcCO2,Road3UnEcCO2,Road4UnEcCO2,Road1CongEcCO2,Road2CongEcCO2,Road3CongEcCO2,Road4CongEcCO2,Road1UnSpCO2,Road2UnSpCO2,Road3UnSpCO2,Road4UnSpCO2,Road1CongSpCO2,Road2CongSpCO2,Road3CongSpCO2,Road4CongSpCO2");
      else if (format.getSelectedIndex()==format_US)
        fileWriter.println("CoreID,EditionID,TestDate,Make,Model,ModelYear,EngineSize,Derivative,DrivenWheels,Power,FuelType,Bodystyle,Doors,NumberOfGears,Transmission,AverageMPG,Road1UnEcMPGOff,Road2UnEcMPGOff,Road3UnEcMPGOff,Road4UnEcMPGOff,Road1CongEcMPGOff,Road2CongEcMPGOff,Road3CongEcMPGOff,Road4CongEcMPGOff,Road1UnSpMPGOff,Road2UnSpMPGOff,Road3UnSpMPGOff,Road4UnSpMPGOff,Road1CongSpMPGOff,Road2CongSpMPGOff,Road3CongSpMPGOff,Road4CongSpMPGOff,Road1UnEcMPGOn,Road2UnEcMPGOn,Road3UnEcMPGOn,Road4UnEcMPGOn,Road1CongEcMPGOn,Road2CongEcMPGOn,Road3CongEcMPGOn,Road4CongEcMPGOn,Road1UnSpMPGOn,Road2UnSpMPGOn,Road3UnSpMPGOn,Road4UnSpMPGOn,Road1CongSpMPGOn,Road2CongSpMPGOn,Road3CongSpMPGOn,Road4CongSpMPGOn,AverageCO2,Road1UnEcCO2Off,Road2UnEcCO2Off,Road3UnEcCO2Off,Road4UnEcCO2Off,Road1CongEcCO2Off,Road2CongEcCO2Off,Road3CongEcCO2Off,Road4CongEcCO2Off,Road1UnSpCO2Off,Road2UnSpCO2Off,Road3UnSpCO2Off,Road4UnSpCO2Off,Road1CongSpCO2Off,Road2CongSpCO2Off,Road3CongSpCO2Off,Road4CongSpCO2Off,Road1UnEcCO2On,Road2UnEcCO2On,Road3UnEcCO2On,Road4UnEcCO2On,Road1CongEcCO2On,Road2CongEcCO2On,Road3CongEcCO2On,Road4CongEcCO2On,Road1UnSpCO2On,Road2UnSpCO2On,Road3UnSpCO2On,Road4UnSpCO2On,Road1CongSpCO2On,Road2CongSpCO2On,Road3CongSpCO2On,Road4CongSpCO2On");

      // Include historic data if required
      if (inclHistoricData.getSelectedIndex()==1)
        writeHistoricData();

      // Create Light date field
      LightDateField testDate = new LightDateField();
      // Configures how testDate renders a date; its getText supplies the TestDate column of US
      // rows, and the same field object is reused for every session.
      testDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);

      // Records to process
      String query =
        " select tblTestSession.ID," +
        "\t     tblTestSession.CoreID," +
        "\t     tblTestSession.EditionID," +
        "        tblVehicleMake.Description," +
        "        tblVehicleModel.Description," +
        "        tblVehicleDerivative.Description," +
        "        tblBodyStyle.Description," +
        "        tblTestSession.NumDoors," +
        "        tblTestSession.TestDate," +
        "        tblTestSession.VehicleModelYear," +
        "        tblTestSession.EngineSize," +
        "        tblTestSession.DrivenWheels," +
        "        tblTestSession.Power," +
        "        tblTestSession.NumGears," +
        "        tblFuelType.Description," +
        "        tblTransmission.Description," +
        "        tblTestSessionTrueMPG.AdjustedCombinedMPG," +
        "        tblTestSessionTrueMPG.AdjustedCombinedMPGElectricAC," +
        "        tblTestSessionTrueMPG.AdjustedCombinedCO2," +
        "        tblTestSessionTrueMPG.AdjustedCombinedCO2AC," +
        "        tblTestSessionTrueMPG.Road1UnEcMPG," +
        "        tblTestSessionTrueMPG.Road2UnEcMPG," +
        "        tblTestSessionTrueMPG.Road3UnEcMPG," +
        "        tblTestSessionTrueMPG.Road4UnEcMPG," +
        "        tblTestSessionTrueMPG.Road1CongEcMPG," +
        "        tblTestSessionTrueMPG.Road2CongEcMPG," +
        "        tblTestSessionTrueMPG.Road3CongEcMPG," +
        "        tblTestSessionTrueMPG.Road4CongEcMPG," +
        "        tblTestSessionTrueMPG.Road1UnSpMPG," +
        "        tblTestSessionTrueMPG.Road2UnSpMPG," +
        "        tblTestSessionTrueMPG.Road3UnSpMPG," +
        "        tblTestSessionTrueMPG.Road4UnSpMPG," +
        "        tblTestSessionTrueMPG.Road1CongSpMPG," +
        "        tblTestSessionTrueMPG.Road2CongSpMPG," +
        "        tblTestSessionTrueMPG.Road3CongSpMPG," +
        "        tblTestSessionTrueMPG.Road4CongSpMPG," +
        "        tblTestSessionTrueMPG.Road1UnEcCO2," +
        "        tblTestSessionTrueMPG.Road2UnEcCO2," +
        "        tblTestSessionTrueMPG.Road3UnEcCO2," +
        "        tblTestSessionTrueMPG.Road4UnEcCO2," +
        "        tblTestSessionTrueMPG.Road1CongEcCO2," +
        "        tblTestSessionTrueMPG.Road2CongEcCO2," +
        "        tblTestSessionTrueMPG.Road3CongEcCO2," +
        "        tblTestSessionTrueMPG.Road4CongEcCO2," +
        "        tblTestSessionTrueMPG.Road1UnSpCO2," +
        "        tblTestSessionTrueMPG.Road2UnSpCO2," +
        "        tblTestSessionTrueMPG.Road3UnSpCO2," +
        "        tblTestSessionTrueMPG.Road4UnSpCO2," +
        "        tblTestSessionTrueMPG.Road1CongSpCO2," +
        "        tblTestSessionTrueMPG.Road2CongSpCO2," +
        "        tblTestSessionTrueMPG.Road3CongSpCO2," +
        "        tblTestSessionTrueMPG.Road4CongSpCO2," +
        "        tblTestSessionTrueMPG.Road1UnEcMPGOn," +
        "        tblTestSessionTrueMPG.Road2UnEcMPGOn," +
        "        tblTestSessionTrueMPG.Road3UnEcMPGOn," +
        "        tblTestSessionTrueMPG.Road4UnEcMPGOn," +
        "        tblTestSessionTrueMPG.Road1CongEcMPGOn," +
        "        tblTestSessionTrueMPG.Road2CongEcMPGOn," +
        "        tblTestSessionTrueMPG.Road3CongEcMPGOn," +
        "        tblTestSessionTrueMPG.Road4CongEcMPGOn," +
        "        tblTestSessionTrueMPG.Road1UnSpMPGOn," +
        "        tblTestSessionTrueMPG.Road2UnSpMPGOn," +
        "        tblTestSessionTrueMPG.Road3UnSpMPGOn," +
        "        tblTestSessionTrueMPG.Road4UnSpMPGOn," +
        "        tblTestSessionTrueMPG.Road1CongSpMPGOn," +
        "        tblTestSessionTrueMPG.Road2CongSpMPGOn," +
        "        tblTestSessionTrueMPG.Road3CongSpMPGOn," +
        "        tblTestSessionTrueMPG.Road4CongSpMPGOn," +
        "        tblTestSessionTrueMPG.Road1UnEcCO2On," +
        "        tblTestSessionTrueMPG.Road2UnEcCO2On," +
        "        tblTestSessionTrueMPG.Road3UnEcCO2On," +
        "        tblTestSessionTrueMPG.Road4UnEcCO2On," +
        "        tblTestSessionTrueMPG.Road1CongEcCO2On," +
        "        tblTestSessionTrueMPG.Road2CongEcCO2On," +
        "        tblTestSessionTrueMPG.Road3CongEcCO2On," +
        "        tblTestSessionTrueMPG.Road4CongEcCO2On," +
        "        tblTestSessionTrueMPG.Road1UnSpCO2On," +
        "        tblTestSessionTrueMPG.Road2UnSpCO2On," +
        "        tblTestSessionTrueMPG.Road3UnSpCO2On," +
        "        tblTestSessionTrueMPG.Road4UnSpCO2On," +
        "        tblTestSessionTrueMPG.Road1CongSpCO2On," +
        "        tblTestSessionTrueMPG.Road2CongSpCO2On," +
        "        tblTestSessionTrueMPG.Road3CongSpCO2On," +
        "        tblTestSessionTrueMPG.Road4CongSpCO2On" +
        " from   ((((((tblTestSession left join tblVehicleMake" +
        " on     tblVehicleMake.ID = tblTestSession.VehicleMakeID)" +
        " left join tblVehicleModel" +
        " on     tblVehicleModel.ID = tblTestSession.VehicleModelID)" +
        " left join tblVehicleDerivative" +
        " on     tblVehicleDerivative.ID = tblTestSession.VehicleDerivativeID)" +
        " left join tblBodyStyle" +
        " on     tblBodyStyle.ID = tblTestSession.BodyStyleID)" +
        " left join tblFuelType" +
        " on     tblFuelType.ID = tblTestSession.FuelTypeID)" +
        " left join tblTransmission" +
        " on     tblTransmission.ID = tblTestSession.TransmissionID)" +
        " left join tblTestSessionTrueMPG" +
        " on     tblTestSessionTrueMPG.TestSessionID = tblTestSession.ID" +
        " where  tblTestSession.Status = 4";

      // Run Query
      try
      {
        // The getXxx calls below read this select by position: 1 is the session ID, 2 to 16 the
        // descriptive fields, 17 to 20 the combined figures, 21 to 52 the plain MPG and CO2
        // columns and 53 to 84 the On columns; adding or moving a select column shifts every index
        // after it.
        ResultSet resultSet = Params.db_statement.executeQuery(query);
        // Each row of this result is one completed test session.
        while(resultSet.next())
        {
          // Get values from result set
          long ID = resultSet.getLong(1);
          // getString returns null for SQL NULL; the block after these reads decides per field
          // whether null survives.
          String coreID = resultSet.getString(2);
          String editionID = resultSet.getString(3);
          String vehicleMake = resultSet.getString(4);
          String vehicleModel = resultSet.getString(5);
          String vehicleDerivative = resultSet.getString(6);
          String bodyStyle = resultSet.getString(7);
          // numDoors, drivenWheels and numGears are read with getInt, which returns 0 for SQL
          // NULL, so a missing value is written as "0".
          int numDoors = resultSet.getInt(8);
          // The date goes into the shared testDate field, so the US rows written for this session
          // and its sisters all use its text.
          testDate.setDate(resultSet.getDate(9));
          String vehicleModelYear = resultSet.getString(10);
          float engineSize = resultSet.getFloat(11);
          int drivenWheels = resultSet.getInt(12);
          String power = resultSet.getString(13);
          int numGears = resultSet.getInt(14);
          String fuelType = resultSet.getString(15);
          String transmission = resultSet.getString(16);
          // getFloat returns 0 for SQL NULL, so a session with no tblTestSessionTrueMPG row (the
          // left join finds none) exports every figure as "0.0" or "0".
          float adjustedCombinedMPG = resultSet.getFloat(17);
          float adjustedCombinedMPGElectricAC = resultSet.getFloat(18);
          float adjustedCombinedCO2 = resultSet.getFloat(19);
          float adjustedCombinedCO2AC = resultSet.getFloat(20);
          // The plain column names are read into variables with an Off suffix, pairing them with
          // the On columns read from index 53.
          float road1UnEcMPGOff = resultSet.getFloat(21);
          float road2UnEcMPGOff = resultSet.getFloat(22);
          float road3UnEcMPGOff = resultSet.getFloat(23);
          float road4UnEcMPGOff = resultSet.getFloat(24);
          float road1CongEcMPGOff = resultSet.getFloat(25);
          float road2CongEcMPGOff = resultSet.getFloat(26);
          float road3CongEcMPGOff = resultSet.getFloat(27);
          float road4CongEcMPGOff = resultSet.getFloat(28);
          float road1UnSpMPGOff = resultSet.getFloat(29);
          float road2UnSpMPGOff = resultSet.getFloat(30);
          float road3UnSpMPGOff = resultSet.getFloat(31);
          float road4UnSpMPGOff = resultSet.getFloat(32);
          float road1CongSpMPGOff = resultSet.getFloat(33);
          float road2CongSpMPGOff = resultSet.getFloat(34);
          float road3CongSpMPGOff = resultSet.getFloat(35);
          float road4CongSpMPGOff = resultSet.getFloat(36);
          float road1UnEcCO2Off = resultSet.getFloat(37);
          float road2UnEcCO2Off = resultSet.getFloat(38);
          float road3UnEcCO2Off = resultSet.getFloat(39);
          float road4UnEcCO2Off = resultSet.getFloat(40);
          float road1CongEcCO2Off = resultSet.getFloat(41);
          float road2CongEcCO2Off = resultSet.getFloat(42);
          float road3CongEcCO2Off = resultSet.getFloat(43);
          float road4CongEcCO2Off = resultSet.getFloat(44);
          float road1UnSpCO2Off = resultSet.getFloat(45);
          float road2UnSpCO2Off = resultSet.getFloat(46);
          float road3UnSpCO2Off = resultSet.getFloat(47);
          float road4UnSpCO2Off = resultSet.getFloat(48);
          float road1CongSpCO2Off = resultSet.getFloat(49);
          float road2CongSpCO2Off = resultSet.getFloat(50);
          float road3CongSpCO2Off = resultSet.getFloat(51);
          float road4CongSpCO2Off = resultSet.getFloat(52);
          float road1UnEcMPGOn = resultSet.getFloat(53);
          float road2UnEcMPGOn = resultSet.getFloat(54);
          float road3UnEcMPGOn = resultSet.getFloat(55);
          float road4UnEcMPGOn = resultSet.getFloat(56);
          float road1CongEcMPGOn = resultSet.getFloat(57);
          float road2CongEcMPGOn = resultSet.getFloat(58);
          float road3CongEcMPGOn = resultSet.getFloat(59);
          float road4CongEcMPGOn = resultSet.getFloat(60);
          float road1UnSpMPGOn = resultSet.getFloat(61);
          float road2UnSpMPGOn = resultSet.getFloat(62);
          float road3UnSpMPGOn = resultSet.getFloat(63);
          float road4UnSpMPGOn = resultSet.getFloat(64);
          float road1CongSpMPGOn = resultSet.getFloat(65);
          float road2CongSpMPGOn = resultSet.getFloat(66);
          float road3CongSpMPGOn = resultSet.getFloat(67);
          float road4CongSpMPGOn = resultSet.getFloat(68);
          float road1UnEcCO2On = resultSet.getFloat(69);
          float road2UnEcCO2On = resultSet.getFloat(70);
          float road3UnEcCO2On = resultSet.getFloat(71);
          float road4UnEcCO2On = resultSet.getFloat(72);
          float road1CongEcCO2On = resultSet.getFloat(73);
          float road2CongEcCO2On = resultSet.getFloat(74);
          float road3CongEcCO2On = resultSet.getFloat(75);
          float road4CongEcCO2On = resultSet.getFloat(76);
          float road1UnSpCO2On = resultSet.getFloat(77);
          float road2UnSpCO2On = resultSet.getFloat(78);
          float road3UnSpCO2On = resultSet.getFloat(79);
          float road4UnSpCO2On = resultSet.getFloat(80);
          float road1CongSpCO2On = resultSet.getFloat(81);
          float road2CongSpCO2On = resultSet.getFloat(82);
          float road3CongSpCO2On = resultSet.getFloat(83);
          float road4CongSpCO2On = resultSet.getFloat(84);

          // Trim values
          if (coreID!=null)
            coreID = coreID.trim();
          // Unlike coreID, which stays null when missing so the six-digit test below rejects it,
          // these text fields become empty strings, so a missing value is written as an empty
          // quoted field.
          if (editionID!=null)
            editionID = editionID.trim();
          else
            editionID = "";
          if (vehicleDerivative!=null)
            vehicleDerivative = vehicleDerivative.trim();
          else
            vehicleDerivative = "";
          if (editionID!=null)
            editionID = editionID.trim();
          else
            editionID = "";
          if (vehicleModelYear!=null)
            vehicleModelYear = vehicleModelYear.trim();
          else
            vehicleModelYear = "";
          if (power!=null)
            power = power.trim();
          else
            power = "";
          if (fuelType!=null)
            fuelType = fuelType.trim();
          else
            fuelType = "";
          if (transmission!=null)
            transmission = transmission.trim();
          else
            transmission = "";

          // Write details for main vehicle
          if (coreID!=null && Pattern.matches("[0-9]{6}",coreID))
          {
            // averageMPG prefers the ElectricAC figure and falls back to the plain combined figure
            // only when ElectricAC is 0 and the plain one is not: 45.2 and 0 give 45.2, 45.2 and
            // 43.8 give 43.8, and 0 and 0 give 0.
            float averageMPG = 0;
            if (adjustedCombinedMPGElectricAC==0 && adjustedCombinedMPG!=0)
              averageMPG = adjustedCombinedMPG;
            else
              averageMPG = adjustedCombinedMPGElectricAC;
            // Same rule for CO2 with AdjustedCombinedCO2AC preferred: plain 128.6 with AC 0 gives
            // 128.6, written "129", while plain 131.2 with AC 128.6 gives 128.6.
            float averageCO2 = 0;
            if (adjustedCombinedCO2AC==0 && adjustedCombinedCO2!=0)
              averageCO2 = adjustedCombinedCO2;
            else
              averageCO2 = adjustedCombinedCO2AC;

            // UK rows have 45 fields, matching the UK header: 11 descriptive fields, then 17 MPG
            // and 17 CO2 figures, all from the Off set; both date fields are the literal "0" and
            // the tested-ID columns repeat the vehicle's own IDs.
            if (format.getSelectedIndex()==format_UK)
            {
              fileWriter.println(
                "\"" + coreID + "\"," +
                "\"" + editionID + "\"," +
                "\"" + vehicleMake + "\"," +
                "\"" + vehicleModel + "\"," +
                "\"" + vehicleDerivative + "\"," +
                "\"" + bodyStyle + "\"," +
                "\"" + numDoors + "\"," +
                "\"" + "0" + "\"," +
                "\"" + "0" + "\"," +
                "\"" + coreID + "\"," +
                "\"" + editionID + "\"," +
                "\"" + decimalFormat1.format(averageMPG) + "\"," +
                "\"" + decimalFormat1.format(road1UnEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road2UnEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road3UnEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road4UnEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road1CongEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road2CongEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road3CongEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road4CongEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road1UnSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road2UnSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road3UnSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road4UnSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road1CongSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road2CongSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road3CongSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road4CongSpMPGOff) + "\"," +
                "\"" + decimalFormat0.format(averageCO2) + "\"," +
                "\"" + decimalFormat0.format(road1UnEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road2UnEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road3UnEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road4UnEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road1CongEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road2CongEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road3CongEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road4CongEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road1UnSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road2UnSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road3UnSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road4UnSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road1CongSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road2CongSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road3CongSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road4CongSpCO2Off) + "\""
              );
            }
            else if (format.getSelectedIndex()==format_US)
            {
              // US rows have 81 fields: 15 descriptive ones, including the formatted test date and
              // the engine size in Float.toString form such as "1.6", then the average and 16 Off
              // and 16 On MPG figures, and the same 33 for CO2.
              fileWriter.println(
                "\"" + coreID + "\"," +
                "\"" + editionID + "\"," +
                "\"" + testDate.getText() + "\"," +
                "\"" + vehicleMake + "\"," +
                "\"" + vehicleModel + "\"," +
                "\"" + vehicleModelYear + "\"," +
                "\"" + engineSize + "\"," +
                "\"" + vehicleDerivative + "\"," +
                "\"" + drivenWheels + "\"," +
                "\"" + power + "\"," +
                "\"" + fuelType + "\"," +
                "\"" + bodyStyle + "\"," +
                "\"" + numDoors + "\"," +
                "\"" + numGears + "\"," +
                "\"" + transmission + "\"," +
                "\"" + decimalFormat1.format(averageMPG) + "\"," +
                "\"" + decimalFormat1.format(road1UnEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road2UnEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road3UnEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road4UnEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road1CongEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road2CongEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road3CongEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road4CongEcMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road1UnSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road2UnSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road3UnSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road4UnSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road1CongSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road2CongSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road3CongSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road4CongSpMPGOff) + "\"," +
                "\"" + decimalFormat1.format(road1UnEcMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road2UnEcMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road3UnEcMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road4UnEcMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road1CongEcMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road2CongEcMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road3CongEcMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road4CongEcMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road1UnSpMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road2UnSpMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road3UnSpMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road4UnSpMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road1CongSpMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road2CongSpMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road3CongSpMPGOn) + "\"," +
                "\"" + decimalFormat1.format(road4CongSpMPGOn) + "\"," +
                "\"" + decimalFormat0.format(averageCO2) + "\"," +
                "\"" + decimalFormat0.format(road1UnEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road2UnEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road3UnEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road4UnEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road1CongEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road2CongEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road3CongEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road4CongEcCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road1UnSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road2UnSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road3UnSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road4UnSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road1CongSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road2CongSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road3CongSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road4CongSpCO2Off) + "\"," +
                "\"" + decimalFormat0.format(road1UnEcCO2On) + "\"," +
                "\"" + decimalFormat0.format(road2UnEcCO2On) + "\"," +
                "\"" + decimalFormat0.format(road3UnEcCO2On) + "\"," +
                "\"" + decimalFormat0.format(road4UnEcCO2On) + "\"," +
                "\"" + decimalFormat0.format(road1CongEcCO2On) + "\"," +
                "\"" + decimalFormat0.format(road2CongEcCO2On) + "\"," +
                "\"" + decimalFormat0.format(road3CongEcCO2On) + "\"," +
                "\"" + decimalFormat0.format(road4CongEcCO2On) + "\"," +
                "\"" + decimalFormat0.format(road1UnSpCO2On) + "\"," +
                "\"" + decimalFormat0.format(road2UnSpCO2On) + "\"," +
                "\"" + decimalFormat0.format(road3UnSpCO2On) + "\"," +
                "\"" + decimalFormat0.format(road4UnSpCO2On) + "\"," +
                "\"" + decimalFormat0.format(road1CongSpCO2On) + "\"," +
                "\"" + decimalFormat0.format(road2CongSpCO2On) + "\"," +
                "\"" + decimalFormat0.format(road3CongSpCO2On) + "\"," +
                "\"" + decimalFormat0.format(road4CongSpCO2On) + "\""
              );
            }

            // Get sister vehicles
            String query2 = " select CoreID," +
                            "        EditionID" +
                            " from   tblTestSessionSisterVehicle" +
                            " where  TestSessionID = " + ID +
                            " order by CoreID";

            // Uses the second statement because executing another query on db_statement would
            // close resultSet, which the outer loop is still reading; the session ID is a long and
            // is concatenated into the SQL text.
            ResultSet resultSet2 = Params.db_statement2.executeQuery(query2);
            // Sisters come out ordered by core ID, so their rows follow the main vehicle's row in
            // that order.
            while(resultSet2.next())
            {
              String sisterCoreID = resultSet2.getString(1);
              String sisterEditionID = resultSet2.getString(2);

              if (sisterCoreID!=null)
                sisterCoreID = sisterCoreID.trim();
              if (sisterEditionID!=null)
                sisterEditionID = sisterEditionID.trim();

              // As for the main vehicle, a sister is written only when its trimmed core ID is
              // exactly six digits, so "012345" passes while "12345" or "A12345" is skipped
              // without notice.
              if (sisterCoreID!=null && Pattern.matches("[0-9]{6}",sisterCoreID))
              {
                // Write details for sister vehicle
                if (format.getSelectedIndex()==format_UK)
                {
                  // A UK sister row keeps the main vehicle's make and model but leaves derivative,
                  // body style and doors empty, and puts the main vehicle's core and edition IDs
                  // in the tested columns, so the figures that follow are the main vehicle's.
                  fileWriter.println(
                    "\"" + sisterCoreID + "\"," +
                    "\"" + sisterEditionID + "\"," +
                    "\"" + vehicleMake + "\"," +
                    "\"" + vehicleModel + "\"," +
                    "\"" + "" + "\"," +
                    "\"" + "" + "\"," +
                    "\"" + "" + "\"," +
                    "\"" + "0" + "\"," +
                    "\"" + "0" + "\"," +
                    "\"" + coreID + "\"," +
                    "\"" + editionID + "\"," +
                    "\"" + decimalFormat1.format(averageMPG) + "\"," +
                    "\"" + decimalFormat1.format(road1UnEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road2UnEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road3UnEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road4UnEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road1CongEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road2CongEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road3CongEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road4CongEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road1UnSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road2UnSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road3UnSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road4UnSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road1CongSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road2CongSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road3CongSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road4CongSpMPGOff) + "\"," +
                    "\"" + decimalFormat0.format(averageCO2) + "\"," +
                    "\"" + decimalFormat0.format(road1UnEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road2UnEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road3UnEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road4UnEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road1CongEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road2CongEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road3CongEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road4CongEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road1UnSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road2UnSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road3UnSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road4UnSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road1CongSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road2CongSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road3CongSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road4CongSpCO2Off) + "\""
                  );
                }
                else if (format.getSelectedIndex()==format_US)
                {
                  // A US sister row is identical to the main vehicle's US row except for the first
                  // two IDs; this layout has no tested-ID columns pointing back to the main
                  // vehicle.
                  fileWriter.println(
                    "\"" + sisterCoreID + "\"," +
                    "\"" + sisterEditionID + "\"," +
                    "\"" + testDate.getText() + "\"," +
                    "\"" + vehicleMake + "\"," +
                    "\"" + vehicleModel + "\"," +
                    "\"" + vehicleModelYear + "\"," +
                    "\"" + engineSize + "\"," +
                    "\"" + vehicleDerivative + "\"," +
                    "\"" + drivenWheels + "\"," +
                    "\"" + power + "\"," +
                    "\"" + fuelType + "\"," +
                    "\"" + bodyStyle + "\"," +
                    "\"" + numDoors + "\"," +
                    "\"" + numGears + "\"," +
                    "\"" + transmission + "\"," +
                    "\"" + decimalFormat1.format(averageMPG) + "\"," +
                    "\"" + decimalFormat1.format(road1UnEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road2UnEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road3UnEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road4UnEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road1CongEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road2CongEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road3CongEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road4CongEcMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road1UnSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road2UnSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road3UnSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road4UnSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road1CongSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road2CongSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road3CongSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road4CongSpMPGOff) + "\"," +
                    "\"" + decimalFormat1.format(road1UnEcMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road2UnEcMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road3UnEcMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road4UnEcMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road1CongEcMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road2CongEcMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road3CongEcMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road4CongEcMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road1UnSpMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road2UnSpMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road3UnSpMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road4UnSpMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road1CongSpMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road2CongSpMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road3CongSpMPGOn) + "\"," +
                    "\"" + decimalFormat1.format(road4CongSpMPGOn) + "\"," +
                    "\"" + decimalFormat0.format(averageCO2) + "\"," +
                    "\"" + decimalFormat0.format(road1UnEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road2UnEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road3UnEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road4UnEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road1CongEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road2CongEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road3CongEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road4CongEcCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road1UnSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road2UnSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road3UnSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road4UnSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road1CongSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road2CongSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road3CongSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road4CongSpCO2Off) + "\"," +
                    "\"" + decimalFormat0.format(road1UnEcCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road2UnEcCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road3UnEcCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road4UnEcCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road1CongEcCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road2CongEcCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road3CongEcCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road4CongEcCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road1UnSpCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road2UnSpCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road3UnSpCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road4UnSpCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road1CongSpCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road2CongSpCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road3CongSpCO2On) + "\"," +
                    "\"" + decimalFormat0.format(road4CongSpCO2On) + "\""
                  );
                }
              }
            }

            // Closed for each session before the outer loop moves on to the next row.
            resultSet2.close();
          }
        }
        // Reached only when every row has been read; an SQLException skips this and the file close
        // below.
        resultSet.close();
      }
      catch(SQLException ex)
      {
        // Same wrapping as in init, so run shows database errors from either stage in one message
        // form.
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }

      // Close the file
      fileWriter.close();

      // Complete the task
      if (keepRunning)
        exportComplete();
    }
  }

  /**
   * Rounds the share of records exported to a whole percentage: 37 of 148 gives 0.25 × 100 = 25,
   * shown as "25%", with the label reading "37 records exported [out of 148]" in the default
   * locale's number format, so larger counts get grouping such as "1,234".
   */
  private void setProgress()
  {
    // Calculate the percentage complete
    Double progressPct = new Double(Math.round((double)recordCount/numberOfRecords*100.0));
    int progress = progressPct.intValue();

    // Display the progress and a text reflecting this in the progressbar and progress label
    progressBar.setValue(progress);
    progressBar.setString(progress + "%");
    NumberFormat numberFormat = NumberFormat.getInstance();
    progressLabel.setText("    " + numberFormat.format(recordCount) + " records exported [out of " + numberFormat.format(numberOfRecords) + "]");
  }

  /**
   * Called on completion to show the list of exported files
   */
  private void exportComplete()
  {
    // Hands the finished file to ExportedFileList; this runs on the worker thread at the end of
    // createFile, before run disposes the export dialog.
    new ExportedFileList(exportFile,true);
  }

  /**
   * Method called by the thread to display exceptions
   */
  public void threadException(final String exceptionMessage,final String exceptionTitle)
  {
    // Posts the message box to the event dispatch thread, so the calling worker returns at once;
    // the parameters are final so the anonymous Runnable can capture them.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(Params.frame,exceptionMessage,exceptionTitle,JOptionPane.ERROR_MESSAGE);
      }
    });
  }
}
