/*
 * Holds per-transfer progress, where the worker thread updates transferred and finished and its
 * speed monitor writes speed, while the getters report completion, progress and speed to callers
 * polling from other threads.
 */
package sia.filetransfer.sharefile.wifi;

public class TransferState extends TransferBase {
    protected byte[] buffer;
    protected int readCount;
    protected long totalLength;
    protected boolean finished;
    protected String fileName;
    protected long transferred;
    protected String fileMd5;
    protected boolean folderMode;
    protected boolean firstPart;
    protected boolean lastPart;
    protected long folderSize;
    protected String storagePath;
    protected long speed;

    public TransferState() {
    }

    /**
     * Needs both finished from the worker and speed reset to zero by the monitor or an error path.
     */
    public boolean isCompleted() {
        return this.finished && this.speed == 0L;
    }

    public String getFileName() {
        return this.fileName;
    }

    /**
     * Fraction from 0 to 1. For example, 512 of 2048 bytes gives 0.25. An empty file counts as
     * whole.
     */
    public double getProgress() {
        if (this.totalLength == 0L) {
            return 1.0D;
        } else {
            return (double) this.transferred / this.totalLength;
        }
    }

    public double getTransferred() {
        // Reports zero for an empty transfer.
        return this.totalLength == 0L ? 0.0D : (double) this.transferred;
    }

    public long getSpeed() {
        return this.speed;
    }

}
