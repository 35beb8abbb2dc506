/*
 * Tests page turning, the toolbar and slider, and the mode and font buttons of the reader, driving
 * it with App's gestures and checking App.page, view visibility and drawn frames. Turns are
 * animated, so each fling or lower tap is followed by settle before the next one, except where a
 * test checks that a turn during a slide is dropped. assertShows checks that a relayout leaves the
 * reader on the page holding the text index that was at the top before.
 */
package co.jp.fenteto.Sample_holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.fenteto.DenBon.SentenceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
	@Test
	public void pagesAreLaidOutAndDrawnWithTheirNumber() throws Exception {
		SentenceView r = App.reader();
		assertTrue(App.book(r).getPageNum() >= 5);
		App.tap(r, 160, 100);	// hides the toolbar over the page number
		Bitmap screen = App.shownPage(r);
		// Rows 60 to 359 across the full width must hold more than 1000 dark text pixels, and the
		// 120 x 25 patch at (200, 15) more than 20 from the page number.
		assertTrue(App.inkOf(Bitmap.createBitmap(screen, 0, 60, 320, 300)) > 1000);
		assertTrue(App.inkOf(Bitmap.createBitmap(screen, 200, 15, 120, 25)) > 20);
	}

	@Test
	public void flingsAndLowerTapsTurnPagesAndStopAtBothEnds() throws Exception {
		SentenceView r = App.reader();
		App.fling(r, 200);
		// A rightward fling on page 0 has no earlier page to go to.
		assertEquals("no page before the first", 0, App.page(r));
		App.fling(r, -200);
		// The second leftward fling comes during the first one's slide and is dropped, so the page
		// is 1, not 2. The number has already changed before settle.
		App.fling(r, -200);
		assertEquals("no turn while the slide runs", 1, App.page(r));
		App.settle();
		Bitmap second = App.shownPage(r);
		App.fling(r, -200);
		assertEquals(2, App.page(r));
		App.settle();
		App.fling(r, 200);
		assertEquals(1, App.page(r));
		App.settle();
		// Coming back to page 1 must draw the same pixels as the first visit.
		assertTrue(App.shownPage(r).sameAs(second));
		int last = App.book(r).getPageNum() - 1;
		// From page 1, last lower taps would go one past the end, so the final tap must be
		// ignored.
		for (int i = 1; i <= last; i++) {
			App.tap(r, 160, 400);
			App.settle();
		}
		assertEquals("no page after the last", last, App.page(r));
	}

	@Test
	public void upperTapsShowAndHideTheToolbarAndSlider() throws Exception {
		SentenceView r = App.reader();
		assertEquals(View.VISIBLE, App.view(r, 2).getVisibility());
		App.tap(r, 160, 100);
		assertEquals(View.GONE, App.view(r, 2).getVisibility());
		assertEquals(View.GONE, App.view(r, 3).getVisibility());
		App.tap(r, 160, 100);
		assertEquals(View.VISIBLE, App.view(r, 2).getVisibility());
		assertEquals(View.VISIBLE, App.view(r, 3).getVisibility());
	}

	@Test
	public void sliderShowsThePageWhileDraggedAndJumpsThereOnRelease() throws Exception {
		SentenceView r = App.reader();
		SeekBar bar = (SeekBar) App.view(r, 3, 0);
		TextView label = (TextView) App.view(r, 4, 0);
		long t = SystemClock.uptimeMillis();
		// Touches go straight to the SeekBar at its vertical middle, dragging from x = 40 to x =
		// 200.
		float y = bar.getHeight() / 2;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, y, 0));
		assertEquals(View.VISIBLE, App.view(r, 4).getVisibility());
		int shown = bar.getProgress();
		// The label shows the progress over the page count with a space on each side. In
		// horizontal mode progress is the one-based page, so the release lands on progress - 1.
		assertEquals(" " + shown + " / " + App.book(r).getPageNum() + " ", label.getText().toString());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, y, 0));
		App.idle();
		assertEquals(View.GONE, App.view(r, 4).getVisibility());
		assertEquals(shown - 1, App.page(r));
		// Not 0 shows that the drag actually moved away from the first page.
		assertNotEquals(0, App.page(r));

		// after a turn by a lower tap, touching the thumb where it stands and letting go keeps the page
		App.tap(r, 160, 400);
		App.settle();
		Bitmap turned = App.shownPage(r);
		App.tap(r, 160, 100);
		// Converts progress to the thumb's x along the track between the paddings: on a 300 px
		// track with max 10 and progress 4, x is the left padding plus 120.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
				* bar.getProgress() / (float) bar.getMax();
		t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		App.idle();
		// The frame must match the one after the turn, which shows the slider followed the lower
		// tap and a release in place did not jump.
		assertTrue(App.shownPage(r).sameAs(turned));
	}

	/** Asserts that page p of the new layout holds text index at. */
	static void assertShows(SentenceData book, int at, int p) {
		// getPageStrCnt(p) is the text index at the top of page p, so page p holds indexes up to
		// the next page's start.
		assertTrue(book.getPageStrCnt(p) <= at && at < book.getPageStrCnt(p + 1));
	}

	@Test
	public void modeButtonSwitchesToVerticalAndKeepsThePlace() throws Exception {
		SentenceView r = App.reader();
		SentenceData book = App.book(r);
		App.fling(r, -200);
		App.settle();
		App.fling(r, -200);
		// The text index at the top of the page on screen is the place that the mode switch must
		// keep.
		int at = book.getPageStrCnt(App.page(r));
		Bitmap horizontal = App.shownPage(r);
		App.toolbar(r, 1);
		// drawMode 0 is vertical; the new layout must still have at least 5 pages and draw a
		// different frame.
		assertEquals(0, book.drawMode);
		assertTrue(book.getPageNum() >= 5);
		assertShows(book, at, App.page(r));
		assertFalse(App.shownPage(r).sameAs(horizontal));
		App.toolbar(r, 1);
		assertEquals(1, book.drawMode);
	}

	@Test
	public void fontButtonsStepTheSizeWithinTheFiveStepsAndKeepThePlace() throws Exception {
		SentenceView r = App.reader();
		SentenceData book = App.book(r);
		App.fling(r, -200);
		int at = book.getPageStrCnt(App.page(r));
		float size = book.fontSize;
		int pages = book.getPageNum();
		// The size starts at step 4, the smallest font, so button 5 cannot go further. Each press
		// of button 4 moves toward step 0 and a larger font.
		App.toolbar(r, 5);
		assertEquals("step 4 is the last", size, book.fontSize, 0);
		App.toolbar(r, 4);
		assertTrue(book.fontSize > size);
		assertTrue(book.getPageNum() > pages);
		assertShows(book, at, App.page(r));
		// Three more presses reach step 0, where one more press leaves the size as it is.
		for (int i = 0; i < 3; i++) {
			App.toolbar(r, 4);
		}
		size = book.fontSize;
		App.toolbar(r, 4);
		assertEquals("step 0 is the first", size, book.fontSize, 0);
	}

	@Test
	public void homeButtonClosesTheReader() throws Exception {
		SentenceView r = App.reader();
		App.toolbar(r, 6);
		// isFinishing shows that finish() was called; the activity is not destroyed within this
		// test.
		assertTrue(r.isFinishing());
	}
}
