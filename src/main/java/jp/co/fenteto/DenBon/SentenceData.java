/*
 * Parses a packed book buffer into text blocks, link and contents tables and extracted image
 * files, then lays the text out into pages of lines for a given screen size and font.
 * setSentenceData must run first. It reads a name table at the start of the buffer, finds the
 * "index.html" entry, decodes its blocks into ChunkHeader objects and writes images under the
 * app's files directory. makeSentence then walks those blocks cell by cell, measuring characters
 * and breaking lines and pages, and fills pageArray with PageData objects whose lines are
 * self-contained cell arrays. The page query methods read pageArray, and destroy releases
 * everything and deletes the written image files.
 */
package jp.co.fenteto.DenBon;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SentenceData
{
	/**
	 * Character limit used by makeSentence when bOne is set: layout stops once this many
	 * characters have been counted.
	 */
	private int maxStrCount = 0;

	/**
	 * The geometry fields below are recomputed on every makeSentence call. The view fields give
	 * the text area in pixels, and columnSize is the pitch of one line: fontSize plus rowBetween.
	 */
	public float scrW;
	public float scrH;
	public float viewW;
	public float viewH;
	public float viewX;
	public float viewY;
	public float rightW;
	public float columnSize;
	public float rowBetween;
	public float fontSize;
	public float spaceLR;
	public float spaceTB;
	/**
	 * Number of lines that fit on one page, set by makeSentence. setSentenceData resets it to 0.
	 */
	public int pageLineNum;
	/**
	 * Equals pageArray.size() only after makeSentence returns, because layout zeroes it at the
	 * start.
	 */
	public int pageArrayNum = 0;
	/**
	 * With 0, characters run along the y axis and lines stack across x. Any other value runs
	 * characters along x and stacks lines down y.
	 */
	public int drawMode;

	private String packageName = null;
	
	/**
	 * Counts of files written as tmp_N.img and gaiji_N.img. deleteTmpImage uses them to know which
	 * names to remove.
	 */
	private int tmpImageNum = 0;
	private int gaijiImageNum = 0;


	private ChunkHeader [] blocks;
	private int blockNum;
	public int linkIndexNum;
	public int contentsIndexNum;
	public int [] linkIndexTbl;
	public int [] contentsIndexTbl;
	public ArrayList contentsListArray;
	/**
	 * Set from bit 0x01000000 of the block header. When true, makeSentence measures character
	 * widths with the Paint instead of using fixed ratios.
	 */
	public boolean bEibunMode = false;
	public boolean bBgcolorValid = false;
	/**
	 * Filled from a BG_COLOR tag argument in reverse byte order. It keeps its 255 defaults, and
	 * bBgcolorValid stays false, when no such tag appears.
	 */
	public int [] bgcolorTbl = {255, 255, 255};
	public ArrayList linkSrcStrTbl;
	public int linkSrcStrNum;
	/**
	 * Holds PageData objects in reading order. It is rebuilt by makeSentence and set to null by
	 * destroy.
	 */
	public ArrayList pageArray = new ArrayList();
	/**
	 * Little-endian 32-bit read: bytes 0x10,0x00,0x00,0x00 give 16.
	 */
	private static int readInt(byte[] data, int offset) {
		return  (data[offset    ] & 0xff)        |
				(data[offset + 1] & 0xff) <<  8  |
				(data[offset + 2] & 0xff) << 16  |
				(data[offset + 3] & 0xff) << 24	;
	}

	/**
	 * Reads a table count and rejects it unless that many entries of entrySize bytes fit after the
	 * 4-byte count. Example: length 100, offset 20 and entrySize 8 allow at most (100-20-4)/8 = 9.
	 */
	private static int readCount(byte[] data, int offset, int entrySize) {
		int count = readInt(data, offset);
		if (count < 0 || count > (data.length - offset - 4) / entrySize) {
			throw new IndexOutOfBoundsException("count " + count + " at " + offset);
		}
		return count;
	}

	/**
	 * Copies one 4-byte cell.
	 */
	private static void copyInt(byte[] dst, int offsetDst, byte[] src, int offsetSrc) {
		for (int i = 0; i < 4; i++) {
			dst[offsetDst + i] = src[offsetSrc + i];
		}
	}

	/**
	 * Copies the first numBytes of src to the start of dst. It is used to trim the 2000-byte line
	 * buffer to its used length.
	 */
	private static void copyPrefix(byte[] dst, byte[] src, int offset, int numBytes) {
		for (int i = 0; i < numBytes; i++) {
			dst[i] = src[i];
		}
	}

	/**
	 * Writes data[offset, offset+len) to the app's files directory under fname. It returns false
	 * and logs under tag "chk" on a bad range or an I/O error.
	 */
	private boolean writeFile(String fname, byte data[], int offset, int len) {
		FileOutputStream fout;
		boolean result = false;
		// The test is written as offset > data.length - len so that offset + len cannot overflow.
		if (offset < 0 || len < 0 || offset > data.length - len) {
			Log.d("chk", "invalid range. " + fname);
			return result;
		}
		try {
			File localfile = new File("/data/data/" + packageName + "/files/" + fname);
			fout = new FileOutputStream(localfile);
			try {
				fout.write(data, offset, len);
			} finally {
				// Closing in finally releases the file even when write throws; the exception then
				// reaches the catch below and result stays false.
				fout.close();
			}
			result = true;
		}
		catch (FileNotFoundException e) {
			Log.d("chk", "can't open file. " + fname);
		}
		catch (IOException e) {
			Log.d("chk", "can't open file. " + fname);
		}
		return result;
	}

	/**
	 * Searches the name table: zipBase at byte 4, the entry count at byte 8, and 12-byte entries
	 * from byte 12. The first entry whose name contains srcName anywhere wins. On a match,
	 * addrSize gets the data address and size.
	 */
	private boolean findEntry(byte[] data, String srcName, int[] addrSize) {
		boolean result = false;
		int zipBase = readInt(data, 4);
		int numEntries = readInt(data, 8);
		for (int i = 0; i < numEntries; i++) {
			// each entry is 12 bytes: name offset, size, data offset
			int offset = 12 + 12 * i;
			int filenameStart = readInt(data, offset + 0x00);
			int filenameStop  = filenameStart + cstrLength(data, filenameStart);
			String filename = new String(data, filenameStart, filenameStop - filenameStart);
			if (filename.lastIndexOf(srcName) >= 0) {
				int compressSize =  readInt(data, offset + 0x04);
				int offsetStart =   readInt(data, offset + 0x08) + zipBase;
				// The data is taken to start 0x10 bytes past the entry's offset, which is relative
				// to zipBase.
				addrSize[0] = offsetStart + 0x10;
				addrSize[1] = compressSize;
				result = true;
				break;
			}
		}
		// On no match, both outputs are zeroed so callers get an empty range.
		if (!result) {
			addrSize[0] = 0;
			addrSize[1] = 0;
		}
		return result;
	}

	/**
	 * Counts bytes up to a zero byte or the end of the array, so an unterminated name stops at the
	 * buffer end.
	 */
	private static int cstrLength(byte[] data, int offset) {
		int result = 0;
		int len = data.length;
		while (offset < len  && data[offset] != 0) {
			result++;
			offset++;
		}
		return result;
	}

	/**
	 * True for a cell whose attribute byte says one byte long and whose byte is 0x20, a single
	 * ASCII space.
	 */
	private static boolean isSingleSpace(byte[] data)
	{
		return data[3] == 1 && data[0] == 32;
	}

	public static void get_buf_bytes(byte [] buf, int start, byte []getbuf, int len)
	{
		for ( int i = 0; i < len; i++ ) {
			getbuf[ i ] = buf[start + i];
		}
	}
	/**
	 * Little-endian like readInt. The top byte needs no mask because its sign-extended bits are
	 * shifted out of the int.
	 */
	public static int get_buf_integer(byte [] buf, int start)
	{
		return( buf[start] & 0x000000ff ) |
			   ((buf[start + 1] & 0x000000ff) << 8) | 
			   ((buf[start + 2] & 0x000000ff) << 16) |
			   (buf[start + 3] << 24);
	}
	public static void set_buf_bytes(byte [] buf, int start, byte [] setbuf, int len)
	{
		for ( int i = 0; i < len; i++ ) {
			buf[start + i] = setbuf[ i ];
		}
	}
	/**
	 * Inverse of get_buf_integer. The unsigned shift takes the top byte whatever the sign.
	 */
	public static void set_buf_integer(byte [] buf, int start, int dat)
	{
		buf[start    ] =(byte)(dat        & 0xff);
		buf[start + 1] =(byte)((dat >>  8) & 0xff);
		buf[start + 2] =(byte)((dat >> 16) & 0xff);
		buf[start + 3] =(byte)((dat >>> 24));
	}

	/**
	 * Maps a character index to the page holding it by summing page strCnt values. Example: with
	 * pages of 10, 5 and 8 characters, index 12 falls in [10,15) and gives page 1.
	 */
	public int cnvStrCntToPageNo ( int strCnt )
	{
		// Indexes past the last character give the last page. With no pages, the result is -1.
		int pageno = (pageArrayNum - 1);
		int total = 0;
		for ( int i = 0; i < pageArrayNum; ++i ) {
			PageData page = (PageData) (pageArray.get(i));
			if ( ( strCnt >= total ) && ( strCnt < total + page.strCnt ) ) {
				return i;
			}
			total += page.strCnt;
		}
		return pageno;
	}


	/**
	 * Deletes the image files written by setSentenceData and zeroes the counters, so a second call
	 * deletes nothing.
	 */
	public void deleteTmpImage( )
	{
		for ( int i = 0; i < tmpImageNum; i++ ) {
			File localfile = new File("/data/data/" + packageName + "/files/tmp_" + i + ".img");
			localfile.delete();
		}
		tmpImageNum = 0;
		for ( int i = 0; i < gaijiImageNum; i++ ) {
			File localfile = new File("/data/data/" + packageName + "/files/gaiji_" + i + ".img");
			localfile.delete();
		}
		gaijiImageNum = 0;
	}

	/**
	 * pageArray stays null afterwards, so makeSentence and the page queries must not be called
	 * after destroy.
	 */
	public void destroy( )
	{
		for ( int i = 0; i < blockNum; i++ ) {
			blocks[ i ].payload = null;
			blocks[ i ].img_fname = null;
			blocks[ i ] = null;
		}
		blocks = null;
		pageArray = null;
		linkIndexTbl = null;
		contentsIndexTbl = null;
		linkSrcStrTbl = null;
		contentsListArray = null;
		deleteTmpImage();
	}

	public int getLinkStrIndex ( int index )
	{
		// Returns -1 until setSentenceData has built the table. The index is not range-checked.
		return linkIndexTbl != null ? linkIndexTbl[ index ] : -1;
	}

	public int getPageNum ( )
	{
		return pageArrayNum;
	}

	/**
	 * maxSc is the preview character limit applied when makeSentence gets bOne.
	 */
	public SentenceData ( int maxSc, String packageName )
	{
		maxStrCount = maxSc;
		this.packageName = packageName;
	}
	/**
	 * Reads the "index.html" entry: a header int, blockNum blocks, the link index table, the
	 * contents table with titles, the link source strings and an optional gaiji image list. Every
	 * table start follows directly from the previous one, so the order of reads must match the
	 * buffer layout.
	 */
	public void setSentenceData( byte[] buf )
	{
		int filesize, i, j, pBuf, hd, kosu, size;
		
		int zipEntry[] = new int[ 2 ];
		findEntry( buf , "index.html", zipEntry );
		filesize = buf.length;
		pBuf = zipEntry[0];
		
		tmpImageNum = 0;

		// The low 24 bits are the block count, and bit 24 is the eibun flag.
		hd = readInt( buf, pBuf );
		blockNum = hd & 0x00ffffff;
		if ( ( hd & 0x01000000 ) != 0 ) {
			bEibunMode = true;
		} else {
			bEibunMode = false;
		}
		pBuf += 4;
		// Each block takes at least 8 bytes (kind, skipped byte, count, size), so this bounds
		// blockNum before allocating.
		if ( blockNum > ( filesize - pBuf ) / 8 ) {
			throw new IndexOutOfBoundsException("count " + blockNum + " at " + ( pBuf - 4 ));
		}

		blocks = new ChunkHeader[ blockNum ];
		for ( i = 0; i < blockNum; i++ ) {
			blocks[ i ] = new ChunkHeader();
			
			// Byte 0 is the block kind (1 means an image block in makeSentence). The following
			// byte is skipped.
			blocks[ i ].kind = buf[ pBuf ];
			pBuf += 2;
			
			// 16-bit little-endian count of 4-byte cells.
			kosu = (buf[pBuf] & 0x00FF) | ((buf[pBuf+1]&0x00FF)<<8);
			blocks[ i ].count = (short)kosu;
			pBuf += 2;
			blocks[ i ].payload = new byte[ kosu << 2 ];
			hd = 0;
			for ( j = 0; j < kosu; j++ ) {
				for ( int ii = 0; ii < 4; ii++ ) {
					blocks[ i ].payload[hd++] = buf[ pBuf++ ] ;
				}
			}
			
			// Byte length of the image name field that follows. Zero means the block has no image.
			size = readInt( buf , pBuf );
			pBuf += 4;
			if ( size == 0 ) {
				blocks[i].img_fname = null;
			} else {
				// The NUL-terminated name is looked up in the name table and its bytes are written
				// to a tmp file. pBuf then skips size bytes, not the name length.
				int nameLen = cstrLength(buf, pBuf);
				blocks[i].img_fname = "tmp_" + tmpImageNum + ".img";
				tmpImageNum++;
				findEntry( buf, new String ( buf, pBuf, nameLen ), zipEntry );
				writeFile( blocks [ i ].img_fname, buf, zipEntry[0], zipEntry[1] );
				pBuf += size;
			}
		}
		Runtime.getRuntime().gc();

		// Link index table: a count followed by that many 4-byte ints.
		linkIndexNum = readCount( buf, pBuf, 4 );
		linkIndexTbl = null;
		linkIndexTbl = new int[ linkIndexNum  ];
		pBuf += 4;
		for ( i = 0; i < linkIndexNum; i++ ) {
			linkIndexTbl[ i ] = readInt( buf, pBuf );
			pBuf += 4;
		}

		// The bound uses 12 bytes per entry: a 4-byte index here plus at least an 8-byte title
		// record header in the next loop.
		contentsIndexNum = readCount( buf , pBuf, 12 );
		contentsIndexTbl = null;
		contentsIndexTbl = new int[ contentsIndexNum  ];
		pBuf += 4;
		for ( i = 0; i < contentsIndexNum; i++ ) {
			contentsIndexTbl[ i ] = readInt( buf , pBuf );
			pBuf += 4;
		}
		contentsListArray = null;
		contentsListArray = new ArrayList();
		// Record format: a 4-byte payload size hd, a 4-byte string length, then the bytes. The
		// string starts at pBuf+4, and the next record starts hd+4 bytes later, 8+hd bytes after
		// the record start.
		for ( i = 0; i < contentsIndexNum; i++ ) {
			hd = readInt( buf , pBuf );
			pBuf += 4;
			String st = new String(buf, pBuf + 4, readInt(buf, pBuf));
			pBuf += hd + 4;
			contentsListArray.add( st );
		}
	
		// Link source strings use the same record format, bounded at 8 bytes each.
		linkSrcStrNum = readCount( buf , pBuf, 8 );
		linkSrcStrTbl = null;
		linkSrcStrTbl = new ArrayList();
		pBuf += 4;
		for ( i = 0; i < linkSrcStrNum; i++ ) {
			hd = readInt( buf, pBuf );
			pBuf += 4;
			String st = new String(buf, pBuf + 4, readInt(buf, pBuf));
			pBuf += hd + 4;
			linkSrcStrTbl.add( st );
		}
		
		gaijiImageNum = 0;
		// The gaiji list is read only when more than 16 bytes remain. Each named image is
		// extracted to gaiji_i.img, numbered by list position.
		if ( pBuf < filesize - 16 ) {
			gaijiImageNum = readCount( buf, pBuf, 8 );
			pBuf += 4;
			for ( i = 0; i < gaijiImageNum; i++ ) {
				int len = readInt( buf, pBuf );
				pBuf += 4;
				String name = new String(buf, pBuf + 4, readInt(buf, pBuf));
				pBuf += len + 4;
				findEntry( buf, name, zipEntry );
				writeFile( "gaiji_" + i + ".img", buf, zipEntry[0], zipEntry[1] );
			}
		}
		
		// Pages are cleared here, so makeSentence must run before any page query.
		pageLineNum = 0;
		pageArrayNum = 0;
	}

	/**
	 * Builds a string from the first line of a page, skipping control cells and joining the bytes
	 * of text cells. An empty page gives "".
	 */
	public String getPageTopLineString ( int pageNo )
	{
		PageData page = (PageData) (pageArray.get(pageNo));
		if ( page.sentenceNum == 0 ) {
			return "";
		}
		ChunkHeader chunk = (ChunkHeader) (page.sentenceArray.get(0));
		byte[] color = chunk.payload;
		int colorCount = chunk.payload.length / 4;
		byte buf[] = new byte[ 200 ];
		int bufCount = 0;
		int colorNum = 0;
		int wkLen;
		for ( int color_i = 0; color_i < colorCount; color_i++ ) {
			// The fourth byte of each cell is its attribute. Its low two bits give how many of the
			// cell's first three bytes belong to the character.
			int attr = color[ (colorNum<<2) + 3 ] & 0xff;
			// tags take two entries and are skipped
			if ( ( attr & PageData.MOJI_CODE_CONTROL_CODE ) != 0 ) {
				color_i++;
				colorNum += 2;
				continue;
			}
			wkLen = attr & 0x0003;
			// Stops before the 200-byte buffer would fill, so long lines return a prefix.
			if ( bufCount + wkLen >= 200 ) {
				break;
			}
			for ( int i = 0; i < wkLen; ++i ) {
				buf[ bufCount + i ] = color[ (colorNum<<2) + i ];
			}
			bufCount += wkLen;
			colorNum++;
		}
		// Decoded with the platform default charset.
		String s = new String( buf, 0, bufCount );
		return s;
	}

	/**
	 * Returns the index of the first character on pageNo, the sum of strCnt over earlier pages.
	 * This is the inverse of cnvStrCntToPageNo.
	 */
	public int getPageStrCnt ( int pageNo )
	{
		int i, stcnt;
		stcnt = 0;
		for ( i = 0; i < pageNo; i++ ) {
			PageData page = (PageData) (pageArray.get(i));
			stcnt += page.strCnt;
		}
		return stcnt;
	}


	/**
	 * Lays out all blocks into pages for a w by h screen. bOne limits layout to maxStrCount
	 * characters, and tf, when not null, sets the measuring typeface. Each finished line is a
	 * ChunkHeader whose payload starts by replaying the current tag state and ends by closing open
	 * spans, so any line can be drawn alone.
	 */
	public void makeSentence(int w, int h, int fontMode, float sitei_size, boolean bOne, Typeface tf)
	{
		scrW = w;
		scrH = h;
		// Example: sitei_size 22 gives fontSize 24, rowBetween (int)19.2 = 19 and columnSize 43.
		fontSize = sitei_size + 2.0F;
		rowBetween = (int)(fontSize * 0.8F);
		columnSize = fontSize + rowBetween;
		spaceLR = 20.0F;
		spaceTB = 50.0F;
		drawMode = fontMode;

		if ( drawMode == 0 ) {
			// Trace for w=480, h=800: viewW = (440/43)*43 = 430, viewX = (480-430-19)/2 = 15, and
			// viewH = (690/24)*24 = 672, so 10 lines of 28 full-width characters.
			viewW = ((int)(scrW - (spaceLR*2.0F)  ) / (int)columnSize) * columnSize;
			viewX = (int)(scrW - viewW - rowBetween) / 2;
			viewH = ((int)(scrH - (spaceTB*2.0F + 10.0F)) / (int)fontSize) * fontSize;
			viewY = spaceTB;
			rightW = scrW - (viewW + viewX);
		} else {
			// Lines run along x here. One extra fontSize is taken from the width, and the height
			// is rounded down to whole columnSize steps.
			viewW = ((int)(scrW - ((spaceLR*2.0F)+fontSize) ) / (int)fontSize) * fontSize;
			viewX = (scrW - viewW) * 0.5F;
			viewH = ((int)(scrH - (spaceTB*2.0F + 10.0F)) / (int)columnSize) * columnSize;
			viewY = (int)(scrH - viewH - rowBetween) / 2;
		}

		// The previous layout is dropped, so PageData objects from an earlier call are no longer
		// listed.
		pageArray.clear();
		pageArrayNum = 0;
		Runtime.getRuntime().gc();
		
		// Line under construction, up to 500 cells of 4 bytes.
		byte[] dest = new byte[ 2000 ];
		// lineStart/xend run along a line, colStart/colEnd across lines
		float lineStart;
		float xend;
		float colStart;
		float colEnd;
		if ( drawMode == 0 ) {
			lineStart = viewY;
			xend = viewY + viewH;
			pageLineNum = (int)viewW / (int)columnSize;
			colStart = viewX;
			colEnd = viewX + viewW;
		} else {
			lineStart = viewX;
			xend = viewX + viewW;
			pageLineNum = (int)viewH / (int)columnSize;
			colStart = viewY;
			colEnd = viewY + viewH;
		}

		PageData page = new PageData();
		page.sentenceArray = new ArrayList();
		page.sentenceNum = 0;
		page.img_fname = null;
		page.strCnt = 0;
		page.lineNum = 0;
		page.align = 0;
		page.valign = 0;

		// Each id array is a tag cell and its D partner is the tag's argument cell. They keep the
		// latest value seen and are replayed at the start of every line.
		byte idFontColor[] = new byte[4];    idFontColor[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idFontColorD[] = new byte[4];
		byte idFontKind[] = new byte[4];	idFontKind[0] = PageData.CONTROL_CODE_FONT_KIND;  idFontKind[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idFontKindD[] = new byte[4];
		byte idDivAlign[] = new byte[4];	idDivAlign[0] = PageData.CONTROL_CODE_DIV_ALIGN;  idDivAlign[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idDivAlignD[] = new byte[4];
		byte idLink[] = new byte[4];
		byte idLinkD[] = new byte[4];
		boolean anyLinkFlag = false;
		byte idLinkEnd[] = new byte[4];	idLinkEnd[0] = PageData.CONTROL_CODE_LINK_END;  idLinkEnd[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idLinkEndD[] = new byte[4];
		byte idMapLink[] = new byte[4];
		byte idMapLinkD[] = new byte[4];
		boolean anyMapLinkFlag = false;
		byte idMapLinkEnd[] = new byte[4];		idMapLinkEnd[0] = PageData.CONTROL_CODE_LINK_END2;  idMapLinkEnd[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idMapLinkEndD[] = new byte[4];
		byte idWebTo[] = new byte[4];
		byte idWebToD[] = new byte[4];
		boolean anyWebToFlag = false;
		byte idWebToEnd[] = new byte[4];	idWebToEnd[0] = PageData.CONTROL_CODE_WEB_TO_END;  idWebToEnd[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idWebToEndD[] = new byte[4];
		byte lastCell[] = new byte[4];
		byte idRuby[] = new byte[4];		idRuby[0] = PageData.CONTROL_CODE_RUBY_START;  idRuby[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idRubyD[] = new byte[4];
		byte idRubyText[] = new byte[4];	idRubyText[0] = PageData.CONTROL_CODE_RUBY_TEXT_START;  idRubyText[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idRubyTextD[] = new byte[4];
		byte idRubyEnd[] = new byte[4];		idRubyEnd[0] = PageData.CONTROL_CODE_RUBY_TEXT_END;  idRubyEnd[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idRubyEndD[] = new byte[4];
		boolean inRuby = false;
		boolean inRubyText = false;
		int rubyBaseCnt = 0;
		byte idIndentEtc[] = new byte[4];   idIndentEtc[0] = PageData.CONTROL_CODE_INDENT_NUM;  idIndentEtc[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idIndentEtcD[] = new byte[4];
		byte idIndentData = 0;
		byte idBlockStart[] = new byte[4];	idBlockStart[0] = PageData.CONTROL_CODE_DANRAKU_START;  idBlockStart[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idBlockStartD[] = new byte[4];
		byte idStrike[] = new byte[4];	idStrike[0] = PageData.CONTROL_CODE_STRIKE_START;  idStrike[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idStrikeD[] = new byte[4];
		boolean anyStrikeFlag = false;
		byte idStrikeEnd[] = new byte[4];	idStrikeEnd[0] = PageData.CONTROL_CODE_STRIKE_END;  idStrikeEnd[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idStrikeEndD[] = new byte[4];
		byte idMojiRot[] = new byte[4];	idMojiRot[0] = PageData.CONTROL_CODE_MOJI_ROT_START;  idMojiRot[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idMojiRotD[] = new byte[4];
		boolean anyMojiRotFlag = false;
		byte idMojiRotEnd[] = new byte[4];	idMojiRotEnd[0] = PageData.CONTROL_CODE_MOJI_ROT_END;  idMojiRotEnd[3] = PageData.MOJI_CODE_CONTROL_CODE;
		byte idMojiRotEndD[] = new byte[4];

		// Text is measured at fontSize-2 in eibun mode.
		Paint textPaint = new Paint();
		textPaint.setTextSize(fontSize-2.0F);
		textPaint.setFakeBoldText(false);
		textPaint.setAntiAlias(true);
        if(tf != null) {
        	textPaint.setTypeface(tf);
        }
        // Width per single-byte value. Space is fixed at half the text size rather than measured.
        float [] strWidthTbl = new float[ 256 ];
        byte forStrWidthMake[] = new byte[1];
        for ( int i = 0; i < 256; ++i ) {
        	if ( i == 0x20 ) {
        		strWidthTbl[ i ] = (fontSize - 2.0F) * 0.5F;
        	} else {
	        	forStrWidthMake[0] = (byte)i;
	        	strWidthTbl[ i ] =  textPaint.measureText(new String(forStrWidthMake, 0, 1));
        	}
        }
        
		int strCountTotal = 0;
		byte align = 0;
		byte valign = 0;
		// xpos is the position of the current line across lines. xxpos, set per block, is the
		// position along the line.
		float xpos = colStart;
		
		for ( int block_i = 0; block_i < blockNum; block_i++ ) {
	     	ChunkHeader chunk = blocks[ block_i ];
			// Preview limit checked before each block.
			if ( bOne && strCountTotal >= maxStrCount ) {
				break;
			}
			// Blocks of kind 1 are images (handled at the else). All others are text.
			if ( chunk.kind != 1 ) {
				short count = chunk.count;
				int j = 0;
				float xxpos = lineStart;
				int pos = 0;
				boolean firstLine = true;
				while ( j < count ) {
					// every new line starts by repeating the current tag state
					if ( pos == 0 ) {
						// The block start tag is emitted only on a block's first line, so later
						// lines of the same block don't repeat it.
						if ( firstLine ) {
							copyInt( dest, pos<<2, idBlockStart, 0 );
							copyInt( dest, (pos<<2)+4, idBlockStartD, 0 );
							pos += 2;
							firstLine = false;
						}
						copyInt( dest, pos<<2, idDivAlign, 0 );
						copyInt( dest, (pos<<2)+4, idDivAlignD, 0 );
						pos += 2;
						copyInt( dest, pos<<2, idFontColor, 0 );
						copyInt( dest, (pos<<2)+4, idFontColorD, 0 );
						pos += 2;
						copyInt( dest, pos<<2, idFontKind, 0 );
						copyInt( dest, (pos<<2)+4, idFontKindD, 0 );
						pos += 2;
						copyInt( dest, pos<<2, idIndentEtc, 0 );
						copyInt( dest, (pos<<2)+4, idIndentEtcD, 0 );
						pos += 2;
						// Spans still open from the previous line are reopened so they continue
						// across the break. The matching end tags are added when the line closes.
						if ( anyLinkFlag ) {
							copyInt( dest, pos<<2, idLink, 0 );
							copyInt( dest, (pos<<2)+4, idLinkD, 0 );
							pos += 2;
						}
						if ( anyMapLinkFlag ) {
							copyInt( dest, pos<<2, idMapLink, 0 );
							copyInt( dest, (pos<<2)+4, idMapLinkD, 0 );
							pos += 2;
						}
						if ( anyWebToFlag ) {
							copyInt( dest, pos<<2, idWebTo, 0 );
							copyInt( dest, (pos<<2)+4, idWebToD, 0 );
							pos += 2;
						}
						if ( inRuby ) {
							copyInt( dest, pos<<2, idRuby, 0 );
							copyInt( dest, (pos<<2)+4, idRubyD, 0 );
							pos += 2;
						}
						if ( anyStrikeFlag ) {
							copyInt( dest, pos<<2, idStrike, 0 );
							copyInt( dest, (pos<<2)+4, idStrikeD, 0 );
							pos += 2;
						}
						if ( anyMojiRotFlag ) {
							copyInt( dest, pos<<2, idMojiRot, 0 );
							copyInt( dest, (pos<<2)+4, idMojiRotD, 0 );
							pos += 2;
						}
					}
					// lastCell keeps the most recent cell, control or text, for the isSingleSpace
					// checks on images and the last page.
					copyInt( lastCell, 0, chunk.payload, j<<2 );
					// A control cell has its tag in byte 0 and its argument in the following cell.
					// Every branch consumes both cells at the j += 2 below.
					if ( ( chunk.payload[(j<<2)+3] & PageData.MOJI_CODE_CONTROL_CODE ) != 0 ) {
						byte tag = chunk.payload[j<<2];
						// The background color is global and is not copied into the line.
						if ( tag == PageData.CONTROL_CODE_BG_COLOR ) {
							bBgcolorValid = true;
							bgcolorTbl[0] = chunk.payload[(j<<2)+4+2] & 0xff;
							bgcolorTbl[1] = chunk.payload[(j<<2)+4+1] & 0xff;
							bgcolorTbl[2] = chunk.payload[(j<<2)+4] & 0xff;
						} else if ( tag == PageData.CONTROL_CODE_FONT_COLOR ) {
							// The tag is written into the line and also remembered for replay on
							// later lines.
							copyInt( dest, pos<<2, chunk.payload, j<<2 );
							copyInt( dest, (pos<<2)+4, chunk.payload, (j<<2)+4 );
							pos += 2;
							copyInt( idFontColor, 0, chunk.payload, j<<2 );
							copyInt( idFontColorD, 0, chunk.payload, (j<<2)+4 );
						} else if ( tag == PageData.CONTROL_CODE_FONT_KIND ) {
							copyInt( dest, pos<<2, chunk.payload, j<<2 );
							copyInt( dest, (pos<<2)+4, chunk.payload, (j<<2)+4 );
							pos += 2;
							copyInt( idFontKind, 0, chunk.payload, j<<2 );
							copyInt( idFontKindD, 0, chunk.payload, (j<<2)+4 );
						} else if ( tag == PageData.CONTROL_CODE_INDENT_NUM ) {
							copyInt( dest, pos<<2, chunk.payload, j<<2 );
							copyInt( dest, (pos<<2)+4, chunk.payload, (j<<2)+4 );
							pos += 2;
							// The first argument byte is the indent in font-size units, reserved
							// from the line length in the wrap test below.
							idIndentData = chunk.payload[(j<<2)+4];
							copyInt( idIndentEtc, 0, chunk.payload, j<<2 );
							copyInt( idIndentEtcD, 0, chunk.payload, (j<<2)+4 );
						} else if ( tag == PageData.CONTROL_CODE_DIV_ALIGN ) {
							copyInt( dest, pos<<2, chunk.payload, j<<2 );
							copyInt( dest, (pos<<2)+4, chunk.payload, (j<<2)+4 );
							pos += 2;
							copyInt( idDivAlign, 0, chunk.payload, j<<2 );
							copyInt( idDivAlignD, 0, chunk.payload, (j<<2)+4 );
						} else if ( tag == PageData.CONTROL_CODE_CHANGE_PAGE ) {
							// a page break; its argument sets the alignment of the next page
							align = chunk.payload[(j<<2)+4];
							valign = chunk.payload[(j<<2)+4+1];
							// Only a page with characters is closed. A break at the top of a page
							// just changes the current page's alignment.
							if ( page.strCnt > 0 ) {
								if ( pos > 0 ) {
									if ( anyLinkFlag ) {
										copyInt( dest, pos<<2, idLinkEnd, 0 );
										copyInt( dest, (pos<<2)+4, idLinkEndD, 0 );
										pos += 2;
									}
									if ( anyMapLinkFlag ) {
										copyInt( dest, pos<<2, idMapLinkEnd, 0 );
										copyInt( dest, (pos<<2)+4, idMapLinkEndD, 0 );
										pos += 2;
									}
									if ( anyWebToFlag ) {
										copyInt( dest, pos<<2, idWebToEnd, 0 );
										copyInt( dest, (pos<<2)+4, idWebToEndD, 0 );
										pos += 2;
									}
									if ( anyStrikeFlag ) {
										copyInt( dest, pos<<2, idStrikeEnd, 0 );
										copyInt( dest, (pos<<2)+4, idStrikeEndD, 0 );
										pos += 2;
									}
									if ( anyMojiRotFlag ) {
										copyInt( dest, pos<<2, idMojiRotEnd, 0 );
										copyInt( dest, (pos<<2)+4, idMojiRotEndD, 0 );
										pos += 2;
									}
									ChunkHeader line = new ChunkHeader();
									line.payload = new byte[pos<<2];
									copyPrefix(line.payload, dest, 0, pos<<2);
									page.sentenceArray.add(line);
									page.sentenceNum++;
									// lineNum counts only lines whose along-line position
									// advanced.
									if ( xxpos > lineStart ) {
										page.lineNum++;
									}
									pos = 0;
								}
								pageArray.add(page);
								page = new PageData();
								page.img_fname = null;
								page.sentenceArray = new ArrayList();
								page.sentenceNum = 0;
								page.strCnt = 0;
								page.lineNum = 0;
								page.align = align;
								page.valign = valign;
								xpos = colStart;
								xxpos = lineStart;
							} else {
								page.align = align;
								page.valign = valign;
							}
						} else {
							// Other tags go into the line as they are. Link, map link, web, strike
							// and rotation starts are remembered so they can be replayed and
							// closed at line breaks.
							copyInt( dest, pos<<2, chunk.payload, j<<2 );
							copyInt( dest, (pos<<2)+4, chunk.payload, (j<<2)+4 );
							pos += 2;
							if ( tag == PageData.CONTROL_CODE_LINK_START ) {
								copyInt( idLink, 0, chunk.payload, j<<2 );
								copyInt( idLinkD, 0, chunk.payload, (j<<2)+4 );
								anyLinkFlag = true;
							} else if ( tag == PageData.CONTROL_CODE_LINK_END ) {
								anyLinkFlag = false;
							} else if ( tag == PageData.CONTROL_CODE_LINK_START2 ) {
								copyInt( idMapLink, 0, chunk.payload, j<<2 );
								copyInt( idMapLinkD, 0, chunk.payload, (j<<2)+4 );
								anyMapLinkFlag = true;
							} else if ( tag == PageData.CONTROL_CODE_LINK_END2 ) {
								anyMapLinkFlag = false;
							} else if ( tag == PageData.CONTROL_CODE_WEB_TO_START ) {
								copyInt( idWebTo, 0, chunk.payload, j<<2 );
								copyInt( idWebToD, 0, chunk.payload, (j<<2)+4 );
								anyWebToFlag = true;
							} else if ( tag == PageData.CONTROL_CODE_WEB_TO_END ) {
								anyWebToFlag = false;
							} else if ( tag == PageData.CONTROL_CODE_RUBY_START ) {
								// A new ruby resets the count of ruby characters already emitted
								// and the base count.
								idRubyD[0] = 0;
								rubyBaseCnt = 0;
								inRuby = true;
							} else if ( tag == PageData.CONTROL_CODE_RUBY_TEXT_START ) {
								inRubyText = true;
							} else if ( tag == PageData.CONTROL_CODE_RUBY_TEXT_END ) {
								inRuby = false;
								inRubyText = false;
							} else if ( tag == PageData.CONTROL_CODE_GAIJI_IMAGE ) {
								// An inline gaiji image takes one full fontSize of line length and
								// counts as one character.
								xxpos = fontSize + xxpos;
								page.strCnt++;
								strCountTotal++;
							} else if ( tag == PageData.CONTROL_CODE_STRIKE_START ) {
								copyInt( idStrike, 0, chunk.payload, j<<2 );
								copyInt( idStrikeD, 0, chunk.payload, (j<<2)+4 );
								anyStrikeFlag = true;
							} else if ( tag == PageData.CONTROL_CODE_STRIKE_END ) {
								anyStrikeFlag = false;
							} else if ( tag == PageData.CONTROL_CODE_MOJI_ROT_START ) {
								copyInt( idMojiRot, 0, chunk.payload, j<<2 );
								copyInt( idMojiRotD, 0, chunk.payload, (j<<2)+4 );
								anyMojiRotFlag = true;
							} else if ( tag == PageData.CONTROL_CODE_MOJI_ROT_END ) {
								anyMojiRotFlag = false;
							}
						}
						j += 2;
						continue;
					}

					byte attr = chunk.payload[(j<<2)+3];
					float charWidth;
					// In eibun mode, one-byte cells use the width table and longer cells are
					// measured.
					if ( bEibunMode ) {
						if ( (attr & 0x0003) == 1 ) {
							charWidth = strWidthTbl[ chunk.payload[j<<2] & 0xff ];
						} else {
							charWidth = textPaint.measureText(new String(chunk.payload, j<<2, attr & 0x0003));
						}
					} else {
						// Otherwise widths are fixed: full fontSize, half for cells flagged
						// HANKAKU_NUM, and 0.6 for one-byte cells.
						charWidth = fontSize;
						if ( (attr & PageData.MOJI_CODE_HANKAKU_NUM) != 0 ) {
							charWidth = fontSize * 0.5F;
						} else if ( (attr & 0x0003) == 1 ) {
							charWidth = fontSize * 0.6F;
						}
					}
					// The cell is added before the wrap test, so a cell that doesn't fit still
					// ends this line unless the KINSOKU_END branch takes it back.
					copyInt( dest, pos<<2, chunk.payload, j<<2 );
					pos++;
					page.strCnt++;
					strCountTotal++;
					if ( inRuby ) {
						rubyBaseCnt++;
					}
					// Ruby text characters neither advance the line nor count as characters.
					if ( inRubyText ) {
						page.strCnt--;
						strCountTotal--;
					} else if ( (attr & PageData.MOJI_CODE_HANKAKU_NUM) != 0 ) {
						xxpos += charWidth;
					} else if ( xxpos + charWidth + idIndentData * fontSize < xend ) {
						xxpos += charWidth;
					} else {
						// line is full
						if ( inRuby ) {
							// When a line breaks inside ruby, the ruby text for the base
							// characters already placed is added to this line. The length is read
							// from byte 0 of the argument after the next RUBY_TEXT_START.
							byte rubyTextLen = 0;
							int k;
							for ( k = 1; j + k < count; k++ ) {
								if ( chunk.payload[(j<<2) + (k<<2)] == PageData.CONTROL_CODE_RUBY_TEXT_START ) {
									rubyTextLen = chunk.payload[(j<<2) + ((k+1)<<2)];
									break;
								}
							}
							int lenPos = pos + 1;
							copyInt( dest, pos<<2, idRubyText, 0 );
							copyInt( dest, (pos<<2)+4, idRubyTextD, 0 );
							int rubyLen = 0;
							pos += 2;
							int r = 0;
							// At most two ruby characters per base character are copied. Example:
							// rubyBaseCnt 2 and rubyTextLen 6 copy 4. j+k+2 is the first ruby
							// character after the tag and its argument.
							while ( r < rubyBaseCnt << 1 && r < rubyTextLen ) {
								copyInt( dest, pos<<2, chunk.payload, (j + k + 2 + r) << 2 );
								r++;
								rubyLen++;
								pos++;
							}
							if ( chunk.payload[(j+1)<<2] == PageData.CONTROL_CODE_RUBY_TEXT_START && rubyTextLen - rubyLen == 1 ) {
								copyInt( dest, pos<<2, chunk.payload, (j + k + 2 + rubyLen) << 2 );
								pos++;
								rubyLen++;
							}
							// Byte 0 of the emitted RUBY_TEXT argument is patched to the count
							// actually copied.
							dest[lenPos<<2] = (byte)rubyLen;
							copyInt( dest, pos<<2, idRubyEnd, 0 );
							copyInt( dest, (pos<<2)+4, idRubyEndD, 0 );
							pos += 2;
							// The replayed ruby start on the next line carries the count already
							// emitted.
							idRubyD[0] = (byte)rubyLen;
						}
						// The cell is taken back, and j-- cancels the j++ at the loop end, so the
						// same cell begins the next line.
						if ( ( chunk.payload[(j<<2)+3] & PageData.MOJI_CODE_KINSOKU_END ) != 0 ) {
							// this character moves to the next line
							pos--;
							j--;
							page.strCnt--;
							strCountTotal--;
						} else if ( j + 1 < count ) {
							// If ruby text follows the wrapping base character, the scan skips to
							// its RUBY_TEXT_END within 20 cells and ends the ruby. j lands on the
							// end tag's argument, and the j++ below steps past it.
							if ( inRuby && chunk.payload[(j+1)<<2] == PageData.CONTROL_CODE_RUBY_TEXT_START ) {
								for ( int k = 2; k < 20; k++ ) {
									if ( chunk.payload[(j+k)<<2] == PageData.CONTROL_CODE_RUBY_TEXT_END ) {
										inRubyText = false;
										inRuby = false;
										k++;
										j = k + j;
										break;
									}
								}
							}
							// keep up to three following characters flagged 0x80 on this line
							if ( j + 1 < count && ( chunk.payload[(j<<2)+4+3] & PageData.MOJI_CODE_KINSOKU_TOP ) != 0 ) {
								copyInt( dest, pos<<2, chunk.payload, (j<<2)+4 );
								pos++;
								page.strCnt++;
								j++;
								strCountTotal++;
								if ( j + 1 < count && ( chunk.payload[(j<<2)+4+3] & PageData.MOJI_CODE_KINSOKU_TOP ) != 0 ) {
									copyInt( dest, pos<<2, chunk.payload, (j<<2)+4 );
									pos++;
									page.strCnt++;
									j++;
									strCountTotal++;
									if ( j + 1 < count && ( chunk.payload[(j<<2)+4+3] & PageData.MOJI_CODE_KINSOKU_TOP ) != 0 ) {
										copyInt( dest, pos<<2, chunk.payload, (j<<2)+4 );
										pos++;
										page.strCnt++;
										j++;
										strCountTotal++;
									}
								}
							}
						}
						// Open spans are closed so the finished line is self-contained.
						if ( anyLinkFlag ) {
							copyInt( dest, pos<<2, idLinkEnd, 0 );
							copyInt( dest, (pos<<2)+4, idLinkEndD, 0 );
							pos += 2;
						}
						if ( anyMapLinkFlag ) {
							copyInt( dest, pos<<2, idMapLinkEnd, 0 );
							copyInt( dest, (pos<<2)+4, idMapLinkEndD, 0 );
							pos += 2;
						}
						if ( anyWebToFlag ) {
							copyInt( dest, pos<<2, idWebToEnd, 0 );
							copyInt( dest, (pos<<2)+4, idWebToEndD, 0 );
							pos += 2;
						}
						if ( anyStrikeFlag ) {
							copyInt( dest, pos<<2, idStrikeEnd, 0 );
							copyInt( dest, (pos<<2)+4, idStrikeEndD, 0 );
							pos += 2;
						}
						if ( anyMojiRotFlag ) {
							copyInt( dest, pos<<2, idMojiRotEnd, 0 );
							copyInt( dest, (pos<<2)+4, idMojiRotEndD, 0 );
							pos += 2;
						}
						ChunkHeader line = new ChunkHeader();
						line.payload = new byte[pos<<2];
						copyPrefix(line.payload, dest, 0, pos<<2);
						page.sentenceArray.add(line);
						page.sentenceNum++;
						if ( xxpos > lineStart ) {
							page.lineNum++;
						}
						// Lines advance by columnSize, and the page closes at colEnd. With
						// colStart 15 and columnSize 43, the 10th line reaches 445 = colEnd.
						xpos = columnSize + xpos;
						if ( xpos >= colEnd ) {
							pageArray.add(page);
							page = new PageData();
							page.img_fname = null;
							page.sentenceArray = new ArrayList();
							page.sentenceNum = 0;
							page.strCnt = 0;
							page.lineNum = 0;
							page.align = align;
							page.valign = valign;
							xpos = colStart;
						}
						xxpos = lineStart;
						pos = 0;
					}
					j++;
					// Preview limit checked after every cell, which can stop mid-line. The partial
					// line is still flushed below.
					if ( bOne && strCountTotal >= maxStrCount ) {
						break;
					}
				}
				// Every text block ends its last line here, so the next block always starts on a
				// new line.
				if ( pos > 0 ) {
					if ( anyLinkFlag ) {
						copyInt( dest, pos<<2, idLinkEnd, 0 );
						copyInt( dest, (pos<<2)+4, idLinkEndD, 0 );
						pos += 2;
					}
					if ( anyMapLinkFlag ) {
						copyInt( dest, pos<<2, idMapLinkEnd, 0 );
						copyInt( dest, (pos<<2)+4, idMapLinkEndD, 0 );
						pos += 2;
					}
					if ( anyWebToFlag ) {
						copyInt( dest, pos<<2, idWebToEnd, 0 );
						copyInt( dest, (pos<<2)+4, idWebToEndD, 0 );
						pos += 2;
					}
					if ( anyStrikeFlag ) {
						copyInt( dest, pos<<2, idStrikeEnd, 0 );
						copyInt( dest, (pos<<2)+4, idStrikeEndD, 0 );
						pos += 2;
					}
					if ( anyMojiRotFlag ) {
						copyInt( dest, pos<<2, idMojiRotEnd, 0 );
						copyInt( dest, (pos<<2)+4, idMojiRotEndD, 0 );
						pos += 2;
					}
					ChunkHeader line = new ChunkHeader();
					line.payload = new byte[pos<<2];
					copyPrefix(line.payload, dest, 0, pos<<2);
					page.sentenceArray.add(line);
					page.sentenceNum++;
					if ( xxpos > lineStart ) {
						page.lineNum++;
					}
					xpos = columnSize + xpos;
					if ( xpos >= colEnd ) {
						pageArray.add(page);
						page = new PageData();
						page.img_fname = null;
						page.sentenceArray = new ArrayList();
						page.sentenceNum = 0;
						page.strCnt = 0;
						page.lineNum = 0;
						page.align = align;
						page.valign = valign;
						xpos = colStart;
					}
				}
			} else {
				// image block: gets a page of its own
				if ( page.sentenceNum > 0 ) {
					// A page holding only a single space, or no characters, is reused for the
					// image instead of being added. && binds before ||.
					if ( ( page.strCnt == 1 ) && isSingleSpace(lastCell) || page.strCnt == 0 ) {
						page.sentenceNum = 0;
						page.strCnt = 0;
					}
					else {
						pageArray.add( page );
						page = new PageData();
						page.img_fname = null;
						page.sentenceArray = new ArrayList();
						page.sentenceNum = 0;
						page.strCnt = 0;
						page.lineNum = 0;
						page.align = align;
						page.valign = valign;
						xpos = colStart;
					}
				}
				page.img_fname = chunk.img_fname;
				// In mode 0 the image's x is measured back from the right edge of the view by the
				// current line offset. In mode 1 its y is that offset.
				if (drawMode == 0) {
					page.imagePos[0] = (viewX + viewW) - xpos;
					page.imagePos[1] = viewY;
				} else {
					page.imagePos[0] = viewX;
					page.imagePos[1] = xpos;
				}
				page.imageW = 0.0F;
				page.imageH = 0.0F;
				
				// The image counts as one character, so cnvStrCntToPageNo can map an index to its
				// page.
				page.strCnt++;
				strCountTotal++;

				pageArray.add( page );
				page = new PageData();
				page.img_fname = null;
				page.sentenceArray = new ArrayList();
				page.sentenceNum = 0;
				page.strCnt = 0;
				page.lineNum = 0;
				page.align = align;
				page.valign = valign;
				xpos = colStart;
			}
		}
		

		Runtime.getRuntime().gc();

		// The last page is added only if it has characters and is not a single space.
		if (xpos >= colStart && page.strCnt != 0) {
			if ( !( ( page.strCnt == 1) && isSingleSpace(lastCell) ) ) {
				pageArray.add( page );
			}
		}
		pageArrayNum = pageArray.size();
	}
}
