/*
 * Shows a modal dialog in which the user picks a file, starts an ImportDatabase on it, and follows
 * its progress until it reports back. The constructor builds the widgets, resets the bar, then
 * shows the dialog. Because the dialog is modal, the constructor blocks until the dialog is
 * disposed. Pressing Start disables Start, enables Stop and hands this dialog to ImportDatabase,
 * which calls back through setProgress, setProgressLabel, processCompleted, processAborted or
 * importDatabaseException. Closing the window cancels any import that has been created.
 */
package com.welrira.truempg;

import com.welrira.textfields.TextField;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.ZipFileFilter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

class ImportDatabaseDialog
{
     private EscapeDialog importDialog ;
     private TextField importFilename = new TextField(30);
     private JButton getFilename = new JButton(Images.moreIcon) ;
     private JButton startImport ;
     private JButton cancelImport ;
     private JProgressBar progressBar ;
     private JLabel progressLabel ;
     /**
      * Stays null until Start passes its check, so every cancel path other than Stop tests it
      * first.
      */
     private ImportDatabase importDatabase = null ;

  ImportDatabaseDialog()
  {
    // The bar must exist before init sets it, and setVisible has to come last because it blocks
    // until dispose.
    createDialog() ;
    init() ;
    importDialog.setVisible(true) ;
  }

  private void createDialog()
  {
    importDialog = new EscapeDialog (Params.frame, "TrueMPG - Import Database", true);
    importDialog.addWindowListener(new WindowAdapter()
    {
      public void windowOpened(WindowEvent e)
           { importFilename.requestFocus() ;
           }
      // Cancel runs on both closing and closed because windowClosed also fires after the dispose
      // calls below, so a finished import may still receive cancel.
      public void windowClosing(WindowEvent e)
           { if(importDatabase != null) importDatabase.cancel() ;
           }
     public void windowClosed(WindowEvent e)
           { if(importDatabase != null) importDatabase.cancel() ;
           }
    });

    importDialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
    importDialog.getContentPane().add(setupPanel());

    importDialog.pack();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension dialogSize = importDialog.getSize();
    // For example, an 800-pixel screen with a 900-pixel dialog gives a height of 400 and a top
    // edge of 200. These values only place the dialog and do not resize it.
    if(dialogSize.height > screenSize.height)
         dialogSize.height = screenSize.height / 2;
    if(dialogSize.width > screenSize.width)
         dialogSize.width = screenSize.width;
    importDialog.setLocation((screenSize.width - dialogSize.width)/2, (screenSize.height - dialogSize.height)/2);
  }

