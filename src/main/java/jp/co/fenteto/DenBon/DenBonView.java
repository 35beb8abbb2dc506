/*
 * Renders paginated Japanese text into two off-screen page bitmaps, in vertical (orientation 0) or
 * horizontal layout, and records tappable link rectangles for each. updateSentence must run first:
 * it has SentenceData lay out the pages and copies the resulting geometry into fields. drawPage
 * then clears a slot's bitmap and calls drawPageText, which walks each line's payload of 4-byte
 * cells several times: glyphs, then sideways glyphs in vertical mode, then underlines, strike
 * lines and link boxes. computeCharSize and setBracketOffsets return extra results through the
 * fields punctOffset, charSpacing and bracketOffsetX/Y, so callers read those fields right after
 * the call. checkLinkButton later hit-tests the rectangles stored during a slot's last draw.
 */
package jp.co.fenteto.DenBon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelXorXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

/**
 * View holding two page slots, 0 and 1, each with its own bitmap, page number and link table.
 */
public class DenBonView extends View {
	private float pageWidth;
	private float pageHeight;

	private float textX;
	private float textY;
	private float textW;
	private float textH;

	/**
	 * Layout values copied from SentenceData in updateSentence; body glyphs are drawn at fontSize
	 * minus 2.
	 */
	private float fontSize;
	private float rowSpacing;
	private float columnWidth;

	private float rightMargin;

	private float horizontalMargin;
	private float verticalMargin;

	/**
	 * One PageView per slot; drawPage draws into the bitmap of pageView[page].
	 */
	public PageView pageView[] = new PageView[2];
	/**
	 * Page index shown in each slot, set by setPageNo; drawPageText draws no text for values
	 * outside 0 to getPageNum() - 1.
	 */
	private int pageNos[] = new int[2];
	/**
	 * Maps a slot to the index used for link tables; the constructor sets it to the identity, so
	 * slot k uses linkButtons[k].
	 */
	private int pageSlots[] = new int[2];

	/**
	 * 0 draws black text on white; 1 draws white text on black, turns black font colors white and
	 * draws gaiji images in XOR mode.
	 */
	public int sentenceColorMode = 0;
	private boolean sentenceFlag = false;

	private String packageName;
	private SentenceData sentenceData;
	private int orientation;
	
	private int viewWidth;
	private int viewHeight;
	private float baseFontSize;

	public Typeface customFont = null;

	/**
	 * Shorter view side divided by 320; scales the base font sizes and the page-number text.
	 */
	private float scale = 1.0f;

	private int fontLevel;
	/**
	 * Unscaled font sizes indexed by fontLevel, from the largest at level 0 to the smallest at
	 * level 4.
	 */
	private float fontSizes[] = new float[]{30,24,20,16,14};

	/**
	 * Number of link ends met per slot during the last draw; it keeps counting past 32, though
	 * setLinkButton stores only 32 entries.
	 */
	private int linkCounts[] = new int[3];
	private TextRange linkButtons[][];
	
	/**
	 * Dash-run state used to join consecutive dashes: 0 idle, 1 first of a run, 2 middle, 3 last,
	 * 4 lone dash; states 3 and 4 return to 0 after drawing.
	 */
	private int lineState = 0;
	/**
	 * Extra advance added to each half-width letter, written by computeCharSize.
	 */
	private float charSpacing = 0.0f;
	/**
	 * Negative shift applied to a line that opens with a bracket, written by computeCharSize and
	 * read by callers right after it.
	 */
	private float punctOffset = 0.0f;
	/**
	 * Written by setBracketOffsets or by the custom-font table in drawPageText, and read
	 * immediately afterwards.
	 */
	private float bracketOffsetX = 0.0f;
	private float bracketOffsetY = 0.0f;

	/**
	 * Both slots start at page 0, and every link entry is preallocated, so setLinkButton only
	 * overwrites fields.
	 */
	public DenBonView(Context context, String packageName, SentenceData data, int width, int height, int colorMode, boolean srflag) {
		super(context);

		this.packageName = packageName;
		sentenceData = data;
		viewWidth = width;
		viewHeight = height;
		sentenceColorMode = colorMode;
		sentenceFlag = srflag;

		// Example: a 480x800 view gives scale 1.5, so font level 1 (24) becomes 36 in
		// updateSentence.
		scale = ((width > height) ? height : width) / 320.0f;
		

		for (int k = 0; k < 2; k++) {
			pageSlots[k] = k;
			pageNos[k] = 0;
			pageView[k] = new PageView(context, width, height);
		}

		linkButtons = new TextRange[2][32];
		for (int k0 = 0; k0 < 2; k0++) {
			for (int k1 = 0; k1 < 32; k1++) {
				linkButtons[k0][k1] = new TextRange();
			}
		}
	}

	/**
	 * Scans one line's cells to find the per-character advance. Each half-width digit adds 1 to
	 * pair, and full-width characters outside ruby text add 2. Other single-byte characters add
	 * their width to ltSize and count in ltNum. cnum = (pair + ltNum + 1) / 2 cells; if that
	 * exceeds charMax, charSize shrinks to snum / cnum, using one cell fewer when the last
	 * character carries the kinsoku-top or special2 flag. Example: pair 36, ltNum 0, charMax 15
	 * and snum 300 give cnum 18 and charSize about 16.7.
	 */
	private float computeCharSize(byte[] payload, int off, int size, float charSize, float snum, int charMax, Paint p) {
		int rubyFlag = 0;
		float ltSize = 0.0f;
		int ltNum = 0;
		int ltFlag = 0;
		int vSpace = 0;
		int pair = 0;
		// Reset for each line, so only a bracket found in this line shifts it.
		punctOffset = 0;

		for (int m = 0; m < size; m++) {
			int ctrl = payload[(m + off) * 4 + 3] & 0xff;

			if ((ctrl & PageData.MOJI_CODE_CONTROL_CODE) != 0) {
				int code = payload[(m + off) * 4] & 0xff;

				if (code == PageData.CONTROL_CODE_RUBY_TEXT_START) {
					rubyFlag = 1;
				} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_END) {
					rubyFlag = 0;
				} else if (code == PageData.CONTROL_CODE_DANRAKU_START) {
					vSpace = 1;
				}

				// Skips the control code's argument cell; the loop increment then moves past it.
				m++;
				continue;
			}

			if ((ctrl & (PageData.MOJI_CODE_KINSOKU_TOP|PageData.MOJI_CODE_SPECIAL2)) != 0) {
				ltFlag = 1;
			} else {
				ltFlag = 0;
			}

			// 開き括弧で始まる場合のオフセット
			if ((pair == 0) && (vSpace == 0) && ("「（『［《【〈".indexOf(new String(payload, (m + off) * 4, ctrl&3)) >= 0)) {
				if (customFont == null) {
					punctOffset = -charSize * 0.3f;
				} else {
					punctOffset = -charSize * 0.35f;
				}
			}

			if ((ctrl & PageData.MOJI_CODE_HANKAKU_NUM) != 0) {
				pair++;
			} else if ((ctrl&3) == 1) {
				// A space counts as half a cell; other single-byte characters use their measured
				// width.
				if (payload[(m + off) * 4] == ' ') {
					ltSize += 0.5f * charSize;
				} else {
					ltSize += p.measureText(new String(payload, (m + off) * 4, 1));
				}

				if (rubyFlag == 0) {
					ltNum++;
				}
			} else if (rubyFlag == 0){
				pair += 2;
			}
		}

		int cnum = (pair + ltNum + 1) / 2;

		if (charMax < cnum) {
			if (ltFlag != 0) {
				cnum--;
			}
			charSize = snum / cnum;
		}

		// Spreads the negative punctOffset over the cells, so the advance grows slightly: charSize
		// 20, punctOffset -6 and cnum 10 give 20.6.
		float xCharSize = charSize - punctOffset / cnum;

