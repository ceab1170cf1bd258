/*
 * Routes ACTION_SEARCH intents, at creation or through onNewIntent, to onSearchIntent. That method
 * broadcasts the intent locally and schedules a progress dialog. The dialog appears only if
 * hideProgress is not called within 500 ms, and it is created with a 2000 ms timeout. A new intent
 * cancels any pending dialog and collapses the search view before it is handled.
 */
package com.talnemex.baselib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.utils.dialogs.DialogProgress;

public abstract class BaseSearchableSupportActivity extends BaseSupportActivity {

    /**
     * If results come back within this delay, hideProgress cancels the dialog before it ever
     * shows.
     */
    private static final int SEARCH_PROGRESS_LAUNCH_DELAY_MS = 500;
	private static final int SEARCH_PROGRESS_TIMEOUT_MS = 2000;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before the first handleIntent call, because both intent paths post
        // to or cancel on this handler.
        mHandler = new Handler();
        handleIntent(getIntent(), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Drops a dialog still pending from an earlier search, so only the new search schedules
        // one.
        mHandler.removeCallbacks(mLaunchProgress);
        handleIntent(intent, true);
    }

    /**
     * Clears the query without submitting it, then collapses; returns true only when the search
     * item existed and its view actually collapsed.
     */
    public boolean collapseSearchView() {
        boolean collapsed = false;
        if (mOptionsMenu != null) {
            MenuItem item = mOptionsMenu.findItem(R.id.menu_search);
            if (item != null) {
                SearchView view = (SearchView) MenuItemCompat.getActionView(item);
                view.setQuery("", false);
                collapsed = MenuItemCompat.collapseActionView(item);
            }
        }
        return collapsed;
    }

    private void handleIntent(final Intent intent, boolean collapseSearchView) {
        // Intents without the search action are ignored; at creation the search view is not
        // collapsed.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            if (collapseSearchView) {
                collapseSearchView();
            }
            onSearchIntent(intent);
        }
    }

    private final Runnable mLaunchProgress = new Runnable() {
        @Override
        public void run() {
			showDialog(DialogProgress.newInstance(SEARCH_PROGRESS_TIMEOUT_MS));
        }
    };

    protected void onSearchIntent(Intent intent) {
        int flags = intent.getFlags();
        // Intents relaunched from recents carry FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, so an old
        // search is not broadcast again.
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            sendLocalBroadcast(intent);
            showProgressDialog();
        }
    }

    protected void showProgressDialog() {
        mHandler.postDelayed(mLaunchProgress, SEARCH_PROGRESS_LAUNCH_DELAY_MS);
    }

    /**
     * Only cancels the pending launch; a dialog that has already appeared is not dismissed here.
     */
    public void hideProgress() {
        mHandler.removeCallbacks(mLaunchProgress);
    }

}
