package com.talnemex.tv.player;

import android.content.Context;
import android.os.SystemClock;
import android.view.SurfaceHolder;

/**
 * A video surface for a TalneMexMediaPlayer. It passes the surface's create and destroy events to
 * the callback, and counts the frames it sees for getFPS().
 */
public abstract class SurfaceAdapterAbstract {
	protected final SurfaceHolder.Callback mCallback;

	private int mFrames;
	private long mSecondStart;
	private volatile long mLastFrame;
	private volatile int mFps;

	protected SurfaceAdapterAbstract(SurfaceHolder.Callback callback) {
		mCallback = callback;
	}

	/**
	 * Frames per second over the last whole second; 0 when no frame came for a second.
	 */
	public int getFPS() {
		return SystemClock.uptimeMillis() - mLastFrame > 1000 ? 0 : mFps;
	}

	/**
	 * Called for each frame that reaches the surface.
	 */
	protected void onFrame() {
		long now = SystemClock.uptimeMillis();
		if (now - mLastFrame > 1000) {
			// frames start (again): a new count
			mFps = 0;
			mFrames = 0;
			mSecondStart = now;
		} else if (now - mSecondStart >= 1000) {
			mFps = (int) (mFrames * 1000 / (now - mSecondStart));
			mFrames = 0;
			mSecondStart = now;
		}
		mFrames++;
		mLastFrame = now;
	}

	/**
	 * Gives the player this surface to draw on.
	 */
	public abstract void setToPlayer(TalneMexMediaPlayer player);

	/**
	 * A fresh surface for the next player; may be called from any thread.
	 */
	public abstract void recreateSurface(Context context);

	/**
	 * Stops passing surface events on.
	 */
	public abstract void onDestroy();
}
