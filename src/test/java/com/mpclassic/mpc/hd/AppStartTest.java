/*
 * Starts the app the way a phone's launcher does and follows it to its first full screen, with
 * AsyncTask work run inline so background steps finish before assertions. The launcher intent is
 * resolved from the manifest, the splash runs its timed fades on Robolectric's paused main looper,
 * and then it hands over to VideoListActivity. A second test denies one permission and follows the
 * splash through the request and the refusal. A third checks that the app start leaves the PC
 * share web server answering on its configured port.
 */
package com.mpclassic.mpc.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.example.coman.MyApplication;
import com.example.videoplayer.activity.SplashActivity;
import com.example.videoplayer.activity.VideoListActivity;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.ConnectException;
import java.time.Duration;
import java.util.List;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.server.WebServerRoutesTest;

/**
 * The app starts as a phone starts it: the manifest's LAUNCHER activity, under the manifest's
 * application class. README's start command runs {@link #launcherOpensVideoList}, which prints the
 * screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Every permission the splash checks; granting all of them lets it go straight on, while
     * denying any one makes it ask for that one.
     */
    static final String[] SPLASH_PERMISSIONS = {Manifest.permission.INTERNET, Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.VIBRATE,
            Manifest.permission.WAKE_LOCK, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * The application Robolectric built from the manifest's application class, set again in setUp
     * for each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // On Robolectric's paused executor, AsyncTask jobs would wait to be run by hand; running
        // each at once makes the app start's background work synchronous.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The launcher intent, resolved through the package manager from the manifest. */
    private Intent launcherIntent() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one LAUNCHER activity must be declared for the package; none or several fail
        // here.
        assertEquals(1, found.size());
        // setClassName turns the implicit intent into an explicit one naming the activity found,
        // and the splash is then built with that intent.
        return main.setClassName(app, found.get(0).activityInfo.name);
    }

    @Test
    public void launcherOpensVideoList() {
        assertTrue(app instanceof MyApplication);
        shadowOf(app).grantPermissions(SPLASH_PERMISSIONS);
        Intent launch = launcherIntent();
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // the four fades, 500 ms each
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The last image being visible shows that all the fades ran.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ivImg4).getVisibility());
        assertTrue(splash.isFinishing());

        // The next started intent is only recorded by Robolectric, so the list screen is built
        // from it by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<VideoListActivity> list = Robolectric.buildActivity(VideoListActivity.class, next).setup();
        // Runs what the list screen posted to the main looper during setup before its state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        VideoListActivity reached = list.get();
        assertFalse(reached.isFinishing());
        assertEquals("Video List", reached.toolbar.getTitle().toString());
        // Prints the reached screen's class and title, the launch activity and the application
        // class on one line.
        System.out.println("Screen reached: " + reached.getClass().getName() + " (\"" + reached.toolbar.getTitle() + "\"), from "
                + launch.getComponent().getClassName() + " under " + app.getClass().getName());
    }

    @Test
    public void splashWaitsForThePermissionDialogAndGoesOnWhenRefused() {
        shadowOf(app).grantPermissions(SPLASH_PERMISSIONS);
        // With everything else granted, denying only CAMERA makes it the one permission the splash
        // has to request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);

        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        SplashActivity splash = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // The first permission requested must be the denied one.
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // ivImg1 still being invisible shows that the fades wait for the dialog.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.ivImg1).getVisibility());
        // the only screen started is the system's permission dialog
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        // getNextStartedActivity removes what it returns, so null here means nothing other than
        // the dialog was started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // the user refuses the camera; the dialog closes
        controller.pause();
        // Pausing before the result and resuming after it follows the lifecycle that a real dialog
        // causes around the answer.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.resume();
        // After the refusal, the fades run and the splash moves on to the video list anyway.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(VideoListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void startLeavesThePcShareServerListening() throws Exception {
        // The server lists shared storage, so storage is marked mounted and the fake media store
        // answers its media queries.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FakeMediaStore.install();
        // the server's "/" is the phone's shared storage folder
        File storage = new File("/storage"), shared = new File(storage, "emulated/0");
        // Only folders this test creates are removed afterwards; an existing /storage is left
        // alone.
        boolean made = !storage.exists();
        shared.mkdirs();
        try {
            // Waits for the app start's background step on AsyncTask's serial executor, so the
            // routes exist before the first request.
            WebServerRoutesTest.awaitAppStart();
            WebServerRoutesTest.Reply page = null;
            // The server may not accept connections yet: up to 100 tries, 50 ms apart (about five
            // seconds), with each refused connection retried. If every try fails, page stays null
            // and the next line throws.
            for (int i = 0; i < 100 && page == null; i++) {
                try {
                    page = WebServerRoutesTest.request(AppConfig.Settings.httpPort, "GET", "/", null, null);
                } catch (ConnectException notYetListening) {
                    Thread.sleep(50);
                }
            }
            assertEquals(200, page.code);
            // The storage listing page contains the imageLnk link; the whole body is passed as the
            // failure message.
            assertTrue(page.body, page.body.contains("data-link=\"imageLnk\""));
        } finally {
            // The child folder is deleted before its parents, since File.delete removes only empty
            // folders.
            if (made) {
                shared.delete();
                shared.getParentFile().delete();
                storage.delete();
            }
        }
    }
}
