// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here:
// com.downloader.OnStartOrResumeListener.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
