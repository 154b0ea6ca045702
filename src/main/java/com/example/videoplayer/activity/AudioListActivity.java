/*
 * Lists the device's music files grouped by folder and shows one tab per folder. onCreate sets the
 * layout, finds the loading and empty views, prepares the toolbar and resets the selection
 * statics, then shows the loading view and starts LoadAudioTask. Its background step runs
 * loadAudios, which reads the external audio media store, keeps only music rows whose path ends in
 * ".mp3", and fills the static folders map and audiosByFolder under an int id from folderHash. The
 * task's UI-thread step calls showFolderTabs, which maps tab positions to folders through
 * folderIds and gives each tab an AllAudioFragment carrying that folder id. Results go into public
 * static fields, so every user of this class sees the last completed scan.
 */
package com.example.videoplayer.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.example.coman.CustomViewPager;
import com.example.coman.MainDrawerActivity;
import com.example.coman.MyApplication;
import com.example.videoplayer.fragments.AllAudioFragment;
import com.example.videoplayer.model.VideoItem;
import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public class AudioListActivity extends MainDrawerActivity {
    public static int currentIndex;
    /**
     * Holds the result of the last loadAudios call, which is null when the media query returned
     * zero rows.
     */
    public static List<VideoItem> audioList;
    /**
     * Maps a folderHash id to its folder, and is replaced by a new map at the start of each
     * loadAudios call.
     */
    public static Map<Integer, AudioFolder> folders;
    public static boolean isFirstLoad;
    private static String[] columns = {MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM_ID, MediaStore.MediaColumns._ID};
    /**
     * Fixes the tab order: tab position i shows folders.get(folderIds[i]), so it must hold exactly
     * the keys of folders, as doInBackground builds it.
     */
    public static Integer[] folderIds;
    /**
     * -1 means nothing is selected; setupToolbar resets both to -1 on each create.
     */
    public static int lastSelectedPosition = -1;
    public static int lastSelectedIndex = -1;
    /**
     * Maps a folder id to its audio items, kept in the cursor's title-key order.
     */
    public Map<Integer, List<VideoItem>> audiosByFolder;
    MainDrawerActivity drawerActivity;
    private CustomViewPager viewPager;
    private Handler handler = new Handler();
    private TabLayout tabLayout;
    private AudioPagerAdapter pagerAdapter;
    private boolean showTabs = true;
    private RelativeLayout loadingLayout;
    private TextView emptyText;
    private SimpleDateFormat timeFormat;
    private List<Integer> folderIdList;

    // Builds a stable folder id from the MD5 hex of its path and name.
    public static int folderHash(String filepath, String folderName) {
        // loadAudios passes the parent path and that folder's own name, so the name appears twice,
        // e.g. "/sdcard/Music" and "Music" give "/sdcard/Music/Music".
        String folderPath = filepath + File.separator + folderName;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(folderPath.getBytes(StandardCharsets.UTF_8));
            StringBuilder message = new StringBuilder(messageDigest.length * 2);
            for (byte b : messageDigest) {
                // Masks the signed byte to 0..255, so a negative byte such as -1 becomes ff rather
                // than ffffffff.
                int bi = b & 0xff;
                // Pads values below 16 to two digits (0x0a gives "0a"), so the hex text is always
                // 32 characters and is the same for the same input.
                if (bi < 0x10) {
                    message.append('0');
                }
                message.append(Integer.toHexString(bi));
            }
            // Reduces the 32-character hex string to an int with String.hashCode, which gives the
            // same id for the same path and name on every run.
            return message.toString().hashCode();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
    }

    /**
     * loadAudios passes the file path as both path and data, and every new item starts unselected
     * and unchecked.
     */
    private VideoItem createAudioItem(int audioId, String title, String artist, String path, long duration, String data) {
        VideoItem item = new VideoItem();
        item.setId(audioId);
        item.setTitle(title);
        item.setArtist(artist);
        item.setPath(path);
        item.setDuration(duration);
        item.setData(data);
        item.setSelected(false);
        item.setChecked(false);
        return item;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        applyImmersiveMode();
        super.setupContent(savedInstanceState, R.layout.activity_local_music);
        // Has to run before initViewsLoading, which shows loadingLayout, and after setupContent,
        // which sets the layout these views are found in.
        initViews();
        setupToolbar();
        setupAds();
        initViewsLoading();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyImmersiveMode();
    }

    // Adjusts the system UI flags depending on the platform version.
    public void applyImmersiveMode() {
        try {
            // SDK 12 to 18 get the raw flag value 8, 19 and above get sticky immersive mode, and
            // 11 or below get no change.
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
                getWindow().getDecorView().setSystemUiVisibility(8);
            } else if (Build.VERSION.SDK_INT >= 19) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFolderTabs() {
        // The pager is first looked up here; onCreate never looks it up.
        viewPager = findViewById(R.id.viewpager);
        // An empty folders map, which is what a scan with no mp3 music leaves, shows the empty
        // text and a toast instead of tabs.
        if (folders == null || folders.size() <= 0) {
            emptyText.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.no_music_found), Toast.LENGTH_SHORT).show();
        } else {
            emptyText.setVisibility(View.GONE);
            pagerAdapter = new AudioPagerAdapter(getSupportFragmentManager(), this);
            viewPager.setAdapter(pagerAdapter);
            tabLayout = findViewById(R.id.tab_layout);
            tabLayout.setupWithViewPager(viewPager);
            // Setting the limit to the tab count keeps every folder's fragment alive once it is
            // made; with 5 tabs up to 5 pages either side are retained.
            viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
            // setupWithViewPager first makes tabs from the adapter's count and titles; each one's
            // view is then replaced by an inflated layout holding the folder name.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
            }
        }
        // The loading view is hidden in both branches.
        loadingLayout.setVisibility(View.GONE);
    }

    public void initViewsLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        new LoadAudioTask().execute();
    }

    /**
     * Returns an empty list if the query gives no cursor, null if it has zero rows, and otherwise
     * the mp3 music items; on an exception it returns the items gathered so far.
     */
    public List<VideoItem> loadAudios() {
        // New maps on each call keep a rescan from merging with earlier results.
        folders = new ConcurrentHashMap();
        this.audiosByFolder = new ConcurrentHashMap();
        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.ALBUM_ID};
        List<VideoItem> list = new ArrayList<>();
        try {
            Cursor cursor = getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null,
                    MediaStore.Audio.Media.TITLE_KEY);
            if (cursor == null)
                return list;
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            while (cursor.moveToNext()) {
                int idx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                int id = cursor.getInt(idx);
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // Duration is read as an int and widened to long.
                long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
                cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                // Rows with IS_MUSIC equal to 0 are skipped.
                if (isMusic != 0) {
                    if (title.equals("<unknown>") || title.equals("")) title = "unknown";
                    // The literal comes first, so a null artist stays null instead of throwing.
                    if ("<unknown>".equals(artist) || "".equals(artist)) artist = "unknown";
                    // The match is case-sensitive, so "song.MP3" is not listed.
                    if (fileName.endsWith(".mp3")) {
                        VideoItem videoItem = createAudioItem(id, title, artist, fileName, duration, fileName);
                        list.add(videoItem);
                        File file = new File(fileName).getParentFile();
                        String folderPath = file.getAbsolutePath();
                        int folderId = folderHash(folderPath, file.getName());
                        // Both branches add a folder only when its id is absent, so the first song
                        // of a folder creates the entry and later songs reuse it.
                        if (folders != null && folders.size() == 0)
                            folders.put(folderId, new AudioFolder(file.getName(), file.getAbsolutePath()));
                        else if (folders.get(folderId) == null) {
                            folders.put(folderId, new AudioFolder(file.getName(), file.getAbsolutePath()));
                        }
                        // All three branches end the same way: the folder gets a list if it has
                        // none, and the item is appended to it.
                        if (this.audiosByFolder.size() == 0) {
                            this.audiosByFolder.put(folderId, new ArrayList<>());
                            this.audiosByFolder.get(folderId).add(videoItem);
                        } else if (this.audiosByFolder.get(folderId) == null) {
                            this.audiosByFolder.put(folderId, new ArrayList<>());
                            this.audiosByFolder.get(folderId).add(videoItem);
                        } else
                            this.audiosByFolder.get(folderId).add(videoItem);
                    }
                }
            }
            Log.e("getAllAudio", "close");
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Serves one page per entry in folders, translating a position to a folder id through
     * folderIds.
     */
    class AudioPagerAdapter extends FragmentPagerAdapter {
        Context context;

        AudioPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int pos) {
            // A new fragment is made only when the pager has none yet for that position.
            AllAudioFragment fragment = new AllAudioFragment(AudioListActivity.this);
            Bundle args = new Bundle();
            args.putInt("dirid", folderIds[pos]);
            args.putInt("TabIndex", pos);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return folders.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return folders.get(folderIds[position]).getName();
        }

        public View createTabView(int pos) {
            // Inflated with no parent, because the tab adopts it through setCustomView.
            View tabView = LayoutInflater.from(AudioListActivity.this).inflate(R.layout.wallpaper_category_items, null);
            TextView tabText = tabView.findViewById(R.id.tvThemeName);
            tabText.setText(folders.get(folderIds[pos]).getName());
            return tabView;
        }
    }

    /**
     * Holds a folder's display name and absolute path.
     */
    class AudioFolder {
        String name;
        public String path;

        public AudioFolder(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return this.name;
        }
    }

    class LoadAudioTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread, so it touches no views; it only fills the static data that
            // showFolderTabs reads.
            AudioListActivity.audioList = loadAudios();
            // Keys of a ConcurrentHashMap come in no defined order.
            folderIdList = new ArrayList<>(audiosByFolder.keySet());
            if (AudioListActivity.folders != null)
                folderIds = AudioListActivity.folders.keySet().toArray(new Integer[AudioListActivity.folders.size()]);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Runs on the UI thread after the scan, so views can be changed here.
            showFolderTabs();
        }
    }

    private void initViews() {
        loadingLayout = findViewById(R.id.rl_load_sound_activity);
        emptyText = findViewById(R.id.tv_no_music_found);
    }


    private void setupAds() {

    }


    private void setupToolbar() {
        setSupportActionBar(toolbar);
        toolbar.setTitle("Music List");
        // Empties the shared list that MusicPlayer uses as its playlist each time this screen is
        // created.
        MyApplication.sAudioList.clear();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            lastSelectedPosition = -1;
            lastSelectedIndex = -1;
            currentIndex = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Highlights the music entry in the drawer menu.
        musicsText.setBackgroundColor(getResources().getColor(R.color.menu_selected));
        // Formatting in GMT keeps a millisecond count from being shifted by the local zone, e.g.
        // 185000 gives "03:05".
        timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        drawerActivity = new AudioListActivity();

    }
}
