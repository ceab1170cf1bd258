package com.talnemex.baselib.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.talnemex.baselib.R;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.OnOptionsItemsHandler;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

/**
 * Base activity implementation that uses Action Bar and Fragments and support old Android versions
 * Uses android-support-v4.jar and android-support-v7-appcompat.jar
 */
public abstract class ActionBarFragmentSupportActivity extends AppCompatActivity {

    /**
     * This view is shown as action view of the refresh menu item while refreshing
     */
    private View mRefreshIndeterminateProgressView = null;
    /**
     * Keeps current state of refresh indeterminate action item
     */
    private boolean mIsRefreshing = false;
    /**
     * Starts as an empty reference so get() returns null before any handler is set, and dispatch
     * can skip the handler without a null check on the field.
     */
    private Reference<OnOptionsItemsHandler> mOptionsItemsHandler = new SoftReference<>(null);
    protected Menu mOptionsMenu;

    /**
     * The listener is held only weakly, so the caller must keep its own strong reference or the
     * handler may vanish at any collection. Returns this for chaining.
     */
    public ActionBarFragmentSupportActivity setOnOptionsItemsHandler(OnOptionsItemsHandler listener) {
        mOptionsItemsHandler = new WeakReference<>(listener);
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The handler gets the menu first, before search and refresh handling read it.
        dispatchOnOptionItemHandler(menu);
        mOptionsMenu = menu;
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        if (searchMenuItem != null)
            handleSearchView(searchMenuItem);
        // A rebuilt menu has new items, so the cached progress view is dropped; the next refresh
        // inflates a fresh one and makes the new refresh item visible.
        mRefreshIndeterminateProgressView = null;
        // Reapplies a refresh state that was set before this menu existed.
        if (mIsRefreshing)
            setRefreshActionItemState(menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTitle(CharSequence title) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    public CharSequence getBarTitle() {
        ActionBar ab = getSupportActionBar();
        return (ab != null) ? ab.getTitle() : super.getTitle();
    }

    @Override
    @SuppressLint("NewApi")
    public void invalidateOptionsMenu() {
        if (ApiHelper.HAS_INVALIDATE_OPTIONS_MENU)
            super.invalidateOptionsMenu();
        else
            supportInvalidateOptionsMenu();
    }

    private boolean isEmptyString(CharSequence title) {
        return TextUtils.isEmpty(title) || (title.toString().trim().length() == 0);
    }

    /**
     * Set the current state of refresh indeterminate progress animation
     * If currently used menu has {@link R.id#menu_refresh} item, this item will be shown as progress indicator
     * (indeterminate progress icon)
     *
     * @param isRefreshing If true, progress will be show. Progress if hidden otherwise
     */
    public void setRefreshActionItemState(boolean isRefreshing) {
        // Only a real change rebuilds the menu; onCreateOptionsMenu then applies the stored state.
        if (mIsRefreshing != isRefreshing) {
            mIsRefreshing = isRefreshing;
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Set the current state of refresh indeterminate progress animation
     * If currently used menu has {@link R.id#menu_refresh} item, this item will be shown as progress indicator
     * (indeterminate progress icon)
     *
     * @param isRefreshing If true, progress will be show. Progress if hidden otherwise
     */
    public void setRefreshActionItemState(Menu optionsMenu, final boolean isRefreshing) {
        // Stored even when the menu or its refresh item is missing, so the next menu creation
        // still picks it up.
        mIsRefreshing = isRefreshing;
        //set Refresh Button
        if (optionsMenu == null)
            return;
        //get refresh menu item
        final MenuItem refreshItem = optionsMenu.findItem(R.id.menu_refresh);
        //check if there is such menu item
        if (refreshItem == null)
            return;
        if (isRefreshing) {
            //create indeterminate progress view from actionbar_indeterminate_progress.xml
            if (mRefreshIndeterminateProgressView == null) {
                mRefreshIndeterminateProgressView = getLayoutInflater().inflate(R.layout.actionbar_indeterminate_progress, null);
                // The item is made visible only when the view is first inflated for the current
                // menu.
                refreshItem.setVisible(true);
            }
            //show indeterminate progress view instead of refresh icon
            MenuItemCompat.setActionView(refreshItem, mRefreshIndeterminateProgressView);
        } else
            //remove indeterminate progress view
            MenuItemCompat.setActionView(refreshItem, null);
    }

    @SuppressLint("NewApi")
    private void handleSearchView(MenuItem searchMenuItem) {
        // The cast requires the search item's action view to be the appcompat SearchView; any
        // other type throws ClassCastException.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.search_hint_market));
            MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem menuItem) {
                    return true; // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                    ActionBar ab = getSupportActionBar();
                    CharSequence title = (ab != null) ? ab.getTitle() : getTitle();
                    return true; // Return true to collapse action view
                }
            });
            SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
            // Searchable config is looked up for this activity's own component; without it the
            // view is shown but left unconfigured.
            if (searchManager != null && ApiHelper.HAS_SEARCHABLE_INFO) {
                SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
                if (info != null)
                    searchView.setSearchableInfo(info);
            }
        }
    }

    @Override
    public void onBackPressed() {
        //handle back pressed when search view is expanded
        if (mOptionsMenu != null) {
            MenuItem searchMenuItem = mOptionsMenu.findItem(R.id.menu_search);
            // Back first collapses an expanded search view and consumes the press; only a press
            // with search collapsed reaches default handling.
            if (searchMenuItem != null && MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                MenuItemCompat.collapseActionView(searchMenuItem);
                return;
            }
        }
        super.onBackPressed();
    }

    private void dispatchOnOptionItemHandler(Menu menu) {
        OnOptionsItemsHandler handler = mOptionsItemsHandler.get();
        if (handler != null)
            handler.onCreateOptionsMenu(menu);
    }

}
