/*
 * Shows a progress dialog while a background thread reads one test session's result rows from the
 * database, writes them as formatted text into a new Excel workbook in a temporary file, and then
 * opens that file with the desktop's associated application. The constructor builds and shows the
 * dialog, and the dialog's windowOpened event starts WriteFileThread. The thread first counts the
 * rows in init, then writes them in createFile, sharing numberOfRecords and recordCount with
 * setProgress to drive the bar and label. Closing the dialog calls cancel, which stops the row
 * loop and stops the finished file from being opened; thread errors are reported through
 * threadException.
 */
package com.welrira.truempg;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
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
import javax.swing.JFrame;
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

public class ExportTestSessionResultsToExcel
  {
  /**
   * Owner of the dialog and of error messages shown after the dialog has been disposed.
   */
  private JFrame parentFrame;
  private long testSessionID;
  /**
   * Total row count set by init before any row is written; it is the divisor in setProgress and is
   * never zero by then, because init throws on zero.
   */
  private int numberOfRecords=0;
  /**
   * Rows written so far, incremented once per row by the write loop.
   */
  private int recordCount=0;
  private EscapeDialog dialog;
  private JProgressBar progressBar;
  private JLabel         progressLabel;
  /**
   * Set by createFile and read by exportComplete to open the finished workbook.
   */
  private File exportFile=null;
  /**
   * Stays null until the dialog opens, so both close handlers check it before cancelling.
   */
  private WriteFileThread writeFileThread=null;

  /**
   * Everything happens from here: the dialog is built and shown, and its open event starts the
   * export thread.
   */
  public ExportTestSessionResultsToExcel( JFrame parentFrame,
                                          long testSessionID
                                        )
    {
    this.parentFrame        =parentFrame;
    this.testSessionID      =testSessionID;

    createDialog();
    }

  private void createDialog()
    {
    dialog=new EscapeDialog(parentFrame,
                            "Export Results To Excel",
                            true
                           );
    // Ties the export to the dialog's life: opening starts the thread, and closing or disposing
    // asks it to stop.
    dialog.addWindowListener(new WindowAdapter()
      {
      public void windowOpened(WindowEvent e)
        {
        try
          {
          startExport();
          }
        catch (Exception ex)
          {
          JOptionPane.showMessageDialog(dialog,ex.getMessage(),"Error",
                                        JOptionPane.ERROR_MESSAGE
                                       );
          }
        }
      // Closing the dialog only sets the thread's stop flag; rows already written stay in the
      // workbook, which is still saved but not opened.
      public void windowClosing(WindowEvent e)
        {
        if ( writeFileThread != null )
          { writeFileThread.cancel(); }
        }
      public void windowClosed(WindowEvent e)
        {
        if ( writeFileThread != null )
          { writeFileThread.cancel(); }
        }
      });
    // Horizontal bar with range 0 to 100, so setProgress can pass a whole percentage straight in.
    progressBar=new JProgressBar(0,0,100);
    progressBar.setPreferredSize(new Dimension(450,25));
    progressBar.setStringPainted(true);
    // A single space rather than empty text keeps the label's height when pack sizes the dialog.
    progressLabel=new JLabel(" ");
    progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN));
    progressLabel.setForeground(Color.black);

    JPanel progressPanel=new JPanel();
    progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
    progressPanel.add(progressBar);
    JPanel labelPanel=new JPanel();
    labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
    labelPanel.add(progressLabel);

    Box detailBox    =Box.createVerticalBox();
    Box progressBox  =Box.createHorizontalBox();
    Box labelBox     =Box.createHorizontalBox();

    progressBox.add(progressPanel);
    labelBox.add(labelPanel);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(progressBox);
    detailBox.add(Box.createVerticalStrut(10));
    detailBox.add(labelBox);
    detailBox.setBorder(new EmptyBorder(5,5,0,5));
    
    dialog.getContentPane().add(detailBox,BorderLayout.CENTER);

    dialog.pack();

    // Centres the dialog on screen; the clamped size is used only for this position and is never
    // applied to the dialog. For example, a 470 by 120 dialog on a 1920 by 1080 screen is placed
    // at (725, 480).
    Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize=dialog.getSize();

    if (dialogSize.height > screenSize.height)   {dialogSize.height=screenSize.height/2;}
    if (dialogSize.width > screenSize.width)     {dialogSize.width=screenSize.width;}

    dialog.setLocation((screenSize.width-dialogSize.width)/2,
                       (screenSize.height-dialogSize.height)/2
                      );

    dialog.setVisible(true);
    }

  private void startExport() throws Exception
    {
    // The export runs off the event thread so the dialog can repaint the progress while rows are
    // read and written.
    writeFileThread = new WriteFileThread();
    writeFileThread.start();
    return;
    }

  /**
   * Converts the row counters into a rounded percentage. For example, 37 of 120 rows gives 0.3083
   * × 100 = 30.83, which rounds to 31 and shows "31%".
   */
  private void setProgress()
    {
    Double progressPct=new Double(Math.round((((double)recordCount/(double)numberOfRecords)*100)));
    int progress=progressPct.intValue();

    progressBar.setValue(progress);
    progressBar.setString(progress+"%");
    // Uses the default locale's grouping, so 1234 records may read as "1,234".
    NumberFormat numberFormat=NumberFormat.getInstance();
    progressLabel.setText("    "+numberFormat.format(recordCount)+
                          " records exported [out of "+numberFormat.format(numberOfRecords)+"]");
    }

  private void exportComplete()
    {
    try
      {
      Desktop.open(exportFile);
      }
    catch(Exception ex)
      {
      JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),"Error",
                                    JOptionPane.ERROR_MESSAGE
                                   );
      }
    }

  /**
   * Called from the worker thread, so the message box is queued onto the event dispatch thread
   * instead of being shown directly.
   */
  public void threadException(final String exceptionMessage, final String exceptionTitle)
    {
    EventQueue.invokeLater(new Runnable()
      {
      public void run()
        {
        JOptionPane.showMessageDialog(parentFrame,exceptionMessage,exceptionTitle,
                                      JOptionPane.ERROR_MESSAGE
                                     );
        }
      });
    }

  /**
   * Does the database reads and workbook writing; init must run before createFile so that the row
   * total is known and an empty session is rejected before any file is made.
   */
  class WriteFileThread extends Thread
    {
    /**
     * Set false by cancel from the dialog's close handlers and checked once per row in createFile.
     */
    private boolean        keepRunning=true;
    private HSSFWorkbook   workBook=null;
    private HSSFSheet      workSheet=null;
    private HSSFRow        row=null;
    private HSSFFont       titleFont=null;
    private HSSFFont       headingFont=null;
    private HSSFFont       normalFont=null;
    private HSSFCellStyle  titleStyle=null;
    private HSSFCellStyle  headingStyle=null;
    private HSSFCellStyle  wrapStyle=null;
    private HSSFCellStyle  normalRightStyle=null;

    /**
     * On success the dialog is disposed here; on any exception the message is shown and dispose is
     * not reached.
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
        threadException(ex.getMessage(),"Error");
        }
      }

    public void cancel()
      {
      keepRunning=false;
      }

    /**
     * Each call creates a new cell in the given row, so calling it twice for one column replaces
     * the cell; values are always stored as text, never as numbers.
     */
    private HSSFCell setCell(HSSFRow row,
                             int     column,
                             HSSFCellStyle style,
                             String  value
                            )
      {
      HSSFCell cell=row.createCell(column);
      cell.setCellValue(new HSSFRichTextString(value));
      cell.setCellStyle(style);
      return cell;
      }

    /**
     * Reads the three font fields, so createFile must create the fonts before calling this. All
     * four styles draw a thin border on every side.
     */
    private void setCellStyles()
      {
      titleStyle    =workBook.createCellStyle();
      titleStyle.setFont(titleFont);
      titleStyle.setWrapText(true);
      titleStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      titleStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      titleStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      titleStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

      headingStyle  =workBook.createCellStyle();
      headingStyle.setFont(headingFont);
      headingStyle.setWrapText(true);
      headingStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      headingStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      headingStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      headingStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      headingStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);

      wrapStyle     =workBook.createCellStyle();
      wrapStyle.setFont(normalFont);
      wrapStyle.setWrapText(true);
      wrapStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      wrapStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      wrapStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      wrapStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

      normalRightStyle=workBook.createCellStyle();
      normalRightStyle.setFont(normalFont);
      normalRightStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
      normalRightStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
      normalRightStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
      normalRightStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);
      normalRightStyle.setAlignment(HSSFCellStyle.ALIGN_RIGHT);
      }

    /**
     * Counts the session's rows so the progress bar has a total; an SQLException is rethrown with
     * its SQL state and vendor error code added to the message.
     */
    private void init() throws Exception
      {
      String query;
      ResultSet resultSet;

      query=" select count(*)"+
            " from   tblTestSessionResults"+
            " where  TestSessionID = "+testSessionID;
      try
        {
        resultSet=Params.db_statement.executeQuery(query);
        if (resultSet.next())
          {numberOfRecords=resultSet.getInt(1);}
        resultSet.close();
        }
      catch(SQLException ex)
        {throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());}
      // Stops the export before a temporary file is created when the session has no rows, or when
      // the count query returns no row at all.
      if ( numberOfRecords == 0 )
        { throw new Exception("No records found"); }
      }

    private void createFile() throws Exception
      {
      int rowId=0;

      // The file is registered in Params.tempFiles immediately, so it is recorded even if writing
      // later fails.
      exportFile = File.createTempFile("TrueMPG",".xls");
      Params.tempFiles.addElement(exportFile);

      workBook = new HSSFWorkbook();
      workSheet = workBook.createSheet();
      titleFont=workBook.createFont();
      titleFont.setFontName("Tahoma");
      titleFont.setFontHeightInPoints((short)10);
      titleFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
      headingFont=workBook.createFont();
      headingFont.setFontName("Tahoma");
      headingFont.setFontHeightInPoints((short)8);
      headingFont.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);
      normalFont=workBook.createFont();
      normalFont.setFontName("Tahoma");
      normalFont.setFontHeightInPoints((short)8);

      setCellStyles();

      // The title is merged across columns 0 to 3; the three blank cells get the same style so the
      // border is drawn over the whole merged area.
      row     =workSheet.createRow(rowId);
      workSheet.addMergedRegion(new Region(rowId,(short)0,rowId,(short)3));
      setCell(row,0,titleStyle,"Test Session Results");
      setCell(row,1,titleStyle,"");
      setCell(row,2,titleStyle,"");
      setCell(row,3,titleStyle,"");
      rowId++;
      // The second increment leaves row 1 blank, so headings go on row 2 and data starts on row 3.
      rowId++;

      // These field objects are reused for every row: each value is set and then read back as text
      // formatted by its field.
      LightNumberField   seconds            =new LightNumberField();
      LightAmountField   miles              =new LightAmountField();
      LightAmountField   mph                =new LightAmountField();
      LightAmountField   fuelConsumed       =new LightAmountField();
      LightAmountField   mpg                =new LightAmountField();
      LightAmountField   co2                =new LightAmountField();
      LightNumberField   markerStart        =new LightNumberField();
      LightNumberField   markerEnd          =new LightNumberField();

      // One decimal place for speeds, MPG, CO2 and charge, three for miles and fuel. For example,
      // 12.3456 miles becomes "12.346".
      AmountFieldFormat  oneDPFormat        = new AmountFieldFormat("###,##0.0",'.',',','-',true,"",false,false);
      AmountFieldFormat  threeDPFormat      = new AmountFieldFormat("###,##0.000",'.',',','-',true,"",false,false);

      miles.setAmountFormat(threeDPFormat);
      mph.setAmountFormat(oneDPFormat);
      fuelConsumed.setAmountFormat(threeDPFormat);
      mpg.setAmountFormat(oneDPFormat);
      co2.setAmountFormat(oneDPFormat);

      LightAmountField   startCharge        =new LightAmountField();
      LightAmountField   endCharge          =new LightAmountField();

      startCharge.setAmountFormat(oneDPFormat);
      endCharge.setAmountFormat(oneDPFormat);

      row     =workSheet.createRow(rowId);

      // The eleven headings must stay in the same order as the select list and the cells written
      // in the loop.
      setCell(row,0,headingStyle,"Type");
      setCell(row,1,headingStyle,"Seconds");
      setCell(row,2,headingStyle,"Miles");
      setCell(row,3,headingStyle,"MPH");
      setCell(row,4,headingStyle,"Fuel Consumed (US gallons)");
      setCell(row,5,headingStyle,"MPG");
      setCell(row,6,headingStyle,"CO2 (g/mile)");
      setCell(row,7,headingStyle,"Marker Start");
      setCell(row,8,headingStyle,"Marker End");
      setCell(row,9,headingStyle,"Start Charge %");
      setCell(row,10,headingStyle,"End Charge %");

      rowId++;

      String      query;
      ResultSet   resultSet;

      // Rows are grouped by result type and kept in insertion order within each type.
      query=" select Type,"+
            "        Seconds,"+
            "        Miles,"+
            "        MPH,"+
            "        FuelConsumed,"+
            "        MPG,"+
            "        CO2,"+
            "        MarkerStart,"+
            "        MarkerEnd,"+
            "        StartCharge,"+
            "        EndCharge"+
            " from   tblTestSessionResults"+
            " where  TestSessionID = "+testSessionID+
            " order by Type,ID";

      try
        {
        resultSet=Params.db_statement.executeQuery(query);
        while (resultSet.next())
          {
          int    type              =  resultSet.getInt(1);
          seconds.setNumber(resultSet.getInt(2));
          miles.setAmount(resultSet.getFloat(3));
          mph.setAmount(resultSet.getFloat(4));
          fuelConsumed.setAmount(resultSet.getFloat(5));
          mpg.setAmount(resultSet.getFloat(6));
          co2.setAmount(resultSet.getFloat(7));
          markerStart.setNumber(resultSet.getInt(8));
          markerEnd.setNumber(resultSet.getInt(9));
          startCharge.setAmount(resultSet.getFloat(10));
          endCharge.setAmount(resultSet.getFloat(11));

          row     =workSheet.createRow(rowId);
          // The stored type is used directly as an index into TestSessionResults.types, so every
          // type value must be a valid index there.
          setCell(row,0,wrapStyle,TestSessionResults.types[type]);
          setCell(row,1,normalRightStyle,seconds.getText());
          setCell(row,2,normalRightStyle,miles.getText());
          setCell(row,3,normalRightStyle,mph.getText());
          setCell(row,4,normalRightStyle,fuelConsumed.getText());
          setCell(row,5,normalRightStyle,mpg.getText());
          setCell(row,6,normalRightStyle,co2.getText());
          setCell(row,7,normalRightStyle,markerStart.getText());
          setCell(row,8,normalRightStyle,markerEnd.getText());
          setCell(row,9,normalRightStyle,startCharge.getText());
          setCell(row,10,normalRightStyle,endCharge.getText());

          rowId++;

          // The row is written before this check, so a cancelled run keeps that last row but does
          // not count it.
          if (!keepRunning)
            { break; }
          recordCount++;
          setProgress();
          // Sleeps for a single nanosecond on top of zero milliseconds, which briefly gives other
          // threads a chance to run between rows.
          sleep(0,1);
          }
        resultSet.close();
        }
      catch(SQLException ex)
        {throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+ex.getErrorCode());}

      // Widths are in 1/256ths of a character, so 256 × 15 gives a column about 15 characters
      // wide.
      workSheet.setColumnWidth(0,256 * 15);
      workSheet.setColumnWidth(1,256 * 10);
      workSheet.setColumnWidth(2,256 * 10);
      workSheet.setColumnWidth(3,256 * 10);
      workSheet.setColumnWidth(4,256 * 15);
      workSheet.setColumnWidth(5,256 * 10);
      workSheet.setColumnWidth(6,256 * 10);
      workSheet.setColumnWidth(7,256 * 12);
      workSheet.setColumnWidth(8,256 * 10);
      workSheet.setColumnWidth(9,256 * 14);
      workSheet.setColumnWidth(10,256 * 14);

      int currentYear=Params.getCurrentDate().get(Calendar.YEAR);

      HSSFFooter footer;
      footer = workSheet.getFooter();
      footer.font("Tahoma","Bold");
      footer = workSheet.getFooter();
      footer.fontSize((short)10);
      workSheet.getFooter().setLeft( "Copyright Sample Test Labs "+currentYear);
      // page() and numPages() insert field codes that the spreadsheet application fills in when
      // printing, so the text reads, for example, "Page 2 of 5".
      workSheet.getFooter().setRight( "Page " + workSheet.getFooter().page() + " of " + workSheet.getFooter().numPages() );
      workSheet.setDisplayGridlines(false);
      workSheet.setAutobreaks(true);
      workSheet.setFitToPage(false);
      workSheet.getPrintSetup().setLandscape(false);
      workSheet.getPrintSetup().setPaperSize(HSSFPrintSetup.A4_PAPERSIZE);

      // The workbook is saved whether or not the run was cancelled; only the step that opens it
      // depends on the flag.
      FileOutputStream   fileOut=new FileOutputStream(exportFile.getPath());
      workBook.write(fileOut);
      fileOut.close();
      if ( keepRunning )
        { exportComplete(); }
      }
    }
  }
