/*
 * Static helpers that keep settings, playback positions, cookies and string lists in Android
 * SharedPreferences. General keys live in the application's default store. That store is reached
 * through ApplicationBase, or through the lazily cached copy in getSharedPrefs. VOD positions go
 * to a separate <package>_vods_positions store. Typed getters return the caller's default for an
 * empty key, or when the stored value has another type, and every setter commits synchronously.
 * Many keys are built by adding a prefix or suffix to an id, so the matching getter must build the
 * same key.
 */
package com.talnemex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

public class PreferenceUtil {
	/**
	 * Key prefix joined with a category id; the suffixes below are joined after a VOD name in the
	 * positions store.
	 */
	public static final String VIDEO_ID_FOR_CAT = "catId_";
	private static final String DURATION = "_duration";
	private static final String POSITION = "_position";
	private static final String OFFLINE = "_offline";
	
	private static final String BANDWIDTH_VALUE = "_bandwidth_value_v1";
    private static final String BANDWIDTH_GSM_LIMIT = "_bandwidth_gsm_limit";
    private static final String BANDWIDTH_WIFI_LIMIT = "_bandwidth_wifi_limit";
    private static final String BANDWIDTH_INDEX = "_bandwidth_index";
	
	private static final String SWITCHER_PATH = "switcher_path_"; //+i
	private static final String SWITCHER_DEEP = "switcher_deep";
	
	private static final String HLS_ENABLED = "hls_enabled";
	
	private static final String ETAG = "ETAG_";
	
	private static final String TT_TRACK_DEFAULT_LANGUAGE = "tt_track_default_language";
	
    private static final String AUDIO_TRACK_DEFAULT_LANGUAGE = "audio_track_default_language";
	
	/**
	 * Filled lazily by getSharedPrefs and getSharedPrefsVodPos; the first holds the default store,
	 * the second the VOD positions store.
	 */
	private static SharedPreferences mShared;
	private static SharedPreferences mSharedVodsPositions;
	
	/**
	 * Shared Gson instance used by saveStringList and readStringList.
	 */
	public static final Gson GSON = new Gson();

	@Deprecated
	public static boolean isChromecast() {
		// True only when castConnected holds true and castConnType holds 1; missing keys give
		// false.
		return getBool("castConnected", false) && 
					getInt("castConnType", 0) == 1;
	}
	
	public static String getETag(String key) {
		return getString(ETAG + key);
	}
	public static void setETag(String key, String value) {
		setString(ETAG + key, value);
	}
	public static String getString(String key) {
		return getString(key, "");
	}

	public static String getString(String key, String def) {
		try {
			// An empty key skips the lookup; a ClassCastException, thrown when the key holds a
			// non-string value, also yields def.
			if (!TextUtils.isEmpty(key)) {
				ApplicationBase app = ApplicationBase.getInstance();
				SharedPreferences shared = app.getSharedPreferences();
				return shared.getString(key, def);
			} else return def;
		} catch (ClassCastException e) {
			return def;
		}
	}
	public static void setString(String key, String value) {
		if (!TextUtils.isEmpty(key)) {
			ApplicationBase app = ApplicationBase.getInstance();
			SharedPreferences.Editor shared = app.getSharedPreferences().edit();
			// An empty or null value removes the key instead of storing it, so a later
			// getString(key, "d") returns "d" rather than an empty string.
			if (TextUtils.isEmpty(value))
				shared.remove(key);
			else shared.putString(key, value);
			shared.commit();
		}
	}

	public static void setFloat(String key, Float value) {
		if (!TextUtils.isEmpty(key)) {
			final ApplicationBase app = ApplicationBase.getInstance();
			final SharedPreferences.Editor shared = app.getSharedPreferences().edit();
			// A null Float removes the key, as setString does for empty strings.
			if (value == null)
				shared.remove(key);
			else
				shared.putFloat(key, value);
			shared.commit();
		}
	}

	public static float getFloat(String key, float def) {
		try {
			if (!TextUtils.isEmpty(key)) {
				final ApplicationBase app = ApplicationBase.getInstance();
				return app.getSharedPreferences().getFloat(key, def);
			} else return def;
		} catch (ClassCastException e) {
			return def;
		}
	}

