/*
 * Watches network changes and, when the active network type changes to Wi-Fi, asks the shared
 * ConfManager to reconnect unless it is already checking connectivity.
 */
package dallera.letstalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Lies outside ConnectivityManager's type values (TYPE_NONE is -1), so the first broadcast
     * only records the type.
     */
    private static final int TYPE_UNKNOWN = -2;

    private int m_curConnectType = TYPE_UNKNOWN;

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // With no active network the last type is kept. Wi-Fi, then nothing, then Wi-Fi causes no
        // reconnect; mobile then Wi-Fi does.
        if (networkInfo != null) {
            int newConnectType = networkInfo.getType();

            // Reconnect when the active network switches to Wi-Fi.
            if (m_curConnectType != TYPE_UNKNOWN && newConnectType != m_curConnectType) {
                if (newConnectType == ConnectivityManager.TYPE_WIFI) {
                    ConfManager confManager =
                            ((LetsTalkApplication) context.getApplicationContext()).getConfManager();
                    if (!confManager.isCheckingConnectivity()) {
                        confManager.reconnect();
                    }
                }
            }
            m_curConnectType = newConnectType;
        }
    }
}
