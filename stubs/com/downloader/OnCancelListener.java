// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.OnCancelListener.
// The app registers one without a body, so the callback has a default that does nothing.
package com.downloader;

public interface OnCancelListener {
    /** The download was cancelled. */
    default void onCancel() {
    }
}
