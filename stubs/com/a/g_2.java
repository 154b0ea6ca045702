// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here: com.downloader.PRDownloader.
// Downloads over HttpURLConnection on a background thread and calls the listeners on the main thread.
package com.a;

public class g_2 {
    private g_2() {
    }

    /** download(url, dirPath, fileName): a request for url, saved as dirPath/fileName. */
    public static DownloadRequestBuilder a(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }
}
