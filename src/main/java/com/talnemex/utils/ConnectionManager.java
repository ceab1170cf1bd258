/*
 * Tracks device network connectivity as one of three statuses and tells registered callbacks when
 * it changes. A lazily created shared instance, replaceable through setInstance, receives the
 * system broadcasts once init registers it. Each broadcast updates a per-network-type connected
 * flag in a table, and getOverallConnectionStatus derives the status from that table. setStatus
 * notifies callbacks only when the value actually changes, holding the lock on the inherited
 * callback collection while it iterates.
 */
package com.talnemex.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.talnemex.baselib.recievers.BaseSystemPropertyChangeReceiver;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Hashtable;

public class ConnectionManager extends BaseSystemPropertyChangeReceiver<ConnectionManager.ConnectionStatusChangedCallback> {

    @IntDef({DISCONNECTED, CONNECTED_WIFI, CONNECTED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {
    }

    public static final int DISCONNECTED = 0;
    public static final int CONNECTED_WIFI = 1;
    public static final int CONNECTED = 2;

    private static ConnectionManager sInstance;
    /**
     * Keys are network type constants; four are preset to false. Any other type reported by a
     * connectivity broadcast is added on first sight and from then on counts towards the overall
     * status.
     */
    private final Hashtable<Integer, Boolean> mNetworkStatuses = new Hashtable<>();
    private int mStatus = DISCONNECTED;

    protected ConnectionManager() {
        mNetworkStatuses.put(ConnectivityManager.TYPE_MOBILE, false);
        mNetworkStatuses.put(ConnectivityManager.TYPE_WIFI, false);
        mNetworkStatuses.put(ConnectivityManager.TYPE_WIMAX, false);
        mNetworkStatuses.put(ConnectivityManager.TYPE_ETHERNET, false);
    }

    public static ConnectionManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionManager();
        }
        return sInstance;
    }

    public static void setInstance(@NonNull ConnectionManager newInstance) {
        sInstance = newInstance;
        // Callbacks of the new instance are notified at once with its current status, even if that
        // equals what the previous instance reported.
        sInstance.notifyStatusChanged();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action != null) {
            // The Wi-Fi state broadcast updates only the Wi-Fi flag; all other types keep their
            // previous values.
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                final NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    mNetworkStatuses.put(ConnectivityManager.TYPE_WIFI, info.isConnected());
                    setStatus(getOverallConnectionStatus());
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // No-connectivity clears every per-network flag and sets DISCONNECTED.
                final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConnectivity) {
                    // Every known key is reset, including types added by earlier broadcasts.
                    for (Integer type : mNetworkStatuses.keySet()) {
                        mNetworkStatuses.put(type, false);
                    }
                    setStatus(DISCONNECTED);
                } else {
                    // When the broadcast carries no network info, the currently active network is
                    // asked instead; if that is also null, flags and status are left unchanged.
                    NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (networkInfo == null) {
                        final ConnectivityManager connMgr =
                                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        networkInfo = connMgr.getActiveNetworkInfo();
                    }

                    if (networkInfo != null) {
                        mNetworkStatuses.put(networkInfo.getType(), networkInfo.isConnected());
                        setStatus(getOverallConnectionStatus());
                    }
                }
            }
        }
    }

    public void init(Application application) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        application.registerReceiver(this, filter);
        // Seeds mStatus directly from the active network. The per-type flags stay false until
        // broadcasts arrive, and no callback is notified here.
        mStatus = getConnectionStatus(application);
    }

    public boolean isOffline() {
        return mStatus == DISCONNECTED;
    }

    public boolean isWifi() {
        return mStatus == CONNECTED_WIFI;
    }

    @Status
    public int getStatus() {
        return mStatus;
    }

    private void setStatus(@Status int status) {
        if (mStatus != status) {
            mStatus = status;
            notifyStatusChanged();
        }
    }

    private void notifyStatusChanged() {
        synchronized (mCallbacks) {
            for (ConnectionStatusChangedCallback callback:mCallbacks) {
                callback.onConnectionStatusChanged(getStatus());
            }
        }
    }

    @Status
    private int getOverallConnectionStatus() {
        boolean someoneConnected = false;
        // The loop stops at the first true flag, so someoneConnected ends true exactly when any
        // tracked type is connected.
        for (boolean value:mNetworkStatuses.values()) {
            someoneConnected = value;
            if (someoneConnected) {
                break;
            }
        }
        if (!someoneConnected) {
            return DISCONNECTED;
        }
        // A connected Wi-Fi or WiMAX gives CONNECTED_WIFI, and any other connected type gives
        // CONNECTED; e.g. mobile true and Wi-Fi false yields CONNECTED, while both true yields
        // CONNECTED_WIFI. Both get calls return non-null values because the constructor presets
        // these keys.
        return !mNetworkStatuses.get(ConnectivityManager.TYPE_WIFI) &&
                !mNetworkStatuses.get(ConnectivityManager.TYPE_WIMAX) ? CONNECTED : CONNECTED_WIFI;
    }

    @Status
    private int getConnectionStatus(Context context) {
        int status = DISCONNECTED;
        if (context != null) {
            final ConnectivityManager connMgr =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo ni = connMgr.getActiveNetworkInfo();
            // A network that is still connecting already counts here, whereas the broadcast path
            // uses isConnected.
            if (ni != null && ni.isConnectedOrConnecting()) {
                int type = ni.getType();
                status = type == ConnectivityManager.TYPE_WIFI ||
                        type == ConnectivityManager.TYPE_WIMAX ? CONNECTED_WIFI : CONNECTED;
            }
        }
        return status;
    }

    public interface ConnectionStatusChangedCallback {
        void onConnectionStatusChanged(@Status int status);
    }
}
