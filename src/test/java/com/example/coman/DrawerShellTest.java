/*
 * Drives the shared navigation shell through the video list screen under Robolectric: the bottom
 * bar, the drawer and its header, the drawer's menu items, the options menu and the back key. Each
 * test builds a fresh shell with shell(), acts on a view or menu item, and reads the next started
 * intent from the shadow activity. For in-app targets it then starts that screen with open() and
 * checks that the screen stays up. Background tasks run inline and the main looper is idled by
 * hand, so each step's effects are in place before the next assertion.
 */
package com.example.coman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.example.games.activity.GameZopActivity;
import com.example.games.retrofit.APIClient;
import com.example.ringtone.activity.RingtoneMainActivity;
import com.example.ringtone.storage.SlideshowPrefs;
import com.example.videoplayer.activity.AudioListActivity;
import com.example.videoplayer.activity.VideoListActivity;
import com.google.android.material.navigation.NavigationView;
import com.mpclassic.mpc.hd.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.activity.ReceivedDataActivity;
import sia.filetransfer.sharefile.activity.SettingActivity;
import sia.filetransfer.sharefile.utils.NetworkUtils;

/** The drawer shell, run on the video list (with no media, so the list itself is empty). */
@RunWith(RobolectricTestRunner.class)
public class DrawerShellTest {

    /**
     * Runs before each test, and both steps apply to every screen the tests start, including
     * screens opened through open().
     */
    @Before
    public void setUp() {
        // AsyncTask work runs synchronously on the calling thread, so a screen's background loads
        // finish inside setup() and idle() instead of on a pool the test would have to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the ringtone and games screens ask their catalogue server: point them at a closed local port
        SlideshowPrefs.getInstance(RuntimeEnvironment.getApplication()).putString(APIClient.PREF_BASE_URL, "http://127.0.0.1:9/");
    }

