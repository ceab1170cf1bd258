/*
 * Provides a base activity that owns fragment swapping, message and dialog display, and lifecycle
 * fan-out for its subclasses. The lifecycle overrides keep two flags current: mStopped and
 * mFragmentTransactionsAllowed. setContainerFragment, showMessage and showDialog read those flags
 * so that no UI work is attempted while the activity is stopped. Every lifecycle callback is
 * forwarded to ActivityLifecycleDispatcher after the superclass has run. Both showMessage and
 * showDialog first call dismissOldDialog, so at most one dialog tagged FR_TAG_DIALOG is added
 * through them.
 */
package com.talnemex.baselib.app;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.baselib.activity.ActionBarFragmentSupportActivity;
import com.talnemex.baselib.activity.ActivityUtils;
import com.talnemex.baselib.activity.OnShowMessageListener;
import com.talnemex.baselib.bugsnag.AppBugsnag;
import com.talnemex.baselib.fragment.DrawerMenuFragment;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.TvLocalBroadcastManager;
import com.talnemex.utils.dialogs.DialogMessageActivity;
import com.talnemex.utils.lifecycle.ActivityLifecycleDispatcher;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public abstract class BaseSupportActivity extends ActionBarFragmentSupportActivity implements DialogInterface.OnClickListener,
		OnShowMessageListener,
		IStackSupport {

	private static final String TAG = "BaseActivity";

	private final ApplicationBase mApplication = ApplicationBase.getInstance();

	/**
	 * Set in onStop and cleared in onStart; showMessage and showDialog do nothing while it is
	 * true.
	 */
	private boolean mStopped = false;
	/**
	 * False while the activity is stopped; fragment transactions are skipped then.
	 */
	private boolean mFragmentTransactionsAllowed = true;

	public interface OnUserInteractionListener {
		public void onUserInteraction(BaseSupportActivity activity);
	}

	/**
	 * Starts as a reference to null, so dispatchOnUserInteractionListener does nothing until a
	 * listener is set.
	 */
	private Reference<OnUserInteractionListener> mUserInteractionListener = new SoftReference<>(null);

	public boolean isFragmentTransactionAlowed() {
		return mFragmentTransactionsAllowed;
	}

	public void setOnUserInteractionListener(OnUserInteractionListener listener) {
		// Only a weak reference is kept, so the caller must hold the listener strongly or it may
		// be collected and stop receiving calls.
		mUserInteractionListener = new WeakReference<>(listener);
	}

	public static final String FR_TAG_PROGRESS = "frProgress";
	public static final String FR_TAG_DIALOG = "frDialog";

	protected FragmentManager mFrManager;
	protected Thread mUiThread;

	@Override
	public void setContainerFragment(Bundle args, String tag, int containerId) {
		// Resolves the tag to a fragment through ApplicationBase and commits without allowing
		// state loss.
		setContainerFragment(ApplicationBase.getSupportFragment(tag, this, args), tag, containerId);
	}

	@Override
	public void setContainerFragment(Fragment fragment, String tag, int containerId) {
		setContainerFragment(fragment, tag, false, containerId);
	}

	@Override
	public void setContainerFragment(Fragment fragment, String tag, boolean allowStateLoss, int containerId) {
		try {
			// While stopped the request is dropped silently; it is not queued for later.
			if (mFragmentTransactionsAllowed) {
				final Fragment oldFragment = mFrManager.findFragmentById(containerId);
				// Passing a null fragment removes whatever is in the container, and if the
				// container is also empty nothing is committed.
				if (oldFragment != null || fragment != null) {
					LogTv.d(this, "set container. Tag - ", tag, ". old fragment - ", oldFragment);
					final FragmentTransaction frTr = mFrManager.beginTransaction();
					if (fragment == null) {
						frTr.remove(oldFragment);
						frTr.setTransition(FragmentTransaction.TRANSIT_NONE);
					} else {
						frTr.replace(containerId, fragment, tag);
						frTr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					}
					// Callers that may run after state is saved can pass true to avoid the
					// exception that commit() throws in that case.
					if (allowStateLoss) {
						frTr.commitAllowingStateLoss();
					} else {
						frTr.commit();
					}
				}
			}
		} catch (Throwable e) {
			AppBugsnag.bugsnagNotify(e, null);
		}
	}

	@Override
	public <T> T findFragmentById(int id, Class<T> frClass) {
		return ActivityUtils.findFragmentById(mFrManager, id, frClass);
	}

	@Override
	public <T> T findFragmentByTag(String tag, Class<T> frClass) {
		return ActivityUtils.findFragmentByTag(mFrManager, tag, frClass);
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		dispatchOnUserInteractionListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A menu item that carries an Intent is handled by broadcasting it locally and is reported
		// as consumed, so the superclass never sees it.
		final Intent intent = item.getIntent();
		final boolean result;
		if (intent != null) {
			sendLocalBroadcast(intent);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A dialog button click is treated as a back press only while a progress fragment is
		// shown; otherwise the click is ignored.
		final Fragment fragment = mFrManager.findFragmentByTag(FR_TAG_PROGRESS);
		if (fragment != null) {
			onBackPressed();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The fragment manager is stored before super.onCreate so the field is already set while
		// the superclass runs.
		mFrManager = getSupportFragmentManager();
		super.onCreate(savedInstanceState);
		mUiThread = Thread.currentThread();
		ParcelUtil.setClassLoader(getClassLoader());
		ApplicationBase.getInstance().applyLanguage(getResources());
		// On recreation the fragment manager restores the fragments it already had, so the hooks
		// run only on a fresh start to avoid adding duplicates.
		if (savedInstanceState == null) {
			addUiFragments(mFrManager);
			addNoUiFragments(mFrManager);
		}
		ActivityLifecycleDispatcher.dispatchActivityCreatedCompat(this, savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityLifecycleDispatcher.dispatchActivityDestroyedCompat(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityLifecycleDispatcher.dispatchActivityPausedCompat(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityLifecycleDispatcher.dispatchActivityResumedCompat(this);
	}

	@Override
	protected void onStart() {
		// Transactions are re-enabled before super.onStart, so fragments can be set from code
		// reached during the start.
		mFragmentTransactionsAllowed = true;
		mFrManager = getSupportFragmentManager();
		super.onStart();
		mStopped = false;
		ActivityLifecycleDispatcher.dispatchActivityStartedCompat(this);
	}

	@Override
	protected void onStop() {
		// Both flags are set before super.onStop, so any setContainerFragment or showMessage call
		// made during the stop is already skipped.
		mStopped = true;
		mFragmentTransactionsAllowed = false;
		super.onStop();
		ActivityLifecycleDispatcher.dispatchActivityStoppedCompat(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Writes a fixed entry ahead of the superclass, so the saved bundle always holds at least
		// this one key.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

		super.onSaveInstanceState(outState);
		ActivityLifecycleDispatcher.dispatchActivitySaveInstanceStateCompat(this, outState);
	}

	@SuppressLint("NewApi")
	@Override
	public void showMessage(final String message, final boolean isBlocking) {
		// isChangingConfigurations exists only from Honeycomb on, so older devices skip that
		// check. A message that arrives while stopped, finishing or rotating is dropped.
		if (!mStopped && !isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isChangingConfigurations())) {
			// The old dialog is dismissed even when the message is empty, so an empty message just
			// clears the current dialog.
			dismissOldDialog();
			LogTv.d(TAG, "on message recieved - " + message);
			if (!TextUtils.isEmpty(message)) {
				if (isBlocking) {
					// A blocking message becomes a dialog showing the app name, the message text,
					// an OK button and the app icon; a non-blocking one becomes a centred long
					// toast.
					final Bundle args = new Bundle();
					args.putInt("t", R.string.app_name);
					args.putString("m", message);
					args.putInt("b1", android.R.string.ok);
					args.putInt("i", R.drawable.icon);
					DialogMessageActivity.show(args, mFrManager);
				} else {
					// The application context is used, so the toast does not keep this activity
					// alive.
					final Toast toast = Toast.makeText(mApplication, message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
			}
		}
	}

	@SuppressLint("NewApi")
	public boolean showDialog(DialogFragment dialog) {
		boolean shown = false;
		try {
			// Uses the same guards as showMessage. It returns true only if dialog.show ran without
			// throwing, so a null dialog or a stopped activity gives false.
			if (!mStopped && !isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isChangingConfigurations())) {
				dismissOldDialog();
				if (dialog != null) {
					dialog.show(mFrManager, FR_TAG_DIALOG);
					shown = true;
				}
			}
		} catch (Throwable e) {
			AppBugsnag.bugsnagNotify(e, null);
		}
		return shown;
	}

	/**
	 * Hook for subclasses, called from onCreate only when there is no saved state.
	 */
	protected void addUiFragments(FragmentManager frManager) {
		// Do nothing.
	}

	protected void addNoUiFragments(FragmentManager frManager) {
		// Do nothing.
	}

	@Override
	public boolean isActivityStopped() {
		return mStopped;
	}

	/**
	 * Notifies lifecycle listeners about state saving without saving the activity's own state.
	 */
	protected void doNotSaveInstanceState(Bundle outState) {
		ActivityLifecycleDispatcher.dispatchActivitySaveInstanceStateCompat(this, outState);
	}

	public void dismissOldDialog() {
		try {
			final Fragment oldDialog = mFrManager.findFragmentByTag(FR_TAG_DIALOG);
			if (oldDialog != null) {
				((DialogFragment) oldDialog).dismissAllowingStateLoss();
				mFrManager.beginTransaction().detach(oldDialog).commit();
			}
		} catch (Throwable e) {
			LogTv.e(this, e);
		}
	}

	private void dispatchOnUserInteractionListener(BaseSupportActivity activity) {
		final OnUserInteractionListener listener = mUserInteractionListener.get();
		if (listener != null) {
			listener.onUserInteraction(activity);
		}
	}

	protected void sendLocalBroadcast(Intent intent) {
		TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
	}

	protected boolean hideDrawerMenuIfNeeded() {
		return DrawerMenuFragment.hideIfNeeded(this);
	}

	public void hideDrawerMenu() {
		DrawerMenuFragment.hide(this);
	}

	/**
	 * Locking hides the action bar's up arrow and disables the drawer toggle; unlocking restores
	 * both.
	 */
	protected void setDrawerMenuLocked(boolean isLocked) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(!isLocked);
		}
		DrawerMenuFragment.setDrawerToggleEnabled(this, !isLocked);
	}

	public void setToolbarBackButtonEnabled(boolean enabled) {
		DrawerMenuFragment.enableBackButtonInActionbar(this, enabled);
	}

	protected boolean handleDrawerOptionItemSelected(MenuItem item) {
		return DrawerMenuFragment.handleOptionItemSelected(this, item);
	}
}
