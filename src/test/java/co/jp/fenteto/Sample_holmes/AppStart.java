/*
 * Smoke run that opens the reader through App, prints how many pages the book laid out, and writes
 * two PNGs: the whole screen and the view at path (1, 0) on its own.
 */
package co.jp.fenteto.Sample_holmes;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its Android host, Robolectric, as a device would: `mvn -q test -Dtest=AppStart`.
 * Saves the reader's screen and its current page under target/ and prints the page count.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		SentenceView reader = App.reader();
		System.out.println("pages: " + App.book(reader).getPageNum());
		save(App.shownPage(reader), "target/reader-screen.png");
		save(App.draw(App.view(reader, 1, 0)), "target/reader-page.png");
	}

	static void save(Bitmap bitmap, String path) throws Exception {
		// FileOutputStream does not create folders, so target/ must already exist. The quality
		// value 100 has no effect for PNG, which is lossless.
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
