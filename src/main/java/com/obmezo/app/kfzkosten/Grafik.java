/*
 * Shows one vehicle's fill-up history as four stacked line charts. onCreate builds the Chart views
 * and lays them out, loadData reads the vehicle's rows from taVerbrauch and hands each chart its
 * values, and setRanges then gives every chart its value range. The stored settings seed the first
 * ranges. The settings screen is started for a result, and onActivityResult applies its new ranges
 * the same way. The vehicle id and spinner position from the launching Intent are passed on to the
 * settings screen.
 */
package com.obmezo.app.kfzkosten;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Four charts of one vehicle's fill-ups in date order: consumption, fuel price, km per tank and
 * km per month. The value axes span the data's own range or the limits set in GraphikSettings.
 */
public class Grafik extends Activity {

	/**
	 * Request code that lets onActivityResult recognise the settings screen's answer.
	 */
	static final int SETTINGS_REQUEST = 1;

	protected long mId;
	protected int mPos;
	/**
	 * The range mode last applied; it is passed to the settings screen so that screen opens in the
	 * same state.
	 */
	boolean RangeDynamic;
	Chart[] charts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent in = getIntent();
		mId = in.getLongExtra("SPINNER_ID", 0);
		mPos = in.getIntExtra("SPINNER_POS", 0);

		// The order is fixed: loadData fills charts 0 to 3, and setRanges reads its min/max pairs
		// in this same order.
		charts = new Chart[] {
				new Chart(this, getString(R.string.txtGrafVerbrauch), "%.2f"),
				new Chart(this, getString(R.string.txtGrafPreis), "%.3f"),
				new Chart(this, getString(R.string.txtGrafKmTank), "%.0f"),
				new Chart(this, getString(R.string.txtGrafKmMonat), "%.0f") };
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		for (Chart chart : charts) {
			// A height of 0 with weight 1 splits the vertical space equally among the four charts.
			ll.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
		setContentView(ll);

		// Must run before setRanges, because a dynamic range is computed from the values loaded
		// here.
		loadData();

		// the ranges as GraphikSettings stored them last
		SharedPreferences p = getSharedPreferences(GraphikSettings.PREFERENCES_FILE, MODE_PRIVATE);
		// Eight values as min/max pairs in chart order; the int km limits widen to float in
		// setRanges' varargs.
		setRanges(p.getBoolean("RangeDynamic", true),
				p.getFloat("VerbrauchMin", 5f), p.getFloat("VerbrauchMax", 10f),
				p.getFloat("PreisMin", 1.0f), p.getFloat("PreisMax", 2.0f),
				p.getInt("kmTankMin", 300), p.getInt("kmTankMax", 500),
				p.getInt("kmMonatMin", 0), p.getInt("kmMonatMax", 500));
	}

	private void loadData() {
		ArrayList<Float> verbrauch = new ArrayList<Float>();
		ArrayList<Float> preis = new ArrayList<Float>();
		ArrayList<Float> kmTank = new ArrayList<Float>();
		ArrayList<Float> kmMonat = new ArrayList<Float>();
		// The vehicle id, bound to the ? of both queries.
		String[] fid = new String[] { String.valueOf(mId) };

		DBOpenHelper dbHelp = new DBOpenHelper(this);
		SQLiteDatabase db = dbHelp.getReadableDatabase();
		// Column 0 is Diff, 1 is Preis and 2 is Verbrauch. Sorting by date and then by odometer
		// keeps the points in driving order even when two fill-ups share a day.
		Cursor c = db.rawQuery("Select Diff, Preis, Verbrauch FROM taVerbrauch WHERE Fid = ? "
				+ "ORDER BY Datum ASC, Tacho ASC", fid);
		while (c.moveToNext()) {
			// Only a positive consumption and a positive distance give a point, while every row
			// gives a price point, so the price chart can have more points than the others.
			if (c.getFloat(2) > 0) {
				verbrauch.add(c.getFloat(2));
			}
			preis.add(c.getFloat(1));
			if (c.getInt(0) > 0) {
				kmTank.add((float) c.getInt(0));
			}
		}
		c.close();

		// km per calendar month, summed as GraphikSettings does for its auto values
		c = db.rawQuery("Select sum(Diff), strftime('%Y-%m', Datum/1000, 'unixepoch') ym "
				+ "FROM taVerbrauch WHERE Fid = ? AND Verbrauch > '0' GROUP BY ym ORDER BY ym ", fid);
		while (c.moveToNext()) {
			kmMonat.add(c.getFloat(0));
		}
		c.close();
		dbHelp.close();

		charts[0].setValues(verbrauch);
		charts[1].setValues(preis);
		charts[2].setValues(kmTank);
		charts[3].setValues(kmMonat);
	}

