/*
 * Lists MP3 files from the MediaStore grouped into one tab per parent folder, plays a chosen song
 * through one shared AudioPlayer, and cuts a time range into the app's cutter folder with ffmpeg.
 * onCreateView calls loadAudio, whose LoadAudioTask runs scanAudioFiles to fill folderInfoMap and
 * audioByFolder; showFolderTabs then builds FolderPagerAdapter pages keyed by folder id. The
 * player is created in onStart, so playAudio, togglePlayback and the other playback methods need
 * onStart to have run first. The public runFfmpegCut either stream-copies an MP3 or re-encodes
 * other input through FfmpegCommandTask, and both routes end in CutResultTask, which shows the
 * result. The static selection fields and the shared ffmpegArgs and outputPath tie the page rows,
 * the tasks and this fragment together.
 */
package com.example.mp3cutter.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.arthenica.mobileffmpeg.ExecuteCallback;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.example.coman.CustomViewPager;
import com.example.coman.LazyBaseFragment;
import com.example.coman.MyApplication;
import com.example.coman.StoragePaths;
import com.example.mp3cutter.adapter.AudioFolderAdapter;
import com.example.mp3cutter.model.AudioInfo;
import com.example.mp3cutter.player.AudioPlayer;
import com.example.ringtone.view.PlayRingtoneBottomDialog;
import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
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
import java.util.concurrent.TimeUnit;

public class Mp3CutterFragment extends LazyBaseFragment {

    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    private RelativeLayout loadingLayout;
    private TextView noMusicText;
    private SimpleDateFormat timeFormat;
    public AudioPlayer player;
    /**
     * Built when the fragment is created, so it posts to the looper of that thread; preparePlayer
     * relies on it to run player setup there.
     */
    private Handler handler = new Handler();

    /**
     * Folder id (from hashFolderPath) to display name and path; the pager reads page count and
     * titles from it.
     */
    private Map<Integer, FolderInfo> folderInfoMap;
    /**
     * Keys of folderInfoMap in that map's iteration order; the pager maps a page position to a
     * folder id through this array.
     */
    private Integer[] folderIdArray = null;
    /**
     * Keys of audioByFolder; playAudio turns a folder id into a tab index with indexOf on this
     * list, while pages are built from folderIdArray, and both come from maps holding the same
     * keys.
     */
    private List<Integer> folderIds;
    public List<AudioInfo> audioList;
    public Map<Integer, List<AudioInfo>> audioByFolder;

    private View rootView;
    /**
     * Last ffmpeg argument list and output file, shared by the cut methods and the tasks; each new
     * cut overwrites them, so a task still pending then scans and shows the newer file.
     */
    String[] ffmpegArgs;
    String outputPath;
    /**
     * Public and static, so these selection values outlive one instance; onCreateView sets the
     * song id to 0 and both indexes to -1, and onResume clears the indexes again.
     */
    public static int selectedSongId = -1;
    public static int selectedTabIndex = -1;
    public static int selectedItemPosition = -1;
    public static boolean wasPaused;
    public long savedPosition;
    TextView progressMessage;
    Dialog progressDialog;
    /**
     * Volatile because the progress thread reads it in its loop while the UI thread sets it to
     * false in onDestroy.
     */
    public volatile boolean progressRunning = true;
    /**
     * Volatile so the running loop sees a replacement thread at once and stops.
     */
    volatile Thread progressThread;
    /**
     * Keeps onStart from building a second AudioPlayer when the fragment starts again.
     */
    private boolean playerNeedsInit = true;

