package com.welrira.textfields;

import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * An editable combo box that completes typed text from its items: the first item that starts with
 * the typed text is selected in the list and its rest is filled in, selected, after the caret.
 * When strict, text that matches no item is put back to the selected item when editing ends.
 */
public class AutoCompleteComboBox extends JComboBox
{
	private boolean strict = true;
	private boolean completing = false;

	public AutoCompleteComboBox(Vector items)
	{
		super(items);
		setEditable(true);
		final JTextComponent editor = (JTextComponent)getEditor().getEditorComponent();
		editor.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				if (!completing)
					SwingUtilities.invokeLater(() -> complete(editor));
			}

			public void removeUpdate(DocumentEvent e) {}

			public void changedUpdate(DocumentEvent e) {}
		});
		editor.addFocusListener(new java.awt.event.FocusAdapter()
		{
			public void focusLost(java.awt.event.FocusEvent e)
			{
				if (strict && indexOf(editor.getText()) < 0)
					editor.setText(getSelectedItem() == null ? "" : getSelectedItem().toString());
			}
		});
	}

	private int indexOf(String text)
	{
		for (int i = 0; i < getItemCount(); i++)
			if (String.valueOf(getItemAt(i)).equalsIgnoreCase(text))
				return i;
		return -1;
	}

	private void complete(JTextComponent editor)
	{
		String typed = editor.getText();
		int caret = editor.getCaretPosition();
		if (typed.equals("") || caret != typed.length())
			return;
		for (int i = 0; i < getItemCount(); i++)
		{
			String item = String.valueOf(getItemAt(i));
			if (item.toLowerCase().startsWith(typed.toLowerCase()))
			{
				completing = true;
				setSelectedIndex(i);
				editor.setText(typed + item.substring(typed.length()));
				editor.select(typed.length(), item.length());
				completing = false;
				return;
			}
		}
	}

	/**
	 * Replaces the items offered.
	 */
	public void setDataList(Vector items)
	{
		setModel(new javax.swing.DefaultComboBoxModel(items));
	}

	public void setStrict(boolean strict)
	{
		this.strict = strict;
	}
}