	public static String getVideoForCategory(String catId) {
		return getString(VIDEO_ID_FOR_CAT + catId);
	}
	public static String getVideoForCategory(String catId, String def) {
		// An empty category id returns def without touching the store.
		return TextUtils.isEmpty(catId)? def: 
				getString(VIDEO_ID_FOR_CAT + catId, def);
	}
	public static void setVideoIdForCategory(String catId, String videoId) {
		setString(VIDEO_ID_FOR_CAT + catId, videoId);
	}

	public static void setTimedTextTrackDefaultLanguage(String value) {
		setString(TT_TRACK_DEFAULT_LANGUAGE, value);
	}

	public static String getTimedTextTrackDefaultLanguage() {
		// und is the ISO 639 code for an undetermined language and is returned until a language is
		// saved.
		return getString(TT_TRACK_DEFAULT_LANGUAGE, "und");
	}

	public static void setAudioTrackDefaultLanguage(String value) {
		setString(AUDIO_TRACK_DEFAULT_LANGUAGE, value);
	}

	public static String getAudioTrackDefaultLanguage() {
		return getString(AUDIO_TRACK_DEFAULT_LANGUAGE, getInitialAudioTrackLanguage());
	}

	/**
	 * Gets initial audio track language, returns current default locale if {@link R.string#default_content_locale} is not defined
	 */
	private static String getInitialAudioTrackLanguage() {
		Locale locale=Locale.getDefault();
		String defaultLocale =ApplicationBase.getInstance().getString(R.string.default_content_locale);
		if (!TextUtils.isEmpty(defaultLocale))
			locale =new Locale(defaultLocale);

		// getISO3Language turns a two-letter code into three letters, for example en into eng, so
		// the result matches three-letter values such as und.
		return locale.getISO3Language();
	}

	public static void setBandwidthValue(int value) {
		setInt(BANDWIDTH_VALUE, value);
	}
    public static void setBandwidthLimitForGSM(int value) {
        setInt(BANDWIDTH_GSM_LIMIT, value);
    }
    public static void setBandwidthLimitForWiFi(int value) {
        setInt(BANDWIDTH_WIFI_LIMIT, value);
    }

	public static int getBandwidthValue() {
		return getInt(BANDWIDTH_VALUE, 0);
	}
    public static int getBandwidthLimit() {
        // Each network type has its own limit, chosen by whether ConnectionManager reports Wi-Fi
        // at the moment of the call; an unset limit reads as 0.
        return ConnectionManager.getInstance().isWifi() ? getInt(BANDWIDTH_WIFI_LIMIT, 0) : getInt(BANDWIDTH_GSM_LIMIT, 0);
    }

	public static void setVodPosition(final String vodName, final int position, final int duration) {
		setVodPosition(vodName, position, duration, false);
	}
	
	/**
	 * Position, duration and offline flag are written under three suffixed keys in one commit so
	 * they stay consistent; the three-argument overload stores offline as false.
	 */
	public static void setVodPosition(final String vodName, final int position, final int duration, boolean offline) {
		if (!TextUtils.isEmpty(vodName)) {
			final SharedPreferences.Editor shared = getSharedPrefsVodPos().edit();
			shared.putInt(vodName+POSITION, position);
			shared.putInt(vodName+DURATION, duration);
			shared.putBoolean(vodName + OFFLINE, offline);
			shared.commit();
		}
	}
	
	public static boolean hasOfflinePlaybackPosition(final String vodName) {
		try {
			return getSharedPrefsVodPos().getBoolean(vodName + OFFLINE, false);
		} catch (ClassCastException e) {	
			return false;
		}
	}
	
	public static int[] getVodPosition(final String vodName, final int defPosition, final int defDuration) {
		// Starts from the defaults, so an empty name returns {defPosition, defDuration}; each
		// value falls back on its own if only one key is stored.
		final int[] res = new int[] { defPosition, defDuration };
		if (!TextUtils.isEmpty(vodName)) {
			final SharedPreferences shared = getSharedPrefsVodPos();
			res[0] = shared.getInt(vodName+POSITION, defPosition); 
			res[1] = shared.getInt(vodName+DURATION, defDuration);
		}
		return res;
	}
	
