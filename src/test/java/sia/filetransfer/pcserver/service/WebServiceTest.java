/*
 * Checks the local web server service under Robolectric from several sides. When a WebService is
 * bound it answers HTTP and posts a running notification, and when it is unbound the notification
 * is gone and the port is closed. A test forces an error in the running server and checks that it
 * starts again. Other tests check that a screen binds the service only while it exists, that app
 * start-up copies the web root, and that WSService broadcasts storage availability only when it
 * changes.
 */
package sia.filetransfer.pcserver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mpclassic.mpc.hd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.server.WebServer;
import sia.filetransfer.pcserver.server.WebServerRoutesTest;
import sia.filetransfer.pcserver.ui.WebServActivity;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    @Test
    public void boundItServesAndNotifiesUnboundThePortCloses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Waits, through the shared helper, for the application's start-up work; the copy test
        // below shows this work puts the web root in place.
        WebServerRoutesTest.awaitAppStart();
        ServiceController<WebService> service = Robolectric.buildService(WebService.class);
        // The value returned by the helper is used as the server's port for both HTTP requests and
        // the raw socket check below.
        int port = WebServerRoutesTest.bindService(service);
        // A 204 on the favicon path is enough to prove the server accepts and answers requests.
        assertEquals(204, WebServerRoutesTest.request(port, "GET", "/favicon.ico", null, null).code);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by an id equal to the string resource id, and its text
        // must match that same string.
        Notification n = shadowOf(nm).getNotification(R.string.noti_serv_running);
        assertNotNull(n);
        assertEquals(app.getString(R.string.noti_serv_running), shadowOf(n).getContentText().toString());
        WebServerRoutesTest.unbindService(service);
        // Unbinding must also cancel the running notification, not only stop the server.
        assertNull(shadowOf(nm).getNotification(R.string.noti_serv_running));
        // Connecting must fail with an IOException; if the connect succeeds, something still
        // listens and the assertion is thrown.
        try (Socket s = new Socket("127.0.0.1", port)) {
            throw new AssertionError("port still open");
        } catch (IOException expected) {
        }
    }

    @Test
    public void errorWhileRunningStartsTheServerAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WebServerRoutesTest.awaitAppStart();
        ServiceController<WebService> service = Robolectric.buildService(WebService.class);
        int port = WebServerRoutesTest.bindService(service);
        // stopped starts at 2 because the test expects two onStopped calls: one when the forced
        // error stops the server and one after the unbind. started needs only the single restart.
        CountDownLatch started = new CountDownLatch(1), stopped = new CountDownLatch(2);
        service.get().setListener(new WebServer.Listener() {
            public void onStopped() {
                stopped.countDown();
            }

            public void onError(int code) {
            }

            public void onStarted() {
                started.countDown();
            }
        });
        // The running server's socket fails under its accept, as on a network error: it reports 257.
        Field thread = WebService.class.getDeclaredField("serverThread");
        thread.setAccessible(true);
        Field socket = WebServer.class.getDeclaredField("serverSocket");
        socket.setAccessible(true);
        ((ServerSocket) socket.get(thread.get(service.get()))).close();
        // The restart must be reported within ten seconds, and the favicon request then proves the
        // port serves again.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        assertEquals(204, WebServerRoutesTest.request(port, "GET", "/favicon.ico", null, null).code);
        service.unbind();
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // Puts the shared static port setting back to 7766, so tests run later in the same process
        // see this value and not one left by this test.
        AppConfig.Settings.httpPort = 7766;
    }

    /** A screen on WebServActivity, as a PC share screen would be. */
    public static class Screen extends WebServActivity {
        /**
         * The three server callbacks do nothing, because the test looks only at binding.
         */
        public void onStopped() {
        }

        public void onError(int code) {
        }

        public void onStarted() {
        }
    }

    @Test
    public void screenIsBoundToTheServiceUntilDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        WebService ws = Robolectric.buildService(WebService.class).create().get();
        // Robolectric is told to hand this created service's LocalBinder to any bindService call
        // for WebService, so the screen's bind has a real service behind it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebService.class), ws.new LocalBinder());
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).create();
        // Creating the screen alone must bind exactly one connection, and destroying it must
        // unbind that one.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        screen.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void appStartCopiesTheWebRootKeepingEditsOnlyWithoutOverwrite() throws Exception {
        WebServerRoutesTest.awaitAppStart();
        File view = new File(AppConfig.Settings.rootDir, "view.html");
        assertTrue(view.isFile());
        Files.write(view.toPath(), "edited".getBytes());
        Application app = RuntimeEnvironment.getApplication();
        // With false as the last argument, starting does not overwrite, so the edit written above
        // must survive.
        new WebServer(app).start("ws", AppConfig.Settings.rootDir, false);
        assertEquals("edited", new String(Files.readAllBytes(view.toPath())));
        // With true the web root is copied over again, so the packaged view.html returns; its
        // template placeholder is how the test recognises it.
        new WebServer(app).start("ws", AppConfig.Settings.rootDir, true);
        assertTrue(new String(Files.readAllBytes(view.toPath())).contains("{{#homeItemCount}}"));
    }

    /** The availability actions WSService has broadcast so far. */
    private static List<String> availability(Application app) {
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only the app's own action prefix is kept, so the media broadcasts sent by the test
            // are not counted.
            if (i.getAction().startsWith("sia.filetransfer.pcserver.action.")) actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void wsServiceBroadcastsAvailabilityOnChangeOnly() {
        // Storage starts unmounted, so creating WSService should broadcast UNAVAILABLE once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<WSService> ws = Robolectric.buildService(WSService.class).create();
        // The same mount broadcast is sent twice; idling the main looper after each one delivers
        // it to the registered receivers before the next is sent.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File("/sdcard"))));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly two actions are expected: UNAVAILABLE from creation and one AVAILABLE, even
        // though two mount broadcasts were sent, because a repeated state must not be broadcast
        // again.
        assertEquals(Arrays.asList(WSService.ACTION_UNAVAILABLE, WSService.ACTION_AVAILABLE), availability(app));
        ws.destroy();
    }
}
