// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.Error,
// why a download failed.
package com.downloader;

public class Error {
    private final boolean serverError;
    private final String message;

    public Error(boolean serverError, String message) {
        this.serverError = serverError;
        this.message = message;
    }

    @Override
    public String toString() {
        return (serverError ? "server error: " : "connection error: ") + message;
    }
}
