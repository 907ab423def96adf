/*
 * Drives the running program's Swing screens end to end against a test database. It seeds the
 * calculation parameters, saves a new session, loads a generated data file into it, then checks
 * that a failed reload keeps the earlier data. It also runs the exports and the list's filtering,
 * moving between sessions and deleting. The tests share the saved rows, so each depends on what
 * earlier ones stored. The helpers read private fields by reflection and make every change to
 * components on the event thread through invokeAndWait.
 */
package com.welrira.truempg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.standbysoft.component.date.swing.JDatePicker;
import com.welrira.textfields.AmountField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is what makes the shared rows line up: "ba_" sorts after "b_" and before "c_", so the
 * failed reload runs after the 1900 rows are loaded.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestSessionsTest extends DatabaseTestCase
{
	@BeforeClass
	public static void start() throws Exception
	{
		startProgram();
		// The calculation's benchmarks and the results' speed limits
		Params.db_statement.executeUpdate(
			"insert into tblParameters (ID, UrbanSpeedBenchmark, ExtraUrbanSpeedBenchmark, CombinedSpeedBenchmark," +
			" UrbanAccelerationRateBenchmark, UrbanInclinationRateBenchmark, ExtraUrbanAccelerationRateBenchmark," +
			" ExtraUrbanInclinationRateBenchmark, AdjustedCombinedMPGFormula, MaxExhaustTemperature, AverageACLoad, TestDurationUrban," +
			" TestDurationExtraUrban, MinACUplift, MaxACUplift, CO2Measurement, FuelConsumption, UrbanSpeedMinimum, UrbanSpeedMaximum," +
			" ExtraUrbanSpeedMinimum, ExtraUrbanSpeedMaximum, MaxEngineCoolantTempPct)" +
			" values (1, 15, 60, 37.5, 0.36, 0.084, 0.36, 0.084, 0, 400, 30, 1200, 1200, 0, 100, 2, 1, 5, 40, 30, 80, 90)");
		// The parameters row is committed before any test runs.
		Params.db.commit();
	}

	/**
	 * getDeclaredField looks only in the object's own class, so a field declared in a superclass
	 * throws NoSuchFieldException.
	 */
	private static Object get(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	/**
	 * Polls up to 100 times, 50 ms apart, so it waits about 5 seconds for a visible frame with
	 * this title. It returns the first match.
	 */
	private static JFrame sessionWindow() throws Exception
	{
		for (int i = 0; i < 100; i++)
		{
			for (Frame frame : Frame.getFrames())
				if (frame.isVisible() && "Test Session Details".equals(frame.getTitle()))
					return (JFrame)frame;
			Thread.sleep(50);
		}
		throw new AssertionError("No test session window");
	}

	/**
	 * The synthetic event has a click count of 2 at point (5, 5), standing for a double click on
	 * the first row, which is selected just before it.
	 */
	private static TestSession openFirstSession() throws Exception
	{
		clickMenu("Test Sessions", "Test sessions");
		JTable list = find((TestSessions)screen(), JTable.class);
		SwingUtilities.invokeAndWait(() -> {
			list.setRowSelectionInterval(0, 0);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
		});
		return find(sessionWindow(), TestSession.class);
	}

	/**
	 * Adds a session from the list's Add, with the details given, and returns its window.
	 */
	private static JFrame addSession(String vrm, String make, String model) throws Exception
	{
		clickMenu("Test Sessions", "Test sessions");
		// Add is run on the event thread, and sessionWindow then waits for the window it opens.
		SwingUtilities.invokeAndWait(Params.navigation::actionAdd);
		JFrame window = sessionWindow();
		TestSession session = find(window, TestSession.class);
		// GregorianCalendar months count from zero, so 2 is March; the saved date is later checked
		// as 2024-03-05.
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				((JDatePicker)get(session, "testDate")).setSelectedDate(new GregorianCalendar(2024, 2, 5).getTime());
				((JTextField)get(session, "vrm")).setText(vrm);
				((JComboBox)get(session, "vehicleMake")).setSelectedItem(make);
				((JComboBox)get(session, "vehicleModel")).setSelectedItem(model);
			}
			catch (Exception e)
			{
				// invokeAndWait rethrows this wrapped in InvocationTargetException, so a missing
				// field fails the calling test.
				throw new RuntimeException(e);
			}
		});
		return window;
	}

	/**
	 * Calls the panel's public no-argument add method by reflection, then types the values into
	 * the new row one column at a time from column 0. It may be given fewer values than the table
	 * has columns.
	 */
	private static void addRow(Object panel, String... values) throws Exception
	{
		JTable table = find((java.awt.Container)panel, JTable.class);
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				panel.getClass().getMethod("add").invoke(panel);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// The new row is taken to be the last one. The count is read after invokeAndWait returns,
		// so it already includes the added row.
		int row = table.getRowCount() - 1;
		for (int column = 0; column < values.length; column++)
			type(table, row, column, values[column]);
	}

	@Test
	public void a_aNewSessionIsSavedWithTheLookupsTypedIn() throws Exception
	{
		JFrame window = addSession("AB12CDE", "Ford", "Focus");
		TestSession session = find(window, TestSession.class);
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				((JTextField)get(session, "coreID")).setText("123456");
				String[][] lookups = {{"vehicleDerivative", "1.6 Zetec"},
									  {"fuelType", "Diesel"}, {"bodyStyle", "Hatchback"}, {"transmission", "Manual"},
									  {"tyreMake", "Michelin"}, {"tyreModel", "Energy Saver"}};
				for (String[] lookup : lookups)
					((JComboBox)get(session, lookup[0])).setSelectedItem(lookup[1]);
				((AmountField)get(session, "officialUrbanMPG")).setAmount(50f);
				((AmountField)get(session, "officialExtraUrbanMPG")).setAmount(70f);
				((AmountField)get(session, "officialCombinedMPG")).setAmount(60f);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// One row is typed into each results panel. The test later expects three saved results
		// rows, one per panel.
		addRow(get(session, "urbanResults"), "1200", "5.2", "15.6", "0.12", "43.3", "170", "1", "1000", "", "", "", "Off");
		addRow(get(session, "extraUrbanResults"), "1200", "15", "45", "0.2", "62", "120", "1001", "2000", "", "", "", "Off");
		addRow(get(session, "combinedResults"), "2400", "20.2", "30.3", "0.32", "55", "140", "1", "2000", "", "", "", "Off");
		addRow(get(session, "airCon"), "250", "600", "400", "600");
		addRow(get(session, "sisterVehicles"), "654321", "E1");
		// Clearing first means the check below sees only messages raised while saving; "[]"
		// expects none at all.
		messages.clear();
		press(window, "Ok");
		assertEquals("[]", messages.toString());
		assertEquals(1, count("select count(*) from tblTestSessionAirCon where OffCO2 = 250 and MaxSeconds = 600"));
		assertEquals(1, count("select count(*) from tblTestSessionSisterVehicle where CoreID = '654321'"));
		// The date matches the 5 March set in addSession.
		assertEquals(1, count("select count(*) from tblTestSession where VRM = 'AB12CDE' and TestDate = DATE('2024-03-05')"));
		// The database starts without these lookups, so exactly one row in each table shows that
		// each typed name was saved once. The table name is the assert message, naming the table
		// that failed.
		for (String table : new String[] {"tblVehicleMake", "tblVehicleModel", "tblVehicleDerivative", "tblFuelType", "tblBodyStyle",
										  "tblTransmission", "tblTyreMake", "tblTyreModel"})
			assertEquals(table, 1, count("select count(*) from " + table));
		assertEquals(3, count("select count(*) from tblTestSessionResults"));
		assertEquals(1, count("select count(*) from tblTestSession, tblVehicleModel where tblVehicleModel.ID = tblTestSession.VehicleModelID" +
							  " and tblVehicleModel.Description = 'Focus'"));
	}

	/**
	 * Opens the first session, gives it the data file and presses Load.
	 */
	private static TestSession loadIntoFirstSession(File data) throws Exception
	{
		TestSession session = openFirstSession();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				((JTextField)get(session, "filename")).setText(data.getPath());
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// Cleared so callers check only the messages raised by Load.
		messages.clear();
		press(sessionWindow(), "Load");
		return session;
	}

	@Test
	public void b_aLoadedDataFileGivesTheTrueMPG() throws Exception
	{
		// Three header rows give the column names, channel codes and units, followed by 1900 data
		// rows.
		File data = new File(home, "data.csv");
		try (FileWriter writer = new FileWriter(data))
		{
			writer.write("DATE,TIME,Coolant,Speed,Altitude,Ground speed,CO2,Exhaust\n" +
						 ",,iCOOL_TEMP,iVEH_SPEED,iGPS_ALT,iGPS_GROUND_SPEED,iCALCRT_CO2m,iFLOW_EX_TEMP\n,,degC,mph,m,mph,g/s,degC\n");
			// The fixed seed makes the same data on every run, so the fit bounds asserted below
			// hold each time.
			java.util.Random random = new java.util.Random(1);
			double speed = 40, altitude = 100, previousSpeed = speed, previousAltitude = altitude;
			for (int i = 0; i < 1900; i++)
			{
				// Speed takes a random step in [-2, 2) and is clamped to [5, 75]; for example, 40
				// with a step of 1.2 becomes 41.2.
				speed = Math.min(75, Math.max(5, speed + random.nextDouble() * 4 - 2));
				altitude += random.nextDouble() * 1.6 - 0.8;
				// CO2 is an exponential of altitude change, speed and speed change, times noise in
				// [0.99, 1.01). The bounds asserted on P3 bracket the 0.02 speed term.
				double co2 = Math.exp(0.5 + 0.3 * (altitude - previousAltitude) + 0.02 * speed + 0.1 * (speed - previousSpeed)) *
							 (0.99 + random.nextDouble() * 0.02);
				// Speed is written to both the Speed and Ground speed columns; coolant and exhaust
				// are held at 90 and 300.
				writer.write(String.format("2024-03-05,00:00:00,90,%.2f,%.2f,%.2f,%.4f,300%n", speed, altitude, speed, co2));
				previousSpeed = speed;
				previousAltitude = altitude;
			}
		}
		// The density is set on every fuel type row and committed before the load reads it.
		java.sql.PreparedStatement density = Params.db.prepareStatement("update tblFuelType set FuelDensity = ?");
		density.setFloat(1, 2640f);
		density.executeUpdate();
		Params.db.commit();
		TestSession session = loadIntoFirstSession(data);
		JFrame window = sessionWindow();
		assertTrue(messages.toString(), messages.contains("The file has been loaded and the True MPG calculated"));
		assertEquals(1900, count("select count(*) from tblTestSessionData"));
		// Exactly one True MPG row is expected, with a close fit.
		assertEquals(1, count("select count(*) from tblTestSessionTrueMPG where RSquared > 0.9 and P3 > 0.015 and P3 < 0.025"));
		// A penalty lowers the MPG, so it raises the CO2
		assertEquals(1, count("select count(*) from tblTestSessionTrueMPG where AggressiveDrivingPenalty > 0 and Road1UnSpCO2 > Road1UnEcCO2"));
		assertEquals(2, find((TestSessionTrueMPG)get(session, "trueMPG"), JTable.class).getColumnCount());
		// The alerts table must show as many rows as were saved, whatever that number is.
		assertEquals(count("select count(*) from tblTestSessionAlert"), find((TestSessionAlert)get(session, "alerts"), JTable.class).getRowCount());
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				((JComboBox)get(session, "status")).setSelectedIndex(TestSession.sessionStatus_PUBLISHING);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		press(window, "Ok");
		// count is used here to read the single Status value, which must equal the publishing
		// constant.
		assertEquals(TestSession.sessionStatus_PUBLISHING, count("select Status from tblTestSession"));
	}

	@Test
	public void ba_aReloadThatFailsKeepsTheDataLoadedBefore() throws Exception
	{
		File data = new File(home, "bad.csv");
		try (FileWriter writer = new FileWriter(data))
		{
			// The second data row's coolant is "hot", which the load must reject by name.
			writer.write("DATE,TIME,Coolant,CO2\n,,iCOOL_TEMP,iCALCRT_CO2m\n,,degC,g/s\n2024-03-05,00:00:00,90,1.5\n2024-03-05,00:00:01,hot,1.5\n");
		}
		loadIntoFirstSession(data);
		assertTrue(messages.toString(), messages.toString().contains("Invalid engine coolant temperature:hot"));
		// The 1900 rows loaded by the earlier test are still there after the failed reload.
		assertEquals(1900, count("select count(*) from tblTestSessionData"));
		press(sessionWindow(), "Ok");
	}

	/**
	 * Clicks the button or menu item, and waits for the export it starts to write a file whose name
	 * starts with the prefix into the folder, and to close its dialog.
	 */
	private static File export(AbstractButton click, File folder, String prefix) throws Exception
	{
		// Last-modified times are recorded first so that an older file with the same prefix is not
		// taken. A new file has no entry, so before.get gives null, the equals check is false and
		// the file counts.
		java.util.Map<String, Long> before = new java.util.HashMap<String, Long>();
		for (File file : folder.listFiles())
			before.put(file.getName(), file.lastModified());
		// invokeLater leaves the test thread free to poll the folder while the click's work runs.
		SwingUtilities.invokeLater(click::doClick);
		// The loop allows up to 600 checks of 50 ms each, about 30 seconds, for the file to
		// appear.
		for (int i = 0; i < 600; i++)
		{
			Thread.sleep(50);
			for (File file : folder.listFiles())
				if (file.getName().startsWith(prefix) && !Long.valueOf(file.lastModified()).equals(before.get(file.getName())))
				{
					// Done when no dialog has shown and the file has not grown for a while
					long length = -1;
					// quiet counts consecutive 50 ms checks with no dialog and an unchanged
					// length, and 10 in a row means done. length starts at -1, so the first check
					// never counts. j caps the wait at about 30 seconds, so the file is returned
					// even if it never settles.
					for (int quiet = 0, j = 0; quiet < 10 && j < 600; j++)
					{
						Thread.sleep(50);
						quiet = findDialog() == null && file.length() == length ? quiet + 1 : 0;
						length = file.length();
					}
					return file;
				}
		}
		throw new AssertionError("No file " + prefix + " written; messages: " + messages);
	}

	private static javax.swing.JDialog findDialog()
	{
		// Returns the first visible JDialog among all windows, or null when there is none.
		for (java.awt.Window window : java.awt.Window.getWindows())
			if (window.isVisible() && window instanceof javax.swing.JDialog)
				return (javax.swing.JDialog)window;
		return null;
	}

	@Test
	public void c_theTestSessionsMenuExportsWriteTheirFiles() throws Exception
	{
		File temp = new File(System.getProperty("java.io.tmpdir"));
		// The third prefix "TrueMPG" also matches the two report files, but their times were
		// recorded before its click. Only a file written or rewritten by that third export can
		// match.
		assertTrue(export(menuItem("Test Sessions", "Export data validation report"), temp, "TrueMPG validation report").length() > 0);
		assertTrue(export(menuItem("Test Sessions", "Export data approval report"), temp, "TrueMPG approval report").length() > 0);
		assertTrue(export(menuItem("Test Sessions", "Export test session details"), temp, "TrueMPG").length() > 0);
		javax.swing.JDialog dialog = openDialog("Export Data", "Test Sessions", "Export data");
		File csv = new File(home, "sessions.csv");
		SwingUtilities.invokeAndWait(() -> {
			find(dialog, com.welrira.textfields.TextField.class).setText(csv.getPath());
			// The first combo box is set to "UK" and the second to "No"; the US run below sets
			// "US" and "Yes".
			findAll(dialog, JComboBox.class).elementAt(0).setSelectedItem("UK");
			findAll(dialog, JComboBox.class).elementAt(1).setSelectedItem("No");
		});
		export(button(dialog, "Start"), home, "sessions.csv");
		String written = new String(java.nio.file.Files.readAllBytes(csv.toPath()));
		// The row must carry the core ID and the names saved by the first test, quoted, with an
		// empty second field.
		assertTrue(written, written.contains("\"123456\",\"\",\"Ford\",\"Focus\",\"1.6 Zetec\",\"Hatchback\""));
		// The US layout with its historic rows, whose text columns are copied as they are; Start stays off while it runs
		try (FileWriter writer = new FileWriter(new File(home, "HistoricTrueMPG_data_US.csv")))
		{
			// One historic row follows the header, with 33 copies of 42.27 and then 33 copies of
			// 128.6.
			writer.write("CoreID\n111111,E1,01/02/2020,Ford,Focus,2020,1.6,Zetec,2,100,Petrol,Hatchback,5,6,Manual" +
						 ",42.27".repeat(33) + ",128.6".repeat(33) + "\n");
		}
		String userDir = System.getProperty("user.dir");
		// user.dir is pointed at home, where the historic file was written, and is restored in the
		// finally block so later tests see the original value.
		System.setProperty("user.dir", home.getPath());
		javax.swing.JDialog usDialog = openDialog("Export Data", "Test Sessions", "Export data");
		JButton start = button(usDialog, "Start");
		boolean[] startOn = {true};
		// The array lets the lambda store a value. invokeLater reads isEnabled only after the
		// click's current event has finished, so the result does not depend on the order in which
		// Start's listeners run.
		start.addActionListener(e -> SwingUtilities.invokeLater(() -> startOn[0] = start.isEnabled()));
		SwingUtilities.invokeAndWait(() -> {
			find(usDialog, com.welrira.textfields.TextField.class).setText(csv.getPath());
			findAll(usDialog, JComboBox.class).elementAt(0).setSelectedItem("US");
			findAll(usDialog, JComboBox.class).elementAt(1).setSelectedItem("Yes");
		});
		try
		{
			export(start, home, "sessions.csv");
		}
		finally
		{
			System.setProperty("user.dir", userDir);
		}
		written = new String(java.nio.file.Files.readAllBytes(csv.toPath()));
		// The copied text columns appear unchanged, while 42.27 must show as 42.3 and 128.6 as
		// 129.
		assertTrue(written, written.contains("\n111111,E1,01/02/2020,Ford,Focus,2020,1.6,Zetec,2,100,Petrol,Hatchback,5,6,Manual,42.3,") &&
							written.contains(",42.3,129,"));
		assertTrue(!startOn[0]);
	}

	@Test
	public void d_theSessionWindowExportsWriteTheirFiles() throws Exception
	{
		File temp = new File(System.getProperty("java.io.tmpdir"));
		openFirstSession();
		JFrame window = sessionWindow();
		int exports = 0;
		// Every button whose tooltip contains "to Excel" is run, and exactly three are expected.
		for (JButton button : findAll(window, JButton.class))
			if (button.getToolTipText() != null && button.getToolTipText().contains("to Excel"))
			{
				assertTrue(export(button, temp, "TrueMPG").length() > 0);
				exports++;
			}
		assertEquals(3, exports);
		press(window, "Ok");
	}

	@Test
	public void e_theListFiltersMovesToTheNextSessionAndDeletes() throws Exception
	{
		// A second session is added, so the list holds two sessions: this one and the one saved by
		// the first test.
		press(addSession("CD34EFG", "Vauxhall", "Astra"), "Ok");
		clickMenu("Test Sessions", "Test sessions");
		TestSessions list = (TestSessions)screen();
		JTable table = find(list, JTable.class);
		assertEquals(2, table.getRowCount());
		((JComboBox)get(list, "vehicleMake")).setSelectedItem("Ford");
		// Filtering on Ford leaves only the first test's Focus session.
		list.find();
		assertEquals(1, table.getRowCount());
		list.clearFilter();
		list.find();
		assertEquals(2, table.getRowCount());
		// The first row may be either session, so the check after Next expects whichever VRM it
		// did not open.
		TestSession session = openFirstSession();
		String first = session.getVRM();
		for (JButton button : findAll(sessionWindow(), JButton.class))
			if ("Next record".equals(button.getToolTipText()))
				SwingUtilities.invokeAndWait(button::doClick);
		assertEquals(first.equals("AB12CDE") ? "CD34EFG" : "AB12CDE", session.getVRM());
		press(sessionWindow(), "Ok");
		// Column 1 is read as the VRM to find the Astra row, whichever position the list gives it.
		int astra = table.getValueAt(0, 1).equals("CD34EFG") ? 0 : 1;
		table.setRowSelectionInterval(astra, astra);
		// The delete must remove only the selected session, leaving one row in the database and
		// one in the list.
		SwingUtilities.invokeAndWait(Params.navigation::actionDelete);
		assertEquals(1, count("select count(*) from tblTestSession"));
		assertEquals(1, table.getRowCount());
	}
}
