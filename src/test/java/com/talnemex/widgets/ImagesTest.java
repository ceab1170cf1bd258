/*
 * Robolectric tests that load images into BaseImageView from a local HttpStub server and check
 * several behaviours: the requested size, rounded corners, the fade-in, periodic refresh, blur,
 * luminance, failure and offline handling, and the aspect ratio. A further test checks the badged
 * install broadcast that Shortcut sends. Host places each view in a FrameLayout and records load
 * and failure callbacks. SizedImage puts the requested size and scale type into the URL, so the
 * server's request log shows what each view asked for. Loads run on other threads and are
 * delivered on the main looper, so waitUntil alternates between running the looper and short
 * sleeps.
 */
package com.talnemex.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.baselib.parcelables.SimpleUrlImage;
import com.talnemex.utils.Shortcut;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import stubserver.HttpStub;

/** J24: BaseImageView and Shortcut load through the shared Picasso from a local server. */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	/** The host of the image views, as a screen of the app would hold them. */
	public static class Host extends Activity implements BaseImageView.ImageLoadingListener, BaseImageView.ImageLoadingFailedListener {
		/**
		 * root holds the views that show adds.
		 */
		FrameLayout root;
		/**
		 * Counts onImageLoaded calls: a first load and each refresh add one.
		 */
		int loaded;
		/**
		 * The entity of the latest failed load, null until a load fails.
		 */
		IImage failed;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			root = new FrameLayout(this);
			setContentView(root);
		}

		BaseImageView show(AttributeSet attrs, int width, int height) {
			BaseImageView view = new BaseImageView(this, attrs);
			// The listeners are attached before the view is added to the layout. The blur test
			// relies on the first listener counting a load started from the src attribute.
			view.setImageLoadingListener(this);
			view.setImageLoadingFailedListener(this);
			root.addView(view, new FrameLayout.LayoutParams(width, height));
			return view;
		}

		@Override
		public void onImageLoaded() {
			loaded++;
		}

		@Override
		public void onImageLoadingFailed(ImageView imageView, IImage imageEntity) {
			failed = imageEntity;
		}
	}

	/** An image service that is asked for the size it should serve. */
	static class SizedImage extends SimpleUrlImage {
		private final int mRefreshRate;

		SizedImage(String url, int refreshRate) {
			super(url);
			mRefreshRate = refreshRate;
		}

		@Override
		public String getImageUrl(int width, int height) {
			// mPoster already carries "?t=…", so the size is added as extra query parameters, for
			// example "&w=160&h=90".
			return getUrl() + "&w=" + width + "&h=" + height;
		}

		@Override
		public String getImageUrl(int width, int height, ImageView.ScaleType scaleType) {
			// Adds the scale type's name, giving for example "&w=180&h=90&CENTER_CROP".
			return getImageUrl(width, height) + "&" + scaleType;
		}

		@Override
		public int getRefreshRate() {
			// The tests pass 0 where they expect one load and 2 where they expect a second request
			// after more than 1900 ms of looper time.
			return mRefreshRate;
		}
	}

	private HttpStub mStub;
	private String mPoster;
	private Host mHost;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the stub pick a free port, which is read back through port() for each URL.
		mStub = HttpStub.start(0, HttpStub.dataFolder());
		// Picasso outlives one test: a new path per test keeps its memory cache out of the way.
		mPoster = "http://localhost:" + mStub.port() + "/images/poster.png?t=" + System.nanoTime();
		mHost = Robolectric.buildActivity(Host.class).setup().get();
	}

	@After
	public void tearDown() {
		mStub.stop();
	}

	@Test
	public void loadsSizedImageWithRoundedCornersAndFadeIn() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.corner_radius, "10px").build();
		BaseImageView view = mHost.show(attrs, 160, 90);
		// Lays the view out at 160 x 90 first, so the URL asks for that size.
		idle();
		view.setImageEntity(new SizedImage(mPoster, 0));
		waitUntil(() -> mHost.loaded > 0);

		HttpStub.Request request = mStub.received().get(0);
		assertTrue(request.uri, request.uri.endsWith("&w=160&h=90"));
		// The OkHttp user agent shows that the request went through OkHttp.
		assertTrue(request.header("User-Agent").startsWith("okhttp/"));
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(160, bitmap.getWidth());
		assertEquals(90, bitmap.getHeight());
		assertTrue(view.mAnimation instanceof AlphaAnimation);
		assertTrue(view.mAnimation.hasStarted()); // the fade-in ran

		Canvas canvas = new Canvas(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		// ShadowCanvas records each drawn round rect; the first one carries the bounds, the radius
		// and the paint.
		ShadowCanvas.RoundRectPaintHistoryEvent corners = ((ShadowCanvas) Shadow.extract(canvas)).getDrawnRoundRect(0);
		assertEquals(160f, corners.right, 0);
		assertEquals(90f, corners.bottom, 0);
		assertEquals(10f, corners.rx, 0);
		// The corners are drawn by filling a round rect with a paint that shades it with the
		// bitmap.
		assertTrue(corners.paint.getShader() instanceof BitmapShader);
	}

	@Test
	public void refreshesAtTheImageRefreshRateWithoutFade() {
		BaseImageView view = mHost.show(null, 64, 48);
		idle();
		view.setImageEntity(new SizedImage(mPoster, 2));
		waitUntil(() -> mHost.loaded > 0);
		assertTrue(view.mAnimation.hasStarted());
		view.clearAnimation();
		// Clears the started state, so the assert at the end shows whether the refresh started the
		// fade again.
		view.mAnimation.setStartTime(Animation.START_ON_FIRST_FRAME); // not started again yet
		int requests = mStub.received().size();
		// 1900 ms of looper time is still under the refresh interval, so no second request may
		// arrive yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(requests, mStub.received().size());
		waitUntil(() -> mHost.loaded > 1);
		assertEquals(requests + 1, mStub.received().size());
		// The refresh replaced the image without starting the fade-in.
		assertFalse(view.mAnimation.hasStarted());
	}

	/** A refresh is sized, cropped and decoded as the first load was. */
	@Test
	public void refreshKeepsTheSizeAndAlphaOfTheFirstLoad() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.corner_radius, "10px").build();
		BaseImageView view = mHost.show(attrs, 160, 90);
		idle();
		view.setImageEntity(new SizedImage(mPoster, 2));
		waitUntil(() -> mHost.loaded > 1);
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(160, bitmap.getWidth());
		assertEquals(90, bitmap.getHeight());
		// Besides the size, the refreshed bitmap keeps the full-alpha ARGB_8888 config.
		assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
	}

	/** A color set as the source of a blurred view is blurred as a bitmap of its own. */
	@Test
	public void blurredColorSourceBecomesABitmap() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.blur_radius, "5")
				.addAttribute(android.R.attr.src, "@android:color/black").build();
		BaseImageView view = mHost.show(attrs, 64, 48);
		// No server is involved: the color itself is turned into a bitmap before blurring.
		waitUntil(() -> view.getDrawable() instanceof BitmapDrawable);
		assertEquals(1, mHost.loaded);
	}

	/** The shadow of a large bright image is dark: its luminance is the average over all its pixels. */
	@Test
	public void largeBrightImageHasFullLuminance() throws Exception {
		// 300 * 300 = 90,000 opaque white pixels.
		int[] white = new int[300 * 300];
		Arrays.fill(white, 0xFFFFFFFF);
		// The method is private and static, so it is reached by reflection and invoked with a null
		// receiver.
		Method luminance = BaseImageView.class.getDeclaredMethod("getBitmapRelativeLuminance", int[].class);
		luminance.setAccessible(true);
		assertEquals(255, luminance.invoke(null, (Object) white));
	}

	@Test
	public void failuresReachTheFailedListenerAndEmptyImagesShowTheStub() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.empty_stub, "@drawable/icon").build();
		BaseImageView view = mHost.show(attrs, 64, 48);
		idle();
		IImage missing = new SizedImage(mPoster.replace("poster", "missing"), 0);
		view.setImageEntity(missing);
		// The stub cannot serve the missing path, so the failure listener receives this entity.
		waitUntil(() -> mHost.failed != null);
		assertSame(missing, mHost.failed);

		// Offline, only cached images load: the server is not asked.
		Application app = RuntimeEnvironment.getApplication();
		// A connectivity broadcast flagged with no connectivity makes the view treat the device as
		// offline.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		idle();
		int requests = mStub.received().size();
		IImage offline = new SizedImage(mPoster, 0);
		view.setImageEntity(offline);
		waitUntil(() -> mHost.failed == offline);
		// The request count is unchanged, so the offline load never reached the server.
		assertEquals(requests, mStub.received().size());
		// Neither the missing image nor the offline one counted as loaded.
		assertEquals(0, mHost.loaded);

		view.setImageEntity(new SimpleUrlImage(""));
		// An empty URL shows the empty_stub drawable at once, without waiting for a load.
		assertEquals(R.drawable.icon, shadowOf(view.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aspectRatioSizesTheViewAndCropsTheImage() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.image_aspect_ratio, "2").build();
		// With WRAP_CONTENT width, a height of 90 and ratio 2, the width becomes 90 * 2 = 180. The
		// next view, 200 wide, gets a height of 200 / 2 = 100.
		BaseImageView byHeight = mHost.show(attrs, ViewGroup.LayoutParams.WRAP_CONTENT, 90);
		BaseImageView byWidth = mHost.show(attrs, 200, ViewGroup.LayoutParams.WRAP_CONTENT);
		idle();
		assertEquals(180, byHeight.getWidth());
		assertEquals(90, byHeight.getHeight());
		assertEquals(200, byWidth.getWidth());
		assertEquals(100, byWidth.getHeight());

		byHeight.setImageEntity(new SizedImage(mPoster, 0));
		waitUntil(() -> mHost.loaded > 0);
		// The request uses the measured 180 x 90 and the CENTER_CROP scale type.
		assertTrue(mStub.received().get(0).uri.endsWith("&w=180&h=90&CENTER_CROP"));
	}

	@Test
	public void shortcutInstallsBadgedIcon() {
		Uri content = Uri.parse("content://com.talnemex.test/movie/7");
		Shortcut.create(mPoster, "Movie", content, 12f);
		System.gc(); // Picasso holds its targets weakly: the load must still arrive
		// The load keeps going after the gc and ends in an install broadcast.
		waitUntil(() -> !shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());

		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Shortcut.SHORTCUT_ACTION, install.getAction());
		assertEquals("Movie", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The duplicate extra is false, so an existing shortcut with the same name is not added
		// twice.
		assertFalse(install.getBooleanExtra("duplicate", true));
		Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(content, open.getData());
		// The open intent is limited to the test app's package.
		assertEquals("com.talnemex.test", open.getPackage());
		Bitmap icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// The poster drawn at half the badge radius, the app icon inside the badge circle.
		assertEquals("Bitmap (48 x 48)\nBitmap at (6,6)\nBitmap for resource:com.talnemex.test:drawable/icon"
				+ " at (27.514801,27.514801) with height=16.970398 and width=16.970398", shadowOf(icon).getDescription());
		// A toast confirms the shortcut by name.
		assertEquals("Added shortcut \"Movie\"", ShadowToast.getTextOfLatestToast());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picasso loads on its own threads and delivers on the main looper: run that while waiting. */
	private static void waitUntil(BooleanSupplier condition) {
		// This allows up to 1000 rounds of 50 ms looper time and a 10 ms sleep: about 10 s of wall
		// time and 50 s of looper time.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Fails with "timed out" if the condition still does not hold after the last round.
		assertTrue("timed out", condition.getAsBoolean());
	}
}
