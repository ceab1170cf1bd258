package com.talnemex.utils.dialogs;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.WebView;

import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

/**
 * A dialog that shows a message as HTML in a WebView, with an optional title and an OK button.
 */
public class WebViewMessageDialog extends DialogFragment {

    private static final String KEY_MESSAGE = "message";
    private static final String KEY_TITLE = "title";

    /**
     * @param message HTML text (a fragment or a whole page)
     * @param title   title of the dialog; null or empty shows none
     */
    public static DialogFragment newInstance(String message, String title) {
        final WebViewMessageDialog dialog = new WebViewMessageDialog();
        final Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_TITLE, title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments() == null ? Bundle.EMPTY : getArguments();
        final WebView webView = new WebView(getActivity());
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null);
        final String title = args.getString(KEY_TITLE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        // The text takes the dialog theme's colour, on a transparent background.
        final TypedArray ta = builder.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        final int textColor = ta.getColor(0, Color.BLACK);
        ta.recycle();
        final String message = args.getString(KEY_MESSAGE);
        try {
            Util.setHtmlAsText(message == null ? "" : message, webView, textColor, Color.TRANSPARENT);
        } catch (Exception e) {
            LogTv.e(this, e);
        }
        return builder.create();
    }
}
