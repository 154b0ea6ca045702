/*
 * Finds the device's video files, groups them by the folder they sit in, and shows one tab per
 * folder. onCreate shows a loading overlay and starts LoadVideosTask. On a background thread, the
 * task queries MediaStore, keeps existing files with known video extensions, and fills the static
 * folderMap and the videosByFolder lists, keyed by hashFolderId. It then snapshots the folder keys
 * into folderIds. Back on the UI thread, showFolderTabs builds a VideoPagerAdapter whose positions
 * index folderIds. Each tab's GalleryVideoFragment gets its folder key as "dirid".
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
import com.example.videoplayer.fragments.GalleryVideoFragment;
import com.example.videoplayer.model.VideoItem;
import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.math.BigInteger;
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

/**
 * Lists device videos grouped by parent folder, one tab per folder. The scan runs in
 * LoadVideosTask off the UI thread, and the tabs are built afterwards in showFolderTabs.
 */
public class VideoListActivity extends MainDrawerActivity {


    private static String[] videoColumns = {
            MediaStore.Video.VideoColumns.DATE_ADDED,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.SIZE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.RESOLUTION,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Video.VideoColumns.DISPLAY_NAME,
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DATE_TAKEN
    };
    /**
     * Set to -1 together with selectedIndexH and selectedIndexG in setupToolbar, so each new list
     * starts with nothing selected.
     */
    public static int selectedIndexB = 0;
    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    GalleryVideoFragment galleryFragment;
    private VideoPagerAdapter pagerAdapter;
    private RelativeLayout loadingLayout;
    private TextView noMusicText;
    private SimpleDateFormat timeFormat;
    private List<Integer> folderIdList;
    /**
     * Static, so it outlives this activity and can be read from other classes. loadVideos replaces
     * it with a new map on every scan.
     */
    public static Map<Integer, FolderInfo> folderMap;
    public static boolean isLoaded;
    private boolean initialized = true;
    public List<VideoItem> videoList;
    /**
     * Snapshot of folderMap's keys in one fixed order; getItem, getPageTitle and getTabView all
     * index it by tab position, so tab i, its title and its fragment always refer to the same
     * folder.
     */
    public static Integer[] folderIds;
    /**
     * Folder key to the videos found in that folder, in the cursor's path-descending order.
     */
    public Map<Integer, List<VideoItem>> videosByFolder;
    private Handler handler = new Handler();
    public static int selectedIndexH = -1, selectedIndexG = -1;



