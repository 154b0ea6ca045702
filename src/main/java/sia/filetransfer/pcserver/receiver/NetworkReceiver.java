/*
 * Forwards connectivity-change broadcasts to a NetworkListener, reporting either that no network
 * is active or that one is and whether it is Wi-Fi. The static register and unregister methods
 * keep at most one receiver per Context in a shared map. A second register call with the same
 * Context is ignored, and unregister does nothing for a Context that was never registered.
 */
package sia.filetransfer.pcserver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

public class NetworkReceiver extends BroadcastReceiver {

    private NetworkListener listener;

    private static Map<Context, NetworkReceiver> receivers = new HashMap<>();

    public NetworkReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    public static void unregister(Context context) {
        NetworkReceiver receiver = receivers.remove(context);
        if (receiver != null) context.unregisterReceiver(receiver);
    }

    public static void register(Context context, NetworkListener listener) {
        // Keyed by Context, so a repeated call keeps the first receiver and its listener.
        if (!receivers.containsKey(context)) {
            NetworkReceiver receiver = new NetworkReceiver(listener);
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receivers.put(context, receiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null active network means no connectivity at all.
        if (networkInfo != null) {
            boolean isWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (listener != null) listener.onNetworkChanged(isWifi);
        } else {
            if (listener != null) listener.onNetworkLost();
        }
    }

}
