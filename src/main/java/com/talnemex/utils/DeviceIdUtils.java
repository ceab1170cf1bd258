/*
 * Builds identifiers and descriptive strings for the device: a device id, a per-playback id, a
 * model-and-resolution label and a short connection-type code. getDeviceId picks one of two id
 * schemes from an integer resource. Both schemes read the default SharedPreferences and write
 * their result back, so later calls reuse the stored value. Several helpers return the "empty"
 * marker, an empty string or null when a value is unavailable, and their callers test for these.
 */
package com.talnemex.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceIdUtils {

	private static final String PREF_DEVICE_ID_V_2 = "pref_device_id_v2";

	private static final String VALUE_EMPTY = "empty";

	private static final String DEFAULT_WLAN = "wlan0";

	private static final String DEFAULT_ETH = "eth0";

	public static String getDeviceId() {
		final Context context = ApplicationBase.getInstance();
		// A resource value of 1 selects the legacy scheme; any other value selects the hashed
		// scheme.
		if (context.getResources().getInteger(R.integer.device_id_version) == 1) {
			return getDeviceIdV1(context);
		} else {
			return getDeviceIdV2(context);
		}
	}

	/**
	 * Device id is the md5 hash of android_id, serial number and the MAC addresses
	 * of wlan0 and eth0; it is stored in the preferences once computed.
	 */
	@NonNull
	private static String getDeviceIdV2(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String deviceId = settings.getString(PREF_DEVICE_ID_V_2, VALUE_EMPTY);
		// Only the marker counts as unset, so once a hash is stored it is returned unchanged even
		// if its inputs later differ.
		if (deviceId.equals(VALUE_EMPTY)) {
			String serial = getSerial();
			String androidId = getAndroidId(context);
			String wlanMac = getMACAddress(DEFAULT_WLAN);
			String ethMac = getMACAddress(DEFAULT_ETH);
			// The parts are concatenated in this order before hashing, so changing the order or
			// any helper's fallback text changes every newly computed id. A missing part
			// contributes its fallback text: "empty" for the serial or an unmatched interface, ""
			// for an interface without a hardware address, and "null" for a null Android id.
			deviceId = Util.md5hash(androidId + serial + wlanMac + ethMac);
			settings.edit().putString(PREF_DEVICE_ID_V_2, deviceId).commit();
		}
		return deviceId;
	}

	@NonNull
	private static String getDeviceIdV1(Context context) {
		// If getImeiHash returns null, string concatenation appends the text "null".
		String result = getFirstPartLegacyDeviceId(context) + getImeiHash(context);
		LogTv.d("rst: " + result);
		return result;
	}

	@NonNull
	public static String getFirstPartLegacyDeviceId(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A stored value other than the marker skips all the fallbacks below.
		String result = settings.getString("device_id", VALUE_EMPTY);
		if (result.equals(VALUE_EMPTY)) {
			final String androidId = getAndroidId(context);
			result = TextUtils.isEmpty(androidId) ? result : androidId;
			LogTv.d("aid: " + result);
		}

		// Falls back to the Wi-Fi MAC and then to the serial. A null or empty MAC is mapped back
		// to the marker so that the next step still runs.
		if (result.equals(VALUE_EMPTY)) {
			result = getWiFiMac(context);
			result = TextUtils.isEmpty(result) ? VALUE_EMPTY : result;
			LogTv.d("wfm: " + result);

		}
		if (result.equals(VALUE_EMPTY)) {
			String serialNo = getSerial();
			result = TextUtils.isEmpty(serialNo) ? result : serialNo;
		}
		// The chosen raw value, even the marker, is written back on every call. A stored marker
		// still triggers the fallbacks next time.
		settings.edit().putString("device_id", result).commit();

		// The raw value becomes the absolute value of its hashCode plus an underscore, e.g.
		// "123_"; only the marker gives "emulator_".
		return (result.equals(VALUE_EMPTY) ? "emulator_" : String.valueOf(Math.abs(result.hashCode())) + "_");
	}

	@Nullable
	private static String getSerial() {
		String serialNo = VALUE_EMPTY;
		Process p = null;
		BufferedReader input = null;
		try {
			final String command = "getprop ro.serialno";
			// Reads the system property through the getprop command and keeps only the first
			// output line. A null line or an IOException leaves the marker.
			p = Runtime.getRuntime().exec(command);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = input.readLine();
			serialNo = line == null ? VALUE_EMPTY : line;

			LogTv.d("gtpr: " + serialNo);
		} catch (IOException e) {
			// keep the empty value
		} finally {
			// The reader is closed and the child process is destroyed on both the success and the
			// failure path.
			FileUtil.closeSilent(input);
			if (p != null) {
				p.destroy();
			}
		}
		return serialNo;
	}

	private static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	private static String getWiFiMac(Context context) {
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo == null ? VALUE_EMPTY : wifiInfo.getMacAddress();
	}

	public static String getMACAddress(String interfaceName) {
		String macAddress = VALUE_EMPTY;
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// A null interfaceName matches the first interface listed. The method returns on
				// the first match, so later interfaces are never checked.
				if (interfaceName != null) {
					if (!intf.getName().equalsIgnoreCase(interfaceName))
						continue;
				}
				byte[] mac = intf.getHardwareAddress();
				if (mac == null)
					return "";
				StringBuilder buf = new StringBuilder();
				for (byte aMac : mac)
					buf.append(String.format("%02X:", aMac));
				if (buf.length() > 0)
					buf.deleteCharAt(buf.length() - 1);
				return buf.toString();
			}
		} catch (Exception ignored) {
		} // for now eat exceptions
		return macAddress;
	}

	public static String getUniqPlayId() {
		// The nanosecond clock in base 36 is appended, so two calls normally differ while sharing
		// the device id prefix.
		return getDeviceId() + Long.toString(System.nanoTime(), 36);
	}

	public static String getDevice(int displayWidth, int displayHeight) {
		// When isBlackBerry is true, the resolution part is fixed to 640x480 regardless of the
		// arguments.
		return isBlackBerry() ? Util.urlEncode(Build.MODEL) + "_640x480" : Util.urlEncode(Build.MODEL) + "_"
				+ displayWidth + "x" + displayHeight;
	}

	public static String getDevice(DisplayMetrics dm) {
		return getDevice(dm.widthPixels, dm.heightPixels);
	}

	public static String getDevice(Context ctx) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		return getDevice(dm);
	}

	private static String getImeiHash(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tm) {
			try {
				if (PermissionUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
					final String imei = tm.getDeviceId();
					// Returns null when there is no telephony service, the permission is missing,
					// the IMEI is null or any Throwable is raised.
					return (null == imei ? null : String.valueOf(Math.abs(imei.hashCode())));
				}
			}
			catch (Throwable ex) {
				LogTv.e("DeviceIdUtils", ex);
			}
		}
		return null;
	}

	public static String getConnectionType(Context context) {
		// Keeps only the first letter, so every mobile code such as "m4" collapses to "m".
		return getConnectionTypeEx(context).substring(0, 1);
	}

	public static String getConnectionTypeEx(Context context) {
		String result = "o";
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != mgr) {
			NetworkInfo netInfo = mgr.getActiveNetworkInfo();
			// Only an available network in the CONNECTED state is classified. Otherwise, and for
			// connected types that are neither Wi-Fi, WiMAX nor mobile, the result stays "o".
			if (null != netInfo && netInfo.isAvailable() && netInfo.getState() == NetworkInfo.State.CONNECTED) {
				int type = netInfo.getType();
				int subType = netInfo.getSubtype();
				if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_WIMAX)
					result = "w";
				else if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_DUN
						|| type == ConnectivityManager.TYPE_MOBILE_HIPRI || type == ConnectivityManager.TYPE_MOBILE_MMS
						|| type == ConnectivityManager.TYPE_MOBILE_SUPL) {
					// Mobile subtypes map to the codes mg, me, m3, mh and m4, and any other
					// subtype gives plain "m".
					if (subType == TelephonyManager.NETWORK_TYPE_GPRS || subType == TelephonyManager.NETWORK_TYPE_CDMA)
						result = "mg";
					else if (subType == TelephonyManager.NETWORK_TYPE_EDGE || subType == TelephonyManager.NETWORK_TYPE_EVDO_0)
						result = "me";
					else if (subType == TelephonyManager.NETWORK_TYPE_UMTS || subType == TelephonyManager.NETWORK_TYPE_EVDO_A)
						result = "m3";
					else if (subType == TelephonyManager.NETWORK_TYPE_HSPA || subType == TelephonyManager.NETWORK_TYPE_HSDPA
							|| subType == TelephonyManager.NETWORK_TYPE_HSPAP || subType == TelephonyManager.NETWORK_TYPE_HSUPA
							|| subType == TelephonyManager.NETWORK_TYPE_EVDO_B)
						result = "mh";
					else if (subType == TelephonyManager.NETWORK_TYPE_LTE)
						result = "m4";
					else
						result = "m";
				}

			}
		}

		return result;
	}

	public static boolean isBlackBerry() {
		return "qnx".equals(System.getProperty("os.name", ""));
	}
}
