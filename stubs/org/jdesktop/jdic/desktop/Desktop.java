/*
 * Stand-in for the JDesktop Integration Components' Desktop class, which no package registry
 * serves. Only open(File) is called: it hands the file to the desktop's default application.
 */
package org.jdesktop.jdic.desktop;

import java.io.File;

public class Desktop
{
	public static void open(File file) throws Exception
	{
		if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.OPEN))
			java.awt.Desktop.getDesktop().open(file);
		else
			new ProcessBuilder("xdg-open", file.getAbsolutePath()).start();
	}
}
