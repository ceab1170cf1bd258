/*
 * Builds a screen around a DrawerLayout whose main, menu and content layouts come from XML
 * attributes read when the fragment is inflated. onInflate reads those attributes, onCreateView
 * inflates the layouts, and an ActionBarDrawerToggle is then created and synced in onStart. The
 * toggle's callbacks fade the action bar container as the drawer slides, but only while hiding is
 * enabled. The static helpers find the instance by FRAGMENT_ID in an activity's support
 * FragmentManager and close it, lock it, route menu items to it or switch the home button between
 * drawer and back mode.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.R;
import com.talnemex.baselib.activity.ActivityUtils;
import com.talnemex.baselib.bugsnag.AppBugsnag;
import com.talnemex.utils.Util;

/**
 * Base class for drawer
 */
@Deprecated
public class DrawerMenuFragment extends BaseFragment {

    /**
     * Bundle key for the action bar container's visibility, written in onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String ACTION_BAR_VISIBILITY_KEY = "action_bar_visibility";

    /**
     * Every static helper looks the fragment up by this id, so it only works when the fragment is
     * placed under R.id.main_activity_menu.
     */
    public static final int FRAGMENT_ID = R.id.main_activity_menu;

    /**
     * Set only while hiding on drawer open is enabled and the fragment is attached. The drawer
     * callbacks use non-null as their signal to change the bar's visibility and alpha.
     */
    private View mActionBarContextView;

    private int mActionBarVisibility;

    /**
     * Starts from the boolean resource and can be overridden by the hide_action_bar_on_drawer_open
     * attribute.
     */
    private boolean mHideActionBarOnDrawerOpen;

    /**
     * Zero means no menu layout is inflated into the drawer.
     */
    private int mLayoutMenu = 0;

    /**
     * Zero means no content layout is inflated into R.id.container.
     */
    private int mLayoutContent = 0;

    /**
     * If this layout has no R.id.drawer_layout, mDrawerLayout stays null and no toggle is created.
     */
    private int mLayoutMain = R.layout.activity_menu_content;

    public DrawerLayout mDrawerLayout;

    /**
     * Null when there is no drawer layout; every use checks for that.
     */
    public ActionBarDrawerToggle mDrawerToggle;

    /**
     * Captured in onCreateOptionsMenu so the search view can be collapsed when the drawer opens;
     * stays null if the menu has no R.id.menu_search.
     */
    private MenuItem mSearchItem;

    /**
     * Local broadcast action sent each time the drawer finishes closing.
     */
    public static final String ACTION_DRAWER_CLOSED = "action_drawer_closed";

    @Override
    public void onInflate(Context activity, AttributeSet attrs, Bundle savedInstanceState) {
        // The context must be an Activity, or this cast throws ClassCastException.
        onInflate((Activity) activity, attrs, savedInstanceState);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        init(activity, attrs);
    }

    private void init(Context activity, AttributeSet attrs) {
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.DrawerMainMenu);
        // The resource value is read first, so it serves as the default for the attribute lookup
        // below.
        mHideActionBarOnDrawerOpen = activity.getResources().getBoolean(R.bool.action_bar_hides_on_drawer_opens);
        try {
            mLayoutMenu = a.getResourceId(R.styleable.DrawerMainMenu_layout_menu, 0);
            mLayoutContent = a.getResourceId(R.styleable.DrawerMainMenu_layout_content, 0);
            mLayoutMain = a.getResourceId(R.styleable.DrawerMainMenu_layout_main, R.layout.activity_menu_content);
            mHideActionBarOnDrawerOpen = a.getBoolean(R.styleable.DrawerMainMenu_hide_action_bar_on_drawer_open, mHideActionBarOnDrawerOpen);
        } finally {
            // The TypedArray is recycled even if a lookup throws.
            a.recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the framework attaches the returned root.
        final ViewGroup root = (ViewGroup) inflater.inflate(mLayoutMain, container, false);
        if (root != null) {
            mDrawerLayout = (DrawerLayout) root.findViewById(R.id.drawer_layout);
            initDrawer(mDrawerLayout);
            if (mLayoutMenu != 0) {
                initMenu(inflater, root, mLayoutMenu);
            }
            if (mLayoutContent != 0) {
                // Content is inflated with an inflater built from the activity, not with the
                // inflater passed in.
                initContent(LayoutInflater.from(getActivity()), root, mLayoutContent);
            }
        }
        return root;
    }

