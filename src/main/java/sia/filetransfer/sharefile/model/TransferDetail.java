package sia.filetransfer.sharefile.model;

/**
 * Plain holder for the state of one transfer. Strings stay null and numbers zero until set. File
 * name and mime type have setters but no getters.
 */
public class TransferDetail {
    private long sizeBytes;
    private long offset;
    private long duration;
    private long timestamp;
    private String status;
    private boolean paused;
    private String error;
    private String source;
    private String mimeType;
    private String fileName;

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The argument is stored as the timestamp and is what getTimestamp returns. Duration has its
     * own setter.
     */
    public void setTimestamp(long durationMs) {
        this.timestamp = durationMs;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public String getStatus() {
        return status;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    /**
     * The argument becomes the source returned by getSource.
     */
    public void setSource(String path) {
        this.source = path;
    }

    public String getSource() {
        return source;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDuration() {
        return duration;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public long getOffset() {
        return offset;
    }

    public boolean isPaused() {
        return paused;
    }
}
