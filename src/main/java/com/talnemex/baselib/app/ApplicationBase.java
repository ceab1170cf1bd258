/*
 * Acts as the process-wide application object: the constructor and onCreate store it in a static
 * field that getInstance and getTypedInstance return to code that has no Context. onCreate sets up
 * shared services in a fixed order: the local broadcast manager, executor, logging, connection and
 * storage managers, preferences, language, lifecycle callbacks, and the fragment and activity
 * registries. It then runs BaseLibInit, which depends on the broadcast manager and fills
 * mPageCache, and then the library receivers. Other methods build HTTP clients, feedback URLs and
 * intents, media players, and fragments from the static key-to-class registry. Subclasses must
 * supply the storefront and may override the hooks.
 */
package com.talnemex.baselib.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.talnemex.app.EulaActivityBase;
import com.talnemex.app.PageManagerImplementation;
import com.talnemex.baselib.R;
import com.talnemex.baselib.activity.ActivityTags;
import com.talnemex.baselib.bugsnag.AppBugsnag;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parcelables.Event;
import com.talnemex.baselib.recievers.MultipleBroadcastReceiver;
import com.talnemex.baselib.recievers.RecieverCache;
import com.talnemex.baselib.recievers.StorageMountManager;
import com.talnemex.tools.preferences.Preferences;
import com.talnemex.tv.player.PlayerHeartbeatService;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.tv.player.SpbMediaPlayerStatistics;
import com.talnemex.tv.player.TalneMexMediaPlayer;
import com.talnemex.tv.player.info.PlayerInfo;
import com.talnemex.tv.player.info.PlayerInfoPreferenceUpdater;
import com.talnemex.tv.states.ITalneMexMediaPlayerStatistics;
import com.talnemex.utils.ConnectionManager;
import com.talnemex.utils.DeviceIdUtils;
import com.talnemex.utils.Email;
import com.talnemex.utils.Gender;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.TvDefaultLocalBroadcastManager;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.UserAgent;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.CachingHeaders;
import com.talnemex.utils.http.tasks.HttpTaskBase;
import com.talnemex.utils.hud.HudDebug;
import com.talnemex.utils.lifecycle.ActivityLifecycleCompat;
import com.talnemex.utils.lifecycle.ForegroundBackgroundSwitchHandler;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;
import com.talnemex.utils.log.EnvironmentInfoProvider;
import com.talnemex.utils.log.HudLogger;

import java.io.File;
import java.io.FileFilter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import rx.Observable;

public abstract class ApplicationBase extends Application {

	/**
	 * Log tag used by createFragment and createMediaPlayer.
	 */
	public static final String TAG = ApplicationBase.class.getCanonicalName();

	/**
	 * Both timeouts are in milliseconds, so 60000 is 60 seconds; getHttpClient applies them to
	 * every DefaultHttpClient it creates.
	 */
	public static final int SOCKET_TIMEOUT = 60000;

	public static final int CONNECTION_TIMEOUT = 60000;

	private static final String PREF_IMSI = "imsi";

	protected static final String PREF_DEVICE = "device";

	/**
	 * Static and shared by every caller. initFragments fills it during onCreate,
	 * registerSupportFragment adds or removes entries at any time, and getSupportFragment reads
	 * it.
	 */
	protected static final Map<String, Class<? extends Fragment>> SUPPORT_FRAGMENTS = new HashMap<String, Class<? extends Fragment>>();

	/**
	 * Assigned in the constructor and again in onCreate, so it is null only until the framework
	 * constructs the application.
	 */
	protected static ApplicationBase theApp = null;

	/**
	 * Filled by initActivities during onCreate and read by getActivityClass; a key that was never
	 * put yields null.
	 */
	protected final Map<String, Class<? extends Activity>> mActivites = new HashMap<String, Class<? extends Activity>>();

	/**
	 * A single-thread scheduled pool created in onCreate and exposed by getExecutor; it is null
	 * before onCreate runs.
	 */
	protected ScheduledExecutorService m_executorService;

	protected CachingHeaders mCachingHeaders;

	protected SharedPreferences mSharedPreferences;

	/**
	 * A hex subdirectory name computed in onCreate; getPagesCacheDir resolves it under the cache
	 * directory.
	 */
	protected String mPagesCacheDir;

	protected String mVersionName;

	/**
	 * Registered as a lifecycle callback in onCreate, so it follows every activity of the process.
	 */
	private final LastActivityFoundCallback mLastActivity = new LastActivityFoundCallback();

	public abstract String getStoreFront();

	@Deprecated
	public Gender getGender() {
		return Gender.getNotSpecified();
	}

