/*
 * Tests links and image pages in the reader through real screen pixels. links() scans a drawn
 * frame for link-blue underlines and returns points to tap, which the tests tap through App before
 * checking the page, the dialogs or the started intents. Other tests patch the book with the
 * BookDataTest helpers and put it on AppData before the reader opens, or delete the extracted
 * image, so the reader lays out the changed state. The image checks rely on the picture's green
 * pixels at fixed points.
 */
package co.jp.fenteto.Sample_holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenteto.DenBon.PageData;
import jp.co.fenteto.DenBon.SentenceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	/**
	 * Child index of the enlarged-image overlay in the reader's frame.
	 */
	static final int IMAGE = 7;

	/**
	 * Points just above each link's blue underline (drawn smoothed over one or two rows) in the
	 * text area, in reading order. On page 1: the in-text link (two lines), the web link, then
	 * the link with no target.
	 */
	static List<int[]> links(Bitmap screen) {
		List<int[]> spots = new ArrayList<>();
		// -9 keeps the first blue row from counting as a continuation of an earlier one.
		int lastRow = -9;
		// Rows within 40 px of the top and 60 px of the bottom are skipped, so the scan stays in
		// the text area.
		for (int y = 40; y < screen.getHeight() - 60; y++) {
			boolean found = false;
			for (int x = 0; x < screen.getWidth(); x++) {
				int start = x;
				while (x < screen.getWidth() && isLinkBlue(screen.getPixel(x, y))) {
					x++;
				}
				// Only a run of more than 8 blue pixels counts, so isolated blue pixels are
				// ignored.
				if (x - start > 8) {
					found = true;
					// A row right under the last blue row belongs to the same smoothed underline
					// and adds no spot; each line of a two-line link adds one, because its rows
					// are apart.
					if (y > lastRow + 1) {
						// The spot is the run's middle, 8 px above the underline, on the link's
						// own text.
						spots.add(new int[] {(start + x) / 2, y - 8});
					}
				}
			}
			if (found) {
				lastRow = y;
			}
		}
		return spots;
	}

	static boolean isLinkBlue(int c) {
		// Blue must be above 200 and more than 40 above both other channels, so black text and
		// grey smoothing never match.
		return Color.blue(c) > 200 && Color.blue(c) - Color.red(c) > 40 && Color.blue(c) - Color.green(c) > 40;
	}

	static boolean isPictureGreen(int c) {
		return Color.green(c) - Color.red(c) > 40 && Color.green(c) - Color.blue(c) > 40;
	}

	@Test
	public void inTextLinkJumpsToItsTarget() throws Exception {
		SentenceView r = App.reader();
		SentenceData book = App.book(r);
		// Spots 0 and 1 are the two lines of the in-text link, so get(1) taps its second line; its
		// target is read from link index 2.
		int[] link = links(App.shownPage(r)).get(1);
		App.tap(r, link[0], link[1]);
		// Converts the link's text index to the page that holds it, which is where the tap must
		// have landed.
		int target = book.cnvStrCntToPageNo(book.getLinkStrIndex(2));
		assertTrue(target > 0);
		assertEquals(target, App.page(r));
		assertTrue(book.getPageTopLineString(target).startsWith("夜の図書館"));
	}

	@Test
	public void linkWithoutTargetDoesNothing() throws Exception {
		SentenceView r = App.reader();
		assertEquals(-1, App.book(r).getLinkStrIndex(1));
		List<int[]> spots = links(App.shownPage(r));
		// Four spots: two for the two-line link and one each for the web link and the link without
		// a target.
		assertEquals(4, spots.size());
		App.tap(r, spots.get(3)[0], spots.get(3)[1]);
		// Still on page 0 with the toolbar visible, so the tap neither turned the page nor toggled
		// the toolbar.
		assertEquals(0, App.page(r));
		assertEquals(View.VISIBLE, App.view(r, 2).getVisibility());
		assertFalse("no dialog", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tapBesideMoreThanThirtyTwoLinksOnAPageStillTurnsIt() throws Exception {
		Activity title = App.startTitle();
		byte[] b = BookDataTest.book();
		// the first two paragraphs, of 84 and 93 cells, become 34 one-character links (to no target) on page 1
		for (int block = 0; block < 2; block++) {
			// Reads the block's cell count, low byte first, from the two bytes before its first
			// cell.
			int p = BookDataTest.cells(b, block), count = (b[p - 2] & 0xff) | (b[p - 1] & 0xff) << 8;
			// Rewrites each full group of 5 cells as: open link, argument 1, one character, close
			// link, argument 0. A leftover shorter than 5 stays as it was, so 84 cells give 16
			// links and 93 give 18.
			for (int at = 0; at + 5 <= count; at += 5) {
				BookDataTest.write(b, p, at, BookDataTest.TAG | 14, 1, BookDataTest.CHAR, BookDataTest.TAG | 15, 0);
			}
		}
		// The patched book replaces the one the loader stored, before the reader opens, so the
		// reader lays out this copy.
		SentenceData book = new SentenceData(0, title.getPackageName());
		book.setSentenceData(b);
		((AppData) title.getApplication()).setSentenceData(book);
		SentenceView r = App.openReader(title).get();
		int ends = 0;
		for (byte[] cells : BookDataTest.lines((PageData) book.pageArray.get(0))) {
			for (int i = 0; i < cells.length; i += 4) {
				// A cell counts as a link end when byte 3 is 4, a control cell, and byte 0 is 15.
				ends += cells[i + 3] == 4 && cells[i] == 15 ? 1 : 0;
			}
		}
		// More than 32 link ends must be on page 1, and even so the lower tap must still turn to
		// page index 1.
		assertTrue("link ends drawn on page 1: " + ends, ends > 32);
		App.tap(r, 160, 400);
		App.settle();
		assertEquals(1, App.page(r));
	}

	@Test
	public void webLinkAsksThenViewsTheAddressAndClosesTheReader() throws Exception {
		SentenceView r = App.reader();
		int[] link = links(App.shownPage(r)).get(2);
		App.tap(r, link[0], link[1]);
		// The tap only opens a dialog showing the address; OK must then start an ACTION_VIEW
		// intent for it and finish the reader.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("https://www.example.com/notes", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		Intent view = shadowOf(r).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.example.com/notes"), view.getData());
		assertTrue(r.isFinishing());
	}

	@Test
	public void doubleTapEnlargesTheImagePageAndTapsCloseIt() throws Exception {
		SentenceView r = App.reader();
		SentenceData book = App.book(r);
		// Page 0 is a text page, so this double tap must leave the overlay hidden.
		App.doubleTap(r, 160, 300);
		assertEquals("text pages don't enlarge", View.GONE, App.view(r, IMAGE).getVisibility());
		App.toolbar(r, 0);
		// Jumps to contents entry 2, then the rightward fling goes back one page to the image page
		// before it.
		shadowOf((android.widget.ListView) App.view(r, 5, 1)).performItemClick(2);
		App.fling(r, 200);
		App.settle();
		assertNotNull(((PageData) book.pageArray.get(App.page(r))).img_fname);
		Bitmap page = App.shownPage(r);
		// The picture must show green at this point of the page.
		assertTrue(isPictureGreen(page.getPixel(160, 235)));

		App.doubleTap(r, 160, 300);
		assertEquals(View.VISIBLE, App.view(r, IMAGE).getVisibility());
		ImageView image = (ImageView) App.view(r, IMAGE, 0, 0);
		Bitmap big = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The enlarged bitmap is 640 wide, twice the 320-wide screen, and green at its centre
		// (320, 470).
		assertEquals(640, big.getWidth());
		assertTrue(isPictureGreen(big.getPixel(320, 470)));
		// A single tap closes the overlay; below, a second double tap closes it as well.
		App.tap(r, 160, 300);
		assertEquals(View.GONE, App.view(r, IMAGE).getVisibility());

		App.doubleTap(r, 160, 300);
		assertEquals(View.VISIBLE, App.view(r, IMAGE).getVisibility());
		App.doubleTap(r, 160, 300);
		assertEquals(View.GONE, App.view(r, IMAGE).getVisibility());
	}

	@Test
	public void imagePageWhoseFileIsGoneIsBlankInBothModesAndDoesNotEnlarge() throws Exception {
		Activity title = App.startTitle();
		// The image is deleted after loading but before the reader opens, so the page keeps its
		// img_fname with no file behind it.
		assertTrue(new File(App.FILES, "tmp_0.img").delete());
		SentenceView r = App.openReader(title).get();
		App.toolbar(r, 0);
		shadowOf((android.widget.ListView) App.view(r, 5, 1)).performItemClick(2);
		App.fling(r, 200);
		App.settle();
		assertNotNull(((PageData) App.book(r).pageArray.get(App.page(r))).img_fname);
		assertFalse(isPictureGreen(App.shownPage(r).getPixel(160, 235)));
		App.doubleTap(r, 160, 300);
		assertEquals(View.GONE, App.view(r, IMAGE).getVisibility());
		// Button 1 switches the mode; the same page must still be an image page and still show no
		// green.
		App.toolbar(r, 1);
		assertNotNull(((PageData) App.book(r).pageArray.get(App.page(r))).img_fname);
		assertFalse(isPictureGreen(App.shownPage(r).getPixel(160, 235)));
	}
}
