package com.welrira.textfields;

/**
 * A whole number held without being shown; an empty text is 0.
 */
public class LightNumberField
{
	private int number = 0;

	public void setNumber(int number)
	{
		this.number = number;
	}

	public void setNumber(String number)
	{
		// Text that is not a whole number throws NumberFormatException and leaves the number
		// unchanged.
		this.number = NumberField.parseNumber(number);
	}

	public int getNumber()
	{
		return number;
	}

	public String getText()
	{
		return String.valueOf(number);
	}
}
