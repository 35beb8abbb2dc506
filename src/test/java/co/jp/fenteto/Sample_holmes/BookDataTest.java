package co.jp.fenteto.Sample_holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;

import jp.co.fenteto.DenBon.RC4;
import jp.co.fenteto.DenBon.SentenceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SentenceData.setSentenceData refuses counts that run past the buffer. */
@RunWith(RobolectricTestRunner.class)
public class BookDataTest {
	/** The shipped book as the loader hands it on: decrypted in place, the stale 16 bytes at its end. */
	static byte[] book() throws Exception {
		byte[] b;
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("book0.dat")) {
			b = in.readAllBytes();
		}
		RC4 rc4 = new RC4();
		rc4.setKey(new byte[16]);
		rc4.decrypt(b, 16, b, 0, b.length - 16);
		return b;
	}

	/** Where the "index.html" entry's body starts: its block count. */
	static int body(byte[] b) {
		return SentenceData.get_buf_integer(b, 4) + SentenceData.get_buf_integer(b, 12 + 8) + 16;
	}

	/** Sets the count at offset and expects the parser's own refusal, not a read past the end. */
	static void assertRefused(byte[] b, int offset, int count) {
		SentenceData.set_buf_interger(b, offset, count);
		IndexOutOfBoundsException e = assertThrows(IndexOutOfBoundsException.class,
				() -> new SentenceData(0, "co.jp.fenteto.Sample_holmes").setSentenceData(b));
		assertEquals("count " + count + " at " + offset, e.getMessage());
	}

	@Test
	public void blockCountPastTheBufferIsRefused() throws Exception {
		byte[] b = book();
		assertRefused(b, body(b), (b.length - body(b) - 4) / 8 + 1);
	}

	@Test
	public void tableCountPastTheBufferIsRefused() throws Exception {
		byte[] b = book();
		int p = body(b);
		int blocks = SentenceData.get_buf_integer(b, p) & 0xffffff;
		p += 4;
		for (int i = 0; i < blocks; i++) {
			p += 4 + 4 * ((b[p + 2] & 0xff) | (b[p + 3] & 0xff) << 8);
			p += 4 + SentenceData.get_buf_integer(b, p);
		}
		// the link table's count: one entry more than the bytes left hold
		assertRefused(b, p, (b.length - p - 4) / 4 + 1);
	}
}
