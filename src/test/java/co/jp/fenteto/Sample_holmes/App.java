/*
 * Test helpers that launch the app's title activity, open the reader from the intent the title
 * starts, then drive it with synthetic touches and main-looper time. They read state back through
 * the SentenceData kept on the application object and through the reader's view tree. Call
 * startTitle or reader first, because every other helper needs a live activity. page, toolbar and
 * view find views by child position in the content frame, so they depend on the reader's layout
 * order. The timing helpers advance the looper's clock; settle also sleeps in real time for the
 * reader's own timer.
 */
package co.jp.fenteto.Sample_holmes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;

import jp.co.fenteto.DenBon.SentenceData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Drives the app as a user and the device would: start, taps, flings, time, the screen. */
final class App {
	/**
	 * TitleTest and LinkTest look for tmp_0.img under this folder, and LinkTest deletes it, so it
	 * must match the app's own files folder.
	 */
	static final String FILES = "/data/data/co.jp.fenteto.Sample_holmes/files";

	/** Starts the manifest's launcher activity and waits until the loader closes its spinner. */
	static Activity startTitle() throws Exception {
		// the app writes and reads its extracted images in its files folder at this fixed path
		new File(FILES).mkdirs();
		// The launcher is resolved from the manifest rather than named, so the test starts
		// whatever activity the package declares as its entry; get(0) takes the first match.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		// setup() drives the activity through create, start and resume before waitLoaded begins
		// polling the spinner.
		Activity title = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		waitLoaded();
		return title;
	}

	/** Waits up to 10 s: a loader that dies leaves the spinner up. */
	static void waitLoaded() throws InterruptedException {
		// 500 rounds of 20 ms give the 10 s bound. Each round idles the main looper, so work the
		// loader posts back can run and dismiss the dialog. The loop returns at once if the latest
		// dialog is already closed.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(20);
			idle();
		}
	}

	/** Taps the title and starts the reader from the intent the app sent. */
	static ActivityController<SentenceView> openReader(Activity title) {
		View screen = title.getWindow().getDecorView();
		// Taps the centre of the decor view; tap waits past the double-tap window, so the title
		// sees one confirmed tap.
		tap(title, screen.getWidth() / 2, screen.getHeight() / 2);
		// Robolectric records a started activity instead of launching it, so the reader is built
		// here from that same intent and its extras.
		Intent open = shadowOf(title).getNextStartedActivity();
		return Robolectric.buildActivity(SentenceView.class, open).setup();
	}

	static SentenceView reader() throws Exception {
		return openReader(startTitle()).get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger down and up again at (x, y). */
	static void press(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Both events share one down time, and the up is stamped 30 ms after the down.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A single tap, confirmed once the double-tap timeout has passed. */
	static void tap(Activity a, float x, float y) {
		press(a, x, y);
		// 400 ms of looper time is longer than the platform's default 300 ms double-tap timeout,
		// so a pending single-tap confirmation fires before this returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	static void doubleTap(Activity a, float x, float y) {
		press(a, x, y);
		// Only 80 ms pass between the two presses, inside the double-tap window. The second press
		// goes through tap, so the looper then idles 400 ms for whatever the double tap triggers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
		tap(a, x, y);
	}

	/** A quick horizontal swipe across the middle of the screen; dx > 0 moves right. The slide runs at the next idle. */
	static void fling(Activity a, float dx) {
		View screen = a.getWindow().getDecorView();
		// Starts half of dx left of centre so the swipe is centred: for dx = 200 on a 320-wide
		// screen it runs from x = 60 to x = 260.
		float x = screen.getWidth() / 2 - dx / 2, y = screen.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves 10 ms apart cover the distance in equal quarters, and the up at 50 ms ends
		// it, so 200 px pass in 50 ms: a fast swipe.
		for (int i = 1; i <= 4; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	/**
	 * Robolectric runs the slide animations on the main looper's clock as the looper idles; the
	 * reader's 100 ms timer runs in real time and posts to the main looper, which then clears the
	 * turn in progress.
	 */
	static void settle() throws InterruptedException {
		// The order matters: first the animations finish on the looper clock, then 300 ms of real
		// time lets the 100 ms timer post, and the final idle runs that post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Thread.sleep(300);
		idle();
	}

	static Bitmap draw(View view) {
		// Uses the view's current size, so the view must already be laid out; a zero width or
		// height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The page on screen, 0-based, as the slider shows it (reversed in vertical mode). */
	static int page(SentenceView r) {
		// Path (3, 0) is the slider inside the frame's fourth child.
		SeekBar bar = (SeekBar) view(r, 3, 0);
		SentenceData book = book(r);
		// In drawMode 0 the slider runs backwards: with 10 pages, progress 9 is page 0 and
		// progress 1 is page 8. In the other mode, progress 1 is page 0.
		return book.drawMode == 0 ? book.getPageNum() - bar.getProgress() - 1 : bar.getProgress() - 1;
	}

	/** What the reader's screen shows now. */
	static Bitmap shownPage(Activity a) {
		View screen = a.getWindow().getDecorView();
		// Robolectric draws no frames: this draws one at the clock's time, as ViewRootImpl would
		ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime",
				SystemClock.uptimeMillis());
		return draw(screen);
	}

	/** Number of dark (text) pixels. */
	static int inkOf(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				int c = b.getPixel(x, y);
				// A pixel counts only if all three channels are below 100, so link blue and
				// picture green, which keep one channel high, are never counted.
				if (Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100) {
					n++;
				}
			}
		}
		return n;
	}

	/** Taps toolbar button i, first showing the toolbar by a tap in the upper half if it is hidden. */
	static void toolbar(SentenceView r, int i) {
		// Child 2 is the toolbar. An upper tap toggles it, so the tap is made only while the
		// toolbar is hidden; otherwise it would hide a visible toolbar.
		if (view(r, 2).getVisibility() != View.VISIBLE) {
			tap(r, 160, 100);
		}
		// idle then runs whatever the click posted to the main looper, such as a relayout or a
		// dialog.
		view(r, 2, i).performClick();
		idle();
	}

	static SentenceData book(Activity a) {
		// The book lives on the application object, so the title and the reader share it, and it
		// outlives a closed reader.
		return ((AppData) a.getApplication()).getSentenceData();
	}

	/** The reader's views by their place in its frame, e.g. view(r, 2, 0) is the first toolbar button. */
	static View view(Activity a, int... path) {
		// Starts at the first child of android.R.id.content, the root the activity set, and
		// descends one child index per path entry. Every step but the last must land on a
		// ViewGroup, or the cast fails.
		View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		for (int i : path) {
			v = ((ViewGroup) v).getChildAt(i);
		}
		return v;
	}
}
