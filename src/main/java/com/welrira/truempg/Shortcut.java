/*
 * Creates Windows shortcut files through JShellLink: one runs the application jar with the bundled
 * javaw.exe, and two run the batch files that start and stop the Derby network server. Each public
 * method first fills the shared static fields: the location code, the OS name, the working
 * directory, the icon, the target and the arguments. It then calls getPath to resolve the
 * destination folder from the location code and finally createWindowsShortcut to write the link.
 * Because all state is static and overwritten on every call, concurrent calls would mix each
 * other's values.
 */
package com.welrira.truempg;

import java.io.File;

import net.jimmc.jshortcut.JShellLink;

// ********************************************************************************

class Shortcut
{
    public static final byte LOCATION_WORKING_DIR           = 0;
    public static final byte LOCATION_DESKTOP               = 1;
    public static final byte LOCATION_STARTMENU             = 2;
    public static final byte LOCATION_STARTMENU_PROGRAMS    = 3;
    public static final byte LOCATION_STARTMENU_GROUP       = 4;

    /**
     * One of the LOCATION_ constants; getPath reads it, so it must be set before getPath runs.
     */
    private static byte shortcutLocation;

    private static String target = null;
    /**
     * Destination folder for the link, set only by getPath; it is never reset, so a location code
     * matching no constant leaves the value from an earlier call, or null on first use.
     */
    private static String path = null;
    private static String desc = null;
    private static String args = null;
    private static String cwd = null;
    private static String iconfile = null;
    private static int    iconnr  = 0;

    private static String osName = null;
    private static String osUserName = null;

// ********************************************************************************
//  creates a shortcut that executes the application jar file

    public static void createShortcut(byte location) throws Exception
    {
        shortcutLocation = location;

        osName = System.getProperty("os.name");
        osUserName = System.getProperty("user.name");
        cwd = System.getProperty("user.dir");
        // Joined with a backslash, so every path built here assumes Windows separators.
        iconfile = cwd + "\\" + Params.iconFile;

// no checks on cwd, target, path

        target = cwd + "\\jre\\bin\\javaw.exe";
        // Example: with jarFile "a.jar" and log "s.log" the link passes "-jar a.jar /log=s.log" to
        // javaw.
        args = "-jar " + Params.jarFile + " /log=" + Params.applicationShortcutLog;

        getPath();
        // A null path means no folder was resolved, so the method returns quietly without creating
        // anything.
        if (path == null)
            return;

        // On any other OS no shortcut is made and no error is raised.
        if (osName.startsWith("Windows"))
        {
            try
            {
                createWindowsShortcut("TrueMPG");
            }
            catch (Exception ex)
            {
                throw ex;
            };
        };
    };

// ********************************************************************************
//  creates a shortcut that starts the derby database server

    public static void createStartDerbyServerShortcut(byte location) throws Exception
    {
        shortcutLocation = location;

        osName = System.getProperty("os.name");
        osUserName = System.getProperty("user.name");
        cwd = System.getProperty("user.dir");
        iconfile = cwd + "\\" + Params.iconFile;

// no checks on cwd, target, path

        target = cwd + "\\startNetworkServer.bat";
        // Server host and port are handed to the batch file as its two command-line arguments.
        args = Params.db_server + " " + Params.db_port;

        getPath();

        if (path == null)
            return;

        if (osName.startsWith("Windows"))
        {
            try
            {
                createWindowsShortcut("Start database server");
            }
            catch (Exception ex)
            {
                throw ex;
            };
        };
    };

// ********************************************************************************
//  creates a shortcut that stops the derby database server

    public static void createStopDerbyServerShortcut(byte location) throws Exception
    {
        shortcutLocation = location;

        osName = System.getProperty("os.name");
        osUserName = System.getProperty("user.name");
        cwd = System.getProperty("user.dir");
        iconfile = cwd + "\\" + Params.iconFile;

// no checks on cwd, target, path

        target = cwd + "\\stopNetworkServer.bat";
        args = Params.db_server + " " + Params.db_port;

        getPath();
        if (path == null)
            return;

        if (osName.startsWith("Windows"))
        {
            try
            {
                createWindowsShortcut("Stop database server");
            }
            catch (Exception ex)
            {
                throw ex;
            };
        };
    };

// ********************************************************************************

    private static void getPath()
    {
        // Outside Windows path is left untouched, so callers see the value from the previous call.
        if (osName.startsWith("Windows"))
        {
            if (shortcutLocation == Shortcut.LOCATION_WORKING_DIR)
            {
                path = cwd;
            }
            else if (shortcutLocation == Shortcut.LOCATION_DESKTOP)
            {
                // Folder that JShellLink reports for the common_desktopdirectory key.
                path = net.jimmc.jshortcut.JShellLink.getDirectory("common_desktopdirectory");
            }
            else if (shortcutLocation == Shortcut.LOCATION_STARTMENU)
            {
                // Takes the parent of the common programs folder; for example a programs folder
                // ending in "Start Menu\Programs" yields the folder ending in "Start Menu".
                path = new File(net.jimmc.jshortcut.JShellLink.getDirectory("common_programs")).getParent();
            }
            else if (shortcutLocation == Shortcut.LOCATION_STARTMENU_PROGRAMS)
            {
                path = net.jimmc.jshortcut.JShellLink.getDirectory("common_programs");
            }
            else if (shortcutLocation == Shortcut.LOCATION_STARTMENU_GROUP)
            {
                // Places the link in a TrueMPG group folder beneath the common programs folder.
                path = net.jimmc.jshortcut.JShellLink.getDirectory("common_programs") + "\\" + "TrueMPG" + "\\";
            };
        };
    };

// ********************************************************************************

    private static void createWindowsShortcut(String name) throws Exception
    {
        try
        {
            net.jimmc.jshortcut.JShellLink link = new net.jimmc.jshortcut.JShellLink();
            link.setFolder(path);
            // The name becomes the link's file name inside the folder, so shortcuts with different
            // names can coexist there.
            link.setName(name);
            link.setPath(target);
            link.setArguments(args);
            link.setWorkingDirectory(cwd);
            link.setIconLocation(iconfile);
            link.save();
        }
        catch (Exception ex)
        {
            System.out.println("Path:"+path);
            // Any library failure is rewrapped with a fixed prefix, and the folder is printed to
            // standard output first to help locate the cause.
            throw new Exception("Failed to create shortcut:" + ex.getMessage());
        };
    };

// ********************************************************************************
}
