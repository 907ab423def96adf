package com.welrira.truempg;

/**
 * A menu item that the current user's type may use, as kept in tblMenuAccess.
 */
public class MenuItemAccess
{
	private String menuItemPath;
	private String menuName;
	private String menuItemName;

	public MenuItemAccess(String menuItemPath, String menuName, String menuItemName)
	{
		this.menuItemPath = menuItemPath;
		this.menuName = menuName;
		this.menuItemName = menuItemName;
	}

	public String getMenuName()
	{
		return menuName;
	}

	public String getMenuItemName()
	{
		return menuItemName;
	}
}
