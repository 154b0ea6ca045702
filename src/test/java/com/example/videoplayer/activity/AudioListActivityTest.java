/*
 * Checks the music list screen against a fake MediaStore. setUp seeds two audio rows that the list
 * must leave out. Each test then adds music rows, opens the activity, and reads the folder tabs
 * and their RecyclerView rows. AsyncTask work runs inline and the main looper is idled, so the
 * list is filled by the time open returns. showTab selects a folder's page and lays out its list
 * so that row views exist, and the last test follows a row tap into MusicPlayer.
 */
package com.example.videoplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.example.coman.MyApplication;
import com.example.videoplayer.fragments.AllAudioFragment;
import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.FakeMediaStore;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Audio list: music tracks from MediaStore, one tab per folder; a row opens the music player. */
@RunWith(RobolectricTestRunner.class)
public class AudioListActivityTest {
    /**
     * External storage root. Every test file goes under it, and the tests expect the file's folder
     * name, such as Music or Podcasts, as the tab label.
     */
    private File ext;

    @Before
    public void setUp() {
        // Runs AsyncTask work on the calling thread, so the MediaStore query finishes during
        // activity setup instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // sAudioList is static and outlives a test, so it is cleared to keep rows from an earlier
        // test out of the list and out of MusicPlayer.
        MyApplication.sAudioList.clear();
        FakeMediaStore.install();
        ext = Environment.getExternalStorageDirectory();
        // rows the list must skip: not an mp3, and an mp3 that is not music
        TestMedia.addAudio(TestMedia.ffmpeg("-f", "lavfi", "-i", "sine=d=1", new File(ext, "Music/tone.wav").getPath()), "Wav", "x", 1000);
        // Inserted straight through the ContentResolver so that is_music can be 0. This mp3 under
        // Notifications must then produce neither a row nor a tab.
        ContentValues notMusic = new ContentValues();
        notMusic.put("_data", TestMedia.mp3(new File(ext, "Notifications/ping.mp3"), 1).getAbsolutePath());
        notMusic.put("title", "Ping");
        notMusic.put("is_music", 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, notMusic);
    }

    /**
     * setup() takes the activity through create, start and resume. The idle then runs whatever the
     * activity posted to the main thread.
     */
    private static AudioListActivity open() {
        AudioListActivity activity = Robolectric.buildActivity(AudioListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Matches the folder against the tab labels, switches the ViewPager to that page and idles so
     * its fragment is created. The fragment is found by its TabIndex argument. The list is then
     * measured and laid out at 480x800 so that its row holders are bound, which text() relies on.
     * If no label matches, it throws an AssertionError.
     */
    static RecyclerView showTab(AudioListActivity activity, String folder) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (folder.equals(tabs.getTabAt(i).getText().toString())) {
                ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                    if (f.getArguments().getInt("TabIndex") == i) {
                        RecyclerView list = ((AllAudioFragment) f).recyclerView;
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

    /**
     * The row must lie inside the laid-out 800 px, because findViewHolderForAdapterPosition
     * returns null for a row that was not laid out.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void musicIsGroupedByFolderInTabs() {
        TestMedia.addAudio(TestMedia.mp3(new File(ext, "Music/z.mp3"), 1), "Zebra", "The Band", 185_000);
        TestMedia.addAudio(TestMedia.mp3(new File(ext, "Music/a.mp3"), 1), "Anthem", "<unknown>", 61_000);
        TestMedia.addAudio(TestMedia.mp3(new File(ext, "Podcasts/p.mp3"), 1), "Episode", "", 1_000);

        AudioListActivity activity = open();
        // Only Music and Podcasts give tabs, because the wav and the non-music mp3 from setUp are
        // both dropped and Notifications gets no tab.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("Music List", activity.toolbar.getTitle().toString());

        RecyclerView music = showTab(activity, "Music");
        assertEquals(2, music.getAdapter().getItemCount());
        // sorted by title
        assertEquals("Anthem", text(music, 0, R.id.tvMusicName));
        // The "<unknown>" artist is shown as "unknown", and 61_000 ms shows as 01:01, that is one
        // minute and one second.
        assertEquals("unknown", text(music, 0, R.id.tvArtistName));
        assertEquals("01:01", text(music, 0, R.id.tvMusicEndTime));
        assertEquals("Zebra", text(music, 1, R.id.tvMusicName));
        assertEquals("The Band", text(music, 1, R.id.tvArtistName));

        RecyclerView podcasts = showTab(activity, "Podcasts");
        // An empty artist string is shown as "unknown" too.
        assertEquals("unknown", text(podcasts, 0, R.id.tvArtistName));
    }

    @Test
    public void withNoMusicTheMessageShows() {
        // Only the two setUp rows exist and the list skips both, so it is empty.
        AudioListActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_music_found).getVisibility());
        assertEquals(activity.getString(R.string.no_music_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowOpensTheMusicPlayerOnThatSong() {
        TestMedia.addAudio(TestMedia.mp3(new File(ext, "Music/z.mp3"), 1), "Zebra", "x", 1_000);
        TestMedia.addAudio(TestMedia.mp3(new File(ext, "Music/a.mp3"), 1), "Anthem", "x", 1_000);
        TestMedia.addAudio(TestMedia.mp3(new File(ext, "Podcasts/p.mp3"), 1), "Episode", "x", 1_000);
        AudioListActivity activity = open();
        RecyclerView music = showTab(activity, "Music");
        // The Podcasts page is loaded after Music, yet the later tap on the Music row must still
        // open Zebra and not the Podcasts song.
        showTab(activity, "Podcasts");
        music.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), intent.getComponent().getClassName());
        // The extra is the row position, 1, since titles sort Anthem before Zebra; given only that
        // index, MusicPlayer opens Zebra.
        assertEquals(1, intent.getIntExtra("SELECTED_AUDIO_PATH", -1));
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        assertEquals("Zebra.MP3", player.musicNameView.getText().toString());
        assertTrue(player.mediaPlayer.isPlaying());
    }
}
