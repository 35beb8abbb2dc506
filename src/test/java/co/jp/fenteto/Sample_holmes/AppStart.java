package co.jp.fenteto.Sample_holmes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its Android host, Robolectric, as a device would: `mvn -q test -Dtest=AppStart`.
 * Saves the reader's screen and its current page under target/ and prints the page count.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		// the app writes and reads its extracted images in its files folder at this fixed path
		new File("/data/data/co.jp.fenteto.Sample_holmes/files").mkdirs();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		Activity title = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		while (ShadowDialog.getLatestDialog().isShowing()) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = title.getWindow().getDecorView();
		tap(screen, screen.getWidth() / 2, screen.getHeight() / 2);
		Intent open = shadowOf(title).getNextStartedActivity();
		SentenceView reader = Robolectric.buildActivity(SentenceView.class, open).setup().get();
		AppData appData = (AppData) reader.getApplication();
		System.out.println("pages: " + appData.getSentenceData().getPageNum());
		save(draw(reader.getWindow().getDecorView()), "target/reader-screen.png");
		View page = ((android.view.ViewGroup) ((android.view.ViewGroup) reader.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(1);
		save(draw(page), "target/reader-page.png");
	}

	static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	static void save(Bitmap bitmap, String path) throws Exception {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
