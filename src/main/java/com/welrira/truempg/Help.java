package com.welrira.truempg;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/**
 * A window showing a help page from Params.helpDirectory, the contents page (index.html) when no
 * page is named. Links in the pages are followed.
 */
public class Help extends JDialog
{
	private JEditorPane page = new JEditorPane();

	public Help(Window owner, String helpURL)
	{
		// Modeless, so the program stays usable while help is open.
		super(owner, Params.applicationTitle + " - Help", ModalityType.MODELESS);
		page.setEditable(false);
		page.addHyperlinkListener(e -> {
			// Only a click follows a link; hovering does not.
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				show(e.getURL());
		});
		getContentPane().add(new JScrollPane(page));
		setSize(new Dimension(600, 450));
		setLocationRelativeTo(owner);
		// With no page named, the contents page opens.
		setHelpURL(helpURL == null ? "index.html" : helpURL);
		setVisible(true);
	}

	/**
	 * Shows another page of the help directory, or the section of the page shown that a link
	 * beginning with # names.
	 */
	public void setHelpURL(String link)
	{
		// A "#name" link scrolls within the page already shown.
		if (link.startsWith("#"))
			page.scrollToReference(link.substring(1));
		else
		{
			try
			{
				// Any other link is a path resolved against the help directory.
				show(new File(Params.helpDirectory, link).toURI().toURL());
			}
			catch (Exception e)
			{
				JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void show(URL url)
	{
		try
		{
			page.setPage(url);
		}
		catch (Exception e)
		{
			// On failure the page shown stays and the error is reported.
			JOptionPane.showMessageDialog(this, "Help page not found: " + url, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
