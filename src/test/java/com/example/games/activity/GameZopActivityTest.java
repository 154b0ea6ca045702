/*
 * Runs the games screen against a local CatalogueServer that serves a two-row games file, with
 * thumbnails, from a temporary folder. Each test opens the screen and waits until the grid shows
 * both games, then checks names, thumbnails, the on-disk cache, the custom-tab launch and back
 * navigation. tearDown stops the server after every test.
 */
package com.example.games.activity;

import static com.example.ringtone.RingtoneCatalogue.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.recyclerview.widget.RecyclerView;

import com.example.ringtone.RingtoneCatalogue;
import com.example.ringtone.storage.SlideshowPrefs;
import com.example.videoplayer.activity.VideoListActivity;
import com.mpclassic.mpc.hd.R;
import com.mpclassic.mpc.hd.testing.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import api.themes.example.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class GameZopActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CatalogueServer server;

    @Before
    public void setUp() throws Exception {
        File games = tmp.newFile("games.tsv");
        TestMedia.image(new File(tmp.getRoot(), "racer.png"));
        TestMedia.image(new File(tmp.getRoot(), "puzzle.png"));
        // Each line holds a name, a game URL and a thumbnail file name, separated by tabs; the two
        // thumbnails are written beside the file in the same folder.
        Files.writeString(games.toPath(), "Racer\thttps://example.org/racer\tracer.png\nPuzzle\thttps://example.org/puzzle\tpuzzle.png\n");
        // pointAt hands back the started server, which is kept so tearDown and the offline check
        // can stop it.
        server = RingtoneCatalogue.pointAt(CatalogueServer.start(0, null, games, 10));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The games screen once its grid shows both games. */
    private static GameZopActivity open() {
        GameZopActivity activity = Robolectric.buildActivity(GameZopActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rvGames);
        // waitUntil polls until the grid has two child views, so loading and binding have finished
        // before any row is read.
        waitUntil(() -> grid.getChildCount() == 2);
        return activity;
    }

    private static String name(GameZopActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.rvGames);
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvName)).getText().toString();
    }

    @Test
    public void gridShowsTheServersGamesWithThumbnailsAndFromTheCacheOffline() {
        GameZopActivity activity = open();
        assertEquals("Racer", name(activity, 0));
        assertEquals("Puzzle", name(activity, 1));
        ImageView thumb = ((RecyclerView) activity.findViewById(R.id.rvGames)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivThumb);
        // Thumbnails arrive separately from the names, so the test waits until a bitmap drawable
        // is set.
        waitUntil(() -> thumb.getDrawable() instanceof BitmapDrawable);
        // The fetched list is cached in HomeJson/game_zop_folder.json under the app's data
        // directory.
        assertTrue(new File(activity.getApplicationInfo().dataDir, "HomeJson/game_zop_folder.json").isFile());

        // With the server stopped and the saved last-load time reset to "0", a new screen must
        // still list both games, and only the cache can supply them.
        server.stop();
        SlideshowPrefs.getInstance(activity).putString("pref_last_load_time_game", "0");
        assertEquals("Puzzle", name(open(), 1));
    }

    @Test
    public void tappingAGameOpensItInACustomTab() {
        GameZopActivity activity = open();
        ((RecyclerView) activity.findViewById(R.id.rvGames)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The tap opens the game's URL as a custom tab aimed at Chrome, carrying a session extra.
        assertEquals("https://example.org/puzzle", tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void backGoesToTheVideoList() {
        GameZopActivity activity = open();
        activity.onBackPressed();
        assertEquals(VideoListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
