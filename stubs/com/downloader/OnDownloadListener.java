// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.OnDownloadListener.
package com.downloader;

public interface OnDownloadListener {
    /** The file is complete under its final name. */
    void onDownloadComplete();

    void onError(Error error);
}
