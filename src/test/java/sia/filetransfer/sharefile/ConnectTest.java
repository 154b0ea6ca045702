/*
 * Drives both sides of a share connection: the app becoming a host through Send, and the app
 * joining a host from a scanned QR code. The other phone is always a ShareRig.Peer on loopback.
 * Each test gets a fresh ShareRig and closes it afterwards, and the rig's shadows stand in for the
 * hotspot and for broadcast delivery. Peers exchange control messages written as a prefix such as
 * "N/" followed by a payload, and await returns the payload after the prefix. The last tests check
 * hotspot restart, stale Wi-Fi configs, reconnects by the same address, and message ordering.
 */
package sia.filetransfer.sharefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mpclassic.mpc.hd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import sia.filetransfer.sharefile.appinfo.LabelPair;
import sia.filetransfer.sharefile.wifi.HotspotManager;

/** Send (become host) and Receive (join by QR code), each with the other phone on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShareRig.HotspotWifiShadow.class, ShareRig.CopyingBroadcastShadow.class})
public class ConnectTest {
    // A new rig is built before each test, so no connection state carries over from one test to
    // the next.
    private ShareRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ShareRig();
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failing one.
        rig.close();
    }

    @Test
    public void sendStartsHotspotShowsQrCodeAndServesTheJoiner() throws Exception {
        MainActivity host = rig.startAsHost();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The QR code is read back from the bitmap the dialog actually shows, not from the data
        // used to draw it.
        Bitmap qr = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imgQrCode)).getDrawable()).getBitmap();
        // The scanned text must be LabelPair JSON with the hotspot SSID as the key and its
        // password as the value.
        LabelPair scanned = ShareRig.GSON.fromJson(decode(qr), LabelPair.class);
        assertEquals(ShareRig.HotspotWifiShadow.SSID, scanned.getKey());
        assertEquals(ShareRig.HotspotWifiShadow.PASSWORD, scanned.getValue());
        assertEquals("Phone A", ((TextView) dialog.findViewById(R.id.txt_hotspot_name)).getText().toString());

        ShareRig.Peer joiner = rig.joinAsPeer(host);
        LinearLayout strip = host.findViewById(R.id.linear_client_container);
        // The strip counts two children once the joiner has arrived; child 1 carries the joiner's
        // name.
        ShareRig.waitFor("joiner in the strip", () -> strip.getChildCount() == 2);
        assertEquals("Phone B", ((TextView) strip.getChildAt(1)).getText().toString());
        assertEquals("127.0.0.1", MainActivity.connectedClients.get(0).getName());
        // Once someone joins, the QR dialog must have closed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void scannedQrCodeJoinsTheHostNetworkAndShowsTheHost() throws Exception {
        // An inner Peer plays the host, so the activity under test is the joiner.
        ShareRig.Peer host = rig.new Peer().host();
        MainActivity joiner = rig.joinHost(host);

        // On the joiner, the host's item keeps the host name in its type and the host address in
        // its name.
        assertEquals("Phone A", rig.joinerItem.getType());
        assertEquals("127.0.0.1", rig.joinerItem.getName());
        LinearLayout strip = joiner.findViewById(R.id.linear_client_container);
        ShareRig.waitFor("host in the strip", () -> strip.getChildCount() == 2);
        assertEquals("Phone B", ((TextView) strip.getChildAt(1)).getText().toString());
        assertTrue(joiner.findViewById(R.id.client_list).isShown());
    }

    @Test
    public void hotspotStoppedBySystemStartsAgainOnSend() {
        MainActivity host = rig.startAsHost();
        // The shadow keeps the callback of the most recent hotspot start, so a different object
        // later proves a new start.
        WifiManager.LocalOnlyHotspotCallback first = ShareRig.HotspotWifiShadow.started;
        // Simulates the system stopping the hotspot.
        first.onStopped();
        host.findViewById(R.id.fab_send).performClick();
        // Two seconds of looper time let any delayed restart run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotSame(first, ShareRig.HotspotWifiShadow.started);
    }

    @Test
    public void joiningDropsAStaleConfigAndReportsANetworkNotFound() {
        WifiConfiguration stale = new WifiConfiguration();
        // A WifiConfiguration stores its SSID in double quotes, so this entry matches the hotspot
        // the app is about to join.
        stale.SSID = "\"" + ShareRig.HotspotWifiShadow.SSID + "\"";
        rig.wifi.addNetwork(stale);
        new HotspotManager(rig.app).connectToSsid(ShareRig.HotspotWifiShadow.SSID, ShareRig.HotspotWifiShadow.PASSWORD);
        // Connecting must first remove the stale entry, leaving no configured networks.
        assertTrue(rig.wifi.getConfiguredNetworks().isEmpty());

        ConnectivityManager cm = rig.app.getSystemService(ConnectivityManager.class);
        // The loop runs over a copy, so callbacks that unregister themselves do not change the
        // list while it is being read.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onUnavailable();
        }
        assertTrue(shadowOf(rig.app).getBroadcastIntents().stream().anyMatch(i -> "CONNECT_SPECIFIC_NETWORK_FALSE".equals(i.getAction())));
    }

    @Test
    public void hostServesAJoinerThatReconnectsAndDropsOneThatHangsUp() {
        ShareRig.Peer host = rig.new Peer().host();
        rig.new Peer().join();
        host.await("CONNECTED/");
        ShareRig.Peer again = rig.new Peer().join(); // the same phone, 127.0.0.1, connects anew
        host.await("CONNECTED/");
        host.server.sendToClient("127.0.0.1", "SEND_BUZZ/{}");
        again.await("SEND_BUZZ/");
        again.close();
        // Once the only joiner hangs up, the host's address map must become empty.
        ShareRig.waitFor("joiner dropped", host.server.clientsByAddress::isEmpty);
    }

    @Test
    public void controlMessagesArriveInTheOrderSent() {
        ShareRig.Peer host = rig.new Peer().host();
        ShareRig.Peer joiner = rig.new Peer().join();
        host.await("CONNECTED/");
        // Sends 100 numbered messages each way, interleaved, and then reads them back in the same
        // order on each side. A reorder shows up as the wrong number at some index.
        for (int i = 0; i < 100; i++) {
            joiner.send("N/" + i);
            host.send("N/" + i);
        }
        for (int i = 0; i < 100; i++) {
            assertEquals(String.valueOf(i), host.await("N/"));
            assertEquals(String.valueOf(i), joiner.await("N/"));
        }
    }

    // Copies the bitmap into one ARGB int per pixel (a 200x200 image gives 40000 ints), turns them
    // into luminance, binarizes them and decodes the QR code. Any decode failure is thrown to the
    // caller.
    static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }
}
