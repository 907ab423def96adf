package com.welrira.textfields;

/**
 * An amount held and formatted without being shown: set it as a number or as text, read it back
 * as a number or as text in its format.
 */
public class LightAmountField
{
	private AmountFieldFormat amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
	private int decimalPlaces = -1;
	private double amount = 0.0;

	public void setAmountFormat(AmountFieldFormat amountFormat)
	{
		this.amountFormat = amountFormat;
	}

	public AmountFieldFormat getAmountFormat()
	{
		return amountFormat;
	}

	/**
	 * Overrides the decimal places of the format's pattern for this field alone.
	 */
	public void setDecimalPlaces(int decimalPlaces)
	{
		this.decimalPlaces = decimalPlaces;
	}

	public void setAmount(double amount)
	{
		this.amount = amount;
	}

	public void setAmount(String amount)
	{
		this.amount = amountFormat.parse(amount);
	}

	public double getAmount()
	{
		return amount;
	}

	public String getText()
	{
		return amountFormat.format(amount, decimalPlaces);
	}
}
