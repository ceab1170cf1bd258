/*
 * Shows a broadcast's "message" text as a long, centered toast. The toast is posted to the main
 * looper, so it runs on the UI thread whatever thread delivers the broadcast. One Toast is reused,
 * and later messages replace the text of the existing one.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

public class MessageRecieverBase extends BroadcastReceiver {

    protected final Context mContext;
    protected final Handler mHandler;
    /**
     * Created lazily and touched only inside runnables on the main looper.
     */
    private Toast mToast;

    public MessageRecieverBase(Context ctx) {

        mContext = ctx;

        mHandler = new Handler(ctx.getMainLooper());
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final String message = getMessage(intent);

        if (!TextUtils.isEmpty(message)) {

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (mToast == null) {

                        mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
                        mToast.setGravity(Gravity.CENTER, 0, 0);

                    } else {

                        mToast.setText(message);
                    }

                    mToast.show();

                }
            });
        }
    }

    /**
     * A top-level "message" extra wins; otherwise "message" inside "bundle" is used; with no
     * bundle it returns "", and with a bundle lacking the key, null.
     */
    protected static String getMessage(Intent intent) {
        String message = intent.getStringExtra("message");
        if (TextUtils.isEmpty(message)) {
            Bundle bb = intent.getBundleExtra("bundle");
            message = bb == null ? "" : bb.getString("message");
        }
        return message;
    }

    /**
     * Same lookup order as getMessage, for "title".
     */
    protected static String getTitle(Intent intent) {
        String title = intent.getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            Bundle bb = intent.getBundleExtra("bundle");
            title = bb == null ? "" : bb.getString("title");
        }
        return title;
    }

}
