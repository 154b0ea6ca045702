/*
 * Defines a callback that receives a list of AppEntry records in a single call.
 */
package sia.filetransfer.sharefile.control;

import java.util.ArrayList;

import sia.filetransfer.sharefile.model.AppEntry;

public interface FileListCallback {

	public void onFileList(ArrayList<AppEntry> info);
}
