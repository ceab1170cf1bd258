package com.talnemex.baselib.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parcelables.Event;

import java.util.ArrayList;

/**
 * Shows the intent's data URL in a WebView, titled with {@link Intent#EXTRA_TITLE}. The events in
 * the "bundle" extra's "items" list are checked on every URL change: the action of each
 * URL-pattern event whose condition the new URL contains is performed.
 */
public class WebViewActivity extends BaseSupportActivity {

    public static final String KEY_BUNDLE = "bundle";
    public static final String KEY_ITEMS = "items";

    private WebView mWebView;
    private ArrayList<Event> mEvents;
    private String mLastUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        setContentView(mWebView);

        final Intent intent = getIntent();
        final String title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        final Bundle bundle = intent.getBundleExtra(KEY_BUNDLE);
        if (bundle != null) {
            // The events are app classes, so the bundle needs the app's class loader to read them.
            bundle.setClassLoader(getClassLoader());
            mEvents = bundle.getParcelableArrayList(KEY_ITEMS);
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                onUrlChanged(url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Also sees URL changes made by the page's script, which start no page load.
                super.doUpdateVisitedHistory(view, url, isReload);
                onUrlChanged(url);
            }
        });
        final Uri data = intent.getData();
        if (data != null) {
            mWebView.loadUrl(data.toString());
        }
    }

    /**
     * Performs the actions of the URL-pattern events the URL meets. The same URL reported twice in
     * a row counts once.
     */
    protected void onUrlChanged(String url) {
        if (url == null || url.equals(mLastUrl)) {
            return;
        }
        mLastUrl = url;
        if (mEvents != null) {
            for (Event event : mEvents) {
                final Action action = event.getAction();
                if (event.mConditionType == Event.TYPE_URL_PATTERN && event.mCondition != null
                        && url.contains(event.mCondition) && action != null) {
                    action.perform();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
