/*
 * Runs a paged reader with pages 0 to 28: page 0 is a cover, page 1 a menu of buttons, and pages 2
 * to 28 show HTML text, an optional picture and, from page 5 on, a video. The static currentPage
 * holds all navigation state. Menu buttons, the main-menu button and horizontal swipes change it
 * and then call showPage, which rebuilds the whole content view for that value. onCreate reads the
 * CRC of the app's classes.dex entry, which goes into the path of every streamed video URL, and
 * restores the page that onStop saved under the key pos.
 */
package com.EvbeTor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FreePro extends Activity implements View.OnTouchListener {
	/**
	 * Where the current gesture started, set on ACTION_DOWN and compared with later MOVE and UP
	 * events to tell a swipe from a tap.
	 */
	public float touchStartX;
	public float touchStartY;
	/**
	 * Static, so it is shared by every instance of this activity; the touch handler keeps it
	 * between 0 and 28.
	 */
	public static int currentPage = 0;
	private WindowManager windowManager = null;
	private Display display = null;
	private String videoUrl;
	private VideoView videoView;
	private Button[] buttons = new Button[17];
	/**
	 * Decimal text of the CRC-32 of classes.dex, placed as a path segment in remote video URLs.
	 */
	private String apkCrc;
	// images per page index; only pages 3, 5, 8, 10 and 12 have a real picture
	private int[] imageIds ={
		R.drawable.nullimg,//0
		R.drawable.nullimg,//1
		R.drawable.nullimg,//2
		R.drawable.img3,//3
		R.drawable.nullimg,//4
		R.drawable.img5,//5
		R.drawable.nullimg,//6
		R.drawable.nullimg,//7
		R.drawable.img8,//8
		R.drawable.nullimg,//9
		R.drawable.img10,//10
		R.drawable.nullimg,//11
		R.drawable.img12,//12
		R.drawable.nullimg,//13
		R.drawable.nullimg,//14
		R.drawable.nullimg,//15
		R.drawable.nullimg//16
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		windowManager = getWindowManager();
		display = windowManager.getDefaultDisplay();
		ZipFile zf = null;
		try {
			zf = new ZipFile(this.getPackageCodePath());
		} catch (IOException e) {
		}

		ZipEntry ze = zf.getEntry("classes.dex");

		// getCrc returns the stored CRC-32 as a long, or -1 if it is unknown.
		apkCrc = Long.toString(ze.getCrc());
		try {
			zf.close();
		} catch (IOException e) {
		}
		SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
		// Falls back to page 0, the cover, on first launch.
		currentPage = prefs.getInt("pos", 0);
		showPage();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void onStop() {
		super.onStop();
		SharedPreferences prefs = getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Saved in onStop so the reader reopens at the same page; commit writes synchronously.
		editor.putInt("pos", currentPage);
		editor.commit();
	}

	public void showMenu() {
		setContentView(R.layout.second);
		final RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
		layout.setOnTouchListener(this);

		buttons[0] = (Button) findViewById(R.id.button0);
		buttons[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Menu entries jump straight to content pages 3 and 4.
				currentPage = 3;
				showPage();
			}
		});
		buttons[1] = (Button) findViewById(R.id.button1);
		buttons[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				currentPage = 4;
				showPage();
			}
		});
		buttons[2] = (Button) findViewById(R.id.button2);
		buttons[3] = (Button) findViewById(R.id.button3);
		buttons[4] = (Button) findViewById(R.id.button4);
		buttons[5] = (Button) findViewById(R.id.button5);
		buttons[6] = (Button) findViewById(R.id.button6);
		buttons[7] = (Button) findViewById(R.id.button7);
		buttons[8] = (Button) findViewById(R.id.button8);
		buttons[9] = (Button) findViewById(R.id.button9);
		buttons[10] = (Button) findViewById(R.id.button10);
		buttons[11] = (Button) findViewById(R.id.button11);
		buttons[12] = (Button) findViewById(R.id.button12);
		buttons[13] = (Button) findViewById(R.id.button13);
		buttons[14] = (Button) findViewById(R.id.button14);
		buttons[15] = (Button) findViewById(R.id.button15);
		buttons[16] = (Button) findViewById(R.id.button16);

	}

	public void showPage() {
		int width = display.getWidth();

		// Dispatches on currentPage: 0 shows the cover, 1 the menu, and anything above 1 a content
		// page.
		if (currentPage > 1) {
			setContentView(R.layout.main);
			final LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
			layout.setOnTouchListener(this);
			Button mainMenu = (Button) findViewById(R.id.goto1);
			mainMenu.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					currentPage = 1;
					showPage();
				}
			});

			Resources res = getResources();
			// Shown page number, two less than currentPage; it indexes imageIds and the video
			// names, while the text still comes from content[currentPage].
			int pageIndex = currentPage - 2;
			String[] content = res.getStringArray(R.array.ContentList);
			TextView text = (TextView) findViewById(R.id.text);
			final TextView pageHeader = (TextView) findViewById(R.id.text1);

			// Inside this branch the test holds only for page 2, which gets its text but no page
			// header.
			if (currentPage < 3) {
				text.setText(Html.fromHtml(content[currentPage]));
			} else {
				pageHeader.setText("              - page " + pageIndex + "/139 -"+"\n"+"\n");
				text.setText(Html.fromHtml(content[currentPage]));
			}

			ImageView imageView = (ImageView) findViewById(R.id.image);
			// These five indexes are the only ones with a real picture; all others show
			// imageIds[0].
			if (pageIndex == 3 || pageIndex == 5 || pageIndex == 8
					|| pageIndex == 10 || pageIndex == 12) {
				Bitmap bmp = BitmapFactory.decodeResource(getResources(),
						imageIds[pageIndex]);
				// Scales to the screen width minus 60 and keeps the aspect ratio, multiplying
				// before the integer divide: width 480 and a 300x200 bitmap give 420x280.
				bmp = Bitmap.createScaledBitmap(bmp, width - 60, bmp
						.getHeight()
						* (width - 60) / bmp.getWidth(), true);
				imageView.setImageBitmap(bmp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			} else
				imageView.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), imageIds[0]));

			// Pages 5 to 28 (pageIndex 3 to 26) get a video view sized to the full width at a
			// 480:352 ratio, e.g. width 720 gives height 528.
			if (currentPage > 4 && currentPage < 29) {
				videoView = (VideoView) findViewById(R.id.video);
				videoView.setOnTouchListener(this);

				ViewGroup.LayoutParams params = videoView.getLayoutParams();
				params.width = width;
				params.height = width * 352 / 480;
				videoView.setLayoutParams(params);
				Drawable d = res.getDrawable(R.drawable.face);
				videoView.setBackgroundDrawable(d);

				// pageIndex 3 to 8 plays the bundled raw resources aaa3 to aaa8.
				if (pageIndex > 2 && pageIndex < 9) {
					videoUrl = "android.resource://" + getPackageName()
							+ "/raw/aaa" + pageIndex;
				}
				// From 9 on the video is streamed. Indexes 17 to 21 become 39 to 43, and 22 to 25
				// become 103 to 106. The first remap cannot trigger the second, since 39 to 43 lie
				// outside 22 to 25.
				if (pageIndex > 8 && pageIndex < 28) {
					if (pageIndex>16&&pageIndex < 22) {
						pageIndex = pageIndex + 22;
					}
					if (pageIndex>21 && pageIndex < 26) {
						pageIndex = pageIndex + 81;
					}
					// The host number is pageIndex mod 3: remapped 18 becomes 40 and goes to
					// video1, path a40.
					videoUrl = "http://video"+(pageIndex%3)+".example/videos/a" + pageIndex + "/a"+ apkCrc + "/a";
				}

				Uri uri = Uri.parse(videoUrl);
				videoView.setVideoURI(uri);
				// Loads without playing; a tap on the view starts it.
				videoView.pause();

				// The last page replaces the URL with a139 and plays at once with controls,
				// restarting on completion so it loops.
				if (currentPage == 28) {
					videoView.setBackgroundDrawable(null);
					videoUrl = "http://video2.example/videos/a139/a" + apkCrc + "/a";
					uri = Uri.parse(videoUrl);
					videoView.setVideoURI(uri);
					MediaController mc = new MediaController(this);
					videoView.setMediaController(mc);
					videoView.start();

					videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						public void onCompletion(MediaPlayer mp) {
							videoView.start();
						}
					});
				}
			}

			final ScrollView scroll = (ScrollView) findViewById(R.id.scroll);
			// Posted so the scroll runs after the new layout, making each page open at the top.
			scroll.post(new Runnable() {
				public void run() {
					scroll.scrollTo(0, 0);
				}
			});
		} else if (currentPage == 1) {
			showMenu();
		} else if (currentPage == 0) {
			setContentView(R.layout.first);
			final LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
			layout.setOnTouchListener(this);
		}
	}// end of showPage

	/**
	 * Always consumes the event. Any page change rebuilds the screen through showPage.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		String direction = "not defined";
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartX = event.getX();
			touchStartY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A move counts as a swipe only past 50 px horizontally and when the horizontal
			// distance exceeds the vertical one. Each qualifying MOVE event changes the page.
			if ((touchStartX - 50) > event.getX()
					&& (touchStartX - event.getX()) > Math.abs(event.getY()
							- touchStartY))
				direction = "left";
			else if ((touchStartX + 50) < event.getX()
					&& (event.getX() - touchStartX) > Math.abs(event.getY()
							- touchStartY))
				direction = "right";
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// On a focused view, a release not more than 20 px left of the start toggles playback
			// and removes the placeholder picture.
			if (view.isFocused() && !((touchStartX - 20) > event.getX())) {
				videoView.setBackgroundDrawable(null);
				if (videoView.isPlaying()) {
					videoView.pause();
				} else
					videoView.start();
			}
			// Release defaults to left, so a near-still tap on an unfocused view advances one
			// page, while more than 20 px rightward goes back.
			direction = "left";
			if ((touchStartX + 20) < event.getX())
				direction = "right";
		}
		// Right steps back down to 0. Left steps forward up to 28, and on a focused view only
		// after a real leftward drag.
		if (direction.equals("right") && currentPage > 0)
			currentPage--;
		else if (direction.equals("left")
				&& (!view.isFocused() || (touchStartX - 20) > event.getX())
				&& currentPage < 28)
			currentPage++;
		else
			return true;

		showPage();
		return true;
	}

}
