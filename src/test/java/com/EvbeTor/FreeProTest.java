/*
 * Checks FreePro's page turning, touch thresholds, menu buttons, header and text, picture scaling,
 * video sources and playback, and resuming at a page. It launches the activity under Robolectric
 * and replays gestures through FreeProStart.touch. Each assertion reads the static
 * FreePro.currentPage, which lives on across launches within a test. launch writes the wanted page
 * into "pref" under "pos" first, so the activity opens there. Remote video URLs include the CRC of
 * classes.dex from target/FreePro.apk, so videoPages needs that file built.
 */
package com.EvbeTor;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.zip.ZipFile;

import static com.EvbeTor.FreePro.currentPage;
import static com.EvbeTor.FreeProStart.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeProTest {
	/** Launches FreePro as the host does, after saving page under "pos". */
	private static ActivityController<FreePro> launch(int page) {
		// commit writes synchronously, so the page is stored before setup runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("pref", Context.MODE_PRIVATE)
				.edit().putInt("pos", page).commit();
		return Robolectric.buildActivity(FreePro.class).setup();
	}

	/** A finger down on the middle of view id and lifted dx px to the right of it. */
	private static void tap(FreePro activity, int id, int dx) {
		View view = activity.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// This point is the view's centre in window coordinates. dx moves only the lift point, so
		// 0 gives a tap and -25 gives a 25 px left swipe.
		int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
		touch(activity, x, y, x + dx, y);
	}

	private static ShadowVideoView video(FreePro activity) {
		return shadowOf((VideoView) activity.findViewById(R.id.video));
	}

	private static String text(FreePro activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startsOnTheCover() {
		FreePro activity = Robolectric.buildActivity(FreePro.class).setup().get();
		// This test does not call launch, so it depends on preferences starting empty in each
		// Robolectric test.
		assertEquals(0, currentPage);
		assertNull(activity.findViewById(R.id.goto1));
	}

	@Test
	public void tapsAndSwipesTurnPagesWithinTheBounds() {
		FreePro activity = launch(0).get();
		// Moving from 200 to 260 is a 60 px right swipe, which means back. From 200 to 140 is a
		// left swipe, which means forward.
		touch(activity, 200, 400, 260, 400);
		assertEquals("a right swipe on the cover stays there", 0, currentPage);
		touch(activity, 200, 400);
		assertEquals(1, currentPage);
		touch(activity, 200, 400, 140, 400);
		assertEquals(2, currentPage);
		touch(activity, 200, 400, 260, 400);
		assertEquals(1, currentPage);
		touch(launch(28).get(), 200, 80);
		assertEquals("a tap on the last page stays there", 28, currentPage);
	}

	@Test
	public void touchThresholds() {
		FreePro activity = launch(3).get();
		// The move to 260 is already 60 px right and turns back at once, so the later return to
		// 200 does not undo it.
		touch(activity, 200, 400, 260, 400, 200, 400);
		assertEquals("over 50 px right goes back at once", 2, currentPage);
		touch(activity, 200, 400, 140, 400, 230, 400);
		assertEquals("over 50 px left goes on at once", 3, currentPage);
		touch(activity, 200, 400, 230, 400);
		assertEquals("ending over 20 px right goes back", 2, currentPage);
		touch(activity, 200, 400, 245, 400, 200, 400);
		assertEquals("under 50 px right and back is a tap", 3, currentPage);
		// Vertical travel of 80 exceeds horizontal travel of 60, so this counts as a tap and goes
		// forward.
		touch(activity, 200, 350, 260, 430, 200, 350);
		assertEquals("more down than right is no swipe", 4, currentPage);
		touch(activity, 200, 400, 210, 400);
		assertEquals("ending under 20 px right goes on", 5, currentPage);
	}

	@Test
	public void menuButtonsAndTheWayBack() {
		FreePro activity = launch(1).get();
		// From page 1, button5 does nothing, button0 leads to 3, goto1 returns to 1, and button1
		// leads to 4.
		tap(activity, R.id.button5, 0);
		assertEquals("buttons 2-16 have no handler", 1, currentPage);
		tap(activity, R.id.button0, 0);
		assertEquals(3, currentPage);
		tap(activity, R.id.goto1, 0);
		assertEquals(1, currentPage);
		tap(activity, R.id.button1, 0);
		assertEquals(4, currentPage);
	}

	@Test
	public void contentPageShowsHeaderAndTextFromTheTop() {
		FreePro activity = launch(2).get();
		assertEquals("", text(activity, R.id.text1));
		assertEquals("Page 2", text(activity, R.id.text));
		activity = launch(3).get();
		// The header must match exactly, leading spaces and two newlines included. Page 2 has an
		// empty header.
		assertEquals("              - page 1/139 -\n\n", text(activity, R.id.text1));
		assertEquals("Page 3", text(activity, R.id.text));
		assertEquals("above the focused video", 0, launch(5).get().findViewById(R.id.scroll).getScrollY());
	}

	@Test
	public void picturesAreScaledToTheWidthLess60() {
		ImageView image = launch(5).get().findViewById(R.id.image);
		assertEquals(260, image.getDrawable().getIntrinsicWidth());
		// A 300 by 200 source scaled to a width of 260 gets a height of 200 * 260 / 300, which is
		// 173 after integer division.
		assertEquals(200 * 260 / 300, image.getDrawable().getIntrinsicHeight());
		image = launch(6).get().findViewById(R.id.image);
		// Page 6 has no picture of its own and shows the 16 px wide drawable.
		assertEquals("nullimg", 16, image.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void videoPages() throws Exception {
		FreePro activity = launch(5).get();
		VideoView view = activity.findViewById(R.id.video);
		assertEquals("android.resource://com.EvbeTor/raw/aaa3", video(activity).getVideoURIString());
		assertEquals(320, view.getLayoutParams().width);
		// The height keeps the 480 by 352 ratio at a width of 320: 320 * 352 / 480 is 234.
		assertEquals(320 * 352 / 480, view.getLayoutParams().height);
		assertNotNull("the face", view.getBackground());
		assertFalse(view.isPlaying());
		String crc;
		try (ZipFile apk = new ZipFile("target/FreePro.apk")) {
			crc = Long.toString(apk.getEntry("classes.dex").getCrc());
		}
		// Each pair is a page and its video number, and the host digit is that number % 3. For
		// example, 9 gives video0 and 103 gives video1.
		int[][] remote = {{11, 9}, {18, 16}, {19, 39}, {23, 43}, {24, 103}, {27, 106}};
		for (int[] page : remote) {
			assertEquals("page " + page[0], "http://video" + page[1] % 3 + ".example/videos/a" + page[1] + "/a" + crc + "/a",
					video(launch(page[0]).get()).getVideoURIString());
		}
		activity = launch(28).get();
		assertEquals("http://video2.example/videos/a139/a" + crc + "/a", video(activity).getVideoURIString());
		view = activity.findViewById(R.id.video);
		assertTrue(view.isPlaying());
		view.pause();
		// Calling the completion listener after a pause has to start playback again.
		video(activity).getOnCompletionListener().onCompletion(null);
		assertTrue("it loops", view.isPlaying());
	}

	@Test
	public void aTapOnTheVideoPlaysAndPauses() {
		FreePro activity = launch(6).get();
		VideoView view = activity.findViewById(R.id.video);
		// The first tap starts playback and removes the background face. The second lifts 15 px
		// left, which is under the 20 px limit, so it pauses and stays on page 6.
		tap(activity, R.id.video, 0);
		assertTrue(view.isPlaying());
		assertNull(view.getBackground());
		tap(activity, R.id.video, -15);
		assertFalse("under 20 px left is still a tap", view.isPlaying());
		assertEquals(6, currentPage);
		tap(activity, R.id.video, -25);
		assertEquals("over 20 px left turns the page", 7, currentPage);
	}

	@Test
	public void resumesAtTheSavedPage() {
		ActivityController<FreePro> controller = launch(0);
		touch(controller.get(), 200, 400);
		touch(controller.get(), 200, 400);
		controller.pause().stop();
		// Zeroing the static field means the expected 2, reached by two taps from the cover, can
		// only come from what was saved on pause and stop.
		currentPage = 0;
		Robolectric.buildActivity(FreePro.class).setup();
		assertEquals(2, currentPage);
	}
}