	/**
	 * Gives each chart its range: with RangeDynamic the data's own, else the min/max pairs in chart
	 * order.
	 */
	private void setRanges(boolean rangeDynamic, float... minMax) {
		RangeDynamic = rangeDynamic;
		for (int i = 0; i < charts.length; i++) {
			// Chart i takes minMax[2i] and minMax[2i+1], so chart 2 (km per tank) takes indices 4
			// and 5. With rangeDynamic the pair is passed but replaced by the data's own range.
			charts[i].setRange(rangeDynamic, minMax[2 * i], minMax[2 * i + 1]);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.grafik, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_GrafikSettings) {
			Intent iSettings = new Intent(getApplicationContext(), GraphikSettings.class);
			iSettings.putExtra("SPINNER_ID", mId);
			iSettings.putExtra("SPINNER_POS", mPos);
			iSettings.putExtra("RANGEDYNAMIC", RangeDynamic);
			startActivityForResult(iSettings, SETTINGS_REQUEST);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A settings screen closed with Back returns RESULT_CANCELED, which leaves the current
		// ranges unchanged.
		if (requestCode == SETTINGS_REQUEST && resultCode == RESULT_OK) {
			setRanges(data.getBooleanExtra("cbRangeDynamic", true),
					data.getFloatExtra("VerbrauchMin", 5f), data.getFloatExtra("VerbrauchMax", 10f),
					data.getFloatExtra("PreisMin", 1.0f), data.getFloatExtra("PreisMax", 2.0f),
					data.getIntExtra("kmTankMin", 300), data.getIntExtra("kmTankMax", 500),
					data.getIntExtra("kmMonatMin", 0), data.getIntExtra("kmMonatMax", 500));
		}
	}

	/**
	 * A line chart: title, axes, the range's min and max at the value axis, a line through the
	 * values.
	 */
	static class Chart extends View {
		final String title;
		final String format;
		/**
		 * Starts empty, so setRange and onDraw work before setValues is called.
		 */
		float[] values = new float[0];
		float min, max;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Chart(Context ctx, String title, String format) {
			super(ctx);
			this.title = title;
			this.format = format;
			// 14 scaled pixels for text and 2 dp for strokes, so both follow the display density.
			paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
			paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		}

		void setValues(ArrayList<Float> list) {
			// Copies into a new array. Ranges are not recomputed here, so a dynamic range reflects
			// these values only after the next setRange.
			values = new float[list.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = list.get(i);
			}
		}

		void setRange(boolean dynamic, float rangeMin, float rangeMax) {
			if (dynamic) {
				// Starting from the opposite extremes lets the loop find the true min and max;
				// with no values the range falls back to 0 to 1.
				rangeMin = values.length > 0 ? Float.MAX_VALUE : 0;
				rangeMax = values.length > 0 ? -Float.MAX_VALUE : 1;
				for (float v : values) {
					rangeMin = Math.min(rangeMin, v);
					rangeMax = Math.max(rangeMax, v);
				}
				// A flat series such as all 500 gives min 500 and max 501, so in dynamic mode
				// onDraw never divides by zero.
				if (rangeMax <= rangeMin) {
					rangeMax = rangeMin + 1;
				}
			}
			min = rangeMin;
			max = rangeMax;
			// Requests a redraw with the new range.
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float ts = paint.getTextSize();
			// Locale.GERMANY writes a decimal comma: "%.2f" of 6.5 gives "6,50".
			String minText = String.format(Locale.GERMANY, format, min);
			String maxText = String.format(Locale.GERMANY, format, max);
			// The left margin is the wider of the two range labels plus one text height, so both
			// labels fit left of the value axis.
			float left = Math.max(paint.measureText(minText), paint.measureText(maxText)) + ts;
			// Two text heights at the top leave room for the title line.
			float top = ts * 2;
			float right = getWidth() - ts;
			float bottom = getHeight() - ts;

			canvas.drawColor(Color.WHITE);
			// Reset on every draw, because the previous draw left the paint in stroke style and
			// blue.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			canvas.drawText(title, left, ts * 1.2f, paint);
			canvas.drawText(maxText, ts / 2, top + ts / 2, paint);
			canvas.drawText(minText, ts / 2, bottom, paint);
			canvas.drawLine(left, top, left, bottom, paint);
			canvas.drawLine(left, bottom, right, bottom, paint);

			// With no values only the frame and the labels are drawn.
			if (values.length == 0) {
				return;
			}
			canvas.save();
			// Clipping keeps points that fall outside a fixed range from drawing over the labels
			// and margins.
			canvas.clipRect(left, top, right, bottom);
			paint.setColor(Color.BLUE);
			Path path = new Path();
			for (int i = 0; i < values.length; i++) {
				// Points are spread evenly: with 5 values and a plot 400 wide, point i sits at
				// left + 100·i. A single value is centred.
				float x = values.length == 1 ? (left + right) / 2
						: left + i * (right - left) / (values.length - 1);
				// Maps min to bottom and max to top: with the range 6 to 8, the value 7 lands
				// halfway up.
				float y = bottom - (values[i] - min) / (max - min) * (bottom - top);
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
				canvas.drawCircle(x, y, ts / 4, paint);
			}
			// The dots above were drawn filled; the stroke style makes the path a line instead of
			// a filled shape.
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
			canvas.restore();
		}
	}
}
