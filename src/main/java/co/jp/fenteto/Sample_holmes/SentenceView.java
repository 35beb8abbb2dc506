/*
 * Shows a book's text one page at a time through DenBonView and keeps the reader's position as a
 * character index (curStrCnt), from which the page number is worked out again after each relayout.
 * Two page layouts take turns: the new page is drawn into the hidden one, both slide sideways, and
 * pageIDTbl swaps their roles. A flag locks out further page turns until a timer-driven poll sees
 * that no page animation is left. Overlays for a toolbar, a page slider, a contents list, a
 * bookmark list and a zoomed page image sit on one FrameLayout. onCreate builds the views and
 * loads preferences and bookmarks, onStart lays out and draws the text, and onDestroy writes the
 * settings and the bookmark file back.
 */
package co.jp.fenteto.Sample_holmes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.fenteto.DenBon.DenBonView;
import jp.co.fenteto.DenBon.ItemBean;
import jp.co.fenteto.DenBon.PageData;
import jp.co.fenteto.DenBon.SentenceData;

/**
 * Every nested listener and the proc poll change these fields on the UI thread, because the timer
 * only posts proc to a Handler made in onCreate.
 */
public class SentenceView extends Activity{
	private SentenceData	sentenceData;
	/**
	 * Parallel to bookmarkIndexArray: entry i holds the page's top line, a newline and a "Y.M.D"
	 * date. Every add and remove touches both lists at the same position.
	 */
	public	ArrayList<String>		bookmarkStringArray;
	/**
	 * Character index of each bookmark, turned into a page number only when shown, so bookmarks
	 * stay right after a font or mode change.
	 */
	private ArrayList<Integer>		bookmarkIndexArray;

	private	DenBonView	denbonView;
	private String		packageName;
	private	int	scrWidth;
	private	int	scrHeight;

	private	GestureDetector	gestureDetector;

	private LinearLayout[]		scrollLayout;
	private Handler		handler;

	private	LinearLayout	menuButtonLayout;
	private LinearLayout	seekBarLayout;
	private LinearLayout	contentsLayout;
	private	LinearLayout	bookmarkLayout;
	private ImageButton		menu_button1;
	private ImageButton		menu_button2;
	private ImageButton		menu_button3;
	private ImageButton		menu_button4;
	private ImageButton		menu_button5;
	private ImageButton		menu_button6;
	private ImageButton		menu_button7;
	private	Button			bookmark_menu_button1;
	private	Button			bookmark_menu_button2;
	private	AlertDialog		bookmarkAlertDialog;
	private	AlertDialog		webtoAlertDialog;
	private ListView		bookmarkList;
	/**
	 * List behind bookmarkAdapter; updateBookmarkListItem rebuilds its items from the two parallel
	 * arrays.
	 */
	private List<ItemBean>	bookmarkListArray;
	private ListAdapter		bookmarkAdapter;

	private ArrayAdapter<String>			contentsAdapter;

	private	SeekBar		seekBar;
	private LinearLayout	seekPageLayout;
	private TextView		seekPageText;
	private	TranslateAnimation	menuTranslateAnim;
	private	TranslateAnimation	listTranslateAnim;

	/**
	 * Set in onCreate from the application's DBZ name: "Pref" + name for preferences and name +
	 * ".bml" for the bookmark file, so each book keeps its own settings.
	 */
	private	String			PREF_NAME = "";
	private	String			BOOKMARK_LIST_FNAME = "";

	private static final String KEY_TATEYOKO_MODE = "keyTateyokoMode";
	private static final String KEY_FONT_KIND = "keyFontKind";
	private static final String KEY_STR_INDEX = "keyStrIndex";

	/**
	 * Only 0 or 1: menu_button2 flips it with (x + 1) & 1, and 0 reverses the swipe direction and
	 * the slider.
	 */
	private	int		tateyokoMode;
	private int		defaultTateyokoMode = 1;

	/**
	 * Kept in 0..4 by the font-size buttons; the value 4 is also the default when no preference is
	 * stored.
	 */
	private	int		fontKind;
	private int		defaultFontKind = 4;

	/**
	 * Zero-based page index; a value derived from curStrCnt through cnvStrCntToPageNo.
	 */
	private int		curPageNo = 0;
	/**
	 * Set from getPageNum in updateSentence and used as the upper clamp for the slider label.
	 */
	private int		maxPageNo = 0;
	/**
	 * True from the start of a page slide until proc sees no running page animation; setPageScroll
	 * ignores calls while it is set.
	 */
	private boolean	bPageScroll = false;
	/**
	 * Maps role to layout: pageIDTbl[1] is the layout on screen (used for link hit tests) and
	 * pageIDTbl[0] the hidden one that gets the next page drawn into it.
	 */
	private int[]	pageIDTbl = {0, 1};

	/**
	 * Mirrors whether the menu bar and slider are visible; every change goes through
	 * setToolbarDisp.
	 */
	private boolean	bToolbarDisp = false;

	/**
	 * 0 picks white backgrounds with black text in the lists and page layouts; any other value
	 * picks black.
	 */
	private int		sentenceColorMode = 0;

	private boolean	bSampleMode = false;		// Sample モードフラグ

	private Timer		mTimer = null;
	private TimerTask	mTimerTask = null;

	private final int	WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
	private final int	FILL_PARENT = LinearLayout.LayoutParams.FILL_PARENT;
	
	/**
	 * Reading position as a character index, saved under KEY_STR_INDEX; every jump sets it and
	 * derives curPageNo from it.
	 */
	private int				curStrCnt = 0;

	private cusHorizontalScrollView	scrollViewH = null;
	private	ScrollView				scrollViewV = null;
	private	ImageView				scrollImage = null;
	private	boolean bScrollViewDisp = false;
	/**
	 * Set by the zoom image's click handler so the next onSingleTapConfirmed skips its link and
	 * toolbar handling.
	 */
	private	boolean	bScrollImageClick = false;

	/**
	 * URL of the last tapped web link, read by the web dialog's OK button.
	 */
	private String	webAddrStr;

	/***********************************************************************
	 * class cusHorizontalScrollView
	 * 
	 * 	個別化(カスタマイズ)ScrollView
	 * 		画像表示ＦＬ内の画像ViewにＳｃｒｏｌｌＶ‐Ｈを配置して表示させる
	 * 
	 ***********************************************************************/
	class cusHorizontalScrollView extends HorizontalScrollView{
		cusHorizontalScrollView(	Context context		)
		{
			super(context);
		}

		@Override
		public void onLayout(		boolean changed,
									int left, 
									int top, 
									int right, 
									int bottom				)
		{
			// 基底クラスのレイアウト処理
			super.onLayout(changed, left, top, right, bottom);
			
			// スクロール位置を調整
			 int x = scrWidth * 2 /4;
			 int y = scrHeight * 2 /4;
			 // On every layout pass both scroll views return to half the screen size, which is a
			 // quarter of the double-size zoom bitmap and so centres it; with a 480-wide screen x
			 // is 240 into a 960-wide image.
			 scrollViewV.scrollTo(x, y);
			 scrollViewH.scrollTo(x, y);
		}
	};

