/*
 * setPages changes the measured width, so it requests both a layout and a redraw. setActivePage
 * moves mPosition either at once or through a ValueAnimator that redraws on each frame. onMeasure
 * sizes the view to the row of dots, and onDraw draws every dot in grey, then the active dot on
 * top at mPosition.
 */
package com.talnemex.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page, with the active page's dot highlighted.
 */
public class PageIndicator extends View {

	private static final int DOT_COLOR = 0xFF9E9E9E;
	private static final int ACTIVE_DOT_COLOR = 0xFF2E9BE6;
	private static final long ANIMATION_DURATION = 250L;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private final float mSpacing;
	private int mPages;
	/**
	 * Where the active dot is drawn, in pages; fractional while it moves.
	 */
	private float mPosition;
	private ValueAnimator mAnimator;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		final float density = getResources().getDisplayMetrics().density;
		// Radius of 4dp and distance of 16dp between dot centres, converted to pixels.
		mRadius = 4 * density;
		mSpacing = 16 * density;
	}

	public void setPages(int pages) {
		mPages = Math.max(0, pages);
		requestLayout();
		invalidate();
	}

	public void setActivePage(int page, boolean animate) {
		if (mAnimator != null) {
			// Stops a running animation so that two animators never write mPosition; the new one
			// starts from the current, possibly fractional, position.
			mAnimator.cancel();
			mAnimator = null;
		}
		if (animate) {
			mAnimator = ValueAnimator.ofFloat(mPosition, page);
			mAnimator.setDuration(ANIMATION_DURATION);
			mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mPosition = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			mAnimator.start();
		} else {
			mPosition = page;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is the span between the first and last centres plus one diameter: 3 pages at
		// density 2 give 2 × 32 + 16 = 80 pixels, plus padding.
		final int width = (int) Math.ceil(Math.max(0, mPages - 1) * mSpacing + 2 * mRadius) + getPaddingLeft() + getPaddingRight();
		final int height = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mPages <= 0) {
			return;
		}
		final int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Centres the row: a content width of 100 with 3 pages (spacing 32) puts the first centre
		// 18 pixels right of the left padding.
		final float startX = getPaddingLeft() + (contentWidth - (mPages - 1) * mSpacing) / 2f;
		final float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		mPaint.setColor(DOT_COLOR);
		for (int i = 0; i < mPages; ++i) {
			canvas.drawCircle(startX + i * mSpacing, y, mRadius, mPaint);
		}
		mPaint.setColor(ACTIVE_DOT_COLOR);
		// A fractional position draws the active dot between two dots: 1.5 places it halfway
		// between the second and third.
		canvas.drawCircle(startX + mPosition * mSpacing, y, mRadius, mPaint);
	}
}