    // Folder key: hash code of the MD5 hex string of "<path>/<name>"
    public static int hashFolderPath(String parentPath, String folderName) {
        String combined = parentPath + File.separator + folderName;
        byte[] hashBytes;
        try {
            hashBytes = MessageDigest.getInstance("MD5").digest(combined.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException("NoSuchAlgorithmException", ex);
        }
        StringBuilder hexBuilder = new StringBuilder(hashBytes.length * 2);
        for (byte b : hashBytes) {
            // Masking turns a negative byte such as -1 into 255, which prints as "ff" rather than
            // a sign-extended value.
            int unsignedByte = b & 0xFF;
            // A zero is padded in front of values below 16, so 0x0A prints as "0a" and every byte
            // takes exactly two characters.
            if (unsignedByte < 0x10) {
                hexBuilder.append("0");
            }
            hexBuilder.append(Integer.toHexString(unsignedByte));
        }
        return hexBuilder.toString().hashCode();
    }

    /**
     * Each item starts unselected; the row adapters change the flag later.
     */
    private AudioInfo createAudioItem(int songId, String title, String artist, String filePath, long duration, String albumArt) {
        AudioInfo audioInfo = new AudioInfo();
        audioInfo.setId(songId);
        audioInfo.setTitle(title);
        audioInfo.setArtist(artist);
        audioInfo.setFilePath(filePath);
        audioInfo.setDuration(duration);
        audioInfo.setAlbumArt(albumArt);
        audioInfo.setSelected(false);
        return audioInfo;
    }

    private void setupTabs() {
    }

    private void setupHeader() {
    }

    private void findViews() {
        tabLayout = rootView.findViewById(R.id.tab_layout);
        viewPager = rootView.findViewById(R.id.viewpager);
        loadingLayout = rootView.findViewById(R.id.rl_load_sound_activity);
        noMusicText = rootView.findViewById(R.id.tv_no_music_found);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mp3_cutter, container, false);
            selectedSongId = 0;
            selectedItemPosition = -1;
            selectedTabIndex = -1;
            // Formats millisecond positions as minutes and seconds; UTC keeps the local offset
            // out, so 65000 gives "01:05", while hours are dropped, so 3665000 also gives "01:05".
            timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
            timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
            findViews();
            setupHeader();
            setupTabs();
            queryAudioFiles();
            loadAudio();
        return rootView;
    }

