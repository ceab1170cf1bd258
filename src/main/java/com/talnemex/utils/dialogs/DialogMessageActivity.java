package com.talnemex.utils.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.talnemex.baselib.app.BaseSupportActivity;

/**
 * A message dialog with a title, an icon and one button. The button click goes to the activity
 * when it is a {@link DialogInterface.OnClickListener}.
 */
public class DialogMessageActivity extends DialogFragment {

    /**
     * Argument keys: title string res, message text, button string res, icon drawable res.
     */
    public static final String KEY_TITLE = "t";
    public static final String KEY_MESSAGE = "m";
    public static final String KEY_BUTTON = "b1";
    public static final String KEY_ICON = "i";

    /**
     * Shows the dialog under {@link BaseSupportActivity#FR_TAG_DIALOG}, so dismissOldDialog can
     * remove it.
     */
    public static void show(Bundle args, FragmentManager manager) {
        final DialogMessageActivity dialog = new DialogMessageActivity();
        dialog.setArguments(args);
        dialog.show(manager, BaseSupportActivity.FR_TAG_DIALOG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments() == null ? Bundle.EMPTY : getArguments();
        final Activity activity = getActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(args.getString(KEY_MESSAGE))
                .setPositiveButton(args.getInt(KEY_BUTTON, android.R.string.ok),
                        activity instanceof DialogInterface.OnClickListener ? (DialogInterface.OnClickListener) activity : null);
        // A res id of 0 means none.
        if (args.getInt(KEY_TITLE) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE));
        }
        if (args.getInt(KEY_ICON) != 0) {
            builder.setIcon(args.getInt(KEY_ICON));
        }
        return builder.create();
    }
}
