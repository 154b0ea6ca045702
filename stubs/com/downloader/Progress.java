// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.Progress.
package com.downloader;

public class Progress {
    /** Bytes written so far. */
    public final long currentBytes;
    /** The Content-Length the server sent, or -1 when it sent none. */
    public final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
