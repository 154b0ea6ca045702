package sia.filetransfer.sharefile.listener;

/**
 * Told when a row of the file list is tapped: isSelecting is true for the row's check box and
 * false for its name or thumbnail (open the folder, or pick the file).
 */
public interface FileItemListener {
    void onItemSelected(int position, boolean isSelecting);
}
