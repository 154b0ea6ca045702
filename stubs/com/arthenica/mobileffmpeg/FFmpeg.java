// Stand-in for mobile-ffmpeg (com.arthenica:mobile-ffmpeg), not served here (the library is native code).
// Runs Debian's ffmpeg binary (package ffmpeg) with the given arguments on a background thread and reports
// its exit code to the callback on the main thread, as the library does.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    /** The binary that does the work. */
    private static final String binary = "/usr/bin/ffmpeg";
    private static final AtomicLong NEXT_ID = new AtomicLong(3000);
    private static final String TAG = "mobile-ffmpeg";

    private FFmpeg() {
    }

    /** Starts ffmpeg with arguments and returns the execution id that the callback receives. */
    public static long executeAsync(final String[] arguments, final ExecuteCallback callback) {
        final long id = NEXT_ID.getAndIncrement();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int rc = runFfmpeg(arguments);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.apply(id, rc);
                    }
                });
            }
        }, "ffmpeg-" + id).start();
        return id;
    }

    /** Runs ffmpeg with arguments on the calling thread and returns its exit code. */
    public static int execute(final String[] arguments) {
        return runFfmpeg(arguments);
    }

    private static int runFfmpeg(String[] arguments) {
        List<String> command = new ArrayList<>(Arrays.asList(binary, "-nostdin", "-hide_banner"));
        command.addAll(Arrays.asList(arguments));
        try {
            Process process = new ProcessBuilder(command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true)
                    .start();
            StringBuilder log = new StringBuilder();
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    log.append(new String(buffer, 0, read));
                }
            }
            int rc = process.waitFor();
            Log.d(TAG, log.toString());
            return rc;
        } catch (IOException e) {
            Log.e(TAG, "cannot run " + binary, e);
            return 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 255;
        }
    }
}
