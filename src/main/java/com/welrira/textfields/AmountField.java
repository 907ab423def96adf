package com.welrira.textfields;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * A text field for an amount shown in its AmountFieldFormat. When it loses the focus the typed
 * text is shown again in the format, or cleared if it is not an amount; a negative amount shows
 * in red where the format says so.
 */
public class AmountField extends TextField
{
	private LightAmountField value = new LightAmountField();
	private Color foreground = getForeground();
	private String shownText;
	private double shownAmount;

	public AmountField()
	{
		this(0);
	}

	public AmountField(int columns)
	{
		super(columns);
		setHorizontalAlignment(RIGHT);
		addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				if (getText().trim().equals("") || getText().equals(shownText))
					return;
				try
				{
					setAmount(getText());
				}
				catch (NumberFormatException ex)
				{
					setText("");
				}
			}
		});
	}

	public void setAmountFormat(AmountFieldFormat amountFormat)
	{
		value.setAmountFormat(amountFormat);
	}

	public void setAmount(double amount)
	{
		value.setAmount(amount);
		setText(value.getText());
		shownText = getText();
		shownAmount = amount;
		setForeground(amount < 0 && value.getAmountFormat().isShowNegativeInRed() ? Color.red : foreground);
	}

	public void setAmount(String amount)
	{
		if (amount == null || amount.trim().equals(""))
		{
			setText("");
			return;
		}
		value.setAmount(amount);
		setAmount(value.getAmount());
	}

	public double getAmount()
	{
		if (getText().equals(shownText))
			return shownAmount;
		try
		{
			value.setAmount(getText());
			return value.getAmount();
		}
		catch (NumberFormatException e)
		{
			return 0.0;
		}
	}
}
