/*
 * Tees System.out and System.err into one log file. start keeps the console streams and swaps in
 * wrappers that write each byte to the file and then to the console; stop puts the originals back
 * and closes the file.
 */
package com.welrira.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Copies everything written to System.out and System.err into a log file as well, until stop().
 */
public class SaveOutput extends PrintStream
{
	private static OutputStream logFile;
	private static PrintStream oldStdout;
	private static PrintStream oldStderr;

	private SaveOutput(PrintStream console)
	{
		super(console);
	}

	public static void start(String fileName) throws IOException
	{
		oldStdout = System.out;
		oldStderr = System.err;
		logFile = new PrintStream(new FileOutputStream(fileName));
		System.setOut(new SaveOutput(oldStdout));
		System.setErr(new SaveOutput(oldStderr));
	}

	public static void stop()
	{
		// Returns at once when no log is open, so stop before start, or a second stop, does
		// nothing.
		if (logFile == null)
			return;
		System.setOut(oldStdout);
		System.setErr(oldStderr);
		try
		{
			logFile.close();
		}
		catch (IOException e) {}
		logFile = null;
	}

	public void write(int b)
	{
		try
		{
			logFile.write(b);
		}
		catch (IOException e) {}
		super.write(b);
	}

	public void write(byte[] buf, int off, int len)
	{
		try
		{
			logFile.write(buf, off, len);
		}
		catch (IOException e) {}
		super.write(buf, off, len);
	}
}
