/*
 * Single-line text field base that the amount, number and formatted fields extend.
 */
package com.welrira.textfields;

import javax.swing.JTextField;

public class TextField extends JTextField
{
	public TextField()
	{
		super();
	}

	public TextField(int columns)
	{
		super(columns);
	}
}
