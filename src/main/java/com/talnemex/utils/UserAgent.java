/*
 * Looks up the device's default HTTP user agent once and caches it in a static instance, along
 * with an ASCII-only copy for use as a header value. getUserAgent tries
 * WebSettings.getDefaultUserAgent when ApiHelper allows it, then a throwaway WebView built on the
 * main looper, then the http.agent system property, and settles on an empty string if all give
 * nothing. A failure at any step is logged and falls through to the next.
 */
package com.talnemex.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.talnemex.baselib.app.ApplicationBase;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;

public 
class UserAgent {
	private static UserAgent sInstance;
	private final String mUserAgent;
	private final String mUserAgentEncoded;
	/**
	 * The first call does the lookup, which may block for up to a second; later calls return the
	 * cached instance.
	 */
	public static final UserAgent getInstance(Context ctx){
		if(sInstance == null){
			sInstance = getUserAgent(ctx);
		}
		return sInstance;
	}
	

	private UserAgent(@NonNull String userAgent) {
		mUserAgent = userAgent;
		mUserAgentEncoded = encodeUserAgent(userAgent);
	}

	/**
	 * Both getters return an empty string in place of null.
	 */
	public String getEncoded(){
		return mUserAgentEncoded == null ? "" : mUserAgentEncoded;
	}

	public String getAsString() {
		return mUserAgent == null ? "" : mUserAgent;
	}

	@Override
	public String toString() {
		return "UserAgent [mUserAgent=" + mUserAgent + "]";
	}

	private static String encodeUserAgent(@NonNull String userAgent) {
		String s;
		byte[] res = null;
		try {
			res = userAgent.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			LogTv.e("UserAgent", e);
		}

		try {
			// Encoding as US-ASCII above turned every non-ASCII character into '?', so "é"
			// becomes "?" and the result is a plain ASCII header value.
			s = new String(res, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			s = new String(res);
		}
		return s;
	}

	private static UserAgent getUserAgent(Context ctx){
		String userAgent = null;
		if(ApiHelper.HAS_GET_DEFAULT_USER_AGENT){
			try{
				userAgent = getUserAgentApi17(ctx);
			}catch(Throwable e){
				LogTv.e("getUserAgentApi17", e);
			}
		}
		if(TextUtils.isEmpty(userAgent)){
			try{
				userAgent = getUserAgentFromWebView(ctx);
			}catch(Throwable e){
				LogTv.e("getUserAgentFromWebView", e);
			}
		}

		if(TextUtils.isEmpty(userAgent)){
			try {
				userAgent = System.getProperty("http.agent");
			}catch(Throwable e){
				LogTv.e("System.getProperty", e);
			}
		}
		
		if(TextUtils.isEmpty(userAgent)){
			userAgent = "";
		}
		return new UserAgent(userAgent);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static final String getUserAgentApi17(Context ctx){
		return WebSettings.getDefaultUserAgent(ctx);
	}


	private static Observable<String> getUserAgentFromWebViewAsync(final Context ctx){
		return Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(final Subscriber<? super String> subscriber) {
				if (subscriber.isUnsubscribed()) {
					return;
				}
				// A WebView must be created on the UI thread, so the work is posted to a handler
				// on the application's main looper, and the result reaches the subscriber from
				// there.
				final Handler handler = new Handler(ApplicationBase.getInstance().getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						try {
							final WebView testView = new WebView(ctx);
							final WebSettings settings = testView.getSettings();
							final String userAgent = settings.getUserAgentString();
							testView.destroy();
							subscriber.onNext(userAgent);
						} catch (Exception ex) {
							LogTv.e("DeviceType", ex);
							subscriber.onNext("");
						} finally {
							subscriber.onCompleted();
						}
					}
				};
				// sendEmptyMessage fails when the looper is quitting; the observable then emits an
				// empty string at once, so the waiting caller does not sit until the timeout.
				if (!handler.sendEmptyMessage(0)) {
					LogTv.e("DeviceType", "Error while posting task in UI thread");
					subscriber.onNext("");
					subscriber.onCompleted();
				}
			}
		});
	}

	private static final String getUserAgentFromWebView(Context ctx){
		// Blocks the calling thread for at most one second; on timeout an exception is thrown,
		// which getUserAgent catches before trying the system property.
		return getUserAgentFromWebViewAsync(ctx).timeout(1, TimeUnit.SECONDS).toBlocking().first();
	}
}
