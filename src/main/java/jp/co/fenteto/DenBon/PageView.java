/*
 * Custom view that owns one RGB_565 bitmap of the given size and draws it at the origin in onDraw.
 * Callers set the animation flag with setAnimationFlag, and the AnimationListener callback
 * onAnimationEnd clears it.
 */
package jp.co.fenteto.DenBon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.animation.Animation;

/*--------------------------------------------------------------------------
 * １ページ分のビットマップを保持して描画するクラス。
 * ページをめくる時のアニメーション状態も管理する。
 *------------------------------------------------------------------------- */
public class PageView extends View implements Animation.AnimationListener{
	private Bitmap bitmap = null;
	private boolean animating = false;

	/**
	 * RGB_565 has no alpha and uses 2 bytes per pixel, so 480x800 takes 768,000 bytes.
	 */
	public PageView(Context _context, int _width, int _height) {
		super(_context);
		//ビットマップ作成
		bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.RGB_565);
	}

	//インスタンスを破棄するメソッド。
	public void destroy() {
		//ビットマップ削除
		bitmap = null;
	}

	//ビットマップを返すメソッド。
	public Bitmap getBitmap() {
		// Returns the same bitmap this view draws, not a copy.
		return bitmap;
	}

	//アニメーション中かどうかを返すメソッド。
	public boolean isAnimation() {
		return animating;
	}

	//アニメーションが終了したメソッド。
	public void onAnimationEnd(Animation animation) {
		animating = false;
	}

	//アニメーションが繰り返されたメソッド。
	public void onAnimationRepeat(Animation animation) {
	}

	//アニメーションが開始したメソッド。
	public void onAnimationStart(Animation animation) {
	}
	
	//画面を描画するメソッド
	public void onDraw(Canvas canvas) {
		//ビットマップを描画。
		canvas.drawBitmap(bitmap, 0, 0, null);
	}
	
	//アニメーションに入ったことを設定するメソッド。
	public void setAnimationFlag() {
		// Stays true until onAnimationEnd; the start and repeat callbacks leave it unchanged.
		animating = true;
	}
}
