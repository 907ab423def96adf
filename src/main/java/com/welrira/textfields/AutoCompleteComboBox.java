package com.welrira.textfields;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * An editable combo box that completes typed text from its items: the rest of the first item
 * that starts with the typed text is filled in, selected, after the caret.
 * When strict, text that matches no item is put back to the selected item when editing ends.
 */
public class AutoCompleteComboBox extends JComboBox
{
	/**
	 * Strict by default.
	 */
	private boolean strict = true;

	public AutoCompleteComboBox(Vector items)
	{
		super(items);
		setEditable(true);
		final JTextComponent editor = (JTextComponent)getEditor().getEditorComponent();
		editor.addKeyListener(new KeyAdapter()
		{
			public void keyTyped(KeyEvent e)
			{
				// Control keys such as backspace do not complete, so deleting text does not fill
				// it in again.
				if (!Character.isISOControl(e.getKeyChar()))
					SwingUtilities.invokeLater(() -> complete(editor));
			}
		});
		editor.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				// The comparison ignores case. With no selected item, the text is emptied.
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

	/**
	 * Fills in the rest of the first item that starts with the typed text, selected so that the
	 * next key typed replaces it; the list's selection follows when editing ends.
	 */
	private void complete(JTextComponent editor)
	{
		String typed = editor.getText();
		// Only runs with the caret at the end, so editing in the middle is not completed. Empty
		// text is not completed either.
		if (typed.equals("") || editor.getCaretPosition() != typed.length())
			return;
		for (int i = 0; i < getItemCount(); i++)
		{
			String item = String.valueOf(getItemAt(i));
			// The item must be longer, so an exact match adds nothing. The typed part keeps its
			// own case: "ab" against "Abbey" gives "abbey" with "bey" selected.
			if (item.length() > typed.length() && item.toLowerCase().startsWith(typed.toLowerCase()))
			{
				editor.setText(typed + item.substring(typed.length()));
				editor.select(typed.length(), item.length());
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
