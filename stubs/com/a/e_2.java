// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.OnProgressListener.
package com.a;

public interface e_2 {
    /** onProgress. */
    void a(i progress);
}
