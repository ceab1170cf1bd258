/*
 * Shows a floating debug log over other apps and keeps only the lines of one selected stream out
 * of two. The add methods check the stream and post a LogMessage to mHandler. Each LogMessage
 * appends a timestamped, styled line to mTextView, then moveScrollToEnd trims and scrolls the
 * text. HUDView builds the translucent backdrop, the text and the stream buttons, and handles
 * touches: a tap toggles the buttons and a drag scrolls the text. openView must run before lines
 * can show, since closeView nulls mTextView and pending LogMessages then do nothing.
 */
package com.talnemex.utils.hud;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.Util;

public class HudDebugService extends HUDBase
{
	private static final String NEW_LINE = "\n";
	/**
	 * Translucent background given to every second line so neighbouring lines can be told apart.
	 */
	private static final int EVAN_COLOR = 0x5AFFFFA0;

	/**
	 * Intent extra read in onBind; any non-zero value turns on trimming of old text in
	 * moveScrollToEnd.
	 */
	public static final String AUTO_ERASE = "AUTO_ERASE";
	private static final String LOG_ID_PREF = "HUD_LOG_ID";
	/**
	 * Scaled by mDensity / 100; with mDensity 200 each button is 100 px square and the second
	 * spans x 100 to 200.
	 */
	private static final int BUTTON_SIZE = 50;
	
	private final Handler mHandler = new Handler();

	private int mAutoErase;
	private TextView mTextView;
	private static final int MAX_LOG_SIZE = 3000;
	private boolean mEven = false;

	/**
	 * ScrollY captured at touch down; while it is positive moveScrollToEnd neither trims nor
	 * scrolls, and it returns to 0 when the controls hide.
	 */
	private int mScrollStart = 0;

	/**
	 * Index of the selected stream, 0 or 1, also persisted under LOG_ID_PREF.
	 */
	private int mStream = 0;

	/**
	 * Set in openView; timestamps are measured from this moment.
	 */
	private long mTime = 0;

	private class HUDView extends HUDViewBase
	{
		private static final int CONTROLS_HIDE_PERIOD = 4000;
		private Button[] mStreamButtons = new Button[2];
		private BackView mBackView;
		private int mVisible = View.INVISIBLE;
		private int mLastWidth = 0;
		private class StreamButtonListener implements OnClickListener
		{
			private int mValue;
			StreamButtonListener(int stream)
			{
				mValue = stream;
			}

			@Override
			public void onClick(View v)
			{
				// Lines of the previous stream are not kept, so switching starts from an empty
				// log.
				mTextView.setText("");
				mStream = mValue;
				for(Button button : mStreamButtons)
				{
					button.setBackgroundResource(android.R.drawable.radiobutton_off_background);
				}
				mStreamButtons[mValue].setBackgroundResource(android.R.drawable.radiobutton_on_background);
				PreferenceUtil.setInt(LOG_ID_PREF, mValue);
			}
		}

