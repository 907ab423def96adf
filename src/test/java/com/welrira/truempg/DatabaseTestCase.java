package com.welrira.truempg;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.ResultSet;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts a Derby network server in this process on 127.0.0.1 at a free port, in a temporary
 * derby.system.home, points the definition file at a new database on it and opens it through the
 * start's own code, which creates the schema.
 */
public abstract class DatabaseTestCase
{
	protected static NetworkServerControl server;
	protected static File home;
	protected static int port;
	private static int databases = 0;

	@BeforeClass
	public static void startDatabase() throws Exception
	{
		home = Files.createTempDirectory("truempg").toFile();
		System.setProperty("derby.system.home", home.getPath());
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		server = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port);
		server.start(null);
		for (int i = 0; i < 50; i++)
		{
			try
			{
				server.ping();
				break;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
		openDatabase("test" + (++databases));
	}

	protected static void openDatabase(String name) throws Exception
	{
		Params.CloseDBConnections();
		File definition = new File(home, "test.def");
		try (FileWriter writer = new FileWriter(definition))
		{
			writer.write("Database=DERBY\nDBServer=127.0.0.1\nDBPort=" + port + "\nDBName=" + name +
						 "\nEnvironment=TEST\nHelp=Help\nRscript=/usr/bin/Rscript\n");
		}
		Params.definitionFile = definition.getPath();
		TrueMPG.openDatabase();
	}

	@AfterClass
	public static void stopDatabase() throws Exception
	{
		Params.CloseDBConnections();
		Params.db = null;
		server.shutdown();
	}

	protected static int count(String query) throws Exception
	{
		ResultSet resultSet = Params.db_statement.executeQuery(query);
		resultSet.next();
		int count = resultSet.getInt(1);
		resultSet.close();
		return count;
	}
}
