/*
 * Tests the vehicle screen through its menu and dialogs. newVehicle opens the new-vehicle dialog
 * from the menu, fills in a name and a fuel, and confirms. One test adds, edits and deletes
 * vehicles and checks the database after each step. The other checks that an empty or repeated
 * name only brings a toast and stores nothing.
 */
package com.obmezo.app.kfzkosten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FahrzeugeTest extends AppTest {

	@Test
	public void vehicleIsAddedEditedAndDeletedWithItsEntries() {
		Fahrzeuge screen = start(Fahrzeuge.class, null).get();
		ListView lv = screen.findViewById(R.id.lvFahrzeug);
		newVehicle(screen, "Polo", R.id.rbDiesel);
		newVehicle(screen, "Golf", R.id.rbBenzin);
		// Golf, added second, is expected at the top of the list.
		assertEquals("Golf", ((TextView) lv.getChildAt(0).findViewById(R.id.tvName)).getText());
		assertEquals("Diesel", text("Select Sprit FROM taFahrzeug WHERE Name = 'Polo'"));

		// Tapping Polo's row opens the edit dialog filled with its stored name and fuel.
		shadowOf(lv).performItemClick(1);
		Dialog d = dialog();
		assertEquals("Polo", ((EditText) d.findViewById(R.id.etFahrzeug)).getText().toString());
		assertTrue(((RadioButton) d.findViewById(R.id.rbDiesel)).isChecked());
		type(d, R.id.etFahrzeug, "Polo GTI");
		((RadioButton) d.findViewById(R.id.rbBenzin)).setChecked(true);
		click(d, R.id.btOK);
		assertEquals("Benzin", text("Select Sprit FROM taFahrzeug WHERE Name = 'Polo GTI'"));

		// The adapter's item ids are used here as the vehicles' Fid for the seeded rows.
		long polo = lv.getItemIdAtPosition(1);
		long golf = lv.getItemIdAtPosition(0);
		fillUp(polo, day(0, -1), 1000, 40, 1.5, 1, 0);
		fillUp(golf, day(0, -1), 2000, 40, 1.5, 1, 0);
		db().addService((int) polo, day(0, -1), "Inspektion", "100");
		// The long click asks for confirmation, and yes answers it. Afterwards Polo's fill-ups and
		// services must be gone, while Golf's fill-up stays.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(1), 1, polo);
		yes();
		assertEquals(1, lv.getCount());
		assertEquals("Golf", text("Select group_concat(Name) FROM taFahrzeug"));
		assertEquals("0", text("Select (Select count(*) FROM taVerbrauch WHERE Fid = ?)"
				+ " + (Select count(*) FROM taService WHERE Fid = ?)", polo, polo));
		assertEquals("1", text("Select count(*) FROM taVerbrauch WHERE Fid = ?", golf));
	}

	@Test
	public void anEmptyOrDuplicateNameIsNotStored() {
		Fahrzeuge screen = start(Fahrzeuge.class, null).get();
		newVehicle(screen, "Golf", R.id.rbBenzin);
		// An empty name must bring the toast and no new row.
		newVehicle(screen, "", R.id.rbBenzin);
		assertEquals("Sie haben noch keine Bezeichnung f\u00fcr das neue Fahrzeug eingegeben!",
				ShadowToast.getTextOfLatestToast());
		// The same name with a different fuel still counts as a duplicate.
		newVehicle(screen, "Golf", R.id.rbDiesel);
		assertEquals("Es existiert bereits ein Fahrzeug mit dieser Bezeichnung!", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text("Select count(*) FROM taFahrzeug"));
	}

	private static void newVehicle(Fahrzeuge screen, String name, int sprit) {
		shadowOf(screen).clickMenuItem(R.id.action_newFahrzeug);
		Dialog d = dialog();
		type(d, R.id.etFahrzeug, name);
		((RadioButton) d.findViewById(sprit)).setChecked(true);
		click(d, R.id.btOK);
	}
}
