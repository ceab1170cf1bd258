package com.talnemex.baselib.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TypefaceManager;
import com.talnemex.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class ActivityAbout extends BaseSupportActivity {

	private static final String TAG = "ActivityAbout";

	private TextView mCopyright;

	private Button mRateButton;
	private Button mUserAgreementButton;
	private WebView mUserAgreementWebView;

	/**
	 * Set on the UI thread when the agreement bytes arrive, so until then each tap on the
	 * agreement button submits another download.
	 */
	private boolean isEulaLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		mCopyright = (TextView) findViewById(R.id.copyright);
		TextView build = (TextView) findViewById(R.id.build);
		TextView version = (TextView) findViewById(R.id.version);
		TextView versionAndBuild = (TextView) findViewById(R.id.version_and_build);

		mUserAgreementWebView = (WebView) findViewById(android.R.id.message);
		mRateButton = (Button) findViewById(R.id.rate);
		mUserAgreementButton = (Button) findViewById(R.id.legal);

		// Any of these views may be absent from the layout, so each text is set only when its view
		// was found.
		if (version != null)
			version.setText(getString(R.string.only_version) + " " + Util.getVersionName(this));

		if (build != null)
			build.setText(getString(R.string.only_build) + " " + Util.getVersionCode(this));

		if (versionAndBuild != null)
			versionAndBuild.setText(getString(R.string.version,Util.getVersionName(this), Util.getVersionCode(this)));

		// The year comes from the device clock when the activity is created.
		if (mCopyright != null)
			mCopyright.setText(getString(R.string.copyright, new GregorianCalendar().get(GregorianCalendar.YEAR)));

		TypefaceManager.updateTextViewTypeface(mRateButton, "sans-serif-light", Typeface.NORMAL);
		TypefaceManager.updateTextViewTypeface(mUserAgreementButton, "sans-serif-light", Typeface.NORMAL);

		if (mRateButton != null)
			mRateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showGooglePlay(ActivityAbout.this);
				}
			});

		if (mUserAgreementButton != null)
			mUserAgreementButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Nothing happens without the WebView; the first tap downloads, and any tap
					// after a successful load just re-enters agreement mode.
					if (mUserAgreementWebView != null) {
						if (isEulaLoaded) {
							switchAgreementMode(true);
						} else {
							ApplicationBase.getInstance().getExecutor().submit(new OfferDownloadRunnable());
						}
					}
				}
			});
	}

	public static void showGooglePlay(Context context) {
		String appPackageName = context.getApplicationContext().getPackageName();
		Uri uri = Uri.parse("market://details?id=" + appPackageName);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
				Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			context.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * The about screen adds no fragments of either kind.
	 */
	@Override
	protected void addNoUiFragments(FragmentManager supportFragmentManager) {
	}

	@Override
	protected void addUiFragments(FragmentManager supportFragmentManager) {
	}

	@Override
	public void onBackPressed() {
		// While the agreement is visible, back returns to the main about view instead of finishing
		// the activity.
		if (mUserAgreementWebView.getVisibility() == View.VISIBLE) {
			switchAgreementMode(false);
		} else {
			super.onBackPressed();
		}
	}

	protected void switchAgreementMode(boolean isAgreementModeEnable) {
		// INVISIBLE rather than GONE, so hidden views keep their layout space and the screen does
		// not reflow when switching.
		int visibility = isAgreementModeEnable ? View.INVISIBLE : View.VISIBLE;
		View logoPanel = findViewById(R.id.logo_panel);
		if (logoPanel != null) {
			logoPanel.setVisibility(visibility);
		}
		if (mRateButton != null) {
			mRateButton.setVisibility(visibility);
		}
		if (mUserAgreementButton != null) {
			mUserAgreementButton.setVisibility(visibility);
		}
		if (mCopyright != null) {
			mCopyright.setVisibility(visibility);
		}
		mUserAgreementWebView.setVisibility(isAgreementModeEnable ? View.VISIBLE : View.INVISIBLE);
	}

	private void setLicenseAgreementMessage(byte[] data) {

		TypedValue typedValue = new TypedValue();
		int[] attrs = new int[]{android.R.attr.textColorPrimaryNoDisable};
		// Reads the primary text color from the theme for the agreement text and falls back to
		// white when it is not resolved; the array is recycled right after.
		TypedArray ta = obtainStyledAttributes(typedValue.data, attrs);
		int textColorDef = ta.getColor(0, Color.WHITE);
		ta.recycle();

		switchAgreementMode(true);

		try {
			// The flag is set before rendering, so a render failure caught below still stops
			// further downloads.
			isEulaLoaded = true;
			Util.setHtmlAsText(data, mUserAgreementWebView, textColorDef, getResources().getColor(R.color.main_background_color));
		} catch (Throwable t) {
		}
	}

	/**
	 * Runs off the UI thread so network and resource reads don't block it; results go back through
	 * runOnUiThread because views may only be touched on the UI thread.
	 */
	private class OfferDownloadRunnable implements Runnable {

		final String mAgreementPath;

		OfferDownloadRunnable() {
			ApplicationBase app = ApplicationBase.getInstance();
			// The path is captured when the runnable is built, on the UI thread at tap time.
			mAgreementPath = app.getUserAgreementPath();
		}

		@Override
		public void run() {
			InputStream is = null;
			try {
				// no remote agreement path configured: use the bundled EULA
				if (TextUtils.isEmpty(mAgreementPath)) {
					is = getResources().openRawResource(R.raw.eula);
				} else {
					// OkHttp's URL factory exposes the client as an HttpURLConnection; any status
					// other than 200 disconnects and logs, leaving the screen unchanged.
					OkUrlFactory urlFactory = new OkUrlFactory(new OkHttpClient());
					URL url = new URL(mAgreementPath);
					HttpURLConnection connection = urlFactory.open(url);
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						connection.disconnect();
						handleOfferError();
						return;
					}
					is = connection.getInputStream();
				}
				byte[] buffer = new byte[4096];
				int len;
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				// Copies the whole stream into memory in 4096-byte chunks; read returns -1 at end
				// of stream, which ends the loop.
				while ((len = is.read(buffer)) > 0) {
					output.write(buffer, 0, len);
				}
				final byte[] data = output.toByteArray();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setLicenseAgreementMessage(data);
					}
				});
			} catch (Exception e) {
				// Any failure, such as a malformed URL or an I/O error, logs the stack trace and
				// the path and changes nothing on screen.
				e.printStackTrace();
				handleOfferError();
			} finally {
				// The stream is closed on both the success and failure paths, and errors from
				// close are ignored.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}

		private void handleOfferError() {
			LogTv.e(TAG, "offer download error from url " + mAgreementPath);
		}
	}

}
