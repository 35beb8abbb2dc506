/*
 * Shows a full-screen title image and loads the encrypted book in the background. onCreate stacks
 * a MySurfaceView and a transparent full-size button in a FrameLayout, shows a non-cancelable
 * spinner and starts the loadBookData thread. That thread joins the asset parts book0.dat,
 * book1.dat and so on via loadDivFile, decrypts everything after a 16-byte MD5 header with RC4,
 * and compares the digest of the result with that header. Only on a match does it put a new
 * SentenceData and read mode 1 into the shared AppData. Tapping anywhere then opens SentenceView
 * through readBook.
 */
package co.jp.fenteto.Sample_holmes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.co.fenteto.DenBon.RC4;
import jp.co.fenteto.DenBon.SentenceData;

public class Sample_holmesActivity extends Activity {

	/**
	 * Aliases for the ViewGroup layout size constants; the layouts below all use FILL_PARENT.
	 */
	private final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;

	private Button menu_button1;
	private LinearLayout menuBarLayout;
	private ProgressDialog progressDialog;
	/**
	 * Cleared at the start of each load and set only once the hash check passes; the same object
	 * is then handed to AppData.
	 */
	private SentenceData sentenceData = null;//SentenceDataクラス
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //タイトルバーとステータスバーを表示しない。
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must precede setContentView, which this method calls last.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        FrameLayout mainFrameLayout = new FrameLayout(this);
        LinearLayout baseLayout = new LinearLayout(this);
        baseLayout.setOrientation(LinearLayout.VERTICAL); 
        baseLayout.setBackgroundColor(Color.WHITE);
        baseLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // Fills the white vertical base layout; the button added below sits over it in the same
        // FrameLayout, since later children draw on top.
        MySurfaceView mySurfaceView = new MySurfaceView(this);//オリジナル画像
        baseLayout.addView(mySurfaceView);
        {
        	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                FILL_PARENT, FILL_PARENT);
        	mainFrameLayout.addView(baseLayout, layoutParams);
          }
        
        // オリジナル画像の上にボタンを配置する
        Button screenTouchButton = new Button(this); 
        screenTouchButton.setText(""); 
        // Fully transparent so the title image shows through, while the FILL_PARENT button catches
        // a tap anywhere on the screen and calls readBook.
        screenTouchButton.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));  
        screenTouchButton.setOnClickListener(new View.OnClickListener() {     
    		public void onClick(View v) {
         		readBook();
       }
       });
        {
           LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FILL_PARENT, FILL_PARENT);
           mainFrameLayout.addView(screenTouchButton, layoutParams);
        }
        
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back cannot dismiss the spinner; it stays until the loader thread calls dismiss.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Now Loading...");	
        progressDialog.show();	//ローディングダイアログ
        
        // Loading runs off the UI thread, so the layout set below can appear while the spinner is
        // shown.
        new Thread(loadBookData).start(); //変換用のファイルからのデータの読み込み
        
        setContentView(mainFrameLayout);
        
    }
    //スレッドの機能を利用して、処理を行う
    private Runnable loadBookData = new Runnable(){
		@Override
		public void run() {
			try {
				// Writes four fixed bytes to the app-private file "dummy", replacing it; an open
				// or write failure is only printed and loading goes on.
				FileOutputStream outStream = openFileOutput("dummy", MODE_PRIVATE);
				byte[] writeByte = new byte[]{0x01, 0x02, 0x03, 0x04};
				try {
					outStream.write(writeByte);
				} finally {
					outStream.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Drops any earlier SentenceData and requests a collection before the large book
			// buffer is allocated.
			sentenceData = null;
			System.gc();
			byte[] bookByteArray = loadDivFile("book"); //book0.dat以降の分割ファイルを読み込み
			// Null means no part was found or the bytes read fell short of the summed size; the
			// spinner is closed and AppData is left as it was.
			if(bookByteArray == null){
				progressDialog.dismiss();
				return;
			}
 			byte byte_key[];
 			//復号鍵
 			byte_key = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
 			RC4 rc4 = new RC4();
 			rc4.setKey(byte_key);
 			System.gc();
 			// The first 16 bytes hold the expected MD5 digest; they are copied out because the
 			// decrypt below writes plaintext over the front of the same array.
 			byte[] inCode = new byte[16];
 			for(int i = 0; i < 16; i++){
 				inCode[i] = bookByteArray[i];
 			}
 			// Decrypts in place while shifting left by 16, so ciphertext at 16..n-1 becomes
 			// plaintext at 0..n-17; a 1000-byte buffer yields 984 plaintext bytes at 0..983.
 			// Reading stays ahead of writing, so no byte is overwritten before it is read.
 			rc4.decrypt(bookByteArray, 16, bookByteArray, 0, bookByteArray.length - 16);
 			System.gc();
 			// Hashes only the plaintext range, the same 984 bytes in the example.
 			byte[] calcCode = calcHash(bookByteArray, 0, bookByteArray.length - 16);
 			boolean bCRC = true;
 			// Checks all 16 bytes; any difference clears bCRC.
 			for(int i = 0; i < 16; i++){
 				if(inCode[i] != calcCode[i])
 					bCRC = false;
 			}
 			if(bCRC){
 				AppData ad = ((AppData)getApplication());
 				System.gc();
 				// Built with 0 and the package name; the decrypted array is then handed over and
 				// the local reference dropped.
 				sentenceData = new SentenceData(0, getPackageName());
 				sentenceData.setSentenceData(bookByteArray); 
 				bookByteArray = null;
 				System.gc();
				ad.setSentenceData(sentenceData);//オリジナル画像のデータ
				ad.setReadMode(1);//オリジナル画像用
 			}
			// Reached after both a match and a mismatch, so the spinner closes whenever a buffer
			// was loaded.
			progressDialog.dismiss();
		}
	};
    /**
     * Returns the 16-byte MD5 of the whole array, or null if MD5 is unavailable, a case that is
     * only logged.
     */
    private byte[] calcHash(byte[] data) {
	    byte[] hash = null;
	    try {
    		MessageDigest digest = MessageDigest.getInstance("MD5");
    		hash = digest.digest(data);
    	}catch(NoSuchAlgorithmException e){
    		Log.d("chk", "NoSuchAlgorithmException");
    	}
	   	return hash;
    }
    /**
     * Like the overload above, but digests only len bytes starting at pos, without copying the
     * range.
     */
    private byte[] calcHash(byte[] data, int pos, int len) {
	    byte[] hash = null;
	    try {
    		MessageDigest digest = MessageDigest.getInstance("MD5");
    		digest.update(data, pos, len);
    		hash = digest.digest();
    	} catch(NoSuchAlgorithmException e){
    		Log.d("chk", "NoSuchAlgorithmException");
    	}
	   	return hash;
    }
    private void readBook(){
		// No extras are added; the loaded data reaches other activities only through AppData.
		Intent intent = new Intent(this, SentenceView.class);
    	intent.setAction(Intent.ACTION_VIEW);
    	startActivity(intent);
    }
//複数ファイルの読み込み対応
	private byte[] loadDivFile(String _filename){
		// Makes two passes over parts named _filename plus 0, 1, 2 and so on, plus .dat. The first
		// sums each part's available() size until an open fails, and the second allocates one
		// buffer and reads each part in order at its running offset. Numbering must be contiguous
		// from 0, because the first missing number ends both passes. For book0.dat of 1000 bytes
		// and book1.dat of 500, the buffer is 1500 bytes and book1 starts at offset 1000.
		byte[] retByteArray = null;
		byte[] retBuffer;
		int iDivNo = 0;
		int iAllFileSize = 0;
		for(;;){
			String filename = _filename + Integer.toString(iDivNo) + ".dat";
			try {
				InputStream in = getAssets().open(filename);
				int fileSize = in.available();
				iAllFileSize += fileSize;
				in.close();
			} catch (FileNotFoundException e) {
				break;
			} catch (IOException e) {
				break;
			}
			iDivNo++;
		}
		// A total of zero, from no part found or only empty parts, logs and returns null.
		if(iAllFileSize != 0){
			retBuffer = new byte[iAllFileSize];
			int fPos = 0;
			iDivNo = 0;
			for(;;){
				String filename = _filename + Integer.toString(iDivNo) + ".dat";
				try {
					InputStream in = getAssets().open(filename);
					int fileSize = in.available();
					int readSize;
					// read may return fewer bytes than asked for, so each part is read until it is whole
					while(fileSize > 0 && (readSize = in.read(retBuffer, fPos, fileSize)) > 0){
						fPos += readSize;
						fileSize -= readSize;
					}
					in.close();
				} catch (FileNotFoundException e) {
					break;
				} catch (IOException e) {
					break;
				}
				iDivNo++;
			}
			// The buffer is returned only when the reads filled it exactly; a short part or a read
			// failure midway gives null.
			if(iAllFileSize == fPos)
				retByteArray = retBuffer;
			retBuffer = null;
			System.gc();
		}else{
			Log.d("chk", "can't open file. " + _filename);
		}
		return retByteArray;
	}
	//オリジナル画像
	class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * Set in surfaceCreated; drawImage depends on it being set first.
		 */
		private SurfaceHolder mySurfaceHolder;
		/**
		 * Filled by onSizeChanged and used by drawImage to fit and centre the image.
		 */
		private int canvasWidth = 0;
		private int canvasHeight = 0; 
		public MySurfaceView(Context context) {
			super(context);
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
		}
		
		public void drawImage() {
			Canvas canvas = mySurfaceHolder.lockCanvas();
			Paint paint = new Paint();
			canvas.drawColor(Color.WHITE);
			paint.setAntiAlias(true);
//			ロードした画像データ(bitmap)を取得
			Bitmap bitmap = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.title);
	         // 画像のサイズを取得する
			float img_w = bitmap.getWidth();
			float img_h = bitmap.getHeight();  
			float draw_w, draw_h;
			draw_w = canvasWidth;
        	draw_h = canvasHeight;
//             ディスプレイの縦よりも図形が縦の場合は、図形が表示されている範囲の縦を表示と合わせる
//             横は、縦を合わせたことにより、図形のアスペクト比に従って決まる
			if(draw_w < draw_h){
        	if(img_w < img_h){
        		draw_w = draw_h * (img_w/img_h);
        		}else{
        			draw_h = draw_w * (img_h/img_w);
        		}
        	}else{if(img_w > img_h){
        		draw_w = draw_h * (img_w/img_h);
        		}else{
        			draw_h = draw_w * (img_h/img_w);
        		}
        	}
     		float draw_x, draw_y;
     		// Centres the scaled image: 400 wide on a 480-wide canvas gives draw_x = 40.
     		draw_x = (canvasWidth - draw_w) * 0.5f ;
     		draw_y = (canvasHeight - draw_h) * 0.5f ;
     		RectF dist = new RectF();
     		dist.left = draw_x;
     		dist.top = draw_y;
     		dist.right = draw_x + draw_w;
     		dist.bottom = draw_y + draw_h;
//     		Rectを指定し、bitmapを表示(canvas)
     		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dist, paint);
     		// Posts the frame and releases the canvas locked at the start; each lockCanvas needs
     		// this call.
     		mySurfaceHolder.unlockCanvasAndPost(canvas);
		}
		 
		/**
		 * Size or format changes do not redraw, so the image is drawn once, when the surface is
		 * created.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
		public void surfaceCreated(SurfaceHolder holder) {
			mySurfaceHolder = holder;
			drawImage();  
		}
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			canvasWidth = w;
			canvasHeight = h;
		}
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}
	class MenuClickListener implements View.OnClickListener {
		public void onClick(View v){
			Button btn = (Button)v;
			// Matches the clicked view by reference against menu_button1.
			if( btn == menu_button1 ) {
				readBook();
			}
		}
	}
	@Override
	public void onStop(){
		super.onStop();
	}
  @Override
  public void onDestroy(){
     super.onDestroy();
  }
}
