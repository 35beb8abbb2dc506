/*
 * Builds a decrypted copy of the shipped book, patches cells of its blocks in place at offsets
 * found by walking its layout, then feeds it to SentenceData to check parsing and line breaking.
 * body and cells walk the same header and block structure that the parser reads, so both break if
 * that format changes. Layout runs at a fixed 320 x 470 and font size 20, so each line break falls
 * at a known cell.
 */
package co.jp.fenteto.Sample_holmes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.fenteto.DenBon.PageData;
import jp.co.fenteto.DenBon.RC4;
import jp.co.fenteto.DenBon.SentenceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** SentenceData.setSentenceData refuses counts that run past the buffer; makeSentence lays out runs left open at a paragraph's end. */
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
		// Decrypts from offset 16 into offset 0 of the same array, so the result moves 16 bytes
		// down and the final 16 bytes keep what was there before.
		rc4.decrypt(b, 16, b, 0, b.length - 16);
		return b;
	}

	/** Where the "index.html" entry's body starts: its block count. */
	static int body(byte[] b) {
		return SentenceData.get_buf_integer(b, 4) + SentenceData.get_buf_integer(b, 12 + 8) + 16;
	}

	/** Where block i's cells start; its cell count is in the two bytes before. */
	static int cells(byte[] b, int block) {
		int p = body(b) + 4;
		for (int i = 0; i < block; i++) {
			// Skips a block: its 4-byte header, whose bytes 2 and 3 hold the cell count (low byte
			// first), plus 4 bytes per cell, then a trailer whose length comes first. A count of
			// 84 skips 4 + 336 bytes before the trailer.
			p += 4 + 4 * ((b[p + 2] & 0xff) | (b[p + 3] & 0xff) << 8);
			p += 4 + SentenceData.get_buf_integer(b, p);
		}
		// The extra 4 passes the target block's header and lands on its first cell; callers read
		// the count back from p - 2 and p - 1.
		return p + 4;
	}

	/** Writes cells (4 bytes each, byte 3 last) from cell `at` of a block's cells at p. */
	static void write(byte[] b, int p, int at, int... cells) {
		for (int cell : cells) {
			// Each cell goes to p + 4 * at, so at counts cells, not bytes.
			SentenceData.set_buf_integer(b, p + 4 * at++, cell);
		}
	}

	static final int CHAR = 0x038281e3, TAG = 0x04000000;	// "あ" (3 UTF-8 bytes); a control cell, code in byte 0

	/** The lines of a book laid out in 320 x 470, horizontal, font size 20: 11 full-width characters a line. */
	static List<byte[]> lines(byte[] b) {
		SentenceData book = new SentenceData(0, "co.jp.fenteto.Sample_holmes");
		book.setSentenceData(b);
		// Mode 1 is horizontal; App.page treats drawMode 0 as the vertical, reversed mode.
		book.makeSentence(320, 470, 1, 20, false, null);
		List<byte[]> lines = new ArrayList<>();
		// Lines from every page are joined in order, so an index into the list counts lines across
		// page breaks.
		for (Object page : book.pageArray) {
			lines.addAll(lines((PageData) page));
		}
		return lines;
	}

	/** The cells of each line of a laid-out page. */
	static List<byte[]> lines(PageData page) {
		List<byte[]> lines = new ArrayList<>();
		for (Object line : page.sentenceArray) {
			// payload is read by reflection and holds the line's cells, 4 bytes each, so line[0]
			// is byte 0 of the first cell: the code when that cell is a control cell.
			lines.add(ReflectionHelpers.getField(line, "payload"));
		}
		return lines;
	}

	@Test
	public void linkOpenAtTheEndOfAParagraphIsClosedOnItsLastLine() throws Exception {
		byte[] b = book();
		// Cells 82 and 83, the last of the first paragraph's 84, open a link with code 14 and
		// argument 1, and nothing closes it before the paragraph ends.
		write(b, cells(b, 0), 82, TAG | 14, 1);
		List<byte[]> lines = lines(b);
		int last = 0;
		while (lines.get(last + 1)[0] != 16) {	// the next paragraph's first line opens with code 16
			last++;
		}
		byte[] line = lines.get(last);
		// The paragraph's last line must end with a closing tag (code 15) followed by a zero cell,
		// which shows the layout closed the open link itself.
		assertEquals(TAG | 15, SentenceData.get_buf_integer(line, line.length - 8));
		assertEquals(0, SentenceData.get_buf_integer(line, line.length - 4));
	}

	@Test
	public void rubyClosingAParagraphRightAfterAFullLineIsLaidOut() throws Exception {
		byte[] b = book();
		int p = cells(b, 0);
		// Fills cells 0 to 75 with the plain character, leaving 8 cells for the ruby run.
		for (int i = 0; i < 76; i++) {
			write(b, p, i, CHAR);
		}
		// 77 characters fill 7 lines; the ruby over the last one ends the paragraph's 84 cells
		write(b, p, 76, TAG | 8, 0, CHAR, TAG | 10, 1, CHAR, TAG | 11, 0);
		List<byte[]> lines = lines(b);
		assertEquals(16, lines.get(7)[0]);
		assertEquals(TAG | 11, SentenceData.get_buf_integer(lines.get(6), lines.get(6).length - 8));
	}

	/** Sets the count at offset and expects the parser's own refusal, not a read past the end. */
	static void assertRefused(byte[] b, int offset, int count) {
		// Overwrites the count in b itself, so each call needs a fresh book().
		SentenceData.set_buf_integer(b, offset, count);
		IndexOutOfBoundsException e = assertThrows(IndexOutOfBoundsException.class,
				() -> new SentenceData(0, "co.jp.fenteto.Sample_holmes").setSentenceData(b));
		// ArrayIndexOutOfBoundsException is a subclass of this type, so the exact message is what
		// separates the parser's refusal from a stray array read.
		assertEquals("count " + count + " at " + offset, e.getMessage());
	}

	@Test
	public void blockCountPastTheBufferIsRefused() throws Exception {
		byte[] b = book();
		// The count is one more than the bytes after it divided by 8: with 804 bytes from the
		// count to the end, (804 - 4) / 8 + 1 = 101.
		assertRefused(b, body(b), (b.length - body(b) - 4) / 8 + 1);
	}

	@Test
	public void tableCountPastTheBufferIsRefused() throws Exception {
		byte[] b = book();
		// The low three bytes of the body's first integer give the block count, so cells(b, count)
		// walks past every block to the table that follows them; minus 4 moves back from its first
		// entry onto its count.
		int p = cells(b, SentenceData.get_buf_integer(b, body(b)) & 0xffffff) - 4;
		// the link table's count: one entry more than the bytes left hold
		assertRefused(b, p, (b.length - p - 4) / 4 + 1);
	}
}
