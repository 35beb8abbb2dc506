/*
 * Tests the title activity's loader. On success it stores the parsed book, read mode 1 and the
 * extracted image; when the book is damaged or not among the assets it stores nothing and still
 * closes its spinner. The two nested activities subclass the real title and differ only in the
 * AssetManager from which the loader reads book0.dat.
 */
package co.jp.fenteto.Sample_holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.fenteto.DenBon.SentenceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TitleTest {
	@Test
	public void loaderStoresTheCheckedBookBehindASpinner() throws Exception {
		Robolectric.buildActivity(Sample_holmesActivity.class).setup();
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Now Loading...", shadowOf(spinner).getMessage().toString());
		App.waitLoaded();
		// The spinner's context leads to the application object, where the loader stores its
		// results.
		AppData appData = (AppData) spinner.getContext().getApplicationContext();
		SentenceData book = appData.getSentenceData();
		assertEquals(1, appData.getReadMode());
		assertEquals("[第一章　朝の駅, 第二章　昼の公園, 第三章　夜の図書館, 覚え書き]", book.contentsListArray.toString());
		assertEquals("https://www.example.com/notes", book.linkSrcStrTbl.get(0));
		// The extracted image must exist in the files folder and not be empty.
		assertTrue(new File(App.FILES, "tmp_0.img").length() > 0);
	}

	@Test
	public void tapOnTheTitleOpensTheReaderOnPageOne() throws Exception {
		SentenceView reader = App.reader();
		assertEquals(0, App.page(reader));
		assertTrue(App.inkOf(App.shownPage(reader)) > 0);
	}

	/** The loader as it is, fed a book whose ciphertext has one byte changed. */
	public static class DamagedBookTitle extends Sample_holmesActivity {
		AssetManager damaged;

		@Override
		public AssetManager getAssets() {
			// Until damaged is set, the real assets are returned.
			return damaged != null ? damaged : super.getAssets();
		}

		@Override
		protected void attachBaseContext(android.content.Context base) {
			super.attachBaseContext(base);
			try (InputStream in = base.getAssets().open("book0.dat")) {
				byte[] book = in.readAllBytes();
				// Flips the lowest bit of the middle byte, so the data still decrypts but the
				// loader's check must reject it.
				book[book.length / 2] ^= 1;
				// The changed book is packed as assets/book0.dat into a zip in the cache folder,
				// which a new AssetManager then opens as an asset path.
				File apk = new File(getCacheDir(), "damaged.apk");
				try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
					zip.putNextEntry(new ZipEntry("assets/book0.dat"));
					zip.write(book);
				}
				damaged = new AssetManager();
				damaged.addAssetPath(apk.getPath());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The loader as it is, with no book among the assets. */
	public static class MissingBookTitle extends Sample_holmesActivity {
		@Override
		public AssetManager getAssets() {
			// A new AssetManager with no paths added holds no book0.dat, so opening it fails.
			return new AssetManager();
		}
	}

	@Test
	public void damagedOrMissingBookStoresNothingAndClosesTheSpinner() throws Exception {
		// Each class builds its own title within the one test, and getLatestDialog then returns
		// that title's spinner.
		for (Class<? extends Sample_holmesActivity> title : List.of(DamagedBookTitle.class, MissingBookTitle.class)) {
			Robolectric.buildActivity(title).setup();
			App.waitLoaded();
			AppData appData = (AppData) ShadowDialog.getLatestDialog().getContext().getApplicationContext();
			assertFalse(title.getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
			assertNull(appData.getSentenceData());
			// Read mode stays 0 when loading fails.
			assertEquals(0, appData.getReadMode());
		}
	}
}
