/*
 * Starts the app's web server by binding WebService on a free port and sends real HTTP requests to
 * each route over loopback. The tests check status codes, content types, headers and bodies. setUp
 * mounts storage, installs the fake media store, waits for the app start's background step and
 * binds the service; tearDown unbinds it and waits for the server to stop. The static helpers
 * awaitAppStart, request, bindService and unbindService are also called from other test classes.
 * Tests that change AppConfig.Settings restore them in finally blocks.
 */
package sia.filetransfer.pcserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.service.WebService;

/** Each route of the running app's web server (run by WebService, as bound), asked over loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebServerRoutesTest {

    /** One HTTP answer. */
    public static class Reply {
        /**
         * The HTTP status code of the answer.
         */
        public int code;
        /**
         * type holds the Content-Type header, body the bytes read as UTF-8, and disposition the
         * Content-Disposition header or null.
         */
        public String type, body, disposition;
        public byte[] bytes;
    }

    /**
     * Created anew by each bindService and counted down by the listener's onStopped; static
     * because unbindService is static and gets only the controller.
     */
    private static CountDownLatch stopped;
    private ServiceController<WebService> service;
    /**
     * The port this test's server listens on, as returned by bindService.
     */
    private int port;
    /**
     * The share folder under external storage, created in setUp, where tests put their files.
     */
    private File storage;

    /** Waits until the app start's background step (web root copy, routes) has run. */
    public static void awaitAppStart() throws Exception {
        // countDown is queued behind every task already on AsyncTask's serial executor, so once it
        // runs, the earlier tasks have run; ten seconds without that fails.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Binds WebService on a free port and waits for its server to listen; returns the port. */
    public static int bindService(ServiceController<WebService> controller) throws Exception {
        int port;
        // A server socket on port 0 gets a free port from the system; it is closed at once so the
        // web server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server takes its port from this setting, so the setting is written before the
        // service is created and bound.
        AppConfig.Settings.httpPort = port;
        CountDownLatch started = new CountDownLatch(1);
        // Both latches exist before create and bind, so no listener callback can arrive before its
        // latch.
        stopped = new CountDownLatch(1);
        controller.create();
        // The listener is set after create and before bind, so it is in place when binding starts
        // the server.
        controller.get().setListener(new WebServer.Listener() {
            public void onStopped() {
                stopped.countDown();
            }

            public void onError(int code) {
            }

            public void onStarted() {
                started.countDown();
            }
        });
        controller.bind();
        // Fails if onStarted has not arrived within ten seconds.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        return port;
    }

    /** Unbinds WebService and waits until its server thread has ended (the servers share one running flag). */
    public static void unbindService(ServiceController<WebService> controller) throws InterruptedException {
        controller.unbind();
        // Waits for onStopped, so a following bind does not start while the old server is still
        // running.
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // Sets the shared port setting back to 7766 once this test's free port is no longer used.
        AppConfig.Settings.httpPort = 7766;
    }

    public static Reply request(int port, String method, String path, String contentType, byte[] body) throws IOException {
        // The path is appended as given, so callers must encode it themselves.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        // A body and its Content-Type are sent only when a body is given.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Reply r = new Reply();
        r.code = c.getResponseCode();
        r.type = c.getContentType();
        r.disposition = c.getHeaderField("Content-Disposition");
        // For codes of 400 and above, HttpURLConnection throws from getInputStream, so the error
        // stream is read instead; it can be null when there is no body, and an empty array is used
        // then.
        InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        r.bytes = in == null ? new byte[0] : in.readAllBytes();
        r.body = new String(r.bytes, StandardCharsets.UTF_8);
        c.disconnect();
        return r;
    }

    private Reply get(String path) throws IOException {
        return request(port, "GET", path, null, null);
    }

    private Reply post(String path, String form) throws IOException {
        return request(port, "POST", path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Form-encodes in UTF-8: a space becomes + and a slash becomes %2F.
     */
    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FakeMediaStore.install();
        // Waits before binding so the routes registered by the app start are in place.
        awaitAppStart();
        storage = new File(Environment.getExternalStorageDirectory(), "share");
        storage.mkdirs();
        service = Robolectric.buildService(WebService.class);
        port = bindService(service);
    }

    @After
    public void tearDown() throws InterruptedException {
        unbindService(service);
    }

    @Test
    public void folderGivesListingPageAndFileGivesItsBytes() throws Exception {
        File song = TestMedia.mp3(new File(storage, "tune.mp3"), 1);
        TestMedia.addAudio(song, "My <Tune>", "Band", 1000);
        // A folder path ending in a slash is answered with the HTML listing of that folder.
        Reply page = get(storage.getPath() + "/");
        assertEquals(200, page.code);
        assertTrue(page.type.startsWith("text/html"));
        // The title My <Tune> must appear HTML-escaped in the page.
        assertTrue(page.body, page.body.contains("My &lt;Tune&gt;"));
        // The listing counts one music row, shown as <b>1</b>Music.
        assertTrue(page.body.contains("data-link=\"imageLnk\"") && page.body.contains("<b>1</b>Music"));
        // The whole path is URL-encoded and then its slashes are restored, so the segments stay
        // separate while other characters stay escaped.
        Reply file = get(enc(song.getPath()).replace("%2F", "/"));
        assertEquals(200, file.code);
        assertEquals("audio/mpeg", file.type);
        // The served bytes must match the file byte for byte.
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(song.toPath()), file.bytes));
    }

    @Test
    public void missingPathGives404PageAndPathOutsideRootGives403Page() throws Exception {
        Reply missing = get(storage.getPath() + "/nothing.txt");
        assertEquals(404, missing.code);
        assertTrue(missing.body.contains("404 Not Found"));
        // The root setting is read when the server starts, so the service is unbound and bound
        // again after it changes.
        unbindService(service);
        // With the root set to the share folder, /etc/hostname lies outside it and is answered
        // with 403.
        AppConfig.Settings.pathSeparator = storage.getPath();
        try {
            service = Robolectric.buildService(WebService.class);
            port = bindService(service);
            Reply outside = get("/etc/hostname");
            assertEquals(403, outside.code);
            assertTrue(outside.body.contains("403 Forbidden"));
        } finally {
            // Put back to / even when the checks fail, because the setting is static and other
            // tests run in the same JVM.
            AppConfig.Settings.pathSeparator = "/";
        }
    }

    @Test
    public void appStartRoutesServeWebRootIconAndStorageState() throws Exception {
        Reply css = get("/view.css");
        assertEquals(200, css.code);
        assertTrue(css.type.startsWith("text/css"));
        // The favicon route answers 204 No Content.
        assertEquals(204, get("/favicon.ico").code);
        // With storage unmounted, the initial load answers 503 with its error page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Reply down = post("/doinitialload", "requestfor=Images");
        assertEquals(503, down.code);
        assertTrue(down.body.contains("503 Service Unavailable"));
    }

    @Test
    public void imagesLoadInPagesOfTwenty() throws Exception {
        File png = TestMedia.image(new File(storage, "pic.png"));
        // Twenty-two rows for the same file are more than one page.
        for (int i = 0; i < 22; i++) {
            TestMedia.addImage(png);
        }
        Reply first = post("/doinitialload", "requestfor=Images");
        assertEquals(200, first.code);
        JSONArray items = new JSONArray(first.body);
        // The first load gives 20 items, the following /doload gives the remaining 2, and a
        // further /doload answers 0.
        assertEquals(20, items.length());
        assertEquals("pic.png", items.getJSONObject(0).getString("title"));
        assertEquals("Image", items.getJSONObject(0).getString("mediaType"));
        assertEquals(2, new JSONArray(post("/doload", "requestfor=imageLnk").body).length());
        assertEquals("0", post("/doload", "requestfor=imageLnk").body);
    }

    @Test
    public void moviesAndAppsLoadAsJson() throws Exception {
        File video = TestMedia.video(new File(storage, "clip.mp4"), 1);
        TestMedia.addVideo(video, "Clip \u89c6\u9891", 1000);
        JSONArray movies = new JSONArray(post("/doinitialload", "requestfor=Movies").body);
        assertEquals(1, movies.length());
        assertEquals("Clip \u89c6\u9891", movies.getJSONObject(0).getString("title"));
        assertEquals(video.getPath(), movies.getJSONObject(0).getString("path"));
        Reply apps = post("/doinitialload", "requestfor=Applications");
        assertEquals(200, apps.code);
        assertTrue(apps.body, apps.body.contains(RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void nextPageLoadsWithDeleteOff() throws Exception {
        AppConfig.Settings.allowDelete = false;
        try {
            // An initial load of apps comes first, so /doload asks for the page after it.
            assertEquals(200, post("/doinitialload", "requestfor=Applications").code);
            Reply next = post("/doload", "requestfor=appLnk");
            assertEquals(200, next.code);
            assertEquals("0", next.body);
        } finally {
            // Restored in finally because the setting is static.
            AppConfig.Settings.allowDelete = true;
        }
    }

    @Test
    public void initialLoadAnswersBadRequestsAsCoded() throws Exception {
        // A GET to this route is answered with 403, and a POST without requestfor gets the body 0.
        assertEquals(403, get("/doinitialload").code);
        assertEquals("0", post("/doinitialload", "other=1").body);
    }

    @Test
    public void deleteRemovesFileAndRowOrAsksToUninstall() throws Exception {
        File png = TestMedia.image(new File(storage, "gone.png"));
        String id = TestMedia.addImage(png).getLastPathSegment();
        // Deleting by file path and media row id removes both the file and the row, and the answer
        // body is 0.
        Reply r = post("/dodelete", "fname=" + enc(png.getPath()) + "&itemid=" + id);
        assertEquals("0", r.body);
        assertFalse(png.exists());
        Application app = RuntimeEnvironment.getApplication();
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // A pkname starts an ACTION_DELETE intent with a package: Uri for that package, and the
        // answer body is 0.
        assertEquals("0", post("/dodelete", "pkname=com.example.game").body);
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.game", uninstall.getDataString());
        // A form with neither fname nor pkname gets 400.
        assertEquals(400, post("/dodelete", "x=1").code);
    }

    @Test
    public void downloadSendsTheWholeFileAsAttachment() throws Exception {
        File doc = new File(storage, "notes été.txt");
        Files.write(doc.toPath(), "hello PC".getBytes(StandardCharsets.UTF_8));
        Reply r = post("/dodownload", "fname=" + enc(doc.getPath()));
        assertEquals(200, r.code);
        assertEquals("hello PC", r.body);
        // The name goes in filename* percent-encoded as UTF-8, so the space becomes %20 and each é
        // becomes %C3%A9.
        assertEquals("attachment; filename*=UTF-8''notes%20%C3%A9t%C3%A9.txt", r.disposition);
        // A missing file gets 404, and a GET to the download route gets 403.
        assertEquals(404, post("/dodownload", "fname=" + enc(storage.getPath() + "/none")).code);
        assertEquals(403, get("/dodownload").code);
    }

    @Test
    public void uploadWritesEachFilePartIntoTheFolder() throws Exception {
        File folder = new File(storage, "in");
        folder.mkdirs();
        // Multipart body with boundary XyZ: a path field naming the target folder, then two file
        // parts. The first part's content holds a line --Xy, a prefix of the boundary that must
        // not end the part, and its Windows-style filename is stored under its last segment
        // a;b.txt, semicolon included. The second filename is Q-encoded and is stored as café
        // 2.txt.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"path\"\r\n\r\n" + folder.getPath() + "\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\a;b.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nline1\r\n--Xy\r\nend\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"=?UTF-8?Q?caf=C3=A9_2.txt?=\"\r\n\r\n"
                + "two\r\n--XyZ--\r\n";
        Reply r = request(port, "POST", "/doupload", "multipart/form-data; boundary=XyZ", body.getBytes(StandardCharsets.UTF_8));
        assertEquals(200, r.code);
        // The body is the count of files written: 2.
        assertEquals("2", r.body);
        // The CRLF before the next boundary is not kept as part of the file's content.
        assertEquals("line1\r\n--Xy\r\nend", new String(Files.readAllBytes(new File(folder, "a;b.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("two", new String(Files.readAllBytes(new File(folder, "caf\u00e9 2.txt").toPath()), StandardCharsets.UTF_8));
        // A POST that is not multipart gets 400.
        assertEquals(400, request(port, "POST", "/doupload", "text/plain", "x".getBytes()).code);
    }

    @Test
    public void progressAnswersTheRegisteredIndex() throws Exception {
        // An id with nothing registered answers -1, and a form without id gets 400.
        assertEquals("-1", post("/doprogress", "id=42").body);
        assertEquals(400, post("/doprogress", "x=1").code);
    }
}
