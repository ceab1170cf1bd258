package com.talnemex.widgets;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits the view. The size set through setTextSize is the
 * largest one used.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8f;

	private final TextPaint mMeasurePaint = new TextPaint();
	private float mMaxTextSize;

	public AutoResizeTextView(Context context) {
		super(context);
		mMaxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mMaxTextSize = getTextSize();
		resizeText(getWidth(), getHeight());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw || h != oldh) {
			resizeText(w, h);
		}
	}

	/**
	 * Sets the largest text size, down to MIN_TEXT_SIZE_SP, at which the text fits the given size.
	 */
	private void resizeText(int width, int height) {
		final CharSequence text = getText();
		final int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		final int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
		// mMaxTextSize is 0 while TextView's constructor sets the initial text.
		if (mMaxTextSize <= 0 || TextUtils.isEmpty(text) || availableWidth <= 0 || availableHeight <= 0) {
			return;
		}
		int low = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		int high = (int) mMaxTextSize;
		// Binary search for the largest size in pixels that fits.
		while (low < high) {
			final int mid = (low + high + 1) / 2;
			if (fits(text, mid, availableWidth, availableHeight)) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(low, mMaxTextSize));
	}

	private boolean fits(CharSequence text, float textSize, int width, int height) {
		mMeasurePaint.set(getPaint());
		mMeasurePaint.setTextSize(textSize);
		final StaticLayout layout = new StaticLayout(text, mMeasurePaint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		return layout.getHeight() <= height;
	}
}