    /**
     * Turns a folder into an int key: MD5 of parent, separator and name, as lowercase hex, then
     * Java's String.hashCode of that hex. The same path always gives the same key, which lets all
     * videos from one folder meet in a single entry.
     */
    public static int hashFolderId(String parent, String dirName) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }

        m.update((parent + File.separator + dirName).getBytes(StandardCharsets.UTF_8));
        byte[] digest = m.digest();
        BigInteger bigInt = new BigInteger(1, digest);
        // BigInteger.toString(16) drops leading zero digits, so a digest that starts with a zero
        // nibble gives fewer than 32 characters. The zero padding restores the full width, so the
        // string, and hence the int key, is the same on every call.
        StringBuilder hexString = new StringBuilder(bigInt.toString(16));
        while (hexString.length() < 32) {
            hexString.insert(0, "0");
        }
        return hexString.toString().hashCode();

    }


    /**
     * Packs one cursor row into a VideoItem. The scan passes the file path as both path and
     * dataPath, and every item starts unchecked and unselected.
     */
    private VideoItem buildVideoItem(int id, String title, String artist, String path, long duration, String dataPath) {
        VideoItem videoItem = new VideoItem();
        videoItem.setId(id);
        videoItem.setTitle(title);
        videoItem.setArtist(artist);
        videoItem.setPath(path);
        videoItem.setDuration(duration);
        videoItem.setDataPath(dataPath);
        videoItem.setChecked(false);
        videoItem.setSelected(false);
        return videoItem;
    }


    private void initViews() {
        loadingLayout = findViewById(R.id.rl_load_sound_activity);
        noMusicText = findViewById(R.id.tv_no_music_found);
    }

    @SuppressLint("ResourceAsColor")
    private void setupToolbar() {
        // toolbar and videosText are not declared here; they are fields of MainDrawerActivity, and
        // setupContent must have bound them before this runs.
        setSupportActionBar(toolbar);
        toolbar.setTitle("Video List");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            selectedIndexH = -1;
            selectedIndexG = -1;
            selectedIndexB = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        videosText.setBackgroundColor(getResources().getColor(R.color.menu_selected));
        // "mm:ss" in GMT prints a millisecond duration as minutes and seconds with no local offset
        // added: 125000 ms gives "02:05". Durations of an hour or more wrap, so 3725000 ms also
        // prints "02:05".
        timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        galleryFragment = GalleryVideoFragment.newInstance();

    }

    private void setupAds() {


    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

    }

    /**
     * Calls the base class's setupContent instead of super.onCreate. The order matters: the views
     * must be bound before the toolbar is set up, and loadingLayout must exist before
     * initViewsLoading shows it.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        applyImmersiveMode();
        super.setupContent(savedInstanceState, R.layout.activity_local_music);
        initViews();
        setupToolbar();
        setupAds();
        initViewsLoading();
        Log.i("checkReturnCall", "Call Return");


    }

    @Override
    public void onResume() {
        super.onResume();


        applyImmersiveMode();
    }


    /**
     * Hides the system bars through the decor view's UI flags, with one branch for API 12–18 and
     * one for API 19 and up. It is called from both onCreate and onResume so the mode is applied
     * again when the user comes back to the activity.
     */
    public void applyImmersiveMode() {
        try {
            if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {

                View v = this.getWindow().getDecorView();
                v.setSystemUiVisibility(View.GONE);
            } else if (Build.VERSION.SDK_INT >= 19) {
                //for new api versions.
                View decorView = getWindow().getDecorView();
                // On API 19+ this sets IMMERSIVE_STICKY alone, with no hide-navigation or
                // fullscreen flag beside it.
                int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                decorView.setSystemUiVisibility(uiOptions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void showFolderTabs() {
        viewPager = findViewById(R.id.viewpager);
        // folderMap is null only if no scan has run yet; after a scan that found no videos it is
        // empty, and either case leads to the "nothing found" text.
        if (folderMap != null && folderMap.size() > 0) {
            noMusicText.setVisibility(View.GONE);
            pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager(), VideoListActivity.this);
            viewPager.setAdapter(pagerAdapter);
            tabLayout = findViewById(R.id.tab_layout);
            tabLayout.setupWithViewPager(viewPager);
            // Keeps every folder's fragment alive, so swiping between tabs never recreates them or
            // reloads their lists.
            viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
            // setupWithViewPager has just made the tabs from the adapter's page titles; this
            // replaces each tab's view with the inflated layout for the same position.
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setCustomView(pagerAdapter.getTabView(i));
            }
        } else {
            noMusicText.setVisibility(View.VISIBLE);
            Toast.makeText(this, getString(R.string.no_music_found), Toast.LENGTH_SHORT).show();
        }
        // Runs in both branches, so the overlay that initViewsLoading showed is always removed
        // once the scan is over.
        loadingLayout.setVisibility(View.GONE);

    }

    public void initViewsLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        // The scan must stay off the UI thread: it walks the whole MediaStore cursor and calls
        // File.exists on each candidate path.
        new LoadVideosTask().execute();
    }

    /**
     * A raw AsyncTask: doInBackground fills the activity's fields on a worker thread, and
     * onPostExecute reads them on the UI thread after the work is done.
     */
    class LoadVideosTask extends AsyncTask {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }


        @Override
        protected Object doInBackground(Object[] voids) {
            videoList = loadVideos();
            // loadVideos assigns fresh maps before scanning, so videosByFolder is non-null
            // here even when nothing is found.
            folderIdList = new ArrayList<>(videosByFolder.keySet());
            if (folderMap != null) {
                // Fixes the tab order once, from the ConcurrentHashMap's key order. That order
                // follows the hash layout, not the order in which folders were found.
                folderIds = folderMap.keySet().toArray(new Integer[folderMap.size()]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            showFolderTabs();
        }
    }

    class FolderInfo {
        public String path;
        String name;

        public FolderInfo(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return this.name;
        }

    }

    class VideoPagerAdapter extends FragmentPagerAdapter {


        Context context;

        VideoPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // A FragmentPagerAdapter only calls this for a position that has no fragment yet. The
            // fragment learns which folder to show from "dirid" and its own position from
            // "TabIndex".
            GalleryVideoFragment galleryFragment = new GalleryVideoFragment(VideoListActivity.this);
            Bundle args = new Bundle();
            args.putInt("dirid", folderIds[position]);
            args.putInt("TabIndex", position);
            galleryFragment.setArguments(args);
            return galleryFragment;
        }


        @Override
        public int getCount() {
            // Equals folderIds.length, because both come from the same map after the scan has
            // finished.
            return folderMap.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return folderMap.get(folderIds[position]).getName();
        }

        public View getTabView(int position) {
            @SuppressLint("InflateParams") View tabView = LayoutInflater.from(VideoListActivity.this).inflate(R.layout.wallpaper_category_items, null);
            TextView tabText = tabView.findViewById(R.id.tvThemeName);
            tabText.setText(folderMap.get(folderIds[position]).getName());
            return tabView;
        }
    }

    /**
     * Queries all external videos sorted by path, descending, and keeps the rows whose path ends
     * in a listed extension and still exists on disk. Matching is case-sensitive, so a file ending
     * in ".MP4" is left out. Each kept video goes into the returned list and into its folder's
     * entry in videosByFolder, and folderMap gets one FolderInfo per folder. Results: an empty
     * list if the query returns no cursor, null if the cursor has no rows, and otherwise the kept
     * items.
     */
    public List<VideoItem> loadVideos() {
        // Fresh maps are assigned before any early return, so callers find them non-null, even if
        // they are empty.
        folderMap = new ConcurrentHashMap<>();
        videosByFolder = new ConcurrentHashMap<>();

        String[] videoCursorProjection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.ALBUM};

        List<VideoItem> videoList = new ArrayList<>();

        try {
            Cursor videoCursor = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    videoCursorProjection,
                    null,
                    null,
                    MediaStore.Video.Media.DATA + " DESC");
            if (videoCursor == null) return videoList;

            if (videoCursor.getCount() == 0) {
                videoCursor.close();
                return null;
            }
            while (videoCursor.moveToNext()) {
                int id = videoCursor.getInt(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String title = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String artist = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String path = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                // DURATION is read as an int and widened to long.
                long duration = videoCursor.getInt(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media._ID));

                if ((path.endsWith(".mp4") && new File(path).exists())
                        || (path.endsWith(".3gp") && new File(path).exists())
                        || (path.endsWith(".ogg") && new File(path).exists())
                        || (path.endsWith(".wmv") && new File(path).exists())
                        || (path.endsWith(".webm") && new File(path).exists())
                        || (path.endsWith(".flv") && new File(path).exists())
                        || (path.endsWith(".mkv") && new File(path).exists())
                        || (path.endsWith(".avi") && new File(path).exists())
                        || (path.endsWith(".mpeg") && new File(path).exists())
                        || (path.endsWith(".vob") && new File(path).exists())) {
                    VideoItem videoItem = buildVideoItem(id, title, artist, path, duration, path);
                    videoList.add(videoItem);
                    // Example: /a/b/x.mp4 and /a/b/y.mkv share the parent /a/b. They get the same
                    // key, one FolderInfo named "b" with path "/a/b", and a two-item list.
                    File parentFile = new File(path).getParentFile();
                    int parentHash = hashFolderId(parentFile.getAbsolutePath(), parentFile.getName());

                    // The empty-map branch and the missing-key branch both insert the same
                    // FolderInfo; a folder that is already known keeps its first entry.
                    if (folderMap != null && folderMap.size() == 0) {
                        folderMap.put(parentHash, new FolderInfo(parentFile.getName(), parentFile.getAbsolutePath()));
                    } else if (folderMap.get(parentHash) == null) {
                        folderMap.put(parentHash, new FolderInfo(parentFile.getName(), parentFile.getAbsolutePath()));
                    }
                    List<VideoItem> list;
                    // All three branches end with list pointing to the folder's list in the map,
                    // so the add below changes the mapped list directly.
                    if (videosByFolder.size() == 0) {
                        videosByFolder.put(parentHash, new ArrayList<VideoItem>());
                        list = videosByFolder.get(parentHash);
                    } else if (videosByFolder.get(parentHash) == null) {
                        videosByFolder.put(parentHash, new ArrayList<VideoItem>());
                        list = videosByFolder.get(parentHash);
                    } else {
                        list = videosByFolder.get(parentHash);
                    }
                    list.add(videoItem);
                }

            }
            Log.e("getAllAudio", "close");
            videoCursor.close();
        } catch (Exception e) {
        e.printStackTrace();
        }

        return videoList;
    }
}