		if (ltNum > 0) {
			// Pads each half-width letter to 0.6 of a cell: ltNum 4, xCharSize 20 and ltSize 40
			// give (48 - 40) / 4 = 2 extra per letter; a negative result tightens them.
			charSpacing = (ltNum * xCharSize * 0.6f - ltSize) / ltNum;
		} else {
			charSpacing = 0.0f;
		}

		// 英文の場合は均等割しない
		if (sentenceData.bEibunMode) {
			charSpacing = 0.0f;
		}

		return xCharSize;
	}

	/**
	 * Returns the leading offset for a line from its alignment code: align 1 centers the line, 2
	 * pushes it to the far end, and anything else keeps 0. Every non-control cell outside ruby
	 * text counts as one character, and a line longer than charMax gets no indent. Example:
	 * charMax 15, 11 characters, charSize 20 and align 1 give (15 - 11) * 20 * 0.5 = 40.
	 */
	private static float computeIndent(byte[] payload, int off, int size, float charSize, int charMax) {
		float indent = 0.0f;
		int ltNum = 0;
		int align = 0;
		int rubyFlag= 0;

		for (int m = 0; m < size; m++) {
			if ((payload[(m + off) * 4 + 3] & 0xff & PageData.MOJI_CODE_CONTROL_CODE) != 0) {
				int code = payload[(m + off) * 4] & 0xff;
				if (code == PageData.CONTROL_CODE_DIV_ALIGN) {
					// 0 の場合は直前の揃え指定のまま
					int newAlign = payload[(m + off + 1) * 4];
					if (newAlign != 0) {
						align = newAlign;
					}
				} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_START) {
					rubyFlag = 1;
				} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_END) {
					rubyFlag = 0;
				}

				m++;
				continue;
			}

			if (rubyFlag == 0) {
				ltNum++;
			}
		}

		if (charMax >= ltNum) {
			if (align == 1) {
				indent = (charMax - ltNum) *charSize * 0.5f;
			} else if (align == 2) {
				indent = (charMax - ltNum) * charSize;
			}
		}

		return indent;
	}

	/**
	 * Reads the control code in cell m and returns it. For the listed codes the argument is the
	 * next cell, decoded into arg[0] only when arg is non-null. Font color is applied to the paint
	 * directly, even when arg is null. Unlisted codes are returned without reading an argument.
	 */
	private int parseControlCode(byte[] payload, int m, int[] arg, Paint p) {
		int code = payload[m * 4] & 0xff;

		switch (code) {
			case PageData.CONTROL_CODE_FONT_COLOR:{
				// 文字色
				int b = payload[++m * 4] & 0xff;
				int g = payload[m * 4 + 1] & 0xff;
				int r = payload[m * 4 + 2] & 0xff;

				if ((sentenceColorMode == 1) && (b == 0x00) && (g == 0x00) && (r == 0x00)) {
					b = g = r = 0xff;
				}

				p.setColor(Color.argb(255, r, g, b));
				break;
			}

			case PageData.CONTROL_CODE_LINK_START:
			case PageData.CONTROL_CODE_LINK_START2: {
				if (arg != null) {
					int val1 = payload[++m * 4] & 0xff;
					int val2 = payload[m * 4 + 1] & 0xff;
					arg[0] = payload[m * 4 + 2] & 0xff;
					// Little-endian 24-bit value from bytes 0 to 2: bytes 0x34, 0x12, 0x00 give
					// 0x1234.
					arg[0] = arg[0] << 16 | val2 << 8 | val1;
				}

				break;
			}

			case PageData.CONTROL_CODE_WEB_TO_START: {
				if (arg != null) {
					int val1 = payload[++m * 4] & 0xff;
					int val2 = payload[m * 4 + 1] & 0xff;
					arg[0] = payload[m * 4 + 2] & 0xff;
					arg[0] = arg[0] << 16 | val2 << 8 | val1;
				}
				
				break;
			}

			case PageData.CONTROL_CODE_FONT_KIND: {
				if (arg != null) {
					int val1 = payload[++m * 4] & 0xff;
					int val2 = payload[m * 4 + 1] & 0xff;
					arg[0] = payload[m * 4 + 2] & 0xff;
					arg[0] = arg[0] << 16 | val2 << 8 | val1;
				}

				break;
			}

			case PageData.CONTROL_CODE_RUBY_START:
			case PageData.CONTROL_CODE_RUBY_END:
			case PageData.CONTROL_CODE_RUBY_TEXT_START:
			case PageData.CONTROL_CODE_RUBY_TEXT_END: {
				if (arg != null) {
					// Ruby codes use only the first byte of the argument cell, so their value is 0
					// to 255.
					int val = payload[++m * 4] & 0xff;
					arg[0] = val;
				}

				break;
			}

			case PageData.CONTROL_CODE_INDENT_NUM: {
				if (arg != null) {
					int val1 = payload[++m * 4] & 0xff;
					int val2 = payload[m * 4 + 1] & 0xff;
					arg[0] = payload[m * 4 + 2] & 0xff;
					arg[0] = arg[0] << 16 | val2 << 8 | val1;
				}

				break;
			}

			case PageData.CONTROL_CODE_GAIJI_IMAGE: {
				if (arg != null) {
					int val1 = payload[++m * 4] & 0xff;
					int val2 = payload[m * 4 + 1] & 0xff;
					arg[0] = payload[m * 4 + 2] & 0xff;
					arg[0] = arg[0] << 16 | val2 << 8 | val1;
				}

				break;
			}

			case PageData.CONTROL_CODE_STRIKE_START: {
				if (arg != null) {
					int val1 = payload[++m * 4] & 0xff;
					int val2 = payload[m * 4 + 1] & 0xff;
					arg[0] = payload[m * 4 + 2] & 0xff;
					arg[0] = arg[0] << 16 | val2 << 8 | val1;
				}

				break;
			}

			case PageData.CONTROL_CODE_MOJI_ROT_START: {
				if (arg != null) {
					int val1 = payload[++m * 4] & 0xff;
					int val2 = payload[m * 4 + 1] & 0xff;
					arg[0] = payload[m * 4 + 2] & 0xff;
					arg[0] = arg[0] << 16 | val2 << 8 | val1;
				}

				break;
			}
		}

		return code;
	}

	private Bitmap loadImage(String fname) {
		// Reads from the app's internal files directory under packageName; decodeFile returns null
		// when the file is missing or cannot be decoded, and callers check for that.
		return BitmapFactory.decodeFile("/data/data/" + packageName + "/files/" + fname);
	}

	/**
	 * Stores a link hit rectangle for slot page at index num. Entries at 32 or beyond are only
	 * logged, while callers still advance their count.
	 */
	private void setLinkButton(int page, int num, int lType, float l, float t, float r, float b) {
		if (num >= 32) {
			Log.d("chk","warning : over link button info num.");
		} else {
			// The edges are truncated to int.
			linkButtons[page][num].linkId = lType;
			linkButtons[page][num].left = (int)l;
			linkButtons[page][num].top = (int)t;
			linkButtons[page][num].right = (int)r;
			linkButtons[page][num].bottom = (int)b;
		}
	}

	/**
	 * Loads the gaiji bitmap for index from storage on every call and scales it into a
	 * size-by-size square at (x, y); nothing is drawn if loading fails.
	 */
	private void drawGaiji(Canvas canvas, Paint p, int index, float x, float y, float size) {
		Bitmap gaiji = loadImage("gaiji_" + index + ".img");

		if (gaiji != null) {
			RectF dest = new RectF();
			dest.left = x;
			dest.top = y;
			dest.right = x + size;
			dest.bottom = y + size;
			if (sentenceColorMode == 1) {
				// In color mode 1 the image is drawn in XOR mode against white; the mode is
				// cleared afterwards, so later text on the same paint draws normally.
				p.setXfermode(new PixelXorXfermode(0xffffff));
			}
			canvas.drawBitmap(gaiji, new Rect(0, 0, gaiji.getWidth(), gaiji.getHeight()), dest, p);
			p.setXfermode(null);
		}
	}

	/**
	 * Draws one page into canvas for slot page. Vertical layout makes three passes over the same
	 * lines: upright glyphs and ruby, then sideways glyphs under a 90-degree canvas rotation, then
	 * underlines, strike lines and link rectangles. Horizontal layout makes two passes: glyphs and
	 * ruby, then lines and links. Each pass recomputes charSize and indent per line and moves its
	 * cursor by the same rules, so the decorations line up with the glyphs. A page image, if any,
	 * is fitted over the page last.
	 */
	private void drawPageText(Canvas canvas, Paint p, int page, int pageNo, int viewWidth, int viewHeight) {
		// Out-of-range page numbers leave only the background that drawPage already painted.
		if ((pageNo < 0) || (pageNo >= sentenceData.getPageNum())) {
			return;
		}
		
		PageData pageData = (PageData)sentenceData.pageArray.get(pageNo);
		int sentenceNum = pageData.sentenceNum;
		// One-based page label, such as 3 / 10.
		String strPageNo = (pageNo + 1) + " / " + sentenceData.pageArrayNum;

		// Separate blue paint for link underlines, so the text paint's color is left untouched.
		Paint lp = new Paint();
		lp.setColor(Color.argb(255,0,0,255));

		// Dash runs never carry over from an earlier page.
		lineState = 0;

		float velign = 0.0f;
		// Vertical centering when valign is 1: with textW 300, fontSize 20 and columnWidth 32,
		// vmax is 10 columns, and 6 used lines give velign = (10 - 6) * 32 * 0.5 = 64.
		if (pageData.valign == 1) {
			int vmax;
			if (orientation == 0) {
				vmax = (int)((textW + fontSize) / columnWidth);
			} else {
				vmax = (int)((textH + fontSize) / columnWidth);
			}
			velign = (vmax - pageData.lineNum) * columnWidth * 0.5f;
		}

		int dx = (int)textX;
		int dy = (int)textY;

		if (orientation == 0) {
			// 縦書き
			int rowMax = (int)textH / (int)fontSize;

			if (sentenceColorMode == 0) {
				p.setColor(Color.BLACK);
			} else {
				p.setColor(Color.WHITE);
			}
			p.setTextSize((int)(12.0f * scale));
			// The page label is drawn 20 pixels above the text area.
			canvas.drawText(strPageNo, dx + rowSpacing, dy - 20, p);

			// Body glyphs use fontSize - 2; ruby uses half of that.
			p.setTextSize(fontSize - 2.0f);
			p.setFakeBoldText(false);

			int pair = 0;
			int smallChar = 0;
			float oshiriX = 0.0f;
			float oshiriY = 0.0f;
			int nSmallChar = 0;
			int smallStart = 0;
			int smallSize = 0;
			int rotChar180 = 0;

			// py は列の x 座標、px は列内の y 座標
			float py = dx + textW - fontSize - velign;
			for (int m0 = 0; m0 < sentenceNum; m0++) {
				ChunkHeader chunkHeader = (ChunkHeader)pageData.sentenceArray.get(m0);
				byte[] payload = chunkHeader.payload;
				int size = chunkHeader.payload.length / 4;

				// Must come before punctOffset is read below, because this call sets it for the
				// line.
				float charSize = computeCharSize(payload, 0, size, fontSize, textH, rowMax, p);
				float indent = computeIndent(payload, 0, size, charSize, rowMax);
				// px is the glyph baseline, so it starts one fontSize down from the top, plus any
				// indent and bracket shift.
				float px = dy + indent + fontSize + punctOffset;
				int pos = 0;

				for (int m1 = 0; m1 < size; m1++) {
					int ctrl = payload[pos * 4 + 3] & 0xff;

					if ((ctrl & PageData.MOJI_CODE_CONTROL_CODE) != 0) {
						int[] arg = new int[1];
						// A control code takes two cells, so pos advances by 2 and m1 by one
						// extra.
						int code = parseControlCode(payload, pos, arg, p);

						if (code == PageData.CONTROL_CODE_FONT_KIND) {
							if ((arg[0] & 0xff) == 0){
								p.setFakeBoldText(false);
							} else {
								p.setFakeBoldText(true);
							}
						} else if (code == PageData.CONTROL_CODE_RUBY_START) {
							// Ruby is anchored at the current base position; smallStart is kept so
							// the ruby length can be computed at RUBY_TEXT_START.
							smallStart = arg[0];
							oshiriX = py;
							oshiriY = px;
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_START) {
							p.setTextSize((fontSize - 2.0f) * 0.5f);
							// nSmallChar ruby glyphs will be drawn; smallSize keeps that count for
							// the single-glyph adjustment.
							nSmallChar = arg[0] - smallStart;
							smallChar = 1;
							smallSize = nSmallChar;
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_END) {
							p.setTextSize(fontSize - 2.0f);
							smallChar = 0;
						} else if (code == PageData.CONTROL_CODE_INDENT_NUM) {
							// Jumps to arg[0] cells from the line start, keeping the same indent
							// and bracket shift.
							px = arg[0] * charSize + (dy + indent + fontSize) + punctOffset;
						} else if (code == PageData.CONTROL_CODE_GAIJI_IMAGE) {
							float left = py;
							// The gaiji square is 0.9 fontSize wide, its bottom placed near the
							// baseline, and it takes one cell of advance.
							float top = px - fontSize * 0.8f;
							float size2 = fontSize * 0.9f;
							drawGaiji(canvas, p, arg[0], left, top, size2);
							px += charSize;	
						} else if (code == PageData.CONTROL_CODE_MOJI_ROT_START) {
							rotChar180 = arg[0];
						} else if (code == PageData.CONTROL_CODE_MOJI_ROT_END) {
							rotChar180 = 0;
						}
						pos += 2;
						m1++;

						continue;
					}

					if (smallChar != 0) {
						// ルビ
						if (nSmallChar > 0) {
							int cSize = payload[((pos + smallStart) * 4) + 3] & 0x03;
							String oshiriChar = new String(payload, (pos + smallStart) * 4, cSize);

							// A long-vowel mark in ruby is drawn as a lowercase l, shifted into
							// place.
							if (oshiriChar.equals("ー")) {
								canvas.drawText("l",
										oshiriX + fontSize + charSize * 0.175f,
										oshiriY - charSize * 0.35f, p);
							} else {
								float smalloffs = 0.0f;
								float offsetY = 0.0f;
								if ("ぁぃぅぇぉゃゅょっァィゥェォャュョッ"
										.indexOf(oshiriChar) >= 0) {
									smalloffs = charSize * 0.045f;
									offsetY = -charSize * 0.05f;
								}
								// A lone ruby glyph moves a quarter cell down.
								if (smallSize == 1) {
									offsetY += charSize * 0.25f;
								}
								canvas.drawText(oshiriChar, oshiriX + fontSize + smalloffs,
										oshiriY - charSize * 0.42f + offsetY, p);
							}
						}
						nSmallChar--;
						oshiriY += charSize * 0.5f;
						pos++;
						continue;
					}

					int cSize = ctrl & 3;
					String charOneStr = new String(payload, pos * 4, cSize);
					float offsetX = 0.0f;
					float offsetY = 0.0f;

					// align 0 is a plain glyph drawn upright here; special2 glyphs get a
					// punctuation shift; special1 glyphs are left to the rotated pass.
					int align = ctrl & (PageData.MOJI_CODE_SPECIAL1|PageData.MOJI_CODE_SPECIAL2);
					if (align == 0x00) {
						// Two half-width digits share one cell side by side: the first is drawn
						// left of the column and steps px back a cell, the second is drawn half a
						// fontSize to the right, and the pair takes one normal advance.
						if ((ctrl & PageData.MOJI_CODE_HANKAKU_NUM) != 0) {
							if (pair == 0) {
								offsetX = -fontSize * 0.20f;
								if (payload[pos * 4] == '?') {
									offsetX = 0.0f;
								} else if (payload[pos * 4] == '!') {
									offsetX = fontSize * 0.10f;
								}

								canvas.drawText(charOneStr, py + offsetX, px, p);
								px -= charSize;
								pair = 1;
							} else {
								offsetX = fontSize * 0.50f;
								if (payload[pos * 4] == '!') {
									offsetX = fontSize * 0.50f;
								}

								canvas.drawText(charOneStr, py + offsetX, px, p);
								pair = 0;
							}
						} else if (cSize == 1) {
							// Half-width characters are not drawn in this pass. px only advances,
							// by half a cell for a space and by measured width plus charSpacing
							// otherwise, so the rotated pass can place them.
							if (payload[pos * 4] == ' ') {
								px -= 0.5f * charSize;
							} else {
								px += p.measureText(charOneStr) + charSpacing - charSize;
							}
						} else {
							// Centers a full-width glyph horizontally in the column.
							offsetX = 0.5f * (fontSize - 2.0f - (int)p.measureText(charOneStr));
							// Each of the two curly double quotes is drawn as the other one; the
							// opening one is also shifted right and down.
							if (charOneStr.equals("“")) {
								offsetX = fontSize * 0.6f;
								offsetY = charSize * 0.4f;
								canvas.drawText("”", py + offsetX, px + offsetY, p);
							} else if (charOneStr.equals("”")) {
								canvas.drawText("“", py, px, p);
							} else {
								offsetY = 0.0f;
								// Small kana shift right and up by a tenth of the text size.
								if ("ぁぃぅぇぉゃゅょっァィゥェォャュョッ".indexOf(charOneStr) >= 0) {
									offsetX = 0.1f * (fontSize - 2.0f);
									offsetY = -(fontSize  - 2.0f) * 0.1f;
								}

								// A rotated glyph turns 180 degrees about a point near its center,
								// with its offsets negated to match.
								if (rotChar180 != 0) {
									float charWidth = p.measureText(charOneStr);

									canvas.save();
									canvas.rotate(180f, py + charWidth * 0.5f, px - fontSize * 0.35f);
									canvas.drawText(charOneStr, py - offsetX, px - offsetY, p);
									canvas.restore();
								} else {
									canvas.drawText(charOneStr, py + offsetX, px + offsetY, p);
								}
							}
						}
					}
					else if ((align & PageData.MOJI_CODE_SPECIAL2) != 0) {
						// special2 punctuation moves to the upper right of its cell; with the
						// default font, the full-width period and comma move less to the right.
						if (customFont == null) {
							if (charOneStr.equals("．") || charOneStr.equals("，")) {
								offsetX = 0.4f * (fontSize - 2.0f);
								offsetY = -(fontSize - 2.0f) * 0.6f;
							} else {
								offsetX = 0.65f * (fontSize - 2.0f);
								offsetY = -(fontSize - 2.0f) * 0.60f;
							}
						} else {
							offsetX = 0.65f * (fontSize - 2.0f);
							offsetY = -(fontSize - 2.0f) * 0.60f;
						}
						canvas.drawText(charOneStr, py + offsetX, px + offsetY,
								p);
					}

					pos++;
					px += charSize;
				}

				// Moves to the next column, to the left.
				py -= columnWidth;
			}

			// 横向きに描く文字（1バイト文字・記号）は90度回転して描画
			int rotPair = 0;
			int rotRuby = 0;
			// After rotate(90), a point (x, y) drawn here lands at screen (-y, x): rotX runs down
			// the column and rotY is the negated screen x, so rotY grows by columnWidth per column
			// to move left.
			canvas.save();
			canvas.rotate(90.0f);
			// Its negation, pageWidth - rightMargin - fontSize - velign + 2, is the screen x of
			// the first column.
			float rotY = rightMargin - pageWidth + fontSize + velign - 2.0f;

			for (int m0 = 0; m0 < sentenceNum; m0++) {
				ChunkHeader chunkHeader = (ChunkHeader)pageData.sentenceArray.get(m0);
				byte[] payload = chunkHeader.payload;
				int size = chunkHeader.payload.length / 4;
				int pos = 0;

				float charSize = computeCharSize(payload, 0, size, fontSize, textH, rowMax, p);
				float indent = computeIndent(payload, 0, size, charSize, rowMax);
				// rotX follows the same advance as px in pass one, but starts with an offset of 2
				// instead of fontSize.
				float rotX = dy + indent + 2.0f + punctOffset;

				for (int m1 = 0; m1 < size; m1++) {
					int ctrl = payload[pos * 4 + 3] & 0xff;

					if ((ctrl & PageData.MOJI_CODE_CONTROL_CODE) != 0) {
						int[] arg = new int[1];
						int code = parseControlCode(payload, pos, arg, p);

						if (code == PageData.CONTROL_CODE_FONT_KIND) {
							if ((arg[0] & 0xff) == 0){
								p.setFakeBoldText(false);
							} else {
								p.setFakeBoldText(true);
							}
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_START) {
							rotRuby = 1;
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_END) {
							rotRuby = 0;
						} else if (code == PageData.CONTROL_CODE_INDENT_NUM) {
							rotX = arg[0] * charSize + (dy + indent + 2.0f) + punctOffset;
						} else if (code == PageData.CONTROL_CODE_GAIJI_IMAGE) {
							rotX += charSize;
						}

						pos += 2;
						m1++;
						continue;
					}

					// Ruby was drawn in pass one; here its cells only advance pos, so rotX does
					// not move.
					if (rotRuby != 0) {
						pos++;
						continue;
					}

					int cSize = ctrl & 3;
					String charOneStr = new String(payload, pos * 4, cSize);

					if ((ctrl & PageData.MOJI_CODE_SPECIAL1) != 0) {
						if (charOneStr.equals("―")) {
							// 連続するダッシュは罫線としてつなげる
							int nextDash = 0;
							// Looks one cell ahead: a following non-control dash continues the
							// run.
							if (pos + 1 < size) {
								int nextCtrl = payload[(pos + 1) * 4 + 3] & 0xff;
								if ((nextCtrl & PageData.MOJI_CODE_CONTROL_CODE) == 0 && new String(payload, (pos + 1) * 4, nextCtrl & 3).equals("―")) {
									nextDash = 1;
								}
							}

							// Example: three dashes in a row go through states 1, 2 and 3, and a
							// lone dash uses 4; states 3 and 4 reset to 0 once their segment is
							// drawn.
							if (nextDash != 0) {
								if (lineState == 0) {
									lineState = 1;
								} else if (lineState == 1) {
									lineState = 2;
								}
							} else if (lineState == 0) {
								lineState = 4;
							} else {
								lineState = 3;
							}
						}

						float offsetX;
						float offsetY;
						// The default font takes its offsets from setBracketOffsets, which depend
						// on fontLevel; a custom font uses the fixed table below.
						if (customFont == null) {
							setBracketOffsets(charOneStr);
							offsetX = bracketOffsetX;
							offsetY = bracketOffsetY;
						} else {
							float ox = 0.0f;
							float oy = 0.0f;
							if (charOneStr.equals("…")) {
								ox = (fontSize - 2.0f) * 0.05f;
							} else if (charOneStr.equals("～")) {
								ox = 0.05f * (fontSize - 2.0f);
								oy = (fontSize - 2.0f) * 0.1f;
							} else if (charOneStr.equals("：")) {
								ox = 0.11f * (fontSize - 2.0f);
								oy = (fontSize - 2.0f) * 0.1f;
							} else if (charOneStr.equals("［")) {
								ox = 0.08f * (fontSize - 2.0f);
								oy = (fontSize - 2.0f) * 0.1f;
							} else if (charOneStr.equals("］")) {
								ox = 0.08f * (fontSize - 2.0f);
								oy = (fontSize - 2.0f) * 0.15f;
							} else if (charOneStr.equals("「") || charOneStr.equals("『")) {
								ox = 0.15f * (fontSize - 2.0f);
								oy = fontSize * 0.05f;
							} else if (charOneStr.equals("」") || charOneStr.equals("』")) {
								ox = 0.1f * -(fontSize - 2.0f);
								oy = fontSize * 0.15f;
							} else if (charOneStr.equals("（")) {
								ox = (fontSize - 2.0f) * 0.05f;
							} else if (charOneStr.equals("）")) {
								ox = 0.05f * (fontSize - 2.0f);
								oy = fontSize * 0.25f;
							} else if (charOneStr.equals("－")) {
								ox = 0.05f * (fontSize - 2.0f);
								oy = fontSize * 0.15f;
							} else if (charOneStr.equals("《")) {
								ox = 0.02f * (fontSize - 2.0f);
								oy = fontSize * 0.1f;
							} else if (charOneStr.equals("》")) {
								ox = 0.02f * (fontSize - 2.0f);
								oy = fontSize * 0.1f;
							} else if (charOneStr.equals("＜")) {
								ox = 0.05f * (fontSize - 2.0f);
								oy = fontSize * 0.1f;
							} else if (charOneStr.equals("＞")) {
								ox = (fontSize - 2.0f) * 0.05f;
							} else if (charOneStr.equals("【")) {
								ox = 0.05f * (fontSize - 2.0f);
								oy = fontSize * 0.05f;
							} else if (charOneStr.equals("】")) {
								ox = 0.05f * (fontSize - 2.0f);
								oy = fontSize * 0.2f;
							} else if (charOneStr.equals("〈")) {
								ox = 0.05f * (fontSize - 2.0f);
								oy = fontSize * 0.05f;
							} else if (charOneStr.equals("〉")) {
								ox = 0.05f * (fontSize - 2.0f);
								oy = fontSize * 0.2f;
							} else if (charOneStr.equals("≪")) {
								ox = 0.08f * (fontSize - 2.0f);
								oy = fontSize * 0.25f;
							} else if (charOneStr.equals("≫")) {
								ox = 0.08f * (fontSize - 2.0f);
								oy = fontSize * 0.2f;
							} else if (charOneStr.equals("ー")) {
								ox = 0.05f * fontSize;
								oy = fontSize * 0.1f;
							}

							bracketOffsetX = ox;
							bracketOffsetY = oy;
							offsetX = bracketOffsetX;
							offsetY = bracketOffsetY;
						}

						// Outside a dash run the glyph is drawn sideways, with the upright offsets
						// swapped into the rotated axes.
						if (lineState == 0) {
							canvas.drawText(charOneStr, rotX + offsetY, rotY - offsetX, p);
							if (charOneStr.equals("ー")) {
								canvas.drawText(charOneStr, rotX + offsetY, rotY - offsetX, p);
								canvas.drawText(charOneStr, offsetY + rotX, rotY - offsetX, p);
							}
						} else {
							// A dash run becomes a thin bar about 0.05 fontSize thick; the first
							// and last segments are inset by 0.1 fontSize at their outer ends, so
							// the run reads as one line.
							float bottom = rotY - (fontSize - 2.0f) * 0.4f + 1.0f;
							float top = bottom - fontSize * 0.05f;
							if (lineState == 1) {
								canvas.drawRect(rotX + fontSize * 0.1f, top, rotX + fontSize, bottom, p);
							} else if (lineState == 2) {
								canvas.drawRect(rotX, top, rotX + fontSize, bottom, p);
							} else if (lineState == 3) {
								canvas.drawRect(rotX, top, rotX + fontSize * 0.9f, bottom, p);
								lineState = 0;
							} else {
								canvas.drawRect(rotX + fontSize * 0.1f, top, rotX + fontSize * 0.9f, bottom, p);
								lineState = 0;
							}
						}
					} else if ((ctrl & PageData.MOJI_CODE_HANKAKU_NUM) != 0) {
						// Digit pairs were drawn upright in pass one; here they only advance,
						// sharing one cell as they did there.
						if (rotPair == 0) {
							rotX -= charSize;
							rotPair = 1;
						} else {
							rotPair = 0;
						}
					} else if (cSize == 1) {
						if (payload[pos * 4] == ' ') {
							rotX -= 0.5f * charSize;
						} else {
							// Half-width letters are drawn sideways here, advancing by measured
							// width plus charSpacing.
							canvas.drawText(charOneStr, charSize * 0.1f + rotX, rotY, p);
							rotX = p.measureText(charOneStr) + charSpacing - charSize + rotX;
						}
					}

					rotX += charSize;
					pos++;
				}

				rotY += columnWidth;
			}
			canvas.restore();

			// 傍線・リンク・二重線
			int linePair = 0;
			int lineRuby = 0;
			// colX tracks the current column's screen x and curY the baseline within it, advanced
			// exactly as in pass one; dbLineX/Y and linkX/Y hold the points where a strike or link
			// began.
			float dbLineX = dx + textW - fontSize - velign;
			int linkId = 0;
			int dbLineMode = 2;
			float linkX = dbLineX;
			float colX = dbLineX;

			for (int m0 = 0; m0 < sentenceNum; m0++) {
				ChunkHeader chunkHeader = (ChunkHeader)pageData.sentenceArray.get(m0);
				byte[] payload = chunkHeader.payload;
				int size = chunkHeader.payload.length / 4;

				float charSize = computeCharSize(payload, 0, size, fontSize, textH, rowMax, p);
				float indent = computeIndent(payload, 0, size, charSize, rowMax);
				float dbLineY = dy + indent + fontSize + punctOffset;
				float linkY = dbLineY;
				float curY = dbLineY;
				int pos = 0;

				for (int m1 = 0; m1 < size; m1++) {
					int ctrl = payload[pos * 4 + 3] & 0xff;

					if ((ctrl & PageData.MOJI_CODE_CONTROL_CODE) != 0) {
						int[] arg = new int[1];
						int code = parseControlCode(payload, pos, arg, p);

						// A link start records its id and position; web links are marked by
						// setting bit 0x40000000 in the id that checkLinkButton returns.
						if (code == PageData.CONTROL_CODE_WEB_TO_START || code == PageData.CONTROL_CODE_LINK_START2) {
							linkId = arg[0];
							if (code == PageData.CONTROL_CODE_WEB_TO_START) {
								linkId |= 0x40000000;
							}
							linkX = colX;
							linkY = curY;
						} else if (code == PageData.CONTROL_CODE_WEB_TO_END || code == PageData.CONTROL_CODE_LINK_END2) {
							// The underline runs down the left side of the text, 0.2 fontSize left
							// of the column, from the top of the first linked character to the top
							// of the current cell.
							canvas.drawLine(linkX - fontSize * 0.2f, linkY - charSize, colX - fontSize * 0.2f, curY - charSize, lp);

							// The hit box spans from the link's start column to one fontSize right
							// of the current column, and from the first character's top to the
							// current cell's top.
							setLinkButton(page, linkCounts[page], linkId,
									linkX, linkY - charSize, colX + fontSize, curY - charSize);

							linkCounts[page]++;
						} else if (code == PageData.CONTROL_CODE_STRIKE_START) {
							dbLineMode = arg[0];
							dbLineX = colX;
							dbLineY = curY;
						} else if (code == PageData.CONTROL_CODE_STRIKE_END) {
							// Mode 1 draws one bar 0.45 fontSize into the column; any other mode,
							// including the default 2, draws two bars at 0.33 and 0.56. Each bar
							// is 0.04 fontSize wide.
							if (dbLineMode == 1) {
								float r0 = dbLineX + fontSize * 0.45f;
								float r1 = fontSize * 0.45f + colX;

								canvas.drawRect(r0, dbLineY - 0.9f * charSize, fontSize * 0.04f + r1, curY - 0.8f * charSize, p);
							} else {
								float r00 = dbLineX + fontSize * 0.33f;
								float r01 = fontSize * 0.33f + colX;

								canvas.drawRect(r00, dbLineY - 0.9f * charSize, fontSize * 0.04f + r01, curY - 0.8f * charSize, p);

								float r10 = dbLineX + fontSize * 0.56f;
								float r11 = fontSize * 0.56f + colX;

								canvas.drawRect(r10, dbLineY - 0.9f * charSize, fontSize * 0.04f + r11, curY - 0.8f * charSize, p);
							}
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_START) {
							lineRuby = 1;
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_END) {
							lineRuby = 0;
						} else if (code == PageData.CONTROL_CODE_INDENT_NUM) {
							// An indent jump moves the strike start, the link start and the cursor
							// to the new position.
							dbLineY = arg[0] * charSize + (dy + indent + fontSize) + punctOffset;
							curY = dbLineY;
							linkY = dbLineY;
						} else if (code == PageData.CONTROL_CODE_GAIJI_IMAGE) {
							curY += charSize;
						}

						pos += 2;
						m1++;
						continue;
					}

					if (lineRuby != 0) {
						pos++;
						continue;
					}

					int cSize = ctrl & 3;

					if ((ctrl & PageData.MOJI_CODE_HANKAKU_NUM) != 0) {
						if (linePair == 0) {
							curY -= charSize;
							linePair = 1;
						} else {
							linePair = 0;
						}
					} else if (cSize == 1) {
						if (payload[pos * 4] == ' ') {
							curY -= 0.5f * charSize;
						} else {
							curY += p.measureText(new String(payload, pos * 4, cSize)) + charSpacing - charSize;
						}
					}
					
					curY += charSize;
					pos++;
				}

				colX -= columnWidth;
			}

			// The image is fitted inside the page margins, keeping its aspect ratio, and centered:
			// with a 280x400 area and a 560x400 image, ra is 0.5, giving 280x200 placed 100 pixels
			// down inside the margin.
			Bitmap image = (pageData.img_fname != null) ? loadImage(pageData.img_fname) : null;
			if (image != null) {
				// The measured image size is written back into pageData.
				pageData.imageW = image.getWidth();
				pageData.imageH = image.getHeight();
				float w = pageWidth - horizontalMargin * 2.0f;
				float h = pageHeight - verticalMargin * 2.0f;
				float ax = w / pageData.imageW;
				float ay = h / pageData.imageH;
				float ra = (ax < ay) ? ax : ay;
				float dw = pageData.imageW * ra;
				float dh = ra * pageData.imageH;
				float dx2 = (w - dw) * 0.5f + horizontalMargin;
				float dy2 = (h - dh) * 0.5f + verticalMargin;
				RectF rect = new RectF();
				rect.left = dx2;
				rect.top = dy2;
				rect.right = dw + dx2;
				rect.bottom = dh + dy2;

				canvas.drawBitmap(image, new Rect(0, 0, (int)pageData.imageW, (int)pageData.imageH), rect, p);
			}
		} else {
			// 横書き
			int colMax = (int)textW / (int)fontSize;
			if (sentenceColorMode == 0) {
				p.setColor(Color.BLACK);
			} else {
				p.setColor(Color.WHITE);
			}
			p.setTextSize((int)(12.0f * scale));
			// The page label is right-aligned to the text area, 20 pixels above it.
			canvas.drawText(strPageNo, dx + textW - p.measureText(strPageNo), dy-20, p);
			p.setTextSize(fontSize - 2.0f);
			p.setFakeBoldText(false);

			int smallChar = 0;
			int nSmallChar = 0;
			float oshiriX = 0;
			float oshiriY = 0;
			int pair = 0;
			int smallStart = 0;
			int smallSize = 0;
			int rotChar180 = 0;

			// py is the baseline of the current line, starting one fontSize below the top plus
			// velign; each line moves down by columnWidth.
			float py = dy + velign + fontSize;
			for (int m0 = 0; m0 < sentenceNum; m0++) {
				ChunkHeader chunkHeader = (ChunkHeader)pageData.sentenceArray.get(m0);
				byte[] payload = chunkHeader.payload;
				int size = chunkHeader.payload.length / 4;

				float charSize = computeCharSize(payload, 0, size, fontSize, textW, colMax, p);
				float indent = computeIndent(payload, 0, size, charSize, colMax);
				// A horizontal line starts at the left edge plus indent and bracket shift; px is
				// the left side of the glyph.
				float px = dx + indent + punctOffset;
				int pos = 0;

				for (int m1 = 0; m1 < size; m1++) {
					int ctrl = payload[pos * 4 + 3] & 0xff;

					if ((ctrl & PageData.MOJI_CODE_CONTROL_CODE) != 0) {
						int[] arg = new int[1];
						int code = parseControlCode(payload, pos, arg, p);

						if (code == PageData.CONTROL_CODE_FONT_KIND) {
							if ((arg[0] & 0xff) == 0){
								p.setFakeBoldText(false);
							} else {
								p.setFakeBoldText(true);
							}
						} else if (code == PageData.CONTROL_CODE_RUBY_START) {
							smallStart = arg[0];
							oshiriX = px;
							oshiriY = py;
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_START) {
							p.setTextSize((fontSize - 2.0f) * 0.5f);
							nSmallChar = arg[0] - smallStart;
							smallChar = 1;
							smallSize = nSmallChar;
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_END) {
							p.setTextSize(fontSize - 2.0f);
							smallChar = 0;
						} else if (code == PageData.CONTROL_CODE_INDENT_NUM) {
							px = arg[0] * charSize + (dx + indent) + punctOffset;
						} else if (code == PageData.CONTROL_CODE_GAIJI_IMAGE) {
							float left = px;
							float top = py - fontSize * 0.8f;
							float size2 = fontSize * 0.9f;
							drawGaiji(canvas, p, arg[0], left, top, size2);
							px += charSize;	
						} else if (code == PageData.CONTROL_CODE_MOJI_ROT_START) {
							rotChar180 = arg[0];
						} else if (code == PageData.CONTROL_CODE_MOJI_ROT_END) {
							rotChar180 = 0;
						}

						pos += 2;
						m1++;

						continue;
					}

					// Ruby glyphs are drawn one fontSize above the base baseline, half a cell
					// apart, starting at the ruby anchor; a single ruby glyph is pushed 0.2 of a
					// cell right.
					if (smallChar != 0) {
						// ルビ
						if (nSmallChar > 0) {
							int cSize = payload[(pos + smallStart) * 4 + 3] & 0x03;
							String oshiriChar = new String(payload, (pos + smallStart) * 4, cSize);
							float offsetX = 0.0f;

							if (smallSize == 1) {
								offsetX = charSize * 0.2f;
							}

							canvas.drawText(oshiriChar, oshiriX + offsetX, oshiriY - fontSize, p);
						}

						oshiriX += charSize * 0.5f;
						nSmallChar--;
						pos++;
						continue;
					}

					int cSize = ctrl & 3;
					String charOneStr = new String(payload, pos * 4, cSize);

					// Digit pairs share one cell: the first is drawn at px, the second 0.55
					// fontSize to its right.
					if ((ctrl & PageData.MOJI_CODE_HANKAKU_NUM) != 0) {
						if (pair == 0) {
							canvas.drawText(charOneStr, px, py, p);
							px -= charSize;
							pair = 1;
						} else {
							canvas.drawText(charOneStr, px + fontSize * 0.55f, py, p);
							pair = 0;
						}
					} else if (cSize == 1) {
						// A space advances half a cell; other half-width glyphs advance by their
						// measured width plus charSpacing.
						if (payload[pos * 4] == ' ') {
							px -= 0.5f * charSize;
						} else {
							canvas.drawText(charOneStr, px, py, p);
							px += p.measureText(charOneStr) + charSpacing - charSize;
						}
					} else if (charOneStr.equals("―")) {
						// 連続するダッシュは罫線としてつなげる
						int nextDash = 0;
						if (pos + 1 < size) {
							int nextCtrl = payload[(pos + 1) * 4 + 3] & 0xff;
							if ((nextCtrl & PageData.MOJI_CODE_CONTROL_CODE) == 0 && new String(payload, (pos + 1) * 4, nextCtrl & 3).equals("―")) {
								nextDash = 1;
							}
						}

						if (nextDash != 0) {
							if (lineState == 0) {
								lineState = 1;
							} else if (lineState == 1) {
								lineState = 2;
							}
						} else if (lineState == 0) {
							lineState = 4;
						} else {
							lineState = 3;
						}

						// The dash bar sits 0.4 of the text size above the baseline and uses the
						// same state machine as the vertical pass.
						float top = py - (fontSize - 2.0f) * 0.4f - 1.0f;
						float bottom = top + fontSize * 0.05f;
						if (lineState == 1) {
							canvas.drawRect(px + fontSize * 0.1f, top, px + fontSize, bottom, p);
						} else if (lineState == 2) {
							canvas.drawRect(px, top, px + fontSize, bottom, p);
						} else if (lineState == 3) {
							canvas.drawRect(px, top, px + fontSize * 0.9f, bottom, p);
							lineState = 0;
						} else {
							canvas.drawRect(px + fontSize * 0.1f, top, px + fontSize * 0.9f, bottom, p);
							lineState = 0;
						}
					} else if (charOneStr.equals("“")) {
						// The opening curly quote is nudged right by 0.4 of a cell.
						canvas.drawText("“", charSize * 0.4f + px, py, p);
					} else if (rotChar180 == 0) {
						canvas.drawText(charOneStr, px, py, p);
					} else {
						float charWidth = p.measureText(charOneStr);

						canvas.save();
						// An upside-down glyph is rotated about a point near its center.
						canvas.rotate(180f, px + charWidth * 0.5f, py - fontSize * 0.325f);
						canvas.drawText(charOneStr, px, py, p);
						canvas.restore();
					}

					px += charSize;
					pos++;
				}

				py += columnWidth;
			}

			// 傍線・リンク・二重線
			int linePair = 0;
			int lineRuby = 0;
			int linkId = 0;
			int dbLineMode = 2;
			// lineY is the baseline of the current line and curX the position within it, both
			// advanced as in the glyph pass.
			float dbLineY = dy + velign + fontSize;
			float linkY = dbLineY;
			float lineY = dbLineY;

			for (int m0 = 0; m0 < sentenceNum; m0++) {
				ChunkHeader chunkHeader = (ChunkHeader)pageData.sentenceArray.get(m0);
				byte[] payload = chunkHeader.payload;
				int size = chunkHeader.payload.length / 4;

				float charSize = computeCharSize(payload, 0, size, fontSize, textW, colMax, p);
				float indent = computeIndent(payload, 0, size, charSize, colMax);
				float dbLineX = dx + indent + punctOffset;
				float linkX = dbLineX;
				float curX = dbLineX;
				int pos = 0;

				for (int m1 = 0; m1 < size; m1++) {
					int ctrl = payload[pos * 4 + 3] & 0xff;

					if ((ctrl & PageData.MOJI_CODE_CONTROL_CODE) != 0) {
						int[] arg = new int[1];
						int code = parseControlCode(payload, pos, arg, p);
						if (code == PageData.CONTROL_CODE_WEB_TO_START || code == PageData.CONTROL_CODE_LINK_START2) {
							linkId = arg[0];
							if (code == PageData.CONTROL_CODE_WEB_TO_START) {
								linkId |= 0x40000000;
							}
							linkX = curX;
							linkY = lineY;
						} else if (code == PageData.CONTROL_CODE_WEB_TO_END || code == PageData.CONTROL_CODE_LINK_END2) {
							// The underline sits 0.3 fontSize below the baseline; the hit box runs
							// from one fontSize above the start baseline to 0.2 fontSize below the
							// current one.
							canvas.drawLine(linkX, linkY + fontSize * 0.3f, curX, lineY + fontSize * 0.3f, lp);

							setLinkButton(page, linkCounts[page], linkId,
									linkX, linkY - fontSize, curX, lineY + fontSize * 0.2f);

							linkCounts[page]++;
						} else if (code == PageData.CONTROL_CODE_STRIKE_START) {
							dbLineMode = arg[0];
							dbLineY = lineY;
							dbLineX = curX;
						} else if (code == PageData.CONTROL_CODE_STRIKE_END) {
							// Mode 1 draws one bar 0.36 fontSize above the baseline; other modes
							// draw two bars, at 0.47 and 0.24. Each bar is 0.05 fontSize thick.
							if (dbLineMode == 1) {
								canvas.drawRect(dbLineX, dbLineY - fontSize * 0.36f, curX,
										lineY - fontSize * 0.36f + fontSize * 0.05f, p);
							} else {
								canvas.drawRect(dbLineX, dbLineY - fontSize * 0.47f, curX,
										lineY - fontSize * 0.47f + fontSize * 0.05f, p);
								canvas.drawRect(dbLineX, dbLineY - fontSize * 0.24f, curX,
										lineY - fontSize * 0.24f + fontSize * 0.05f, p);
							}
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_START) {
							lineRuby = 1;
						} else if (code == PageData.CONTROL_CODE_RUBY_TEXT_END) {
							lineRuby = 0;
						} else if (code == PageData.CONTROL_CODE_INDENT_NUM) {
							curX = arg[0] * charSize + (dx + indent) + punctOffset;
							linkX = curX;
							dbLineX = curX;
						} else if (code == PageData.CONTROL_CODE_GAIJI_IMAGE) {
							curX += charSize;
						}

						pos += 2;
						m1++;
						continue;
					}

					if (lineRuby != 0) {
						pos++;
						continue;
					}

					int cSize = ctrl & 3;

					if ((ctrl & PageData.MOJI_CODE_HANKAKU_NUM) != 0) {
						if (linePair == 0) {
							curX -= charSize;
							linePair = 1;
						} else {
							linePair = 0;
						}
					} else if (cSize == 1) {
						if (payload[pos * 4] == ' ') {
							curX -= 0.5f * charSize;
						} else {
							curX += p.measureText(new String(payload, pos * 4, cSize)) + charSpacing - charSize;
						}
					}

					pos++;
					curX += charSize;
				}

				lineY += columnWidth;
			}

			// Same aspect-preserving fit and centering as on the vertical page.
			Bitmap image = (pageData.img_fname != null) ? loadImage(pageData.img_fname) : null;
			if (image != null) {
				pageData.imageW = image.getWidth();
				pageData.imageH = image.getHeight();
				float w = pageWidth - horizontalMargin * 2.0f;
				float h = pageHeight - verticalMargin * 2.0f;
				float ax = w / pageData.imageW;
				float ay = h / pageData.imageH;
				float ra = (ax < ay) ? ax : ay;
				float dw = pageData.imageW * ra;
				float dh = ra * pageData.imageH;
				float dx2 = (w - dw) * 0.5f + horizontalMargin;
				float dy2 = (h - dh) * 0.5f + verticalMargin;
				RectF rect = new RectF();
				rect.left = dx2;
				rect.top = dy2;
				rect.right = dw + dx2;
				rect.bottom = dh + dy2;

				canvas.drawBitmap(image, new Rect(0, 0, (int)pageData.imageW, (int)pageData.imageH), rect, p);
			}
		}
	}
	
	/**
	 * 縦書き時のＪＩＳ記号等のオフセット対応
	 */
	private void setBracketOffsets(String charOneStr) {
		// Results go to bracketOffsetX/Y, not to a return value; offsetX moves the glyph right and
		// offsetY moves it down in upright terms. Higher fontLevel means smaller text, so several
		// symbols use smaller factors at the higher levels. Unlisted characters get 0 for both.
		float offsetX = 0.0f;
		float offsetY = 0.0f;

		// 縦書き記号位置の調整
		if (charOneStr.equals("…")) {
			offsetX = 0.33f * (fontSize - 2.0f);
			offsetY = (fontSize - 2.0f) * 0.20f;
		} else if (charOneStr.equals("："))  {
			offsetX = (fontSize - 2.0f) * 0.11f;
		} else if (charOneStr.equals("［"))  {
			// Example for ［ with fontSize 22: level 2 gives 20 * 0.125 = 2.5, level 3 gives 2.2,
			// and level 4 gives 2.0.
			offsetX = (fontLevel < 3) ? (fontSize - 2.0f) * 0.125f : (fontLevel < 4) ? (fontSize - 2.0f) * 0.11f : (fontSize - 2.0f) * 0.1f ;
			offsetY = (fontSize - 2.0f) * 0.30f;
		} else if (charOneStr.equals("］"))  {
			offsetX = (fontLevel < 3) ? (fontSize - 2.0f) * 0.125f : (fontLevel < 4) ? (fontSize - 2.0f) * 0.11f : (fontSize - 2.0f) * 0.1f ;
		} else if (charOneStr.equals("「") || charOneStr.equals("『")) {
			offsetX = (fontLevel >= 3) ? (fontSize - 2.0f) * 0.2f : (fontSize - 2.0f) * 0.2f;
			offsetY = fontSize * 0.15f;
		} else if (charOneStr.equals("」") || charOneStr.equals("』")) {
			offsetX = (fontLevel >= 3) ? -(fontSize - 2.0f) * 0.1f : -(fontSize - 2.0f) * 0.1f;
			offsetY = fontSize * 0.10f;
		} else if (charOneStr.equals("（")) {
			offsetX = (fontLevel >= 3) ? (fontSize - 2.0f) * 0.15f : (fontSize - 2.0f) * 0.15f;
			offsetY = fontSize * 0.20f;
		} else if (charOneStr.equals("）")) {
			offsetX = (fontLevel < 3) ? (fontSize - 2.0f) * 0.15f : (fontLevel < 4) ? (fontSize - 2.0f) * 0.15f : (fontSize - 2.0f) * 0.15f ;
		} else if (charOneStr.equals("－"))  {
			offsetX = (fontLevel < 3) ? (fontSize - 2.0f) * 0.125f : (fontLevel < 4) ? (fontSize - 2.0f) * 0.11f : (fontSize - 2.0f) * 0.1f ;
			offsetY = fontSize * 0.15f;
		} else if (charOneStr.equals("《")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontLevel < 3) ? (fontSize - 2.0f) * 0.02f : (fontSize - 2.0f) * 0.01f;
			offsetY = fontSize * 0.20f;
		} else if (charOneStr.equals("》")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontLevel < 3) ? (fontSize - 2.0f) * 0.02f : (fontSize - 2.0f) * 0.01f;
		} else if (charOneStr.equals("＜")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontSize - 2.0f) * 0.03f;
			offsetY = fontSize * 0.20f;
		} else if (charOneStr.equals("＞")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontSize - 2.0f) * 0.03f;
		} else if (charOneStr.equals("【")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontLevel < 3) ? (fontSize - 2.0f) * 0.02f : (fontSize - 2.0f) * 0.01f;
			offsetY = fontSize * 0.20f;
		} else if (charOneStr.equals("】")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontLevel < 3) ? (fontSize - 2.0f) * 0.02f : (fontSize - 2.0f) * 0.01f;
			offsetY = fontSize * 0.10f;
		} else if (charOneStr.equals("〈")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontLevel < 3) ? (fontSize - 2.0f) * 0.03f : (fontSize - 2.0f) * 0.02f;
			offsetY = fontSize * 0.10f;
		} else if (charOneStr.equals("〉")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontLevel < 3) ? (fontSize - 2.0f) * 0.03f : (fontSize - 2.0f) * 0.02f;
			offsetY = fontSize * 0.20f;
		} else if (charOneStr.equals("≪")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontSize - 2.0f) * 0.03f;
			offsetY = fontSize * 0.10f;
		} else if (charOneStr.equals("≫")) {
			offsetX = (fontLevel < 2) ? (fontSize - 2.0f) * 0.05f : (fontSize - 2.0f) * 0.03f;
			offsetY = fontSize * 0.10f;
		} else if (charOneStr.equals("ー")) {
			offsetX = fontSize * 0.05f;
			offsetY = fontSize * 0.10f;
		}

		bracketOffsetX = offsetX;
		bracketOffsetY = offsetY;
	}

	/**
	 * Returns the id of the first stored rectangle that contains (x, y), edges included, or -1 if
	 * none does. Only entries from the slot's last drawPage count, and the loop stops at 32 even
	 * if more links were met.
	 */
	public int checkLinkButton(int page, int x, int y) {
		for (int k = 0; k < linkCounts[page] && k < linkButtons[page].length; k++) {
			if ((x >= linkButtons[page][k].left) && (x <= linkButtons[page][k].right) &&
					(y >= linkButtons[page][k].top) && (y <= linkButtons[page][k].bottom)) {
				return linkButtons[page][k].linkId;
			}
		}
		return -1;
	}

	/**
	 * Releases both PageViews and drops the array; drawPage and getPageAnimationCnt dereference
	 * it, so neither may be called afterwards.
	 */
	public void destroy() {
		int k;

		for (k = 0; k < 2; k++) {
			pageView[k].destroy();
		}
		pageView = null;
	}

	/**
	 * Redraws slot page: clears its bitmap to white or black, lets a valid background color from
	 * the data paint over that, resets the slot's link count and draws pageNos[page].
	 * updateSentence must have run first so the layout fields are set.
	 */
	public void drawPage(int page) {
		Bitmap bitmap;
		Canvas canvas;
		Paint p = new Paint();

		System.gc();

		bitmap = pageView[page].getBitmap();
		canvas = new Canvas(bitmap);
		canvas.setBitmap(bitmap);

		if (customFont != null) {
			p.setTypeface(customFont);
		}

		if (sentenceColorMode == 0) {
			canvas.drawColor(Color.WHITE);
		} else {
			canvas.drawColor(Color.BLACK);
		}

		if (sentenceData.bBgcolorValid) {
			canvas.drawColor(Color.argb(255, sentenceData.bgcolorTbl[0], sentenceData.bgcolorTbl[1], sentenceData.bgcolorTbl[2]));
		}

		if (sentenceColorMode == 0) {
			p.setColor(Color.BLACK);
		} else {
			p.setColor(Color.WHITE);
		}

		p.setAntiAlias(true);

		// The link count is reset here; drawPageText adds one entry per link end.
		linkCounts[pageSlots[page]] = 0;
		drawPageText(canvas, p, pageSlots[page], pageNos[page], viewWidth, viewHeight);
	}

	/**
	 * Counts the slots whose PageView reports an animation in progress, from 0 to 2.
	 */
	public int getPageAnimationCnt() {
		int acnt = 0;
		int k;
		
		for (k = 0; k < 2; k++) {
			if (pageView[k].isAnimation()){
				acnt++;
			}
		}
		
		return acnt;
	}

	/**
	 * Takes effect at the next drawPage for that slot.
	 */
	public void setPageNo(int page, int no) {
		pageNos[page] = no;
	}

	/**
	 * Sets orientation and font level, has SentenceData lay out the pages for the view size, then
	 * copies its page and text geometry into the fields that every drawing method reads. level
	 * indexes fontSizes, so it must be 0 to 4.
	 */
	public void updateSentence(int orient, int level) {
		orientation = orient;
		fontLevel = level;

		// Truncated to whole pixels: level 2 at scale 1.5 gives 30.
		baseFontSize = (int)(fontSizes[fontLevel] * scale);
		sentenceData.makeSentence(viewWidth, viewHeight, orientation, baseFontSize, sentenceFlag, customFont);

		pageWidth = sentenceData.scrW;
		pageHeight = sentenceData.scrH;

		textX = sentenceData.viewX;
		textY = sentenceData.viewY;
		textW = sentenceData.viewW;
		textH = sentenceData.viewH;

		fontSize = sentenceData.fontSize;
		rowSpacing = sentenceData.rowBetween;
		columnWidth = sentenceData.columnSize;
		rightMargin = sentenceData.rightW;

		horizontalMargin = sentenceData.spaceLR;
		verticalMargin = sentenceData.spaceTB;
	}

}
