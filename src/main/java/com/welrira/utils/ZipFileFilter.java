/*
 * File chooser filter that keeps folders, for browsing, and files ending in .zip in any letter
 * case.
 */
package com.welrira.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ZipFileFilter extends FileFilter
{
	public boolean accept(File file)
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".zip");
	}

	public String getDescription()
	{
		return "Zip files (*.zip)";
	}
}
