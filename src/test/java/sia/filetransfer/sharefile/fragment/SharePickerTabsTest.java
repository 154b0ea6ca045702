/*
 * Drives MainActivity's share screen under Robolectric and checks its five picker tabs: apps,
 * gallery, music, video and the file browser. Each test puts files or packages in place and
 * registers media rows in a fake media store through TestMedia, then calls start, which builds the
 * activity and waits until the three media tabs hide their loading views. Tab fragments come from
 * FragmentFactory's static cache and the file browser keeps static state in ExFilePickerFragment,
 * so setUp clears both before every test. Selection is read from the bottom send bar's count, and
 * what a send hands over is read from the activity's private filesToSend list by reflection.
 */
package sia.filetransfer.sharefile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.coman.MainDrawerActivity;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.activity.FileTransferActivity;
import sia.filetransfer.sharefile.adapter.AppAdapter;
import sia.filetransfer.sharefile.adapter.MusicAdapter;
import sia.filetransfer.sharefile.adapter.PathBarAdapter;
import sia.filetransfer.sharefile.adapter.PictureAdapter;
import sia.filetransfer.sharefile.adapter.SectionedAdapter;
import sia.filetransfer.sharefile.adapter.SectionedGridAdapter;
import sia.filetransfer.sharefile.adapter.VideoAdapter;
import sia.filetransfer.sharefile.base.BaseFragment;
import sia.filetransfer.sharefile.model.AppEntry;

