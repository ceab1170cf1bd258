package com.talnemex.baselib.activity;

/**
 * Shows a message to the user; a blocking message waits in a dialog, otherwise it is a toast.
 */
public interface OnShowMessageListener {

    void showMessage(String message, boolean isBlocking);
}