	public static float getPreferredWatchProgressInPercents(final String movieId, final float onlineProgressInPercents) {
		float realProgressInPercents = onlineProgressInPercents;
		// Online progress is kept unless an offline position was saved for this movie.
		if (PreferenceUtil.hasOfflinePlaybackPosition(movieId)) {
			final int[] pos = PreferenceUtil.getVodPosition(movieId, -1, 0);
			float offlineProgressInPercents = 0;
			// Percent is floored from position over duration, e.g. 450 of 1000 gives 45; a missing
			// position (-1) or zero duration leaves 0.
			if (pos.length > 0 && pos[0] > 0 && pos[1] > 0)
				offlineProgressInPercents = ((float) Math.floor(100f * pos[0] / pos[1]));
			// The larger value wins and ties keep the online figure: online 30 and offline 45 give
			// 45.
			realProgressInPercents = Float.compare(onlineProgressInPercents, offlineProgressInPercents) >= 0 ? 
					onlineProgressInPercents: offlineProgressInPercents;
		}
		return realProgressInPercents;
	}
	
	public static void setCookies(String cookieTag, List<Cookie> cookies) {
		// All cookies are saved as one string under cookieTag plus the first cookie's domain, the
		// same key getCookieString builds from tag and domain; an empty list writes nothing.
		if(!cookies.isEmpty()) {
			setString(cookieTag+cookies.get(0).getDomain(), makeCookieString(cookies));
		}
	}

