/*
 * Robolectric tests drive MainActivity through its menus, dialogs and list clicks, then check the
 * result both on screen and with SQL against the tables taFahrzeug, taVerbrauch and taService.
 * Each test seeds data through db() or fillUp, starts the activity, acts, and calls idle() or
 * yes() before it asserts. The fill-up tests follow how Diff and Verbrauch are derived from
 * neighbouring entries. In those tests a partial fill-up's litres count toward the next full one.
 * Private helpers at the end fill in the fill-up dialog and walk the load flow through
 * FileDialogCN.
 */
package com.obmezo.app.kfzkosten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainActivityTest extends AppTest {

	@Test
	public void startShowsVehiclesAndTheListsOfTheChosenOne() {
		long fid = db().addFahrzeug("Golf", "Benzin");
		fillUp(fid, day(0, -10), 10000, 40, 1.5, 1, 0);
		db().addService((int) fid, day(0, -5), "Inspektion", "199.0");

		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obmezo.app.kfzkosten");
		// The activity is started with the launcher's intent for the package, and the spinner and
		// both lists must still fill.
		MainActivity main = start(MainActivity.class, launch).get();

		Spinner sp = main.findViewById(R.id.spFahrzeug);
		ListView lvVerbrauch = main.findViewById(R.id.lvFahrzeuge);
		ListView lvService = main.findViewById(R.id.lvService);
		assertEquals(1, sp.getCount());
		assertEquals(1, lvVerbrauch.getCount());
		assertEquals(1, lvService.getCount());
		// The single fill-up row shows its Tacho value and the single service row shows its Art.
		assertEquals("10000", ((TextView) lvVerbrauch.getChildAt(0).findViewById(R.id.tvTacho)).getText());
		assertEquals("Inspektion", ((TextView) lvService.getChildAt(0).findViewById(R.id.tvArt)).getText());
	}

	@Test
	public void vehicleAddedOnVehiclesScreenEnablesTheMenu() {
		ActivityController<MainActivity> c = start(MainActivity.class, null);
		MainActivity main = c.get();
		ShadowActivity sm = shadowOf(main);
		// With no vehicle in the database, the new-fill-up menu item starts disabled.
		assertFalse(menu(main).findItem(R.id.action_newVerbrauch).isEnabled());

		sm.clickMenuItem(R.id.action_Fahrzeug);
		Intent toVehicles = sm.getNextStartedActivityForResult().intent;
		// The main activity is paused and stopped while Fahrzeuge is in front, so
		// restart().resume() below runs its return path.
		c.pause().stop();
		ActivityController<Fahrzeuge> f = start(Fahrzeuge.class, toVehicles);
		shadowOf(f.get()).clickMenuItem(R.id.action_newFahrzeug);
		Dialog d = dialog();
		type(d, R.id.etFahrzeug, "Golf");
		click(d, R.id.btOK);
		f.get().finish();
		// The result comes back as RESULT_CANCELED, yet the menu is enabled afterwards, so the
		// refresh does not hinge on RESULT_OK.
		sm.receiveResult(toVehicles, f.get().RESULT_CANCELED, null);
		c.restart().resume();
		idle();

		assertTrue(menu(main).findItem(R.id.action_newVerbrauch).isEnabled());
		newFillUp(main, "1000", "40", "1.5", true, true);
		assertEquals("1000", text("Select Tacho FROM taVerbrauch, taFahrzeug WHERE Fid = taFahrzeug._id AND Name = ?", "Golf"));
	}

	@Test
	@Config(shadows = DataDirectory.class)
	public void databaseIsSavedAndLoadedBack() {
		db().addFahrzeug("Golf", "Benzin");
		long polo = db().addFahrzeug("Polo", "Diesel");
		ActivityController<MainActivity> c = start(MainActivity.class, null);
		MainActivity main = c.get();
		shadowOf(main).clickMenuItem(R.id.action_SpeichernDB);
		Dialog d = dialog();
		type(d, R.id.etFileName, "test");
		click(d, R.id.btOK);
		// The saved copy is opened read-only and must hold both vehicles.
		SQLiteDatabase saved = SQLiteDatabase.openDatabase(new File(Environment.getExternalStorageDirectory(),
				"test.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(2, DatabaseUtils.queryNumEntries(saved, "taFahrzeug"));
		saved.close();

		// Polo is deleted after saving, so only loading test.db back can bring the count to two
		// again.
		db().deleteFahrzeug(polo);
		load(main, "test.db");
		assertEquals(2, ((Spinner) main.findViewById(R.id.spFahrzeug)).getCount());
	}

	@Test
	@Config(shadows = DataDirectory.class)
	public void aFileThatIsNoDatabaseOfTheAppIsNotLoaded() throws Exception {
		db().addFahrzeug("Golf", "Benzin");
		// The file holds plain text bytes, not an SQLite database.
		Files.write(new File(Environment.getExternalStorageDirectory(), "bad.db").toPath(), "kein SQLite".getBytes());
		MainActivity main = start(MainActivity.class, null).get();
		load(main, "bad.db");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("bad.db\n\nhat das falsche Datenbankformat"));
		Spinner sp = main.findViewById(R.id.spFahrzeug);
		assertEquals(1, sp.getCount());
		// Column 1 of the spinner's cursor holds the name, and Golf is still there after the
		// failed load.
		assertEquals("Golf", ((Cursor) sp.getItemAtPosition(0)).getString(1));

		// a file that cannot be read leaves the data as it was
		shadowOf(main).clickMenuItem(R.id.action_LadenDB);
		// yes() confirms replacing the current data, which a vehicle is present to trigger.
		yes();
		Intent toPicker = shadowOf(main).getNextStartedActivityForResult().intent;
		// The picker is bypassed: a path to weg.db, which is never written, is handed back
		// directly as RESULT_PATH.
		shadowOf(main).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH",
				new File(Environment.getExternalStorageDirectory(), "weg.db").getPath()));
		idle();
		assertEquals("Golf", text("Select group_concat(Name) FROM taFahrzeug"));
		assertEquals(1, sp.getCount());
	}

	@Test
	public void choosingAVehicleSwapsTheListsAndIsKept() {
		long golf = db().addFahrzeug("Golf", "Benzin");
		long polo = db().addFahrzeug("Polo", "Diesel");
		fillUp(golf, day(0, -10), 10000, 40, 1.5, 1, 0);
		fillUp(polo, day(0, -10), 20000, 30, 1.4, 1, 0);
		fillUp(polo, day(0, -5), 20500, 35, 1.4, 1, 1);
		ActivityController<MainActivity> c = start(MainActivity.class, null);
		Spinner sp = c.get().findViewById(R.id.spFahrzeug);
		assertEquals(1, ((ListView) c.get().findViewById(R.id.lvFahrzeuge)).getCount());

		// Position 1 is Polo, whose two fill-ups replace the Golf's single row after idle().
		sp.setSelection(1);
		idle();
		assertEquals(2, ((ListView) c.get().findViewById(R.id.lvFahrzeuge)).getCount());
		// The instance is destroyed and a fresh one started, so the selection must outlive the
		// activity.
		c.pause().stop().destroy();

		MainActivity again = start(MainActivity.class, null).get();
		assertEquals(polo, ((Spinner) again.findViewById(R.id.spFahrzeug)).getSelectedItemId());
		assertEquals(2, ((ListView) again.findViewById(R.id.lvFahrzeuge)).getCount());
	}

	@Test
	public void fillUpIsAddedEditedAndDeleted() {
		long fid = db().addFahrzeug("Golf", "Benzin");
		MainActivity main = start(MainActivity.class, null).get();
		newFillUp(main, "10000", "40", "1.5", true, true);
		newFillUp(main, "10500", "45.68", "1.789", true, true);
		// Kosten is Liter times Preis, here 45.68 × 1.789 = 81.72152, and Diff is 10500 − 10000 =
		// 500.
		assertEquals(45.68 * 1.789, num("Select Kosten FROM taVerbrauch WHERE Tacho = 10500"), 1e-9);
		assertEquals(500, num("Select Diff FROM taVerbrauch WHERE Tacho = 10500"), 1e-9);

		ListView lv = main.findViewById(R.id.lvFahrzeuge);
		// Position 0 is the newest entry, so the dialog opens with 10500.
		shadowOf(lv).performItemClick(0);
		Dialog d = dialog();
		assertEquals("10500", ((EditText) d.findViewById(R.id.etTacho)).getText().toString());
		type(d, R.id.etTacho, "10400");
		click(d, R.id.btOK);
		// Lowering the reading to 10400 shrinks Diff to 10400 − 10000 = 400.
		assertEquals(400, num("Select Diff FROM taVerbrauch WHERE _id = ?", lv.getItemIdAtPosition(0)), 1e-9);

		// A long click deletes the entry after confirmation, leaving only the 10000 entry.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		yes();
		assertEquals("1", text("Select count(*) FROM taVerbrauch WHERE Fid = ?", fid));
		assertEquals(1, lv.getCount());
	}

	@Test
	public void fillUpsRecalculateDistanceAndConsumptionOfTheirNeighbours() {
		db().addFahrzeug("Golf", "Benzin");
		MainActivity main = start(MainActivity.class, null).get();
		newFillUp(main, "10000", "40", "1.5", true, true);
		newFillUp(main, "10300", "10", "1.5", false, true);
		newFillUp(main, "10800", "40.5", "1.5", true, true);
		// The oldest entry has nothing older to measure from, so Diff and Verbrauch stay 0.
		assertEquals(0, num("Select Diff FROM taVerbrauch WHERE Tacho = 10000"), 1e-9);
		assertEquals(0.0, num("Select Verbrauch FROM taVerbrauch WHERE Tacho = 10000"), 1e-9);
		assertEquals(300, num("Select Diff FROM taVerbrauch WHERE Tacho = 10300"), 1e-9);
		// the partial fill-up's litres count for the next full one, over the distance since the last full one
		assertEquals(500, num("Select Diff FROM taVerbrauch WHERE Tacho = 10800"), 1e-9);
		// 10 + 40.5 = 50.5 litres over 10800 − 10000 = 800 gives 100 × 50.5 / 800 ≈ 6.31.
		assertEquals(100 * 50.5 / 800, num("Select Verbrauch FROM taVerbrauch WHERE Tacho = 10800"), 1e-9);

		// a new entry between two: its newer (partial) neighbour and the next full one follow
		newFillUp(main, "10100", "20", "1.5", true, true);
		// 10100 − 10000 = 100 with 20 litres gives 100 × 20 / 100 = 20.0.
		assertEquals(100, num("Select Diff FROM taVerbrauch WHERE Tacho = 10100"), 1e-9);
		assertEquals(20.0, num("Select Verbrauch FROM taVerbrauch WHERE Tacho = 10100"), 1e-9);
		// The partial at 10300 now measures from 10100, giving 200, and the full one at 10800
		// spans 700 with the same 50.5 litres.
		assertEquals(200, num("Select Diff FROM taVerbrauch WHERE Tacho = 10300"), 1e-9);
		assertEquals(100 * 50.5 / 700, num("Select Verbrauch FROM taVerbrauch WHERE Tacho = 10800"), 1e-9);

		// deleting the middle partial entry bridges its newer neighbour to the older one
		ListView lv = main.findViewById(R.id.lvFahrzeuge);
		// The list runs newest first (10800, 10300, 10100, 10000), so position 1 is the partial at
		// 10300.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, lv.getItemIdAtPosition(1));
		yes();
		assertEquals(700, num("Select Diff FROM taVerbrauch WHERE Tacho = 10800"), 1e-9);
		// Without the partial's 10 litres, only 40.5 remain over 10800 − 10100 = 700.
		assertEquals(100 * 40.5 / 700, num("Select Verbrauch FROM taVerbrauch WHERE Tacho = 10800"), 1e-9);

		// deleting the oldest leaves its newer neighbour without a reference
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, lv.getItemIdAtPosition(2));
		yes();
		// Position 2 of 10800, 10100, 10000 was the oldest, so 10100 has no older entry and both
		// of its values drop to 0.
		assertEquals(0, num("Select Diff FROM taVerbrauch WHERE Tacho = 10100"), 1e-9);
		assertEquals(0.0, num("Select Verbrauch FROM taVerbrauch WHERE Tacho = 10100"), 1e-9);
	}

	@Test
	public void partialFillUpsAtEitherEndOfTheListLeaveTheSpanOpen() {
		db().addFahrzeug("Golf", "Benzin");
		db().addFahrzeug("Transporter", "Diesel");
		MainActivity main = start(MainActivity.class, null).get();
		newFillUp(main, "20000", "42.0", "1.6", true, true);
		newFillUp(main, "20600", "44.5", "1.6", true, true);
		newFillUp(main, "20900", "18.0", "1.6", false, true);
		ListView lv = main.findViewById(R.id.lvFahrzeuge);
		// Position 1 of 20900, 20600, 20000 is the full entry at 20600, whose litres change to
		// 45.5.
		shadowOf(lv).performItemClick(1);
		type(dialog(), R.id.etLiter, "45.5");
		click(dialog(), R.id.btOK);
		assertEquals(600, num("Select Diff FROM taVerbrauch WHERE Tacho = 20600"), 1e-9);
		// 100 × 45.5 / 600 ≈ 7.58.
		assertEquals(100 * 45.5 / 600, num("Select Verbrauch FROM taVerbrauch WHERE Tacho = 20600"), 1e-9);
		assertEquals(300, num("Select Diff FROM taVerbrauch WHERE Tacho = 20900"), 1e-9);
		// The newest entry is partial and no full one follows it, so its Verbrauch stays 0 even
		// though Diff is 300.
		assertEquals(0.0, num("Select Verbrauch FROM taVerbrauch WHERE Tacho = 20900"), 1e-9);

		((Spinner) main.findViewById(R.id.spFahrzeug)).setSelection(1);
		// Position 1 selects the Transporter, whose list starts empty.
		idle();
		newFillUp(main, "52000", "30.0", "1.589", false, true);
		// A partial entry with no older one shows "-" for Diff.
		assertEquals("-", ((TextView) lv.getChildAt(0).findViewById(R.id.tvDiff)).getText().toString());
		newFillUp(main, "52780", "70.1", "1.569", true, true);
		shadowOf(lv).performItemClick(1); // the partial oldest, saved again, recalculates its newer neighbour
		click(dialog(), R.id.btOK);
		assertEquals(780, num("Select Diff FROM taVerbrauch WHERE Tacho = 52780"), 1e-9);
		// The oldest partial's 30 litres are not counted: Diff is 52780 − 52000 = 780 and
		// Verbrauch is 100 × 70.1 / 780 ≈ 8.99.
		assertEquals(100 * 70.1 / 780, num("Select Verbrauch FROM taVerbrauch WHERE Tacho = 52780"), 1e-9);
	}

	@Test
	public void entryDialogsStoreZeroForEmptyOrTooHighValues() {
		db().addFahrzeug("Golf", "Benzin");
		MainActivity main = start(MainActivity.class, null).get();
		newFillUp(main, "", "", "", true, true);
		// One save attempt with all three fields empty reports each missing field.
		assertTrue(ShadowToast.showedToast("Tachostand nicht angegeben!"));
		assertTrue(ShadowToast.showedToast("Tankvolumen nicht angegeben!"));
		assertTrue(ShadowToast.showedToast("Preis/l nicht angegeben!"));
		// Each of the three numbers is reported as too high by the toasts below.
		Dialog d = openFillUp(main, "1000001", "1000.01", "5.01", true, true);
		((Button) d.findViewById(R.id.btDatum)).setText(date(day(0, 1)));
		// The date button is moved one day ahead here and two days ahead below, so each of the
		// three entries has a different date.
		click(d, R.id.btOK);
		assertTrue(ShadowToast.showedToast("Tachostand zu hoch!"));
		assertTrue(ShadowToast.showedToast("Tankvolumen zu hoch!"));
		assertTrue(ShadowToast.showedToast("Preis/l zu hoch!"));
		// a lone decimal point is no number either
		d = openFillUp(main, "1000", ".", ".", true, true);
		((Button) d.findViewById(R.id.btDatum)).setText(date(day(0, 2)));
		click(d, R.id.btOK);
		// All three stored rows have Liter and Preis 0, but only the empty and the too-high rows
		// have Tacho 0, because the third kept 1000; hence the counts 3 and 2.
		assertEquals("3", text("Select count(*) FROM taVerbrauch WHERE Liter = 0 AND Preis = 0"));
		assertEquals("2", text("Select count(*) FROM taVerbrauch WHERE Tacho = 0 AND Liter = 0 AND Preis = 0"));

		shadowOf(main).clickMenuItem(R.id.action_newService);
		click(dialog(), R.id.btOK);
		assertTrue(ShadowToast.showedToast("Kosten nicht angegeben!"));
		shadowOf(main).clickMenuItem(R.id.action_newService);
		type(dialog(), R.id.etKosten, "100000.01");
		click(dialog(), R.id.btOK);
		assertTrue(ShadowToast.showedToast("Kosten zu hoch"));
		shadowOf(main).clickMenuItem(R.id.action_newService);
		type(dialog(), R.id.etKosten, ".");
		click(dialog(), R.id.btOK);
		// The empty, too-high and lone-point costs each end up as a service row with Kosten 0.
		assertEquals("3", text("Select count(*) FROM taService WHERE Kosten = 0"));
	}

	@Test
	public void datePickerWritesTheChosenDate() {
		db().addFahrzeug("Golf", "Benzin");
		MainActivity main = start(MainActivity.class, null).get();
		Dialog d = openFillUp(main, "10000", "40", "1.5", true, true);
		click(d, R.id.btDatum);
		AlertDialog picker = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("NoticeDialogFragment")).getDialog();
		((DatePicker) picker.findViewById(R.id.datePickerDlg)).updateDate(2024, 2, 5);
		// DatePicker months count from zero, so month index 2 appears as 03 in the dd.MM.yyyy
		// button text.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("05.03.2024", ((Button) d.findViewById(R.id.btDatum)).getText().toString());
		click(d, R.id.btOK);
		// Datum is stored as milliseconds and formats back to the picked day.
		assertEquals(date(Long.parseLong(text("Select Datum FROM taVerbrauch"))), "05.03.2024");
	}

	@Test
	public void serviceIsAddedEditedAndDeleted() {
		long fid = db().addFahrzeug("Golf", "Benzin");
		MainActivity main = start(MainActivity.class, null).get();
		shadowOf(main).clickMenuItem(R.id.action_newService);
		Dialog d = dialog();
		type(d, R.id.etArt, "Inspektion");
		type(d, R.id.etKosten, "199.999");
		click(d, R.id.btOK);
		// 199.999 reads back as 200.0, rounded at two decimals.
		assertEquals(200.0, num("Select Kosten FROM taService WHERE Fid = ? AND Art = 'Inspektion'", fid), 1e-9);

		ListView lv = main.findViewById(R.id.lvService);
		shadowOf(lv).performItemClick(0);
		d = dialog();
		assertEquals("Inspektion", ((EditText) d.findViewById(R.id.etArt)).getText().toString());
		type(d, R.id.etArt, "Reifen");
		click(d, R.id.btOK);
		assertEquals("Reifen", text("Select Art FROM taService"));

		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(0), 0, lv.getItemIdAtPosition(0));
		yes();
		assertEquals("0", text("Select count(*) FROM taService"));
		assertEquals(0, lv.getCount());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeRadioButtonsShowOneListOrTheOther() {
		MainActivity main = start(MainActivity.class, null).get();
		ListView lvVerbrauch = main.findViewById(R.id.lvFahrzeuge);
		ListView lvService = main.findViewById(R.id.lvService);
		// In landscape the service list starts collapsed to height 0, leaving the fill-up list
		// visible.
		assertEquals(0, lvService.getLayoutParams().height);
		((RadioButton) main.findViewById(R.id.rbService)).performClick();
		assertEquals(0, lvVerbrauch.getLayoutParams().height);
		// Clicking rbService collapses the fill-up list and gives the service list weight 1, and
		// rbTanken below swaps them back.
		assertEquals(1f, ((LinearLayout.LayoutParams) lvService.getLayoutParams()).weight, 0);
		((RadioButton) main.findViewById(R.id.rbTanken)).performClick();
		assertEquals(0, lvService.getLayoutParams().height);
		assertEquals(1f, ((LinearLayout.LayoutParams) lvVerbrauch.getLayoutParams()).weight, 0);
	}

	@Test
	public void csvHoldsVehiclesFillUpsAndServices() throws Exception {
		long fid = db().addFahrzeug("Golf", "Benzin");
		long id = fillUp(fid, day(0, -1), 10000, 40.5, 1.5, 1, 0);
		db().addService((int) fid, day(0, -1), "Inspektion", "199.5");
		MainActivity main = start(MainActivity.class, null).get();
		shadowOf(main).clickMenuItem(R.id.action_SpeichernCSV);
		type(dialog(), R.id.etFileName, "export.txt");
		click(dialog(), R.id.btOK);

		// Although export.txt was typed, the file is written as export.csv.
		List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(), "export.csv").toPath());
		String d = date(day(0, -1));
		// Each table is a header row, then its rows with ';' between fields and ',' as the decimal
		// mark, then a blank line. The first fill-up has Diff null and Kosten 40.5 × 1.5 = 60.75,
		// and the service has _id 1.
		assertEquals(Arrays.asList("_id;Name;Sprit", fid + ";Golf;Benzin", "",
				"Fid;_id;Datum;Tacho;Diff;Liter;Preis;Kosten;Verbrauch;Voll;Reihe",
				fid + ";" + id + ";" + d + ";10000;null;40,5;1,5;60,75;0;1;0", "",
				"Fid;_id;Datum;Art;Kosten", fid + ";1;" + d + ";Inspektion;199,5", ""), lines);

		// a file that cannot be written is reported
		shadowOf(main).clickMenuItem(R.id.action_SpeichernCSV);
		// The name lies inside a subfolder fehlt that is never created, so the write fails and a
		// toast reports it.
		type(dialog(), R.id.etFileName, "fehlt/export");
		click(dialog(), R.id.btOK);
		assertEquals("Dateifehler aufgetreten!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAllDataAfterYes() {
		long fid = db().addFahrzeug("Golf", "Benzin");
		fillUp(fid, day(0, -1), 10000, 40, 1.5, 1, 0);
		db().addService((int) fid, day(0, -1), "Inspektion", "199.5");
		MainActivity main = start(MainActivity.class, null).get();
		shadowOf(main).clickMenuItem(R.id.action_LoeschenDB);
		yes();
		// One query adds up the row counts of all three tables.
		assertEquals("0", text("Select (Select count(*) FROM taFahrzeug) + (Select count(*) FROM taVerbrauch)"
				+ " + (Select count(*) FROM taService)"));
		assertEquals(0, ((Spinner) main.findViewById(R.id.spFahrzeug)).getCount());
		assertEquals(0, ((ListView) main.findViewById(R.id.lvFahrzeuge)).getCount());
		// With no vehicle left, the new-fill-up item is disabled again.
		assertFalse(menu(main).findItem(R.id.action_newVerbrauch).isEnabled());
	}

	/**
	 * Uses the same dd.MM.yyyy pattern in the German locale as the date button, so values compare
	 * as text.
	 */
	private static String date(long ms) {
		return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(new Date(ms));
	}

	/** Menu "new fill-up", the dialog filled but not yet confirmed. */
	private static Dialog openFillUp(MainActivity main, String tacho, String liter, String preis, boolean voll, boolean reihe) {
		shadowOf(main).clickMenuItem(R.id.action_newVerbrauch);
		Dialog d = dialog();
		type(d, R.id.etTacho, tacho);
		type(d, R.id.etLiter, liter);
		type(d, R.id.etPreis, preis);
		((CheckBox) d.findViewById(R.id.cbVoll)).setChecked(voll);
		((CheckBox) d.findViewById(R.id.cbReihe)).setChecked(reihe);
		return d;
	}

	private static void newFillUp(MainActivity main, String tacho, String liter, String preis, boolean voll, boolean reihe) {
		// Fills in the fill-up dialog through openFillUp and confirms it with btOK.
		click(openFillUp(main, tacho, liter, preis, voll, reihe), R.id.btOK);
	}

	@Test
	@Config(shadows = DataDirectory.class)
	public void loadingIntoAnEmptyAppAsksNothingAndEnablesTheMenu() throws Exception {
		db().addFahrzeug("Golf", "Benzin");
		// The app's database file, holding Golf, is copied out before all vehicles are deleted.
		Files.copy(RuntimeEnvironment.getApplication().getDatabasePath("kfzkosten.db").toPath(),
				new File(Environment.getExternalStorageDirectory(), "full.db").toPath());
		db().deleteAllFahrzeug();
		MainActivity main = start(MainActivity.class, null).get();
		assertFalse(menu(main).findItem(R.id.action_newVerbrauch).isEnabled());
		// FahrzeugOK is false here, so load() skips the yes() confirmation.
		load(main, "full.db");
		assertEquals(1, ((Spinner) main.findViewById(R.id.spFahrzeug)).getCount());
		assertTrue(menu(main).findItem(R.id.action_newVerbrauch).isEnabled());
	}

	/** Menu "load DB", confirmed when there is data, the file picked in FileDialogCN and handed back. */
	private void load(MainActivity main, String name) {
		// FahrzeugOK is read before the menu click, because a confirmation appears only when there
		// is data.
		boolean data = main.FahrzeugOK;
		shadowOf(main).clickMenuItem(R.id.action_LadenDB);
		if (data) {
			yes();
		}
		Intent toPicker = shadowOf(main).getNextStartedActivityForResult().intent;
		FileDialogCN picker = start(FileDialogCN.class, toPicker).get();
		ListView list = picker.getListView();
		// Each list item equal to name is clicked, and the click must finish the picker, as
		// asserted below.
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		assertTrue(picker.isFinishing());
		// The picker's result code and intent are passed to the main activity as its activity
		// result.
		shadowOf(main).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}
}
