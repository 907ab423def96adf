/*
 * Multi-line text area that wraps long lines at word boundaries.
 */
package com.welrira.textfields;

import javax.swing.JTextArea;

public class TextArea extends JTextArea
{
	public TextArea(int rows, int columns)
	{
		super(rows, columns);
		setLineWrap(true);
		setWrapStyleWord(true);
	}
}
