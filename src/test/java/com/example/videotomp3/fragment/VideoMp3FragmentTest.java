/*
 * Drives the video-to-MP3 screen under Robolectric against the fake media store. Two videos in
 * different folders give one tab per folder, a folder's page lists its video with title and
 * duration, and tapping that row starts the audio extractor with the video's path. A second test
 * recreates the activity, as a rotation would, and checks that one VideoMp3Fragment remains and
 * its first page still lists the video. The lists fill asynchronously, so every check first waits
 * with waitUntil before reading views.
 */
package com.example.videotomp3.fragment;

import static com.example.ringtone.RingtoneCatalogue.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.coman.MyMP3CutterActivity;
import com.example.coman.MyVideoMP3Activity;
import com.example.videotomp3.activity.AudioExtractActivity;
import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class VideoMp3FragmentTest {

    @Test
    public void videosAreListedByFolderAndARowOpensTheExtractor() {
        // Installed before any row is added, so TestMedia's inserts and the screen's queries both
        // reach the same in-memory tables.
        FakeMediaStore.install();
        File ext = Environment.getExternalStorageDirectory();
        // The clip is kept in a variable because its path is what the extractor intent must carry;
        // it is two seconds long and registered as 2000 ms.
        File clip = TestMedia.video(new File(ext, "Movies/Clip.mp4"), 2);
        TestMedia.addVideo(clip, "Clip", 2000);
        TestMedia.addVideo(TestMedia.video(new File(ext, "DCIM/Trip.mkv"), 1), "Trip", 1000);
        MyVideoMP3Activity activity = Robolectric.buildActivity(MyVideoMP3Activity.class).setup().get();
        // Clicking the cutter button only records MyMP3CutterActivity as the next started intent,
        // so the same activity stays in use for the tab checks below.
        activity.findViewById(R.id.btnMp3Cutter).performClick();
        assertEquals(MyMP3CutterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Tabs appear once the folder scan is done, one per folder holding a video: Movies and
        // DCIM give two.
        waitUntil(() -> tabs.getTabCount() == 2);
        // Tab order is not assumed; each folder name, read from the tab's custom view, is mapped
        // to its index.
        Map<String, Integer> tabOf = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            tabOf.put(((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tvThemeName)).getText().toString(), i);
        }
        assertEquals(Set.of("Movies", "DCIM"), tabOf.keySet());
        tabs.getTabAt(tabOf.get("Movies")).select();
        VideoFolderFragment[] page = new VideoFolderFragment[1];
        // The page is looked up by the tag FragmentPagerAdapter gives its pages, inside the child
        // fragment manager of the fragment in flMP3Cutter. The one-element array lets the lambda
        // hand the page out, and the wait also needs one laid-out row, since only Clip lies in
        // Movies.
        waitUntil(() -> (page[0] = (VideoFolderFragment) activity.getSupportFragmentManager().findFragmentById(R.id.flMP3Cutter)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + tabOf.get("Movies"))) != null
                && page[0].recyclerView.getChildCount() == 1);
        VideoFolderFragment movies = page[0];
        assertEquals("Clip", ((TextView) movies.recyclerView.getChildAt(0).findViewById(R.id.tvMusicName)).getText().toString());
        // Duration is shown as hours:minutes:seconds, so 2000 ms gives 00:00:02.
        assertEquals("00:00:02", ((TextView) movies.recyclerView.getChildAt(0).findViewById(R.id.tvMusicEndTime)).getText().toString());

        movies.recyclerView.getChildAt(0).performClick();
        Intent extract = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioExtractActivity.class.getName(), extract.getComponent().getClassName());
        // The extractor receives the plain file path under the extra SelectedVideoUri.
        assertEquals(clip.getPath(), extract.getStringExtra("SelectedVideoUri"));
    }

    @Test
    public void turningTheScreenKeepsOneListWithItsVideos() {
        FakeMediaStore.install();
        TestMedia.addVideo(TestMedia.video(new File(Environment.getExternalStorageDirectory(), "Movies/Clip.mp4"), 1), "Clip", 1000);
        ActivityController<MyVideoMP3Activity> controller = Robolectric.buildActivity(MyVideoMP3Activity.class).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tab_layout);
        waitUntil(() -> tabs.getTabCount() == 1);
        // recreate() destroys the activity and builds it again from saved state, as a
        // configuration change does; restored fragments come back through the fragment manager.
        MyVideoMP3Activity activity = controller.recreate().get();
        Fragment videoMp3 = activity.getSupportFragmentManager().findFragmentById(R.id.flMP3Cutter);
        VideoFolderFragment[] page = new VideoFolderFragment[1];
        waitUntil(() -> (page[0] = (VideoFolderFragment) videoMp3.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")) != null && page[0].recyclerView.getChildCount() == 1);
        // After the restore there must be exactly one VideoMp3Fragment among the activity's
        // fragments.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof VideoMp3Fragment).count());
        assertEquals("Clip", ((TextView) page[0].recyclerView.getChildAt(0).findViewById(R.id.tvMusicName)).getText().toString());
    }
}
