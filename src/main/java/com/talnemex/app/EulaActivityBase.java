/*
 * Runs the launch flow in one activity: an optional EULA, then a new-features screen, then the
 * main activity. mMode starts at EULA. Each call to moveToNextMode asks nextActivityMode for the
 * current step, skipping EULA when skipEulaActivity allows it and skipping the features screen
 * when FeaturesUtil reports no new features. It then shows that step's fragment in the main
 * container, or finishes this activity and calls the subclass's launchMainActivity. The features
 * fragment reports back through onFeaturesShown, which runs the same step again.
 */
package com.talnemex.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.NewFeaturesFragment;
import com.talnemex.utils.FeaturesUtil;
import com.talnemex.utils.ParcelUtil;

public abstract class EulaActivityBase extends BaseSupportActivity implements NewFeaturesFragment.NewFeaturesCallback {

    public static final int MAIN = 0;
    public static final int NEW_FEATURES = 1;
    public static final int EULA = 2;
    protected int mMode = EULA;
    protected ViewGroup mMainLayout;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled.
        return true;
    }

    @Override
    protected void addNoUiFragments(FragmentManager fm) {
    }

    @Override
    protected void addUiFragments(FragmentManager fm) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        ParcelUtil.setClassLoader(getClassLoader());
        setContentView(R.layout.activity_launcher);
        mMainLayout = (ViewGroup) findViewById(R.id.main_container);
        moveToNextMode();
    }

    /**
     * Returns next mode
     */
    protected int nextActivityMode() {
        // Steps only move forward: EULA can fall through to NEW_FEATURES, and NEW_FEATURES can
        // fall through to MAIN within the same call. By default skipEulaActivity returns true, so
        // the first call goes straight past EULA.
        if (mMode == EULA && skipEulaActivity()) {
            mMode = NEW_FEATURES;
        }
        if (mMode == NEW_FEATURES) {
            if (!FeaturesUtil.get(this).hasNewFeatures()) {
                mMode = MAIN;
            }
        }

        return mMode;
    }

    /**
     * The default is null, so in EULA mode no fragment is shown unless a subclass overrides this.
     */
    protected Fragment createEulaFragment() {
        return null;
    }

    public void moveToNextMode() {
        Fragment fragment = null;
        final int mode = nextActivityMode();

        switch (mode) {
            case MAIN:
                finish();
                overridePendingTransition(0, 0);
                launchMainActivity();
                break;
            case NEW_FEATURES:
                // Skips adding a second features fragment when the container already holds one,
                // for example when moveToNextMode runs again while it is showing.
                if (findFragmentById(R.id.main_container, NewFeaturesFragment.class) == null)  {
                    fragment = new NewFeaturesFragment();
                }
                break;
            case EULA:
                fragment = createEulaFragment();
                break;
        }

        if (fragment != null) {
            // The fragment receives this activity's launch extras as its arguments. replace swaps
            // out whatever the container held before.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        }
    }

    /**
     * Skip or should be shown EULA dialog
     */
    protected boolean skipEulaActivity() {
        return true;
    }

    @Override
    public void onFeaturesShown() {
        moveToNextMode();
    }

    protected abstract void launchMainActivity();
}
