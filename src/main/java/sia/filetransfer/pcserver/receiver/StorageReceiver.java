/*
 * Turns media mount and unmount broadcasts into StorageListener calls. Register keeps one receiver
 * per Context in a static map, ignores repeat calls for the same Context, and unregister removes
 * that receiver.
 */
package sia.filetransfer.pcserver.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

public class StorageReceiver extends BroadcastReceiver {
	private StorageListener listener;

	private static Map<Context, StorageReceiver> receivers = new HashMap<>();

	public StorageReceiver(StorageListener listener) {
		this.listener = listener;
	}

	public static void unregister(Context context) {
		StorageReceiver receiver = receivers.remove(context);
		if (receiver != null)
			context.unregisterReceiver(receiver);
	}

	public static void register(Context context, StorageListener listener) {
		if (!receivers.containsKey(context)) {
			StorageReceiver receiver = new StorageReceiver(listener);
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media broadcasts carry a file URI, and a filter with no data scheme matches only
			// intents without data, so these actions would not arrive without this line.
			filter.addDataScheme(ContentResolver.SCHEME_FILE);
			context.registerReceiver(receiver, filter);
			receivers.put(context, receiver);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (listener != null) {
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				listener.onStorageMounted();
			} else {
				listener.onStorageUnmounted();
			}
		}
	}
}