		@SuppressLint("NewApi")
		public HUDView(Context context)
		{
			super(context);
			// A stored value past the button count falls back to stream 0, so the array index
			// below stays valid.
			mStream = PreferenceUtil.getInt(LOG_ID_PREF, 0);
			if(mStream >= mStreamButtons.length)
			{
				mStream = 0;
			}
			mBackView = new BackView(getContext(), Color.WHITE);
			mTextView = new TextView(getContext());
			mTextView.setTextColor(Color.BLACK);
			for(int n = mStreamButtons.length - 1; n >=0; n--)
			{
				mStreamButtons[n] = new Button(getContext());
				mStreamButtons[n].setVisibility(View.INVISIBLE);
				mStreamButtons[n].setBackgroundResource(android.R.drawable.radiobutton_off_background);
				mStreamButtons[n].setOnClickListener(new StreamButtonListener(n));
			}
			mStreamButtons[mStream].setBackgroundResource(android.R.drawable.radiobutton_on_background);
			
			try
			{
				// Failure is ignored so the view is still built; the backdrop then stays opaque.
				Util.setAlpha(mBackView, 0.7f);
			}
			catch(Throwable e)
			{
			}
			addView(mBackView);
			addView(mTextView);
			for(View b : mStreamButtons)
			{
				addView(b);
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			super.onLayout(changed, left, top, right, bottom);
			final int width = getWidth();
			final int height = getHeight();
			if(mBackView != null)
			{
				mBackView.layout(0, 0, width, height);
			}
			if(mTextView != null)
			{
				mTextView.layout(0, 0, width, height);
			}
			// Setting the same text again makes the TextView lay out its lines for the new width.
			if(mLastWidth != width)
			{
				mLastWidth = width;
				if(mTextView != null)
				{
					mTextView.setText(mTextView.getText());
				}
			}
			for(int n = mStreamButtons.length - 1; n >=0; n--)
			{
				mStreamButtons[n].layout(n * BUTTON_SIZE * mDensity / 100, 0
						, (n + 1) * BUTTON_SIZE * mDensity / 100, BUTTON_SIZE * mDensity / 100);
			}
		}

		/**
		 * Hides the buttons and clears mScrollStart so new lines scroll the text to the end again.
		 */
		private final Runnable mHideCotrols = new Runnable()
		{
			@Override
			public void run()
			{
				for(Button b : mStreamButtons)
				{
					b.setVisibility(View.INVISIBLE);
				}
				mVisible = View.INVISIBLE;
				mScrollStart = 0;
				requestLayout();
				invalidate();
			}
		};

		
		@SuppressLint("InlinedApi")
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			boolean result = true;
			
			// While the controls are hidden, the base class also sees one- and two-pointer events,
			// but its result is ignored and this view still consumes the event.
			if(mVisible == View.INVISIBLE && event.getPointerCount() <= 2)
			{
				super.onTouchEvent(event);
			}
			
			// Three or more pointers are left wholly to the base class and its result is returned.
			if(event.getPointerCount() > 2)
			{
				result = super.onTouchEvent(event);
			}
			else
			{
				int action = event.getAction() & MotionEvent.ACTION_MASK;
				int pointIndex = 0;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					// Before Froyo the pointer index stays 0, so every down counts as the first
					// pointer.
					pointIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				}
				if(mVisible == View.VISIBLE)
				{
					// Each touch while the buttons show restarts the four-second hide timer.
					mHandler.removeCallbacks(mHideCotrols);
					mHandler.postDelayed(mHideCotrols, CONTROLS_HIDE_PERIOD);
					switch(action)
					{
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_POINTER_DOWN:
							if (pointIndex == 0)
							{
								// Only the first pointer resets the gesture, so a later move can
								// mark it as a drag.
								mAction = ACTION_NONE;
								mTouchStartX = (int)event.getRawX();
								mTouchStartY = (int)event.getRawY();
								mPosStart = getPosition();
								mScrollStart = mTextView.getScrollY();
							}
						break;
						case MotionEvent.ACTION_MOVE:
						{
							final int dx = (int)(event.getRawX() - mTouchStartX);
							final int dy = (int)(event.getRawY() - mTouchStartY);
							// Moves of 1 px or less count as a tap. With mScrollStart 300 and a 40
							// px downward drag, the text scrolls to 340.
							if ((Math.abs(dx) > 1) || (Math.abs(dy) > 1))
							{
								mAction = ACTION_MOVE;
								mTextView.scrollTo(0, mScrollStart + dy);
							}
						}
						break;
					}
				}
				switch(action)
				{
					case MotionEvent.ACTION_UP:
						// drop through
					case MotionEvent.ACTION_POINTER_UP:
						// drop through
					case MotionEvent.ACTION_CANCEL:
						// A tap with no drag toggles the controls. Hiding goes through the posted
						// runnable. Showing also schedules the hide and copies the whole log to
						// the clipboard.
						if(mAction == ACTION_NONE)
						{
							mHandler.removeCallbacks(mHideCotrols);
							if(mVisible == View.VISIBLE)
							{
								mVisible = View.INVISIBLE;
								mHandler.post(mHideCotrols);
							}
							else
							{
								mVisible = View.VISIBLE;
								for(Button b : mStreamButtons)
								{
									b.setVisibility(View.VISIBLE);
								}
								requestLayout();
								invalidate();
								mHandler.postDelayed(mHideCotrols, CONTROLS_HIDE_PERIOD);
								copyToClipboard(mTextView.getText());
							}
						}
						break;
					default:
						mTextView.requestLayout();
					break;
				}
			}
			return result;
		}
	}

	/**
	 * mColor picks the rendering: Color.WHITE means HTML, Color.TRANSPARENT (0) means plain text,
	 * and any other value is an RGB text colour.
	 */
	private class LogMessage implements Runnable
	{
		String mMessage;
		int mColor;

		LogMessage(String message, int color)
		{
			mMessage = message;
			mColor = color;
		}

		LogMessage(String message)
		{
			mMessage = message;
			mColor = 0;
		}

		@Override
		public void run()
		{
			if (mTextView != null)
			{
				// Flipped on every line; lines processed while mEven is false get the EVAN_COLOR
				// background, except HTML lines.
				mEven = !mEven;
				// Seconds with one decimal, and the 50 ms added rounds to the nearest tenth. 12
				// 345 ms becomes 12 395 and prints 12.3; 12 360 becomes 12 410 and prints 12.4.
				final long time = System.currentTimeMillis() - mTime + 50;
				final String sTime = "<b>" + (time / 1000) + "." + ((time % 1000) / 100) + "</b> ";
				mTextView.append(Html.fromHtml(sTime));
				switch(mColor)
				{
				case Color.WHITE: // HTML
					// The line break is added after parsing, since HTML takes a newline for a space.
					mTextView.append(Html.fromHtml(mMessage));
					mTextView.append(NEW_LINE);
					moveScrollToEnd();
					break;
				case Color.TRANSPARENT: // NORMAL
					if (mEven)
					{
						mTextView.append(mMessage + NEW_LINE);
					}
					else
					{
						SpannableString highlighted = new SpannableString(mMessage + NEW_LINE);
						// The span covers the message but not the trailing newline.
						highlighted.setSpan(new BackgroundColorSpan(EVAN_COLOR), 0, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						mTextView.append(highlighted);
					}
					moveScrollToEnd();
					break;
				default: // COLOR
					SpannableString spannableString = new SpannableString(mMessage + NEW_LINE);
					// The OR forces full opacity, so addRed's 0xff0000 draws as 0xffff0000.
					spannableString.setSpan(new ForegroundColorSpan(0xff000000 | mColor), 0, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					if (!mEven)
					{
						spannableString.setSpan(new BackgroundColorSpan(EVAN_COLOR), 0, mMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mTextView.append(spannableString);
					moveScrollToEnd();
					break;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Read once per bind from the binding intent.
		mAutoErase = intent.getIntExtra(AUTO_ERASE, 0);
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void openView()
	{
		super.openView();
		mTime = System.currentTimeMillis();
		mHUDView = new HUDView(this);
		mWindowMng.addView(mHUDView, mLayoutParams);
	}

	@Override
	public void closeView()
	{
		if (mHUDView != null)
		{
			mWindowMng.removeView(mHUDView);
			mHUDView = null;
			// Clearing mTextView makes LogMessages still queued on mHandler do nothing.
			mTextView = null;
		}
	}
	
	/**
	 * Lines for a stream that is not selected are dropped, not buffered. Posting moves the append
	 * onto the thread whose looper mHandler was created with.
	 */
	public void add(int stream, String msg)
	{
		if(stream == mStream)
		{
			mHandler.post(new LogMessage(msg));
		}
	}

	public void addRed(int stream, String msg)
	{
		if(stream == mStream)
		{
			mHandler.post(new LogMessage(msg, 0xff0000));
		}
	}

	public void addColor(int stream, int color, String msg)
	{
		if(stream == mStream)
		{
			mHandler.post(new LogMessage(msg, color));
		}
	}

	public void addHtml(int stream, String msg)
	{
		if(stream == mStream)
		{
			mHandler.post(new LogMessage(msg, Color.WHITE));
		}
	}

	/**
	 * Does nothing until the text has a layout, or while a user scroll is active.
	 */
	private void moveScrollToEnd()
	{
		Layout layout = mTextView.getLayout();
		if (layout != null)
		{
			if (mScrollStart <= 0)
			{
				if (mAutoErase != 0)
				{
					if ((mTextView.getText().length() > (MAX_LOG_SIZE)))
					{
						// With 3 400 characters the first 650 are deleted, which leaves 2 750 and
						// some room before the next trim.
						mTextView.getEditableText().delete(0, (mTextView.getText().length() - MAX_LOG_SIZE) + 250);
					}
				}
				// Top of the last line minus the view height. A line top of 1 200 with a height of
				// 800 scrolls to 400. When everything fits, the text stays at 0.
				final int scrollAmount = layout.getLineTop(mTextView.getLineCount() - 1) - mTextView.getHeight();
				if(scrollAmount > 0)
				{
					mTextView.scrollTo(0, scrollAmount);
				}
				else
				{
					mTextView.scrollTo(0, 0);
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({"ServiceCast", "NewApi"})
	public void copyToClipboard(CharSequence text)
	{
		try
		{
			if(!TextUtils.isEmpty(text))
			{
				// Before Honeycomb only the older text clipboard API exists. Any exception is
				// swallowed, so copying never breaks the tap.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
					clipboard.setText(text);
				}
				else
				{
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
					ClipData clip = android.content.ClipData.newPlainText("HUD", text);
					clipboard.setPrimaryClip(clip);
				}
			}
		}
		catch(Exception e)
		{
		}
	}
}
