package com.welrira.utils;

import java.awt.event.KeyListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * A table cell editor on the given text field; key listeners go to the field.
 */
public class CellEditor extends DefaultCellEditor
{
	public CellEditor(JTextField textField)
	{
		super(textField);
	}

	/**
	 * Listeners go on the text field, which receives the keys while a cell is being edited.
	 */
	public void addKeyListener(KeyListener listener)
	{
		getComponent().addKeyListener(listener);
	}
}