  private JPanel setupPanel()
  {
    getFilename.setPreferredSize(new Dimension(25,22)) ;
    getFilename.setToolTipText("Select an import file") ;

    getFilename.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
           { chooseFilename() ;
           }
    });

    startImport = new JButton("Start");
    startImport.setPreferredSize(new Dimension(75,25)) ;
    startImport.setToolTipText("Import the database") ;
    // Alt+A fires Start and Alt+O fires Stop.
    startImport.setMnemonic('A') ;
    startImport.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
           { startProcess() ;
           }
    });

    cancelImport = new JButton("Stop");
    cancelImport.setPreferredSize(new Dimension(75,25)) ;
    cancelImport.setToolTipText("Cancel the database import") ;
    cancelImport.setMnemonic('O') ;
    // Stop stays disabled until startProcess has created importDatabase, so stopProcess never sees
    // it null.
    cancelImport.setEnabled(false) ;
    cancelImport.addActionListener(new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
           { stopProcess() ;
           }
    });

    // The arguments are horizontal orientation, minimum 0 and maximum 100, so setProgress feeds
    // percentages straight in.
    progressBar = new JProgressBar(0,0,100) ;
    progressBar.setPreferredSize(new Dimension(420,25)) ;
    progressBar.setStringPainted(true) ;

    progressLabel = new JLabel(" ") ;
    progressLabel.setFont(progressLabel.getFont().deriveFont(Font.PLAIN)) ;
    progressLabel.setForeground(Color.black) ;

    JPanel filePanel = new JPanel() ;
    filePanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,0));
    filePanel.add(new JLabel("Filename:"));
    filePanel.add(importFilename);
    filePanel.add(getFilename);

    JPanel progressPanel = new JPanel() ;
    progressPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
    progressPanel.add(progressBar) ;

    JPanel labelPanel = new JPanel();
    labelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
    labelPanel.add(progressLabel) ;

    Box panelBox = Box.createHorizontalBox() ;
    Box buttonBox = Box.createVerticalBox() ;
    Box detailBox = Box.createVerticalBox() ;
    Box fileBox = Box.createHorizontalBox() ;
    Box progressBox = Box.createHorizontalBox() ;
    Box labelBox = Box.createHorizontalBox() ;

    fileBox.add(filePanel) ;
    progressBox.add(progressPanel) ;
    labelBox.add(labelPanel) ;

    detailBox.add(Box.createVerticalStrut(10)) ;
    detailBox.add(fileBox) ;
    detailBox.add(Box.createVerticalStrut(10)) ;
    detailBox.add(progressBox) ;
    detailBox.add(Box.createVerticalStrut(10)) ;
    detailBox.add(labelBox) ;

    buttonBox.add(Box.createVerticalStrut(3)) ;
    buttonBox.add(startImport) ;
    buttonBox.add(Box.createVerticalStrut(12)) ;
    buttonBox.add(cancelImport) ;
    buttonBox.add(Box.createVerticalStrut(20)) ;

    panelBox.add(detailBox) ;
    panelBox.add(Box.createHorizontalStrut(10)) ;
    panelBox.add(buttonBox) ;

    JPanel detailPanel = new JPanel() ;
    detailPanel.add(panelBox) ;

    return detailPanel ;
  }

  private void chooseFilename()
  {
    JFileChooser fc = new JFileChooser();
    fc.setDialogTitle("Enter An Import File");
    fc.setApproveButtonMnemonic('O');
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fc.setMultiSelectionEnabled(false);
    fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
    fc.addChoosableFileFilter(new ZipFileFilter()) ;
    // Only an approved choice overwrites the field; cancelling leaves any typed name in place. The
    // zip filter is added as one option among the chooser's filters.
    if(fc.showDialog(importDialog, "Ok") == JFileChooser.APPROVE_OPTION)
      importFilename.setText(fc.getSelectedFile().getPath()) ;
  }

  private void init()
  {
    progressBar.setValue(0) ;
  }

  private void startProcess()
  {
    // Only an empty field is rejected; whitespace or a path to a missing file passes through to
    // ImportDatabase.
    if(importFilename.getText().equals(""))
    {
      JOptionPane.showMessageDialog(Params.frame, "Please enter an import filename", "TrueMPG - Import Database", JOptionPane.ERROR_MESSAGE);
      importFilename.requestFocus();
      return ;
    }

    File importFile = new File(importFilename.getText()) ;

    startImport.setEnabled(false) ;
    cancelImport.setEnabled(true) ;

    // The dialog passes itself so the import can call the public progress and result methods. Each
    // Start builds a new ImportDatabase and replaces the field.
    importDatabase = new ImportDatabase(this, importFile) ;
    importDatabase.start();
  }

  private void stopProcess()
  {
    importDatabase.cancel();
  }

  public void setProgressLabel(String text)
  {
    progressLabel.setText(text);
  }

  /**
   * Computes a rounded percentage of items done. For example, 37 of 150 gives 24.67, which rounds
   * to 25 and shows as "25%". A count of 0 of 0 gives NaN, which rounds to 0.
   */
  public void setProgress(Long itemCountParam, Long numberOfItemsParam)
  {
    long itemCount = itemCountParam.longValue() ;
    long numberOfItems = numberOfItemsParam.longValue() ;
    Double progressPct = new Double(Math.round((double) itemCount / (double) numberOfItems * 100)) ;
    int progress = progressPct.intValue();
    progressBar.setValue(progress);
    progressBar.setString(progress +"%") ;
  }

  public void processAborted()
  {
    // The message is only queued, so dispose runs first and the notice appears after the dialog
    // has closed.
    importDatabaseMessage("Process aborted", "TrueMPG - Import Database") ;
    importDialog.dispose();
  }

  public void processCompleted()
  {
    importDatabaseMessage("The database has been imported", "TrueMPG - Import Database") ;
    importDialog.dispose();
  }

  public void importDatabaseException(final String exceptionMessage, final String exceptionTitle)
  {
    // Showing the error and disposing both happen later on the event thread, so the error appears
    // while the dialog is still open and it closes once the user dismisses the message.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(Params.frame, exceptionMessage, exceptionTitle, JOptionPane.ERROR_MESSAGE);
        importDialog.dispose();
      }
    });
  }

  public void importDatabaseMessage(final String messageText, final String messageTitle)
  {
    // Queued on the event thread so it can be called from any thread; unlike the error path, it
    // does not close the dialog itself.
    EventQueue.invokeLater(new Runnable()
    {
      public void run()
      {
        JOptionPane.showMessageDialog(Params.frame, messageText, messageTitle, JOptionPane.INFORMATION_MESSAGE);
      }
    });
  }
}
