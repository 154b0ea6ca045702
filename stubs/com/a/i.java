// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.Progress.
package com.a;

public class i {
    /** currentBytes: bytes written so far. */
    public final long a;
    /** totalBytes: the Content-Length the server sent, or -1 when it sent none. */
    public final long b;

    i(long currentBytes, long totalBytes) {
        a = currentBytes;
        b = totalBytes;
    }
}
