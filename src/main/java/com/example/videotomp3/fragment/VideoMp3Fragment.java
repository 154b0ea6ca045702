/*
 * Lists every video in the device MediaStore, grouped by the folder that holds it, as tabs of a
 * view pager with one VideoFolderFragment page per folder. onCreateView starts LoadVideosTask,
 * whose doInBackground runs queryVideos on a worker thread. queryVideos rebuilds folderInfoMap and
 * videosByFolder and returns the flat list stored in allVideos; the task then snapshots the folder
 * keys into folderIdArray. onPostExecute calls setupTabs on the main thread. Pager position i
 * stands for folderIdArray[i] throughout FolderPagerAdapter, so that array and folderInfoMap must
 * come from the same query before the adapter is set; pages receive that folder id as "dirid".
 */
package com.example.videotomp3.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.example.coman.CustomViewPager;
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

public class VideoMp3Fragment extends Fragment {

    public static boolean isActive = false;
    public List<VideoItem> allVideos;
    /**
     * Maps a folder id from computeFolderId to that folder's videos in cursor order; each
     * queryVideos call replaces it with a new map.
     */
    public Map<Integer, List<VideoItem>> videosByFolder;
    FolderPagerAdapter pagerAdapter;
    View rootView;
    /**
     * Maps a folder id to its name and absolute path; its key set decides how many tabs exist and
     * what they are labelled.
     */
    private Map<Integer, FolderInfo> folderInfoMap;
    private CustomViewPager viewPager;
    private List<Integer> folderIds;
    private TabLayout tabLayout;
    private TextView noMusicText;
    private RelativeLayout loadingLayout;
    private SimpleDateFormat durationFormat;
    /**
     * Null until the load task runs; afterwards it maps a pager position to a folder id.
     */
    private Integer[] folderIdArray = null;
    private Handler handler = new Handler();
    private boolean firstLoad = true;
    boolean hasLoaded = false;
    private static String[] mediaColumns =
            {
                    Images.Media.DATE_ADDED,
                    Images.Media.TITLE,
                    Images.Media.MIME_TYPE,
                    Images.Media.SIZE,
                    Images.Media.DURATION,
                    Images.Media.RESOLUTION,
                    Images.Media.DATA,
                    Images.Media.BUCKET_DISPLAY_NAME,
                    Images.Media.DISPLAY_NAME,
                    Images.Media.BUCKET_ID,
                    Images.Media._ID,
                    Images.Media.DATE_TAKEN

            };

    // Folder key: hash code of the MD5 hex digest of "first/second".
    public static int computeFolderId(String parentPath, String folderName) {
        // queryVideos passes the parent's absolute path and its name. For /sdcard/Movies/a.mp4 the
        // hashed text is therefore "/sdcard/Movies" + separator + "Movies", which is
        // "/sdcard/Movies/Movies" on Android.
        String fullname = parentPath + File.separator + folderName;
        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            byte[] result = digester.digest(fullname.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(result.length * 2);
            for (byte b : result) {
                // Integer.toHexString drops the leading zero, so bytes below 0x10 get one added:
                // 0x0A becomes "0a". This keeps 32 hex characters for the 16 digest bytes.
                if ((b & 0x00FF) < 0x10) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(b & 0x00FF));
            }
            // String.hashCode folds the 32-character digest into an int, so two different folders
            // can still get the same id; they would then share one map entry and one tab.
            return sb.toString().hashCode();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so the checked exception is rethrown as an
            // unchecked one rather than handled.
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
    }

    /**
     * queryVideos passes the file path both as data and as path.
     */
    private VideoItem createVideoItem(int id, String title, String artist, String data, long duration, String path) {
        VideoItem videoItem = new VideoItem();

        videoItem.setId(id);
        videoItem.setTitle(title);
        videoItem.setArtist(artist);
        videoItem.setData(data);
        videoItem.setDuration(duration);
        videoItem.setPath(path);
        // New items always start unselected.
        videoItem.setSelected(false);

        return videoItem;
    }