	/**
	 * While dragging, shows a one-based page label; on release, turns the progress into a
	 * zero-based curPageNo and redraws.
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(	SeekBar seekBar, 
										int progress, 
										boolean fromTouch	)
		{
			int 	page_no;
			
			// Mode 0 reads the slider backwards: with 100 pages, progress 99 shows page 1 and
			// progress 0 shows page 100.
			if(tateyokoMode == 0){
				page_no = (sentenceData.pageArrayNum - seekBar.getProgress());
			}else{
				page_no = seekBar.getProgress();
			}
			
			// Progress can run past the page count because the maximum has headroom, so the label
			// is clamped into 1..maxPageNo.
			if(page_no < 1){
				 page_no = 1;
			}else if(page_no >= maxPageNo){
				 page_no = maxPageNo;
			}

			seekPageText.setText(
					" " + page_no + " " + 
					"/" + 
					" " + sentenceData.pageArrayNum + " ");
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar){
			seekPageLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar){
			seekPageLayout.setVisibility(View.GONE);

			if(tateyokoMode == 0){
				// Inverse of setSliderPageNo: with 100 pages in mode 0, progress 99 gives
				// curPageNo 100 - 100 = 0; in mode 1, progress 1 gives 0.
				curPageNo = sentenceData.pageArrayNum - (seekBar.getProgress() +  1);
			}else{
				curPageNo = seekBar.getProgress() - 1;
			}

			// Clamp into 0..pageArrayNum-1, which covers the headroom above the page count and a
			// progress of 0 in mode 1.
			if(curPageNo < 0){
				curPageNo = 0;
			}else if(curPageNo >= sentenceData.pageArrayNum){
				curPageNo = sentenceData.pageArrayNum - 1;
			}

			
			// Stores the new page's starting character index so the position survives relayout and
			// is saved in onDestroy.
			curStrCnt = sentenceData.getPageStrCnt(curPageNo);
			
			drawAllPage();
			
			if(bToolbarDisp == true){
				bToolbarDisp = false;
				setToolbarDisp(bToolbarDisp);
			}
		}
	};
	
	/**
	 * Duration in milliseconds of the contents and bookmark lists' slide-up animation.
	 */
	static final private int	BOOKMARK_LIST_DISP_DURT = 300;
	private void setSliderPageNo(){
		int page_num;
		
		if(seekBar != null){
			page_num = sentenceData.pageArrayNum;
			// The maximum is the page count plus 2%, so 100 pages give 102 and 30 pages give 30;
			// SeekBarListener clamps the extra range back.
			seekBar.setMax(page_num + page_num / 50);
			// In mode 0 the slider runs reversed: progress counts down from the page count as
			// pages advance. Progress is set as SeekBarListener reads it (a 1-based page), so
			// touching the thumb without moving it keeps the page.
			if(tateyokoMode == 0){
				seekBar.setProgress(page_num - curPageNo - 1);
			}else{
				seekBar.setProgress(curPageNo + 1);
			}
		}
	}
	
	/**
	 * Showing plays the menu bar's slide-down animation and reveals the slider; hiding removes
	 * both with no animation.
	 */
	void setToolbarDisp(boolean bDisp)
	{
		if(bDisp == true){
			menuButtonLayout.setVisibility(View.VISIBLE);
			menuButtonLayout.startAnimation(menuTranslateAnim);
			seekBarLayout.setVisibility(View.VISIBLE);
		}else{
			menuButtonLayout.setVisibility(View.GONE);
			seekBarLayout.setVisibility(View.GONE);
		}
	}

	/*********************************************
	 * setPageScroll
	 * 		ページスクロール処理
	 * 引数：
	 *  pageDir		0:次ページ、1:前ページ
	 *********************************************/
	private void setPageScroll(int pageDir)
	{
		// While a slide is running the call does nothing; the lock is cleared only by proc.
		if(bPageScroll == false){
			System.gc();
		
			// In mode 0 the next page comes in from the left and the current one leaves to the
			// right; mode 1 below is the mirror image.
			if(tateyokoMode == 0){
				TranslateAnimation a;
				int savePageNo = curPageNo;
			
				if(pageDir == 0){
					curPageNo++;
					if(curPageNo >= sentenceData.pageArrayNum){
						curPageNo = sentenceData.pageArrayNum - 1;
					}
					
					// At the last page the clamp leaves curPageNo unchanged, so no animation
					// starts and the lock stays off.
					if(savePageNo != curPageNo){
						bPageScroll = true;
					
						// The hidden layout gets the new page before it slides in, so the sliding
						// content is already final.
						denbonView.setPageNo(pageIDTbl[0], curPageNo);
						denbonView.drawPage(pageIDTbl[0]);

						denbonView.pageView[pageIDTbl[0]].setAnimationFlag();
						denbonView.pageView[pageIDTbl[0]].invalidate();
				
						// i = 0 moves the hidden layout from -scrWidth to 0 and i = 1 moves the
						// visible one from 0 to scrWidth; fill-after keeps each where it ends.
						for(int i = 0; i < 2; i++){
							int id = pageIDTbl[i];
							a = new TranslateAnimation(
											scrWidth * (i - 1),			// fromX 
											scrWidth * i,				// toX
											0.0f,						// fromY
											0.0f						// toY 
										);
							a.setDuration(500L);
							a.setFillAfter(true);
							scrollLayout[id].startAnimation(a);
							// Each page view is the listener of its own animation; proc later
							// reads denbonView.getPageAnimationCnt() to release the lock.
							a.setAnimationListener(denbonView.pageView[id]);
						}
					
						// After the swap pageIDTbl[1] names the layout now on screen, which link
						// hit tests and the next turn depend on.
						int tmp_id = pageIDTbl[1];
						pageIDTbl[1] = pageIDTbl[0];
						pageIDTbl[0] = tmp_id;
					}
				}else{
					curPageNo--;
					if(curPageNo < 0){
						curPageNo = 0;
					}
				
					if(savePageNo != curPageNo){
						bPageScroll = true;
					
						denbonView.setPageNo(pageIDTbl[0], curPageNo);
						denbonView.drawPage(pageIDTbl[0]);

						denbonView.pageView[pageIDTbl[0]].setAnimationFlag();
						denbonView.pageView[pageIDTbl[0]].invalidate();
					
						// Backward in mode 0: the visible layout (pageIDTbl[1]) goes from 0 to
						// -scrWidth while the hidden one comes from scrWidth to 0.
						for(int i = 0; i < 2; i++){
							int id = pageIDTbl[1 - i];
							a = new TranslateAnimation(
											scrWidth * i,				// fromX 
											scrWidth * (i - 1),			// toX
											0.0f,						// fromY
											0.0f						// toY 
										);
							a.setDuration(500L);
							a.setFillAfter(true);
							scrollLayout[id].startAnimation(a);
							a.setAnimationListener(denbonView.pageView[id]);
						}
					
						int tmp_id = pageIDTbl[0];
						pageIDTbl[0] = pageIDTbl[1];
						pageIDTbl[1] = tmp_id;
					}
				}
			}else{
				TranslateAnimation a;
				int savePageNo = curPageNo;
			
				if(pageDir == 0){
					curPageNo++;
					if(curPageNo >= sentenceData.pageArrayNum){
						curPageNo = sentenceData.pageArrayNum - 1;
					}
					
					if(savePageNo != curPageNo){
						bPageScroll = true;
					
						denbonView.setPageNo(pageIDTbl[0], curPageNo);
						denbonView.drawPage(pageIDTbl[0]);

						denbonView.pageView[pageIDTbl[0]].setAnimationFlag();
						denbonView.pageView[pageIDTbl[0]].invalidate();
				
						for(int i = 0; i < 2; i++){
							int id = pageIDTbl[1 - i];
							a = new TranslateAnimation(
											scrWidth * i,				// fromX 
											scrWidth * (i - 1),			// toX
											0.0f,						// fromY
											0.0f						// toY 
										);
							a.setDuration(500L);
							a.setFillAfter(true);
							scrollLayout[id].startAnimation(a);
							a.setAnimationListener(denbonView.pageView[id]);
						}
					
						int tmp_id = pageIDTbl[0];
						pageIDTbl[0] = pageIDTbl[1];
						pageIDTbl[1] = tmp_id;
					}
				}else{
					curPageNo--;
					if(curPageNo < 0){
						curPageNo = 0;
					}
				
					if(savePageNo != curPageNo){
						bPageScroll = true;
					
						denbonView.setPageNo(pageIDTbl[0], curPageNo);
						denbonView.drawPage(pageIDTbl[0]);

						denbonView.pageView[pageIDTbl[0]].setAnimationFlag();
						denbonView.pageView[pageIDTbl[0]].invalidate();
					
						for(int i = 0; i < 2; i++){
							int id = pageIDTbl[i];
							a = new TranslateAnimation(
											scrWidth * (i - 1),			// fromX 
											scrWidth * i,				// toX
											0.0f,						// fromY
											0.0f						// toY 
										);
							a.setDuration(500L);
							a.setFillAfter(true);
							scrollLayout[id].startAnimation(a);
							a.setAnimationListener(denbonView.pageView[id]);
						}
					
						int tmp_id = pageIDTbl[1];
						pageIDTbl[1] = pageIDTbl[0];
						pageIDTbl[0] = tmp_id;
					}
				}
			}
		}
	}

