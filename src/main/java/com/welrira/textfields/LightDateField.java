package com.welrira.textfields;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date held without being shown: read back in the display format chosen with setDisplayFormat,
 * or as a date literal of the database type (the database date format: 1 MS Access, 3 SQL Server,
 * 4 MySQL, 5 Derby, 6 PostgreSQL).
 */
public class LightDateField
{
	/**
	 * The display formats by number; '/' stands for the date delimiter.
	 */
	public static final String[] displayFormats = {"dd/MM/yy", "MM/dd/yy", "yy/MM/dd", "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd"};

	/**
	 * Null means no date; getText then gives "".
	 */
	protected Calendar date = null;
	/**
	 * 3 is "dd/MM/yyyy" in displayFormats.
	 */
	protected byte displayFormat = 3;
	protected char dateDelimiter = '-';
	protected byte dbFormat = 0;

	public void setDisplayFormat(byte displayFormat, char dateDelimiter, byte dbFormat)
	{
		this.displayFormat = displayFormat;
		this.dateDelimiter = dateDelimiter;
		this.dbFormat = dbFormat;
	}

	public void setDate(Date date)
	{
		if (date == null)
			this.date = null;
		else
		{
			// The time is copied into a Calendar of its own, so later changes to the caller's Date
			// do not reach it.
			this.date = Calendar.getInstance();
			this.date.setTime(date);
		}
	}

	public void setDate(Calendar date)
	{
		setDate(date == null ? null : date.getTime());
	}

	public Calendar getDate()
	{
		return date;
	}

	protected String datePattern()
	{
		// A format number outside the array falls back to 3.
		int format = displayFormat >= 0 && displayFormat < displayFormats.length ? displayFormat : 3;
		// For example, format 5 with '-' gives "yyyy-MM-dd".
		return displayFormats[format].replace('/', dateDelimiter);
	}

	protected String format(String pattern)
	{
		return date == null ? "" : new SimpleDateFormat(pattern).format(date.getTime());
	}

	public String getText()
	{
		return format(datePattern());
	}

	/**
	 * The date as a literal for the configured database type, or null when no date is set.
	 */
	public String getDBDate()
	{
		if (date == null)
			return "null";
		switch (dbFormat)
		{
			// In SimpleDateFormat, '' is a literal single quote. So case 3 gives yyyyMMdd in
			// single quotes, and case 5 gives DATE('yyyy-MM-dd').
			case 1: return format("#MM/dd/yyyy#");
			case 3: return format("''yyyyMMdd''");
			case 5: return format("'DATE('''yyyy-MM-dd''')'");
			case 6: return format("'DATE '''yyyy-MM-dd''");
			// Every other type, 4 and 0 among them, gets yyyy-MM-dd in single quotes.
			default: return format("''yyyy-MM-dd''");
		}
	}

	public String getDBQueryDate()
	{
		return getDBDate();
	}
}
