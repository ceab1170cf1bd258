/*
 * Replaces the standard preference dialog with a prebuilt yes/no AlertDialog that, once confirmed,
 * sends a local ACTION_SEARCH broadcast flagged to clear search history and shows a toast. The
 * dialog is built once per instance at construction and shown from showDialog. Whether it is open
 * survives a configuration change: onSaveInstanceState saves one boolean and
 * onRestoreInstanceState reopens the dialog from it.
 */
package com.talnemex.baselib.prefs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.widget.Toast;

import com.talnemex.baselib.R;
import com.talnemex.utils.TvLocalBroadcastManager;

public class PreferenceClearHistory extends DialogPreference {

    private static final String DIALOG_SHOWN = "DIALOG_SHOWN";
    public static final String KEY_CLEAR_SEARCH_HISTORY = "clearHist";

    /**
     * Created once by initialize() from either constructor and reused for every showing.
     */
    private Dialog dialog;

    public PreferenceClearHistory(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public PreferenceClearHistory(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(R.string.app_name).setMessage(R.string.clear_history_confirm)
                .setPositiveButton(R.string.yes, new OnConfirmClickListener())
                .setNegativeButton(R.string.no, null);
        dialog = builder.create();
    }

    @Override
    protected void showDialog(Bundle state) {
        // The state bundle is ignored, and this prebuilt dialog is shown instead of the one
        // DialogPreference would build.
        dialog.show();
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            boolean isShowing = ((Bundle) state).getBoolean(DIALOG_SHOWN, false);
            if (isShowing) {
                dialog.show();
            }
        }

        // Passing null keeps the base class from receiving the Bundle written by
        // onSaveInstanceState, which it did not create.
        super.onRestoreInstanceState(null);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Called because the Preference framework requires the base call, but its returned state
        // is replaced by the one-entry Bundle below.
        super.onSaveInstanceState();

        Bundle bundle = new Bundle(1);
        boolean isShowing = dialog.isShowing();
        bundle.putBoolean(DIALOG_SHOWN, isShowing);
        if (isShowing) {
            // Closed here so that onRestoreInstanceState can reopen it from the saved flag.
            dialog.dismiss();
        }

        return bundle;
    }

    protected void sendLocalBroadcast(Intent intent) {
        TvLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    private class OnConfirmClickListener implements android.content.DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent i = new Intent(Intent.ACTION_SEARCH);
            i.putExtra(KEY_CLEAR_SEARCH_HISTORY, true);
            sendLocalBroadcast(i);

            Toast.makeText(getContext(), R.string.history_cleared, Toast.LENGTH_SHORT).show();
        }

    }
}
