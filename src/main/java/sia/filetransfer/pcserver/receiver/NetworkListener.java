/*
 * Callbacks for connectivity loss and for a new active network, flagging Wi-Fi.
 */
package sia.filetransfer.pcserver.receiver;

public interface NetworkListener {
	void onNetworkLost();
	void onNetworkChanged(boolean wifi);
}