	public static void clearCookies() {
		SharedPreferences sharedPref = ApplicationBase.getInstance().getSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		// Removes every key in the default store whose name contains AUTH_COOKIE, so only cookies
		// saved under such a tag are cleared; one commit covers all removals.
		for(String key: sharedPref.getAll().keySet()) {
			if(key.contains("AUTH_COOKIE")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public static String makeCookieString(List<Cookie> cookies) {
		ArrayList<String> strCookies = new ArrayList<>();
		for(Cookie cookie: cookies) {
			strCookies.add(cookie.getName()+"="+cookie.getValue());
		}
		StringBuilder builder = new StringBuilder();
		for(String str: strCookies) {
			builder.append(str).append(';');
		}
		// Drops the trailing separator so two cookies give "a=1;b=2"; an empty list gives an empty
		// string.
		if(builder.length()>0) {
			builder.setLength(builder.length()-1);
		}
		return builder.toString();
	}

	public static String getCookieString(String domain, String tag) {
		return PreferenceUtil.getString(tag+domain);
	}
	public static void clearVodPosition(final String vodName) {
		getSharedPrefsVodPos().edit().remove(vodName+POSITION).remove(vodName+DURATION).commit();
	}
	public static float getVodProgress(final String vodName) {
		float res = 0;
		if (!TextUtils.isEmpty(vodName)) {
			final SharedPreferences shared = getSharedPrefsVodPos();
			final int pos = shared.getInt(vodName+POSITION, 0); 
			final int dur = shared.getInt(vodName+DURATION, 0);
			// Unlike getPreferredWatchProgressInPercents this is a fraction: 450 of 1000 gives
			// 0.45, and a zero or missing duration gives 0.
			res = dur > 0? ((float) pos) / dur: 0;
		}
		return res;
	}
	
	public static int getInt(String key, int def) {
		try {
			if (!TextUtils.isEmpty(key)) {
				ApplicationBase app = ApplicationBase.getInstance();
				SharedPreferences shared = app.getSharedPreferences();
				return shared.getInt(key, def);
			} else return def;
		} catch (ClassCastException e) {
			return def;
		}
	}
	public static void setInt(String key, int value) {
		if (!TextUtils.isEmpty(key)) {
			ApplicationBase app = ApplicationBase.getInstance();
			SharedPreferences.Editor shared = app.getSharedPreferences().edit();
			shared.putInt(key, value);
			shared.commit();
		}
	}
	public static boolean getBool(String key, boolean def) {
		try {
			if (!TextUtils.isEmpty(key)) {
				// Reads through the cached store from getSharedPrefs, while the other getters ask
				// ApplicationBase on each call.
				return getSharedPrefs().getBoolean(key, def);
			} else return def;
		} catch (ClassCastException e) {
			return def;
		}
	}
	public static void putBool(String key, boolean value) {
		if (!TextUtils.isEmpty(key)) {
			ApplicationBase app = ApplicationBase.getInstance();
			SharedPreferences.Editor shared = app.getSharedPreferences().edit();
			shared.putBoolean(key, value);
			shared.commit();
		}
	}
	
	public static void removeKey(String key) {
		ApplicationBase app = ApplicationBase.getInstance();
		SharedPreferences.Editor shared = app.getSharedPreferences().edit();
		shared.remove(key);
		shared.commit();
	}
	
	public static boolean hasKey(String key) {
		return getSharedPrefs().contains(key);
	}
	
	public static void setLong(String key, long value) {
		if (!TextUtils.isEmpty(key)) {
			final ApplicationBase app = ApplicationBase.getInstance();
			final SharedPreferences.Editor shared = app.getSharedPreferences().edit();
			shared.putLong(key, value);
			shared.commit();
		}
	}
	
	public static long getLong(String key, long def) {
		try  {
			if (!TextUtils.isEmpty(key)) {
				final ApplicationBase app = ApplicationBase.getInstance();
				return app.getSharedPreferences().getLong(key, def);
			} else return def;
		} catch (Exception e) {
			return def;
		}
	}

	private static SharedPreferences getSharedPrefs() {
		if (mShared == null) {
			ApplicationBase app = ApplicationBase.getInstance();
			mShared = app.getSharedPreferences();
		}
		return mShared;
	}

	private static SharedPreferences getSharedPrefsVodPos() {
		if (mSharedVodsPositions == null) {
			ApplicationBase app = ApplicationBase.getInstance();
			// Separate private file named after the package, so clearAll, which clears only the
			// default store, leaves positions intact.
			mSharedVodsPositions = app.getSharedPreferences(app.getPackageName()+"_vods_positions", Context.MODE_PRIVATE);
		}
		return mSharedVodsPositions;
	}
	
	public static int[] getSwitcherSelectionState() {
		SharedPreferences pref = getSharedPrefs();
		// The depth key says how many per-level keys to read; with no saved state the result is an
		// empty array.
		int iLevel = pref.getInt(SWITCHER_DEEP, 0);
		int result[] = new int[iLevel];
		for (int i = 0; i < result.length; i++) {
			result[i] = pref.getInt(SWITCHER_PATH + String.valueOf(i), 0);
		}
		return result;
	}
	
	public static void setSwitcherSelectionState(int[] state) {
		if (state != null) {
			SharedPreferences.Editor pref = PreferenceUtil.getSharedPrefs().edit();
			// Stores the depth, then one key per level: {2,0,5} gives switcher_deep 3 and
			// switcher_path_0..2 as 2, 0, 5. Keys left from a deeper earlier state are not read
			// past the new depth.
			pref.putInt(SWITCHER_DEEP, state.length);
			for (int i = 0; i < state.length; i++) {
				pref.putInt(SWITCHER_PATH + String.valueOf(i), state[i]);
			}
			pref.commit();
		}
	}
	
	
	public static boolean isHlsEnabled() {
		// When ApiHelper.HLS_SUPPORTED is false, HLS is reported off and setHlsEnabled stores
		// nothing; otherwise an unset value counts as enabled.
		return ApiHelper.HLS_SUPPORTED && getBool(HLS_ENABLED, true);
	}

	public static void setHlsEnabled(boolean value) {
		if (ApiHelper.HLS_SUPPORTED)
			putBool(HLS_ENABLED, value);
	}

	public static void saveStringList(
		final String key,
		final List<String> strings
	) {
		if (strings != null) {
			// The list is wrapped in StringArrayPage so the JSON is an object with an items array;
			// a null list leaves any stored value unchanged.
			final StringArrayPage page = new StringArrayPage();
			page.items = strings;
			final String json = GSON.toJson(page);
			setString(key, json);
		}
	}

	public static List<String> readStringList(
		final String key
	) {
		final String json = getString(key);
		List<String> list = null;
		// An absent key gives null, while a stored empty list comes back as an empty list.
		if (!TextUtils.isEmpty(json)) {
			final StringArrayPage page = GSON.fromJson(json, StringArrayPage.class);
			if (page != null)
				list = page.items;
		}
		return list;
	}

	public static void clearAll() {
		getSharedPrefs().edit().clear().commit();
	}

	/**
	 * JSON wrapper whose items field maps to the items array written by saveStringList.
	 */
	public static final class StringArrayPage {
		public List<String> items;
	}
}
