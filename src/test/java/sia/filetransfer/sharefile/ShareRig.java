package sia.filetransfer.sharefile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.example.coman.MainDrawerActivity;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mpclassic.mpc.hd.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sia.filetransfer.sharefile.activity.QrCodeScannerActivity;
import sia.filetransfer.sharefile.appinfo.LabelPair;
import sia.filetransfer.sharefile.control.TransferService;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.TransferItem;
import sia.filetransfer.sharefile.net.TcpClient;
import sia.filetransfer.sharefile.net.TcpServer;
import sia.filetransfer.sharefile.utils.NetworkUtils;

/**
 * This machine as one phone of a share: Robolectric's Wi-Fi shadows point every address at
 * 127.0.0.1, TransferService runs its file server (port 6602) and answers MainActivity's bind,
 * and the other phone is a {@link Peer} made of the app's own TcpServer/TcpClient.
 */
final class ShareRig {
    static final int LOOPBACK = 0x0100007F; // 127.0.0.1 as WifiManager stores it
    static final Gson GSON = new Gson();

    /**
     * The application every shadow here acts on; its system services and device-name setting are
     * shared by this phone and every Peer.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Where received files are expected to land; tests compare files under its type subfolders
     * byte for byte.
     */
    final File sender = new File(android.os.Environment.getExternalStorageDirectory(), "Sender");
    /**
     * Created in the constructor; close destroys it last, in a finally block.
     */
    ServiceController<TransferService> service;
    /**
     * Set by joinHost from the host peer's CONNECTED message; tests name it as the recipient of an
     * offer.
     */
    TransferItem joinerItem;
    /**
     * Null until startMain runs, which close checks before tearing the activity down.
     */
    ActivityController<MainActivity> main;
    /**
     * Each Peer adds itself on host() or join(), so close can shut it down.
     */
    final List<Peer> peers = new ArrayList<>();

