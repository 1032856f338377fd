/*
 * Lets the user pick min/max ranges for four chart quantities (Verbrauch, Preis, km per tank, km
 * per month) for one vehicle, or leave the range dynamic, and returns the chosen values to the
 * caller as a result intent. onCreate first runs getAutoValues, which reads the data-derived
 * ranges from taVerbrauch for the vehicle id passed in the intent. After that, each group's
 * checkbox decides whether its two fields show the auto values or the stored values, and a shared
 * TextWatcher clears a group's box once its text differs from the auto values. Stored values and
 * checkbox states go to SharedPreferences in onPause and come back in onResume, which refills
 * every field after onCreate.
 */
package com.obmezo.app.kfzkosten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class GraphikSettings extends Activity implements View.OnClickListener {
	/**
	 * Name of the SharedPreferences file that readInstanceState and writeInstanceState use for the
	 * stored ranges, checkbox states and RangeDynamic.
	 */
	public static final String PREFERENCES_FILE = "KfzKosten";
	public static final String USER = "User";

	public CheckBox cbRangeDynamic;
	public CheckBox cbVerbrauch;
	public CheckBox cbPreis;
	public CheckBox cbkmTank;
	public CheckBox cbkmMonat;
	public Button btnOK;
	public Button btnCancel;
	public EditText etVerbrauchMin;
	public EditText etVerbrauchMax;
	public EditText etPreisMin;
	public EditText etPreisMax;
	public EditText etkmTankMin;
	public EditText etkmTankMax;
	public EditText etkmMonatMin;
	public EditText etkmMonatMax;
	public TableLayout tlMinMax;

	final Context ctx = this;

	/**
	 * User-chosen ranges: loaded from preferences, shown when a group's checkbox is unchecked, and
	 * replaced only by a valid OK press.
	 */
	public float VerbrauchMin;
	public float VerbrauchMax;
	public float PreisMin;
	public float PreisMax;
	public int kmTankMin;
	public int kmTankMax;
	public int kmMonatMin;
	public int kmMonatMax;

	/**
	 * Ranges derived from the database in getAutoValues; the first six are assigned only when the
	 * aggregate query returns a row.
	 */
	public float VerbrauchMinAuto;
	public float VerbrauchMaxAuto;
	public float PreisMinAuto;
	public float PreisMaxAuto;
	public int kmTankMinAuto;
	public int kmTankMaxAuto;
	public int kmMonatMinAuto;
	public int kmMonatMaxAuto;

	/**
	 * When true, every range field and group checkbox is disabled (see rangeSelectable).
	 */
	public boolean RangeDynamic;

	/**
	 * Vehicle id from the SPINNER_ID extra (default 0), bound as the Fid parameter of both queries
	 * in getAutoValues.
	 */
	protected long mId;
	protected int mPos;

	private DBOpenHelper dbHelp;
	private SQLiteDatabase db;
	private Cursor cQuery;
	private String mSqlQuery;
	// set while setPrefValues fills the fields, so that the watcher leaves the auto boxes alone
	private boolean filling;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.graphic_settings);

		Intent in = getIntent();
		mId = in.getLongExtra("SPINNER_ID", 0);
		mPos = in.getIntExtra("SPINNER_POS", 0);
		RangeDynamic = in.getBooleanExtra("RANGEDYNAMIC", true);

		dbHelp = new DBOpenHelper(this);
		db = dbHelp.getWritableDatabase();

		tlMinMax = (TableLayout) findViewById(R.id.tlMinMax);
		etVerbrauchMin = (EditText) findViewById(R.id.etVerbrauchMin);
		etVerbrauchMin.requestFocus();
		etVerbrauchMax = (EditText) findViewById(R.id.etVerbrauchMax);
		etPreisMin = (EditText) findViewById(R.id.etPreisMin);
		etPreisMax = (EditText) findViewById(R.id.etPreisMax);
		etkmTankMin = (EditText) findViewById(R.id.etkmTankMin);
		etkmTankMax = (EditText) findViewById(R.id.etkmTankMax);
		etkmMonatMin = (EditText) findViewById(R.id.etkmMonatMin);
		etkmMonatMax = (EditText) findViewById(R.id.etkmMonatMax);
		cbRangeDynamic = (CheckBox) findViewById(R.id.cbRangeDynamic);
		cbVerbrauch = (CheckBox) findViewById(R.id.cbVerbrauch);
		cbPreis = (CheckBox) findViewById(R.id.cbPreis);
		cbkmTank = (CheckBox) findViewById(R.id.cbkmTank);
		cbkmMonat = (CheckBox) findViewById(R.id.cbkmMonat);
		btnOK = (Button) findViewById(R.id.btnOK);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		// Must run before any field is filled and before the watcher is attached, because setPref*
		// and the watcher compare against these auto values.
		getAutoValues();

		// After a recreation the raw field text comes from the bundle written in
		// onSaveInstanceState; onResume still runs setPrefValues afterwards.
		if (savedInstanceState != null) {
			RangeDynamic = savedInstanceState.getBoolean("RANGE_DYNAMIC");
			rangeSelectable(RangeDynamic);
			etVerbrauchMin.setText(savedInstanceState
					.getString("VERBRAUCH_MIN_D"));
			etVerbrauchMax.setText(savedInstanceState
					.getString("VERBRAUCH_MAX_D"));
			etPreisMin.setText(savedInstanceState.getString("PREIS_MIN_D"));
			etPreisMax.setText(savedInstanceState.getString("PREIS_MAX_D"));
			etkmTankMin.setText(savedInstanceState.getString("KMTANK_MIN_D"));
			etkmTankMax.setText(savedInstanceState.getString("KMTANK_MAX_D"));
			etkmMonatMin.setText(savedInstanceState.getString("KMMONAT_MIN_D"));
			etkmMonatMax.setText(savedInstanceState.getString("KMMONAT_MAX_D"));

			tlMinMax.invalidate();
		} else {
			// A fresh start forces dynamic range on, so all range inputs begin disabled until
			// readInstanceState in onResume applies the stored flag.
			RangeDynamic = true;
			rangeSelectable(RangeDynamic);
			setPrefValues();
		}

		// Attached only after the initial fill, so the setText calls above do not reach it.
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Runs on every edit, including setText calls made by the setPref methods, but not while
			// setPrefValues fills all fields. Any field that differs from its auto value clears that
			// group's auto checkbox. Empty fields, or a lone ".", are skipped so Float.valueOf is not
			// given text without a digit.
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (filling)
					return;
				if (!etVerbrauchMin.getText().toString().matches("\\.?")
						&& Float.valueOf(etVerbrauchMin.getText().toString()) != VerbrauchMinAuto
						|| !etVerbrauchMax.getText().toString().matches("\\.?")
						&& Float.valueOf(etVerbrauchMax.getText().toString()) != VerbrauchMaxAuto)
					cbVerbrauch.setChecked(false);
				if (!etPreisMin.getText().toString().matches("\\.?")
						&& Float.valueOf(etPreisMin.getText().toString()) != PreisMinAuto
						|| !etPreisMax.getText().toString().matches("\\.?")
						&& Float.valueOf(etPreisMax.getText().toString()) != PreisMaxAuto)
					cbPreis.setChecked(false);
				// The km fields are integers, so only empty text is skipped; their text is parsed
				// as float and compared with the int auto values, e.g. "350" gives 350.0f, which
				// equals kmTankMinAuto 350.
				if (!etkmTankMin.getText().toString().equals("")
						&& Float.valueOf(etkmTankMin.getText().toString()) != kmTankMinAuto
						|| !etkmTankMax.getText().toString().equals("")
						&& Float.valueOf(etkmTankMax.getText().toString()) != kmTankMaxAuto)
					cbkmTank.setChecked(false);
				if (!etkmMonatMin.getText().toString().equals("")
						&& Float.valueOf(etkmMonatMin.getText().toString()) != kmMonatMinAuto
						|| !etkmMonatMax.getText().toString().equals("")
						&& Float.valueOf(etkmMonatMax.getText().toString()) != kmMonatMaxAuto)
					cbkmMonat.setChecked(false);
			}
		};

		etVerbrauchMin.addTextChangedListener(textWatcher);
		etVerbrauchMax.addTextChangedListener(textWatcher);
		etPreisMin.addTextChangedListener(textWatcher);
		etPreisMax.addTextChangedListener(textWatcher);
		etkmTankMin.addTextChangedListener(textWatcher);
		etkmTankMax.addTextChangedListener(textWatcher);
		etkmMonatMin.addTextChangedListener(textWatcher);
		etkmMonatMax.addTextChangedListener(textWatcher);

		cbRangeDynamic.setChecked(RangeDynamic);

		cbRangeDynamic.setOnClickListener(this);
		cbVerbrauch.setOnClickListener(this);
		cbPreis.setOnClickListener(this);
		cbkmTank.setOnClickListener(this);
		cbkmMonat.setOnClickListener(this);
		btnOK.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

	}

	private void getAutoValues() {
		// Aggregates over the vehicle's rows with positive Verbrauch; with no GROUP BY it yields
		// at most one row holding all six minima and maxima.
		mSqlQuery = "Select "
				+ "_id, "
				+ "min(Verbrauch), max(Verbrauch), min(Preis), max(Preis), min(Diff), max(Diff) FROM taVerbrauch "
				+ "WHERE Fid = ? AND Verbrauch > '0' ";

		cQuery = db.rawQuery(mSqlQuery, new String[] { String.valueOf(mId) });

		if (cQuery.getCount() > 0) {
			cQuery.moveToFirst();
			VerbrauchMinAuto = cQuery.getFloat(cQuery
					.getColumnIndex("min(Verbrauch)"));
			// Adds 0.005 and truncates to two decimals, rounding positive values half up: 6.456
			// becomes 6.461, times 100 is 646.1, cast to 646, giving 6.46, which matches the
			// "%.2f" text setPrefVerbrauch writes.
			VerbrauchMinAuto = (float) (((int) ((VerbrauchMinAuto + 0.005) * 100)) / 100.0);
			VerbrauchMaxAuto = cQuery.getFloat(cQuery
					.getColumnIndex("max(Verbrauch)"));
			VerbrauchMaxAuto = (float) (((int) ((VerbrauchMaxAuto + 0.005) * 100)) / 100.0);
			PreisMinAuto = cQuery.getFloat(cQuery.getColumnIndex("min(Preis)"));
			// Same rounding to three decimals to match "%.3f": 1.4387 plus 0.0005 is 1.4392, times
			// 1000 truncates to 1439, giving 1.439.
			PreisMinAuto = (float) (((int) ((PreisMinAuto + 0.0005) * 1000)) / 1000.0);
			PreisMaxAuto = cQuery.getFloat(cQuery.getColumnIndex("max(Preis)"));
			PreisMaxAuto = (float) (((int) ((PreisMaxAuto + 0.0005) * 1000)) / 1000.0);
			// Km per tank is truncated to an int, not rounded.
			kmTankMinAuto = (int) cQuery.getFloat(cQuery
					.getColumnIndex("min(Diff)"));
			kmTankMaxAuto = (int) cQuery.getFloat(cQuery
					.getColumnIndex("max(Diff)"));
		}
		cQuery.close();

		// Seeds chosen so the first monthly sum replaces both; if the vehicle has no qualifying
		// rows, min stays 100000 and max stays 0.
		kmMonatMinAuto = 100000;
		kmMonatMaxAuto = 0;

		// Groups rows by year-month of Datum, read as epoch milliseconds (divided by 1000 for
		// 'unixepoch'), and sums Diff per month; two rows in one month with Diff 400 and 350 give
		// a monthly value of 750.
		mSqlQuery = "Select _id, Verbrauch, sum(Diff), strftime('%Y-%m', Datum/1000, 'unixepoch') ym "
				+ "FROM taVerbrauch "
				+ "WHERE Fid = ? AND Verbrauch > '0' "
				+ "GROUP BY ym " + "ORDER BY Datum ASC ";

		cQuery = db.rawQuery(mSqlQuery, new String[] { String.valueOf(mId) });
		// Places the cursor before the first row so the moveToNext loop visits every month,
		// including the first.
		cQuery.moveToPosition(-1);
		while (cQuery.moveToNext()) {
			kmMonatMinAuto = Math.min(
					kmMonatMinAuto,
					(int) cQuery.getFloat(cQuery.getColumnIndex("sum(Diff)")));
			kmMonatMaxAuto = Math.max(
					kmMonatMaxAuto,
					(int) cQuery.getFloat(cQuery.getColumnIndex("sum(Diff)")));
		}
		cQuery.close();
		// Closes the helper once both queries are done; db is not used again after this method.
		dbHelp.close();
	}

	public void setPrefValues() {
		// Blocks the watcher for the whole refill; otherwise writing one field while its partner
		// still holds old text could clear the group's auto checkbox.
		filling = true;
		setPrefVerbrauch();
		setPrefPreis();
		setPrefKmTank();
		setPrefKmMonat();
		filling = false;
	}

	/**
	 * Locale.ENGLISH keeps '.' as the decimal separator so Float.valueOf can parse the text back;
	 * a comma-decimal default locale would write "5,00". Example: stored VerbrauchMin 5f shows as
	 * "5.00".
	 */
	public void setPrefVerbrauch() {
		if (cbVerbrauch.isChecked()) {
			etVerbrauchMin.setText(String.format(Locale.ENGLISH, "%.2f",
					VerbrauchMinAuto));
			etVerbrauchMax.setText(String.format(Locale.ENGLISH, "%.2f",
					VerbrauchMaxAuto));
		} else {
			etVerbrauchMin.setText(String.format(Locale.ENGLISH, "%.2f",
					VerbrauchMin));
			etVerbrauchMax.setText(String.format(Locale.ENGLISH, "%.2f",
					VerbrauchMax));
		}
	}

	/**
	 * Three decimals, matching the three-decimal rounding applied to PreisMinAuto and
	 * PreisMaxAuto.
	 */
	public void setPrefPreis() {
		if (cbPreis.isChecked()) {
			etPreisMin.setText(String.format(Locale.ENGLISH, "%.3f",
					PreisMinAuto));
			etPreisMax.setText(String.format(Locale.ENGLISH, "%.3f",
					PreisMaxAuto));
		} else {
			etPreisMin.setText(String.format(Locale.ENGLISH, "%.3f", PreisMin));
			etPreisMax.setText(String.format(Locale.ENGLISH, "%.3f", PreisMax));
		}
	}

	public void setPrefKmTank() {
		if (cbkmTank.isChecked()) {
			etkmTankMin.setText(String.valueOf(kmTankMinAuto));
			etkmTankMax.setText(String.valueOf(kmTankMaxAuto));
		} else {
			etkmTankMin.setText(String.valueOf(kmTankMin));
			etkmTankMax.setText(String.valueOf(kmTankMax));
		}
	}

	public void setPrefKmMonat() {
		if (cbkmMonat.isChecked()) {
			etkmMonatMin.setText(String.valueOf(kmMonatMinAuto));
			etkmMonatMax.setText(String.valueOf(kmMonatMaxAuto));
		} else {
			etkmMonatMin.setText(String.valueOf(kmMonatMin));
			etkmMonatMax.setText(String.valueOf(kmMonatMax));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOK:
			// rangeOK drops to false on the first group whose min is not below its max, and
			// etFocus records that group's min field.
			Boolean rangeOK = true;
			EditText etFocus = null;

			// An empty field, or a lone ".", is written back as "0" before parsing, so Float.valueOf
			// and Integer.valueOf never see text without a digit.
			if (etVerbrauchMin.getText().toString().matches("\\.?"))
				etVerbrauchMin.setText("0");
			Float VerbrauchMinTmp = Float.valueOf(etVerbrauchMin.getText()
					.toString());

			if (etVerbrauchMax.getText().toString().matches("\\.?"))
				etVerbrauchMax.setText("0");
			Float VerbrauchMaxTmp = Float.valueOf(etVerbrauchMax.getText()
					.toString());

			if (etPreisMin.getText().toString().matches("\\.?"))
				etPreisMin.setText("0");
			Float PreisMinTmp = Float.valueOf(etPreisMin.getText().toString());

			if (etPreisMax.getText().toString().matches("\\.?"))
				etPreisMax.setText("0");
			Float PreisMaxTmp = Float.valueOf(etPreisMax.getText().toString());

			if (etkmTankMin.getText().toString().equals(""))
				etkmTankMin.setText("0");
			int kmTankMinTmp = Integer.valueOf(etkmTankMin.getText().toString());

			if (etkmTankMax.getText().toString().equals(""))
				etkmTankMax.setText("0");
			int kmTankMaxTmp = Integer.valueOf(etkmTankMax.getText().toString());

			if (etkmMonatMin.getText().toString().equals(""))
				etkmMonatMin.setText("0");
			int kmMonatMinTmp = Integer.valueOf(etkmMonatMin.getText()
					.toString());

			if (etkmMonatMax.getText().toString().equals(""))
				etkmMonatMax.setText("0");
			int kmMonatMaxTmp = Integer.valueOf(etkmMonatMax.getText()
					.toString());

			// Groups are checked in this order and only the first failure is reported; equal
			// bounds fail too, e.g. 5.00 and 5.00 fails and focuses etVerbrauchMin.
			if (VerbrauchMinTmp >= VerbrauchMaxTmp) {
				rangeOK = false;
				etFocus = etVerbrauchMin;
			} else if (PreisMinTmp >= PreisMaxTmp) {
				rangeOK = false;
				etFocus = etPreisMin;
			} else if (kmTankMinTmp >= kmTankMaxTmp) {
				rangeOK = false;
				etFocus = etkmTankMin;
			} else if (kmMonatMinTmp >= kmMonatMaxTmp) {
				rangeOK = false;
				etFocus = etkmMonatMin;
			}

			// The members change only on success; onPause after finish() then writes these
			// validated values to preferences.
			if (rangeOK) {
				VerbrauchMin = VerbrauchMinTmp;
				VerbrauchMax = VerbrauchMaxTmp;
				PreisMin = PreisMinTmp;
				PreisMax = PreisMaxTmp;
				kmTankMin = kmTankMinTmp;
				kmTankMax = kmTankMaxTmp;
				kmMonatMin = kmMonatMinTmp;
				kmMonatMax = kmMonatMaxTmp;

				Intent returnIntent = new Intent();
				// Verbrauch and Preis go out as float extras and the km bounds as int extras,
				// under the key names the caller reads.
				returnIntent.putExtra("cbRangeDynamic",
						cbRangeDynamic.isChecked());
				returnIntent.putExtra("VerbrauchMin", VerbrauchMin);
				returnIntent.putExtra("VerbrauchMax", VerbrauchMax);
				returnIntent.putExtra("PreisMin", PreisMin);
				returnIntent.putExtra("PreisMax", PreisMax);
				returnIntent.putExtra("kmTankMin", kmTankMin);
				returnIntent.putExtra("kmTankMax", kmTankMax);
				returnIntent.putExtra("kmMonatMin", kmMonatMin);
				returnIntent.putExtra("kmMonatMax", kmMonatMax);
				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				// Never null here, because every branch that clears rangeOK also sets etFocus.
				etFocus.requestFocus();
				Toast toast = Toast
						.makeText(
								ctx,
								"Die min. und max. Werte\n"
										+ "passen nicht zueinander!\n"
										+ "Bitte überprüfen!",
								Toast.LENGTH_LONG);
				// Centers the three-line message when the toast's view has the standard message
				// TextView; otherwise it keeps its default layout.
				TextView tv = (TextView) toast.getView().findViewById(
						android.R.id.message);
				if (tv != null)
					tv.setGravity(Gravity.CENTER);

				toast.show();
			}
			break;

		// No field values are copied, but onPause still persists the members and the current
		// checkbox states, so checkbox changes made before Cancel are kept.
		case R.id.btnCancel:
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			break;

		// Flips whether the range inputs can be edited; rangeSelectable also keeps cbRangeDynamic
		// in step with RangeDynamic.
		case R.id.cbRangeDynamic:
			if (cbRangeDynamic.isChecked()) {
				RangeDynamic = true;
				rangeSelectable(RangeDynamic);
			} else {
				RangeDynamic = false;
				rangeSelectable(RangeDynamic);
			}
			break;

		// The click has already toggled the box. setPrefVerbrauch then fills both fields from the
		// auto or stored values, and its setText calls run the watcher, which may clear the box
		// halfway through. The comparison afterwards sets the box from the final text: if the
		// stored values equal the auto values, unchecking leaves the box checked.
		case R.id.cbVerbrauch:
			setPrefVerbrauch();
			if (Float.valueOf(etVerbrauchMin.getText().toString()) == VerbrauchMinAuto
					&& Float.valueOf(etVerbrauchMax.getText().toString()) == VerbrauchMaxAuto)
				cbVerbrauch.setChecked(true);
			else
				cbVerbrauch.setChecked(false);
			break;

		case R.id.cbPreis:
			setPrefPreis();
			if (Float.valueOf(etPreisMin.getText().toString()) == PreisMinAuto
					&& Float.valueOf(etPreisMax.getText().toString()) == PreisMaxAuto)
				cbPreis.setChecked(true);
			else
				cbPreis.setChecked(false);
			break;

		case R.id.cbkmTank:
			setPrefKmTank();
			// Integer text parsed as float and compared with the int auto values, same as in the
			// watcher.
			if (Float.valueOf(etkmTankMin.getText().toString()) == kmTankMinAuto
					&& Float.valueOf(etkmTankMax.getText().toString()) == kmTankMaxAuto)
				cbkmTank.setChecked(true);
			else
				cbkmTank.setChecked(false);
			break;

		case R.id.cbkmMonat:
			setPrefKmMonat();
			if (Float.valueOf(etkmMonatMin.getText().toString()) == kmMonatMinAuto
					&& Float.valueOf(etkmMonatMax.getText().toString()) == kmMonatMaxAuto)
				cbkmMonat.setChecked(true);
			else
				cbkmMonat.setChecked(false);
			break;
		}
	}

	/**
	 * Enables the range fields and group checkboxes only when the range is not dynamic, and syncs
	 * cbRangeDynamic to the flag so callers need not set it.
	 */
	private void rangeSelectable(boolean RangeDynamic) {
		if (RangeDynamic) {
			etVerbrauchMin.setEnabled(false);
			etVerbrauchMax.setEnabled(false);
			cbVerbrauch.setEnabled(false);
			etPreisMin.setEnabled(false);
			etPreisMax.setEnabled(false);
			cbPreis.setEnabled(false);
			etkmTankMin.setEnabled(false);
			etkmTankMax.setEnabled(false);
			cbkmTank.setEnabled(false);
			etkmMonatMin.setEnabled(false);
			etkmMonatMax.setEnabled(false);
			cbkmMonat.setEnabled(false);
		} else {
			etVerbrauchMin.setEnabled(true);
			etVerbrauchMax.setEnabled(true);
			cbVerbrauch.setEnabled(true);
			etPreisMin.setEnabled(true);
			etPreisMax.setEnabled(true);
			cbPreis.setEnabled(true);
			etkmTankMin.setEnabled(true);
			etkmTankMax.setEnabled(true);
			cbkmTank.setEnabled(true);
			etkmMonatMin.setEnabled(true);
			etkmMonatMax.setEnabled(true);
			cbkmMonat.setEnabled(true);
		}
		cbRangeDynamic.setChecked(RangeDynamic);
	}

	@Override
	public void onResume() {
		super.onResume();
		// When nothing has been stored yet, the hard-coded defaults apply and every auto checkbox
		// is cleared before the fields are filled.
		if (!readInstanceState(this))
			setInitialState();
		setPrefValues();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!writeInstanceState(this))
			Toast.makeText(this, "Failed to write state!", Toast.LENGTH_LONG)
					.show();
	}

	public void setInitialState() {
		// Same values as the fallback defaults in readInstanceState.
		VerbrauchMin = 5f;
		VerbrauchMax = 10f;
		PreisMin = 1.0f;
		PreisMax = 2.0f;
		kmTankMin = 300;
		kmTankMax = 500;
		kmMonatMin = 0;
		kmMonatMax = 500;

		cbVerbrauch.setChecked(false);
		cbPreis.setChecked(false);
		cbkmTank.setChecked(false);
		cbkmMonat.setChecked(false);
	}

	/**
	 * Loads the ranges, checkbox states and RangeDynamic, replacing the value onCreate set. The
	 * "cbVerbrauch" key serves as a marker: it is present only after writeInstanceState has run,
	 * which tells onResume whether any state was ever stored.
	 */
	public boolean readInstanceState(Context c) {
		SharedPreferences p = c.getSharedPreferences(PREFERENCES_FILE,
				MODE_PRIVATE);

		VerbrauchMin = p.getFloat("VerbrauchMin", 5f);
		VerbrauchMax = p.getFloat("VerbrauchMax", 10f);
		PreisMin = p.getFloat("PreisMin", 1.0f);
		PreisMax = p.getFloat("PreisMax", 2.0f);
		kmTankMin = p.getInt("kmTankMin", 300);
		kmTankMax = p.getInt("kmTankMax", 500);
		kmMonatMin = p.getInt("kmMonatMin", 0);
		kmMonatMax = p.getInt("kmMonatMax", 500);

		cbVerbrauch.setChecked(p.getBoolean("cbVerbrauch", false));
		cbPreis.setChecked(p.getBoolean("cbPreis", false));
		cbkmTank.setChecked(p.getBoolean("cbkmTank", false));
		cbkmMonat.setChecked(p.getBoolean("cbkmMonat", false));

		RangeDynamic = p.getBoolean("RangeDynamic", true);
		rangeSelectable(RangeDynamic);

		return (p.contains("cbVerbrauch"));
	}

	/**
	 * Writes the current members and checkbox states, not the field text, so unsaved edits are not
	 * kept; commit writes synchronously and its result drives the failure toast in onPause.
	 */
	public boolean writeInstanceState(Context c) {
		SharedPreferences p = c.getSharedPreferences(PREFERENCES_FILE,
				MODE_PRIVATE);

		SharedPreferences.Editor e = p.edit();

		e.putFloat("VerbrauchMin", VerbrauchMin);
		e.putFloat("VerbrauchMax", VerbrauchMax);
		e.putFloat("PreisMin", PreisMin);
		e.putFloat("PreisMax", PreisMax);
		e.putInt("kmTankMin", kmTankMin);
		e.putInt("kmTankMax", kmTankMax);
		e.putInt("kmMonatMin", kmMonatMin);
		e.putInt("kmMonatMax", kmMonatMax);

		e.putBoolean("cbVerbrauch", cbVerbrauch.isChecked());
		e.putBoolean("cbPreis", cbPreis.isChecked());
		e.putBoolean("cbkmTank", cbkmTank.isChecked());
		e.putBoolean("cbkmMonat", cbkmMonat.isChecked());

		e.putBoolean("RangeDynamic", RangeDynamic);
		return (e.commit());
	}

	/**
	 * Stores raw field text, including partial or invalid input, so a recreation restores exactly
	 * what was typed; onCreate reads these keys back.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("RANGE_DYNAMIC", RangeDynamic);
		savedInstanceState.putString("VERBRAUCH_MIN_D", etVerbrauchMin.getText()
				.toString());
		savedInstanceState.putString("VERBRAUCH_MAX_D", etVerbrauchMax.getText()
				.toString());
		savedInstanceState.putString("PREIS_MIN_D", etPreisMin.getText()
				.toString());
		savedInstanceState.putString("PREIS_MAX_D", etPreisMax.getText()
				.toString());
		savedInstanceState.putString("KMTANK_MIN_D", etkmTankMin.getText()
				.toString());
		savedInstanceState.putString("KMTANK_MAX_D", etkmTankMax.getText()
				.toString());
		savedInstanceState.putString("KMMONAT_MIN_D", etkmMonatMin.getText()
				.toString());
		savedInstanceState.putString("KMMONAT_MAX_D", etkmMonatMax.getText()
				.toString());
	}
}
