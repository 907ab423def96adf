/*
 * Plain stand-in for the Windows shell link library, which no package registry serves. It is only
 * reached on Windows, where it would write a .lnk file; here it records the settings and save()
 * refuses, since no Windows shell is present.
 */
package net.jimmc.jshortcut;

public class JShellLink
{
	private String folder, name, path, arguments, workingDirectory, iconLocation;

	public static String getDirectory(String directoryName)
	{
		// The argument is ignored here; the real library returns the path of the named special
		// folder.
		return System.getProperty("user.home");
	}

	public void setFolder(String folder) { this.folder = folder; }
	public void setName(String name) { this.name = name; }
	public void setPath(String path) { this.path = path; }
	public void setArguments(String arguments) { this.arguments = arguments; }
	public void setWorkingDirectory(String workingDirectory) { this.workingDirectory = workingDirectory; }
	public void setIconLocation(String iconLocation) { this.iconLocation = iconLocation; }

	public void save()
	{
		throw new UnsupportedOperationException("Windows shell links are not available: " + folder + "\\" + name);
	}
}