    public String formatTime(long milliseconds) {
        // Example: 3723500 ms is 1 hour, 62 minus 60 = 2 minutes and 3723 minus 3720 = 3 seconds,
        // giving "01:02:03"; leftover milliseconds are dropped.
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliseconds), TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)), TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    public void startProgressUpdates(final AudioFolderAdapter.AudioItemViewHolder holder) {
        progressRunning = true;
        // Background loop that runs while progressRunning is true and it is the latest
        // progressThread. Setting the flag to false, or a later call for another row, ends it
        // within one sleep period. The time text is posted to the UI thread.
        progressThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (progressRunning && progressThread == Thread.currentThread()) {
                    holder.playProgressView.setPlayProgress(player.getCurrentPosition());
                    Log.e("StartTime", timeFormat.format(holder.startTime));
                    // Once playback passes the row's end time it jumps back to the start time, so
                    // the chosen range repeats for as long as the loop runs.
                    if (player.getCurrentPosition() >= holder.endTime) {
                        Log.i("TAG", "start : " + holder.startTime);
                        player.seekTo(holder.startTime);
                    }
                    // Views may only be changed on the UI thread, so the time label is posted
                    // there; getActivity is read again on each pass.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        @SuppressLint("SetTextI18n")
                        public void run() {
                            holder.currentTimeText.setText(timeFormat.format(player.getCurrentPosition()) + " - ");
                        }
                    });
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        });
        progressThread.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TagTest", "OnActivityResultHomeAct");
        Log.d("TagTest", "OnActivityResultHomeAct resultCode=>" + resultCode + "  requestCode=>" + requestCode);
        // Only on Android 6.0 and up, where writing system settings needs the user's grant; the
        // pending ringtone is applied only if Settings.System.canWrite now reports that grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == 111) {
                if (Settings.System.canWrite(getActivity())) {
                    MyApplication.setRingtone(MyApplication.pendingRingtone, getActivity());
                }
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void playAudio(AudioInfo audioItem, int itemPosition) {
        // The tab index comes from the song's parent-folder key; indexOf gives -1 when folderIds
        // lacks that key.
        int hashValue = hashParentFolder(audioItem.getPath());
        selectedTabIndex = folderIds.indexOf(hashValue);
        selectedItemPosition = itemPosition;
        selectedSongId = audioItem.getId();
        // The selection fields are set first so the visible rows rebind against the new song when
        // the adapter is notified.
        AudioFolderAdapter folderAdapter = getFolderAdapter(selectedTabIndex);
        folderAdapter.notifyDataSetChanged();
        // Reset to zero so the restorePlayback call inside preparePlayer starts the new song from
        // its beginning.
        savedPosition = 0;
        preparePlayer(audioItem);
        player.play();
    }

    /**
     * Produces the same key scanAudioFiles gives the file's folder, so a song can be matched to
     * its tab.
     */
    private int hashParentFolder(String filePath) {
        File file = new File(filePath);
        File parentFolder = file.getParentFile();
        return hashFolderPath(parentFolder.getAbsolutePath(), parentFolder.getName());
    }

    private AudioFolderAdapter getFolderAdapter(int tabIndex) {
        // Matches the tag FragmentPagerAdapter gives its pages, with the position as item id; null
        // comes back when that page has not been created, for example a tab beyond the offscreen
        // limit.
        String fragmentTag = "android:switcher:" + R.id.viewpager + ":" + tabIndex;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null) {
            Log.d("AASS", "page != null Page YES Found");
            return ((AudioFolderFragment) fragment).adapter;
        }
        Log.d("AASS", "page == null Page Not Found");
        return null;
    }

    private void preparePlayer(final AudioInfo audioItem) {
        // Data source, prepare and resume run later on the handler's thread, after the current
        // task there ends, rather than inside the caller.
        handler.post(new Runnable() {
            @Override
            public void run() {
                player.setDataSource(audioItem.getPath());
                player.prepare();
                restorePlayback();
            }
        });
    }

    private void runFfmpegCut(String inputPath, long startTime, long endTime) {
        // Re-encodes to MP3 at 320000 bit/s and drops video streams; example: start 5000 and end
        // 65000 give "-ss 00:00:05 -t 00:01:00". It writes to outputPath, so the public overload
        // must set that first.
        ffmpegArgs = new String[]{"-y", "-i", inputPath, "-ss", formatTime(startTime), "-t", formatTime(endTime - startTime), "-f", "mp3", "-ab", "320000", "-vn", outputPath};
        FfmpegCommandTask ffmpegTask = new FfmpegCommandTask(ffmpegArgs, outputPath);
        ffmpegTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void runFfmpegCut(String inputPath, String outputName, long startTime, long endTime) {
        // Takes the text from the last dot on; a path with no dot makes lastIndexOf return -1 and
        // substring throw.
        String fileExtension = inputPath.substring(inputPath.lastIndexOf("."));
        // Every cut is named by the current time in milliseconds with an .mp3 extension, whatever
        // the input format.
        outputPath = Environment.getExternalStorageDirectory() + File.separator + MyApplication.appFolderName + File.separator + StoragePaths.mp3CutterFolder + File.separator + System.currentTimeMillis() + ".mp3";
        File appFolder = new File(Environment.getExternalStorageDirectory() + File.separator + MyApplication.appFolderName + File.separator + StoragePaths.mp3CutterFolder);
        if (!appFolder.exists()) {
            appFolder.mkdirs();
        }
        // The extension check ignores case; MP3 input is copied without re-encoding, and anything
        // else goes to the re-encoding overload.
        if (fileExtension.equalsIgnoreCase(".mp3")) {
            String[] userArgs;
            userArgs = new String[]{"-i", inputPath, "-ss", formatTime(startTime), "-t", formatTime(endTime - startTime), "-acodec", "copy", "-y", outputPath};
            ffmpegArgs = userArgs;
            FFmpeg.executeAsync(userArgs, new ExecuteCallback() {
                @Override
                public void apply(long executionId, int returnCode) {
                    // Only return code 0 dismisses the dialog; the file-size check below runs
                    // whatever the code, and a missing file reads as length 0.
                    if (returnCode == 0) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } else if (returnCode == 255) {
                        Log.i("FFMPEG", "Async command execution cancelled by user.");
                    } else {
                        Log.i("FFMPEG", String.format("Async command execution failed with returnCode=%d.", returnCode));
                    }
                    File file = new File(outputPath);
                    long fileSize = file.length();
                    if (fileSize > 0) {
                        // Registers the new file with the media store so it appears in MediaStore
                        // queries, including the cutter-folder count.
                        MediaScannerConnection.scanFile(getActivity(), new String[]{outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String scannedPath, Uri uri) {
                                Log.e("ExternalStorage", "Scanned " + scannedPath + ":");
                                Log.e("ExternalStorage", "-> uri=" + uri);
                            }
                        });
                        // The result is shown once ffmpeg has written it. Runs on the thread pool so
                        // it does not queue behind AsyncTasks on the default serial executor.
                        new CutResultTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        Toast.makeText(getActivity(), "File not supported!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            runFfmpegCut(inputPath, startTime, endTime);
        }
    }

    /**
     * Counts MediaStore audio rows whose path contains the cutter folder, matched by LIKE with
     * wildcards on both sides; the count is only logged and the cursor is closed when it is empty.
     */
    private void queryAudioFiles() {
        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.ALBUM_ID};
        try {
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.DATA + " like '%" + MyApplication.appFolder.getAbsolutePath() + File.separator + StoragePaths.mp3CutterFolder + "%'", null, null);
            if (cursor != null) {
                Log.e("cursor", cursor.getCount() + "");
                if (cursor.getCount() == 0) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Pauses and saves the position when playing, otherwise resumes from the saved position.
     */
    public void togglePlayback() {
        if (player.isPlaying()) {
            savePosition();
        } else {
            restorePlayback();
        }
    }

    public void savePosition() {
        // Pausing comes first so the saved position is the one playback stopped at.
        player.pause();
        savedPosition = player.getCurrentPosition();
    }

    public void restorePlayback() {
        // Playback starts and then jumps to savedPosition, which playAudio sets to 0 for a new
        // song.
        player.play();
        player.seekTo(savedPosition);
    }

    public void resetPlayingItem() {
        if (selectedTabIndex != -1) {
            String fragmentTag = "android:switcher:" + R.id.viewpager + ":" + selectedTabIndex;
            Fragment fragment = getChildFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment != null) {
                AudioFolderFragment folderFragment = (AudioFolderFragment) fragment;
                if (folderFragment.recyclerView.getLayoutManager() != null) {
                    if (selectedItemPosition != -1) {
                        if (folderFragment.recyclerView != null) {
                            // Child index is the adapter position minus the first visible one;
                            // selected 7 with 5 first visible gives child 2, and a row scrolled
                            // off screen gives an out-of-range index, so getChildAt returns null
                            // and nothing changes.
                            View itemView = folderFragment.recyclerView.getChildAt(selectedItemPosition - ((LinearLayoutManager) folderFragment.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                            if (itemView != null) {
                                // Puts the row back to its idle look: play icon, default
                                // thumbnail, cutter panel and indicator hidden, white background,
                                // and a "Cut" button that is not selected.
                                itemView.findViewById(R.id.image_content).setSelected(false);
                                ((ImageView) itemView.findViewById(R.id.ivPopularPlayPause)).setImageResource(R.drawable.icon_player_play);
                                ((ImageView) itemView.findViewById(R.id.image_content)).setImageResource(R.drawable.icon_ringtone_thumb);
                                itemView.findViewById(R.id.rl_cuttor_main).setVisibility(View.GONE);
                                itemView.findViewById(R.id.tvUseMusic).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.btn_gradiant_use_normal));
                                itemView.findViewById(R.id.tvUseMusic).setSelected(false);
                                itemView.findViewById(R.id.indicator).setVisibility(View.GONE);
                                itemView.findViewById(R.id.image_layout).setBackgroundColor(getResources().getColor(R.color.white));
                                ((TextView) itemView.findViewById(R.id.tvUseMusic)).setText("Cut");
                            }
                        }

                    }
                }
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The old row is reset before the indexes are cleared, since resetPlayingItem needs them
        // to find it; selectedSongId is left as it was.
        resetPlayingItem();
        selectedItemPosition = -1;
        selectedTabIndex = -1;
        queryAudioFiles();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the progress loop within one sleep period before the player is released.
        progressRunning = false;
        wasPaused = false;
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showFolderTabs() {
        viewPager.setPagingEnabled(true);
        // A null or empty folder map shows the no-music text and builds no pages.
        if (folderInfoMap != null && folderInfoMap.size() > 0) {
            noMusicText.setVisibility(View.GONE);
            FolderPagerAdapter pagerAdapter = new FolderPagerAdapter(getChildFragmentManager(), getActivity());
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(pagerAdapter);
            // Setting up with the pager rebuilds the tabs from the adapter titles, so the custom
            // tab views must be set after this call.
            tabLayout.setupWithViewPager(viewPager);
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setCustomView(pagerAdapter.createTabView(i));
            }
            // Assumes at least one tab, which the size check above ensures.
            tabLayout.getTabAt(0).select();
        } else {
            noMusicText.setVisibility(View.VISIBLE);
        }
        Log.e("GetIndex", "offLoading");
        // The loading view is hidden on both branches.
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Display name and absolute path of one folder that holds at least one scanned MP3.
     */
    class FolderInfo {
        String folderName;
        String folderPath;

        public FolderInfo(String folderName, String folderPath) {
            this.folderName = folderName;
            this.folderPath = folderPath;
        }

        public String getFolderName() {
            return folderName;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class CutResultTask extends AsyncTask<Void, String, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return executeCommand(params);
        }

        @Override
        protected void onPreExecute() {
            Log.d("FROMSDDDD", "PRE");
            super.onPreExecute();
            try {
                // Built with cancelling turned off, so only code can dismiss it; an exception
                // here, such as one from a detached fragment, is printed and no dialog appears.
                progressDialog = new Dialog(getActivity(), R.style.DialogTheme_dark);
                progressDialog.setContentView(R.layout.auto_crop_dialog);
                progressDialog.setCancelable(false);
                progressMessage = progressDialog.findViewById(R.id.tv_progress_msg);
                progressMessage.setText(Mp3CutterFragment.this.getString(R.string.please_wait_msg));
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        protected Void executeCommand(Void... voids) {
            Log.d("FROMSDDDD", "back");
            try {
                // Passes the argument list to Runtime.exec and logs each line of the process's
                // error stream; an IOException is logged, null is returned, and onPostExecute runs
                // next.
                Process process = Runtime.getRuntime().exec(ffmpegArgs);
                while (true) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    while (true) {
                        String line = bufferedReader.readLine();
                        if (line == null){
                            break;
                        }
                        Log.i("FROMSDDDD", "line : " + line);
                    }
                }
            } catch (IOException ex) {
                Log.d("FROMSDDDD", "IOException : " + ex.toString());
                ex.printStackTrace();
            } finally {
                Log.d("FROMSDDDD", "finally");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                MediaScannerConnection.scanFile(getActivity(), new String[]{outputPath}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String scannedPath, Uri uri) {
                        Log.e("ExternalStorage", "Scanned " + scannedPath + ":");
                        Log.e("ExternalStorage", "-> uri=" + uri);
                    }
                });
                Log.d("TagPath", "Crop Song ->" + outputPath);
                // A missing file always has length 0, so this branch runs exactly when outputPath
                // does not exist; it toggles playback and shows a toast.
                if (!new File(outputPath).exists() && new File(outputPath).length() <= 0) {
                    togglePlayback();
                    Toast.makeText(getActivity(), "File Not Supported", Toast.LENGTH_SHORT).show();
                } else {
                    // On success the bottom dialog plays the cut file and this fragment's player
                    // is paused with its position saved.
                    PlayRingtoneBottomDialog.newInstance(outputPath, "").show(getActivity().getSupportFragmentManager(), PlayRingtoneBottomDialog.TAG);
                    savePosition();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs a re-encoding cut synchronously on a pool thread through mobile-ffmpeg, then hands off
     * to CutResultTask to show the result.
     */
    public class FfmpegCommandTask extends AsyncTask<Void, String, Void> {
        String[] commandArgs;
        String outputFile;

        FfmpegCommandTask(String[] args, String output) {
            commandArgs = args;
            outputFile = output;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return executeCommand(params);
        }

        @Override
        protected void onPreExecute() {
            Log.d("FROMSDDDD", "PRE");
            super.onPreExecute();
        }

        protected Void executeCommand(Void... voids) {
            Log.d("FROMSDDDD", "back");
            // The arguments are ffmpeg's own, with no program name, so they go to mobile-ffmpeg.
            int returnCode = FFmpeg.execute(commandArgs);
            Log.d("FROMSDDDD", "returnCode : " + returnCode);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // As for an mp3 cut, the result is shown once ffmpeg has finished.
            new CutResultTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    class LoadAudioTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread; scanAudioFiles rebuilds both maps before the key lists are
            // taken from them.
            audioList = scanAudioFiles();
            // On an empty MediaStore result scanAudioFiles returns null, but audioByFolder was
            // still created, so this yields an empty list.
            folderIds = new ArrayList<>(audioByFolder.keySet());
            if (folderInfoMap != null) {
                folderIdArray = folderInfoMap.keySet().toArray(new Integer[folderInfoMap.size()]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The screen may have been closed or turned while the scan ran.
            if (isAdded()) {
                showFolderTabs();
            }
        }
    }

    class FolderPagerAdapter extends FragmentPagerAdapter {
        Context context;

        FolderPagerAdapter(FragmentManager fragmentManager, Context context) {
            super(fragmentManager);
            this.context = context;
        }

        @Override
        public Fragment getItem(int i) {
            // Each page gets this fragment and its folder id under "dirid" and its position under
            // "TabIndex"; the array order fixes which folder each position shows.
            AudioFolderFragment folderFragment = new AudioFolderFragment(Mp3CutterFragment.this);
            Bundle args = new Bundle();
            args.putInt("dirid", folderIdArray[i]);
            args.putInt("TabIndex", i);
            folderFragment.setArguments(args);
            return folderFragment;
        }

        @Override
        public int getCount() {
            // The page count equals the number of folders found.
            return folderInfoMap.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return folderInfoMap.get(folderIdArray[i]).getFolderName();
        }

        public View createTabView(int position) {
            // Inflated without a parent because TabLayout attaches it as the tab's custom view.
            View customView = LayoutInflater.from(getActivity()).inflate(R.layout.wallpaper_category_items, null);
            ((TextView) customView.findViewById(R.id.tvThemeName)).setText(folderInfoMap.get(folderIdArray[position]).getFolderName());
            return customView;
        }
    }

    public void loadAudio() {
        loadingLayout.setVisibility(View.VISIBLE);
        // execute() uses the default serial executor, so this queues behind any other AsyncTask
        // run the same way; the loading view stays up until showFolderTabs hides it.
        new LoadAudioTask().execute();
    }

    public List<AudioInfo> scanAudioFiles() {
        // Fresh concurrent maps on every scan, so folders from an earlier scan do not remain.
        folderInfoMap = new ConcurrentHashMap<>();
        audioByFolder = new ConcurrentHashMap<>();
        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.ALBUM_ID};
        List<AudioInfo> resultList = new ArrayList<>();
        try {
            // Queries all external audio sorted by title key, so each folder list keeps that
            // order.
            Cursor cursor = getActivity().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, "title_key");
            // A null cursor returns an empty list, while a cursor with no rows returns null; the
            // maps stay empty either way.
            if (cursor == null) {
                return resultList;
            }
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                // DURATION is read as an int and widened to long.
                long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                int isMusic = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));
                long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                String albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
                // Rows with IS_MUSIC equal to 0 are skipped; empty or "<unknown>" titles and
                // artists are shown as "unknown".
                if (isMusic != 0) {
                    if (title.equals("<unknown>") || title.equals("")) {
                        title = "unknown";
                    }
                    if ("<unknown>".equals(artist) || "".equals(artist)) {
                        artist = "unknown";
                    }
                    // Only paths ending in lower-case ".mp3" are kept, so ".MP3" files are left
                    // out.
                    if (filePath.endsWith(".mp3")) {
                        AudioInfo audioInfo = createAudioItem(id, title, artist, filePath, duration, albumArtUri);
                        resultList.add(audioInfo);
                        File file = new File(filePath);
                        File parentFolder = file.getParentFile();
                        int folderId = hashFolderPath(parentFolder.getAbsolutePath(), parentFolder.getName());
                        // Both branches add the folder only when its key is missing, so each
                        // folder is stored once under its hash key.
                        if (folderInfoMap != null && folderInfoMap.size() == 0) {
                            folderInfoMap.put(folderId, new FolderInfo(parentFolder.getName(), parentFolder.getAbsolutePath()));
                        } else if (folderInfoMap.get(folderId) == null) {
                            folderInfoMap.put(folderId, new FolderInfo(parentFolder.getName(), parentFolder.getAbsolutePath()));
                        }
                        List<AudioInfo> folderAudioList;
                        // Creates the folder's list on its first song, then appends; songs from
                        // the same folder share one list.
                        if (audioByFolder.size() == 0) {
                            audioByFolder.put(folderId, new ArrayList<AudioInfo>());
                            folderAudioList = audioByFolder.get(folderId);
                        } else if (audioByFolder.get(folderId) == null) {
                            audioByFolder.put(folderId, new ArrayList<AudioInfo>());
                            folderAudioList = audioByFolder.get(folderId);
                        } else {
                            folderAudioList = audioByFolder.get(folderId);
                        }
                        folderAudioList.add(audioInfo);
                    }
                }
            }
            Log.e("getAllAudio", "close");
            cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultList;
    }

    public boolean isPlaying() {
        // The answer comes from the first isPlaying call; the second call's result is discarded.
        if (player.isPlaying()) {
            return true;
        }
        player.isPlaying();
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player is created here rather than in onCreateView, so it exists only once the
        // fragment has started.
        if (playerNeedsInit) {
            player = new AudioPlayer(getActivity());
            playerNeedsInit = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pauses and saves the position when the screen stops, so a later restorePlayback resumes
        // from there.
        if (player.isPlaying()) {
            savePosition();
        }
    }

}
