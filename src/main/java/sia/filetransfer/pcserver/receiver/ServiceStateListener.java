/*
 * Callbacks fired when the file service becomes available or unavailable.
 */
package sia.filetransfer.pcserver.receiver;

public interface ServiceStateListener {
	void onServiceAvailable();
	void onServiceUnavailable();
}