	/*********************************************
	 * onTouchEvent
	 * 		ポイントイベント受信処理
	 *********************************************/
	@Override
	public boolean onTouchEvent(MotionEvent	event)
	{
		// Gestures reach here only for touches that no child view consumed; every decision is made
		// in simpleOnGestureListener.
		return  gestureDetector.onTouchEvent(event);
	}
	
	/***********************************************************************************
	 * SimpleOnGestureListener
	 * 		タップイベント、フリックイベント監視Listener
	 *  	onFLingイベントで前ページ、次ページを動作させる。
	 * 	 	タップイベントでのリンク処理、タップ位置判定でのツールバー表示指示処理 
	 ***********************************************************************************/
	private	final GestureDetector.SimpleOnGestureListener	simpleOnGestureListener =
		new GestureDetector.SimpleOnGestureListener()
		{
		    public boolean onFling(	MotionEvent event1, 
		    							MotionEvent event2, 
										float velocityX, 
										float velocityY						)
			{
				// A positive velocityX (finger moving right) turns forward in mode 0 and backward
				// in mode 1.
				if(tateyokoMode == 0){
			    	if(velocityX > 0.0f){
			    		setPageScroll(0);
			    	}else{
				    	setPageScroll(1);
			    	}
				}else{
			    	if(velocityX > 0.0f){
			    		setPageScroll(1);
			    	}else{
				    	setPageScroll(0);
			    	}
				}
				if(bToolbarDisp == true){
					bToolbarDisp = false;
					setToolbarDisp(bToolbarDisp);
				}

				// Runs even when no page turned (at either end or while locked), so curStrCnt
				// always matches the current page's start.
				curStrCnt = sentenceData.getPageStrCnt(curPageNo);
				setSliderPageNo();
				
				return super.onFling(event1, event2, velocityX, velocityY);
			}

			public boolean onSingleTapUp(MotionEvent e)
			{
				boolean res;

				res = super.onSingleTapUp(e);
			
				return res;
			}

			public boolean onSingleTapConfirmed(MotionEvent	e)
			{
				boolean		res;

		    	// A tap that already closed the zoom image is swallowed here once.
		    	if(bScrollImageClick == true){
					bScrollImageClick = false;
				}else{
					int link_id, str_idx;
					int curPageID = pageIDTbl[1];
					
					// Link hit test runs against the visible layout, pageIDTbl[1], at the tap's
					// screen coordinates.
					link_id = denbonView.checkLinkButton(curPageID, (int)e.getX(), (int)e.getY());

					if(link_id >= 0){
						// Bit 0x40000000 marks a web link and the low 30 bits index linkSrcStrTbl;
						// 0x40000003, for example, gives entry 3.
						if((link_id & 0x40000000) != 0){
							//Web	リンク指定時の処理
							int id = link_id & 0x3fffffff;
							webAddrStr = (String)sentenceData.linkSrcStrTbl.get(id);
							webtoAlertDialog.setTitle("下記 WEB を開きますか？");
							webtoAlertDialog.setMessage(webAddrStr);
							webtoAlertDialog.show();
						}else{
							//ページ内リンク位置へ移動処理
							str_idx = sentenceData.getLinkStrIndex(link_id);
						
							if(str_idx >= 0){
								curStrCnt =  str_idx;
								curPageNo = sentenceData.cnvStrCntToPageNo(curStrCnt);
								setSliderPageNo();
								drawAllPage();
							}
						}
					}else{
						//ヒットリンク以外の場合のツールバーの表示／非表示処理
						if(e.getY() < (scrHeight * 0.5f)){
							if(bToolbarDisp == true){
								bToolbarDisp = false;
							}else{
								if(	(	bookmarkLayout.isShown() == false) && 
									(	contentsLayout.isShown() == false)	){
									bToolbarDisp = true;
								}
							}
							setToolbarDisp(bToolbarDisp);
						}else{
							//Ｔｏｏｌｂａｒ表示指定位置より下をタップ時は
							// 	次ページへ進める
							if(bPageScroll == false){
								setPageScroll(0);

								curStrCnt = sentenceData.getPageStrCnt(curPageNo);
								setSliderPageNo();
								
								if(bToolbarDisp == true){
									bToolbarDisp = false;
									setToolbarDisp(bToolbarDisp);
								}
							}
						}
					}
				}
				res = super.onSingleTapConfirmed(e);
				
				return res;
			}
			
			public boolean onDoubleTap(	MotionEvent e						)
			{
				// The first double tap opens the zoom view and the next closes it; only pages with
				// img_fname open anything.
				if(bScrollViewDisp == false){
					PageData pageData = (PageData)sentenceData.pageArray.get(curPageNo);
					
					if(pageData.img_fname != null){
						Bitmap	disp_bmp, save_bmp;
						Canvas	c_save;
						Paint	paint;
						String  pathStr;
						float	rate_x, rate_y;
						float	img_x, img_y, img_w, img_h, draw_x, draw_y, draw_w, draw_h;
						RectF	a_rect;
						
						// Canvas twice the screen size in each direction, so the zoomed image can
						// be panned.
						disp_bmp = Bitmap.createBitmap(	scrWidth * 2, 
														scrHeight * 2, 
														Bitmap.Config.RGB_565);

						// Page images are read from the app's private files directory. A file
						// that is missing or doesn't decode opens nothing.
						pathStr = 	"/data/data/" + 
											packageName + 
											"/files/" + 
											pageData.img_fname;
						save_bmp = BitmapFactory.decodeFile(pathStr);
						if(save_bmp == null){
							return false;
						}
	
						img_w = save_bmp.getWidth();
						img_h = save_bmp.getHeight();
						img_x = img_y = 0.0f;
			
						rate_x = (float)(disp_bmp.getWidth()) /  img_w;
						rate_y = (float)(disp_bmp.getHeight()) /  img_h;
						// The smaller ratio scales both axes so the image fits without distortion;
						// on a 480x800 screen (960x1600 canvas) a 600x400 image gets ratio 1.6, is
						// drawn 960x640 and sits at y = 480 with white bands above and below.
						if(rate_x < rate_y) {
						    rate_y = rate_x;
						} else {
	    					rate_x = rate_y;
						}
				
						draw_w = img_w * rate_x;
						draw_h = img_h * rate_y;
						draw_x = (disp_bmp.getWidth() - draw_w) * 0.5f;
						draw_y = (disp_bmp.getHeight() - draw_h) * 0.5f;

						Rect	rect =  
							new Rect((int)img_x, (int)img_y, (int)img_w, (int)img_h);

						c_save = new Canvas(disp_bmp);
						paint = new Paint();
						paint.setAntiAlias(true);
						c_save.drawColor(Color.WHITE);

						a_rect = new RectF();
						a_rect.left = draw_x;
						a_rect.top = draw_y;
						a_rect.right = draw_x + draw_w;
						a_rect.bottom = draw_y + draw_h;
				
						c_save.drawBitmap(save_bmp, rect, a_rect, paint);

						scrollImage.setImageBitmap(disp_bmp);
						scrollImage.invalidate();
						
						scrollViewH.setVisibility(View.VISIBLE);

						bScrollViewDisp = true;

						// Scrolling by a quarter of the canvas centres a screen-sized viewport on
						// it.
						scrollViewV.scrollTo(disp_bmp.getWidth() / 4, disp_bmp.getHeight() / 4);
						scrollViewH.scrollTo(disp_bmp.getWidth() / 4, disp_bmp.getHeight() / 4);
					}
				}else{
					// Dropping the bitmap from the ImageView when closing lets the large canvas be
					// freed.
					scrollViewH.setVisibility(View.GONE);

					bScrollViewDisp = false;

					scrollImage.setImageBitmap(null);
				}

				return false;				
			}
		};

