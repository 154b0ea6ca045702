// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.OnPauseListener.
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
