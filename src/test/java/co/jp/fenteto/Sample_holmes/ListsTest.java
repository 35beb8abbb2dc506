/*
 * Tests the reader's contents and bookmark panels and what survives closing the reader. Panels are
 * reached by child index (CONTENTS, BOOKMARKS) and driven through toolbar buttons: 0 opens
 * contents, 2 asks to add a bookmark, 3 opens the bookmarks and 6 closes the reader. Bookmark rows
 * are built straight from the list's adapter, so their text and delete button can be checked
 * without drawing. The last test closes and reopens the reader from one title, relying on the book
 * object on AppData and on the .bml file in the files folder.
 */
package co.jp.fenteto.Sample_holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import jp.co.fenteto.DenBon.SentenceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/**
	 * Child indexes of the contents and bookmark panels in the reader's frame.
	 */
	static final int CONTENTS = 5, BOOKMARKS = 6;

	@Test
	public void contentsListsTheBooksEntriesAndJumpsToTheTappedOne() throws Exception {
		SentenceView r = App.reader();
		SentenceData book = App.book(r);
		App.toolbar(r, 0);
		assertEquals(View.VISIBLE, App.view(r, CONTENTS).getVisibility());
		ListView list = (ListView) App.view(r, CONTENTS, 1);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("P.1 第一章　朝の駅", list.getAdapter().getItem(0));
		// Rows read "P." plus the one-based page, then the entry's title; entry 2's page comes
		// from its text index in contentsIndexTbl.
		int third = book.cnvStrCntToPageNo(book.contentsIndexTbl[2]);
		// Requiring more than 2 means the jump must land past the first pages, so a reader that
		// stayed put could not pass.
		assertTrue(third > 2);
		assertEquals("P." + (third + 1) + " 第三章　夜の図書館", list.getAdapter().getItem(2));
		shadowOf(list).performItemClick(2);
		assertEquals(View.GONE, App.view(r, CONTENTS).getVisibility());
		assertEquals(third, App.page(r));
		assertTrue(book.getPageTopLineString(third).startsWith("夜の図書館"));
		App.toolbar(r, 0);
		// The panel's own button, at path 0, 0, 0, must hide it as well.
		App.view(r, CONTENTS, 0, 0, 0).performClick();
		assertEquals(View.GONE, App.view(r, CONTENTS).getVisibility());
	}

	/** Answers the add-bookmark dialog for the page on screen and returns its message. */
	static String addBookmark(SentenceView r, int button) {
		App.toolbar(r, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the click, which closes the dialog.
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(button).performClick();
		App.idle();
		return message;
	}

	static ListView bookmarks(Activity r) {
		return (ListView) App.view(r, BOOKMARKS, 1);
	}

	/** A bookmark row as the list shows it. */
	static View row(Activity r, int i) {
		ListView list = bookmarks(r);
		// A null convertView makes the adapter build a new row, so each call shows the adapter's
		// current state.
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void addBookmarkAsksWithThePagesTopLineAndOnlyOkAdds() throws Exception {
		SentenceView r = App.reader();
		App.fling(r, -200);
		App.settle();
		String top = App.book(r).getPageTopLineString(1);
		// The message is P.2 and the first 12 characters of the top line in corner brackets; the
		// negative button adds no bookmark.
		assertEquals("P.2 「" + top.substring(0, 12) + "」", addBookmark(r, DialogInterface.BUTTON_NEGATIVE));
		assertEquals(0, bookmarks(r).getAdapter().getCount());
		addBookmark(r, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, bookmarks(r).getAdapter().getCount());
	}

	@Test
	public void bookmarkListShowsRowsJumpsAndDeletes() throws Exception {
		SentenceView r = App.reader();
		App.fling(r, -200);
		App.settle();
		addBookmark(r, DialogInterface.BUTTON_POSITIVE);
		String top = App.book(r).getPageTopLineString(1);
		App.fling(r, 200);
		App.settle();
		App.toolbar(r, 3);
		assertEquals(View.VISIBLE, App.view(r, BOOKMARKS).getVisibility());
		View row = row(r, 0);
		Calendar now = Calendar.getInstance();
		// The row shows the whole top line, unlike the dialog's 12 characters. The date is
		// year.month.day with no zero padding, and the month is counted from 1, hence the + 1 on
		// Calendar.MONTH.
		assertEquals("P.2 " + top, ((TextView) row.findViewById(R.id.nameText)).getText().toString());
		assertEquals(now.get(Calendar.YEAR) + "." + (now.get(Calendar.MONTH) + 1) + "." + now.get(Calendar.DAY_OF_MONTH),
				((TextView) row.findViewById(R.id.nameText1)).getText().toString());
		// The delete button stays hidden until edit mode is on.
		assertEquals(View.GONE, row.findViewById(R.id.deleteButton).getVisibility());
		row.performClick();
		assertEquals(View.GONE, App.view(r, BOOKMARKS).getVisibility());
		assertEquals(1, App.page(r));

		App.toolbar(r, 3);
		// Path 0, 0, 1 is the edit button, whose text switches between Delete and Done.
		Button edit = (Button) App.view(r, BOOKMARKS, 0, 0, 1);
		edit.performClick();
		assertEquals("Done", edit.getText().toString());
		row = row(r, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.deleteButton).getVisibility());
		row.findViewById(R.id.deleteButton).performClick();
		assertEquals(0, bookmarks(r).getAdapter().getCount());
		edit.performClick();
		assertEquals("Delete", edit.getText().toString());
		App.view(r, BOOKMARKS, 0, 0, 0).performClick();
		assertEquals(View.GONE, App.view(r, BOOKMARKS).getVisibility());
	}

	/** Closes the reader with its home button, as the system then ends it. */
	static void close(ActivityController<SentenceView> reader) {
		App.toolbar(reader.get(), 6);
		// The test ends the activity itself after the home button, so anything the reader saves
		// while pausing, stopping or being destroyed has run before the next open.
		reader.pause().stop().destroy();
	}

	@Test
	public void modeFontPlaceAndBookmarksComeBackAfterClosing() throws Exception {
		Activity title = App.startTitle();
		ActivityController<SentenceView> reader = App.openReader(title);
		SentenceView r = reader.get();
		// Button 1 switches to vertical mode and 4 takes a larger font. In this mode each
		// rightward fling moves forward, so two of them reach page index 2.
		App.toolbar(r, 1);
		App.toolbar(r, 4);
		App.fling(r, 200);
		App.settle();
		App.fling(r, 200);
		App.settle();
		addBookmark(r, DialogInterface.BUTTON_POSITIVE);
		SentenceData book = App.book(r);
		float size = book.fontSize;
		int page = App.page(r);
		assertEquals(2, page);
		close(reader);

		reader = App.openReader(title);
		r = reader.get();
		// The same SentenceData object is checked, so its mode and font size must have been kept
		// or restored when the reader reopened.
		assertEquals(0, book.drawMode);
		assertEquals(size, book.fontSize, 0);
		assertEquals(page, App.page(r));
		assertEquals(1, bookmarks(r).getAdapter().getCount());
		assertEquals("P.3 " + book.getPageTopLineString(page),
				((TextView) row(r, 0).findViewById(R.id.nameText)).getText().toString());
		close(reader);

		// Deleting .bml from the files folder removes the saved bookmarks, so the next reader
		// starts with none.
		assertTrue(new File(r.getFilesDir(), ".bml").delete());
		r = App.openReader(title).get();
		assertEquals(0, bookmarks(r).getAdapter().getCount());
	}
}
