/*
 * Tests the report screens. Rows are seeded through the shared helpers, and entry stores a fill-up
 * and then sets its driven distance with updateVerbrauch. The tests check the overall report list
 * row by row, the month report's swipe navigation and the year report's response to the vehicle
 * spinner. They also check the PDFs the reports write, which pdfText reads back from external
 * storage by today's file name.
 */
package com.obmezo.app.kfzkosten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class BerichtTest extends AppTest {

	/**
	 * The last two flags are stored as 1, then Diff is overwritten with the given distance:
	 * entry(fid, d, 10500, 500, 30, 1.6) leaves Diff 500.
	 */
	private long entry(long fid, long datum, int tacho, int diff, double liter, double preis) {
		long id = fillUp(fid, datum, tacho, liter, preis, 1, 1);
		db().updateVerbrauch((int) id, diff);
		return id;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String pdfText() throws Exception {
		// The name carries the date in yyyy.MM.dd, so the test reads the file named for the day it
		// runs.
		String name = "kfzkosten_" + new SimpleDateFormat("yyyy.MM.dd", Locale.GERMANY).format(new Date()) + ".pdf";
		PdfReader reader = new PdfReader(new File(Environment.getExternalStorageDirectory(), name).getPath());
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
		}
		return text.toString();
	}

	@Test
	public void overallReportShowsAllYearAndMonthPerVehicle() throws Exception {
		long golf = db().addFahrzeug("Golf", "Benzin");
		db().addFahrzeug("Polo", "Diesel");
		// the days count from the later of the first fill-up and the first service
		fillUp(golf, day(0, -400), 10000, 40, 1.5, 1, 0);
		// Expected totals from these rows: 20600 − 10000 = 10600 km overall, 20600 − 15000 = 5600
		// in the year and 20600 − 20000 = 600 in the month. Litres 50 + 45 + 42 = 137 leave out
		// the first fill-up, while costs 60 + 80 + 63 + 63 = 266 include it. 42 litres over 600 km
		// give 7.00.
		fillUp(golf, day(0, -200), 15000, 50, 1.6, 1, 1);
		fillUp(golf, day(0, -20), 20000, 45, 1.4, 1, 1);
		fillUp(golf, day(0, -10), 20600, 42, 1.5, 1, 1);
		// The two services add up to the expected 300.
		db().addService((int) golf, day(0, -300), "Reifen", "200");
		db().addService((int) golf, day(0, -5), "Inspektion", "100");

		BerichtGes screen = start(BerichtGes.class, null).get();
		ListView list = screen.getListView();
		// The list fills in the background, so the loop waits up to about a second for both rows.
		for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
			Thread.sleep(10);
			idle();
		}
		// Rows are built straight from the adapter, independent of what the ListView has laid out.
		View row = list.getAdapter().getView(0, null, list);
		String[] expected = { "Golf", "(300)", "10600", "5600", "600", "137.0", "87.0", "42.0", "266.00", "300.00" };
		int[] ids = { R.id.tvBerFahrzeug, R.id.tvBerTageGes, R.id.tvBerStreckeGes, R.id.tvBerStreckeJahr,
				R.id.tvBerStreckeMonat, R.id.tvBerMengeGes, R.id.tvBerMengeJahr, R.id.tvBerMengeMonat,
				R.id.tvBerKostenGes, R.id.tvBerServiceGes };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(expected[i], ((TextView) row.findViewById(ids[i])).getText().toString());
		}
		assertEquals("7.00", ((TextView) row.findViewById(R.id.tvBerVerbrauchMonat)).getText().toString());
		assertEquals("Polo", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvBerFahrzeug)).getText().toString());

		// The PDF from the menu must list both vehicles and Golf's overall distance.
		shadowOf(screen).clickMenuItem(R.id.action_BerichtPDF);
		String pdf = pdfText();
		assertTrue(pdf, pdf.contains("Golf") && pdf.contains("Polo") && pdf.contains("10600"));

		shadowOf(screen).clickMenuItem(R.id.action_BerichtMonat);
		// The month report menu is expected to start Bericht with ZEITSPANNE 1, the value the
		// month tests pass themselves.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(Bericht.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("ZEITSPANNE", -1));
	}

	@Test
	public void swipingTheMonthReportStepsBetweenMonths() {
		long fid = db().addFahrzeug("Golf", "Benzin");
		// One fill-up last month and one on the 1st of this month, so the month view opens on this
		// month.
		entry(fid, monthDay(-1, 15), 10000, 0, 40, 1.5);
		entry(fid, monthDay(0, 1), 10500, 500, 30, 1.6);
		Intent month = new Intent().putExtra("SPINNER_ID", fid).putExtra("ZEITSPANNE", 1);
		Bericht screen = start(Bericht.class, month).get();
		SimpleDateFormat mmm = new SimpleDateFormat("MMM yyyy", Locale.GERMANY);
		assertEquals(mmm.format(monthDay(0, 1)), text(screen, R.id.tvZeit));
		// Only this month's 30 litres count here.
		assertEquals("30.0", text(screen, R.id.tvBerMenge));
		// the fill-up on the 1st counts in the costs as in the litres
		assertEquals("48.00", text(screen, R.id.tvBerKosten));

		View sv = screen.findViewById(R.id.svBericht);
		// A swipe to the right steps back one month; a second one is expected to stay on last
		// month, the earliest month with data.
		swipe(sv, 1);
		assertEquals(mmm.format(monthDay(-1, 1)), text(screen, R.id.tvZeit));
		assertEquals("40.0", text(screen, R.id.tvBerMenge));
		swipe(sv, 1);
		assertEquals(mmm.format(monthDay(-1, 1)), text(screen, R.id.tvZeit));
		swipe(sv, -1);
		assertEquals(mmm.format(monthDay(0, 1)), text(screen, R.id.tvZeit));
		// 500 is the Diff that entry set on this month's fill-up.
		assertEquals("500", text(screen, R.id.tvBerStrecke));
	}

	/** A quick horizontal swipe over the view, to the right for 1, to the left for -1. */
	private static void swipe(View v, int direction) {
		long t = SystemClock.uptimeMillis();
		// Starting 150 px off centre against the direction makes the 300 px move end 150 px past
		// the centre.
		float x = v.getWidth() / 2f - direction * 150;
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Three moves 10 ms apart and the up at 40 ms cover 300 px in 40 ms, a fast and long
		// fling.
		for (int i = 1; i <= 3; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + direction * 100 * i, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + direction * 300, y, 0));
		idle();
	}

	@Test
	public void yearReportFollowsTheChosenVehicleAndWritesItsPdf() throws Exception {
		long golf = db().addFahrzeug("Golf", "Benzin");
		long polo = db().addFahrzeug("Polo", "Diesel");
		// Golf has a fill-up twelve months back and one this month with Diff 2000 and 100 litres;
		// Polo has one this month with Diff 0.
		entry(golf, monthDay(-12, 10), 10000, 0, 40, 1.5);
		entry(golf, monthDay(0, 1), 12000, 2000, 100, 1.5);
		entry(polo, monthDay(0, 1), 5000, 0, 20, 1.5);
		Bericht screen = start(Bericht.class, new Intent().putExtra("SPINNER_ID", golf)).get();
		// Without ZEITSPANNE the report opens as the year view of the current year.
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), text(screen, R.id.tvZeit));
		assertEquals("2000", text(screen, R.id.tvBerStrecke));
		// 100 litres over 2000 km is 5.00 per 100 km.
		assertEquals("5.00", text(screen, R.id.tvBerVerbrauch));

		Spinner sp = screen.findViewById(R.id.spFahrzeug);
		// Position 1 is expected to be Polo, whose only fill-up has Diff 0 and 20 litres.
		sp.setSelection(1);
		idle();
		assertEquals("0", text(screen, R.id.tvBerStrecke));
		assertEquals("20.0", text(screen, R.id.tvBerMenge));
		// the PDF names the chosen vehicle, also once the list of vehicles was opened
		sp.performClick();
		// The open spinner list must not change which vehicle the PDF names.
		idle();
		shadowOf(screen).clickMenuItem(R.id.action_BerichtPDF);
		assertTrue(pdfText().contains("Polo"));

		// Back on Golf, the year PDF is expected to show last year and this year side by side,
		// along with the 2000 km.
		sp.setSelection(0);
		idle();
		shadowOf(screen).clickMenuItem(R.id.action_BerichtPDF);
		String pdf = pdfText();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertTrue(pdf, pdf.contains("Golf") && pdf.contains((year - 1) + " " + year)
				&& pdf.contains("2000"));
	}

	@Test
	public void monthPdfHasATableForEveryYearOfTheData() throws Exception {
		long fid = db().addFahrzeug("Golf", "Benzin");
		// Twelve months back always falls in the previous year, so the data spans two years and
		// the PDF needs a table headed with the vehicle and each year.
		entry(fid, monthDay(-12, 10), 10000, 0, 40, 1.5);
		entry(fid, monthDay(0, 1), 10800, 800, 40, 1.5);
		Bericht screen = start(Bericht.class, new Intent().putExtra("SPINNER_ID", fid).putExtra("ZEITSPANNE", 1)).get();
		shadowOf(screen).clickMenuItem(R.id.action_BerichtPDF);
		String pdf = pdfText();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertTrue(pdf, pdf.contains("Golf  --- " + (year - 1) + " ---") && pdf.contains("Golf  --- " + year + " ---")
				&& pdf.contains("800"));
	}
}
