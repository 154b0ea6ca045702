/*
 * Robolectric tests of the video list screen, run against a fake media store whose rows point at
 * files under external storage. setUp resets the static video list and player left by other tests,
 * makes background tasks run inline, and seeds three rows the list must drop. Each test adds its
 * own rows and opens the activity. showTab then selects a tab by its label, finds that page's
 * fragment by its TabIndex argument and lays out its RecyclerView so that text can read the row
 * views. The list shares MyApplication.sVideoList with the player, which is how a tapped row
 * reaches VideoPlayerActivity.
 */
package com.example.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.coman.MyApplication;
import com.example.videoplayer.fragments.GalleryVideoFragment;
import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Video list: device videos from MediaStore, one tab per folder; a row opens the player. */
@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {
    /**
     * External storage root, read after the fake store is installed; every test file is placed
     * under it.
     */
    private File ext;

    @Before
    public void setUp() throws IOException {
        // Work handed to AsyncTask runs on the calling thread, so loading ends inside the
        // lifecycle calls and one looper idle is enough to see its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // sVideoList is static and outlives each test; without clearing it, rows from an earlier
        // test would change the size checks.
        MyApplication.sVideoList.clear();
        VideoPlayerActivity.mediaPlayer = null; // a static left by an earlier player test
        FakeMediaStore.install();
        ext = Environment.getExternalStorageDirectory();
        // rows the list must skip: an upper-case extension, a kind it does not play, a deleted file
        TestMedia.addVideo(touch(new File(ext, "Camera/upper.MP4")), "Upper", 1000);
        TestMedia.addVideo(touch(new File(ext, "Camera/clip.mov")), "Mov", 1000);
        // No touch here, so this row names a path with no file on disk.
        TestMedia.addVideo(new File(ext, "Camera/gone.mp4"), "Gone", 1000);
    }

    /**
     * Creates an empty file, making its folders first because FileOutputStream fails on a missing
     * parent, and returns the same File so it can go straight into addVideo.
     */
    private static File touch(File f) throws IOException {
        f.getParentFile().mkdirs();
        new FileOutputStream(f).close();
        return f;
    }

    private static VideoListActivity open() {
        // setup() runs create, start and resume; idling the main looper then runs the posted work
        // that fills the tabs.
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView showTab(VideoListActivity activity, String folder) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (folder.equals(tabs.getTabAt(i).getText().toString())) {
                pager.setCurrentItem(i);
                // Idling lets the pager attach the fragment for the new page before the fragment
                // manager is searched.
                shadowOf(Looper.getMainLooper()).idle();
                for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    // The manager can also hold fragments for neighbouring pages, so the page is
                    // matched by its TabIndex argument, not by list order.
                    if (f.getArguments().getInt("TabIndex") == i) {
                        RecyclerView list = ((GalleryVideoFragment) f).recyclerView;
                        // Without a measure and layout the RecyclerView binds no rows and
                        // findViewHolderForAdapterPosition returns null; 480 by 800 leaves room
                        // for the few rows these tests add.
                        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                        list.layout(0, 0, 480, 800);
                        return list;
                    }
                }
            }
        }
        throw new AssertionError("no tab " + folder);
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void videosAreGroupedByFolderInTabs() {
        File beta = TestMedia.video(new File(ext, "Movies/b.mp4"), 1);
        TestMedia.addVideo(beta, "Beta", 61_000);
        TestMedia.addVideo(TestMedia.video(new File(ext, "Movies/a.mkv"), 1), "Alpha", 3_725_000);
        TestMedia.addVideo(TestMedia.video(new File(ext, "Camera/c.avi"), 1), "Cam", 5_000);

        VideoListActivity activity = open();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        // Only two tabs: Camera holds c.avi alone, so the three seeded rows add no tab or row of
        // their own.
        assertEquals(2, names.size());
        assertTrue(names.contains("Movies") && names.contains("Camera"));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_load_sound_activity).getVisibility());

        RecyclerView movies = showTab(activity, "Movies");
        assertEquals(2, movies.getAdapter().getItemCount());
        // sorted by path, descending
        assertEquals("Beta", text(movies, 0, R.id.tvMusicName));
        // 61_000 ms is 61 s, shown as 00:01:01; below, 3_725_000 ms is 3725 s, that is 1 h 2 min 5
        // s, shown as 01:02:05.
        assertEquals("00:01:01", text(movies, 0, R.id.tvMusicEndTime));
        assertEquals(android.text.format.Formatter.formatFileSize(activity, beta.length()), text(movies, 0, R.id.tvVideoSize));
        assertEquals("Alpha", text(movies, 1, R.id.tvMusicName));
        assertEquals("01:02:05", text(movies, 1, R.id.tvMusicEndTime));

        RecyclerView camera = showTab(activity, "Camera");
        assertEquals(1, camera.getAdapter().getItemCount());
        assertEquals("Cam", text(camera, 0, R.id.tvMusicName));
    }

    @Test
    public void withNoPlayableVideoTheMessageShows() {
        VideoListActivity activity = open();
        // Only the three seeded rows exist and each is skipped, so no tab is made.
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_music_found).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_load_sound_activity).getVisibility());
        assertEquals(activity.getString(R.string.no_music_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowOpensThePlayerOnThatVideo() {
        TestMedia.addVideo(TestMedia.video(new File(ext, "Movies/b.mp4"), 1), "Beta", 1_000);
        TestMedia.addVideo(TestMedia.video(new File(ext, "Movies/a.mp4"), 1), "Alpha", 1_000);
        TestMedia.addVideo(TestMedia.video(new File(ext, "Camera/c.mp4"), 1), "Cam", 1_000);
        VideoListActivity activity = open();
        RecyclerView movies = showTab(activity, "Movies");
        // Camera is shown after Movies is laid out, so the click lands on a row of a tab that is
        // no longer current.
        showTab(activity, "Camera");
        movies.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries an index into sVideoList; index 1 is Alpha, because descending path
        // order puts b.mp4 first.
        int index = intent.getIntExtra("SELECTED_VIDO_PATH", -1);
        assertEquals(1, index);
        // The list handed to the player holds the clicked tab's two rows, not the rows of the
        // Camera tab shown last.
        assertEquals(2, MyApplication.sVideoList.size());
        assertEquals("Alpha", MyApplication.sVideoList.get(index).getTitle());

        // Starting the player with the same intent shows that it turns this index back into the
        // file's absolute path.
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        assertEquals(new File(ext, "Movies/a.mp4").getAbsolutePath(), player.currentFilePath);
    }

    @Test
    public void aRecreatedListStillListsItsRows() {
        TestMedia.addVideo(TestMedia.video(new File(ext, "Movies/b.mp4"), 1), "Beta", 1_000);
        TestMedia.addVideo(TestMedia.video(new File(ext, "Camera/c.mp4"), 1), "Cam", 1_000);
        ActivityController<VideoListActivity> controller = Robolectric.buildActivity(VideoListActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys the activity and builds a new one; both tabs must still carry their
        // rows afterwards.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Beta", text(showTab(controller.get(), "Movies"), 0, R.id.tvMusicName));
        assertEquals("Cam", text(showTab(controller.get(), "Camera"), 0, R.id.tvMusicName));
    }
}
