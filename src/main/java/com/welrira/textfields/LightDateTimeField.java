package com.welrira.textfields;

import java.util.Calendar;
import java.util.Date;

/**
 * A date and time held without being shown, read back in the date display format followed by
 * the time (hours, minutes, seconds) with the time delimiter.
 */
public class LightDateTimeField extends LightDateField
{
	private char timeDelimiter = ':';

	public void setDisplayFormat(byte displayFormat, char dateDelimiter, char timeDelimiter, byte dbFormat)
	{
		// The date settings are stored first by the base class.
		setDisplayFormat(displayFormat, dateDelimiter, dbFormat);
		this.timeDelimiter = timeDelimiter;
	}

	public void setDateTime(Date dateTime)
	{
		setDate(dateTime);
	}

	public void setDateTime(Calendar dateTime)
	{
		setDate(dateTime);
	}

	public Calendar getDateTime()
	{
		return getDate();
	}

	public String getText()
	{
		// Each delimiter is quoted so it is taken literally. With ':' this gives "HH':'mm':'ss", a
		// 24-hour time.
		return format(datePattern() + " HH" + "'" + timeDelimiter + "'mm'" + timeDelimiter + "'ss");
	}
}