    ShareRig() throws Exception {
        // Camera and fine-location permissions, plus an enabled GPS provider, are in place before
        // any activity starts, so checks made at startup see them granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainDrawerActivity.userNameView = new TextView(app);
        NetworkUtils.setDeviceName(app, "Phone A");
        wifi.setWifiEnabled(true);
        // The DHCP server address is the gateway a joined phone reads; pointing it at loopback
        // sends those connections to this machine.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = LOOPBACK;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Starts with the SSID Android reports when it knows none, so this phone looks off any
        // hotspot until joinHost switches to the hotspot's SSID.
        connectionInfo("\"<unknown ssid>\"");
        // Statics can outlive a single test, so the send counters are zeroed for each new rig.
        MainActivity.fileIndex = 0;
        MainActivity.sendOffset = 0;
        // The fragment factory's static cache is emptied through reflection, so fragments made for
        // an earlier test's activity are not handed to this one.
        Field cache = Class.forName("sia.filetransfer.sharefile.fragment.FragmentFactory").getDeclaredField("cache");
        cache.setAccessible(true);
        ((androidx.collection.SparseArrayCompat<?>) cache.get(null)).clear();
        sia.filetransfer.sharefile.fragment.ExFilePickerFragment.fileAdapter = null;
        // Only created, not started; the next step makes bindService for this component return the
        // binder from this very instance.
        service = Robolectric.buildService(TransferService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TransferService.class),
                service.get().onBind(new Intent(app, TransferService.class)));
    }

    /** Wi-Fi connected to the given SSID, with this phone at 127.0.0.1. */
    void connectionInfo(String ssid) throws Exception {
        // A fresh WifiInfo per call replaces the previous one, so an SSID change takes effect as a
        // whole.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    MainActivity startMain() {
        // setup() drives create, start, resume and visible; idle then runs whatever those steps
        // posted.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return main.get();
    }

    /** The share screen as host: Send starts the hotspot (and the control server) at once. */
    MainActivity startAsHost() {
        MainActivity host = startMain();
        // After the click, the looper clock moves two seconds ahead, so posts delayed by up to
        // that much run before the host is returned.
        host.findViewById(R.id.fab_send).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return host;
    }

    /** A joiner (named "Phone B") connected to the host screen, once the host lists it. */
    Peer joinAsPeer(MainActivity host) {
        // The joiner's greeting reads the shared device name, so it is "Phone B" only until the
        // host has answered, then set back.
        NetworkUtils.setDeviceName(app, "Phone B");
        Peer joiner = new Peer().join();
        joiner.await("UPDATECONNECTION/");
        NetworkUtils.setDeviceName(app, "Phone A");
        // The UPDATECONNECTION reply alone does not prove the host screen has stored the client,
        // so this waits on its list too.
        waitFor("joiner listed", () -> MainActivity.connectedClients.size() == 1);
        return joiner;
    }

    /** The share screen joined, through a scanned QR code, to a host peer (named "Phone B"). */
    MainActivity joinHost(Peer host) throws Exception {
        // A prior Peer.host() leaves the shared name at "Phone B"; this phone must greet as "Phone
        // A".
        NetworkUtils.setDeviceName(app, "Phone A");
        MainActivity joiner = startMain();
        joiner.findViewById(R.id.fab_receive).performClick();
        // The scanner is built from the intent the Receive click started, then fed a QR result
        // that is the JSON of the hotspot's SSID and password.
        ActivityController<QrCodeScannerActivity> scanner = startNext(joiner, QrCodeScannerActivity.class);
        String code = GSON.toJson(new LabelPair(HotspotWifiShadow.SSID, HotspotWifiShadow.PASSWORD));
        scanner.get().handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        // The scanner's result code and intent are handed back to the share screen, as the system
        // would on return.
        shadowOf(joiner).receiveResult(new Intent(joiner, QrCodeScannerActivity.class),
                shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Each registered network callback is told a network (id 1) came up, standing in for the
        // system granting the Wi-Fi request.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Quoted, as Android reports SSIDs, so a compare against the hotspot name sees this phone
        // on it.
        connectionInfo("\"" + HotspotWifiShadow.SSID + "\"");
        // A CONNECTED Wi-Fi state broadcast follows the SSID change, so receivers that react to it
        // read the new connection info.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
        // The host peer gets CONNECTED/ followed by the joiner's TransferItem as JSON; it is kept
        // for later offers.
        joinerItem = GSON.fromJson(host.await("CONNECTED/"), TransferItem.class);
        // The host answers with both device items; the wait below checks the share screen has
        // recorded one connected client.
        host.send("UPDATECONNECTION/" + GSON.toJson(Arrays.asList(joinerItem, host.item)));
        waitFor("host listed", () -> MainActivity.connectedClients.size() == 1);
        return joiner;
    }

    /** Starts the activity that the given one asked for last, as the system would. */
    <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so each call takes the next start,
        // and a missing one fails the test at once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return Robolectric.buildActivity(type, next).setup();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (broadcasts and UI posts land there). */
    static void waitFor(String what, BooleanSupplier condition) {
        // A 20-second wall-clock deadline, with the looper drained between 20 ms sleeps; fail
        // throws, so a timeout ends the test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the server (TcpServer or FileServer) has opened its serverSocket. */
    static void waitForListening(String what, Object server) {
        waitFor(what + " listening", () -> {
            try {
                // getDeclaredField looks only at the server's own class, not inherited fields; a
                // missing field becomes an AssertionError, failing at once instead of after the
                // timeout.
                Field socket = server.getClass().getDeclaredField("serverSocket");
                socket.setAccessible(true);
                return socket.get(server) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    void close() {
        try {
            // Peers go first, then the activity is driven through pause, stop and destroy, and the
            // looper drained; the finally block destroys the service even if any of that throws.
            for (Peer peer : peers) {
                peer.close();
            }
            if (main != null) {
                main.pause().stop().destroy();
            }
            idle();
        } finally {
            service.destroy();
        }
    }

    /**
     * The fields carry the file's name in icon, its size (folder size for a directory) in
     * installTime, its absolute path in packageName, a 32-character random string in path, and
     * whether it is a directory in system; index is taken as given.
     */
    static AppEntry entry(File file, int index) {
        AppEntry e = new AppEntry();
        e.setIcon(file.getName());
        e.setIndex(index);
        e.setInstallTime(file.isDirectory() ? sia.filetransfer.sharefile.utils.AppUtils.getFolderSize(file) : file.length());
        e.setPackageName(file.getAbsolutePath());
        e.setPath(sia.filetransfer.sharefile.utils.RandomUtils.randomString(32));
        e.setSystem(file.isDirectory());
        return e;
    }

    /** The other phone, built from the app's own TcpServer (host) or TcpClient (joiner). */
    final class Peer implements TcpServer.ServerListener, TcpClient.ClientListener {
        /**
         * Filled from the peer's socket threads by either listener callback; await drains it and
         * drops messages that don't match.
         */
        final BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        TcpServer server;
        TcpClient client;

        /**
         * Set only by host(); a joining Peer leaves it null.
         */
        TransferItem item;

        /** A host named "Phone B"; the name the peer announces is read when it greets. */
        Peer host() {
            NetworkUtils.setDeviceName(app, "Phone B");
            server = new TcpServer(this, app);
            item = server.createDeviceInfo();
            server.start();
            peers.add(this);
            // A joiner connects once, so the host has to be listening first.
            waitForListening("host", server);
            return this;
        }

        /**
         * Returns without waiting; callers await a message to know the connection is up.
         */
        Peer join() {
            client = new TcpClient(this, app);
            client.start();
            peers.add(this);
            return this;
        }

        @Override
        public void onClientMessage(String line) {
            inbox.add(line);
        }

        @Override
        public void onMessage(String message) {
            inbox.add(message);
        }

        /**
         * A host Peer broadcasts to every client it holds, a joiner sends to its one server.
         */
        void send(String message) {
            if (server != null) {
                server.broadcast(message);
            } else {
                client.sendMessage(message);
            }
        }

        TransferItem me() {
            return server != null ? server.createDeviceInfo() : client.createDetailedDeviceInfo();
        }

        /** The next message with the given command, waiting while the main looper runs. */
        String await(String command) {
            // Same 20-second deadline as waitFor; messages with another command are discarded, so
            // await("CONNECTED/") on "CONNECTED/{...}" returns "{...}".
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                idle();
                String m;
                try {
                    m = inbox.poll(20, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                if (m != null && m.startsWith(command)) {
                    return m.substring(command.length());
                }
            }
            throw new AssertionError("peer got no " + command);
        }

        void close() {
            // shutdown is followed by interrupt so the server thread is also woken from any
            // blocking wait.
            if (server != null) {
                server.shutdown();
                server.interrupt();
            }
            if (client != null) {
                client.disconnect();
            }
        }
    }

    /**
     * Broadcasts carry a copy of their intent, as the system's do: TransferService reuses one
     * Intent for a file's whole run, which Robolectric would otherwise deliver as its last state.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class CopyingBroadcastShadow extends ShadowContextImpl {
        @Override
        @Implementation
        protected void sendBroadcast(Intent intent) {
            // The copy constructor snapshots action and extras at send time, so later changes to
            // the caller's Intent do not reach a broadcast already sent.
            super.sendBroadcast(new Intent(intent));
        }
    }

    /** Robolectric's Wi-Fi shadow with a local-only hotspot that starts at once. */
    @Implements(WifiManager.class)
    public static class HotspotWifiShadow extends ShadowWifiManager {
        /**
         * Fixed values; joinHost encodes them into the scanned QR code.
         */
        static final String SSID = "AndroidShare_4711";
        static final String PASSWORD = "k3y-pass";
        /**
         * The callback last handed to startLocalOnlyHotspot, kept in a static.
         */
        static WifiManager.LocalOnlyHotspotCallback started;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            started = callback;
            WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(SSID)
                    .setPassphrase(PASSWORD, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            callback.onStarted(manager.new LocalOnlyHotspotReservation(config));
        }

        @Implementation
        protected void stopLocalOnlyHotspot() {
        }
    }
}
