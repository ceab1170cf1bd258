package com.talnemex.utils.hud;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Binder;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Base of the overlay HUD services: a floating window, bound locally, that the user drags with one
 * finger and scales with two.
 */
public abstract class HUDBase extends Service
{
	/**
	 * Values of HUDViewBase.mAction.
	 */
	protected static final int ACTION_NONE = 0;
	protected static final int ACTION_MOVE = 1;
	protected static final int ACTION_SCALE = 2;

	public class LocalBinder extends Binder
	{
		public HUDBase getService()
		{
			return HUDBase.this;
		}
	}

	protected final LocalBinder mBinder = new LocalBinder();
	protected WindowManager mWindowMng;
	protected WindowManager.LayoutParams mLayoutParams;
	protected HUDViewBase mHUDView;

	/**
	 * Root view of the HUD window. Layout of the children is left to subclasses; touches move and
	 * scale the window. View has its own mLayoutParams, so the window's is named HUDBase.this.
	 */
	public class HUDViewBase extends FrameLayout
	{
		protected int mDensity;
		protected int mAction = ACTION_NONE;
		protected int mTouchStartX;
		protected int mTouchStartY;
		protected Point mPosStart;
		private final int mTouchSlop;
		private float mSpanStart;
		private int mWidthStart;
		private int mHeightStart;

		public HUDViewBase(Context context)
		{
			super(context);
			mDensity = getResources().getDisplayMetrics().densityDpi;
			mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		/**
		 * Current position of the window on the screen.
		 */
		public Point getPosition()
		{
			return new Point(HUDBase.this.mLayoutParams.x, HUDBase.this.mLayoutParams.y);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
					mAction = ACTION_NONE;
					mTouchStartX = (int)event.getRawX();
					mTouchStartY = (int)event.getRawY();
					mPosStart = getPosition();
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					if (event.getPointerCount() == 2)
					{
						mSpanStart = span(event);
						mWidthStart = HUDBase.this.mLayoutParams.width;
						mHeightStart = HUDBase.this.mLayoutParams.height;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (mPosStart == null)
					{
						break;
					}
					if (event.getPointerCount() >= 2 && mSpanStart > 0)
					{
						final float scale = span(event) / mSpanStart;
						if (mAction == ACTION_SCALE || Math.abs(span(event) - mSpanStart) > mTouchSlop)
						{
							mAction = ACTION_SCALE;
							scaleWindow(scale);
						}
					}
					else if (mAction != ACTION_SCALE)
					{
						final int dx = (int)event.getRawX() - mTouchStartX;
						final int dy = (int)event.getRawY() - mTouchStartY;
						if (mAction == ACTION_MOVE || Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)
						{
							mAction = ACTION_MOVE;
							HUDBase.this.mLayoutParams.x = mPosStart.x + dx;
							HUDBase.this.mLayoutParams.y = mPosStart.y + dy;
							mWindowMng.updateViewLayout(this, HUDBase.this.mLayoutParams);
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mSpanStart = 0;
					break;
			}
			return true;
		}

		private float span(MotionEvent event)
		{
			final float dx = event.getX(0) - event.getX(1);
			final float dy = event.getY(0) - event.getY(1);
			return (float)Math.sqrt(dx * dx + dy * dy);
		}

		/**
		 * Resizes the window from its size at the start of the pinch, keeping the aspect ratio and
		 * staying between two button sizes and the screen size; a window already below two buttons
		 * is not shrunk further (nor grown by a pinch in).
		 */
		private void scaleWindow(float scale)
		{
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			final int min = mDensity * 48 / 100 * 2;
			final float max = Math.min((float)dm.widthPixels / mWidthStart, (float)dm.heightPixels / mHeightStart);
			scale = Math.max(scale, Math.min(1f, (float)min / Math.min(mWidthStart, mHeightStart)));
			scale = Math.min(scale, max);
			HUDBase.this.mLayoutParams.width = (int)(mWidthStart * scale);
			HUDBase.this.mLayoutParams.height = (int)(mHeightStart * scale);
			mWindowMng.updateViewLayout(this, HUDBase.this.mLayoutParams);
			onScale();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mWindowMng = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	public void onDestroy()
	{
		closeView();
		removeHUDView();
		super.onDestroy();
	}

	/**
	 * Prepares the window parameters; subclasses then create mHUDView and add it with them. A
	 * reopened window keeps its last position and size.
	 */
	public void openView()
	{
		if (mLayoutParams == null)
		{
			final DisplayMetrics dm = getResources().getDisplayMetrics();
			final int width = Math.min(dm.widthPixels, dm.heightPixels) * 3 / 4;
			mLayoutParams = new WindowManager.LayoutParams(width, width * 9 / 16,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
							: WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		}
	}

	/**
	 * Takes the HUD view out of the window.
	 */
	public void closeView()
	{
		removeHUDView();
	}

	private void removeHUDView()
	{
		if (mHUDView != null)
		{
			mWindowMng.removeView(mHUDView);
			mHUDView = null;
		}
	}

	/**
	 * Called on every scale step of the window.
	 */
	protected void onScale()
	{
	}
}
