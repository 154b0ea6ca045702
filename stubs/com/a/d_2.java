// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.OnPauseListener.
package com.a;

public interface d_2 {
    /** onPause. */
    void a();
}