	@Deprecated
	public Email getEmail() {
		return Email.getInvalidEmail();
	}

	public static ApplicationBase getInstance() {
		return theApp;
	}

	/**
	 * Setting theApp here lets getInstance return this object from construction onward, before
	 * onCreate has run.
	 */
	public ApplicationBase() {
		super();
		theApp = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must run before BaseLibInit, whose init obtains TvLocalBroadcastManager.getInstance to
		// register receivers. The WebView check is run only to repair its database files; its
		// result is ignored.
		initLocalBroadcastManager();
		isWebViewCorrupted(this);

		// The application class loader is used until an activity is created; the callback
		// registered below then replaces it with each new activity's loader.
		ParcelUtil.setClassLoader(getClassLoader());

		m_executorService = Executors.newScheduledThreadPool(1);
		LogTv.setEnvironmentInfoProvider(new EnvironmentInfoProvider());
		LogTv.registerLogger(HudLogger.getInstance());

		theApp = this;

		ConnectionManager.getInstance().init(this);

		StorageMountManager.getInstance().init(this);

		mVersionName = Util.getVersionName(this);
		// Hashes the build fingerprint concatenated with the version name and writes the hash as
		// hex. A new firmware build or app version gives a different name, so getPagesCacheDir
		// points to a fresh folder. A negative hash becomes an eight-digit two's-complement
		// string.
		mPagesCacheDir = Integer.toHexString((Build.FINGERPRINT + mVersionName).hashCode());
		// Calling getSharedPreferences here also fills mSharedPreferences, which applyLanguage and
		// getLanguage read directly and would otherwise dereference as null.
		Preferences.getInstance().setSharedPreferences(getSharedPreferences());

		// apply custom language on app startup
		applyLanguage(getResources());

		// Registration order is the order in which the callbacks are notified for each activity
		// event.
		ActivityLifecycleCompat.registerActivityLifecycleCallbacks(this,
				ForegroundBackgroundSwitchHandler.getInstance());
		ActivityLifecycleCompat.registerActivityLifecycleCallbacks(this, mLastActivity);
		ActivityLifecycleCompat.registerActivityLifecycleCallbacks(this, LastStartedActivityLink.getInstance());
		ActivityLifecycleCompat.registerActivityLifecycleCallbacks(this, new AbstractActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				ParcelUtil.setClassLoader(activity.getClassLoader());
			}
		});
		// The hooks receive the live maps, so subclasses fill the registries in place.
		initFragments(SUPPORT_FRAGMENTS);
		initActivities(mActivites);

		mCachingHeaders = new CachingHeaders();
		
		// The statistics manager exists only when this resource flag is true; otherwise
		// getStatisticManager returns null.
		if (getResources().getBoolean(R.bool.player_analytics)){
			this.mStatisticManager = new SpbMediaPlayerStatistics();
		}
		PlayerInfo.getInstance().getPlayerExtras().subscribe(new PlayerInfoPreferenceUpdater());

		// Copies the stored header value into a static field on HttpTaskBase for later requests.
		HttpTaskBase.sVipHeader = PreferenceUtil.getString("X-User-VID");

		// Runs BaseLibInit synchronously with a null intent. Its onReceive ignores the intent and
		// calls init with getTypedInstance, which works because theApp is already set.
		new BaseLibInit().onReceive(this, null);

		// Runs after BaseLibInit, so receivers registered by the library come after the base
		// receivers.
		initLibraryReceivers();

		HudDebug.getInstance().init(this);
	}

	/**
	 * Override to get needed data from loader by id.
	 * 
	 * @param loaderID
	 *            data defining key
	 * @param arguments
	 *            additional arguments, may be null
	 * @return preloaded data in {@link Bundle} or empty bundle by default
	 */
	@NonNull
	public Observable<Bundle> getBundleFromLoader(final int loaderID, final Bundle arguments) {
		// By default every loader id yields a single empty Bundle.
		return Observable.just(new Bundle());
	}

	@Override
	public void onTerminate() {
		// The broadcast manager is destroyed before the framework's own teardown. On production
		// devices the platform does not normally call onTerminate.
		destroyLocalBroadcastManager();

		super.onTerminate();
	}

	public File getPagesCacheDir() {
		// Builds a new File on each call and does not create the directory.
		return new File(getCacheDir(), mPagesCacheDir);
	}

	public final CachingHeaders getCachingHeaders() {
		return mCachingHeaders;
	}

	protected RecieverCache mPageCache;

	/**
	 * The page cache that BaseLibInit registers for {@link ApplicationInitBase#INTENT_FILTER_SEND_URL}.
	 */
	public RecieverCache getPageCache() {
		return mPageCache;
	}

	/**
	 * Every call returns a new client; synchronized only serializes creation. Circular redirects
	 * are allowed, and both timeouts are 60 s.
	 */
	public synchronized DefaultHttpClient getHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		httpParams.setBooleanParameter("http.protocol.allow-circular-redirects", true);
		HttpConnectionParams.setConnectionTimeout(httpParams, ApplicationBase.CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, ApplicationBase.SOCKET_TIMEOUT);
		return client;
	}

	protected OkHttpClient mDefaultOkHttpClient;

	/**
	 * Builds one client lazily and caches it. Later calls return that instance, so the Context
	 * matters only on the first call.
	 */
	public OkHttpClient getDefaultOkHttpClient(Context applicationContext) {
		if (mDefaultOkHttpClient != null) {
			return mDefaultOkHttpClient;
		}
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		// COOKIE
		CookieManager cookieManager = new CookieManager();
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		// Also installs the cookie manager as the JVM-wide default CookieHandler, so java.net
		// connections share cookies with this client.
		CookieHandler.setDefault(cookieManager);
		builder.cookieJar(new JavaNetCookieJar(cookieManager));
		// CACHING
		File cacheDir = Util.createDefaultCacheDir(applicationContext);
		// When no cache directory is available, the client is built without a disk cache.
		if (cacheDir != null) {
			long size = Util.calculateDiskCacheSize(cacheDir);
			Cache cache = new Cache(cacheDir, size);
			builder.cache(cache);
		}

		mDefaultOkHttpClient = builder.build();

		return mDefaultOkHttpClient;
	}

	@Deprecated
	public synchronized void syncCookieStore(final Context ctx) {
		// do nothing here
	}

	public void putPlaybackToStorage(String itemId, int position, int duration, boolean isCyclic) {
		// may be overridden
	}

	public String getPlatform() {
		return getString(R.string.config_platform);
	}

	public String getAppName() {
		return getString(R.string.app_name);
	}

	public ITalneMexMediaPlayerStatistics getStatisticManager() {
		return mStatisticManager;
	}

	/**
	 * Remains null unless onCreate finds the player_analytics flag true.
	 */
	protected SpbMediaPlayerStatistics mStatisticManager = null;

	public ScheduledExecutorService getExecutor() {
		return m_executorService;
	}

	private static final String WEBVIEW_DATABASE_FILE = "webview.db";
	private static final String WEBVIEW_CACHE_DATABASE_FILE = "webviewCache.db";

	/**
	 * On API 16 and lower, opens webview.db and then webviewCache.db. If opening one throws, it
	 * deletes and recreates that file and reports the repair. The method returns true only when a
	 * recreate or close also throws. On newer APIs it touches no files and returns false.
	 */
	public static boolean isWebViewCorrupted(Context context) {
		boolean isCorruped = false;
		try {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
				SQLiteDatabase webviewDB = null;
				try {
					webviewDB = context.openOrCreateDatabase(WEBVIEW_DATABASE_FILE, Context.MODE_PRIVATE, null);
				} catch (Throwable e) {
					context.deleteDatabase(WEBVIEW_DATABASE_FILE);
					webviewDB = context.openOrCreateDatabase(WEBVIEW_DATABASE_FILE, Context.MODE_PRIVATE, null);
					AppBugsnag.bugsnagNotify("WebView restored success", null);
				}
				// Closed before the variable is reused for the cache database.
				webviewDB.close();

				try {
					webviewDB = context.openOrCreateDatabase(WEBVIEW_CACHE_DATABASE_FILE, Context.MODE_PRIVATE, null);
				} catch (Throwable e) {
					context.deleteDatabase(WEBVIEW_CACHE_DATABASE_FILE);
					webviewDB = context.openOrCreateDatabase(WEBVIEW_CACHE_DATABASE_FILE, Context.MODE_PRIVATE, null);
					AppBugsnag.bugsnagNotify("WebView restored success (cache)", null);
				}
				webviewDB.close();
			}
		} catch (Throwable e2) {
			AppBugsnag.bugsnagNotify("WebView restore fail", null);
			isCorruped = true;
		}
		return isCorruped;
	}

	/**
	 * Counts the entries in /sys/devices/system/cpu/ whose whole name is cpu followed by digits.
	 * For example, cpu0 to cpu3 give 4, while cpufreq and cpuidle are rejected because the regex
	 * must match the full name. Any exception, including a null listing, leaves the result at 1.
	 */
	public static int availableProcessors() {
		int result = 1;
		try {
			// count the cpuN entries exposed by sysfs
			File dir = new File("/sys/devices/system/cpu/");
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
						return true;
					}
					return false;
				}
			}
			File[] files = dir.listFiles(new CpuFilter());
			result = files.length;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Substitutes each placeholder in the template. For example, version name 1.2 with versionCode
	 * 34 becomes 1.2(34); the version is empty if the package lookup throws. A null storeFront
	 * becomes an empty string, and a valid email is appended as /email/ followed by the address.
	 */
	public String getFeedbackURL(final String templateURL, final String hash, final String storeFront,
			final Email email) {
		String appVersionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersionName = Util.getVersionName(this) + "(" + String.valueOf(packageInfo.versionCode) + ")";
		} catch (Throwable ex) {
		}

		String nextLink = templateURL.replace("$LANGUAGE$", getLanguage()).replace("$STOREFRONT$",
				storeFront == null ? "" : storeFront);
		nextLink = nextLink.replace("$APPVERSION$", appVersionName).replace("$HASH$", hash);
		nextLink = nextLink.replace("$PLATFORM$", getPlatform());

		if (email.isValid()) {
			nextLink += "/email/" + email.getAsString();
		}

		return nextLink;
	}

	public String getFeedbackURL(final String hash, final String storeFront, final Email email) {
		return getFeedbackURL(getString(R.string.feedback_url_template), hash, storeFront, email);
	}

	public String getFeedbackURL(final String hash) {
		// The default getEmail returns an invalid email, so no email suffix is added unless a
		// subclass overrides it.
		return getFeedbackURL(hash, getStoreFront(), getEmail());
	}

	public String getFeedbackURL(final String templateURL, final String hash) {
		return getFeedbackURL(templateURL, hash, getStoreFront(), getEmail());
	}

	/**
	 * Returns the stored language preference, falling back to the current locale's language. It
	 * depends on mSharedPreferences, which is set during onCreate.
	 */
	public String getLanguage() {
		return mSharedPreferences.getString(getResources().getString(R.string.switch_language), theApp
				.getResources().getConfiguration().locale.getLanguage());
	}


	public UserAgent getUserAgent() {
		return UserAgent.getInstance(this);
	}

	protected String mCASId;

	public void showFeedbackView() {
		Intent intent = getFeedbackIntent();
		TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
	}

	@NonNull
	public Intent getFeedbackIntent() {
		// The same random hash goes into the feedback URL and into the event's action. The event
		// matches the /bug/sent/ticket/ URL pattern, and its action is a local broadcast to
		// INTENT_FILTER_SEND_LOG carrying that hash, so the logged report and the page share one
		// id.
		Intent intent = new Intent(ApplicationInitBase.INTENT_FILTER_WEB_TARGET_HANDLER);
		Bundle bundle = new Bundle();
		String hash = UUID.randomUUID().toString();
		ArrayList<Event> links = new ArrayList<Event>(1);
		Event link = new Event(Event.TYPE_URL_PATTERN, "/bug/sent/ticket/", new Action(Action.TYPE_LOCAL_BROADCAST,
				ApplicationInitBase.INTENT_FILTER_SEND_LOG, hash, 0));
		links.add(link);
		bundle.putParcelableArrayList("items", links);
		bundle.putString("href", getFeedbackURL(hash));
		intent.putExtra("bundle", bundle);
		return intent;
	}

	/**
	 * A stored language replaces both the default locale and the given resources' configuration.
	 * Without a stored language, only the case in the comment below changes anything; otherwise
	 * nothing changes.
	 */
	public void applyLanguage(Resources resources) {
		// The preference key is read from this application's resources even when a different
		// Resources object is passed in.
		String lang = mSharedPreferences.getString(getResources().getString(R.string.switch_language), null);
		if (lang != null) {
			Locale locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			resources.updateConfiguration(config, resources.getDisplayMetrics());
		} else {
			// change language to Russian, if default language setting is Ukrainian
			Locale locale = getResources().getConfiguration().locale;
			if (locale.getLanguage().equals("uk")) {
				Locale locRu = new Locale("ru", "RU");
				Locale.setDefault(locRu);
				Configuration configRu = new Configuration();
				configRu.locale = locRu;
				resources.updateConfiguration(configRu, resources.getDisplayMetrics());
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends ApplicationBase> T getTypedInstance() {
		// The cast is unchecked. If T does not match the actual application class, the
		// ClassCastException surfaces at the caller's assignment.
		return (T) theApp;
	}

	/**
	 * Created lazily on first use and final, so every caller shares one preferences file.
	 */
	public final SharedPreferences getSharedPreferences() {
		if (mSharedPreferences == null) {
			// The name matches the default shared preferences file for this package.
			mSharedPreferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		}
		return mSharedPreferences;
	}

	public static Fragment getSupportFragment(final String key, final Context ctx) {
		return getSupportFragment(key, ctx, null);
	}

	public static Fragment getSupportFragment(final String key, final Context ctx, final Bundle args) {
		// An unregistered key gives a null class, so createFragment returns null.
		Class<? extends Fragment> cl = SUPPORT_FRAGMENTS.get(key);
		return createFragment(args, cl);
	}

	/**
	 * Passing a null class removes the key instead of storing null.
	 */
	public static void registerSupportFragment(String key, Class<? extends Fragment> clazz) {
		if (clazz == null) {
			SUPPORT_FRAGMENTS.remove(key);
		} else {
			SUPPORT_FRAGMENTS.put(key, clazz);
		}
	}

	/**
	 * Needs a public no-argument constructor. Any instantiation failure is logged and null is
	 * returned, and a null class also returns null.
	 */
	protected static <TFragment extends Fragment> TFragment createFragment(final Bundle args,
			final Class<TFragment> cl) {
		TFragment fragment = null;
		if (cl != null) {
			try {
				fragment = cl.newInstance();
				fragment.setArguments(args);
			} catch (Exception e) {
				LogTv.e(TAG, e.getLocalizedMessage());
				fragment = null;
			}
		}

		return fragment;
	}

	public Class<? extends Activity> getActivityClass(String key) {
		return mActivites.get(key);
	}

	public String getUserAgreementPath() {
		// may be overridden
		return null;
	}

	/**
	 * Starts as the base player class; setMediaPlayerClass swaps it for a subclass that
	 * createMediaPlayer instantiates.
	 */
	private Class<? extends TalneMexMediaPlayer> mMediaPlayerClass = TalneMexMediaPlayer.class;

	public <T extends TalneMexMediaPlayer> void setMediaPlayerClass(Class<T> mediaPlayerClass) {
		mMediaPlayerClass = mediaPlayerClass;
	}

	@Deprecated
	public final String getDeviceId_2() {
		return DeviceIdUtils.getDeviceId();
	}

	/**
	 * Computed lazily by creating a temporary player, reading its id and releasing it. If the id
	 * comes back null, the next call repeats the whole process.
	 */
	public String getContentAuthoritySystemId() {
		if (mCASId == null) {
			TalneMexMediaPlayer mp = createMediaPlayer();
			if (mp != null) {
				mCASId = mp.getContentAuthoritySystemId();
				mp.release();
			}
		}
		return mCASId;
	}

	public TalneMexMediaPlayer createMediaPlayer() {
		TalneMexMediaPlayer player;

		try {
			// If the configured class cannot be instantiated, the base TalneMexMediaPlayer is used
			// instead.
			player = mMediaPlayerClass.newInstance();
		} catch (Exception e) {
			LogTv.e(TAG, e); // this should never happen
			player = new TalneMexMediaPlayer();
		}
		// Every player passes through this hook, including the fallback instance.
		PlayerUtils.onSpbPlayerCreated(player);

		return player;
	}

	protected void initLocalBroadcastManager() {
		TvLocalBroadcastManager.init(TvDefaultLocalBroadcastManager.getInstance(this));
	}

	protected void destroyLocalBroadcastManager() {
		TvLocalBroadcastManager.destroy();
	}

	protected void initFragments(final Map<String, Class<? extends Fragment>> map) {
	}

	protected void initActivities(final Map<String, Class<? extends Activity>> activities) {
		// The default registry maps the EULA tag to EulaActivityBase; an override that does not
		// call super loses this entry.
		activities.put(ActivityTags.EULA, EulaActivityBase.class);
	}

	@NonNull
	public PageManagerImplementation getPageManager() {
		return PageManagerImplementation.EMPTY;
	}

	public PlayerHeartbeatService createHeartbeatService(final PlayerHeartbeatService.PlayerInfoProvider argsProvider) {
		return new PlayerHeartbeatService(argsProvider);
	}

	public void initLibraryReceivers() {
		// Calls onReceive directly, in the same thread, with an intent whose action is
		// INTENT_FILTER_INIT.
		new MultipleBroadcastReceiver().onReceive(this, new Intent(INTENT_FILTER_INIT));
	}



	public static final String INTENT_FILTER_INIT = "com.talnemex.tv.intent_init";
}
