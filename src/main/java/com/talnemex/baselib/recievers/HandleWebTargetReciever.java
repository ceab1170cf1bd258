/*
 * Opens a URL carried by a broadcast. "market" links go to a plain view intent; other URLs open in
 * an external browser activity or in WebViewActivity. Target and mode come either from a "bundle"
 * extra (its "href", always WebView) or from the "target" and "default_browser" extras. Every
 * launch goes through startActivity, which uses the last started activity from
 * LastStartedActivityLink and does nothing when there is none.
 */
package com.talnemex.baselib.recievers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnemex.baselib.activity.WebViewActivity;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.utils.lifecycle.LastStartedActivityLink;

import java.util.List;

public class HandleWebTargetReciever extends BroadcastReceiver {

    /**
     * Compared case-sensitively with the parsed URI scheme.
     */
    public static final String MARKET_SCHEME = "market";

    /**
     * Fallback component, used when no activity resolves the view intent.
     */
    private static final String DEFAULT_BROWSER_PACKAGE = "com.android.browser";
    private static final String DEFAULT_BROWSER_CLASS = "com.android.browser.BrowserActivity";

    protected final Context mContext;

    /**
     * Title from the latest broadcast's EXTRA_TITLE, forwarded to WebViewActivity.
     */
    protected String mTitle;

    public HandleWebTargetReciever(Context context) {
        mContext = context;
    }

    @Deprecated
    public HandleWebTargetReciever(LastActivityFoundCallback lastActivity,
            Context ctx) {
        mContext = ctx;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bb = intent.getBundleExtra("bundle");
        boolean defaultBrowser;
        String target;
        if (bb != null) {
            // Lets values in the bundle be unparcelled with this app's classes.
            bb.setClassLoader(this.getClass().getClassLoader());
            defaultBrowser = false;
            target = bb.getString("href");

        } else {
            // With no "default_browser" extra, the URL opens in the external browser.
            defaultBrowser = intent.getBooleanExtra("default_browser", true);
            target = intent.getStringExtra("target");
        }
        mTitle = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (!TextUtils.isEmpty(target)) {
            Uri data = Uri.parse(target);
            if (data != null) {
                String scheme = data.getScheme();
                if (scheme != null && scheme.equals(MARKET_SCHEME)) {
                    Intent market = new Intent(Intent.ACTION_VIEW, data);
                    startActivity(market);
                } else {
                    if (defaultBrowser) {

                        openInBrowser(data);

                    } else {

                        openInWebViewActivity(data, intent);

                    }
                }
            }
        }
    }

    /**
     * Pins the intent to the first resolved activity, so no chooser is shown. If nothing resolves,
     * it falls back to the stock browser component, which startActivity clears and retries if it
     * is missing. With no current activity, the lookup is skipped.
     */
    protected void openInBrowser(Uri uri) {

        Intent chooser = new Intent(Intent.ACTION_VIEW, uri).setFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_FROM_BACKGROUND);
        Activity activity = LastStartedActivityLink.getActivity();
        if (activity != null) {
            List<ResolveInfo> infoList = activity
                    .getPackageManager().queryIntentActivities(
                            chooser, 0);
            if (infoList.size() > 0) {

                ActivityInfo activityInfo = infoList.get(0).activityInfo;
                chooser.setClassName(activityInfo.packageName,
                        activityInfo.name);
            } else {
                chooser.setClassName(DEFAULT_BROWSER_PACKAGE,
                        DEFAULT_BROWSER_CLASS);
            }
        }

        startActivity(chooser);

    }

    protected void openInWebViewActivity(Uri uri, Intent intent) {

        // Copying the received intent carries its extras, including "bundle", to WebViewActivity
        // along with the URI and title.
        Intent webView = new Intent(intent);
        webView.setClass(mContext, WebViewActivity.class);
        webView.setData(uri);
        webView.putExtra(Intent.EXTRA_TITLE, mTitle);
        startActivity(webView);

    }

    /**
     * On ActivityNotFoundException, clears the explicit component and retries as an implicit
     * intent; other exceptions are dropped.
     */
    private void startActivity(Intent intent) {
        Activity activity = LastStartedActivityLink.getActivity();
        if (activity != null) {

            try {

                activity.startActivity(intent);

            } catch (ActivityNotFoundException e) {

                try {
                    intent.setComponent(null);
                    activity.startActivity(intent);
                } catch (Exception ex) {
                }

            } catch (Exception e) {
            }

        }
    }

}
