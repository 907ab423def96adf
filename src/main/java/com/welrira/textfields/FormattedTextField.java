package com.welrira.textfields;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field whose typed text is put in a format style: style 0 keeps it in upper case, as
 * registration marks are written; any other style keeps it as typed.
 */
public class FormattedTextField extends TextField
{
	/**
	 * Starts at -1, so text stays as typed until setFormatStyle(0).
	 */
	private byte formatStyle = -1;

	public FormattedTextField(int columns)
	{
		super(columns);
		((AbstractDocument)getDocument()).setDocumentFilter(new DocumentFilter()
		{
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException
			{
				super.insertString(fb, offset, format(text), attr);
			}

			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
			{
				super.replace(fb, offset, length, format(text), attrs);
			}
		});
	}

	private String format(String text)
	{
		// Null text passes unchanged. Changing the style does not alter text already in the field.
		return text != null && formatStyle == 0 ? text.toUpperCase() : text;
	}

	public void setFormatStyle(byte formatStyle)
	{
		this.formatStyle = formatStyle;
	}
}
