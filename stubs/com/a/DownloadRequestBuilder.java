// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here:
// com.downloader.request.DownloadRequestBuilder (the app never names it).
package com.a;

public class DownloadRequestBuilder {
    private final String url;
    private final String dirPath;
    private final String fileName;

    DownloadRequestBuilder(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    /** build(). */
    public DownloadRequest a() {
        return new DownloadRequest(url, dirPath, fileName);
    }
}