    private void initDurationFormat() {
        // With GMT set, a millisecond duration formatted as a Date shows only minutes and seconds
        // with no zone offset. At an hour or more, the minutes wrap back to 00.
        durationFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        durationFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
    }

    private void initExtras() {}

    private void findViews() {
        viewPager = rootView.findViewById(R.id.viewpager);
        loadingLayout = rootView.findViewById(R.id.rl_load_sound_activity);
        noMusicText = rootView.findViewById(R.id.tv_no_music_found);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive mode is reapplied on every resume.
        hideSystemUi();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_videotomp3, container, false);
        findViews();
        initDurationFormat();
        initExtras();
        // The load is asynchronous, and setupTabs later relies on the views found above, so
        // findViews must run before this call.
        loadVideos();
        return rootView;
    }

    public void hideSystemUi() {
        // The catch absorbs failures such as getActivity() returning null when the fragment is not
        // attached.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.GONE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setupTabs() {

        try {
            // A null or empty map, as left by a failed or empty query, shows the no-music text and
            // a toast instead of tabs.
            if (folderInfoMap != null && folderInfoMap.size() > 0) {
                noMusicText.setVisibility(View.GONE);
                pagerAdapter = new FolderPagerAdapter(getChildFragmentManager(), getActivity());
                viewPager.setAdapter(pagerAdapter);
                tabLayout = rootView.findViewById(R.id.tab_layout);
                tabLayout.setupWithViewPager(viewPager);
                // Keeping as many offscreen pages as there are tabs means every folder page, once
                // created, stays alive while the user swipes between tabs.
                viewPager.setOffscreenPageLimit(tabLayout.getTabCount());
                // Replaces the default text tabs that setupWithViewPager made from getPageTitle
                // with inflated custom views that carry the same folder name.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
                }
            } else {
                noMusicText.setVisibility(View.VISIBLE);
                Toast.makeText(getActivity(), getString(R.string.no_music_found), Toast.LENGTH_SHORT).show();
            }
            // Runs in both branches, so the loading overlay is hidden whether tabs were built or
            // the empty state was shown.
            loadingLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadVideos() {
        // doInBackground runs on a worker thread, and onPostExecute runs back on the main thread.
        new LoadVideosTask().execute();
    }

    public List<VideoItem> queryVideos() {
        // Concurrent maps are used because they are filled on the worker thread and read later on
        // the main thread by the pager adapter.
        folderInfoMap = new ConcurrentHashMap<>();
        videosByFolder = new ConcurrentHashMap<>();
        String[] projection = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.ALBUM};
        List<VideoItem> videos = new ArrayList<>();
        try {
            // Rows are sorted by file path in descending order, so allVideos and each folder's
            // list come out in reverse path order.
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Files.FileColumns.DATA + " DESC");
            // A null cursor, or one with no rows, returns an empty list and leaves both maps
            // empty, which setupTabs shows as no music found.
            if (cursor == null) {
                return videos;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return videos;
            }

            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                // The duration is read as an int and widened to long.
                long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
                cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                // Keeps only paths that have one of these extensions and still exist on disk.
                // endsWith is case-sensitive, so a name ending in ".MP4" is left out.
                if ((path.endsWith(".mp4") && (new File(path).exists())) ||
                        (path.endsWith(".3gp") && (new File(path).exists())) ||
                        (path.endsWith(".ogg") && (new File(path).exists())) ||
                        (path.endsWith(".wmv") && (new File(path).exists())) ||
                        (path.endsWith(".webm") && (new File(path).exists())) ||
                        (path.endsWith(".flv") && (new File(path).exists())) ||
                        (path.endsWith(".mkv") && (new File(path).exists())) ||
                        (path.endsWith(".avi") && (new File(path).exists())) ||
                        (path.endsWith(".mpeg") && (new File(path).exists())) ||
                        (path.endsWith(".vob") && (new File(path).exists()))) {
                    VideoItem videoItem = createVideoItem(id, title, artist, path, duration, path);
                    videos.add(videoItem);
                    File file = new File(path);
                    File parentFile = file.getParentFile();
                    // Example: for /sdcard/Movies/a.mp4 the parent is /sdcard/Movies, so every
                    // video directly in that directory gets the same id and lands in the same tab.
                    int folderId = VideoMp3Fragment.computeFolderId(parentFile.getAbsolutePath(), parentFile.getName());
                    // Either branch puts the folder only when it is not yet present, so each
                    // folder keeps the name and path of the first video seen in it.
                    if ((folderInfoMap != null) && (folderInfoMap.size() == 0)) {
                        folderInfoMap.put(folderId, new FolderInfo(parentFile.getName(), parentFile.getAbsolutePath()));
                    } else {
                        if (folderInfoMap.get(folderId) == null) {
                            folderInfoMap.put(folderId, new FolderInfo(parentFile.getName(), parentFile.getAbsolutePath()));
                        }
                    }
                    // Gets or creates the folder's list, so folderVideos is never null after this block.
                    List<VideoItem> folderVideos = null;
                    if (videosByFolder.size() == 0) {
                        videosByFolder.put(folderId, new ArrayList<>());
                        folderVideos = videosByFolder.get(folderId);
                    } else {
                        if (videosByFolder.get(folderId) == null) {
                            videosByFolder.put(folderId, new ArrayList<>());
                            folderVideos = videosByFolder.get(folderId);
                        } else {
                            folderVideos = videosByFolder.get(folderId);
                        }
                    }
                    folderVideos.add(videoItem);
                }
            }
            Log.e("getAllAudio", "close");
            cursor.close();
            return videos;
        } catch (Exception e) {
            e.printStackTrace();
            return videos;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class LoadVideosTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            allVideos = queryVideos();
            // Each matching row adds its folder id to both maps, so these keys equal those of
            // folderInfoMap.
            folderIds = new ArrayList<>(videosByFolder.keySet());
            Log.i("TotalVideoSize", allVideos.size() + ":::");
            if (folderInfoMap != null) {
                // Positions follow the map's key iteration order, which is not sorted by folder
                // name, so tab order comes from the hash layout.
                folderIdArray = folderInfoMap.keySet().toArray(new Integer[folderInfoMap.size()]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Back on the main thread, where setupTabs may touch views.
            setupTabs();
        }
    }

    class FolderPagerAdapter extends FragmentPagerAdapter {
        Context context;

        FolderPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public int getCount() {
            // Equals the length of folderIdArray, because both come from folderInfoMap after the
            // same query.
            return folderInfoMap.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when the child manager holds no fragment for
            // the position yet. Pages the system recreates skip this method and its constructor
            // argument.
            VideoFolderFragment fragFolder = new VideoFolderFragment(VideoMp3Fragment.this);
            Bundle bdl = new Bundle();
            // The page reads these two keys in its onCreate.
            bdl.putInt("dirid", folderIdArray[position]);
            bdl.putInt("TabIndex", position);
            fragFolder.setArguments(bdl);
            return fragFolder;
        }

        public View createTabView(int position) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.wallpaper_category_items, null);
            TextView title = view.findViewById(R.id.tvThemeName);
            // Looks the name up through the same position-to-id table as getItem, so each label
            // and its page refer to the same folder.
            title.setText(folderInfoMap.get(folderIdArray[position]).getName());
            return view;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return folderInfoMap.get(folderIdArray[position]).getName();
        }
    }

    /**
     * Holds a folder's name and absolute path; getName supplies the tab labels.
     */
    class FolderInfo {
        String name, path;

        public FolderInfo(String name, String path) {
            this.name = name;
            this.path = path;
        }

        public String getName() {
            return name;
        }
    }
}
