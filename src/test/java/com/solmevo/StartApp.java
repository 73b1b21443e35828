/*
 * Launches the sample app's home with native graphics and lets it run. It then prints the
 * activity's class and the texts on screen and draws the window's decor view into target/home.png.
 * Nothing is asserted; the output is there to be looked at.
 */
package com.solmevo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: the stand-in server on the sample app, AppsBuilderMain launched as Android launches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppRunner run = new AppRunner(AppRunner.SAMPLE);
		Activity home = run.launchHome();
		// The condition never holds, so the app runs until the limit of 3 before the capture.
		run.until(() -> false, 3);
		System.out.println("Home screen (" + home.getClass().getSimpleName() + "):");
		for (String text : run.texts())
			System.out.println("  " + text);
		View root = home.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect on the file.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		run.stop();
	}
}