	/**
	 * Reads the bookmark file into the two parallel arrays: an int count, then for each entry an
	 * int character index, an int byte length and that many bytes, each int taking 4 bytes.
	 */
	private void loadBookmarkListItem()
	{
		int			fsize = 0;
		byte[]		buf = null;
		
		try {
			FileInputStream fis;
			
			fis = openFileInput(BOOKMARK_LIST_FNAME);
			try {
				// available() is taken as the whole file size and read in one call; a missing file
				// prints a trace and leaves fsize at 0.
				fsize = fis.available();
				buf = new byte[fsize];
				fis.read(buf);
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Cleared even when reading failed, so a missing file gives an empty bookmark list.
		bookmarkIndexArray.clear();
		bookmarkStringArray.clear();
		
		if(fsize > 0){
			int		ofs = 0;
			int		item_num;

			item_num = SentenceData.get_buf_integer(buf, ofs);
			ofs += 4;

			int		i;
			int		idx;
			int		len;
			for(i = 0; i < item_num; i++){
				idx = SentenceData.get_buf_integer(buf, ofs);
				ofs += 4;
				
				bookmarkIndexArray.add(idx);
				
				len = SentenceData.get_buf_integer(buf, ofs);
				ofs += 4;
				
				byte[] str = new byte[len];
				
				SentenceData.get_buf_bytes(buf, ofs, str, len);
				ofs += len;
				
				// Decoded with the platform default charset, the same one getBytes() uses in
				// saveBookmarkListItem.
				bookmarkStringArray.add(new String(str, 0, len));
			}
		}
		
		buf = null;
	}
	
	// ブックマークアイテムをブックマークリストの内容で更新する
	private void updateBookmarkListItem()
	{
		// Rebuilds every row from the parallel arrays, recomputing page numbers from the stored
		// character indexes so they follow the current layout.
		bookmarkAdapter.clear();
		
		int		item_num = bookmarkIndexArray.size();
		int		i, pos;
		for(i = 0; i < item_num; i++){
			int idx = bookmarkIndexArray.get(i);
			int page_no = sentenceData.cnvStrCntToPageNo(idx);
			String src = bookmarkStringArray.get(i);
			String	index_str, date_str;
			
			// Text before the first newline becomes the title after "P.n " (page_no 4 shows
			// "P.5"), and text after it becomes the second line; with no newline the second line
			// is empty.
			pos = src.indexOf('\n');
			if(pos < 0){
				index_str = "P." + (page_no+1) + " " + src;
				date_str = "";
			}else{
				String tmp = src.substring(0, pos);
				index_str = "P." + (page_no+1) + " " + tmp;
				date_str = src.substring(pos + 1);
			}
			
			ItemBean item = new ItemBean();
			item.setText(index_str);
			item.setText1(date_str);
			bookmarkAdapter.add(item);
		}
	}

	/*********************************************
	 * drawAllPage
	 * 		全ページ描画処理
	 *********************************************/
	private void drawAllPage()
	{
		// Both layouts get curPageNo, so either can serve as the hidden page on the next turn, and
		// pageIDTbl goes back to {0, 1}.
		int	i;
		TranslateAnimation a;
		
		for(i = 0; i < 2; i++){
			pageIDTbl[i] = i;
			
			denbonView.setPageNo(i, curPageNo);
			denbonView.drawPage(i);
		}

		// Zero-length fill-after animations put both layouts at offset 0, replacing any offsets
		// left by earlier slides.
		for(i = 0; i < 2; i++){
			a = new TranslateAnimation(
				0.0f,			// fromX 
				0.0f,			// toX
				0.0f,			// fromY
				0.0f			// toY 
			);
			a.setDuration(0L);
			a.setFillAfter(true);
			scrollLayout[i].startAnimation(a);
		}
	}
	
	/**
	 * 0 hides each row's Delete button and 1 shows it; the bookmark menu's second button toggles
	 * it.
	 */
	private int bookmarkEditMode = 0;
	class BookmarkMenuClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			Button btn;
		
			btn = (Button)v;

			if(btn == bookmark_menu_button1){
				bookmarkLayout.setVisibility(View.GONE);
			}else if(btn == bookmark_menu_button2){
				if(bookmarkEditMode == 0){
					bookmark_menu_button2.setText("Done");
					bookmarkEditMode = 1;
				}else{
					bookmark_menu_button2.setText("Delete");
					bookmarkEditMode = 0;
				}
				// Rebuilding the adapter makes getView run again, so every row picks up the new
				// delete-button visibility.
				updateBookmarkListItem();
			}
		}
		
	};
	
	/**
	 * Bookmark rows from list_del_btn: tapping a row jumps to the bookmark, and the row's Delete
	 * button removes it.
	 */
	class ListAdapter extends ArrayAdapter<ItemBean> 
	{
		private LayoutInflater mInflater;
		private Button mButton;
		private TextView mTitle;
		private TextView mTitle1;

		public ListAdapter(Context context, List<ItemBean> objects) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Recycled rows are reused, so both click listeners are set again on each bind and
			// capture the current position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_del_btn, null);
			}
			
			final ItemBean item = getItem(position);
			
