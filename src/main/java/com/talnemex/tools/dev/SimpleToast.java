package com.talnemex.tools.dev;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talnemex.baselib.app.ApplicationBase;

/**
 * Shows a short toast with the application context from any thread.
 */
public class SimpleToast {
    /**
     * A null message (a command built without one) shows nothing. Off the main thread the toast is
     * posted to the main looper.
     */
    public static void show(final String message) {
        if (message == null) {
            return;
        }
        final Context context = ApplicationBase.getInstance();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
