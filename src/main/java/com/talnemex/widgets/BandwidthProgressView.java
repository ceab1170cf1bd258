/*
 * setProgress stores the clamped value and asks for a redraw. onDraw rebuilds the triangle inside
 * the padding, paints it in the track colour, then paints the same path again in the progress
 * colour, clipped to a strip at the bottom.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A triangle, wide at the top and pointed at the bottom, filled from the bottom up to the
 * progress in percent.
 */
public class BandwidthProgressView extends View {

	private static final int TRACK_COLOR = 0x55888888;
	private static final int PROGRESS_COLOR = 0xFF2E9BE6;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mTriangle = new Path();
	private int mProgress;

	public BandwidthProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param progress from 0 to 100; clamped to that range
	 */
	public void setProgress(int progress) {
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int left = getPaddingLeft();
		final int top = getPaddingTop();
		final int right = getWidth() - getPaddingRight();
		final int bottom = getHeight() - getPaddingBottom();
		// Padding larger than the view leaves no area, so nothing is drawn.
		if (right <= left || bottom <= top) {
			return;
		}
		mTriangle.reset();
		mTriangle.moveTo(left, top);
		mTriangle.lineTo(right, top);
		mTriangle.lineTo((left + right) / 2f, bottom);
		mTriangle.close();

		mPaint.setColor(TRACK_COLOR);
		canvas.drawPath(mTriangle, mPaint);

		final int saveCount = canvas.save();
		// The strip's height is proportional to progress: with top 0, bottom 200 and progress 25
		// it starts at 150. Because the triangle narrows downward, that strip covers only 0.25² =
		// 6.25% of the triangle's area.
		canvas.clipRect(left, bottom - (bottom - top) * mProgress / 100f, right, bottom);
		mPaint.setColor(PROGRESS_COLOR);
		canvas.drawPath(mTriangle, mPaint);
		// Drops the clip, so anything drawn after this is not confined to the strip.
		canvas.restoreToCount(saveCount);
	}
}
