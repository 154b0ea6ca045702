/*
 * Tests the received-files screen under Robolectric by writing files into a Sender folder on the
 * emulated external storage, starting the activity, and checking each tab's list and the intent
 * that a tapped row starts. Fixtures must be written with put before start, because the tabs read
 * the folders when they load. open selects a pager page and polls until that page's RecyclerView
 * has an adapter, idling the main looper so results from background work get posted. row then
 * finds a laid-out row by its shown name, and tap clicks it and returns the activity the click
 * started.
 */
package sia.filetransfer.sharefile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** The "Received data" screen: one tab per kind of file that arrived in the Sender folders. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedDataActivityTest {
    /**
     * The Sender folder on the emulated external storage; every fixture path is relative to it.
     */
    private File sender;
    /**
     * Set by start; null until a test calls it.
     */
    private ReceivedDataActivity activity;
    private ViewPager pager;

    @Before
    public void setUp() {
        // Only the File object is built here; put creates folders on demand, so a test that writes
        // nothing leaves the folder absent.
        sender = new File(Environment.getExternalStorageDirectory(), "Sender");
    }

    /**
     * Writes text to a file under Sender, creating subfolders such as audio or app, and returns
     * the file so a test can register or delete it. The byte count equals the text length, which
     * the size check relies on.
     */
    private File put(String path, String text) throws Exception {
        File f = new File(sender, path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    private void start() {
        // setup() runs create, start and resume, so all fixtures must already be on disk.
        activity = Robolectric.buildActivity(ReceivedDataActivity.class).setup().get();
        pager = activity.findViewById(R.id.vpAllHistory);
    }

    /** Shows the tab and waits for its list (most tabs load on a background task). */
    private RecyclerView open(int tab) throws InterruptedException {
        // The fragment is taken from the adapter by index after the page is selected, and the loop
        // waits on both its view and the list adapter, since either can still be missing while the
        // load runs.
        pager.setCurrentItem(tab);
        Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        // Ten-second limit; the assertion inside the loop fails the test instead of spinning
        // forever.
        long end = System.currentTimeMillis() + 10000;
        while (page.getView() == null || ((RecyclerView) page.getView().findViewById(R.id.rvAllData)).getAdapter() == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The real sleep gives the background worker time, and idling the main looper by 20 ms
            // runs whatever result it posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A further idle lets the list lay out its rows, so findViewHolderForAdapterPosition in
        // row finds holders.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return page.getView().findViewById(R.id.rvAllData);
    }

    /**
     * Scans every adapter position and compares the tvAppName text exactly; a missing label fails
     * with the label as the message.
     */
    private View row(RecyclerView list, String label) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (label.contentEquals(((TextView) row.findViewById(R.id.tvAppName)).getText())) {
                return row;
            }
        }
        throw new AssertionError(label);
    }

    private Intent tap(View row) {
        // Clearing first makes the returned intent the one started by this click and not one left
        // from an earlier tap; null comes back if nothing starts.
        shadowOf(activity).clearNextStartedActivities();
        row.findViewById(R.id.llMainLayout).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks action, MIME type and URI scheme; "content" means the file is passed as a content
     * URI.
     */
    private static void assertViewer(Intent view, String type, String scheme) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(type, view.getType());
        assertEquals(scheme, view.getData().getScheme());
    }

    @Test
    public void tabsListReceivedFilesAndOpenThemInAViewer() throws Exception {
        // The .txt beside the .mp3 in the audio folder is not listed, as the song count of 1 below
        // shows.
        put("audio/tune.mp3", "0123456789");
        put("audio/notes.txt", "not a song");
        TestMedia.image(new File(sender, "image/pic.png"));
        File apk = put("app/notes.apk", "apk");
        PackageInfo info = new PackageInfo();
        info.packageName = "org.demo.notes";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        // Makes the package manager return this info for the archive's path, so the App tab labels
        // the row "Notes" from nonLocalizedLabel.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
        put("video/clip.mp4", "video");
        put("other/report.pdf", "pdf");
        put("other/todo.txt", "txt");

        start();
        TabLayout tabs = activity.findViewById(R.id.tbvHistory);
        assertEquals(5, tabs.getTabCount());
        assertEquals("Files", tabs.getTabAt(4).getText().toString());

        RecyclerView songs = open(0);
        assertEquals(1, songs.getAdapter().getItemCount());
        View tune = row(songs, "tune.mp3");
        // put wrote 10 characters, so the size reads "10 Bytes".
        assertEquals("10 Bytes", ((TextView) tune.findViewById(R.id.tvAppSize)).getText().toString());
        // Audio opens a chooser that wraps the view intent, so the inner intent is read from
        // EXTRA_INTENT.
        Intent chooser = tap(tune);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertViewer(chooser.getParcelableExtra(Intent.EXTRA_INTENT), "audio/*", "content");

        assertViewer(tap(row(open(1), "pic.png")), "image/*", "content");

        View notes = row(open(2), "Notes");
        assertNotNull(((ImageView) notes.findViewById(R.id.ivAppIcon)).getDrawable());
        assertViewer(tap(notes), "application/vnd.android.package-archive", "content");

        // Video differs from the other tabs: the type is video/mp4 and the data is the bare
        // absolute path.
        Intent play = tap(row(open(3), "clip.mp4"));
        assertEquals("video/mp4", play.getType());
        assertEquals(new File(sender, "video/clip.mp4").getAbsolutePath(), play.getData().toString());

        RecyclerView docs = open(4);
        assertEquals(2, docs.getAdapter().getItemCount());
        assertViewer(tap(row(docs, "report.pdf")), "application/pdf", "content");
        // In the Files tab the pdf opens a viewer directly, while the .txt goes through a chooser
        // like audio.
        Intent text = tap(row(docs, "todo.txt"));
        assertViewer(text.getParcelableExtra(Intent.EXTRA_INTENT), "text/plain", "content");
    }

    @Test
    public void tabWithNothingReceivedShowsTheEmptyView() throws Exception {
        // Only the audio folder gets a file, so the image tab has nothing to list.
        put("audio/tune.mp3", "x");
        start();
        assertEquals(1, open(0).getAdapter().getItemCount());
        RecyclerView images = open(1);
        assertEquals(0, images.getAdapter().getItemCount());
        // The empty view is looked up on the fragment's root, reached again through the pager
        // adapter.
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.rlNoData).getVisibility());
    }

    @Test
    public void appTabDropsItsRowsWhenTheLastArchiveIsGone() throws Exception {
        File apk = put("app/notes.apk", "apk");
        PackageInfo info = new PackageInfo();
        info.packageName = "org.demo.notes";
        info.applicationInfo = new ApplicationInfo();
        // Only packageName is set, with no label, yet the archive still gives a row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
        start();
        assertEquals(1, open(2).getAdapter().getItemCount());
        // the App tab's view is dropped two tabs away and rebuilt on the way back
        pager.setCurrentItem(4, false);
        // The archive is deleted while the App page's view is gone, so the rebuilt page rereads
        // the folder and finds no rows.
        assertTrue(apk.delete());
        assertEquals(0, open(2).getAdapter().getItemCount());
    }
}
