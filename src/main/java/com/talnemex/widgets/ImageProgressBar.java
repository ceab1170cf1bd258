package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talnemex.baselib.R;

/**
 * ImageView that shows only the part of its drawable up to the progress: from the left, or from
 * the bottom when progress_vertical is set. With progress_inverse it shows the rest instead, so a
 * "full" and an "empty" image stacked on each other make one bar.
 */
public class ImageProgressBar extends ImageView {

	private final RectF mClip = new RectF();
	private final boolean mVertical;
	private final boolean mInverse;
	private float mProgress;

	public ImageProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageProgressBar, 0, 0);
		try {
			mVertical = typedArray.getBoolean(R.styleable.ImageProgressBar_progress_vertical, false);
			mInverse = typedArray.getBoolean(R.styleable.ImageProgressBar_progress_inverse, false);
		} finally {
			typedArray.recycle();
		}
	}

	/**
	 * @param progress from 0 (nothing shown) to 1 (the whole drawable); clamped to that range
	 */
	public void setProgress(float progress) {
		mProgress = Math.max(0f, Math.min(1f, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		// The area the drawable is drawn into, in view coordinates.
		mClip.set(drawable.getBounds());
		getImageMatrix().mapRect(mClip);
		mClip.offset(getPaddingLeft(), getPaddingTop());
		if (mVertical) {
			final float split = mClip.bottom - mClip.height() * mProgress;
			if (mInverse) {
				mClip.bottom = split;
			} else {
				mClip.top = split;
			}
		} else {
			final float split = mClip.left + mClip.width() * mProgress;
			if (mInverse) {
				mClip.left = split;
			} else {
				mClip.right = split;
			}
		}
		final int saveCount = canvas.save();
		canvas.clipRect(mClip);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
