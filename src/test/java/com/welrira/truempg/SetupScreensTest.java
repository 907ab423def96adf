/*
 * Adds rows through each Setup screen and checks they are listed when the screen is opened again,
 * then filters and deletes vehicle models, saves the parameters dialog, drives the Edit menu on a
 * focused field and opens the help pages. Tests run in name order over one program and database,
 * so later tests rely on rows such as Ford and Focus saved by earlier ones.
 */
package com.welrira.truempg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import com.welrira.textfields.NumberField;
import com.welrira.textfields.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupScreensTest extends DatabaseTestCase
{
	@BeforeClass
	public static void start() throws Exception
	{
		startProgram();
	}

	/**
	 * Calls a public no-argument method by name, so add can be invoked on whichever screen class
	 * the menu opened; setAccessible lifts Java access checks on the call.
	 */
	private static void call(Object screen, String method) throws Exception
	{
		Method m = screen.getClass().getMethod(method);
		m.setAccessible(true);
		m.invoke(screen);
	}

	/**
	 * Opens the screen from the Setup menu, adds a row with the values, saves it, and opens the
	 * screen again; returns its table.
	 */
	private static JTable addAndSave(String menuItem, Object... values) throws Exception
	{
		clickMenu("Setup", menuItem);
		Object screen = screen();
		JTable table = find((java.awt.Container)screen, JTable.class);
		// Clears any selection before adding, since the values are then typed into row 0.
		table.clearSelection();
		call(screen, "add");
		for (int column = 0; column < values.length; column++)
			type(table, 0, column, values[column]);
		// Messages are cleared first so that an empty list after saving shows the save raised no
		// message.
		messages.clear();
		Params.navigation.actionSave();
		assertEquals("[]", messages.toString());
		// The table is returned after the screen is opened again, so callers check the rows as
		// listed after saving.
		clickMenu("Setup", menuItem);
		return table;
	}

	@Test
	public void a_vehicleMakesModelsAndDerivativesAreAddedAndListed() throws Exception
	{
		JTable makes = addAndSave("Vehicle makes", "Ford");
		assertTrue(rowOf(makes, 0, "Ford") >= 0);
		// Models name their make and derivatives name make and model, so Ford and then Focus must
		// be saved before the rows that refer to them.
		JTable models = addAndSave("Vehicle models", "Ford", "Focus");
		assertTrue(rowOf(models, 1, "Focus") >= 0);
		JTable derivatives = addAndSave("Vehicle derivatives", "Ford", "Focus", "1.6 Zetec");
		assertTrue(rowOf(derivatives, 2, "1.6 Zetec") >= 0);
	}

	@Test
	public void b_fuelTypesBodyStylesAndTyreModelsAreAddedAndListed() throws Exception
	{
		JTable fuels = addAndSave("Fuel types", "Diesel", "0.832");
		assertTrue(rowOf(fuels, 0, "Diesel") >= 0);
		JTable bodies = addAndSave("Body styles", "Hatchback");
		assertTrue(rowOf(bodies, 0, "Hatchback") >= 0);
		// The tyre make is saved first because the tyre model row names it.
		addAndSave("Tyre makes", "Michelin");
		JTable tyres = addAndSave("Tyre models", "Michelin", "Energy Saver");
		assertTrue(rowOf(tyres, 1, "Energy Saver") >= 0);
	}

	@Test
	public void c_vehicleModelsFilterByMakeAndDelete() throws Exception
	{
		addAndSave("Vehicle makes", "Vauxhall");
		JTable models = addAndSave("Vehicle models", "Vauxhall", "Astra");
		VehicleModel screen = (VehicleModel)screen();
		JComboBox filter = find(screen, JComboBox.class);
		// Filtering by Ford leaves only Focus from the first test; clearing the filter shows both
		// Focus and Astra.
		filter.setSelectedItem("Ford");
		screen.find();
		assertEquals(1, models.getRowCount());
		assertEquals("Focus", models.getValueAt(0, 1));
		screen.clearFilter();
		screen.find();
		assertEquals(2, models.getRowCount());
		models.setRowSelectionInterval(rowOf(models, 1, "Astra"), rowOf(models, 1, "Astra"));
		// Delete runs on the event dispatch thread and waits, then the database is checked
		// directly for Astra.
		SwingUtilities.invokeAndWait(Params.navigation::actionDelete);
		assertEquals(0, count("select count(*) from tblVehicleModel where Description = 'Astra'"));
	}

	@Test
	public void d_parametersDialogLoadsAndSavesRowOne() throws Exception
	{
		JDialog dialog = openDialog("TrueMPG - Parameters", "Setup", "Parameters");
		SwingUtilities.invokeAndWait(() -> {
			// Every number field on the dialog is set to 35 on the event dispatch thread before
			// Okay is pressed.
			for (NumberField number : findAll(dialog, NumberField.class))
				number.setNumber(35);
		});
		press(dialog, "Okay");
		// Row 1 of tblParameters holds the saved value, and the reopened dialog's first number
		// field shows 35 again.
		assertEquals(35, count("select AverageACLoad from tblParameters where ID = 1"));
		JDialog again = openDialog("TrueMPG - Parameters", "Setup", "Parameters");
		assertEquals(35, find(again, NumberField.class).getNumber());
		again.dispose();
	}

	@Test
	public void e_editMenuActsOnTheFocusedTextField() throws Exception
	{
		// The frame is shown so the field can take keyboard focus.
		TrueMPG.showFrame();
		clickMenu("Setup", "Security", "System users");
		TextField field = find((UserDetails)screen(), TextField.class);
		SwingUtilities.invokeAndWait(() -> {
			field.setText("JB");
			field.requestFocusInWindow();
		});
		// Focus arrives asynchronously, so this waits up to 50 times 50 ms, 2.5 seconds, for the
		// field to own it.
		for (int i = 0; i < 50 && !field.isFocusOwner(); i++)
			Thread.sleep(50);
		clickMenu("Edit", "Select all");
		assertEquals("JB", field.getSelectedText());
		clickMenu("Edit", "Copy");
		clickMenu("Edit", "Clear all");
		assertEquals("", field.getText());
		clickMenu("Edit", "Paste");
		// Pasting twice after Copy and Clear all gives JB twice, JBJB.
		clickMenu("Edit", "Paste");
		assertEquals("JBJB", field.getText());
		clickMenu("Edit", "Select all");
		clickMenu("Edit", "Cut");
		assertEquals("", field.getText());
	}

	@Test
	public void f_helpShowsTheContentsTheScreensPageAndAbout() throws Exception
	{
		JDialog help = openDialog("TrueMPG - Help", "Help", "Help topics");
		assertTrue(find(help, JEditorPane.class).getPage().toString().endsWith("Help/index.html"));
		help.dispose();
		// Opening Vehicle makes first makes the screen help show that screen's page instead of the
		// contents page.
		clickMenu("Setup", "Vehicle makes");
		JDialog screenHelp = openDialog("TrueMPG - Help", "Help", "Help using this screen");
		assertTrue(find(screenHelp, JEditorPane.class).getPage().toString().endsWith("Help/VehicleMakes.html"));
		screenHelp.dispose();
		messages.clear();
		// About reports through the message list, which must include the code version.
		clickMenu("Help", "About TrueMPG...");
		assertTrue(messages.toString().contains("Version " + Params.codeVersion));
	}
}
