package com.talnemex.widgets;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import com.talnemex.baselib.R;

/**
 * Keeps a view at the aspect ratio (width / height of its content) given by the attribute
 * image_aspect_ratio. Without a ratio the view is measured and laid out unchanged.
 */
public class ViewSizeController {

	public static class Size {
		private final int mWidthMeasuredSpec;
		private final int mHeightMeasuredSpec;

		public Size(int widthMeasuredSpec, int heightMeasuredSpec) {
			mWidthMeasuredSpec = widthMeasuredSpec;
			mHeightMeasuredSpec = heightMeasuredSpec;
		}

		public int getWidthMeasuredSpec() {
			return mWidthMeasuredSpec;
		}

		public int getHeightMeasuredSpec() {
			return mHeightMeasuredSpec;
		}
	}

	public static class Layout {
		private final int mLeft;
		private final int mTop;
		private final int mRight;
		private final int mBottom;

		public Layout(int left, int top, int right, int bottom) {
			mLeft = left;
			mTop = top;
			mRight = right;
			mBottom = bottom;
		}

		public int getLeft() {
			return mLeft;
		}

		public int getTop() {
			return mTop;
		}

		public int getRight() {
			return mRight;
		}

		public int getBottom() {
			return mBottom;
		}
	}

	private final View mView;
	private float mAspectRatio;

	public ViewSizeController(View view) {
		mView = view;
	}

	public ViewSizeController(View view, AttributeSet attrs) {
		this(view);
		final TypedArray typedArray = view.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ViewSizeController, 0, 0);
		try {
			mAspectRatio = typedArray.getFloat(R.styleable.ViewSizeController_image_aspect_ratio, 0);
		} finally {
			typedArray.recycle();
		}
	}

	/**
	 * @return exact specs that keep the aspect ratio, or null to measure unchanged. A fixed or
	 * bounded width sets the height (height = width / ratio), else a fixed or bounded height sets
	 * the width.
	 */
	public Size onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (mAspectRatio <= 0 || (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)) {
			return null;
		}
		final int hPadding = mView.getPaddingLeft() + mView.getPaddingRight();
		final int vPadding = mView.getPaddingTop() + mView.getPaddingBottom();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (widthMode == MeasureSpec.EXACTLY || (widthMode == MeasureSpec.AT_MOST && heightMode != MeasureSpec.EXACTLY)) {
			height = Math.round(Math.max(0, width - hPadding) / mAspectRatio) + vPadding;
		} else {
			width = Math.round(Math.max(0, height - vPadding) * mAspectRatio) + hPadding;
		}
		return new Size(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * @return the largest bounds of the aspect ratio centred in the given ones when the parent laid
	 * the view out at another ratio, or null to lay out unchanged.
	 */
	public Layout onLayout(boolean changed, int left, int top, int right, int bottom) {
		final int hPadding = mView.getPaddingLeft() + mView.getPaddingRight();
		final int vPadding = mView.getPaddingTop() + mView.getPaddingBottom();
		final int width = right - left - hPadding;
		final int height = bottom - top - vPadding;
		if (mAspectRatio <= 0 || width <= 0 || height <= 0) {
			return null;
		}
		final int fittedWidth = Math.min(width, Math.round(height * mAspectRatio));
		final int fittedHeight = Math.min(height, Math.round(width / mAspectRatio));
		// One pixel is left to rounding.
		if (width - fittedWidth <= 1 && height - fittedHeight <= 1) {
			return null;
		}
		final int l = left + (width - fittedWidth) / 2;
		final int t = top + (height - fittedHeight) / 2;
		return new Layout(l, t, l + fittedWidth + hPadding, t + fittedHeight + vPadding);
	}
}
