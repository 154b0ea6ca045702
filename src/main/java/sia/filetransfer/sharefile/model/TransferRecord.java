package sia.filetransfer.sharefile.model;

/**
 * Plain holder for a finished or pending transfer record. Only path, url, hash, timestamp and
 * finished are readable.
 */
public class TransferRecord {

    private int code;

    private String tag;

    private String path;

    private String name;

    private String url;

    private String mime;

    private String hash;

    private long length;

    private long timestamp;

    private boolean finished;

    public TransferRecord() {}

    /**
     * Timestamp comes before length in the arguments, the reverse of the field order. Swapping
     * them would quietly store each value in the other field.
     */
    public TransferRecord(int code, String tag, String path, String name, String url, String mime, String hash, long timestamp, long length) {
        this.code = code;
        this.tag = tag;
        this.path = path;
        this.name = name;
        this.url = url;
        this.mime = mime;
        this.hash = hash;
        this.timestamp = timestamp;
        this.length = length;
    }

    public String getPath() {
        return path;
    }

    /**
     * The constructor never sets this, so a new record starts with finished false.
     */
    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getUrl() {
        return url;
    }

    public String getHash() {
        return hash;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isFinished() {
        return finished;
    }
}
