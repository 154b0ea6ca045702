/*
 * Runs the MP3 cutter and the video-to-audio extractor on ffmpeg-made files, then opens My
 * creations and checks that each saved file is the single entry on its tool's tab. Media players
 * emulate invalid states instead of throwing, the fake media store holds the source song and clip,
 * and the app folder is pointed at this test's storage. Files that the tools saved are added to
 * the media store by hand from the scanner's saved paths, as a device scanner would, before
 * GeneralMyCreation is built.
 */
package com.mpclassic.mpc.hd;

import static com.example.ringtone.RingtoneCatalogue.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.coman.AllSavesAudioFragment;
import com.example.coman.GeneralMyCreation;
import com.example.coman.MyApplication;
import com.example.coman.MyMP3CutterActivity;
import com.example.coman.StoragePaths;
import com.example.mp3cutter.fragment.Mp3CutterFragment;
import com.example.videotomp3.activity.AudioExtractActivity;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/** What the MP3 cutter and video to MP3 save is listed in My creations, under their tabs. */
@RunWith(RobolectricTestRunner.class)
public class MyCreationsFromToolsTest {

    /**
     * Selects the tab, then waits until FragmentPagerAdapter's page for that position exists and
     * shows at least one row, and returns that page's list. The wait is needed because the page is
     * created and filled after setCurrentItem returns.
     */
    private static RecyclerView page(GeneralMyCreation activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.viewPager_wa)).setCurrentItem(tab);
        AllSavesAudioFragment[] page = new AllSavesAudioFragment[1];
        waitUntil(() -> (page[0] = (AllSavesAudioFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager_wa + ":" + tab)) != null
                && page[0].recyclerView.getChildCount() > 0);
        return page[0].recyclerView;
    }

    /**
     * Reads the title of the first row only; callers check first that the adapter holds one item.
     */
    private static String title(RecyclerView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.tvMusicName)).getText().toString();
    }

    @Test
    public void aCutAndAnExtractionAreListedInMyCreations() {
        // With EMULATE, a player called in the wrong state reports an error instead of throwing,
        // so the tools' playback calls cannot end the test.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        FakeMediaStore.install();
        File ext = Environment.getExternalStorageDirectory();
        // The app folder as a new process resolves it (the static was set when an earlier test loaded the class).
        MyApplication.appFolder = new File(ext, MyApplication.appFolderName);
        File song = TestMedia.mp3(new File(ext, "Music/Alpha.mp3"), 4);
        TestMedia.addAudio(song, "Alpha", "Artist", 4000);
        File clip = TestMedia.video(new File(ext, "Movies/Clip.mp4"), 3);
        TestMedia.addVideo(clip, "Clip", 3000);
        // Robolectric's retriever returns only metadata registered for a path; this gives the clip
        // a rotation of 0.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");

        ActivityController<MyMP3CutterActivity> cutterScreen = Robolectric.buildActivity(MyMP3CutterActivity.class).setup();
        Mp3CutterFragment cutter = (Mp3CutterFragment) cutterScreen.get().getSupportFragmentManager().findFragmentById(R.id.flMP3Cutter);
        // The cut starts only after the fragment's song list has been set.
        waitUntil(() -> cutter.audioList != null);
        // Cuts the span from 1000 ms to 3000 ms out of the four-second song.
        cutter.runFfmpegCut(song.getPath(), "Alpha", 1000, 3000);
        File cuts = new File(MyApplication.appFolder, StoragePaths.mp3CutterFolder);
        // The cut counts as saved once the cutter folder holds exactly one file and at least one
        // path has been passed to the media scanner.
        waitUntil(() -> cuts.list() != null && cuts.list().length == 1 && ShadowMediaScannerConnection.getSavedPaths().size() > 0);
        // The cutter screen is taken through pause, stop and destroy before the extractor is
        // started.
        cutterScreen.pause().stop().destroy();

        Intent extract = new Intent(RuntimeEnvironment.getApplication(), AudioExtractActivity.class).putExtra("SelectedVideoUri", clip.getPath());
        AudioExtractActivity extractor = Robolectric.buildActivity(AudioExtractActivity.class, extract).setup().get();
        // tvPreviewDone starts the extraction, and the activity finishing afterwards is what the
        // next wait detects.
        extractor.findViewById(R.id.tvPreviewDone).performClick();
        waitUntil(extractor::isFinishing);

        // The media scanner adds what the tools saved to the media store.
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            // Each saved file becomes a music row titled with its file name minus .mp3, 2000 ms
            // long, which is the title the tabs are compared with below.
            File saved = new File(path);
            TestMedia.addAudio(saved, saved.getName().replace(".mp3", ""), "<unknown>", 2000);
        }
        GeneralMyCreation creations = Robolectric.buildActivity(GeneralMyCreation.class).setup().get();
        RecyclerView cutterTab = page(creations, 0);
        // Each tab holds one item: the cut on tab 0 and the extraction on tab 2.
        assertEquals(1, cutterTab.getAdapter().getItemCount());
        // The listed title must equal the saved file's name without .mp3.
        assertEquals(cuts.listFiles()[0].getName().replace(".mp3", ""), title(cutterTab));
        RecyclerView videoTab = page(creations, 2);
        assertEquals(1, videoTab.getAdapter().getItemCount());
        File extracted = new File(MyApplication.appFolder, StoragePaths.videoToAudioFolder).listFiles()[0];
        assertEquals(extracted.getName().replace(".mp3", ""), title(videoTab));
    }
}
