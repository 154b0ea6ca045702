/*
 * Robolectric tests for how RingtoneMainActivity gets its category tabs. Tabs load from the
 * catalogue server and are cached to files, and they come from that cache when the server is gone.
 * The screen offers retry when the fetch fails with nothing cached or gets an error status.
 * Helpers open the activity, read a tab's title from its custom view and find a page fragment by
 * the pager's switcher tag.
 */
package com.example.ringtone.activity;

import static com.example.ringtone.RingtoneCatalogue.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.example.ringtone.RingtoneCatalogue;
import com.example.ringtone.fragment.RingtoneFragment;
import com.example.ringtone.storage.SlideshowPrefs;
import com.mpclassic.mpc.hd.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import api.themes.example.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneMainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static RingtoneMainActivity open() {
        return Robolectric.buildActivity(RingtoneMainActivity.class).setup().get();
    }

    static String tabTitle(RingtoneMainActivity activity, int i) {
        return ((TextView) activity.tabLayout.getTabAt(i).getCustomView().findViewById(R.id.tvThemeName)).getText().toString();
    }

    /**
     * Null until the pager has created the page at that position.
     */
    static RingtoneFragment page(RingtoneMainActivity activity, int i) {
        return (RingtoneFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
    }

    @Test
    public void categoryTabsComeFromTheServerAndAreShownFromTheCacheOffline() throws Exception {
        CatalogueServer server = RingtoneCatalogue.serve(tmp.newFolder("tones"));
        RingtoneMainActivity activity = open();
        // The served catalogue has two categories, so two tabs.
        waitUntil(() -> activity.tabLayout.getTabCount() == 2);
        assertEquals("Classic", tabTitle(activity, 0));
        assertEquals("What's New", tabTitle(activity, 1));
        activity.tabLayout.getTabAt(1).select();
        // Selecting the tab makes the page load its list; What's New holds one tone.
        waitUntil(() -> page(activity, 1).recyclerView.getChildCount() == 1);
        assertEquals("Quack", page(activity, 1).sounds.get(0).name);
        // The fetch leaves a tab list file and one file per loaded category in asset_ringtone_dir
        // under the app's data folder.
        File cache = new File(activity.getApplicationInfo().dataDir, "asset_ringtone_dir");
        assertTrue(new File(cache, "all_tab_offline_json.json").isFile());
        assertTrue(new File(cache, "Classic.json").isFile());

        // Offline with a cache older than three hours: the fetch fails and the cached tabs and list are shown.
        server.stop();
        // Writing "0" as the last load time makes the cache count as stale, so the new activity
        // tries the stopped server first.
        SlideshowPrefs.getInstance(activity).putString("pref_last_load_time_ringtone", "0");
        RingtoneMainActivity offline = open();
        waitUntil(() -> offline.tabLayout.getTabCount() == 2 && page(offline, 0) != null
                && page(offline, 0).recyclerView.getChildCount() > 0);
        assertEquals("Classic", tabTitle(offline, 0));
        // With the cache shown, the retry view stays hidden.
        assertEquals(View.GONE, offline.findViewById(R.id.llRetry).getVisibility());
    }

    @Test
    public void retryLoadsTheCategoriesOnceTheServerAnswers() throws Exception {
        File tones = tmp.newFolder("tones");
        // Files are written and the server stopped at once, so the first open fails with no cache.
        RingtoneCatalogue.serve(tones).stop();
        RingtoneMainActivity activity = open();
        View retry = activity.findViewById(R.id.llRetry);
        waitUntil(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(0, activity.tabLayout.getTabCount());

        // Port 0 picks a new free port, so pointAt must store the new base URL before retry is
        // tapped.
        CatalogueServer server = RingtoneCatalogue.pointAt(CatalogueServer.start(0, tones, null, 2));
        activity.findViewById(R.id.btnRetry).performClick();
        waitUntil(() -> activity.tabLayout.getTabCount() == 2);
        assertEquals(View.GONE, retry.getVisibility());
        server.stop();
    }

    @Test
    public void anErrorStatusFromTheServerOffersRetry() throws Exception {
        // A server with no root folder has no catalogue to serve; the screen must hide the view
        // with id rl_load_sound_activity and offer retry.
        CatalogueServer server = RingtoneCatalogue.pointAt(CatalogueServer.start(0, null, null, 2));
        RingtoneMainActivity activity = open();
        waitUntil(() -> activity.findViewById(R.id.llRetry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.rl_load_sound_activity).getVisibility());
        server.stop();
    }
}
