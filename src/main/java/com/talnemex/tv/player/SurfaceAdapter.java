package com.talnemex.tv.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * SurfaceView adapter: the holder's events go straight to the callback. A SurfaceView shows no
 * frames to the app, so its getFPS() stays 0; the TextureView adapter counts them.
 */
public class SurfaceAdapter extends SurfaceAdapterAbstract {
	private final SurfaceView mView;

	public SurfaceAdapter(SurfaceView view, SurfaceHolder.Callback callback) {
		super(callback);
		mView = view;
		mView.getHolder().addCallback(callback);
	}

	/**
	 * A SurfaceView or TextureView is used as it is. A ViewGroup gets a new one filling it: a
	 * TextureView when PlayerUtils.getPlayerRender() is PLAYER_RENDER_SURFACE_TEXTURE, else a
	 * SurfaceView.
	 */
	public static SurfaceAdapterAbstract init(View view, SurfaceHolder.Callback callback) {
		if (view instanceof ViewGroup) {
			View child = PlayerUtils.getPlayerRender() == PlayerUtils.PLAYER_RENDER_SURFACE_TEXTURE
					? new TextureView(view.getContext()) : new SurfaceView(view.getContext());
			((ViewGroup) view).addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			view = child;
		}
		if (view instanceof TextureView) {
			return new TextureAdapter((TextureView) view, callback);
		}
		if (view instanceof SurfaceView) {
			return new SurfaceAdapter((SurfaceView) view, callback);
		}
		throw new IllegalArgumentException("No surface view: " + view);
	}

	@Override
	public void setToPlayer(TalneMexMediaPlayer player) {
		if (player != null) {
			player.setDisplay(mView.getHolder());
		}
	}

	@Override
	public void recreateSurface(Context context) {
		PlayerUtils.recreateSurfaceHolder(context, mView, mCallback);
	}

	@Override
	public void onDestroy() {
		mView.getHolder().removeCallback(mCallback);
	}

	/**
	 * TextureView adapter. From API 26 it gives the view a SurfaceTexture of its own at once, so the
	 * surface is there as soon as the view is attached, even where the view never draws (a window
	 * without hardware acceleration); until the view draws, frames are counted from that texture,
	 * then from onSurfaceTextureUpdated, as the view takes the texture's frame listener over.
	 * Before API 26 the view makes the texture and reports it through onSurfaceTextureAvailable.
	 * The callbacks get a null holder: a TextureView has none.
	 */
	static class TextureAdapter extends SurfaceAdapterAbstract implements TextureView.SurfaceTextureListener,
			SurfaceTexture.OnFrameAvailableListener {
		private final TextureView mView;
		private Surface mSurface;
		/** surfaceCreated was passed on and surfaceDestroyed not yet */
		private boolean mCreated;

		TextureAdapter(TextureView view, SurfaceHolder.Callback callback) {
			super(callback);
			mView = view;
			mView.setSurfaceTextureListener(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				SurfaceTexture texture = new SurfaceTexture(false);
				texture.setOnFrameAvailableListener(this);
				mView.setSurfaceTexture(texture);
				mSurface = new Surface(texture);
				// runs once the view is attached
				mView.post(new Runnable() {
					@Override
					public void run() {
						if (mSurface != null) {
							mCreated = true;
							mCallback.surfaceCreated(null);
						}
					}
				});
			}
		}

		@Override
		public void setToPlayer(TalneMexMediaPlayer player) {
			if (player != null) {
				player.setSurface(mSurface);
			}
		}

		/**
		 * A new Surface over the view's texture, so the next player does not get the one the last
		 * player was connected to.
		 */
		@Override
		public void recreateSurface(Context context) {
			Runnable recreate = new Runnable() {
				@Override
				public void run() {
					SurfaceTexture texture = mView.getSurfaceTexture();
					if (mSurface != null && texture != null) {
						mSurface.release();
						mSurface = new Surface(texture);
					}
				}
			};
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(recreate);
			} else {
				mView.post(recreate);
			}
		}

		@Override
		public void onDestroy() {
			mView.setSurfaceTextureListener(null);
			if (mSurface != null) {
				mSurface.release();
				mSurface = null;
			}
		}

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
			mSurface = new Surface(texture);
			mCreated = true;
			mCallback.surfaceCreated(null);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
			// the view also reports the size of a texture it was given before it is attached
			if (mCreated) {
				mCallback.surfaceChanged(null, PixelFormat.RGBA_8888, width, height);
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
			mCreated = false;
			mCallback.surfaceDestroyed(null);
			if (mSurface != null) {
				mSurface.release();
				mSurface = null;
			}
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture texture) {
			onFrame();
		}

		@Override
		public void onFrameAvailable(SurfaceTexture texture) {
			onFrame();
		}
	}
}
