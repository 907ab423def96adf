/*
 * Stand-in for the commercial JDatePicker component, which no package registry serves: an
 * editable date field typed as day, month, year (any non-digit separates them). The typed parts
 * go into the protected dateModel, where a part that was not typed stays unset, and commitEdit()
 * (on Enter and on focus loss) turns a complete dateModel into the selected date; an incomplete
 * or impossible date puts back the previous one.
 */
package com.standbysoft.component.date.swing;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class JDatePicker extends JPanel
{
	protected Calendar dateModel = Calendar.getInstance();
	private Date selectedDate = null;
	private JTextField field = new JTextField();
	private SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy");

	public JDatePicker()
	{
		super(new BorderLayout());
		add(field, BorderLayout.CENTER);
		field.addActionListener(e -> commitText());
		field.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				commitText();
			}
		});
	}

	private void commitText()
	{
		String text = field.getText().trim();
		if (text.equals(""))
		{
			setSelectedDate(null);
			return;
		}
		String[] parts = text.split("[^0-9]+");
		dateModel.clear();
		dateModel.setLenient(false);
		int[] fields = {Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR};
		for (int i = 0; i < parts.length && i < fields.length; i++)
		{
			if (parts[i].equals(""))
				continue;
			int value = Integer.parseInt(parts[i]);
			if (fields[i] == Calendar.MONTH)
				value--;
			if (fields[i] == Calendar.YEAR && parts[i].length() <= 2)
				value += 2000;
			dateModel.set(fields[i], value);
		}
		commitEdit();
	}

	public void commitEdit()
	{
		Date date = selectedDate;
		if (dateModel.isSet(Calendar.DAY_OF_MONTH) && dateModel.isSet(Calendar.MONTH) && dateModel.isSet(Calendar.YEAR))
		{
			try
			{
				date = dateModel.getTime();
			}
			catch (IllegalArgumentException e) {}
		}
		setSelectedDate(date);
	}

	public Date getSelectedDate()
	{
		return selectedDate;
	}

	public void setSelectedDate(Date date)
	{
		selectedDate = date;
		field.setText(date == null ? "" : displayFormat.format(date));
	}

	public void setEditable(boolean editable)
	{
		field.setEditable(editable);
	}
}