			if(item != null) {
				// リスト部のクリックリスナ設定
				convertView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						bookmarkLayout.setVisibility(View.GONE);
						// position indexes bookmarkIndexArray because the adapter rows are built
						// in the same order as the arrays.
						curStrCnt = bookmarkIndexArray.get(position);
						curPageNo = sentenceData.cnvStrCntToPageNo(curStrCnt);
						setSliderPageNo();
						drawAllPage();
					}
				});
				
				// リスト項目部（タイトル）
				mTitle = (TextView) convertView.findViewById(R.id.nameText);
				mTitle.setText(item.getText());

				// リスト項目部（日付）
				mTitle1 = (TextView) convertView.findViewById(R.id.nameText1);
				mTitle1.setText(item.getText1());

				if(sentenceColorMode == 0){
					mTitle.setTextColor(Color.BLACK);
					mTitle1.setTextColor(Color.BLACK);
				}else{
					mTitle.setTextColor(Color.WHITE);
					mTitle1.setTextColor(Color.WHITE);
				}
				
				// リスト項目部ボタン（Delete）
				mButton = (Button)convertView.findViewById(R.id.deleteButton);
				mButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Removes from the adapter and from both parallel arrays together so the
						// three stay the same length.
						bookmarkAdapter.remove(item);
						bookmarkIndexArray.remove(position);
						bookmarkStringArray.remove(position);
					}
				});
				
				if(bookmarkEditMode == 0){
					mButton.setVisibility(View.GONE);
				}else{
					mButton.setVisibility(View.VISIBLE);
				}
			}
			return (convertView);
		}
	};
	
	class MenuClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			ImageButton btn;
			

			// Settings are saved first so the page is laid out again only when the font or the
			// mode really changed.
			int fontKindSave = fontKind;
			int tateyokoModeSave = tateyokoMode;
			
			btn = (ImageButton)v;
			
			if(btn == menu_button1){
				bToolbarDisp = false;
				setToolbarDisp(bToolbarDisp);

				contentsLayout.setVisibility(View.VISIBLE);

				contentsLayout.startAnimation(listTranslateAnim);
			}else if(btn == menu_button2){
				tateyokoMode = (tateyokoMode + 1) & 1;
			}else if(btn == menu_button3){
				// The confirmation shows at most the first 12 characters of the page's top line;
				// the dialog's OK handler stores the full line.
				int page_no = sentenceData.cnvStrCntToPageNo(curStrCnt);
				String index_str = sentenceData.getPageTopLineString(page_no);
				int		str_len = index_str.length();
				if(str_len > 12){
					str_len = 12;
				}
				String str1 = "P." + (page_no+1) + " 「" + index_str.substring(0, str_len) + "」";
				bookmarkAlertDialog.setMessage(str1);
				bookmarkAlertDialog.show();
			}else if(btn == menu_button4){
				bToolbarDisp = false;
				setToolbarDisp(bToolbarDisp);

				bookmarkEditMode = 0;
				bookmark_menu_button2.setText("Delete");
				
				if(sentenceColorMode == 0){
					bookmarkList.setBackgroundColor(Color.WHITE);
					bookmarkList.setCacheColorHint(Color.WHITE);
				}else{
					bookmarkList.setBackgroundColor(Color.BLACK);
					bookmarkList.setCacheColorHint(Color.BLACK);
				}
				
				bookmarkLayout.setVisibility(View.VISIBLE);

				bookmarkLayout.startAnimation(listTranslateAnim);
			}else if(btn == menu_button5){
				//Fontサイズ 小
				if(fontKind > 0){
					fontKind--;
				}
			}else if(btn == menu_button6){
				//Fontサイズ 大
				if(fontKind < 4){
					fontKind++;
				}
			}else if(btn == menu_button7){
				// Finishing leads to onDestroy, which saves settings and bookmarks.
				finish();
			}
			
			if((fontKindSave != fontKind) || (tateyokoModeSave != tateyokoMode)){
				updatePage();
			}
		}
	};

	/*********************************************
	 * updateSentence
	 * 		本文レイアウト更新、目次・しおり一覧更新処理
	 *********************************************/
	private void updateSentence()
	{
		// 縦横表示モード、フォントサイズで本文を更新
		denbonView.updateSentence(tateyokoMode, fontKind);

		// Contents entries read "P.n title", n coming from the entry's character index;
		// onItemClick relies on this order matching contentsIndexTbl.
		contentsAdapter.clear();
		int contentsNum = sentenceData.contentsListArray.size();
		for(int i = 0; i < contentsNum; i++){
			int page_no = sentenceData.cnvStrCntToPageNo(sentenceData.contentsIndexTbl[i]) + 1;
			String str0 = (String)sentenceData.contentsListArray.get(i);

			String str = "P." + page_no + " " + str0;
			
			contentsAdapter.add(str);
		}

		updateBookmarkListItem();

		// 表示開始ページを本文データより取得
		curPageNo = sentenceData.cnvStrCntToPageNo(curStrCnt);
		// Relayout can change the page count; curPageNo was just derived again from curStrCnt so
		// the same text stays in view, and the slider is reset to match.
		maxPageNo = sentenceData.getPageNum();
		setSliderPageNo();		
	}
	
	/*********************************************
	 * updatePage
	 * 		ページ描画更新処理
	 *********************************************/
	private void updatePage()
	{
		// Without sentence data there is nothing to lay out, so a font or mode change is only
		// remembered.
		if(sentenceData != null){
			updateSentence();

			drawAllPage();
		}
	}

	/**
	 * First pass sizes the buffer exactly, second pass fills it in the layout loadBookmarkListItem
	 * reads.
	 */
	private void saveBookmarkListItem()
	{
		int		buf_len = 0;
		buf_len += 4;
		
		int item_num = bookmarkIndexArray.size();

		int		i;
		for(i = 0; i < item_num; i++){
			String str = bookmarkStringArray.get(i);
			buf_len += 4;
			buf_len += 4;
			// Byte length, not character count, because multi-byte text takes more than one byte
			// per character.
			buf_len += str.getBytes().length;
		}
		
		byte[]	buf = new byte[buf_len];

		int		ofs = 0, len;
		SentenceData.set_buf_integer(buf, ofs, item_num);
		ofs += 4;

		int idx;
		for(i = 0; i < item_num; i++){
			idx = bookmarkIndexArray.get(i);
			SentenceData.set_buf_integer(buf, ofs, idx);
			ofs += 4;

			String str = bookmarkStringArray.get(i);
			len = str.getBytes().length;
			SentenceData.set_buf_integer(buf, ofs, len);
			ofs += 4;
			SentenceData.set_buf_bytes(buf, ofs, str.getBytes(), len);
			ofs += len;
		}

		try {
			FileOutputStream fos;
			// MODE_PRIVATE replaces the previous file; a write failure only prints a trace, and
			// the bookmarks are not saved.
			fos = openFileOutput(BOOKMARK_LIST_FNAME, MODE_PRIVATE);

			try {
				fos.write(buf);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		buf = null;
	}

	/*********************************************
	 * onStart
	 * 		Start毎に呼び出される処理
	 *********************************************/
	@Override
	public void onStart()
	{
		// Runs after onCreate and on every return to this activity, laying out the text and
		// redrawing both page layouts.
		super.onStart();
		
		updateSentence();
		
		drawAllPage();
	}
	
	/*********************************************
	 * onCreate
	 * 		アクティビティ生成・オブジェクト生成処理
	 *********************************************/
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		AdapterView.OnItemClickListener contentsClickListener;
		
		// message Alert
		AlertDialog.Builder alertDialogBuilder;

		// タイトルバー、ステータスバー非表示処理
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature request has to come before setContentView, which is called near the
		// end of this method.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 表示領域の寸法取得
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Screen size drives the page canvas size, slide distances, the zoom canvas and the
		// toolbar icon size.
		scrWidth = disp.getWidth();
		scrHeight = disp.getHeight();

		// プリファレンス名設定
		AppData appData = (AppData)getApplication();
		String	dbz_name = appData.getDBZName();
		PREF_NAME = null;
		PREF_NAME = "Pref" + dbz_name;
		BOOKMARK_LIST_FNAME = null;
		BOOKMARK_LIST_FNAME = dbz_name + ".bml";
		
		//	内部記憶HDDよりプリファレンス設定値ロード
		SharedPreferences	pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		
		// 縦横表示モード取得
		tateyokoMode = pref.getInt(KEY_TATEYOKO_MODE, defaultTateyokoMode);

		// フォントサイズ取得
		fontKind = pref.getInt(KEY_FONT_KIND, defaultFontKind);
		
		//　本文文字列管理テーブル取得
		curStrCnt = pref.getInt(KEY_STR_INDEX, 0);

		// 本文DBへのポインタ取得
		sentenceData = appData.getSentenceData();

		//　画面タッチジェスチャ生成
		gestureDetector = new GestureDetector(this, simpleOnGestureListener);
		
		packageName = getPackageName();

		//　本文View生成
		denbonView = new DenBonView(
							this, 
							packageName, 
							sentenceData, 
							scrWidth, 
							scrHeight,
							sentenceColorMode, 
							bSampleMode
						);
		
		//　全体を重ねるFrameLayout生成
		FrameLayout		frameLayout = new FrameLayout(this);
		
		// Menu Button Layout	生成
		menuButtonLayout = new LinearLayout(this);
		menuButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		menuButtonLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		// Slider Bar Layout	生成
		seekBarLayout = new LinearLayout(this);
		seekBarLayout.setOrientation(LinearLayout.VERTICAL);
		seekBarLayout.setVerticalGravity(Gravity.BOTTOM);
		seekBarLayout.setPadding(0, 0, 0, 4);
		
		// Contents List Layout Viewの生成
		contentsLayout = new LinearLayout(this);
		contentsLayout.setOrientation(LinearLayout.VERTICAL);
		
		// Bookmark List Layout Viewの生成
		bookmarkLayout = new LinearLayout(this);
		bookmarkLayout.setOrientation(LinearLayout.VERTICAL);
		

		// Toolbar touch listener
		MenuClickListener	toolListener = new MenuClickListener();

		// 目次ボタン
		menu_button1 = new ImageButton(this);
		menu_button1.setImageResource(R.drawable.icon_index);
		menu_button1.setOnClickListener(toolListener);

		// 縦横切替ボタン
		menu_button2 = new ImageButton(this);
		menu_button2.setImageResource(R.drawable.icon_circle_arrow_left);
		menu_button2.setOnClickListener(toolListener);
		
		// しおり追加ボタン
		menu_button3 = new ImageButton(this);
		menu_button3.setImageResource(R.drawable.icon_bookmark_add);
		menu_button3.setOnClickListener(toolListener);
		
		// しおり一覧ボタン
		menu_button4 = new ImageButton(this);
		menu_button4.setImageResource(R.drawable.icon_bookmark);
		menu_button4.setOnClickListener(toolListener);
		
		// 小文字ボタン
		menu_button5 = new ImageButton(this);
		menu_button5.setImageResource(R.drawable.icon_font_capital);
		menu_button5.setOnClickListener(toolListener);
		
		// 大文字ボタン
		menu_button6 = new ImageButton(this);
		menu_button6.setImageResource(R.drawable.icon_font_regular);
		menu_button6.setOnClickListener(toolListener);

		// Homeボタン
		menu_button7 = new ImageButton(this);
		menu_button7.setImageResource(R.drawable.icon_home);
		menu_button7.setOnClickListener(toolListener);

		//Menu用ボタンサイズ計算処理
		//	画面短辺が480以上なら短辺の1/8、それ未満は40とする
		int scr_min_size = scrWidth;
		// The icon size is worked from the shorter side: 480x800 gives 480 / 8 = 60, and 320x480
		// gives 40.
		if(scr_min_size > scrHeight){
			scr_min_size = scrHeight;
		}
		int menu_icon_size;
		if(scr_min_size >= 480){
			menu_icon_size = scr_min_size / 8;
		}else{
			menu_icon_size = 40;
		}
		
		// 作成したAccessoryButtonをAccessoryButtonLayoutに貼り付け
		// 本体にTOCボタンを追加
		menuButtonLayout.addView(
							menu_button1, 
							new LinearLayout.LayoutParams(
									menu_icon_size,
									menu_icon_size
							)
						);

		// 本体に縦横切替ボタンを追加
		menuButtonLayout.addView(
							menu_button2, 
							new LinearLayout.LayoutParams(
									menu_icon_size,
									menu_icon_size
									)
								);

		// 本体にしおりボタンを追加
		menuButtonLayout.addView(
							menu_button3, 
							new LinearLayout.LayoutParams(
									menu_icon_size,
									menu_icon_size
									)
								);

		// 本体にしおり一覧ボタンを追加
		menuButtonLayout.addView(
							menu_button4, 
							new LinearLayout.LayoutParams(
									menu_icon_size,
									menu_icon_size
									)
								);
	
		// 本体に小文字ボタンを追加
		menuButtonLayout.addView(
							menu_button5, 
							new LinearLayout.LayoutParams(
									menu_icon_size,
									menu_icon_size
									)
								);
	
		// 本体に大文字ボタンを追加
		menuButtonLayout.addView(
							menu_button6, 
							new LinearLayout.LayoutParams(
									menu_icon_size,
									menu_icon_size
									)
								);

		// 本体にHomeボタンを追加
		menuButtonLayout.addView(
			menu_button7, 
			new LinearLayout.LayoutParams(
					menu_icon_size,
					menu_icon_size
					)
				);
		
		// Canvas描画用ViewLayoutを生成、設定
		//　　改ページＡｎｉｍｔｉｏｎできる様にする為２枚生成
		scrollLayout = new LinearLayout[2];
		int canvasWidth = scrWidth;
		int canvasHeight = scrHeight;
	
		//Viewの背景色のセット
		for(int i = 0; i < 2; i++){
			scrollLayout[i] = new LinearLayout(this);

			if (sentenceColorMode == 0){
				scrollLayout[i].setBackgroundColor(Color.WHITE);
			}else{
				scrollLayout[i].setBackgroundColor(Color.BLACK);
			}

			scrollLayout[i].setOrientation(LinearLayout.HORIZONTAL);
			//　Layoutに追加
			frameLayout.addView(scrollLayout[i]);
		
			//　Viewに追加
			scrollLayout[i].addView(
								denbonView.pageView[i], 
								new LinearLayout.LayoutParams(
										canvasWidth, 
										canvasHeight
									)
							);
			
			// Layout 0 starts at -scrWidth (hidden) and layout 1 at 0 (shown), matching
			// pageIDTbl's starting {0, 1}.
			TranslateAnimation a = new TranslateAnimation(
						scrWidth * (i-1), 			// fromX 
						scrWidth * (i-1),			// toX
						0.0f,						// fromY
						0.0f						// toY 
					);
			a.setDuration(0L);
			a.setFillAfter(true);
			scrollLayout[i].startAnimation(a);
		}

		// Children added later draw on top: page layouts, then the menu bar, slider, page label,
		// contents list, bookmark list and zoom view.
		menuButtonLayout.setBackgroundResource(R.drawable.view_menu_base);
		// Layoutに追加
		frameLayout.addView(
							menuButtonLayout, 
							new LinearLayout.LayoutParams(
									FILL_PARENT, 
									WRAP_CONTENT
								)
						);

		// Seek Bar 生成
		seekBar = new SeekBar(this);
		// Temporary range; setSliderPageNo sets the real maximum and position here and in
		// updateSentence.
		seekBar.setMax(100);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
		seekBarLayout.addView(
				seekBar,
				new LinearLayout.LayoutParams(
						FILL_PARENT,
						WRAP_CONTENT
						)
		);

		frameLayout.addView(
				seekBarLayout, 
				new LinearLayout.LayoutParams(
						FILL_PARENT,
						FILL_PARENT
						)
		);

		// シーク中のページ番号表示用 Text View 設定
		seekPageText = new TextView(this);
		// Starting text only; onProgressChanged writes the real label before the page label is
		// shown.
		seekPageText.setText(" 1 / 100 ");
		seekPageText.setTextSize(20.0f);
		seekPageText.setBackgroundColor(Color.argb(200, 0, 0, 0));
		seekPageText.setTextColor(Color.argb(255, 255, 255, 255));

		seekPageLayout = new LinearLayout(this);
		seekPageLayout.setOrientation(LinearLayout.VERTICAL);
		seekPageLayout.setVerticalGravity(Gravity.CENTER_VERTICAL);
		seekPageLayout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		seekPageLayout.addView(
				seekPageText,
				new LinearLayout.LayoutParams(
						WRAP_CONTENT,
						WRAP_CONTENT
						)
		);

		frameLayout.addView(
				seekPageLayout,
				new LinearLayout.LayoutParams(
						FILL_PARENT,
						FILL_PARENT
						)
		);
		// The page label appears only while the slider thumb is held.
		seekPageLayout.setVisibility(View.GONE);
		
		// The block only scopes its locals.
		{
			/*****************************
			 * コンテンツ目次一覧 List表示
			 *****************************/
			System.gc();
			
			LinearLayout	menuBarLayout = new LinearLayout(this);
			menuBarLayout.setOrientation(LinearLayout.VERTICAL);
			menuBarLayout.setVerticalGravity(Gravity.TOP);

			LinearLayout	buttonLayout = new LinearLayout(this);
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setGravity(Gravity.LEFT);
			
			buttonLayout.setBackgroundResource(R.drawable.view_menu_base);
			
			// This local Button hides the toolbar field of the same name, so MenuClickListener
			// never sees it.
			Button	menu_button1 = new Button(this);
			menu_button1.setText("Back");
			menu_button1.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						contentsLayout.setVisibility(View.GONE);
					}
				}
			);
			
			buttonLayout.addView(
					menu_button1,
					new LinearLayout.LayoutParams(
							WRAP_CONTENT,
							WRAP_CONTENT
							)
			);
			
			menuBarLayout.addView(
					buttonLayout, 
					new LinearLayout.LayoutParams(
							FILL_PARENT,
							WRAP_CONTENT
							)
			);
			
			contentsLayout.addView(
					menuBarLayout,
					new LinearLayout.LayoutParams(
							FILL_PARENT,
							WRAP_CONTENT
							)
			);

			// 本文目次List表示Layout設定
			ListView	contentsList = new ListView(this);
			int	res_id;
			if(sentenceColorMode == 0){
				contentsList.setBackgroundColor(Color.WHITE);
				contentsList.setCacheColorHint(Color.WHITE);
				res_id = R.layout.list_item_1;
			}else{
				contentsList.setBackgroundColor(Color.BLACK);
				contentsList.setCacheColorHint(Color.BLACK);
				res_id = R.layout.list_item_1b;
			}
			contentsAdapter = null;
			// Filled in updateSentence; the row layout follows sentenceColorMode.
			contentsAdapter = new ArrayAdapter<String>(this, res_id);
			contentsList.setAdapter(contentsAdapter);
			
			contentsClickListener = new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					contentsLayout.setVisibility(View.GONE);
					
					if(sentenceData != null){
						// position indexes contentsIndexTbl because the adapter was filled in that
						// order.
						curStrCnt = sentenceData.contentsIndexTbl[position];
						curPageNo = sentenceData.cnvStrCntToPageNo(curStrCnt);
						setSliderPageNo();
						drawAllPage();
					}
				}
			};
			
			contentsList.setOnItemClickListener(contentsClickListener);
			contentsLayout.addView(
						contentsList,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT
								)
						);
			frameLayout.addView(
						contentsLayout,
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT,
								LinearLayout.LayoutParams.FILL_PARENT
								)
						);
				
			//目次リストは初期非表示
			contentsLayout.setVisibility(View.GONE);
		}

		{
			/*****************************
			 * ブックマーク一覧 List表示
			 *****************************/
			System.gc();
			
			// Created before loadBookmarkListItem and the dialogs, which all write into them.
			bookmarkIndexArray = null;
			bookmarkIndexArray = new ArrayList<Integer>();

			bookmarkStringArray = null;
			bookmarkStringArray = new ArrayList<String>();
			
			LinearLayout	menuBarLayout = new LinearLayout(this);
			menuBarLayout.setOrientation(LinearLayout.VERTICAL);
			menuBarLayout.setVerticalGravity(Gravity.TOP);

			RelativeLayout	buttonLayout = new RelativeLayout(this);
			buttonLayout.setBackgroundResource(R.drawable.view_menu_base);

			BookmarkMenuClickListener	listener = new BookmarkMenuClickListener();

			bookmark_menu_button1 = new Button(this);
			bookmark_menu_button1.setText("Back");
			bookmark_menu_button1.setOnClickListener(listener);
			
			bookmark_menu_button2 = new Button(this);
			bookmark_menu_button2.setText("Delete");
			bookmark_menu_button2.setOnClickListener(listener);

			RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
												RelativeLayout.LayoutParams.WRAP_CONTENT,
												RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			
			buttonLayout.addView(
					bookmark_menu_button1,
					rlp1
			);
			
			RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			
			buttonLayout.addView(
					bookmark_menu_button2,
					rlp2
			);
			
			menuBarLayout.addView(
					buttonLayout, 
					new LinearLayout.LayoutParams(
							FILL_PARENT,
							WRAP_CONTENT
							)
			);
			
			bookmarkLayout.addView(
					menuBarLayout,
					new LinearLayout.LayoutParams(
							FILL_PARENT,
							WRAP_CONTENT
							)
			);

			// ブックマーク一覧List表示layout設定
			bookmarkList = new ListView(this);
			if(sentenceColorMode == 0){
				bookmarkList.setBackgroundColor(Color.WHITE);
				bookmarkList.setCacheColorHint(Color.WHITE);
			}else{
				bookmarkList.setBackgroundColor(Color.BLACK);
				bookmarkList.setCacheColorHint(Color.BLACK);
			}
			bookmarkListArray = null;
			bookmarkListArray = new ArrayList<ItemBean>();
			bookmarkAdapter = null;
			// Rows are filled by updateBookmarkListItem, which onStart reaches through
			// updateSentence.
			bookmarkAdapter = new ListAdapter(getApplicationContext(), bookmarkListArray);
			
			bookmarkList.setAdapter(bookmarkAdapter);
			
			bookmarkLayout.addView(
					bookmarkList,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT
					)
			);
			
			frameLayout.addView(
					bookmarkLayout,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT
					)
			);
			
			// ブックマーク一覧表示Layout非表示
			bookmarkLayout.setVisibility(View.GONE);
		}
		
		// Needs the arrays above; the adapter shows the loaded entries only after onStart rebuilds
		// it.
		loadBookmarkListItem();
		
		// ツールバー表示非表示用アニメーション生成
		menuTranslateAnim = new TranslateAnimation(
							0.0f, 0.0f,
							-menu_icon_size,
							0.0f);
		menuTranslateAnim.setDuration(100);
		
		// ブックマーク、目次リスト用アニメーション生成
		listTranslateAnim = new TranslateAnimation(
							0.0f, 0.0f,
							scrHeight,
							0.0f);
		listTranslateAnim.setDuration(BOOKMARK_LIST_DISP_DURT);

		// 画像拡大用ＩｍａｇｅＶｉｅｗ、ＳｃｒｏｌｌｖＩＥＷ、ＳｃｒｏｌｌｈＩｖＥ
		scrollImage = new ImageView(this);
		scrollImage.setBackgroundColor(Color.WHITE);
		scrollImage.setScaleType(ImageView.ScaleType.FIT_XY);
		// Tapping the zoomed image closes it and sets the flag that keeps onSingleTapConfirmed
		// from also acting on the tap.
		scrollImage.setOnClickListener( 
			new OnClickListener() {
				public void onClick(View v) {
			    	if(bScrollViewDisp == true){
			    		scrollViewH.setVisibility(View.GONE);
			    		bScrollViewDisp = false;
			    	}
			    	bScrollImageClick = true;
				}
			}
		);

		//個別ＨＳｃｒｏｌｌＶｉｅｗ生成
		scrollViewH = new cusHorizontalScrollView(this);
		
		scrollViewH.setBackgroundColor(Color.WHITE);

		scrollViewV = new ScrollView(this);
		scrollViewV.setBackgroundColor(Color.WHITE);
		scrollViewV.addView(scrollImage,
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			)
		);
		// A horizontal scroll view holding a vertical one lets the double-size image pan in both
		// directions.
		scrollViewH.addView(scrollViewV);
		
		frameLayout.addView(scrollViewH);

		// ＨＳｃｒｏｌｌ、ＶＳｃｒｏｌｌ、ＩｍａｇｅＶｉｅｗをｈｉｄｅに
		scrollViewH.setVisibility(View.GONE);
		bScrollViewDisp = false;
		System.gc();
		
		// しおり設定アラートビルダ生成
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Add Bookmark Here ?");
		alertDialogBuilder.setMessage("");
		alertDialogBuilder.setPositiveButton(
			    "OK",
			    new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	java.util.Calendar		cTime;
	                	
	                	cTime = java.util.Calendar.getInstance();
	                	
	        			int year = cTime.get(java.util.Calendar.YEAR);
	        			// Calendar.MONTH counts from zero, hence the +1.
	        			int month = cTime.get(java.util.Calendar.MONTH) + 1;
	        			int day = cTime.get(java.util.Calendar.DAY_OF_MONTH);
	        		
	    				int page_no = sentenceData.cnvStrCntToPageNo(curStrCnt);
	    				String index_str = sentenceData.getPageTopLineString(page_no);
	    				String date_str = year + "." + month + "." + day;
	    				// Stored form is the top line, a newline and the date, which
	    				// updateBookmarkListItem later splits; the adapter row here is built in
	    				// that same shape.
	    				String str0 = index_str + "\n" + date_str;
	    								
	    				String str = "P." + (page_no+1) + " " + index_str;
	    				
	    				ItemBean item = new ItemBean();
	    				item.setText(str);
	    				item.setText1(date_str);
	    				
	    				bookmarkAdapter.add(item);

	    				// Bookmarks the current character position, not the page, so the entry
	    				// stays right after relayout.
	    				bookmarkIndexArray.add(curStrCnt);
	    				bookmarkStringArray.add(str0);
	            	}
			    }
			);
		alertDialogBuilder.setNegativeButton(
			    "Cancel",
			    new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which)
	                {
	            	}
			    }
			);
		alertDialogBuilder.setCancelable(true);
        bookmarkAlertDialog = alertDialogBuilder.create();

		// 外部Webリンク
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("");
		alertDialogBuilder.setMessage("");
		alertDialogBuilder.setPositiveButton(
			    "OK",
			    new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	// Opens the link with ACTION_VIEW and closes this reader, whose onDestroy
	                	// then saves state.
	                	if(webAddrStr != null){
	                		Intent bi = new Intent(
                				Intent.ACTION_VIEW, 
                				Uri.parse(webAddrStr));
	                		startActivity(bi);
	                		finish();
	                	}
	            	}
			    }
			);
		alertDialogBuilder.setNegativeButton(
			    "Cancel",
			    new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which)
	                {
	            	}
			    }
			);
		alertDialogBuilder.setCancelable(true);
		webtoAlertDialog = alertDialogBuilder.create();

		System.gc();

		// When the read mode is 0 the saved position is dropped and reading starts at character 0.
		if(appData.getReadMode() == 0){
			curStrCnt = 0;
		}

		// Uses curPageNo as it stands; onStart's updateSentence derives it again from curStrCnt
		// afterward.
		setSliderPageNo();
		
		// Toolbarを表示
		bToolbarDisp = true;
		setToolbarDisp(bToolbarDisp);

		System.gc();
		
		// 本文表示Activityを構成するViewの設定
		setContentView(frameLayout);

		// Created on the UI thread, so the Runnables posted from the timer thread run there.
		handler = new Handler();
	
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post( new Runnable() {
					public void run(	) {
						proc();
					}
				});
			}
		};
		// Daemon timer: the first run comes after 100 ms and then every 100 ms, each posting proc
		// to the UI thread.
		mTimer = new Timer(true);
		mTimer.schedule(mTimerTask, 100, 100);
	}

	/******************************************
	 * proc
	 * 		ページアニメーション終了監視処理
	 ******************************************/
	private void proc()
	{
		// A run posted before onDestroy can arrive after denbonView was cleared, hence the null
		// check; a count of 0 releases the page-turn lock.
		if(denbonView != null){
			if(denbonView.getPageAnimationCnt() == 0){
				bPageScroll = false;
			}
		}
	}

	/******************************************
	 * onDestroy
	 * 		終了処理
	 ******************************************/
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		//プリファレンスに設定値を書き込み
		SharedPreferences	pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// The font, the mode and the reading position are all written in one commit, which is read
		// back by onCreate next time.
		SharedPreferences.Editor	e = pref.edit();
		e.putInt(KEY_TATEYOKO_MODE, tateyokoMode);
		e.putInt(KEY_FONT_KIND, fontKind);
		
		//　本文文字列管理テーブル書き込み
		e.putInt(KEY_STR_INDEX, curStrCnt);
		
		e.commit();

		// ブックマークリスト書込
		saveBookmarkListItem();
		
		//　リソース解放
		menuTranslateAnim = null;
		listTranslateAnim = null;
		denbonView.destroy();
		denbonView = null;

		// Cancels the timer so no further proc runs are posted to this activity.
		mTimer.cancel();
		mTimer = null;
		mTimerTask.cancel();
		mTimerTask = null;
		handler = null;
		
		System.gc();
	}
}
