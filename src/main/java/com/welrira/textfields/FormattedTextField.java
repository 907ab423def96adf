package com.welrira.textfields;

/**
 * A text field whose text is kept in upper case, as registration marks are written.
 */
public class FormattedTextField extends TextField
{
	public FormattedTextField(int columns)
	{
		super(columns);
		((javax.swing.text.AbstractDocument)getDocument()).setDocumentFilter(new javax.swing.text.DocumentFilter()
		{
			public void insertString(FilterBypass fb, int offset, String text, javax.swing.text.AttributeSet attr) throws javax.swing.text.BadLocationException
			{
				super.insertString(fb, offset, text == null ? null : text.toUpperCase(), attr);
			}

			public void replace(FilterBypass fb, int offset, int length, String text, javax.swing.text.AttributeSet attrs) throws javax.swing.text.BadLocationException
			{
				super.replace(fb, offset, length, text == null ? null : text.toUpperCase(), attrs);
			}
		});
	}
}