    /**
     * Takes the video list through create, start and resume, then drains the main looper so posted
     * work is done before the caller inspects views.
     */
    private static VideoListActivity shell() {
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs every task already due on the paused main looper without moving the clock; delayed
     * tasks stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen the intent names, as the system would, and returns it. */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws Exception {
        // The intent's component names the target only by class name, so the class is loaded
        // reflectively; an intent with no component would throw a NullPointerException here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The same intent is handed to the new screen, so it sees whatever extras the shell put in
        // it.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return screen;
    }

    /** Lets the drawer's slide run: frames are drawn in software, as no display draws them here. */
    private static void slide(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is the decor view's size, so the view must already be laid out: createBitmap
        // rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms move the clock 960 ms in all, and each frame is drawn, so
        // frame-driven drawer motion advances alongside the clock.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /**
     * Removes and returns the oldest started intent not yet read, or null when nothing was
     * started; the no-market-app case relies on that null.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void bottomBarOpensEachScreenInPlaceOfTheShell() throws Exception {
        // The arrays are parallel, so tab i must open targets[i]; the shell's own videos tab still
        // starts a new VideoListActivity.
        int[] tabs = {R.id.llVideos, R.id.llMusics, R.id.llRingtone, R.id.llExplorer, R.id.llXender};
        Class<?>[] targets = {VideoListActivity.class, AudioListActivity.class, RingtoneMainActivity.class,
                MyVideoMP3Activity.class, MainActivity.class};
        for (int i = 0; i < tabs.length; i++) {
            // A new shell per tab, because each click finishes the shell it came from.
            VideoListActivity activity = shell();
            activity.findViewById(tabs[i]).performClick();
            Intent intent = next(activity);
            assertEquals(targets[i].getName(), intent.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            // Starting the target from the recorded intent and checking it is not finishing shows
            // it can come up from that intent alone; the class name is the failure message.
            assertFalse(targets[i].getSimpleName(), open(intent).isFinishing());
        }
    }

    @Test
    public void menuIconOpensDrawerWhoseHeaderShowsTheSavedUserName() {
        // On first run the header shows the model and Android release joined by a hyphen, while
        // getUserName returns only the trimmed model, so the two assertions expect different
        // texts.
        String firstRunName = Build.MODEL + "-" + Build.VERSION.RELEASE;
        VideoListActivity activity = shell();
        TextView header = ((NavigationView) activity.findViewById(R.id.navigationView)).getHeaderView(0).findViewById(R.id.user_name);
        assertEquals(firstRunName, header.getText().toString());
        assertEquals(Build.MODEL.trim(), NetworkUtils.getUserName(activity));

        // The drawer only reads as open after slide() lets its animation finish.
        navButton(activity.toolbar).performClick();
        slide(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));

        // A saved name shows up in the header of the next shell built, so the header is read from
        // the saved value at creation.
        NetworkUtils.saveUserName(activity, "Living room");
        VideoListActivity again = shell();
        assertEquals("Living room", ((TextView) again.findViewById(R.id.user_name)).getText().toString());
    }

    /**
     * The navigation icon is found as the first ImageButton child of the toolbar; an
     * AssertionError fails the test when there is none.
     */
    public static View navButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /**
     * Selects a drawer item as a tap would, then moves the clock 200 ms so briefly delayed work
     * runs before the intent is read; returns null when nothing was started.
     */
    private static Intent pick(VideoListActivity activity, int item) {
        NavigationView nav = activity.findViewById(R.id.navigationView);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return next(activity);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        // Parallel arrays again: item i must open targets[i].
        int[] items = {R.id.itGames, R.id.itMyMusics, R.id.itReceivedData, R.id.itSetting};
        Class<?>[] targets = {GameZopActivity.class, GeneralMyCreation.class, ReceivedDataActivity.class, SettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            VideoListActivity activity = shell();
            Intent intent = pick(activity, items[i]);
            assertEquals(targets[i].getName(), intent.getComponent().getClassName());
            assertTrue(activity.isFinishing());
            assertFalse(targets[i].getSimpleName(), open(intent).isFinishing());
        }
    }

    @Test
    public void drawerItemsForTheWebAndSharing() {
        VideoListActivity activity = shell();
        Intent privacy = pick(activity, R.id.itPrivacy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https", privacy.getData().getScheme());

        Intent share = pick(activity, R.id.itShare);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=" + activity.getPackageName()));

        // with a market app
        Intent more = pick(activity, R.id.itMore);
        // The more-apps link searches the market by the publisher name held in
        // AppUtils.developerName.
        assertEquals("market://search?q=pub:" + com.example.videoplayer.utils.AppUtils.developerName, more.getDataString());
        assertEquals("market://details?id=" + activity.getPackageName(), pick(activity, R.id.itRate).getDataString());
        // External links leave the shell running, unlike the in-app screens above.
        assertFalse(activity.isFinishing());

        // with none: a toast, and the shell stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, an intent no app resolves throws ActivityNotFoundException,
        // so nothing is recorded and a toast is shown instead.
        assertNull(pick(activity, R.id.itRate));
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
        // Clearing the toast makes the next check see the more-apps item's own toast, not the rate
        // item's.
        ShadowToast.reset();
        assertNull(pick(activity, R.id.itMore));
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeLeaving() {
        VideoListActivity activity = shell();
        // The drawer is opened in code and left to settle, so the first back press starts from a
        // fully open drawer.
        activity.drawerLayout.openDrawer(Gravity.START);
        slide(activity);
        assertTrue(activity.drawerLayout.isDrawerOpen(Gravity.START));
        // The first back press only closes the drawer; no exit dialog may appear yet.
        activity.onBackPressed();
        slide(activity);
        assertFalse(activity.drawerLayout.isDrawerOpen(Gravity.START));
        assertNull(ShadowDialog.getLatestDialog());

        // With the drawer closed, back asks for confirmation instead of leaving.
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button dismisses the dialog and keeps the shell.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button sends the user to the home screen and finishes the shell.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent home = next(activity);
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuOpensGames() {
        VideoListActivity activity = shell();
        // clickMenuItem returns true when the activity handles the options item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_games));
        assertEquals(GameZopActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
