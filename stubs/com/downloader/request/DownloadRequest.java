// Stand-in for PRDownloader (com.mindorks.android:prdownloader), not served here:
// com.downloader.request.DownloadRequest (the app never names it).
// start() fetches the URL with HttpURLConnection on its own thread into "<fileName>.temp", renames it to
// fileName when complete, and calls the listeners on the main thread, as the library does.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String url;
    private final String dirPath;
    private final String fileName;
    private OnStartOrResumeListener startListener;
    private OnProgressListener progressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        startListener = listener;
        return this;
    }

    /** Nothing in the app pauses a download, and this stand-in has no pause, so the listener is never called. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    /** Nothing in the app cancels a download, and this stand-in has no cancel, so the listener is never called. */
    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    /** Returns the download id. */
    public int start(final OnDownloadListener listener) {
        // Ids here come from a counter that starts at 1, so each start() gets a new id.
        // PRDownloader instead derives the id from url, dirPath and fileName, so the same request
        // gets the same id.
        int id = NEXT_ID.getAndIncrement();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download(listener);
            }
        }, "download-" + id);
        worker.start();
        return id;
    }

    private void download(final OnDownloadListener listener) {
        if (startListener != null) {
            main.post(startListener::onStartOrResume);
        }
        File dir = new File(dirPath);
        File temp = new File(dir, fileName + ".temp");
        File target = new File(dir, fileName);
        HttpURLConnection connection = null;
        try {
            dir.mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                fail(listener, true, "HTTP " + code + " for " + url);
                return;
            }
            final long total = connection.getContentLengthLong();
            long done = 0;
            // This stub always writes the .temp file again from byte zero and sends no Range
            // header, while PRDownloader can resume a download from its partial file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (progressListener != null) {
                        final Progress progress = new Progress(done, total);
                        main.post(() -> progressListener.onProgress(progress));
                    }
                }
            }
            if (total >= 0 && done != total) {
                temp.delete();
                fail(listener, false, "connection closed after " + done + " of " + total + " bytes");
                return;
            }
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                fail(listener, false, "cannot rename " + temp + " to " + target);
                return;
            }
            main.post(listener::onDownloadComplete);
        } catch (IOException e) {
            temp.delete();
            fail(listener, false, String.valueOf(e));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void fail(final OnDownloadListener listener, boolean serverError, String message) {
        final Error error = new Error(serverError, message);
        main.post(() -> listener.onError(error));
    }
}
