/*
 * Owns the SQLite schema of three tables: vehicles, fuel-up entries and service entries. The last
 * two point to a vehicle through Fid. Each insert, update and delete has its own method that opens
 * the writable database, runs one statement and returns the new row id or the affected-row count.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is lower
 * than DATABASE_VERSION. The version-2 upgrade adds three columns to the fuel table and fills them
 * per vehicle in date order. No foreign keys are declared, so a vehicle's dependent rows are
 * removed through the Fid-based deletes.
 */
package com.obmezo.app.kfzkosten;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBOpenHelper extends SQLiteOpenHelper
{
	private static final String	DATABASE_NAME					= "kfzkosten.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored older number on
	 * existing databases, so every new version needs its own oldVersion branch there.
	 */
	private static final int	DATABASE_VERSION				= 2;

	public static final String	TABLE_FAHRZEUG					= "taFahrzeug";
	private static final String	DATABASE_CREATE_FAHRZEUG		= "CREATE TABLE "
																		+ TABLE_FAHRZEUG
																		+ " (_id\tINTEGER PRIMARY KEY AUTOINCREMENT,"
																		+ "Name STRING, Sprit STRING) ";

	public static final String	TABLE_VERBRAUCH					= "taVerbrauch";
	/**
	 * New installs get Diff, Voll and Reihe directly from this statement, so the ALTER statements
	 * below run only on databases created at version 1; both definitions must stay in step.
	 */
	private static final String	DATABASE_CREATE_VERBRAUCH		= "CREATE TABLE "
																		+ TABLE_VERBRAUCH
																		+ " (_id\tINTEGER PRIMARY KEY AUTOINCREMENT,"
																		+ "Fid INTEGER, Datum INTEGER, Tacho INTEGER, "
																		+ "Diff INTEGER, "
																		+ "Liter STRING, "
																		+ "Preis STRING, Kosten STRING, "
																		+ "Verbrauch STRING, "
																		+ "Voll INTEGER, Reihe INTEGER) ";
	/**
	 * SQLite's ALTER TABLE adds a single column per statement, which is why the three new columns
	 * need three separate statements.
	 */
	private static final String	DATABASE_ALTER_VERBRAUCH_1A		= "ALTER TABLE "
																		+ TABLE_VERBRAUCH
																		+ " ADD COLUMN Diff INTEGER";
	private static final String	DATABASE_ALTER_VERBRAUCH_1B		= "ALTER TABLE "
																		+ TABLE_VERBRAUCH
																		+ " ADD COLUMN Voll INTEGER";
	private static final String	DATABASE_ALTER_VERBRAUCH_1C		= "ALTER TABLE "
																		+ TABLE_VERBRAUCH
																		+ " ADD COLUMN Reihe INTEGER";

	public static final String	TABLE_SERVICE					= "taService";
	private static final String	DATABASE_CREATE_SERVICE			= "CREATE TABLE "
																		+ TABLE_SERVICE
																		+ " (_id\tINTEGER PRIMARY KEY AUTOINCREMENT,"
																		+ "Fid INTEGER, Datum INTEGER, "
																		+ "Art STRING, Kosten STRING) ";

	public DBOpenHelper(Context context)
	{
		// The null CursorFactory selects the default cursor. The first getWritableDatabase call on
		// this name and version decides whether onCreate, onUpgrade or neither runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(DATABASE_CREATE_FAHRZEUG);
		db.execSQL(DATABASE_CREATE_VERBRAUCH);
		db.execSQL(DATABASE_CREATE_SERVICE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Only databases stored below version 2 take this branch; a database already at version 2
		// passes through unchanged.
		if (oldVersion < 2)
		{
			db.execSQL(DATABASE_ALTER_VERBRAUCH_1A);
			db.execSQL(DATABASE_ALTER_VERBRAUCH_1B);
			db.execSQL(DATABASE_ALTER_VERBRAUCH_1C);

			// fill the new columns for existing entries, Diff from consecutive Tacho values
			String mSqlFahrzeug = "Select _id FROM taFahrzeug ORDER BY _id ";
			Cursor cFahrzeug = db.rawQuery(mSqlFahrzeug, null);
			if (cFahrzeug != null)
			{
				// Placing the cursor before the first row lets the while loop visit every vehicle,
				// including the first.
				cFahrzeug.moveToPosition(-1);
				while (cFahrzeug.moveToNext())
				{
					// One vehicle's fuel rows in ascending Datum order, so each row's predecessor
					// is the previous fuel-up of the same vehicle.
					String mSqlCalc = "Select _id, Tacho, Diff, Voll, Reihe FROM taVerbrauch "
							+ "WHERE Fid = ? ORDER BY Datum ASC ";
					Cursor cCalc = db.rawQuery(mSqlCalc, new String[] { String.valueOf(cFahrzeug
							.getLong(cFahrzeug.getColumnIndex("_id"))) });
					// Vehicles without fuel rows are skipped.
					if (cCalc != null && cCalc.getCount() > 0)
					{
						cCalc.moveToPosition(-1);

						// The earliest entry has no predecessor, so it gets Diff 0 and Reihe 0;
						// every back-filled entry is marked Voll 1.
						cCalc.moveToNext();
						ContentValues cv = new ContentValues();
						cv.put("Diff", 0);
						cv.put("Voll", 1);
						cv.put("Reihe", 0);
						db.update(TABLE_VERBRAUCH, cv,
								"_id = " + cCalc.getInt(cCalc.getColumnIndex("_id")), null);

						int oldTacho = cCalc.getInt(cCalc.getColumnIndex("Tacho"));
						while (cCalc.moveToNext())
						{
							// Tacho values 10000, 10450, 10900 in date order produce Diff 0, 450,
							// 450, with Reihe 0 on the first row and Reihe 1 on the rest.
							int diff = cCalc.getInt(cCalc.getColumnIndex("Tacho")) - oldTacho;
							oldTacho = cCalc.getInt(cCalc.getColumnIndex("Tacho"));
							ContentValues cv1 = new ContentValues();
							cv1.put("Diff", diff);
							cv1.put("Voll", 1);
							cv1.put("Reihe", 1);
							db.update(TABLE_VERBRAUCH, cv1,
									"_id = " + cCalc.getInt(cCalc.getColumnIndex("_id")), null);

						}
					}
					cCalc.close();
				}
				cFahrzeug.close();
			}
		}
	}

	/**
	 * Returns the new row id, or -1 from SQLiteDatabase.insert if the insert fails.
	 */
	public long addFahrzeug(String N, String S)
	{
		ContentValues cv = new ContentValues();
		cv.put("Name", N);
		cv.put("Sprit", S);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.insert(TABLE_FAHRZEUG, null, cv);
		return result;
	}

	/**
	 * Diff is not set here, so it stays NULL until one of the updateVerbrauch overloads that takes
	 * di writes it. Liter, Preis, Kosten and Verbrauch are stored exactly as the strings passed
	 * in.
	 */
	public long addVerbrauch(int Fid, long da, int ta, String li, String pr, String ko, String ve,
			int vo, int re)
	{
		ContentValues cv = new ContentValues();
		cv.put("Fid", Fid);
		cv.put("Datum", da);
		cv.put("Tacho", ta);
		cv.put("Liter", li);
		cv.put("Preis", pr);
		cv.put("Kosten", ko);
		cv.put("Verbrauch", ve);
		cv.put("Voll", vo);
		cv.put("Reihe", re);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.insert(TABLE_VERBRAUCH, null, cv);
		return result;
	}

	public long addService(int Fid, long da, String ar, String ko)
	{
		ContentValues cv = new ContentValues();
		cv.put("Fid", Fid);
		cv.put("Datum", da);
		cv.put("Art", ar);
		cv.put("Kosten", ko);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.insert(TABLE_SERVICE, null, cv);
		return result;
	}

	/**
	 * Returns the number of rows removed, which is 0 for an unknown id. The vehicle's fuel and
	 * service rows remain unless deleteVerbrauchFahrzeug and deleteServiceFahrzeug are also
	 * called.
	 */
	public long deleteFahrzeug(long id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(TABLE_FAHRZEUG, "_id = " + id, null);
		return result;
	}

	public long deleteVerbrauch(long id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(TABLE_VERBRAUCH, "_id = " + id, null);
		return result;
	}

	public long deleteService(long id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(TABLE_SERVICE, "_id = " + id, null);
		return result;
	}

	/**
	 * Matches on Fid, so it takes a vehicle's _id and removes all of that vehicle's fuel entries.
	 */
	public long deleteVerbrauchFahrzeug(long id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(TABLE_VERBRAUCH, "Fid = " + id, null);
		return result;
	}

	public long deleteServiceFahrzeug(long id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(TABLE_SERVICE, "Fid = " + id, null);
		return result;
	}

	/**
	 * A null where clause deletes every row in the table; the count of removed rows is returned.
	 */
	public long deleteAllFahrzeug()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(TABLE_FAHRZEUG, null, null);
		return result;
	}

	public long deleteAllVerbrauch()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(TABLE_VERBRAUCH, null, null);
		return result;
	}

	public long deleteAllService()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.delete(TABLE_SERVICE, null, null);
		return result;
	}

	/**
	 * Returns the number of updated rows, which is 0 when no row has this id.
	 */
	public long updateFahrzeug(int id, String N, String S)
	{
		ContentValues cv = new ContentValues();
		cv.put("Name", N);
		cv.put("Sprit", S);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(TABLE_FAHRZEUG, cv, "_id = " + id, null);
		return result;
	}

	/**
	 * Rewrites every column of the fuel entry except Fid and Diff, so the entry stays assigned to
	 * its vehicle and keeps its stored distance.
	 */
	public long updateVerbrauch(int id, long da, int ta, String li, String pr, String ko,
			String ve, int vo, int re)
	{
		ContentValues cv = new ContentValues();
		cv.put("Datum", da);
		cv.put("Tacho", ta);
		cv.put("Liter", li);
		cv.put("Preis", pr);
		cv.put("Kosten", ko);
		cv.put("Verbrauch", ve);
		cv.put("Voll", vo);
		cv.put("Reihe", re);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(TABLE_VERBRAUCH, cv, "_id = " + id, null);
		return result;
	}

	/**
	 * The overloads differ only by parameter types: (int, int, String) sets Diff and Verbrauch,
	 * (int, int) sets only Diff, and (int, String) sets only Verbrauch. The Reihe setter has a
	 * separate name because the (int, int) signature is already used for Diff.
	 */
	public long updateVerbrauch(int id, int di, String ve)
	{
		ContentValues cv = new ContentValues();
		cv.put("Diff", di);
		cv.put("Verbrauch", ve);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(TABLE_VERBRAUCH, cv, "_id = " + id, null);
		return result;
	}

	public long updateVerbrauch(int id, int di)
	{
		ContentValues cv = new ContentValues();
		cv.put("Diff", di);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(TABLE_VERBRAUCH, cv, "_id = " + id, null);
		return result;
	}

	public long updateVerbrauch(int id, String ve)
	{
		ContentValues cv = new ContentValues();
		cv.put("Verbrauch", ve);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(TABLE_VERBRAUCH, cv, "_id = " + id, null);
		return result;
	}

	public long updateVerbrauchReihe(int id, int re)
	{
		ContentValues cv = new ContentValues();
		cv.put("Reihe", re);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(TABLE_VERBRAUCH, cv, "_id = " + id, null);
		return result;
	}

	public long updateService(int id, long da, String ar, String ko)
	{
		ContentValues cv = new ContentValues();
		cv.put("Datum", da);
		cv.put("Art", ar);
		cv.put("Kosten", ko);
		SQLiteDatabase db = this.getWritableDatabase();
		long result = db.update(TABLE_SERVICE, cv, "_id = " + id, null);
		return result;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of stream, then closes both streams.
	 * If read or write throws, the IOException reaches the caller before either close runs.
	 */
	public void CopyDB(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		byte[] buffer = new byte[1024];
		int length;
		while ((length = inputStream.read(buffer)) > 0)
		{
			outputStream.write(buffer, 0, length);
		}

		inputStream.close();
		outputStream.close();
	}
}
