/*
 * Variant of the message receiver that shows the message in a WebViewMessageDialog on the last
 * started activity instead of a toast. On the main thread it fetches that activity through the
 * callback and requires a FragmentActivity that is not finishing. BaseSupportActivity takes a path
 * that first asks whether fragment transactions are allowed. The message is dropped when no
 * suitable activity exists.
 */
package com.talnemex.baselib.recievers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.app.LastActivityFoundCallback;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.dialogs.WebViewMessageDialog;

public class UserMessageRecieverBase extends MessageRecieverBase {

    /**
     * Source of the last started activity; getLastActivity dereferences it, so it must not be
     * null.
     */
    private LastActivityFoundCallback mLastActivityCallback;

    public UserMessageRecieverBase(Context context, LastActivityFoundCallback callback) {
        super(context);
        mLastActivityCallback = callback;
    }

    /**
     * Returns null when there is no activity or it is not of the wanted class; a wrong class is
     * logged at debug level.
     */
    protected <T extends Activity> T getLastActivity(Class<T> desiredClass) {
        Activity lastActivity = mLastActivityCallback.getLastStartedActivity();
        T activity = null;
        if (lastActivity != null) {
            if (!desiredClass.isInstance(lastActivity)) {
                LogTv.d(this, " Should implement ", desiredClass.getCanonicalName());
            } else {
                activity = desiredClass.cast(lastActivity);
            }
        }
        return activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String message = getMessage(intent);

        if (!TextUtils.isEmpty(message)) {

            mHandler.post(new Runnable() {

                @SuppressWarnings("cast")
                @Override
                public void run() {
                    FragmentActivity activity = getLastActivity(FragmentActivity.class);
                    if (activity != null && !activity.isFinishing()) {
                        // Checked first so the isFragmentTransactionAlowed gate applies; any other
                        // FragmentActivity takes the plain path.
                        if (activity instanceof BaseSupportActivity) {
                            showMessageForBaseSupportActivity((BaseSupportActivity) activity, message);
                        } else {
                            showMessageForFragmentActivity(activity, message);
                        }
                    }
                }
            });
        }
    }

    protected void showMessageForBaseSupportActivity(BaseSupportActivity activity, String message) {
        if (activity.isFragmentTransactionAlowed()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            // Each message adds a new dialog under the same fixed tag.
            WebViewMessageDialog.newInstance(message, null).show(fm, "tag_custom_message_dialog");
        }
    }

    protected void showMessageForFragmentActivity(FragmentActivity activity, String message) {
        if (!activity.isFinishing()) {
            FragmentManager fm = activity.getSupportFragmentManager();
            WebViewMessageDialog.newInstance(message, null).show(fm, "tag_custom_message_dialog");
        }
    }
}
