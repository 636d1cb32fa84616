/*
 * Drives FreePro under Robolectric with native graphics, as a command-line way to see what a
 * sequence of touches does. It turns the touches property into float coordinates, replays each
 * touch as one down, move and up gesture through the activity's dispatchTouchEvent, and prints the
 * static FreePro.currentPage after each. It then draws the decor view into a bitmap and writes it
 * as a PNG. FreeProTest reuses touch, so the event order here also shapes those tests.
 */
package com.EvbeTor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches FreePro as the host would, sends the touches of -Dtouches through its
 * window as a finger would ("x,y" a tap, "x1,y1,x2,y2" a swipe, more points a path; ";" between
 * touches), prints the page after each, and saves the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeProStart {
	@Test
	public void start() throws Exception {
		FreePro activity = Robolectric.buildActivity(FreePro.class).setup().get();
		System.out.println("page " + FreePro.currentPage);
		// With no touches property the empty default splits into a single empty entry, which the
		// next line skips, so only the first page is printed before the screenshot.
		for (String touch : System.getProperty("touches", "").split(";")) {
			if (touch.trim().isEmpty()) continue;
			String[] n = touch.trim().split(",");
			float[] points = new float[n.length];
			// A field that is not a number makes Float.parseFloat throw NumberFormatException,
			// failing the run.
			for (int i = 0; i < n.length; i++) points[i] = Float.parseFloat(n[i]);
			touch(activity, points);
			System.out.println(touch.trim() + " -> page " + FreePro.currentPage);
		}
		// Drains pending main-looper work so layout and any page change are finished before
		// drawing.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so FileOutputStream throws
		// FileNotFoundException unless target exists.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A finger down at the first x,y point, moved through each later one, and lifted at the last. */
	static void touch(FreePro activity, float... points) {
		long t = SystemClock.uptimeMillis();
		// For a tap "200,400" last is 0, so the move loop runs zero times and down and up share
		// one point. For "200,400,260,400" last is 2, giving one move to 260,400 and the lift
		// there.
		int last = points.length - 2;
		send(activity, t, MotionEvent.ACTION_DOWN, points[0], points[1]);
		// Every event carries the same downTime t, which marks them as one gesture.
		for (int i = 2; i < points.length; i += 2) send(activity, t, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
		send(activity, t, MotionEvent.ACTION_UP, points[last], points[last + 1]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void send(FreePro activity, long downTime, int action, float x, float y) {
		// obtain takes metaState 0, and recycle returns the event to the pool once dispatch has
		// finished.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
	}
}
