package com.example.ringtone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.example.games.retrofit.APIClient;
import com.example.ringtone.storage.SlideshowPrefs;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import api.themes.example.CatalogueServer;

/** A ringtone catalogue for tests: mp3 files made with ffmpeg, served by the stand-in server that the app's setting points at. */
public final class RingtoneCatalogue {
    private RingtoneCatalogue() {
    }

    /** "Classic" holds three tones (two on the first page), "What's New" one. */
    public static CatalogueServer serve(File root) throws IOException {
        TestMedia.mp3(new File(root, "Classic/Bell.mp3"), 2);
        TestMedia.mp3(new File(root, "Classic/Chime.mp3"), 1);
        TestMedia.mp3(new File(root, "Classic/Drum.mp3"), 1);
        TestMedia.mp3(new File(root, "What's New/Quack.mp3"), 1);
        return pointAt(CatalogueServer.start(0, root, null, 2));
    }

    public static CatalogueServer pointAt(CatalogueServer server) {
        SlideshowPrefs.getInstance(RuntimeEnvironment.getApplication()).putString(APIClient.PREF_BASE_URL, server.baseUrl());
        return server;
    }

    /**
     * Lets the app run, in step with real time (network replies, downloads and ffmpeg come from
     * other threads), until the condition holds.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
