/*
 * Robolectric tests for a ringtone category page. They cover paging its list from the catalogue
 * server, caching the tone JSON, coping with a bad cached entry, and downloading tones into the
 * ringtone folder. setUp serves a fresh catalogue from a temporary folder for each test, and
 * tearDown stops it. classicPage opens the activity and waits until the first page shows all three
 * Classic tones.
 */
package com.example.ringtone.fragment;

import static com.example.ringtone.RingtoneCatalogue.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.example.coman.StoragePaths;
import com.example.ringtone.RingtoneCatalogue;
import com.example.ringtone.activity.RingtoneMainActivity;
import com.example.ringtone.model.Sound;
import com.example.ringtone.storage.FileStorage;
import com.mpclassic.mpc.hd.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import api.themes.example.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CatalogueServer server;
    private File tones;

    @Before
    public void setUp() throws Exception {
        tones = tmp.newFolder("tones");
        server = RingtoneCatalogue.serve(tones);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The "Classic" page, once its list shows all three tones. */
    private RingtoneFragment classicPage() {
        // A new activity on each call. The wait needs both the page and three bound rows, and with
        // two tones per page that means the second page has arrived.
        RingtoneMainActivity activity = Robolectric.buildActivity(RingtoneMainActivity.class).setup().get();
        RingtoneFragment[] page = new RingtoneFragment[1];
        waitUntil(() -> (page[0] = (RingtoneFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")) != null
                && page[0].recyclerView.getChildCount() == 3);
        return page[0];
    }

    private static View row(RingtoneFragment page, int position) {
        // Rows are looked up by adapter position; a row that is not laid out gives null and the
        // call fails.
        return page.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listShowsTheFirstPageAndLoadsTheRestAtItsEnd() throws Exception {
        RingtoneFragment page = classicPage();
        assertEquals(Arrays.asList("Bell", "Chime", "Drum"), Arrays.asList(page.sounds.get(0).name, page.sounds.get(1).name, page.sounds.get(2).name));
        // The third tone comes only on the second page, so once it is listed allLoaded must be
        // true.
        assertTrue(page.allLoaded);
        assertEquals(3, new JSONArray(FileStorage.readCategoryJson("Classic")).length());
        // searchlist holds every tone of both categories: three Classic tones plus Quack.
        assertEquals(4, new JSONArray(FileStorage.readCategoryJson("searchlist")).length());
    }

    @Test
    public void aCachedToneWithAnEmptySizeLeavesItsPageEmptyInsteadOfCrashing() throws Exception {
        classicPage();
        JSONArray tones = new JSONArray(FileStorage.readCategoryJson("Classic"));
        // Blanks the size of Chime, the second cached tone, then writes the file back under
        // Classic.
        tones.getJSONObject(1).put("Sound_Size", "");
        FileStorage.saveCategoryJson(tones.toString(), "Classic");
        // A fresh activity loads the page again with the altered cache on disk.
        RingtoneMainActivity activity = Robolectric.buildActivity(RingtoneMainActivity.class).setup().get();
        RingtoneFragment[] page = new RingtoneFragment[1];
        waitUntil(() -> (page[0] = (RingtoneFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")) != null
                && page[0].recyclerView.getAdapter() != null);
        // The bad entry leaves the whole page empty rather than throwing.
        assertTrue(page[0].sounds.isEmpty());
    }

    @Test
    public void downloadSavesTheToneAndTheRowShowsItDownloaded() throws Exception {
        RingtoneFragment page = classicPage();
        row(page, 0).findViewById(R.id.iv_dowload).performClick();
        Sound bell = page.sounds.get(0);
        // Also waits for the list to be back at three rows before reading them.
        waitUntil(() -> bell.downloaded && page.recyclerView.getChildCount() == 3);

        File saved = new File(new StoragePaths().getRingtoneDirectory(), "Bell.mp3");
        // The saved bytes must equal the served file exactly.
        assertArrayEquals(Files.readAllBytes(new File(tones, "Classic/Bell.mp3").toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals(100f, bell.progress, 0f);
        assertEquals(View.VISIBLE, row(page, 0).findViewById(R.id.llUseMusic).getVisibility());
        assertEquals(View.GONE, row(page, 0).findViewById(R.id.ll_download).getVisibility());
        // The media scanner is asked to index the saved file's path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
    }

    @Test
    public void aToneCountsAsDownloadedOnlyWhenWholeAndNamesStayInTheRingtoneFolder() throws Exception {
        File dir = new File(new StoragePaths().getRingtoneDirectory());
        byte[] bell = Files.readAllBytes(new File(tones, "Classic/Bell.mp3").toPath());
        Files.write(new File(dir, "Bell.mp3").toPath(), bell);
        // Chime gets only the first 100 bytes of Bell, a partial file under Chime's name.
        Files.write(new File(dir, "Chime.mp3").toPath(), Arrays.copyOf(bell, 100));
        RingtoneFragment page = classicPage();
        assertTrue(page.sounds.get(0).downloaded);
        // A file of the right name but incomplete content does not count as downloaded.
        assertFalse(page.sounds.get(1).downloaded);
        assertEquals(View.VISIBLE, row(page, 1).findViewById(R.id.ll_download).getVisibility());

        // A name containing ../ must not lead to a file one level above the ringtone folder.
        page.downloadRingtone(page.sounds.get(2).url, "../Escaped");
        long until = System.currentTimeMillis() + 1500;
        // A fixed 1.5 s wait that keeps running the main looper, giving the download time to
        // finish or fail.
        waitUntil(() -> System.currentTimeMillis() > until);
        assertFalse(new File(dir.getParentFile(), "Escaped.mp3").exists());
    }
}
