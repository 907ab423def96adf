/*
 * Holds the program's icons in static fields that stay null until loadImages fills them.
 * loadImages must therefore run before any screen reads one, such as ExportDatabaseDialog reading
 * moreIcon.
 */
package com.welrira.truempg;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * The program's icons and images, loaded by loadImages() from the image resources beside this
 * class. The shipped images are blank placeholders of the right sizes.
 */
public class Images
{
	public static ImageIcon addIcon, backIcon, chartIcon, clearFilterIcon, clearIcon, closeIcon, copyIcon, cutIcon,
		databaseIcon, deleteIcon, downIcon, emailIcon, excelIcon, findIcon, forwardIcon,
		helpContentsIcon, moreIcon, pasteIcon, previewIcon, printIcon, saveIcon, screenHelpIcon,
		smallAboutIcon, upIcon, titleIcon, companyLogoIcon;
	public static Image iconImage;

	private static ImageIcon load(String name)
	{
		// The path is relative to this class's package, so add resolves to images/add.png beside
		// the class.
		return new ImageIcon(Images.class.getResource("images/" + name + ".png"));
	}

	public static void loadImages()
	{
		addIcon = load("add");
		backIcon = load("back");
		chartIcon = load("chart");
		clearFilterIcon = load("clearFilter");
		clearIcon = load("clear");
		closeIcon = load("close");
		copyIcon = load("copy");
		cutIcon = load("cut");
		databaseIcon = load("database");
		deleteIcon = load("delete");
		downIcon = load("down");
		emailIcon = load("email");
		excelIcon = load("excel");
		findIcon = load("find");
		forwardIcon = load("forward");
		helpContentsIcon = load("helpContents");
		moreIcon = load("more");
		pasteIcon = load("paste");
		previewIcon = load("preview");
		printIcon = load("print");
		saveIcon = load("save");
		screenHelpIcon = load("screenHelp");
		smallAboutIcon = load("smallAbout");
		upIcon = load("up");
		titleIcon = load("title");
		companyLogoIcon = load("companyLogo");
		// The window icon image is taken from the application icon rather than kept as an
		// ImageIcon.
		iconImage = load("application").getImage();
	}
}
