package com.talnemex.test;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.TextView;

import com.talnemex.utils.http.ApacheHttpClientRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.HttpStub;

/**
 * Starts the app as a launcher would, with Robolectric as its host: the application the manifest names, then the
 * launcher activity (or, with -Dview=<url>, the activity that a VIEW intent of that URL resolves to, as another app
 * sends it). It follows the activities the app starts, hands their results back, saves a PNG of each screen
 * under target/start/ and prints the texts it shows. -Dpress=a,b,... presses, in order, the views with those ids as a
 * user would (waiting until each shows); "back", "home" and "launcher" are the device's own keys. The device is a
 * landscape screen, as a TV's. The app's log goes to the file that the logcat stand-in (stubs/bin/logcat) reads.
 * Not part of the default test run: mvn test -Dtest=StartRun -Dpress=play
 */
@RunWith(ApacheHttpClientRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StartRun.Browser.class, StartRun.BufferQueue.class, StartRun.PlatformPlayer.class}, qualifiers = "land")
public class StartRun {
	private static final File OUT = new File("target/start");
	private static final long STEP_WAIT_MS = Long.getLong("wait.ms", 15 * 60 * 1000L);

	private static HttpStub sServer;
	private final Deque<Opened> mStack = new ArrayDeque<>();
	private int mShots;
	private String mLastScreen = "";

	/** An activity of the app, with the request that started it. */
	private static class Opened {
		final ActivityController<? extends Activity> controller;
		final Intent request;
		final int requestCode;

		Opened(ActivityController<? extends Activity> controller, Intent request, int requestCode) {
			this.controller = controller;
			this.request = request;
			this.requestCode = requestCode;
		}

		Activity activity() {
			return controller.get();
		}
	}

