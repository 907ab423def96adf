/*
 * Dialog whose root pane binds Escape to the same window-closing event that the close button
 * sends.
 */
package com.welrira.utils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

/**
 * A dialog that closes, as its window's close button does, when Escape is pressed.
 */
public class EscapeDialog extends JDialog
{
	public EscapeDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
	}

	protected JRootPane createRootPane()
	{
		JRootPane rootPane = new JRootPane();
		// Bound for the whole focused window, so Escape works whichever field in the dialog has
		// the focus.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		rootPane.getActionMap().put("escape", new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Posting WINDOW_CLOSING rather than disposing lets the default close operation
				// and any window listeners handle Escape as they handle the close button.
				dispatchEvent(new java.awt.event.WindowEvent(EscapeDialog.this, java.awt.event.WindowEvent.WINDOW_CLOSING));
			}
		});
		return rootPane;
	}
}
