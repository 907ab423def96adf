package com.welrira.utils;

public class StringManager
{
	/**
	 * Doubles each single quote, for text that the caller puts between single quotes in SQL. For
	 * example O'Neil gives O''Neil.
	 */
	public static String SQLStringFormat(String text)
	{
		// Null gives an empty string, not null.
		return text == null ? "" : text.replace("'", "''");
	}

	public static String removeSpaces(String text)
	{
		// Removes only the space character; tabs and other white space stay.
		return text.replace(" ", "");
	}

	/**
	 * Replaces every occurrence of the character with the replacement text.
	 */
	public static String replaceChar(String text, char character, String replacement)
	{
		return text.replace(String.valueOf(character), replacement);
	}
}