    /**
     * Sets whether action bar should be hidden of the drawer if it is opened.
     *
     * @param hideActionBarOnDrawerOpen if true the action bar will be hidden
     *                                  if the drawer is opened.
     */
    public void setHideActionBarOnDrawerOpen(boolean hideActionBarOnDrawerOpen) {
        mHideActionBarOnDrawerOpen = hideActionBarOnDrawerOpen;
        // Turning hiding on while the drawer is already open hides the bar at once. Turning it off
        // restores the bar first and only then drops the reference, because updateVisibility does
        // nothing once the view is null.
        if (mHideActionBarOnDrawerOpen) {
            mActionBarContextView = Util.getActionBarContainer(getActivity());
            if (isDrawerOpen()) {
                updateVisibility(View.INVISIBLE);
                Util.setAlpha(mActionBarContextView, 0);
            }
        } else {
            if (isDrawerOpen()) {
                updateVisibility(View.VISIBLE);
                Util.setAlpha(mActionBarContextView, 1);
            }
            mActionBarContextView = null;
        }
    }

    /**
     * Called to init menu with items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(menu != null) {
            mSearchItem = menu.findItem(R.id.menu_search);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Visibility is saved only while the container is being tracked.
        if (outState != null && mActionBarContextView != null) {
            mActionBarVisibility = mActionBarContextView.getVisibility();
            outState.putInt(ACTION_BAR_VISIBILITY_KEY, mActionBarVisibility);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // onAttach runs before onCreate, so the container is already set here when hiding is
        // enabled; a missing key falls back to VISIBLE.
        if (savedInstanceState != null && mActionBarContextView != null) {
            mActionBarVisibility = savedInstanceState.getInt(ACTION_BAR_VISIBILITY_KEY, View.VISIBLE);
            updateVisibility(mActionBarVisibility);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mDrawerToggle != null) {
            // Lets the toggle adjust its indicator to the new configuration.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Uses whatever flag init or setHideActionBarOnDrawerOpen has set before attach.
        if (mHideActionBarOnDrawerOpen) {
            mActionBarContextView = Util.getActionBarContainer(activity);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity's view so it is not held after detach.
        mActionBarContextView = null;
    }

    private void initMenu(LayoutInflater inflater, ViewGroup container, int layoutId) {
        // The menu goes into R.id.main_activity_switcher, which is also the view the open, close
        // and lock checks treat as the drawer.
        ViewGroup switcherContainer = (ViewGroup) container.findViewById(R.id.main_activity_switcher);
        if (switcherContainer != null) {
            inflater.inflate(layoutId, switcherContainer, true);
        }
    }

    private void initContent(LayoutInflater inflater, ViewGroup container, int layoutId) {
        try {
            final ViewGroup contentContainer = (ViewGroup) container.findViewById(R.id.container);
            if (contentContainer != null) {
                inflater.inflate(layoutId, contentContainer, true);
            }

        } catch (Throwable t) {
            // Any Throwable from content inflation is reported and swallowed, so the view is still
            // returned, with no content.
            AppBugsnag.bugsnagNotify(t, null);
        }
    }

    private void initDrawer(DrawerLayout drawer) {
        if (drawer != null) {
            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            mDrawerToggle = new ActionBarDrawerToggle(
                    getActivity(), /* host Activity */
                    drawer, /* DrawerLayout object */
                    R.string.open_link, /* "open drawer" description for accessibility */
                    R.string.close /* "close drawer" description for accessibility */
            ) {
                // Restores the bar, rebuilds the options menu, and then broadcasts
                // ACTION_DRAWER_CLOSED.
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    if (mActionBarContextView != null) {
                        updateVisibility(View.VISIBLE);
                        Util.setAlpha(mActionBarContextView, 1);
                    }
                    if (getActivity() != null) {
                        // Redraw menu without hiding items
                        ActivityCompat.invalidateOptionsMenu(getActivity());
                    }
                    sendLocalBroadcast(new Intent(ACTION_DRAWER_CLOSED));
                }

                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    if (mActionBarContextView != null) {
                        // Visibility is forced back to VISIBLE while sliding so the fade shows
                        // even after onDrawerOpened made the bar INVISIBLE.
                        updateVisibility(View.VISIBLE);
                        // Alpha falls as the drawer opens; an offset of 0.25 gives alpha 0.75, and
                        // a fully open drawer (offset 1) gives 0.
                        Util.setAlpha(mActionBarContextView, 1 - slideOffset);
                    }
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (mActionBarContextView != null) {
                        updateVisibility(View.INVISIBLE);
                        Util.setAlpha(mActionBarContextView, 0);
                    }
                    final Activity activity = getActivity();
                    if (activity != null) {
                        ActivityCompat.invalidateOptionsMenu(activity);
                    }
                    // The open drawer covers the search field, so any expanded search is reset.
                    collapseSearchView();

                    // Focus moves into the drawer so that key navigation starts there.
                    drawerView.requestFocus();
                }
            };

            // Set the drawer toggle as the DrawerListener
            drawer.setDrawerListener(mDrawerToggle);
        }
    }

    /**
     * Clears the query without submitting it (false), then collapses the action view; does nothing
     * if the menu had no search item.
     */
    private void collapseSearchView() {
        if(mSearchItem != null) {
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
            if (searchView != null) {
                //Clear the query
                searchView.setQuery("", false);
            }
            //Collapse the search widget
            MenuItemCompat.collapseActionView(mSearchItem);
        }
    }

    private void updateVisibility(int visibility) {
        if (mActionBarContextView != null) {
            mActionBarContextView.setVisibility(visibility);
        }
    }

    /**
     * Closes the drawer if it is open.
     *
     * @return true if the drawer was open and has been asked to close
     */
    public boolean closeIfNeeded() {
        // Returns true only when the drawer was open; a closed drawer or missing layout returns
        // false and nothing happens.
        boolean isUsed = false;

        if (mDrawerLayout != null) {
            final View v = mDrawerLayout.findViewById(R.id.main_activity_switcher);
            if (v != null && mDrawerLayout.isDrawerOpen(v)) {
                mDrawerLayout.closeDrawer(v);
                isUsed = true;
            }
        }

        return isUsed;
    }

    /**
     * Closes the drawer.
     */
    public void close(){
        // Unlike closeIfNeeded, this does not check whether the drawer is open and returns
        // nothing; the close goes through runOnUiThread.
        if (mDrawerLayout != null) {
            final View v = mDrawerLayout.findViewById(R.id.main_activity_switcher);
            if (v != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.closeDrawer(v);
                    }
                });
            }
        }
    }

    public boolean handleOptionitemSelected(MenuItem item) {
        boolean wasHandled = false;

        if (mDrawerLayout != null) {
            final View drawerView = mDrawerLayout.findViewById(R.id.main_activity_switcher);
            // Menu items reach the toggle only while the drawer is unlocked, so the home button
            // cannot open a drawer that setDrawerToggleEnabled(false) has locked.
            if (mDrawerToggle != null && mDrawerLayout.getDrawerLockMode(drawerView) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                wasHandled = mDrawerToggle.onOptionsItemSelected(item);
            }
        }
        return wasHandled;
    }

    private boolean isDrawerOpen() {
        // False when there is no layout or no switcher view.
        boolean result = false;
        if (mDrawerLayout != null) {
            final View drawerView = mDrawerLayout.findViewById(R.id.main_activity_switcher);
            if (drawerView != null && mDrawerLayout.isDrawerOpen(drawerView)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Enables back button or drawer menu button (if the drawer fragment is initialised) in actionbar.
     *
     * @param isBackEnabled If {@code true}  back button will be enabled and drawer menu button will be disabled, else drawer menu button will be enabled(if drawer fragment initialised) and back button disabled
     * @param activity      Master activity
     */
    public static void enableBackButtonInActionbar(AppCompatActivity activity, boolean isBackEnabled) {
        // Returns quietly if no DrawerMenuFragment sits under FRAGMENT_ID or the activity has no
        // action bar.
        final DrawerMenuFragment fr = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
        final ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            // With a drawer toggle, the home button always stays shown and only its indicator
            // changes: isBackEnabled true hides the drawer icon so the up arrow appears. Without a
            // toggle, the home button is shown only when back is enabled.
            if (fr != null && fr.mDrawerToggle != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
                fr.mDrawerToggle.setDrawerIndicatorEnabled(!isBackEnabled);
            } else {
                ab.setDisplayHomeAsUpEnabled(isBackEnabled);
                ab.setHomeButtonEnabled(isBackEnabled);
            }
        }
    }

    public static void hide(FragmentActivity activity) {
        // A null activity or a missing fragment makes this a no-op.
        if (activity != null) {
            final DrawerMenuFragment fr = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
            if (fr != null) {
                fr.close();
            }
        }
    }

    /**
     * Hides drawer menu if it is open.
     *
     * @param activity Master activity
     * @return true if the drawer was open and is being hidden
     */
    public static boolean hideIfNeeded(FragmentActivity activity) {
        boolean isUsed = false;
        // Returns false for a null activity, a missing fragment or a closed drawer.
        if (activity != null) {
            final DrawerMenuFragment fr = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
            if (fr != null) {
                isUsed = fr.closeIfNeeded();
            }
        }
        return isUsed;
    }

    @Deprecated
    public static boolean hideifNeeded(FragmentActivity activity) {
        // Deprecated alias; delegates unchanged to hideIfNeeded.
        return hideIfNeeded(activity);
    }

    public static boolean handleOptionItemSelected(FragmentActivity activity, MenuItem item) {
        boolean isUsed = false;

        // Returns false when no DrawerMenuFragment is found.
        final DrawerMenuFragment fr = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
        if (fr != null) {
            isUsed = fr.handleOptionitemSelected(item);
        }
        return isUsed;
    }

    public static void setDrawerToggleEnabled(FragmentActivity activity, boolean enabled) {
        final DrawerMenuFragment drawerFragment = ActivityUtils.findFragmentById(activity
                .getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
        if (drawerFragment != null && drawerFragment.mDrawerLayout != null) {
            // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and also makes
            // handleOptionitemSelected ignore the home button.
            if(enabled) {
                drawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                drawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }
}
