/*
 * Builds a modal progress dialog and, through the no-argument constructor, asks for confirmation
 * before starting the clear down job on its own thread. The protected constructor lays out the
 * bar, label and Stop button. ExportDatabaseDialog shares that constructor and adds its own
 * controls and job. The Stop button and closing the window both go through stopProcess, which a
 * subclass overrides to reach its own job. The job thread calls the reporting methods, which hand
 * every widget change to the event thread and end in finish.
 */
package com.welrira.truempg;

import com.welrira.utils.EscapeDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EmptyBorder;

/**
 * Clear down database: after the user confirms, runs a DeleteDatabase job with a progress bar and
 * a Stop button. The job reports back through setProgressLabel, setProgress, processAborted,
 * processCompleted and deleteDatabaseException. ExportDatabaseDialog shows its own job in the
 * same way.
 */
class DeleteDatabaseDialog
{
	/**
	 * Protected so ExportDatabaseDialog can add its file panel, reuse the title in its messages
	 * and enable Stop.
	 */
	protected EscapeDialog dialog;
	protected String title;
	protected JPanel detailPanel = new JPanel(new BorderLayout(5, 10));
	protected JButton stop = new JButton("Stop");
	private JProgressBar progressBar = new JProgressBar(0, 100);
	private JLabel progressLabel = new JLabel(" ");
	/**
	 * Stays null until the user confirms, so stopProcess does nothing before then.
	 */
	private DeleteDatabase deleteDatabase = null;

	DeleteDatabaseDialog()
	{
		this("TrueMPG - Clear Down Database");
		// Answering No, or closing the question, returns with the dialog built but never shown and
		// no job created.
		if (JOptionPane.showConfirmDialog(Params.frame, "Delete all the data in the database?", title, JOptionPane.YES_NO_OPTION,
										  JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
			return;
		deleteDatabase = new DeleteDatabase(this);
		stop.setEnabled(true);
		// The job starts before the modal setVisible, which blocks here until finish disposes the
		// dialog.
		deleteDatabase.start();
		dialog.setVisible(true);
	}

	protected DeleteDatabaseDialog(String title)
	{
		this.title = title;
		dialog = new EscapeDialog(Params.frame, title, true);
		// Closing the window while the job runs stops it.
		dialog.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				stopProcess();
			}
		});
		stop.setEnabled(false);
		stop.addActionListener(e -> stopProcess());
		progressBar.setPreferredSize(new Dimension(420, 25));
		progressBar.setStringPainted(true);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(stop);
		detailPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		detailPanel.add(progressBar, BorderLayout.CENTER);
		detailPanel.add(progressLabel, BorderLayout.SOUTH);
		dialog.getContentPane().add(detailPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(Params.frame);
	}

	protected void stopProcess()
	{
		if (deleteDatabase != null)
			deleteDatabase.cancel();
	}

	public void setProgressLabel(String text)
	{
		EventQueue.invokeLater(() -> progressLabel.setText(text));
	}

	public void setProgress(Long itemCount, Long numberOfItems)
	{
		// The rounded percentage is worked out on the calling thread: 3 of 8 items gives 37.5,
		// shown as 38%. A count of zero items gives NaN, which Math.round turns into 0.
		int progress = (int)Math.round((double)itemCount / numberOfItems * 100);
		EventQueue.invokeLater(() -> {
			progressBar.setValue(progress);
			progressBar.setString(progress + "%");
		});
	}

	public void processAborted()
	{
		finish("Process aborted", JOptionPane.INFORMATION_MESSAGE);
	}

	public void processCompleted()
	{
		finish("The process has completed", JOptionPane.INFORMATION_MESSAGE);
	}

	public void deleteDatabaseException(String exceptionMessage, String exceptionTitle)
	{
		finish(exceptionMessage, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Closes the dialog, then shows the message; the job may call this from its own thread.
	 */
	protected void finish(String message, int messageType)
	{
		// Dispose comes first so the progress dialog is gone before the message box appears over
		// the frame.
		EventQueue.invokeLater(() -> {
			dialog.dispose();
			JOptionPane.showMessageDialog(Params.frame, message, title, messageType);
		});
	}
}
