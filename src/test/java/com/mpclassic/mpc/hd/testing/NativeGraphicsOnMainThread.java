package com.mpclassic.mpc.hd.testing;

import android.graphics.BitmapFactory;

import org.robolectric.nativeruntime.DefaultNativeRuntimeLoader;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Runs before each test's app start. Loads Robolectric's native graphics (surefire's argLine asks for
 * them) and makes the first file decode on this, the test's main thread. Otherwise that first decode
 * may come from a background thread (Glide's, or the web server's), where the native runtime's
 * one-time set-up now and then aborts the JVM ("Class not found: java/nio/FloatBuffer").
 * Registered in META-INF/services.
 */
public class NativeGraphicsOnMainThread implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        DefaultNativeRuntimeLoader.injectAndLoad();
        try (FileInputStream empty = new FileInputStream("/dev/null")) {
            BitmapFactory.decodeFileDescriptor(empty.getFD());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
