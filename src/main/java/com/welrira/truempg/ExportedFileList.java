package com.welrira.truempg;

import java.io.File;

import javax.swing.JOptionPane;

/**
 * Shown at the end of an export: the file that was written, and its size.
 */
public class ExportedFileList
{
	/**
	 * Shows a modal box at once. The size is the file's length now, and 0 if the file does not
	 * exist.
	 */
	public ExportedFileList(File exportedFile, boolean showSize)
	{
		JOptionPane.showMessageDialog(Params.frame, "The data was exported to:\n" + exportedFile.getAbsolutePath() +
			(showSize ? " (" + exportedFile.length() + " bytes)" : ""), "Exported Files", JOptionPane.INFORMATION_MESSAGE);
	}
}
