/*
 * Tests the chart screen together with its settings screen. vehicleWithFiveFillUps seeds five
 * fill-ups over three months. The tests check the values each chart receives, that limits typed in
 * the settings reach the charts and persist, that an inverted range is refused, and that the
 * settings keep their per-chart boxes. openSettings starts the settings activity with the intent
 * Grafik itself sent, so it gets the same extras the app passes.
 */
package com.obmezo.app.kfzkosten;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class GrafikTest extends AppTest {

	private long vehicleWithFiveFillUps() {
		long fid = db().addFahrzeug("Golf", "Benzin");
		// Each row holds month offset, day, odometer, Diff, price and consumption; the first row
		// has Diff 0 and consumption "0".
		Object[][] rows = { { -2, 5, 10000, 0, "1.5", "0" }, { -2, 20, 10500, 500, "1.6", "7.0" },
				{ -1, 10, 11100, 600, "1.55", "6.5" }, { -1, 25, 11500, 400, "1.7", "8.0" },
				{ 0, 2, 12000, 500, "1.65", "6.0" } };
		for (Object[] r : rows) {
			long id = db().addVerbrauch((int) fid, monthDay((Integer) r[0], (Integer) r[1]),
					(Integer) r[2], "40", (String) r[4], "60", (String) r[5], 1, 1);
			// addVerbrauch as called here takes no distance, so Diff is set afterwards.
			db().updateVerbrauch((int) id, (Integer) r[3]);
		}
		return fid;
	}

	@Test
	public void graphShowsFourChartsAndTakesTheRangesFromItsSettings() {
		Intent in = new Intent().putExtra("SPINNER_ID", vehicleWithFiveFillUps()).putExtra("SPINNER_POS", 0);
		Grafik grafik = start(Grafik.class, in).get();
		Grafik.Chart[] c = grafik.charts;
		// The first fill-up's 0 consumption and 0 Diff are left out, so the consumption and
		// km-per-tank charts get four points while price gets five.
		assertArrayEquals(new float[] { 7f, 6.5f, 8f, 6f }, c[0].values, 0);
		assertArrayEquals(new float[] { 1.5f, 1.6f, 1.55f, 1.7f, 1.65f }, c[1].values, 0);
		assertArrayEquals(new float[] { 500, 600, 400, 500 }, c[2].values, 0);
		// Monthly km: 500 two months back, 600 + 400 = 1000 last month, 500 this month; the first
		// fill-up is dropped for its 0 consumption.
		assertArrayEquals(new float[] { 500, 1000, 500 }, c[3].values, 0);
		// The range is dynamic by default, so consumption spans its data: 6 to 8.
		assertEquals(6f, c[0].min, 0);
		assertEquals(8f, c[0].max, 0);

		ActivityController<GraphikSettings> sc = openSettings(grafik);
		GraphikSettings settings = sc.get();
		// The click turns the dynamic box off, so the typed limits take effect.
		settings.findViewById(R.id.cbRangeDynamic).performClick();
		((EditText) settings.findViewById(R.id.etVerbrauchMin)).setText("4");
		((EditText) settings.findViewById(R.id.etVerbrauchMax)).setText("12");
		settings.findViewById(R.id.btnOK).performClick();
		assertTrue(settings.isFinishing());
		sc.pause().stop().destroy();
		// receiveResult hands the settings result to Grafik's onActivityResult under
		// SETTINGS_REQUEST.
		shadowOf(grafik).receiveResult(shadowOf(grafik).getNextStartedActivityForResult().intent,
				shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(4f, c[0].min, 0);
		assertEquals(12f, c[0].max, 0);

		// a graph opened later starts with the stored ranges
		Grafik again = start(Grafik.class, in).get();
		assertEquals(4f, again.charts[0].min, 0);
		assertEquals(12f, again.charts[0].max, 0);
	}

	/**
	 * Runs with TextToast, so Toast.getView returns a TextView carrying the platform message id.
	 */
	@Test
	@Config(shadows = TextToast.class)
	public void aMinimumAboveItsMaximumIsRejected() {
		Intent in = new Intent().putExtra("SPINNER_ID", vehicleWithFiveFillUps());
		Grafik grafik = start(Grafik.class, in).get();
		GraphikSettings settings = openSettings(grafik).get();
		settings.findViewById(R.id.cbRangeDynamic).performClick();
		((EditText) settings.findViewById(R.id.etVerbrauchMin)).setText("12");
		((EditText) settings.findViewById(R.id.etVerbrauchMax)).setText("4");
		settings.findViewById(R.id.btnOK).performClick();
		assertEquals("Die min. und max. Werte\npassen nicht zueinander!\nBitte überprüfen!",
				ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		assertNull(shadowOf(settings).getResultIntent());
		// No result reached Grafik, so its range stays at the dynamic 6.
		assertEquals(6f, grafik.charts[0].min, 0);
	}

	@Test
	public void settingsKeepTheirAutoBoxes() {
		Intent in = new Intent().putExtra("SPINNER_ID", vehicleWithFiveFillUps());
		ActivityController<GraphikSettings> sc = start(GraphikSettings.class, in);
		GraphikSettings settings = sc.get();
		settings.findViewById(R.id.cbRangeDynamic).performClick();
		// Ticks the consumption auto box, which a settings screen opened later must show as still
		// ticked.
		settings.findViewById(R.id.cbVerbrauch).performClick();
		// a lone decimal point, as typing starts, counts as no number yet
		((EditText) settings.findViewById(R.id.etPreisMin)).setText(".");
		settings.findViewById(R.id.btnOK).performClick();
		assertEquals(0f, shadowOf(settings).getResultIntent().getFloatExtra("PreisMin", -1), 0);
		sc.pause().stop().destroy();

		GraphikSettings again = start(GraphikSettings.class, in).get();
		assertTrue(((CheckBox) again.findViewById(R.id.cbVerbrauch)).isChecked());
		// With the box ticked, the fields show the data's own range of 6 and 8 with two decimals.
		assertEquals("6.00", ((EditText) again.findViewById(R.id.etVerbrauchMin)).getText().toString());
		assertEquals("8.00", ((EditText) again.findViewById(R.id.etVerbrauchMax)).getText().toString());
	}

	private static ActivityController<GraphikSettings> openSettings(Grafik grafik) {
		shadowOf(grafik).clickMenuItem(R.id.action_GrafikSettings);
		// peek leaves the intent queued, so the first test can still take it later with
		// getNextStartedActivityForResult.
		IntentForResult next = shadowOf(grafik).peekNextStartedActivityForResult();
		assertEquals(Grafik.SETTINGS_REQUEST, next.requestCode);
		return start(GraphikSettings.class, next.intent);
	}

	/** A text toast's view, as Android gives it to apps that target SDK 29 or lower. */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
		@Implementation
		protected View getView() {
			TextView message = new TextView(RuntimeEnvironment.getApplication());
			message.setId(android.R.id.message);
			return message;
		}
	}
}
