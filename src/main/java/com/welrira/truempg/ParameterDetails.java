/*
 * Edits the one row, ID 1, of tblSystemParameters: grouping and decimal delimiters, currency,
 * decimal places, date and time delimiters, and the date formats. init loads that row into the
 * fields. When the row is missing, init fills defaults from Params and notes that no row exists.
 * save then either updates or inserts, and calls Params.readParameterDetails so the program uses
 * the new values. Flags are stored as "T" or "F". The three format combos store their selected
 * index into LightDateField.displayFormats, not the text.
 */
package com.welrira.truempg;

import com.welrira.textfields.LightDateField;
import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;

import java.awt.GridLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The System Parameters screen: the display settings of row ID 1 of tblSystemParameters. Saving
 * writes the row and applies the settings through Params.readParameterDetails().
 */
class ParameterDetails extends JPanel
{
	/**
	 * The delimiter combos store the chosen string itself.
	 */
	JComboBox<String> groupDelimiter = new JComboBox<String>(new String[] {",", ".", " ", "'"});
	JComboBox<String> decimalDelimiter = new JComboBox<String>(new String[] {".", ","});
	JCheckBox showGroupDelimiter = new JCheckBox();
	JCheckBox showNegativeInRed = new JCheckBox();
	JComboBox<String> currencySymbol = new JComboBox<String>(Params.amountCurrencySymbols);
	TextField currencyCode = new TextField(5);
	NumberField decimalPlaces = new NumberField(3);
	JComboBox<String> dateInputFormat = new JComboBox<String>(LightDateField.displayFormats);
	JComboBox<String> dateDelimiter = new JComboBox<String>(new String[] {"-", "/", "."});
	JComboBox<String> timeDelimiter = new JComboBox<String>(new String[] {":", "."});
	JComboBox<String> dateFormat = new JComboBox<String>(LightDateField.displayFormats);
	JComboBox<String> dateTimeFormat = new JComboBox<String>(LightDateField.displayFormats);
	/**
	 * Tells save whether row ID 1 is there to update or must be inserted.
	 */
	private boolean exists = false;

	ParameterDetails()
	{
		// A grid with two columns, label then field; zero rows lets it grow to as many rows as are
		// added.
		JPanel form = new JPanel(new GridLayout(0, 2, 10, 5));
		String[] labels = {"Grouping delimiter", "Decimal delimiter", "Show grouping delimiter", "Show negative amounts in red",
						   "Currency symbol", "Currency code", "Decimal places", "Date input format", "Date delimiter",
						   "Time delimiter", "Date display format", "Date-time display format"};
		// Must list the fields in the same order as labels, because the loop pairs them by index.
		JComponent[] fields = {groupDelimiter, decimalDelimiter, showGroupDelimiter, showNegativeInRed, currencySymbol, currencyCode,
							   decimalPlaces, dateInputFormat, dateDelimiter, timeDelimiter, dateFormat, dateTimeFormat};
		for (int i = 0; i < labels.length; i++)
		{
			form.add(new JLabel(labels[i]));
			form.add(fields[i]);
		}
		add(form);
	}

