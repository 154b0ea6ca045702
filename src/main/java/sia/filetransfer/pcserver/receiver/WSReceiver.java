/*
 * Maps WSService availability broadcasts to ServiceStateListener calls.
 */
package sia.filetransfer.pcserver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import sia.filetransfer.pcserver.service.WSService;

public class WSReceiver extends BroadcastReceiver {
	private ServiceStateListener listener;
	private static Map<Context, WSReceiver> receivers = new HashMap<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only ACTION_AVAILABLE reports available; every other action, ACTION_UNAVAILABLE
		// included, reports unavailable, and nothing happens while no listener is set.
		if (listener != null) {
			if (WSService.ACTION_AVAILABLE.equals(action)) {
				listener.onServiceAvailable();
			} else {
				listener.onServiceUnavailable();
			}
		}
	}
}
