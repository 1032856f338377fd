/*
 * Checks the upgrade of a version 1 database. It builds the old schema by hand under the app's
 * database name, marks it as version 1 and closes it. Starting MainActivity then opens it through
 * the app, which upgrades it. The checks cover the vehicle list and the values the upgrade fills
 * into the new columns.
 */
package com.obmezo.app.kfzkosten;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class DBOpenHelperTest extends AppTest {

	@Test
	public void aVersionOneDatabaseIsUpgradedWhenTheAppOpensIt() {
		// The test relies on the app opening this same file name, so the app finds this old
		// database.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("kfzkosten.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
		v1.execSQL("CREATE TABLE taFahrzeug (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name STRING, Sprit STRING)");
		v1.execSQL("CREATE TABLE taVerbrauch (_id INTEGER PRIMARY KEY AUTOINCREMENT, Fid INTEGER, Datum INTEGER,"
				+ " Tacho INTEGER, Liter STRING, Preis STRING, Kosten STRING, Verbrauch STRING)");
		v1.execSQL("CREATE TABLE taService (_id INTEGER PRIMARY KEY AUTOINCREMENT, Fid INTEGER, Datum INTEGER,"
				+ " Art STRING, Kosten STRING)");
		v1.execSQL("INSERT INTO taFahrzeug (Name, Sprit) VALUES ('Golf', 'Benzin'), ('Polo', 'Diesel')");
		// entered out of date order: the new columns follow the dates
		v1.execSQL("INSERT INTO taVerbrauch (Fid, Datum, Tacho, Liter, Preis, Kosten, Verbrauch) VALUES"
				+ " (1, 3000, 12000, '40', '1.5', '60', '8.0'), (1, 1000, 10000, '40', '1.5', '60', '0'),"
				+ " (1, 2000, 11200, '40', '1.5', '60', '5.0'), (2, 1000, 5000, '30', '1.5', '45', '0')");
		// A version lower than the helper's makes it run its upgrade on the next open.
		v1.setVersion(1);
		v1.close();

		// Expected per vehicle in date order: Diff is the distance from the previous odometer
		// reading (11200 − 10000 = 1200, 12000 − 11200 = 800) and 0 for each vehicle's first row,
		// whose Reihe is 0 while later rows get 1.
		MainActivity main = start(MainActivity.class, null).get();
		assertEquals(3, ((ListView) main.findViewById(R.id.lvFahrzeuge)).getCount());
		// Diff:Voll:Reihe:Tacho by vehicle and date
		assertEquals("0:1:0:10000,1200:1:1:11200,800:1:1:12000,0:1:0:5000", text("Select group_concat(Diff || ':'"
				+ " || Voll || ':' || Reihe || ':' || Tacho) FROM (Select * FROM taVerbrauch ORDER BY Fid, Datum)"));
	}
}
