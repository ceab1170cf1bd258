package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * ImageView that fades in each new image and keeps a paint whose shader is the current bitmap, so
 * subclasses can draw the bitmap in their own shape (e.g. with rounded corners).
 */
public class AnimatedImageView extends ImageView {

	private static final long FADE_DURATION = 300L;

	protected Animation mAnimation;
	/**
	 * Its shader is the current bitmap, or null when the drawable is not a bitmap.
	 */
	protected Paint mBitmapPaint;

	public AnimatedImageView(Context context) {
		super(context);
		init();
	}

	public AnimatedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mAnimation = new AlphaAnimation(0f, 1f);
		mAnimation.setDuration(FADE_DURATION);
		mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// A drawable set from XML arrived before the paint existed.
		updateShader();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		onNewDrawable();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		onNewDrawable();
	}

	private void onNewDrawable() {
		// ImageView's constructor sets XML drawables before the fields are initialised.
		if (mBitmapPaint != null && updateShader()) {
			animateFade();
		}
	}

	/**
	 * Sets the current bitmap as the paint's shader, or clears it.
	 *
	 * @return true when there is something to show
	 */
	private boolean updateShader() {
		final Drawable drawable = getDrawable();
		final Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		mBitmapPaint.setShader(bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		return bitmap != null || (drawable != null && !(drawable instanceof BitmapDrawable));
	}

	protected void animateFade() {
		if (mAnimation != null && isShown()) {
			startAnimation(mAnimation);
		}
	}
}
