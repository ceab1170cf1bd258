/*
 * Holds a single static BugsnagBase created by init and passes error reports and stage switches on
 * to it. Every forwarding method does nothing until init has run, so callers need no null check,
 * while getBugsnag returns null before then. Calling init again replaces the earlier instance.
 */
package com.talnemex.baselib.bugsnag;

import android.content.Context;
import android.text.TextUtils;

import com.talnemex.baselib.app.BugsnagBase;

/**
 * Used for convenient access to bugsnag methods
 * (as this class handles the case when bugsnag is not initialized)
 */
public class AppBugsnag {

    private static BugsnagBase mInstance;

    public static void init(Context context, String imsi) {
        mInstance = new BugsnagBase(context);

        // The IMSI is set only when it is non-null and non-empty; otherwise the new instance keeps
        // its own default.
        if (!TextUtils.isEmpty(imsi)) {
            mInstance.setIMSI(imsi);
        }
    }

    private AppBugsnag() {
        // not allow to create an instance
    }

    public static BugsnagBase getBugsnag() {
        return mInstance;
    }

    public static void bugsnagNotify(String errorMessage, Object errorDetails) {
        if (mInstance != null) {
            mInstance.notify(errorMessage, errorDetails);
        }
    }

    public static void bugsnagNotify(Throwable t, Object errorDetails) {
        // A Throwable reported without a severity is sent as WARNING.
        bugsnagNotify(t, errorDetails, BugsnagBase.Severity.WARNING);
    }

    public static void bugsnagNotify(Throwable t, Object errorDetails, BugsnagBase.Severity severity) {
        if (mInstance != null) {
            mInstance.notify(t, errorDetails, severity);
        }
    }

    public static void bugsnagEnableTestingStage() {
        if (mInstance != null) {
            mInstance.enableTestingStage();
        }
    }

    public static void bugsnagEnableDevelopmentStage() {
        if (mInstance != null) {
            mInstance.enableDevelopmentStage();
        }
    }

}
