/*
 * Callbacks for external storage being mounted or unmounted.
 */
package sia.filetransfer.pcserver.receiver;

public interface StorageListener {
	void onStorageMounted();
	void onStorageUnmounted();
}
