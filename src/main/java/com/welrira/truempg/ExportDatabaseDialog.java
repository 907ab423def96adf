/*
 * Reuses the base dialog's layout without its confirmation and adds a file row above the progress
 * bar. The Start button creates the export job, and stopProcess is overridden to cancel that job.
 * The job reports through the inherited methods; only the completion message differs.
 */
package com.welrira.truempg;

import com.welrira.textfields.TextField;
import com.welrira.utils.ZipFileFilter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Export database: the user names a zip file and starts an ExportDatabase job, which writes every
 * table into it and reports back as the clear down job does.
 */
class ExportDatabaseDialog extends DeleteDatabaseDialog
{
	private TextField exportFilename = new TextField(30);
	private JButton start = new JButton("Start");
	private ExportDatabase exportDatabase = null;

	ExportDatabaseDialog()
	{
		// The protected base constructor builds the dialog and leaves Stop disabled; no clear down
		// job is ever made.
		super("TrueMPG - Export Database");
		JButton getFilename = new JButton(Images.moreIcon);
		getFilename.setPreferredSize(new Dimension(25, 22));
		getFilename.setToolTipText("Select an export file");
		getFilename.addActionListener(e -> chooseFilename());
		start.addActionListener(e -> startProcess());
		JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		filePanel.add(new JLabel("Filename:"));
		filePanel.add(exportFilename);
		filePanel.add(getFilename);
		filePanel.add(start);
		detailPanel.add(filePanel, BorderLayout.NORTH);
		// Packed again because the file row was added after the base constructor packed. The modal
		// setVisible then blocks until the dialog is disposed.
		dialog.pack();
		dialog.setVisible(true);
	}

	private void chooseFilename()
	{
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Enter An Export File");
		fc.setCurrentDirectory(new File(System.getProperty("user.dir")));
		fc.addChoosableFileFilter(new ZipFileFilter());
		if (fc.showDialog(dialog, "Ok") == JFileChooser.APPROVE_OPTION)
			exportFilename.setText(fc.getSelectedFile().getPath());
	}

	private void startProcess()
	{
		if (exportFilename.getText().equals(""))
		{
			JOptionPane.showMessageDialog(Params.frame, "Please enter an export filename", title, JOptionPane.ERROR_MESSAGE);
			exportFilename.requestFocus();
			return;
		}
		String filename = exportFilename.getText();
		// Adds the extension when it is missing: backup becomes backup.zip, while Backup.ZIP is
		// kept as typed.
		if (!filename.toLowerCase().endsWith(".zip"))
			filename = filename + ".zip";
		// Start is turned off so each dialog runs one export job.
		start.setEnabled(false);
		stop.setEnabled(true);
		exportDatabase = new ExportDatabase(this, new File(filename));
		exportDatabase.start();
	}

	protected void stopProcess()
	{
		if (exportDatabase != null)
			exportDatabase.cancel();
	}

	public void processCompleted()
	{
		finish("The database has been exported", JOptionPane.INFORMATION_MESSAGE);
	}
}
