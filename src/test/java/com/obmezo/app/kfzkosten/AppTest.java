/*
 * Base for the app's Robolectric tests. Subclasses get one lazily opened DBOpenHelper for seeding
 * and reading rows, and date helpers that count from today. Further helpers start activities,
 * reach the options menu and dialogs, and let the main looper run. Most UI helpers call idle after
 * acting, so posted work such as list loading or dialog dismissal has run before the test checks
 * the outcome. The DataDirectory shadow makes Environment.getDataDirectory resolve to where
 * Robolectric keeps the app's files.
 */
package com.obmezo.app.kfzkosten;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toolbar;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;

/** Shared steps of the app's tests: data through DBOpenHelper, screens, dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private DBOpenHelper helper;

	/**
	 * Created on first use and then shared by every helper; JUnit makes a new test instance for
	 * each test, so each test gets its own helper.
	 */
	DBOpenHelper db() {
		if (helper == null) {
			helper = new DBOpenHelper(RuntimeEnvironment.getApplication());
		}
		return helper;
	}

	/** Midnight of the day that lies the given months and days from today. */
	static long day(int months, int days) {
		Calendar c = Calendar.getInstance();
		// Zeroing the time of day makes two calls on the same day return equal values.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		// Months are added before days: day(-1, 0) is one month back, and day(0, -10) is ten days
		// back.
		c.add(Calendar.MONTH, months);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	/** Midnight of a day of this month (0) or of a month before (-1, ...). */
	static long monthDay(int months, int dayOfMonth) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(day(months, 0));
		// monthDay(-1, 15), for example, is midnight on the 15th of last month.
		c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return c.getTimeInMillis();
	}

	long fillUp(long fid, long datum, int tacho, double liter, double preis, int voll, int reihe) {
		// Stores the cost as liter · preis and the consumption as "0": 40 litres at 1.5 store
		// "40.0", "1.5" and "60.0".
		return db().addVerbrauch((int) fid, datum, tacho, String.valueOf(liter), String.valueOf(preis),
				String.valueOf(liter * preis), "0", voll, reihe);
	}

	Cursor query(String sql, Object... args) {
		// rawQuery binds only strings, so every argument goes through String.valueOf.
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = String.valueOf(args[i]);
		}
		Cursor c = db().getReadableDatabase().rawQuery(sql, a);
		// Left on the first row so callers can read column 0 at once; the caller must close the
		// cursor.
		c.moveToFirst();
		return c;
	}

	String text(String sql, Object... args) {
		Cursor c = query(sql, args);
		// Gives null for a query with no row; an aggregate such as count(*) without GROUP BY
		// always yields one row.
		String text = c.getCount() == 0 ? null : c.getString(0);
		c.close();
		return text;
	}

	double num(String sql, Object... args) {
		Cursor c = query(sql, args);
		// Needs at least one row, since it reads the first column of the first row.
		double num = c.getDouble(0);
		c.close();
		return num;
	}

	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, resume and becoming visible before idle
		// runs its posted work.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller;
	}

	static void idle() {
		// Runs the main looper's tasks that fall due within the next 100 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The options menu as the action bar shows it. */
	static Menu menu(Activity a) {
		// Looks up the platform's action_bar view by its Android id; the cast expects that view to
		// be a Toolbar.
		View bar = a.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_bar", "id", "android"));
		return ((Toolbar) bar).getMenu();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Answers the latest question with its positive button. */
	static void yes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	/**
	 * Android keeps an app's database under getDataDirectory() + "/data/" + package; Robolectric
	 * keeps it in the application's dataDir. This points the first at the second.
	 */
	@Implements(Environment.class)
	public static class DataDirectory extends ShadowEnvironment {
		@Implementation
		protected static File getDataDirectory() throws IOException {
			// The root folder is created inside the test's temporary directory. The link
			// data/<package> points at the application's dataDir and is made only when absent, so
			// repeated calls reuse it.
			Path root = RuntimeEnvironment.getTempDirectory().createIfNotExists("android-data");
			Path link = root.resolve("data/" + RuntimeEnvironment.getApplication().getPackageName());
			if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
				Files.createDirectories(link.getParent());
				Files.createSymbolicLink(link,
						Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir));
			}
			return root.toFile();
		}
	}
}
