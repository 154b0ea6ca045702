// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here:
// com.downloader.OnStartOrResumeListener.
package com.a;

public interface f_2 {
    /** onStartOrResume. */
    void a();
}
