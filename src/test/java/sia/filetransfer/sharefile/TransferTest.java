/*
 * Runs two phones on loopback through a full share: the offer/accept exchange, file sending and
 * receiving, stop messages, and FileServer's own handling of names and headers. Each test gets a
 * fresh ShareRig in setUp, which close undoes in tearDown. Source files are written under the
 * cache's "outbox" with bytes seeded from their names. Results are checked by comparing received
 * files byte for byte and by reading each transfer-screen row's state from the entry's size field:
 * the tests treat 3 as received and 4 as failed. Some tests drive FileSender, FileServer or
 * TransferService's binder directly against loopback ports and raw sockets.
 */
package sia.filetransfer.sharefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.widget.TextView;

import com.mpclassic.mpc.hd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import sia.filetransfer.sharefile.activity.FileTransferActivity;
import sia.filetransfer.sharefile.control.TransferService;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.ShareGroup;
import sia.filetransfer.sharefile.model.TransferItem;
import sia.filetransfer.sharefile.utils.FileSizeFormatter;
import sia.filetransfer.sharefile.wifi.FileReceiver;
import sia.filetransfer.sharefile.wifi.FileSender;
import sia.filetransfer.sharefile.wifi.FileServer;

/**
 * Moving files between two phones on loopback: the offer/accept exchange over the control
 * connection, TransferService's file server on the receiving side, FileSender on the sending side,
 * and the transfer screen on both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShareRig.HotspotWifiShadow.class, ShareRig.CopyingBroadcastShadow.class})
public class TransferTest {
    private ShareRig rig;
    private File outbox;

    @Before
    public void setUp() throws Exception {
        rig = new ShareRig();
        outbox = new File(rig.app.getCacheDir(), "outbox");
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void joinerReceivesTheHostsFilesIntoSenderFoldersByType() throws Exception {
        // The other phone hosts here; this phone joins it through the QR flow.
        ShareRig.Peer host = rig.new Peer().host();
        MainActivity joiner = rig.joinHost(host);
        File song = file("song.mp3", 300_000), photo = file("photo.png", 120_000), notes = file("notes.txt", 900);
        ArrayList<AppEntry> files = new ArrayList<>(Arrays.asList(
                ShareRig.entry(song, 2), ShareRig.entry(photo, 1), ShareRig.entry(notes, 3)));

        // The joiner accepts, and its acceptor item carries the label asserted as "5".
        TransferItem acceptor = offer(host, files);
        assertEquals("5", acceptor.getLabel());
        FileTransferActivity screen = openScreen(joiner);

        for (int i = 0; i < files.size(); i++) { // one connection per file, as TransferService sends
            File f = new File(files.get(i).getPackageName());
            // The acceptor's name is used as the address, and its count plus i as the file's
            // number, so each file arrives in its own row.
            FileSender sender = new FileSender(acceptor.getName(), 6602, f, i, acceptor.getCount() + i,
                    files.get(i).getPath(), null, 0, null, acceptor.getLabel());
            sender.start();
            int row = i;
            ShareRig.waitFor("received " + f, () -> states(screen).get(row) == 3);
        }
        // Files land in subfolders picked from their extension: audio for .mp3, image for .png,
        // other for .txt.
        assertSame(song, new File(rig.sender, "audio/song.mp3"));
        assertSame(photo, new File(rig.sender, "image/photo.png"));
        assertSame(notes, new File(rig.sender, "other/notes.txt"));
        assertEquals("Received File 3", text(screen, R.id.txt_number_File1));
        assertEquals("Total Files: 3", text(screen, R.id.txt_total_file));
        assertEquals(FileSizeFormatter.formatSize(song.length() + photo.length() + notes.length()), text(screen, R.id.txt_data_send));
        // Exactly one notification is expected, the completion one, so the first in the list is
        // read.
        Notification done = shadowOf((NotificationManager) rig.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("3 Files have been Received Sucessfully", shadowOf(done).getContentText().toString());
    }

    @Test
    public void hostSendsAFileAFolderAndAnAppToTheJoiner() throws Exception {
        // Roles swap: this phone hosts, and the other phone joins as a TcpClient peer.
        MainActivity host = rig.startAsHost();
        ShareRig.Peer joiner = rig.joinAsPeer(host);
        File clip = file("clip.mp4", 250_000), a = file("Trip/a.txt", 4000), b = file("Trip/sub/b.jpg", 70_000);
        File apk = file("base.apk", 50_000);
        AppEntry app = ShareRig.entry(apk, 4);
        app.setIcon("Calc");
        // Built from the directory itself, so its size field holds the folder's total size.
        AppEntry folder = ShareRig.entry(new File(outbox, "Trip"), 5);

        // Handing the list to the host screen sends the offer; the joiner's first SEND_FILE_1
        // message must mention the clip.
        host.onFileList(new ArrayList<>(Arrays.asList(ShareRig.entry(clip, 3), folder, app)));
        assertTrue(joiner.await("SEND_FILE_1/").contains("clip.mp4"));
        // The screen is opened before the joiner accepts, so every row's progress is seen from the
        // start.
        FileTransferActivity screen = openScreen(host);
        joiner.send("ACCEPT_FILE/" + ShareRig.GSON.toJson(joiner.client.createDeviceInfo()));

        ShareRig.waitFor("all sent", () -> states(screen).equals(Arrays.asList(3, 3, 3)));
        assertSame(clip, new File(rig.sender, "video/clip.mp4"));
        assertSame(a, new File(rig.sender, "Trip/a.txt"));
        assertSame(b, new File(rig.sender, "Trip/sub/b.jpg"));
        // An app entry is saved under app, named from its icon label plus .apk, not its file name.
        assertSame(apk, new File(rig.sender, "app/Calc.apk"));
        assertEquals("Send File 3", text(screen, R.id.txt_number_File));
        assertEquals(FileSizeFormatter.formatSize(clip.length() + a.length() + b.length() + apk.length()), text(screen, R.id.txt_data_send));
    }

    @Test
    public void stoppingOnTheTransferScreenTellsThePeer() throws Exception {
        MainActivity host = rig.startAsHost();
        ShareRig.Peer joiner = rig.joinAsPeer(host);
        host.onFileList(new ArrayList<>(Arrays.asList(ShareRig.entry(file("x.txt", 10), 3))));
        joiner.await("SEND_FILE_1/");
        FileTransferActivity screen = openScreen(host);

        // Close asks for confirmation; the positive button stops the send, ends the screen and
        // sends STOP_SEND/ to the joiner.
        screen.findViewById(R.id.img_close).performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShareRig.idle();
        assertTrue(screen.isFinishing());
        joiner.await("STOP_SEND/");
    }

    @Test
    public void peerStopMarksTheUnreceivedFilesFailed() throws Exception {
        ShareRig.Peer host = rig.new Peer().host();
        MainActivity joiner = rig.joinHost(host);
        offer(host, Arrays.asList(ShareRig.entry(file("x.txt", 10), 3), ShareRig.entry(file("y.txt", 10), 3)));
        FileTransferActivity screen = openScreen(joiner);

        // No file has been sent yet, so both offered rows turn failed, and the counter still
        // reaches 2.
        host.send("STOP_SEND/");
        ShareRig.waitFor("failed rows", () -> states(screen).equals(Arrays.asList(4, 4)));
        assertEquals("Received File 2", text(screen, R.id.txt_number_File1));
    }

    @Test
    public void fileServerSortsByTypeRenamesDuplicatesAndKeepsEscapesOut() throws Exception {
        File song = file("tune.mp3", 2000);
        // The second copy of the same name must be renamed with (2) rather than overwrite the
        // first.
        send(song, null);
        send(song, null);
        // A folder of "../.." must not place the file above the Sender folder or fall back to
        // other.
        send(file("evil.txt", 10), "../..");
        assertSame(song, new File(rig.sender, "audio/tune.mp3"));
        assertSame(song, new File(rig.sender, "audio/tune(2).mp3"));
        assertFalse(new File(rig.sender.getParentFile().getParentFile(), "evil.txt").exists());
        assertFalse(new File(rig.sender, "other/evil.txt").exists());
    }

    @Test
    public void joinerMarksAFileItCannotSaveFailedAndAnEmptyFileReceived() throws Exception {
        ShareRig.Peer host = rig.new Peer().host();
        MainActivity joiner = rig.joinHost(host);
        rig.sender.mkdirs();
        // A plain file sits where the "other" folder must be made, so the .txt cannot be saved,
        // while the empty .mp3 goes to audio.
        Files.write(new File(rig.sender, "other").toPath(), new byte[1]); // a file where the "other" folder goes
        ArrayList<AppEntry> files = new ArrayList<>(Arrays.asList(
                ShareRig.entry(file("notes.txt", 900), 3), ShareRig.entry(file("silence.mp3", 0), 2)));

        TransferItem acceptor = offer(host, files);
        FileTransferActivity screen = openScreen(joiner);
        for (int i = 0; i < files.size(); i++) {
            new FileSender(acceptor.getName(), 6602, new File(files.get(i).getPackageName()), i, acceptor.getCount() + i,
                    files.get(i).getPath(), null, 0, null, acceptor.getLabel()).start();
            int row = i;
            // Above 2 means settled, either 3 or 4.
            ShareRig.waitFor("row " + i + " settled", () -> states(screen).get(row) > 2);
        }
        Thread.sleep(1500); // a wrong end message would follow the error
        ShareRig.idle();
        assertEquals(Arrays.asList(4, 3), states(screen));
        assertEquals("Received File 1", text(screen, R.id.txt_number_File1));
    }

    @Test
    public void sendsThatFailOrAreStoppedEndWithoutSuccess() throws Exception {
        // Built on the service directly rather than through a bind; a fresh default handler
        // records exceptions from sender threads and is restored in finally.
        TransferService.SenderBinder binder = rig.service.get().new SenderBinder();
        List<Throwable> died = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
        // A plain ServerSocket on 6612 plays the receiver, so the test controls what the sender
        // sees.
        try (ServerSocket peer = new ServerSocket(6612)) {
            ArrayList<AppEntry> small = new ArrayList<>(Arrays.asList(ShareRig.entry(file("x.txt", 10), 3)));
            binder.startSending("127.0.0.1", 6612, small, 0, 0, small, "5");
            peer.accept().close(); // the receiver hangs up before it gives its name
            ShareRig.waitFor("send error", () -> sent("FILE_SEND_ERROR"));
            assertFalse(sent("FILE_SEND_END"));
            assertTrue(died.toString(), died.isEmpty());

            // 30 MB, so the transfer is still under way when stopAllSending runs.
            File big = file("big.bin", 30_000_000);
            ArrayList<AppEntry> large = new ArrayList<>(Arrays.asList(ShareRig.entry(big, 3)));
            binder.startSending("127.0.0.1", 6612, large, 0, 0, large, "5");
            try (Socket s = peer.accept()) { // a receiver that takes the header, then falls behind
                DataInputStream in = new DataInputStream(s.getInputStream());
                // Writes one byte, reads an int, a long and up to 1 KB of the stream, answers one
                // byte, then stops every send.
                s.getOutputStream().write("B".getBytes());
                in.readInt();
                in.readLong();
                in.read(new byte[1024]);
                s.getOutputStream().write(1);
                binder.stopAllSending();
                Thread.sleep(1500);
                // After the pause, whatever is still in flight is drained; the total must stay
                // short of the whole file, and a reset counts as the end.
                long got = 0;
                try {
                    for (int n; (n = in.read(new byte[65536])) != -1; ) {
                        got += n;
                    }
                } catch (IOException reset) {
                    // the sender closed its end
                }
                assertTrue("got all " + got + " bytes", got < big.length());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void fileServerKeepsALongHeaderWhole() throws Exception {
        // Four 250-character segments make a folder path over 1000 characters, which must reach
        // the disk unshortened.
        String folder = "Deep/" + "a".repeat(250) + "/" + "b".repeat(250) + "/" + "c".repeat(250) + "/" + "d".repeat(250);
        File f = file("deep.txt", 100);
        send(f, folder);
        assertSame(f, new File(rig.sender, folder + "/deep.txt"));
    }

    @Test
    public void aReplacedFileServerLetsTheNextOneServe() throws Exception {
        // Three servers take port 6613 in turn, each replacing the one before; only the third has
        // a listener, which records and starts each receiver.
        String dir = new File(rig.app.getCacheDir(), "in").getPath();
        FileServer.newServer(6613, dir, "A").start();
        Thread.sleep(300);
        FileServer.newServer(6613, dir, "B").start();
        Thread.sleep(300);
        FileServer third = FileServer.newServer(6613, dir, "C");
        List<FileReceiver> served = new CopyOnWriteArrayList<>();
        third.setListener(r -> {
            served.add(r);
            r.start();
        });
        third.start();
        try {
            // A sender connects once; the newest server binds once the replaced one has let the port go.
            ShareRig.waitForListening("newest server", third);
            // One small file; the test passes only if the third server's listener is the one
            // handed its receiver.
            new FileSender("127.0.0.1", 6613, file("t.txt", 10), 0, 0, "k", null, 10, "firstLast", "5").start();
            ShareRig.waitFor("served by the newest server", () -> !served.isEmpty());
        } finally {
            third.closeServer();
        }
    }

    // True once any broadcast recorded so far carries the action; the list keeps every broadcast
    // sent during the test.
    private boolean sent(String action) {
        return shadowOf(rig.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    private void send(File f, String folder) throws Exception {
        // TransferService opens its file server on its own thread; a connection that only probes is dropped
        ShareRig.waitFor("file server", () -> {
            try (Socket probe = new Socket("127.0.0.1", 6602)) {
                return true;
            } catch (IOException notYet) {
                return false;
            }
        });
        // Sends to TransferService's file server on 6602, then waits for completion; the 300 ms
        // pause leaves the receiver time to finish writing.
        FileSender sender = new FileSender("127.0.0.1", 6602, f, 0, 0, "k", folder, f.length(), "firstLast", "5");
        sender.start();
        ShareRig.waitFor("sent", sender::isCompleted);
        Thread.sleep(300);
    }

    private FileTransferActivity openScreen(MainActivity from) {
        // peekNextStartedActivity leaves the intent in place, so startNext can still take it.
        ShareRig.waitFor("transfer screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        ActivityController<FileTransferActivity> screen = rig.startNext(from, FileTransferActivity.class);
        return screen.get();
    }

    /** The host offers the files to the joiner, which accepts them: returns the acceptor it names. */
    private TransferItem offer(ShareRig.Peer host, List<AppEntry> files) {
        // The offer names the host as sender and the joined phone as its only recipient, with the
        // file list as JSON in the title.
        ShareGroup offer = new ShareGroup();
        offer.setItem(host.item);
        offer.setItems(new ArrayList<>(Arrays.asList(rig.joinerItem)));
        offer.setTitle(ShareRig.GSON.toJson(files));
        host.send("SEND_FILE_1/" + ShareRig.GSON.toJson(offer));
        // The joiner's ACCEPT_FILE/ reply carries its TransferItem as JSON.
        return ShareRig.GSON.fromJson(host.await("ACCEPT_FILE/"), TransferItem.class);
    }

    // Reads each row's size field, where the screen keeps the row's transfer state.
    private static ArrayList<Integer> states(FileTransferActivity screen) {
        ArrayList<Integer> states = new ArrayList<>();
        for (AppEntry e : screen.fileList) {
            states.add(e.getSize());
        }
        return states;
    }

    private static String text(FileTransferActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private File file(String name, int size) throws Exception {
        File f = new File(outbox, name);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // Seeding by the name's hash makes the same name give the same bytes; mkdirs above handles
        // nested names such as "Trip/sub/b.jpg".
        new Random(name.hashCode()).nextBytes(bytes);
        Files.write(f.toPath(), bytes);
        return f;
    }

    // Compares contents, not identity: the copy must exist as a regular file and match the source
    // byte for byte.
    private static void assertSame(File expected, File actual) throws Exception {
        assertTrue(actual + " missing", actual.isFile());
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }
}
