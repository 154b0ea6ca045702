/*
 * Background service that tracks whether both a network and mounted storage are present and
 * broadcasts the combined state. On creation it registers itself with the network and storage
 * receivers, seeds both flags from PathResolver and broadcasts the starting state. Later callbacks
 * each update one flag and rebroadcast only when the combined value flips, and onDestroy
 * unregisters both receivers.
 */
package sia.filetransfer.pcserver.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sia.filetransfer.pcserver.receiver.NetworkListener;
import sia.filetransfer.pcserver.receiver.NetworkReceiver;
import sia.filetransfer.pcserver.receiver.StorageListener;
import sia.filetransfer.pcserver.receiver.StorageReceiver;
import sia.filetransfer.pcserver.util.PathResolver;

public class WSService extends Service implements NetworkListener, StorageListener {
	public static final String ACTION_AVAILABLE = "sia.filetransfer.pcserver.action.SERV_AVAILABLE";
	public static final String ACTION_UNAVAILABLE = "sia.filetransfer.pcserver.action.SERV_UNAVAILABLE";
	/**
	 * Broadcasts are sent with this permission, so only receivers holding it get them.
	 */
	public static final String PERM_WS_RECEIVER = "sia.filetransfer.pcserver.permission.WS_RECEIVER";

	private boolean networkAvailable;
	private boolean storageAvailable;

	public boolean available = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onNetworkLost() {
		networkAvailable = false;
		updateAvailability();
	}

	@Override
	public void onNetworkChanged(boolean wifi) {
		networkAvailable = true;
		updateAvailability();
	}

	@Override
	public void onStorageMounted() {
		storageAvailable = true;
		updateAvailability();
	}

	@Override
	public void onStorageUnmounted() {
		storageAvailable = false;
		updateAvailability();
	}

	private void broadcastAvailability(boolean available) {
		sendBroadcast(new Intent(available ? ACTION_AVAILABLE : ACTION_UNAVAILABLE), PERM_WS_RECEIVER);
	}

	private void updateAvailability() {
		// Example: network true and storage false give false; a later mount makes it true, which
		// differs from the stored false, so ACTION_AVAILABLE is sent once.
		boolean available = networkAvailable && storageAvailable;
		if (available != this.available) {
			broadcastAvailability(available);
			this.available = available;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		NetworkReceiver.register(this, this);
		StorageReceiver.register(this, this);

		PathResolver pathResolver = PathResolver.getInstance();
		networkAvailable = pathResolver.isNetworkAvailable();
		storageAvailable = pathResolver.isStorageAvailable();

		// Broadcast unconditionally, so listeners learn the starting state even when it is
		// unavailable.
		available = networkAvailable && storageAvailable;
		broadcastAvailability(available);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NetworkReceiver.unregister(this);
		StorageReceiver.unregister(this);
	}
}
