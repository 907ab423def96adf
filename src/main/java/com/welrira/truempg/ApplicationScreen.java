package com.welrira.truempg;

import javax.swing.AbstractAction;

/**
 * A screen that Navigation shows in its card panel: the screen object, the title shown after the
 * application's, its help page, and the toolbar actions enabled while it shows.
 */
public class ApplicationScreen
{
	private Object screenObject;
	private String screenTitle;
	private String helpURL;
	/**
	 * The array is kept as passed, not copied, so later changes to it show here.
	 */
	private AbstractAction[] enabledActions;

	public ApplicationScreen(Object screenObject, String screenTitle, String helpURL, AbstractAction[] enabledActions)
	{
		this.screenObject = screenObject;
		this.screenTitle = screenTitle;
		this.helpURL = helpURL;
		this.enabledActions = enabledActions;
	}

	public Object getScreenObject()
	{
		return screenObject;
	}

	public String getScreenTitle()
	{
		return screenTitle;
	}

	public String getHelpURL()
	{
		return helpURL;
	}

	public AbstractAction[] getEnabledActions()
	{
		return enabledActions;
	}
}
