// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here; its classes keep the
// short names the app's code uses (com.a.*). a_2 stands for com.downloader.Error: why a download failed.
package com.a;

public class a_2 {
    private final boolean serverError;
    private final String message;

    a_2(boolean serverError, String message) {
        this.serverError = serverError;
        this.message = message;
    }

    @Override
    public String toString() {
        return (serverError ? "server error: " : "connection error: ") + message;
    }
}
