package com.welrira.truempg;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The About box: the product, the program's version and the database version it works with.
 */
public class About
{
	/**
	 * Shows a modal box as soon as it is built and returns when the user closes it.
	 */
	public About(JFrame owner)
	{
		JOptionPane.showMessageDialog(owner,
			Params.productName + "\n" +
			"Version " + Params.codeVersion + "\n" +
			"Database version " + Params.databaseVersion + "\n" +
			Params.companyName,
			"About " + Params.productName, JOptionPane.INFORMATION_MESSAGE);
	}
}