	public void init() throws Exception
	{
		// Reset first, so that a failed read does not leave true from an earlier call.
		exists = false;
		try
		{
			ResultSet resultSet = Params.db_statement.executeQuery(
				" select GroupDelimiter, DecimalDelimiter, ShowGroupDelimiter, ShowNegativeInRed, CurrencySymbol, CurrencyCode," +
				" DecimalPlaces, DateInputFormat, DateDelimiter, TimeDelimiter, DateFormat, DateTimeFormat" +
				" from tblSystemParameters where ID = 1");
			if (resultSet.next())
			{
				exists = true;
				// If the stored value is not one of the choices, setSelectedItem on a non-editable
				// combo leaves the selection as it was.
				groupDelimiter.setSelectedItem(resultSet.getString(1));
				decimalDelimiter.setSelectedItem(resultSet.getString(2));
				// Only exactly "T" ticks the box; any other value, including null, leaves it
				// unticked.
				showGroupDelimiter.setSelected("T".equals(resultSet.getString(3)));
				showNegativeInRed.setSelected("T".equals(resultSet.getString(4)));
				// A null symbol or code becomes an empty string; other values are trimmed.
				currencySymbol.setSelectedItem(resultSet.getString(5) == null ? "" : resultSet.getString(5).trim());
				currencyCode.setText(resultSet.getString(6) == null ? "" : resultSet.getString(6).trim());
				decimalPlaces.setNumber(resultSet.getInt(7));
				// The stored number is used as a list index; a value outside the list makes
				// setSelectedIndex throw IllegalArgumentException.
				dateInputFormat.setSelectedIndex(resultSet.getInt(8));
				dateDelimiter.setSelectedItem(resultSet.getString(9));
				timeDelimiter.setSelectedItem(resultSet.getString(10));
				dateFormat.setSelectedIndex(resultSet.getInt(11));
				dateTimeFormat.setSelectedIndex(resultSet.getInt(12));
			}
			else
			{
				// With no row, grouping is shown and the numbers and formats come from Params; the
				// delimiter and currency combos keep their first items.
				showGroupDelimiter.setSelected(true);
				decimalPlaces.setNumber(Params.amountDecimalPlaces);
				dateInputFormat.setSelectedIndex(Params.dateInputFormat);
				dateFormat.setSelectedIndex(Params.dateFormat);
				dateTimeFormat.setSelectedIndex(Params.dateTimeFormat);
			}
			resultSet.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	public void save() throws Exception
	{
		// Checked before any database work. For example, choosing "," for both stops the save.
		if (groupDelimiter.getSelectedItem().equals(decimalDelimiter.getSelectedItem()))
			throw new Exception("The grouping and decimal delimiters must differ");
		try
		{
			// Both statements list the twelve columns in the same order and put ID last, so one
			// set of bindings for parameters 1 to 13 fits either.
			PreparedStatement statement = Params.db.prepareStatement(exists ?
				" update tblSystemParameters set GroupDelimiter = ?, DecimalDelimiter = ?, ShowGroupDelimiter = ?, ShowNegativeInRed = ?," +
				" CurrencySymbol = ?, CurrencyCode = ?, DecimalPlaces = ?, DateInputFormat = ?, DateDelimiter = ?, TimeDelimiter = ?," +
				" DateFormat = ?, DateTimeFormat = ? where ID = ?" :
				" insert into tblSystemParameters (GroupDelimiter, DecimalDelimiter, ShowGroupDelimiter, ShowNegativeInRed, CurrencySymbol," +
				" CurrencyCode, DecimalPlaces, DateInputFormat, DateDelimiter, TimeDelimiter, DateFormat, DateTimeFormat, ID)" +
				" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			statement.setString(1, (String)groupDelimiter.getSelectedItem());
			statement.setString(2, (String)decimalDelimiter.getSelectedItem());
			// Flags are written as "T" or "F", the same values init reads.
			statement.setString(3, showGroupDelimiter.isSelected() ? "T" : "F");
			statement.setString(4, showNegativeInRed.isSelected() ? "T" : "F");
			statement.setString(5, (String)currencySymbol.getSelectedItem());
			statement.setString(6, currencyCode.getText().trim());
			statement.setInt(7, decimalPlaces.getNumber());
			statement.setInt(8, dateInputFormat.getSelectedIndex());
			statement.setString(9, (String)dateDelimiter.getSelectedItem());
			statement.setString(10, (String)timeDelimiter.getSelectedItem());
			statement.setInt(11, dateFormat.getSelectedIndex());
			statement.setInt(12, dateTimeFormat.getSelectedIndex());
			// Parameter 13 is always ID 1: the where clause in the update, the ID column in the
			// insert.
			statement.setInt(13, 1);
			statement.executeUpdate();
			statement.close();
		}
		catch (SQLException ex)
		{
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
		// After the first insert, later saves update the row.
		exists = true;
		// Reading the settings back into Params applies the new values.
		Params.readParameterDetails();
	}
}
