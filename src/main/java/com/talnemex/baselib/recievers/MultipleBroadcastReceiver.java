package com.talnemex.baselib.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.talnemex.utils.LogTv;

import java.util.List;

/**
 * Delivers an intent synchronously to every receiver of this package that the manifest declares
 * for its action, such as the library init receivers for "com.talnemex.tv.intent_init". Each
 * receiver is created by class name, so it needs a public no-argument constructor.
 */
public class MultipleBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent query = new Intent(intent).setPackage(context.getPackageName());
        final List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(query, 0);
        if (receivers == null) {
            return;
        }
        for (ResolveInfo info : receivers) {
            final String name = info.activityInfo.name;
            // This class may be declared for the action too; delivering to it again would loop.
            if (MultipleBroadcastReceiver.class.getName().equals(name)) {
                continue;
            }
            // A failing receiver is logged and does not stop the others.
            try {
                final BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(name, true, context.getClassLoader()).newInstance();
                receiver.onReceive(context, intent);
            } catch (Throwable e) {
                LogTv.e(this, e);
            }
        }
    }
}
