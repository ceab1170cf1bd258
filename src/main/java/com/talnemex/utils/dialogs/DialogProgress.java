/*
 * Shows a bare indeterminate spinner as a dialog fragment. The timeout travels in the fragment
 * arguments. onCreate schedules the dismiss on a handler, and onDestroy cancels it, so the dismiss
 * does not run after the fragment is destroyed.
 */
package com.talnemex.utils.dialogs;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * A dialog with an indeterminate progress. With a timeout it dismisses itself once the timeout
 * has passed.
 */
public class DialogProgress extends DialogFragment {

    private static final String KEY_TIMEOUT = "timeout";

    /**
     * Bound to the looper of the thread that creates the fragment, so mDismiss runs on that
     * thread.
     */
    private final Handler mHandler = new Handler();

    private final Runnable mDismiss = new Runnable() {
        @Override
        public void run() {
            // Allows state loss because the timer may fire after the activity has saved its state,
            // where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }
    };

    /**
     * Without a timeout: stays until dismissed.
     */
    public static DialogProgress newInstance() {
        return newInstance(0);
    }

    /**
     * @param timeoutMs milliseconds until the dialog dismisses itself; 0 or less means never
     */
    public static DialogProgress newInstance(int timeoutMs) {
        final DialogProgress dialog = new DialogProgress();
        final Bundle args = new Bundle();
        args.putInt(KEY_TIMEOUT, timeoutMs);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        final int timeout = getArguments() == null ? 0 : getArguments().getInt(KEY_TIMEOUT);
        if (timeout > 0) {
            mHandler.postDelayed(mDismiss, timeout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ProgressBar progress = new ProgressBar(inflater.getContext());
        progress.setIndeterminate(true);
        return progress;
    }

    @Override
    public void onDestroy() {
        // Without this, a pending dismiss would still fire after the fragment is gone.
        mHandler.removeCallbacks(mDismiss);
        super.onDestroy();
    }
}
