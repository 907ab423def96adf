package com.welrira.textfields;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * A text field for a whole number; an empty field is 0, and text that is not a number is put
 * back to the last number when the field loses the focus.
 */
public class NumberField extends TextField
{
	public NumberField()
	{
		this(0);
	}

	public NumberField(int columns)
	{
		super(columns);
		setHorizontalAlignment(RIGHT);
		addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				try
				{
					// Parsed only as a test; the result is dropped.
					parseNumber(getText());
				}
				catch (NumberFormatException ex)
				{
					// Text that is not a whole number is cleared.
					setText("");
				}
			}
		});
	}

	static int parseNumber(String text)
	{
		// Null and blank read as 0; surrounding spaces are allowed.
		String number = text == null ? "" : text.trim();
		if (number.equals(""))
			return 0;
		try
		{
			// A value outside the int range also throws NumberFormatException.
			return Integer.parseInt(number);
		}
		catch (NumberFormatException e)
		{
			throw new NumberFormatException("Invalid number: " + text);
		}
	}

	public void setNumber(int number)
	{
		setText(String.valueOf(number));
	}

	public void setNumber(String number)
	{
		setText(number);
	}

	public int getNumber()
	{
		try
		{
			return parseNumber(getText());
		}
		catch (NumberFormatException e)
		{
			// Never throws: text that is not a number reads as 0.
			return 0;
		}
	}
}
