/*
 * Loads an image entity into an ImageView through Picasso, requesting a URL sized to the view and
 * optionally reloading it on a timer. setImageEntity clears the view and then either shows an
 * empty stub or queues loadFromCache; the load waits until the view has a size, through a posted
 * runnable, a pre-draw listener or dispatchDraw. loadFromCache sends a request into mTarget, and
 * the target hands the bitmap to setBitmapInternal, passing it through the blur hook first when a
 * blur radius is set. When the entity has a positive refresh rate, setBitmapInternal posts
 * refreshCache after that many seconds, and refreshCache reloads past the memory cache. Visibility
 * changes, window visibility changes and detaching stop or restart that cycle, and all views share
 * two lazily built static Picasso instances.
 */
package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.utils.ConnectionManager;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BaseImageView extends AnimatedImageView implements AutoRefreshableImageView {

	private static final long MILLISECONDS_IN_SECOND = 1000L;
	/**
	 * Crop edges closer than this many pixels to a side are dropped, so a border narrower than 3
	 * px leaves that side uncropped.
	 */
	private static final int MIN_BORDER_WIDTH = 3;

	/**
	 * While scanning a border, any pixel whose luminance differs from the border's reference by
	 * more than 15 ends the border.
	 */
	private static final int BORDER_LUMINANCE_DIFF = 15;
	/**
	 * A column whose average luminance is below 25 counts as the start of a dark border.
	 */
	private static final int BORDER_LUMINANCE = 25;

	/**
	 * Images whose mean opaque luminance is above 180 get a translucent black background; all
	 * others get a translucent white one.
	 */
	private static final int BRIGHT_IMAGE_LUMINANCE = 180;

	/**
	 * Reused by onDraw for every draw, which runs on the UI thread.
	 */
	private static final RectF RECT = new RectF();

	/**
	 * Both transformations are stateless and shared; their key() strings keep Picasso's cached
	 * transformed results apart from untransformed ones.
	 */
	private static final Transformation SHADOW_TRANSFORMATION = new AutoShadowTransformation();
	private static final Transformation AUTO_CROP_TRANSFORMATION = new AutoCropTransformation();

	public interface ImageLoadingListener {
		void onImageLoaded();
	}

	public interface ImageLoadingFailedListener {

		public void onImageLoadingFailed(ImageView imageView, IImage imageEntity);
	}

	private ImageLoadingListener mLoadingListener;
	private ImageLoadingFailedListener mFailedListener;
	private IImage mImage;

	/**
	 * Built on first use by getPicasso and getPicassoForIcons with the caller's context, then
	 * shared by every instance of this view.
	 */
	private static Picasso mDefaultCache;
	private static Picasso mIconCache;

	/**
	 * Posted by startRefreshingIfNeeded and removed by stopRefreshing, so at most one refresh is
	 * queued per view.
	 */
	private final Runnable mRefreshTask = new Runnable() {

		@Override
		public void run() {
			refreshCache();
		}
	};

	/**
	 * Kept in a field because Picasso holds targets only weakly; both loadFromCache and
	 * refreshCache deliver into this single target.
	 */
	private final Target mTarget = new Target() {

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
			boolean isRefreshable = isRefreshable();
			// For refreshable images a null placeholder is ignored, so the current frame stays
			// visible while a refresh loads.
			if (!isRefreshable || placeHolderDrawable != null) {
				setImageDrawable(placeHolderDrawable);
			}
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			// A blurred bitmap is set later, from onPostExecute on the main thread, through the
			// same setBitmapInternal path.
			if (mBlurRadius > 0) {
				blurBitmapAsync(bitmap);
			} else {
				setBitmapInternal(bitmap);
			}
		}

		@Override
		public void onBitmapFailed(Exception exception, Drawable errorDrawable) {
			if (errorDrawable != null) {
				setImageDrawable(errorDrawable);
			}
			// An exception thrown by the failure listener is caught and dropped here, so it never
			// propagates into the Picasso callback.
			try {
				if (mFailedListener != null) {
					mFailedListener.onImageLoadingFailed(BaseImageView.this, mImage);
				}
			} catch (Throwable e) {

			}
		}
	};

	/**
	 * Posted instead of called directly so the load runs after the current layout or draw pass,
	 * when getWidth and getHeight are set; every poster removes it first, so only one is ever
	 * queued.
	 */
	private final Runnable mLoadFromCacheRunnable = new Runnable() {

		@Override
		public void run() {
			loadFromCache();
		}
	};

	private final ViewSizeController mSizeController;

	/**
	 * True while the periodic refresh cycle is active; startRefreshingIfNeeded only schedules the
	 * next refresh while it is set.
	 */
	private boolean mIsRefreshing = false;
	/**
	 * True while the current request is a refresh, which makes animateFade skip the fade.
	 */
	private boolean mIsRefreshedImage = false;
	/**
	 * Set once a bitmap is shown or the entity has no URL; while it is false, dispatchDraw keeps
	 * posting loadFromCache.
	 */
	private boolean mHasDrawable = false;

	private float mCornerRadius;
	private int mBlurRadius;
	private boolean mUseIconCache;
	private boolean mUseAutoCrop;
	private boolean mUseShadow;
	private float mImageAspectRatio;
	private Drawable mEmptyStub;
	/**
	 * Percentage of the measured width subtracted before the URL is built; a positive
	 * mPredefinedWidth takes precedence over the measured size.
	 */
	private int mWidthPaddingInPecents = 0;
	private int mPredefinedWidth = 0;

	public BaseImageView(Context context) {
		super(context);
		mIsRefreshedImage = false;
		mSizeController = new ViewSizeController(this);
	}

	public BaseImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIsRefreshedImage = false;
		mSizeController = new ViewSizeController(this, attrs);

		final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BaseImageView, 0, 0);
		try {
			mCornerRadius = typedArray.getDimension(R.styleable.BaseImageView_corner_radius, 0);
			mBlurRadius = typedArray.getInt(R.styleable.BaseImageView_blur_radius, 0);
			mUseIconCache = typedArray.getBoolean(R.styleable.BaseImageView_use_icon_cache, false);
			mUseAutoCrop = typedArray.getBoolean(R.styleable.BaseImageView_use_auto_crop, false);
			mUseShadow = typedArray.getBoolean(R.styleable.BaseImageView_use_shadow, false);
			mImageAspectRatio = typedArray.getFloat(R.styleable.BaseImageView_image_aspect_ratio, 0);
			mEmptyStub = typedArray.getDrawable(R.styleable.BaseImageView_empty_stub);
		} finally {
			typedArray.recycle();
		}

		// A drawable given in XML is blurred at inflation time when a blur radius is set.
		if (mBlurRadius > 0 && getDrawable() != null) {
			blurDrawableAsync(getDrawable());
		}
	}

	@Override
	public void setImageLoadingListener(ImageLoadingListener loadingListener) {
		mLoadingListener = loadingListener;
	}

	@Override
	public void setImageLoadingFailedListener(ImageLoadingFailedListener failedListener) {
		mFailedListener = failedListener;
	}

	@Override
	public void setImageResource(@DrawableRes int resId) {
		// Clearing the entity stops URL lookups and refreshes for this view and lets a later
		// setImageEntity with the old entity load it again.
		mImage = null;
		super.setImageResource(resId);
	}

	@Override
	public void setImageEntity(IImage image) {
		// An entity equal to the current one is ignored, so rebinding the same item does not
		// reload; null always passes and clears the view.
		if (image == null || !image.equals(mImage)) {
			mImage = image;

			// The old bitmap is cleared first, so it does not stay visible while the new one
			// loads.
			setImageBitmap(null);

			if (image == null || isImageUrlEmpty()) {
				// Marking the view as loaded stops dispatchDraw from posting loads for an entity
				// without a URL.
				mHasDrawable = true;

				stopRefreshing();

				if (mEmptyStub != null) {
					setImageDrawable(mEmptyStub);
				}
			} else {
				mHasDrawable = false;
				tryLoadSizedDrawable();
			}
		}
	}

	public void setPredefinedWidth(int width) {
		mPredefinedWidth = width;
	}

	public void setWidthPaddingInPecents(int widthPaddingInPecents) {
		mWidthPaddingInPecents = widthPaddingInPecents;
	}

	/**
	 * && binds tighter than ||, so the result is true when there is no entity, or when both the
	 * URL for the current size and the 1x1 URL are empty.
	 */
	public boolean isImageUrlEmpty() {
		return mImage == null || TextUtils.isEmpty(getUrl()) && TextUtils.isEmpty(mImage.getImageUrl(1, 1));
	}

	public void useIconCache(boolean useIconCache) {
		mUseIconCache = useIconCache;
	}

	@Override
	@SuppressLint("WrongCall")
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A null result from the size controller means the specs are measured unchanged.
		final ViewSizeController.Size restrictedSize = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (restrictedSize == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			super.onMeasure(restrictedSize.getWidthMeasuredSpec(), restrictedSize.getHeightMeasuredSpec());
		}
	}

	@Override
	@SuppressLint("WrongCall")
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		final ViewSizeController.Layout newLayout = mSizeController.onLayout(changed, left, top, right, bottom);
		if (newLayout == null) {
			super.onLayout(changed, left, top, right, bottom);
		} else {
			super.onLayout(changed, newLayout.getLeft(), newLayout.getTop(), newLayout.getRight(), newLayout.getBottom());
		}
	}

	@Override
	public void requestLayout() {
		final ViewGroup.LayoutParams lp = getLayoutParams();
		// Layout requests are dropped when there are no layout params or when both dimensions are
		// MATCH_PARENT, because in that case a new image cannot change the view's size.
		if (lp != null && (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT || lp.width != ViewGroup.LayoutParams.MATCH_PARENT || lp.height != ViewGroup.LayoutParams.MATCH_PARENT)) {
			super.requestLayout();
		}
	}

	@TargetApi(8)
	@Override
	protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Becoming visible restarts loading for refreshable entities; hiding the view cancels
		// pending loads and refreshes.
		if (visibility == View.VISIBLE && isRefreshable() && !mIsRefreshing) {
			tryLoadSizedDrawable();
		} else if (visibility == View.INVISIBLE || visibility == View.GONE) {
			stopRefreshing();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rounded corners are drawn only when the inherited bitmap paint has a shader; otherwise
		// drawing falls back to the normal path.
		if (mCornerRadius > 0 && mBitmapPaint.getShader() != null) {
			RECT.set(0, 0, getWidth(), getHeight());
			canvas.drawRoundRect(RECT, mCornerRadius, mCornerRadius, mBitmapPaint);
		} else {
			super.onDraw(canvas);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		// Each draw that happens without a loaded image posts loadFromCache again, replacing any
		// load already queued, so drawing retries the load.
		if (getDrawable() == null || !mHasDrawable) {
			removeCallbacks(mLoadFromCacheRunnable);
			post(mLoadFromCacheRunnable);
		}
	}

	@Override
	protected void animateFade() {
		// Refresh loads replace the image without the fade animation.
		if (!mIsRefreshedImage && mAnimation != null && isShown()) {
			startAnimation(mAnimation);
		}
	}

	/**
	 * Only invalidates; the new radius applies to the next bitmap that arrives.
	 */
	public void setBlurRadius(int blurRadius) {
		if (mBlurRadius != blurRadius) {
			mBlurRadius = blurRadius;
			postInvalidate();
		}
	}

	protected void blurDrawableAsync(final Drawable drawable) {
		final AsyncTask<Drawable, Void, Bitmap> blurTask = new AsyncTask<Drawable, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Drawable... params) {
				Bitmap bmp = drawableToBitmap(params[0]);
				// mBlurRadius is read on the background thread when the task runs, not when it is
				// created.
				return blur(getContext(), bmp, mBlurRadius);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					setBitmapInternal(bitmap);
				}
			}
		};
		blurTask.execute(drawable);
	}

	/**
	 * A BitmapDrawable yields its own bitmap; any other drawable is drawn into a new ARGB_8888
	 * bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			// Non-bitmap drawables are rendered at their intrinsic size, or 1 px where they have
			// none (-1, as for a color, or a shape without a size).
			bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		return bitmap;
	}

	protected void blurBitmapAsync(final Bitmap bitmap) {
		final AsyncTask<Bitmap, Void, Bitmap> blurTask = new AsyncTask<Bitmap, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Bitmap... params) {
				return blur(getContext(), params[0], mBlurRadius);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					setBitmapInternal(bitmap);
				}
			}
		};
		blurTask.execute(bitmap);
	}

	/**
	 * Returns the input unchanged; this protected hook is where a subclass supplies the actual
	 * blur.
	 */
	protected Bitmap blur(Context context, Bitmap bitmap, int blurRadius) {
		return bitmap;
	}

	/**
	 * Marks the view as loaded before setting the bitmap, then schedules the next refresh, and
	 * notifies the listener last.
	 */
	private void setBitmapInternal(Bitmap bitmap) {
		mHasDrawable = true;
		setImageBitmap(bitmap);
		startRefreshingIfNeeded();
		if (mLoadingListener != null) {
			mLoadingListener.onImageLoaded();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);

		// When the window becomes visible with an image already shown, the refresh cycle starts
		// immediately instead of waiting a full period.
		if (visibility == View.VISIBLE && mHasDrawable && isRefreshable()) {
			mIsRefreshing = true;
			refreshCache();
		} else {
			stopRefreshing();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopRefreshing();
		super.onDetachedFromWindow();
	}

	/**
	 * Also removes a queued loadFromCache, so a hidden or detached view starts no new load.
	 */
	public void stopRefreshing() {
		mIsRefreshing = false;
		removeCallbacks(mRefreshTask);
		removeCallbacks(mLoadFromCacheRunnable);
	}

	/**
	 * The refresh rate is in seconds: a rate of 30 posts mRefreshTask 30 * 1000 = 30000 ms later,
	 * and it is posted only while mIsRefreshing is set.
	 */
	private void startRefreshingIfNeeded() {
		if (mImage != null) {

			removeCallbacks(mRefreshTask);

			long refreshTime = mImage.getRefreshRate();
			if (refreshTime > 0 && mIsRefreshing) {
				postDelayed(mRefreshTask, refreshTime * MILLISECONDS_IN_SECOND);
			}
		}
	}

	/**
	 * Does nothing until the view has a non-zero size, because the URL depends on that size.
	 */
	public void loadFromCache() {
		if (getWidth() > 0 && getHeight() > 0) {
			boolean isRefreshable = isRefreshable();
			if (isRefreshable && !mIsRefreshing && isShown()) {
				mIsRefreshing = true;
			}

			String url = getUrl();
			if (!TextUtils.isEmpty(url)) {
				mIsRefreshedImage = false;
				// Cancelling the previous request into mTarget keeps a late result for an older
				// URL from replacing this one.
				getCache().cancelRequest(mTarget);
				RequestCreator creator = getCache().load(url).noFade();

				// Unblurred JPEGs decode as RGB_565, which uses half the memory of ARGB_8888 but
				// has no alpha; auto-crop applies only to them, and the alpha-based shadow applies
				// only to other formats.
				String urlLC = url.toLowerCase(Locale.US);
				if ((urlLC.endsWith(".jpeg") || urlLC.endsWith(".jpg")) && mBlurRadius == 0) {
					creator.config(Bitmap.Config.RGB_565);
					if (mUseAutoCrop) {
						creator.transform(AUTO_CROP_TRANSFORMATION);
					}
				} else if (mUseShadow) {
					creator.transform(SHADOW_TRANSFORMATION);
				}

				// When offline, only the disk cache is read; when online, a refreshable image
				// skips the disk cache so a newer copy is fetched.
				if (ConnectionManager.getInstance().isOffline()) {
					creator.networkPolicy(NetworkPolicy.OFFLINE);
				} else {
					if (isRefreshable) {
						creator.networkPolicy(NetworkPolicy.NO_CACHE);
					}
				}

				// Resizing to the view with a center crop lets the rounded-corner shader cover the
				// whole view.
				if (mCornerRadius > 0) {
					creator.resize(getWidth(), getHeight()).centerCrop();
				}
				creator.into(mTarget);
			}
		}
	}

	/**
	 * Runs only when shown, when an image is already present and when online;
	 * MemoryPolicy.NO_CACHE skips the memory-cache lookup so a new copy is fetched.
	 */
	public void refreshCache() {
		boolean isRefreshable = isRefreshable();
		if (isRefreshable && !mIsRefreshing && isShown()) {
			mIsRefreshing = true;
		}

		String url = getUrl();
		if (!TextUtils.isEmpty(url) && isShown() && mHasDrawable && !ConnectionManager.getInstance().isOffline()) {
			mIsRefreshedImage = true;
			RequestCreator creator = getCache().load(url);
			// The same decoding, transformations and size as the first load in loadFromCache.
			String urlLC = url.toLowerCase(Locale.US);
			if ((urlLC.endsWith(".jpeg") || urlLC.endsWith(".jpg")) && mBlurRadius == 0) {
				creator.config(Bitmap.Config.RGB_565);
				if (mUseAutoCrop) {
					creator.transform(AUTO_CROP_TRANSFORMATION);
				}
			} else if (mUseShadow) {
				creator.transform(SHADOW_TRANSFORMATION);
			}
			if (ConnectionManager.getInstance().isOffline()) {
				creator.networkPolicy(NetworkPolicy.OFFLINE);
			}
			if (mCornerRadius > 0) {
				creator.resize(getWidth(), getHeight()).centerCrop();
			}
			creator.noFade().memoryPolicy(MemoryPolicy.NO_CACHE).into(mTarget);
		}
	}

	private Picasso getCache() {
		if (mUseIconCache) {
			return getPicassoForIcons(getContext());
		} else {
			return getPicasso(getContext());
		}
	}

	private static Picasso getPicassoForIcons(Context context) {
		if (mIconCache == null) {
			mIconCache = new Picasso.Builder(context).build();
		}
		return mIconCache;
	}

	public static Picasso getPicasso(Context context) {
		if (mDefaultCache == null) {
			mDefaultCache = new Picasso.Builder(context)
					.downloader(new OkHttp3Downloader(ApplicationBase.getInstance().getDefaultOkHttpClient(context)))
					.build();
		}
		return mDefaultCache;
	}

	/**
	 * Loads only when nothing is shown yet, an entity is set and the view is VISIBLE; without a
	 * size, a pre-draw listener waits for measurement.
	 */
	private void tryLoadSizedDrawable() {
		if (!mHasDrawable && mImage != null && getVisibility() == View.VISIBLE) {
			int width = getWidth();
			int height = getHeight();
			if (width <= 0 || height <= 0) {
				ViewTreeObserver vto = getViewTreeObserver();
				if (vto.isAlive()) {
					vto.addOnPreDrawListener(new PreDrawListener(this));
				}
			} else {
				removeCallbacks(mLoadFromCacheRunnable);
				post(mLoadFromCacheRunnable);
			}
		}
	}

	/**
	 * For example, a width of 400 with 10 percent padding gives 400 - 40 = 360; with an aspect
	 * ratio of 1.5 and a height of 200, the width becomes 300 and CENTER_CROP is used. A
	 * predefined width wins and passes a height of -1, and a view with no size asks for the
	 * default URL.
	 */
	private String getUrl() {
		String url;
		if (mImage == null) {
			url = null;
		} else {
			int width = getWidth();
			int height = getHeight();

			if (mWidthPaddingInPecents > 0) {
				width = (int) (width - (mWidthPaddingInPecents * width) / 100.0);
			}

			if (mPredefinedWidth > 0) {
				url = mImage.getImageUrl(mPredefinedWidth, -1);
			} else if (width > 0 && height > 0) {
				ScaleType scaleType = getScaleType();
				if (mImageAspectRatio != 0) {
					width = (int) (height * mImageAspectRatio);
					scaleType = ScaleType.CENTER_CROP;
				}
				if (scaleType == ScaleType.CENTER_CROP) {
					url = mImage.getImageUrl(width, height, ScaleType.CENTER_CROP);
				} else {
					url = mImage.getImageUrl(width, height);
				}
			} else {
				url = mImage.getImageUrl();
			}
		}
		return url;
	}

	private boolean isRefreshable() {
		return mImage != null && mImage.getRefreshRate() > 0;
	}

	private static int getBitmapRelativeLuminance(int[] pixels) {
		long relativeLuminance = 0;
		int opaquePixels = 0;
		int pixel;
		for (int i = pixels.length - 1; i >= 0; --i) {
			pixel = pixels[i];
			if (pixel >>> 24 == 0xFF) {
				// Each channel is weighted by 2990/5870/1140 (0.299/0.587/0.114 scaled by 10000)
				// and divided by 100 per pixel; dividing the sum by opaquePixels * 100 gives
				// 0..255. A single white pixel gives 255 * 10000 / 100 = 25500, then 25500 / 100 =
				// 255. The sum is a long, as some 84,000 white pixels would overflow an int.
				relativeLuminance += (((pixel >> 16) & 0xFF) * 2990 + ((pixel >> 8) & 0xFF) * 5870 + (pixel & 0xFF) * 1140) / 100;
				// Only fully opaque pixels are counted, so translucent background pixels do not
				// pull the average.
				++opaquePixels;
			}
		}
		// With no opaque pixels the sum stays 0 and 0 is returned, which getShadowColor treats as
		// a dark image.
		if (opaquePixels > 0) {
			relativeLuminance /= opaquePixels * 100L;
		}
		return (int) relativeLuminance;
	}

	/**
	 * Scans columns inward from each side; the first column darker than 25 on average becomes the
	 * reference, and the first pixel that deviates from it sets the edge at x - 1. A first column
	 * that is not dark ends the scan with no crop. Top and bottom are never cropped. Example:
	 * columns 0 to 4 at luminance 10 and a pixel of 200 in column 5 give cleft = 4.
	 */
	private static int[] getCropRectangle(final int[] pixels, final int w, final int h) {
		int cleft = 0;
		int cright = w;

		int foundPixelLum = -1;
		boolean found = false;
		final int leftFrom = 0;
		final int rightTo = w;
		for (int x = leftFrom; x < rightTo && !found; ++x) {
			int avgLum = 0;
			for (int y = 0; y < h; ++y) {
				int pixel = pixels[y * w + x];
				// Integer weights 299/587/114 over 1000 give a luminance from 0 to 255.
				int pixelLum = (((pixel >> 16) & 0xFF) * 299 + ((pixel >> 8) & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000;
				avgLum += pixelLum;
				if (foundPixelLum != -1 && Math.abs(foundPixelLum - pixelLum) > BORDER_LUMINANCE_DIFF) {
					found = true;
					cleft = x - 1;
					break;
				}
			}

			avgLum = avgLum / h;

			if (foundPixelLum == -1 && avgLum < BORDER_LUMINANCE) {
				cleft = x;
				foundPixelLum = avgLum;
			} else if (foundPixelLum == -1) {
				break;
			}
		}

		found = false;
		foundPixelLum = -1;
		final int rightFrom = w - 1;
		final int leftTo = 0;
		for (int x = rightFrom; x >= leftTo && !found; --x) {
			int pixelLum;
			int avgLum = 0;
			for (int y = 0; y < h; ++y) {
				int pixel = pixels[y * w + x];
				pixelLum = (((pixel >> 16) & 0xFF) * 299 + ((pixel >> 8) & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000;
				avgLum += pixelLum;
				if (foundPixelLum != -1 && Math.abs(foundPixelLum - pixelLum) > BORDER_LUMINANCE_DIFF) {
					found = true;
					cright = x - 1;
					break;
				}
			}

			avgLum = avgLum / h;

			if (foundPixelLum == -1 && avgLum < BORDER_LUMINANCE) {
				cright = x;
				foundPixelLum = avgLum;
			} else if (foundPixelLum == -1) {
				break;
			}
		}

		// Edges under 3 px are reset: with w = 100, cleft = 2 becomes 0 and cright = 98 becomes
		// 100.
		if (cleft < MIN_BORDER_WIDTH) {
			cleft = 0;
		}
		if (w - cright < MIN_BORDER_WIDTH) {
			cright = w;
		}
		return new int[]{cleft, 0, cright, h};
	}

	private static int getShadowColor(int luminance) {
		final int dark = 0xAAFFFFFF;
		final int bright = 0xAA000000;

		int shadowColor = dark;
		if (luminance > BRIGHT_IMAGE_LUMINANCE) {
			shadowColor = bright;
		}
		return shadowColor;
	}

	/**
	 * The shadow width is 4 px at the default 160 dpi, scaled by the bitmap's density: at 480 dpi
	 * it is 12. The source is drawn offset by 6 px on a fill of the shadow color, then recycled; a
	 * null bitmap or config returns null.
	 */
	private static Bitmap replaceBitmapAlphaWithShadow(Bitmap bitmap, int shadowColor) {
		Bitmap resBitmap = null;
		if (bitmap != null && bitmap.getConfig() != null) {
			final int defDensity = DisplayMetrics.DENSITY_DEFAULT;
			final int bmpDensity = bitmap.getDensity();
			final int shadowWidth = 4 * bmpDensity / defDensity;
			int newWidth = bitmap.getWidth() + shadowWidth;
			int newHeight = bitmap.getHeight() + shadowWidth;
			resBitmap = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());

			Canvas canvas = new Canvas(resBitmap);
			Paint paint = new Paint();
			paint.setColor(shadowColor);
			// A rectangle of its own: this runs on loader threads while onDraw uses RECT.
			final RectF rect = new RectF(0, 0, newWidth, newHeight);

			canvas.drawRect(rect, paint);
			canvas.drawBitmap(bitmap, shadowWidth >> 1, shadowWidth >> 1, null);

			bitmap.recycle();
		}
		return resBitmap;
	}

	// viewtreeobservers

	private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
		/**
		 * Holds the view weakly so the listener does not keep a detached view alive.
		 */
		final WeakReference<View> target;

		public PreDrawListener(View v) {
			target = new WeakReference<View>(v);
		}

		/**
		 * Removes itself only once the measured size is positive, then queues the load; it returns
		 * true so the current draw continues.
		 */
		@Override
		public boolean onPreDraw() {
			final View target = this.target.get();
			if (target != null) {
				final ViewTreeObserver vto = target.getViewTreeObserver();
				if (vto.isAlive()) {
					int width = target.getMeasuredWidth();
					int height = target.getMeasuredHeight();
					if (width > 0 && height > 0) {
						vto.removeOnPreDrawListener(this);

						removeCallbacks(mLoadFromCacheRunnable);
						post(mLoadFromCacheRunnable);
					}
				}
			}
			return true;
		}
	}

	// transformations

	private static class AutoCropTransformation implements Transformation {
		/**
		 * Crops only when the rectangle differs from the full bitmap and both sides keep more than
		 * a third of their length: for w = 300, the crop must be wider than 100. The source is
		 * recycled only when a new bitmap replaces it, as Picasso requires of a transformation.
		 */
		@Override
		public Bitmap transform(Bitmap source) {
			Bitmap result = source;
			if (source != null) {
				final int w = source.getWidth();
				final int h = source.getHeight();
				final int[] pixels = new int[w * h];
				source.getPixels(pixels, 0, w, 0, 0, w, h);
				final int[] cropRectangle = getCropRectangle(pixels, w, h);
				final int cLeft = cropRectangle[0];
				final int cTop = cropRectangle[1];
				final int cRight = cropRectangle[2];
				final int cBottom = cropRectangle[3];
				if (cRight - cLeft != w || cBottom - cTop != h) {
					if ((cRight - cLeft > w / 3) && (cBottom - cTop > h / 3)) {
						result = Bitmap.createBitmap(source, cLeft, cTop, cRight - cLeft, cBottom - cTop);
						source.recycle();
					}
				}
			}
			return result;
		}

		@Override
		public String key() {
			return "autocrop()";
		}

	}

	private static class AutoShadowTransformation implements Transformation {
		@Override
		public Bitmap transform(Bitmap source) {
			Bitmap result = source;
			// Only bitmaps with alpha are considered, and >>> 24 extracts the alpha of the
			// bottom-right pixel; an alpha of 250 or less marks the image as translucent and earns
			// the background.
			if (source != null && source.hasAlpha()) {
				final int w = source.getWidth();
				final int h = source.getHeight();
				final int[] pixels = new int[w * h];
				source.getPixels(pixels, 0, w, 0, 0, w, h);
				if ((pixels[w * h - 1] >>> 24) <= 250) {
					result = replaceBitmapAlphaWithShadow(source, getShadowColor(getBitmapRelativeLuminance(pixels)));
				}
			}
			return result;
		}

		@Override
		public String key() {
			return "autoshadow()";
		}
	}

}
