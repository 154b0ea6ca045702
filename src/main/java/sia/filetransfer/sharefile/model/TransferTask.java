package sia.filetransfer.sharefile.model;

/**
 * Plain holder for a queued transfer. Priority, tag and url are stored but have no getters.
 */
public class TransferTask {

    private int priority;

    private String tag;

    private String name;

    private String url;

    private String path;

    private long size;

    private long timestamp;

    private boolean selected;

    /**
     * Leaves every field at its default: null strings, zero numbers, not selected.
     */
    public TransferTask() {}

    public TransferTask(int priority, String tag, String name, String url, String path, long size, long timestamp) {
        this.priority = priority;
        this.tag = tag;
        this.name = name;
        this.url = url;
        this.path = path;
        this.size = size;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    /**
     * The constructor never sets this, so a new task starts unselected.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isSelected() {
        return selected;
    }
}
