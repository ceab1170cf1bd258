/*
 * Base support fragment that fetches the local broadcast manager on attach. It adds helpers that
 * cast the host activity to an interface, tile a bitmap background, run tasks on the UI thread
 * with an optional delay, and send local broadcasts. It also adds a placeholder entry to every
 * saved-state bundle.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvLocalBroadcastManager;

import java.util.concurrent.TimeUnit;

/**
 * Base fragment for client application. Used to handle some common types of client actions
 *
 */
public class BaseFragment extends Fragment {

    /**
     * Null until onAttach, so sendLocalBroadcast depends on the fragment having been attached.
     */
    protected TvLocalBroadcastManager mLocalBroadcast;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mLocalBroadcast = TvLocalBroadcastManager.getInstance();
    }

    /**
     * Will inject given interface kind from activity
     *
     * @param classToCast - class of interface
     * @return - interface instance, will be given from activity
     */
    protected <T> T castActivity(final Class<T> classToCast) {
        // Returns null when the fragment is detached or the activity does not implement the type;
        // only the second case is logged.
        T result = null;
        Activity activity = getActivity();
        if (activity != null) {
            if (!classToCast.isInstance(activity)) {
                LogTv.d(this, " Should implement ", classToCast.getCanonicalName());
            } else {
                result = classToCast.cast(activity);
            }
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // workaround for bug 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Will make background tiled
     */
    protected void handleTiledBack(View tiled) {
        if (tiled != null) {
            Drawable tiledBack = tiled.getBackground();
            // Only bitmap backgrounds can repeat; other drawables are left as they are.
            if (tiledBack != null && tiledBack instanceof BitmapDrawable) {
                BitmapDrawable bd = ((BitmapDrawable) tiledBack);
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    protected void runOnUiThread(Runnable taskToRun) {
        if (taskToRun != null) {

            final Activity activity = this.getActivity();
            if (activity != null) {
                // When the fragment is detached, the task is dropped without running.
                activity.runOnUiThread(taskToRun);
            }
        }
    }

    protected void runOnUiThread(final Runnable taskToRun, final TimeUnit units, final long delay) {
        if (taskToRun != null) {
            // A null unit or a delay of zero or less runs the task with no delay.
            if (units == null || delay <= 0) {
                runOnUiThread(taskToRun);
            } else {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Created on the UI thread, so the handler uses the main looper and the
                        // delayed task also runs there. The delay starts when this outer runnable
                        // runs, and the activity is checked only when it is posted.
                        Handler handler = new Handler();
                        handler.postDelayed(taskToRun, units.toMillis(delay));
                    }
                });
            }
        }
    }

    public void sendLocalBroadcast(Intent intent) {
        mLocalBroadcast.sendBroadcast(intent);
    }
}