/** The share screen's picker tabs (Applications, Gallery, Music, Video, File) inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SharePickerTabsTest {
    private File root;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Installed before any activity exists so the media tabs query the fake store.
        FakeMediaStore.install();
        root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // the drawer shell that opens the share screen names the device in its header
        MainDrawerActivity.userNameView = new TextView(RuntimeEnvironment.getApplication());
        // The tab cache is static; without clearing it, a test would get fragments bound to an
        // earlier test's activity.
        FragmentFactory.cache.clear();
        // Reset so that at() only ever sees the adapter built in this test.
        ExFilePickerFragment.fileAdapter = null;
    }

    /**
     * Polls a condition for up to 15 s, each round sleeping 40 ms in real time and then idling the
     * main looper, so both background work and posted UI updates move on.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(40);
            settle();
        }
    }

    private static void settle() {
        // Advances the main looper's clock by 50 ms, running posted and delayed tasks; helpers
        // call it after clicks before reading the UI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Opens the share screen and waits for the media tabs to finish loading (their loaders sleep 2 s). */
    private void start() throws InterruptedException {
        // tab() reads the fragment cache, so it is only usable once setup() has created the
        // fragments.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View picLoading = tab(1).rootView.findViewById(R.id.loading);
        final View musicLoading = tab(2).rootView.findViewById(R.id.loading_music);
        final View videoLoading = tab(3).rootView.findViewById(R.id.loading_video);
        // Done once none of the three loading views is visible; the 15 s limit covers the loaders'
        // 2 s sleep.
        waitUntil(() -> picLoading.getVisibility() != View.VISIBLE && musicLoading.getVisibility() != View.VISIBLE
                && videoLoading.getVisibility() != View.VISIBLE);
        settle();
    }

    private static BaseFragment tab(int position) {
        // Returns the fragment the activity itself uses, by pager position: 0 apps, 1 gallery, 2
        // music, 3 video, 4 file.
        return FragmentFactory.getFragment(position);
    }

    private static RecyclerView list(BaseFragment tab, int id) {
        return tab.rootView.findViewById(id);
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Settles first so a recent adapter change is laid out; a null holder means the row is off
        // screen or absent and fails with its position. The tall screen set in @Config keeps the
        // test lists fully laid out.
        settle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder;
    }

    private static String count(BaseFragment tab) {
        // Returns the counter text while the send bar shows, else "hidden", so one string covers
        // both a count and a cleared selection.
        return tab.rootView.findViewById(R.id.bottom_send_frame).getVisibility() == View.VISIBLE
                ? ((TextView) tab.rootView.findViewById(R.id.bottom_txt_count)).getText().toString() : "hidden";
    }

    private ArrayList<AppEntry> sent() {
        // The activity's own list, read by reflection; it holds what the last send produced.
        return ReflectionHelpers.getField(activity, "filesToSend");
    }

    private Intent nextStarted() {
        // Settles first so an activity started from a posted task is recorded.
        settle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static long day(int year, int month, int day) throws Exception {
        // Noon on the given day in the default time zone; the month is 1-based since the text is
        // parsed, so day(2020, 1, 2) is 2 January 2020 at 12:00.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(year + "-" + month + "-" + day + " 12:00").getTime();
    }

    private static String header(RecyclerView.ViewHolder holder) {
        // Header rows use one of two holder types; either way the title text is returned.
        return holder instanceof SectionedAdapter.HeaderViewHolder ? ((SectionedAdapter.HeaderViewHolder) holder).titleView.getText().toString()
                : ((SectionedGridAdapter.CheckHeaderViewHolder) holder).titleView.getText().toString();
    }

    /** The row of the "Notes" app; the app without a launcher entry is not listed. */
    private static AppAdapter.AppViewHolder notes(RecyclerView list) {
        AppAdapter.AppViewHolder notes = null;
        // The last position is the footer, so the loop stops one short, and it fails if the
        // package without a launcher entry is shown.
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            AppAdapter.AppViewHolder holder = (AppAdapter.AppViewHolder) row(list, i);
            assertFalse("org.demo.service".contentEquals(holder.label.getText()));
            if ("Notes".contentEquals(holder.label.getText())) {
                notes = holder;
            }
        }
        return notes;
    }

    @Test
    public void appsTabListsLaunchableAppsAndSendsTheChosenApk() throws Exception {
        // The app's source archive; the send records its path and its length.
        File apk = new File(root, "notes.apk");
        try (FileWriter w = new FileWriter(apk)) {
            w.write("apk bytes");
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "org.demo.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, "org.demo.notes.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER filter makes Notes launchable; the second package gets none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        PackageInfo hidden = new PackageInfo();
        hidden.packageName = "org.demo.service";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hidden);

        start();
        BaseFragment apps = tab(0);
        RecyclerView list = list(apps, R.id.list_app);
        assertNotNull(notes(list));
        // A plain click toggles selection: the first shows the select frame and a count of 1, the
        // second clears it and hides the bar.
        notes(list).itemView.performClick();
        assertEquals("1", count(apps));
        assertEquals(View.VISIBLE, notes(list).itemView.findViewById(R.id.select_frame).getVisibility());
        notes(list).itemView.performClick();
        assertEquals("hidden", count(apps));
        notes(list).itemView.performClick();
        // Selecting once more and pressing close also clears the selection.
        apps.closeButton.performClick();
        assertEquals("hidden", count(apps));

        // A long click selects too; sending then hands over one entry and hides the bar.
        notes(list).itemView.performLongClick();
        apps.sendButton.performClick();
        assertEquals("hidden", count(apps));
        assertEquals(1, sent().size());
        AppEntry entry = sent().get(0);
        // For an app the entry has index 4, its getIcon holds the label, getPackageName the
        // archive path and getInstallTime its length in bytes; the other tests show index 0 for
        // pictures, 1 songs, 2 videos, 3 files and 5 folders.
        assertEquals(4, entry.getIndex());
        assertEquals("Notes", entry.getIcon());
        assertEquals(apk.getAbsolutePath(), entry.getPackageName());
        assertEquals(apk.length(), entry.getInstallTime());
        // Only the length of this 32-character value is checked.
        assertEquals(32, entry.getPath().length());
    }

    @Test
    public void galleryGroupsPicturesByDateSelectsAndOpensThem() throws Exception {
        // Two pictures in different folders with fixed times on different days, each registered in
        // the media store.
        File older = TestMedia.image(new File(root, "DCIM/old.png"));
        older.setLastModified(day(2020, 1, 2));
        TestMedia.addImage(older);
        File newer = TestMedia.image(new File(root, "Pictures/new.jpg"));
        newer.setLastModified(day(2021, 3, 4));
        TestMedia.addImage(newer);

        start();
        BaseFragment gallery = tab(1);
        RecyclerView grid = list(gallery, R.id.gv_picture);
        // newest first, a header before each day's pictures, then the footer
        assertEquals(5, grid.getAdapter().getItemCount());
        // The default locale formats the titles, so the expected text is built the same way.
        SimpleDateFormat title = new SimpleDateFormat("MMM dd yyyy", Locale.getDefault());
        assertEquals(title.format(new Date(newer.lastModified())), header(row(grid, 0)));
        assertEquals(title.format(new Date(older.lastModified())), header(row(grid, 2)));

        PictureAdapter.PictureHolder oldRow = (PictureAdapter.PictureHolder) row(grid, 3);
        // Position 3 is old.png; ticking its checkbox selects it.
        oldRow.checkBox.performClick();
        assertEquals("1", count(gallery));
        gallery.sendButton.performClick();
        assertEquals(1, sent().size());
        assertEquals(0, sent().get(0).getIndex());
        assertEquals(older.getAbsolutePath(), sent().get(0).getPackageName());
        assertEquals("hidden", count(gallery));
        // Sending clears the selection and unticks the box.
        assertFalse(((PictureAdapter.PictureHolder) row(grid, 3)).checkBox.isChecked());

        shadowOf(activity).clearNextStartedActivities();
        // Clicking the row itself (position 1, new.jpg) opens the preview with the path as an
        // extra.
        row(grid, 1).itemView.performClick();
        Intent preview = nextStarted();
        assertEquals("sia.filetransfer.sharefile.activity.PictureActivity", preview.getComponent().getClassName());
        assertEquals(newer.getAbsolutePath(), preview.getStringExtra("PicturePath"));
    }

    @Test
    public void deletingAChosenPictureRemovesFileAndRow() throws Exception {
        File keep = TestMedia.image(new File(root, "DCIM/keep.png"));
        TestMedia.addImage(keep);
        File gone = TestMedia.image(new File(root, "DCIM/gone.png"));
        // One second older, so keep sorts first; with both under one date header, position 2 is
        // gone.
        gone.setLastModified(keep.lastModified() - 1000);
        TestMedia.addImage(gone);

        start();
        BaseFragment gallery = tab(1);
        RecyclerView grid = list(gallery, R.id.gv_picture);
        ((PictureAdapter.PictureHolder) row(grid, 2)).checkBox.performClick();
        gallery.deleteButton.performClick();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirming deletes the file, passes its path to the media scanner and drops the row,
        // leaving header, keep and footer (3 items).
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(gone.getAbsolutePath()));
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("hidden", count(gallery));
    }

    @Test
    public void musicAndVideoTabsGroupListSendAndOpen() throws Exception {
        File song = TestMedia.mp3(new File(root, "Music/song.mp3"), 3);
        // A 3-second clip registered with a 3000 ms duration; the album set afterwards on the
        // returned row becomes the group header.
        Uri row = TestMedia.addAudio(song, "Song", "Band", 3000);
        ContentValues album = new ContentValues();
        album.put("album", "Road Trip");
        RuntimeEnvironment.getApplication().getContentResolver().update(row, album, null, null);
        File clip = TestMedia.video(new File(root, "Movies/clip.mp4"), 1);
        TestMedia.addVideo(clip, "clip", 1000);
        File cam = TestMedia.video(new File(root, "Camera/cam.mp4"), 1);
        TestMedia.addVideo(cam, "cam", 1000);

        start();
        BaseFragment music = tab(2);
        RecyclerView songs = list(music, R.id.recycle_music);
        assertEquals("Road Trip", header(row(songs, 0)));
        MusicAdapter.MusicHolder songRow = (MusicAdapter.MusicHolder) row(songs, 1);
        assertEquals("Song", songRow.title.getText().toString());
        // 3000 ms shows as "00:03".
        assertEquals("00:03", songRow.duration.getText().toString());
        songRow.checkBox.performClick();
        assertEquals("1", count(music));
        music.sendButton.performClick();
        assertEquals(1, sent().get(0).getIndex());
        assertEquals(song.getAbsolutePath(), sent().get(0).getPackageName());
        // Songs use index 1, with the file length as install time.
        assertEquals(song.length(), sent().get(0).getInstallTime());
        shadowOf(activity).clearNextStartedActivities();
        // Clicking the row body plays the song through a content URI.
        songRow.itemView.performClick();
        Intent play = nextStarted();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals("content", play.getData().getScheme());

        BaseFragment video = tab(3);
        RecyclerView videos = list(video, R.id.recycle_video);
        // folders in order, each under its own header
        assertEquals("Camera", header(row(videos, 0)));
        assertEquals("Movies", header(row(videos, 2)));
        VideoAdapter.VideoViewHolder clipRow = (VideoAdapter.VideoViewHolder) row(videos, 3);
        assertEquals("clip.mp4", clipRow.nameView.getText().toString());
        clipRow.checkBox.performClick();
        video.sendButton.performClick();
        // Videos use index 2.
        assertEquals(2, sent().get(0).getIndex());
        assertEquals(clip.getAbsolutePath(), sent().get(0).getPackageName());
        // In the video tab a long click opens the player.
        clipRow.itemView.performLongClick();
        assertEquals("video/*", nextStarted().getType());
    }

    @Test
    public void deletingAChosenSongAndVideo() throws Exception {
        File song = TestMedia.mp3(new File(root, "Music/song.mp3"), 1);
        TestMedia.addAudio(song, "Song", "Band", 1000);
        File clip = TestMedia.video(new File(root, "Movies/clip.mp4"), 1);
        TestMedia.addVideo(clip, "clip", 1000);

        start();
        BaseFragment music = tab(2);
        RecyclerView songs = list(music, R.id.recycle_music);
        ((MusicAdapter.MusicHolder) row(songs, 1)).checkBox.performClick();
        // One song and one clip exist, so each list is header at 0, item at 1, footer at 2 before
        // the deletes.
        music.deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BaseFragment video = tab(3);
        RecyclerView videos = list(video, R.id.recycle_video);
        ((VideoAdapter.VideoViewHolder) row(videos, 1)).checkBox.performClick();
        video.deleteButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(song.exists());
        assertFalse(clip.exists());
        // only the footer row is left
        assertEquals(1, songs.getAdapter().getItemCount());
        assertEquals(1, videos.getAdapter().getItemCount());
        assertEquals("hidden", count(music));
    }

    private static int at(String name) {
        // Finds a file's position in the static adapter by exact name; those positions match the
        // RecyclerView's, so the result is passed to row().
        for (int i = 0; i < ExFilePickerFragment.fileAdapter.getFiles().size(); i++) {
            if (ExFilePickerFragment.fileAdapter.getFile(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    private static void tapName(RecyclerView files, String name) {
        // Clicking the name area opens a folder; check() clicks the checkbox, which selects
        // instead.
        row(files, at(name)).itemView.findViewById(R.id.linear_file_name).performClick();
        settle();
    }

    private static void check(RecyclerView files, String name) {
        row(files, at(name)).itemView.findViewById(R.id.checkbox).performClick();
    }

    private static String crumbs(RecyclerView bar) {
        // Joins every crumb of the path bar as "/A/B" text.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bar.getAdapter().getItemCount(); i++) {
            text.append('/').append(((PathBarAdapter.PathHolder) row(bar, i)).pathText.getText());
        }
        return text.toString();
    }

    private boolean back() {
        // Sends a BACK key-up to the activity and reports whether it began finishing; false means
        // the picker handled the press.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        return activity.isFinishing();
    }

    @Test
    public void fileTabBrowsesFoldersSelectsAndSendsAndBackClimbsFirst() throws Exception {
        // 1000 blocks in all with 250 free and 250 available, so 750 of 1000 are used and the bar
        // shows 75.
        ShadowStatFs.registerStats(root, 1000, 250, 250);
        File docs = new File(root, "ShareDocs");
        new File(docs, "Sub").mkdirs();
        new File(root, "EmptyDir").mkdirs();
        // Each file holds its own name, so its length is the name's length; "Sub/c.txt" gives 9
        // bytes.
        for (String name : new String[]{"b.txt", "A.txt", "Sub/c.txt"}) {
            try (FileWriter w = new FileWriter(new File(docs, name))) {
                w.write(name);
            }
        }

        start();
        // The file tab opens on the storage chooser.
        MainActivity.viewPager.setCurrentItem(4);
        settle();
        BaseFragment picker = tab(4);
        View chooser = picker.rootView.findViewById(R.id.relative_file_explorer);
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertEquals(75, ((android.widget.ProgressBar) picker.rootView.findViewById(R.id.internal_progressbar)).getProgress());
        assertTrue(((TextView) picker.rootView.findViewById(R.id.total_internal)).getText().toString().startsWith("Total: "));

        // Choosing internal storage hides the chooser and lists the storage root under the crumb
        // "PHONE STORAGE".
        picker.rootView.findViewById(R.id.linear_internal_storage).performClick();
        settle();
        RecyclerView files = list(picker, R.id.recycler_view);
        RecyclerView bar = list(picker, R.id.pathbar);
        assertEquals("/PHONE STORAGE", crumbs(bar));
        assertEquals(View.GONE, chooser.getVisibility());
        tapName(files, "EmptyDir");
        assertEquals(View.VISIBLE, picker.rootView.findViewById(R.id.empty_view).getVisibility());
        // BACK in a folder climbs to its parent
        assertFalse(back());
        assertEquals(root.getAbsolutePath(), ExFilePickerFragment.currentDir.getAbsolutePath());

        tapName(files, "ShareDocs");
        // Crumbs show folder names in upper case.
        assertEquals("/PHONE STORAGE/SHAREDOCS", crumbs(bar));
        // folders first, each sorted by name
        assertEquals(0, at("Sub"));
        assertEquals(1, at("A.txt"));
        tapName(files, "Sub");
        assertEquals("/PHONE STORAGE/SHAREDOCS/SUB", crumbs(bar));
        ((PathBarAdapter.PathHolder) row(bar, 1)).pathText.performClick();
        // Tapping crumb 1 goes straight back to ShareDocs.
        settle();
        assertEquals("/PHONE STORAGE/SHAREDOCS", crumbs(bar));
        assertEquals(docs.getAbsolutePath(), ExFilePickerFragment.currentDir.getAbsolutePath());

        check(files, "A.txt");
        check(files, "Sub");
        assertEquals("2", count(picker));
        picker.sendButton.performClick();
        assertEquals(2, sent().size());
        // A file is sent with index 3 and its length; the folder comes as index 5 with isSystem
        // true and the size of its contents, here c.txt's 9 bytes.
        assertEquals(3, sent().get(0).getIndex());
        assertEquals(new File(docs, "A.txt").length(), sent().get(0).getInstallTime());
        assertEquals(5, sent().get(1).getIndex());
        assertTrue(sent().get(1).isSystem());
        assertEquals(new File(docs, "Sub/c.txt").length(), sent().get(1).getInstallTime());
        assertEquals("hidden", count(picker));

        check(files, "b.txt");
        picker.deleteButton.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(docs, "b.txt").exists());
        // after a delete the picker steps back up to the storage root
        assertEquals(root.getAbsolutePath(), ExFilePickerFragment.currentDir.getAbsolutePath());
        assertEquals("/PHONE STORAGE", crumbs(bar));
        assertEquals("hidden", count(picker));
        check(files, "EmptyDir");
        picker.sendButton.performClick();
        // An empty folder is not sent: a toast names its path and the sent list keeps its two
        // earlier entries.
        assertEquals(new File(root, "EmptyDir").getAbsolutePath() + "is Empty", ShadowToast.getTextOfLatestToast());
        assertEquals(2, sent().size());
        // BACK at the storage root shows the chooser, and BACK there leaves
        assertFalse(back());
        assertEquals(View.VISIBLE, chooser.getVisibility());
        assertTrue(back());
    }

    /** The phone's storage and an SD card, as their app folders; a test takes the card out. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class CardShadow extends ShadowContextImpl {
        /**
         * Volumes that getExternalFilesDirs returns; a test fills it before start and may remove
         * entries later.
         */
        static List<File> volumes;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Built from the list on every call, so removing the card shows on the next lookup.
            return volumes.toArray(new File[0]);
        }
    }

    @Test
    @Config(shadows = CardShadow.class)
    public void fileTabDeletesTheFileChosenBeforeAnEmptyFolderAndKeepsToTheCardThatIsThere() throws Exception {
        // Each volume is given as its per-app folder; the phone's is under root and the card's
        // sits beside root.
        String app = "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files";
        CardShadow.volumes = new ArrayList<>(Arrays.asList(new File(root, app), new File(root.getParentFile(), "card/" + app)));
        new File(root, "Sender/other").mkdirs();
        File docs = new File(root, "ShareDocs");
        new File(docs, "Empty").mkdirs();
        File chosen = new File(docs, "b.txt");
        try (FileWriter w = new FileWriter(chosen)) {
            w.write("b");
        }

        start();
        MainActivity.viewPager.setCurrentItem(4);
        settle();
        BaseFragment picker = tab(4);
        View chooser = picker.rootView.findViewById(R.id.relative_file_explorer);
        // With two volumes the SD card entry is shown.
        assertEquals(View.VISIBLE, picker.rootView.findViewById(R.id.linear_sd_card_inner).getVisibility());
        picker.rootView.findViewById(R.id.linear_sd_card).performClick();
        settle();
        // a received folder is opened from the transfer screen while the card is browsed
        EventBus.getDefault().post(new FileTransferActivity.LabelHolder(root + "/Sender"));
        // The event moves browsing into Sender on the phone storage, so the first crumb below is
        // the phone root.
        settle();
        ((PathBarAdapter.PathHolder) row(list(picker, R.id.pathbar), 0)).pathText.performClick();
        settle();
        assertEquals(root.getAbsolutePath(), ExFilePickerFragment.currentDir.getAbsolutePath());
        assertFalse(back());
        assertEquals(View.VISIBLE, chooser.getVisibility());
        // the card is taken out while the chooser shows it
        CardShadow.volumes.remove(1);
        // Tapping the card entry with only one volume left keeps the chooser showing.
        picker.rootView.findViewById(R.id.linear_sd_card).performClick();
        settle();
        assertEquals(View.VISIBLE, chooser.getVisibility());

        picker.rootView.findViewById(R.id.linear_internal_storage).performClick();
        settle();
        RecyclerView files = list(picker, R.id.recycler_view);
        tapName(files, "ShareDocs");
        check(files, "b.txt");
        // an empty folder keeps the choice made in its parent
        tapName(files, "Empty");
        // The count stays 1, the choice made in ShareDocs, and delete removes that file.
        assertEquals("1", count(picker));
        picker.deleteButton.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(chosen.exists());
        assertEquals("hidden", count(picker));
    }
}
