/*
 * The launch intent for the app's own package names the activity class, which is built, set up and
 * made visible. Its whole window is then drawn into a bitmap and written out as a PNG.
 */
package com.obmezo.app.kfzkosten;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android's launcher does, with Robolectric as the host, and saves a picture
 * of its first screen as target/start.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is loaded by the name in the launch intent's component and checked to be an
		// Activity subclass.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() and visible() attach and lay out the window, so the decor view has a real width
		// and height.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();

		View root = activity.getWindow().getDecorView();
		// The bitmap matches the decor view's size, so the picture covers the entire window.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Started " + cls.getName() + ", screen saved to " + png.getAbsolutePath());
	}
}
