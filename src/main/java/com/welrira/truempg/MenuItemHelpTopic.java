package com.welrira.truempg;

/**
 * The help page of a menu item, kept by Navigation for the help search.
 */
public class MenuItemHelpTopic extends MenuItemAccess
{
	private String helpURL;

	public MenuItemHelpTopic(String helpURL, String menuName, String menuItemName, String menuItemPath)
	{
		super(menuItemPath, menuName, menuItemName);
		this.helpURL = helpURL;
	}
}
