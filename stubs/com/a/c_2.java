// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.OnDownloadListener.
package com.a;

public interface c_2 {
    /** onDownloadComplete: the file is complete under its final name. */
    void a();

    /** onError. */
    void a(a_2 error);
}
