/*
 * Exercises the peer dialog and the disconnect button once a host and a joiner are connected over
 * loopback through ShareRig. Each test opens the dialog by tapping the peer in the client strip.
 * It then checks what reaches the other side as a prefixed control message, such as SEND_BUZZ/,
 * CLOSED_CONNECTION/ or CLOSED_CONNECTION_1/, and how the screen and MainActivity's static client
 * list change. One test also checks that the dialog survives the activity being recreated. Another
 * checks that the transfer service is bound again for the next joiner after a disconnect.
 */
package sia.filetransfer.sharefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mpclassic.mpc.hd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import sia.filetransfer.sharefile.model.ShareGroup;
import sia.filetransfer.sharefile.model.TransferItem;

/** The peer dialog (buzz, kick) and the disconnect button, on the host and on the joiner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShareRig.HotspotWifiShadow.class, ShareRig.CopyingBroadcastShadow.class})
public class PeerDialogTest {
    // A fresh rig for each test, closed in tearDown.
    private ShareRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ShareRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void buzzGoesToThePeerAndABuzzFromThePeerVibrates() throws Exception {
        MainActivity host = rig.startAsHost();
        ShareRig.Peer joiner = rig.joinAsPeer(host);
        Dialog dialog = openPeerDialog(host);
        dialog.findViewById(R.id.txt_send_buzz).performClick();
        // The buzz payload is a ShareGroup: item is the sender, the host at its hotspot address,
        // and items lists the targets, here the joiner.
        ShareGroup buzz = ShareRig.GSON.fromJson(joiner.await("SEND_BUZZ/"), ShareGroup.class);
        assertEquals("192.168.43.1", buzz.getItem().getName());
        assertEquals("127.0.0.1", buzz.getItems().get(0).getName());

        // The reply mirrors that shape, with the joiner as the sender and the host as the only
        // target, and must make the host show a toast and vibrate.
        ShareGroup back = new ShareGroup();
        back.setItem(joiner.me());
        back.setItems(new ArrayList<>(Arrays.asList(buzz.getItem())));
        joiner.send("SEND_BUZZ/" + ShareRig.GSON.toJson(back));
        ShareRig.waitFor("buzz toast", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().endsWith("sent you a buzz"));
        ShareRig.waitFor("vibration", () -> shadowOf(rig.app.getSystemService(Vibrator.class)).getPattern() != null);
    }

    @Test
    public void peerDialogStillNamesThePeerWhenTheScreenIsRecreated() throws Exception {
        MainActivity host = rig.startAsHost();
        rig.joinAsPeer(host);
        String buzz = ((TextView) openPeerDialog(host).findViewById(R.id.txt_send_buzz)).getText().toString();
        // Recreating goes through the rig's activity controller; the restored fragment must still
        // name the same peer.
        rig.main.recreate();
        ShareRig.idle();
        Dialog dialog = ((DialogFragment) rig.main.get().getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals(buzz, ((TextView) dialog.findViewById(R.id.txt_send_buzz)).getText().toString());
    }

    @Test
    public void kickClosesTheJoinersConnectionAndEmptiesTheStrip() throws Exception {
        MainActivity host = rig.startAsHost();
        ShareRig.Peer joiner = rig.joinAsPeer(host);
        openPeerDialog(host).findViewById(R.id.txt_kick_out).performClick();
        joiner.await("CLOSED_CONNECTION/");
        // After a kick the strip drops to no children, not just to the one non-peer child, and the
        // static client list is empty.
        ShareRig.waitFor("strip empty", () -> ((LinearLayout) host.findViewById(R.id.linear_client_container)).getChildCount() == 0);
        assertTrue(MainActivity.connectedClients.isEmpty());
    }

    @Test
    public void hostDisconnectClosesEveryJoiner() throws Exception {
        MainActivity host = rig.startAsHost();
        ShareRig.Peer joiner = rig.joinAsPeer(host);
        host.findViewById(R.id.image_close_connection).performClick();
        joiner.await("CLOSED_CONNECTION/");
        // Waits until the share menu shows again and no clients remain, since the close message
        // arrives before the host has finished updating its screen.
        ShareRig.waitFor("share menu back", () -> MainActivity.fabMenu.isShown() && MainActivity.connectedClients.isEmpty());
        assertTrue(host.findViewById(R.id.client_list_empty).isShown());
    }

    @Test
    public void hostBindsTheTransferServiceAgainForTheNextJoiner() {
        // Robolectric calls onServiceDisconnected on unbind by default; turning that off makes the
        // host rely only on its own unbind, as on a device.
        shadowOf(rig.app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a phone
        MainActivity host = rig.startAsHost();
        ShareRig.Peer joiner = rig.joinAsPeer(host);
        host.findViewById(R.id.image_close_connection).performClick();
        joiner.await("CLOSED_CONNECTION/");
        // After the disconnect no service connection may remain bound.
        assertTrue(shadowOf(rig.app).getBoundServiceConnections().isEmpty());

        // Sending again must restart hosting, and the next join must bind the transfer service
        // once more.
        host.findViewById(R.id.fab_send).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        rig.joinAsPeer(host);
        assertFalse(shadowOf(rig.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void joinerDisconnectTellsTheHostWhoLeaves() throws Exception {
        ShareRig.Peer host = rig.new Peer().host();
        MainActivity joiner = rig.joinHost(host);
        joiner.findViewById(R.id.image_close_connection).performClick();
        // The joiner's goodbye uses the CLOSED_CONNECTION_1/ prefix, and its ShareGroup item must
        // equal the joiner's own item.
        ShareGroup leaving = ShareRig.GSON.fromJson(host.await("CLOSED_CONNECTION_1/"), ShareGroup.class);
        assertEquals(rig.joinerItem, leaving.getItem());
        ShareRig.waitFor("share menu back", () -> MainActivity.fabMenu.isShown() && MainActivity.connectedClients.isEmpty());
    }

    // Waits until the peer shows at child 1 of the strip, taps it and idles the looper so the
    // fragment is attached; the fragment is then found by its "dialog" tag.
    private static Dialog openPeerDialog(MainActivity host) {
        LinearLayout strip = host.findViewById(R.id.linear_client_container);
        ShareRig.waitFor("peer in the strip", () -> strip.getChildCount() == 2);
        strip.getChildAt(1).performClick();
        ShareRig.idle();
        return ((DialogFragment) host.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }
}
