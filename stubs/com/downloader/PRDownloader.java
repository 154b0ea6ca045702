// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.PRDownloader.
// Downloads over HttpURLConnection on a background thread and calls the listeners on the main thread.
package com.downloader;

import com.downloader.request.DownloadRequestBuilder;

public class PRDownloader {
    private PRDownloader() {
    }

    /** A request for url, saved as dirPath/fileName. */
    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
