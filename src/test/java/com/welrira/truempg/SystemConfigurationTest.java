/*
 * Saves number and date settings on the system configuration screen, reads them back into Params
 * and checks the text that new amount and date fields produce with them.
 */
package com.welrira.truempg;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import com.welrira.textfields.AmountFieldFormat;
import com.welrira.textfields.LightAmountField;
import com.welrira.textfields.LightDateField;

import org.junit.After;
import org.junit.Test;

public class SystemConfigurationTest extends DatabaseTestCase
{
	@Test
	public void savedSettingsAreUsedForAmountsAndDates() throws Exception
	{
		startProgram();
		clickMenu("Setup", "System configuration");
		ParameterDetails settings = (ParameterDetails)screen();
		settings.groupDelimiter.setSelectedItem(".");
		settings.decimalDelimiter.setSelectedItem(",");
		settings.showGroupDelimiter.setSelected(true);
		settings.currencySymbol.setSelectedItem("£");
		// With . for grouping, , for decimals, grouping shown, £ and 3 places, 1234.5 formats as
		// £1.234,500.
		settings.decimalPlaces.setNumber(3);
		settings.dateDelimiter.setSelectedItem("/");
		// Format index 5 with / as delimiter gives year/month/day, so 5 March 2024 shows as
		// 2024/03/05.
		settings.dateFormat.setSelectedIndex(5);
		Params.navigation.actionSave();
		Params.readParameterDetails();
		LightAmountField amount = new LightAmountField();
		amount.setAmountFormat(Params.amountFormat);
		amount.setAmount(1234.5f);
		assertEquals("£1.234,500", amount.getText());
		LightDateField date = new LightDateField();
		date.setDisplayFormat(Params.dateFormat, Params.dateDelimiter, Params.dateDBFormat);
		date.setDate(new GregorianCalendar(2024, Calendar.MARCH, 5));
		assertEquals("2024/03/05", date.getText());
		clickMenu("Setup", "System configuration");
		assertEquals(",", settings.decimalDelimiter.getSelectedItem());
	}

	/**
	 * Params holds these formats in static fields, so they are reset after the test to keep the
	 * saved settings from reaching other tests in the same run.
	 */
	@After
	public void restoreTheDefaultSettings()
	{
		Params.amountFormat = new AmountFieldFormat("###,##0.00", '.', ',', '-', true, "", false, false);
		Params.dateFormat = 3;
		Params.dateDelimiter = '-';
	}
}
