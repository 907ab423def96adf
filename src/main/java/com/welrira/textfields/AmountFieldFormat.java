package com.welrira.textfields;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * How an amount is shown: the number pattern, the separators, the minus sign, the currency symbol
 * and whether a negative amount shows in red instead of with a minus sign.
 */
public class AmountFieldFormat
{
	private String formatPattern;
	private char decimalSeparator;
	private char groupingSeparator;
	private char minusSign;
	private boolean showMinusSign;
	private String currencySymbol;
	private boolean showCurrencySymbol;
	private boolean showNegativeInRed;

	public AmountFieldFormat(String formatPattern, char decimalSeparator, char groupingSeparator, char minusSign,
							 boolean showMinusSign, String currencySymbol, boolean showCurrencySymbol, boolean showNegativeInRed)
	{
		this.formatPattern = formatPattern;
		this.decimalSeparator = decimalSeparator;
		this.groupingSeparator = groupingSeparator;
		this.minusSign = minusSign;
		this.showMinusSign = showMinusSign;
		this.currencySymbol = currencySymbol;
		this.showCurrencySymbol = showCurrencySymbol;
		this.showNegativeInRed = showNegativeInRed;
	}

	public void setFormatPattern(String formatPattern) { this.formatPattern = formatPattern; }
	public void setDecimalSeparator(char decimalSeparator) { this.decimalSeparator = decimalSeparator; }
	public void setGroupingSeparator(char groupingSeparator) { this.groupingSeparator = groupingSeparator; }
	public void setShowMinusSign(boolean showMinusSign) { this.showMinusSign = showMinusSign; }
	public void setCurrencySymbol(String currencySymbol) { this.currencySymbol = currencySymbol; }
	public void setShowCurrencySymbol(boolean showCurrencySymbol) { this.showCurrencySymbol = showCurrencySymbol; }
	public void setShowNegativeInRed(boolean showNegativeInRed) { this.showNegativeInRed = showNegativeInRed; }
	public boolean isShowNegativeInRed() { return showNegativeInRed; }

	/**
	 * Formats the amount with the pattern, or with decimalPlaces decimals where that is 0 or more.
	 * For example 1234.5 with "###,##0.00" gives "1,234.50", and -2 gives "-2.00" with the minus
	 * sign shown or "2.00" in red.
	 */
	public String format(double amount, int decimalPlaces)
	{
		String pattern = formatPattern;
		// With 0 or more, the pattern's decimal part is replaced: "###,##0.00" with 3 gives
		// "###,##0.000", and with 0 gives "###,##0". A negative count keeps the pattern as it is.
		if (decimalPlaces >= 0)
		{
			int point = pattern.indexOf('.');
			pattern = (point < 0 ? pattern : pattern.substring(0, point)) + (decimalPlaces > 0 ? "." + "0".repeat(decimalPlaces) : "");
		}
		// The default locale's symbols are used, with only the two separators overridden.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSeparator);
		symbols.setGroupingSeparator(groupingSeparator);
		// The absolute value is formatted, so only the step below adds a minus sign. With
		// showMinusSign false a negative shows unsigned.
		String text = new DecimalFormat(pattern, symbols).format(Math.abs(amount));
		// A result made only of zeros and separators, such as "0.00" from -0.001, gets no minus
		// sign. The backslashes escape the separators inside the character class.
		if (amount < 0 && showMinusSign && !text.matches("[0" + "\\" + decimalSeparator + "\\" + groupingSeparator + "]*"))
			text = minusSign + text;
		// The currency symbol goes before the minus sign, as in "$-2.00".
		if (showCurrencySymbol && currencySymbol != null)
			text = currencySymbol + text;
		return text;
	}

	/**
	 * Reads an amount typed or shown in this format; an empty text is 0. A text that is not an
	 * amount throws a NumberFormatException.
	 */
	public double parse(String text)
	{
		String amount = text == null ? "" : text.trim();
		if (currencySymbol != null && !currencySymbol.equals(""))
			amount = amount.replace(currencySymbol, "");
		// Grouping separators are removed before the decimal separator becomes '.'. So with '.'
		// for grouping and ',' for decimals, "1.234,5" reads as 1234.5.
		amount = amount.replace(String.valueOf(groupingSeparator), "").replace(decimalSeparator, '.').replace(minusSign, '-').trim();
		if (amount.equals(""))
			return 0.0;
		try
		{
			return Double.parseDouble(amount);
		}
		catch (NumberFormatException e)
		{
			// The message carries the text as it was given, not the cleaned-up one.
			throw new NumberFormatException("Invalid amount: " + text);
		}
	}
}