	/** The servers are up before the application is created: it loads the player filters at once. */
	@BeforeClass
	public static void startServer() throws IOException {
		sServer = HttpStub.start();
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Test
	public void start() throws Exception {
		OUT.mkdirs();
		deviceLog();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				String url = ReflectionHelpers.getField(dataSource, "dataSource");
				ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationOf(url), 500);
				try {
					fetch(url);
				} catch (IOException e) {
					// a stream that cannot be loaded is reported as a device's player reports it
					info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
				}
				return info;
			}
		});

		Application app = RuntimeEnvironment.getApplication();
		System.out.println("[start] application " + app.getClass().getName());
		String view = System.getProperty("view");
		Intent launch = view != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(view))
				: app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch, -1);
		settle(2000);

		String press = System.getProperty("press", "");
		for (String step : press.split(",")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			if (mStack.isEmpty()) {
				System.out.println("[start] the app has no activity left for: " + step);
				break;
			}
			System.out.println("[start] press " + step);
			press(step);
			settle(2000);
		}
		System.out.println("[start] done; activities left: " + mStack.size());
	}

	private void press(String step) {
		Opened top = mStack.peek();
		if ("back".equals(step)) {
			top.activity().onBackPressed();
		} else if ("home".equals(step)) {
			top.controller.pause().stop();
		} else if ("launcher".equals(step)) {
			top.controller.restart().resume();
		} else {
			int id = top.activity().getResources().getIdentifier(step, "id", top.activity().getPackageName());
			long end = System.currentTimeMillis() + STEP_WAIT_MS;
			View view = null;
			while (System.currentTimeMillis() < end) {
				top = mStack.peek();
				view = top == null ? null : top.activity().findViewById(id);
				if (view != null && view.isShown()) {
					break;
				}
				tick();
			}
			if (view == null || !view.isShown()) {
				throw new AssertionError("no view " + step + " shows on " + (top == null ? "no activity" : top.activity()));
			}
			show("before " + step);
			view.performClick();
		}
	}

	/** Runs the app for the given time of its clock, following what it starts and finishes. */
	private void settle(long ms) {
		for (long t = 0; t < ms; t += 100) {
			tick();
		}
	}

	private void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			Thread.sleep(3);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		follow();
		String toast = ShadowToast.getTextOfLatestToast();
		if (toast != null) {
			System.out.println("[start] toast: " + toast);
			ShadowToast.reset();
		}
		if (!mStack.isEmpty()) {
			String screen = texts(mStack.peek().activity().getWindow().getDecorView());
			if (!screen.replaceAll("\\d", "").equals(mLastScreen.replaceAll("\\d", ""))) {
				show(null);
			}
		}
	}

	/** The device's log buffer: Robolectric's log, appended to the file that stubs/bin/logcat reads. */
	static void deviceLog() throws IOException {
		String file = System.getenv("LOGCAT_FILE");
		if (file != null) {
			ShadowLog.stream = new PrintStream(new FileOutputStream(file, true), true);
		}
	}

	/** Opens the activities the app started and closes the ones it finished, as Android would. */
	private void follow() {
		for (Opened o : new ArrayList<>(mStack)) {
			ShadowActivity.IntentForResult started = shadowOf(o.activity()).getNextStartedActivityForResult();
			if (started != null) {
				// The same start is also queued for the whole app.
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				open(started.intent, started.requestCode);
				return;
			}
		}
		Intent other = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (other != null) {
			open(other, -1);
			return;
		}
		Opened top = mStack.peek();
		if (top != null && top.activity().isFinishing()) {
			ShadowActivity finished = shadowOf(top.activity());
			top.controller.pause();
			mStack.pop();
			System.out.println("[start] " + top.activity().getClass().getSimpleName() + " finished");
			Opened parent = mStack.peek();
			if (parent != null) {
				parent.controller.restart();
				if (top.requestCode >= 0) {
					shadowOf(parent.activity()).receiveResult(top.request, finished.getResultCode(), finished.getResultIntent());
				}
				parent.controller.resume();
			}
			top.controller.stop().destroy();
			if (parent != null) {
				show(null);
			}
		}
	}

	private void open(Intent intent, int requestCode) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.resolveActivity(app.getPackageManager());
		if (component == null || !app.getPackageName().equals(component.getPackageName())) {
			printExternal(intent);
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		System.out.println("[start] start " + cls.getSimpleName() + " " + intent);
		Opened parent = mStack.peek();
		if (parent != null) {
			parent.controller.pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		mStack.push(new Opened(controller, intent, requestCode));
		if (parent != null) {
			parent.controller.stop();
		}
		show(null);
	}

	/** An activity outside the app, such as the system's chooser: printed, not run. */
	private void printExternal(Intent intent) {
		System.out.println("[start] outside the app: " + intent);
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		Intent shown = inner != null ? inner : intent;
		if (inner != null) {
			System.out.println("[start]   chooser title: " + intent.getCharSequenceExtra(Intent.EXTRA_TITLE));
			System.out.println("[start]   chooser intent: " + inner);
		}
		Bundle extras = shown.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				System.out.println("[start]   " + key + " = "
						+ (value instanceof String[] ? String.join(", ", (String[]) value) : value));
			}
		}
		Uri stream = shown.getParcelableExtra(Intent.EXTRA_STREAM);
		if (stream != null) {
			try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
				System.out.println("[start]   attachment " + stream + ": " + HttpStub.readAll(in).length + " bytes");
			} catch (IOException | RuntimeException e) {
				System.out.println("[start]   attachment " + stream + " cannot be read: " + e);
			}
		}
	}

	/** Saves a PNG of the top activity's screen and prints its texts. */
	private void show(String why) {
		Activity activity = mStack.peek().activity();
		View root = activity.getWindow().getDecorView();
		String screen = texts(root);
		mLastScreen = screen;
		File png = new File(OUT, String.format("%02d-%s.png", ++mShots, activity.getClass().getSimpleName()));
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		System.out.println("[start] screen " + png + (why == null ? "" : " (" + why + ")") + ": "
				+ activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
		System.out.println(screen.isEmpty() ? "    (no text)" : screen);
	}

	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(sb.length() > 0 ? "\n" : "").append("    ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** The host's media info for the platform player: the HLS playlist's length, or -1 while it is live. */
	static int durationOf(String url) {
		try {
			String playlist = new String(fetch(url), "UTF-8");
			if (!playlist.contains("#EXT-X-ENDLIST")) {
				return -1;
			}
			double seconds = 0;
			Matcher m = Pattern.compile("#EXTINF:([0-9.]+)").matcher(playlist);
			while (m.find()) {
				seconds += Double.parseDouble(m.group(1));
			}
			return (int) (seconds * 1000);
		} catch (IOException e) {
			return -1;
		}
	}

	static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try (InputStream in = connection.getInputStream()) {
			return HttpStub.readAll(in);
		} finally {
			connection.disconnect();
		}
	}


	/**
	 * The browser's part, which Robolectric's WebView does not play: a page a WebView is asked for is loaded from its
	 * server, and each console.log line of its script goes to that WebView's WebChromeClient, or its load error to the
	 * WebViewClient.
	 */
	@Implements(WebView.class)
	public static class Browser extends ShadowWebView {
		private static final Pattern CONSOLE_LOG = Pattern.compile("console\\.log\\(\"((?:[^\"\\\\]|\\\\.)*)\"\\)");

		@RealObject
		private WebView mView;

		@Implementation
		@Override
		protected void loadUrl(final String url) {
			super.loadUrl(url);
			final Handler main = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String page = new String(fetch(url), "UTF-8");
						Matcher m = CONSOLE_LOG.matcher(page);
						int line = 0;
						while (m.find()) {
							final ConsoleMessage message = new ConsoleMessage(m.group(1), url, ++line,
									ConsoleMessage.MessageLevel.LOG);
							main.post(new Runnable() {
								@Override
								public void run() {
									if (getWebChromeClient() != null) {
										getWebChromeClient().onConsoleMessage(message);
									}
								}
							});
						}
					} catch (final IOException e) {
						main.post(new Runnable() {
							@Override
							public void run() {
								if (getWebViewClient() != null) {
									getWebViewClient().onReceivedError(mView, -2, e.toString(), url);
								}
							}
						});
					}
				}
			}, "browser").start();
		}
	}

	/**
	 * The device's buffer queue behind a Surface made from a SurfaceTexture, which Robolectric's native graphics
	 * leave out: such a surface is valid, hands out its canvas, and each frame posted on it signals the texture's
	 * frame listener, as the native queue does. Surfaces it did not make go on to Robolectric.
	 */
	@Implements(Surface.class)
	public static class BufferQueue extends ShadowNativeSurface {
		private static final Map<Long, WeakReference<SurfaceTexture>> QUEUES = new ConcurrentHashMap<>();
		private static final Set<Long> LOCKED = ConcurrentHashMap.newKeySet();
		private static final AtomicLong IDS = new AtomicLong();

		@Implementation
		protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
			long id = IDS.incrementAndGet();
			QUEUES.put(id, new WeakReference<>(texture));
			return id;
		}

		@Implementation
		protected static boolean nativeIsValid(long id) {
			return QUEUES.containsKey(id) || reflector(Natives.class).nativeIsValid(id);
		}

		/** The lock holds the surface until the frame is posted, as a reference of its own. */
		@Implementation
		protected static long nativeLockCanvas(long id, Canvas canvas, Rect dirty) {
			if (QUEUES.containsKey(id)) {
				LOCKED.add(id);
				return id;
			}
			return reflector(Natives.class).nativeLockCanvas(id, canvas, dirty);
		}

		@Implementation
		protected static void nativeUnlockCanvasAndPost(long id, Canvas canvas) {
			WeakReference<SurfaceTexture> texture = QUEUES.get(id);
			if (texture == null) {
				reflector(Natives.class).nativeUnlockCanvasAndPost(id, canvas);
			} else {
				ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
						ReflectionHelpers.ClassParameter.from(WeakReference.class, texture));
			}
		}

		@Implementation
		protected static void nativeRelease(long id) {
			if (!LOCKED.remove(id) && QUEUES.remove(id) == null) {
				reflector(Natives.class).nativeRelease(id);
			}
		}

		@ForType(Surface.class)
		interface Natives {
			@Static @Direct boolean nativeIsValid(long id);

			@Static @Direct long nativeLockCanvas(long id, Canvas canvas, Rect dirty);

			@Static @Direct void nativeUnlockCanvasAndPost(long id, Canvas canvas);

			@Static @Direct void nativeRelease(long id);
		}
	}

	/**
	 * The platform player's picture, which Robolectric's MediaPlayer does not draw: from its start until it pauses,
	 * stops or is released, plain frames on its surface by the app's clock, at the engine stand-in's rate (25 a
	 * second). The shadow completes a live stream (no duration) at once, where a device plays on: frames go on then.
	 */
	@Implements(MediaPlayer.class)
	public static class PlatformPlayer extends ShadowMediaPlayer {
		private Surface mSurface;
		private final Runnable mFrame = new Runnable() {
			@Override
			public void run() {
				if (getState() != State.STARTED && getState() != State.PLAYBACK_COMPLETED) {
					return;
				}
				if (mSurface != null && mSurface.isValid()) {
					Canvas canvas = mSurface.lockCanvas(null);
					canvas.drawColor(Color.DKGRAY);
					mSurface.unlockCanvasAndPost(canvas);
				}
				getHandler().postDelayed(this, 1000 / 25);
			}
		};

		@Implementation
		protected void _setVideoSurface(Surface surface) {
			mSurface = surface;
		}

		@Implementation
		@Override
		protected void start() {
			super.start();
			getHandler().removeCallbacks(mFrame);
			getHandler().post(mFrame);
		}
	}
}
