/*
 * Turns any received broadcast into an app-local INTENT_FILTER_CONNECTION_CHANGED broadcast, so
 * in-app listeners can react without registering for the system action themselves. The original
 * intent's extras are not forwarded.
 */
package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.utils.TvLocalBroadcastManager;

public class SystemNetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ApplicationInitBase.INTENT_FILTER_CONNECTION_CHANGED);
        TvLocalBroadcastManager.getInstance().sendBroadcast(localIntent);
    }

}
