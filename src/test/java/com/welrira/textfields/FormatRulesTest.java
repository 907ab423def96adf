/*
 * Checks the text field classes' formatting rules without any screen. Amounts are parsed and shown
 * in a format whose symbols read a comma as the decimal point and a dot as grouping. Dates are
 * shown in several display orders and as database literals. Text for SQL has its single quotes
 * doubled.
 */
package com.welrira.textfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.welrira.utils.StringManager;

public class FormatRulesTest
{
	@Test
	public void amountsFormatAndParseInTheirFormat()
	{
		AmountFieldFormat format = new AmountFieldFormat("###,##0.00", ',', '.', '-', true, "£", true, false);
		LightAmountField amount = new LightAmountField();
		amount.setAmountFormat(format);
		// "£1.234,5" parses to 1234.5 because this format reads the dot as grouping and the comma
		// as the decimal point. Reformatting pads the result to the pattern's two decimals, giving
		// "£1.234,50".
		amount.setAmount("£1.234,5");
		assertEquals(1234.5f, amount.getAmount(), 0.0001f);
		assertEquals("£1.234,50", amount.getText());
		AmountField typed = new AmountField();
		typed.setAmountFormat(format);
		// AmountField parses the typed text through its LightAmountField and then sets the
		// formatted result back as its own text.
		typed.setAmount("£1.234.567,89");
		assertEquals("£1.234.567,89", typed.getText());
		amount.setAmount(-2.0f);
		assertEquals("£-2,00", amount.getText());
		// Zero decimal places overrides the pattern's two, so -2 shows as "£-2".
		amount.setDecimalPlaces(0);
		assertEquals("£-2", amount.getText());
		// The format object is held by reference, so switching its minus sign off changes amount's
		// text without another setAmountFormat call.
		format.setShowMinusSign(false);
		assertEquals("£2", amount.getText());
		// Empty text gives zero rather than an exception, unlike "12x" below.
		amount.setAmount("");
		assertEquals(0.0f, amount.getAmount(), 0.0f);
		try
		{
			amount.setAmount("12x");
			fail("not an amount");
		}
		catch (NumberFormatException e) {}
	}

	@Test
	public void datesShowInTheDisplayFormatAndAsEachDatabaseLiteral()
	{
		LightDateField date = new LightDateField();
		date.setDate(new GregorianCalendar(2024, Calendar.MARCH, 5));
		// Each call changes both the shown order and the database literal; the asserts pin the
		// exact text each combination must give.
		date.setDisplayFormat((byte)3, '-', (byte)5);
		assertEquals("05-03-2024", date.getText());
		assertEquals("DATE('2024-03-05')", date.getDBDate());
		date.setDisplayFormat((byte)4, '/', (byte)6);
		assertEquals("03/05/2024", date.getText());
		assertEquals("DATE '2024-03-05'", date.getDBQueryDate());
		date.setDisplayFormat((byte)3, '-', (byte)4);
		assertEquals("'2024-03-05'", date.getDBDate());
		date.setDisplayFormat((byte)3, '-', (byte)3);
		assertEquals("'20240305'", date.getDBDate());
		date.setDisplayFormat((byte)3, '-', (byte)1);
		assertEquals("#03/05/2024#", date.getDBDate());
		// The cast picks the Date overload of setDate, so null clears the date; the literal then
		// reads null and the shown text is empty.
		date.setDate((java.util.Date)null);
		assertEquals("null", date.getDBDate());
		assertEquals("", date.getText());
	}

	@Test
	public void sqlQuotingDoublesSingleQuotes()
	{
		assertEquals("O''Neil''s", StringManager.SQLStringFormat("O'Neil's"));
		assertEquals("", StringManager.SQLStringFormat(null));
	}
}
