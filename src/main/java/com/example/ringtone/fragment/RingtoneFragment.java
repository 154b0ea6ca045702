/*
 * Shows one sound category in a RecyclerView, filled from that category's JSON file cached on
 * disk, with paging and per-sound downloads. The lazy load reads and parses the cached file;
 * setupAdapter then checks each sound against the ringtone directory and attaches an adapter and a
 * scroll listener. Scrolling to the last row while more sounds are expected calls loadMore, whose
 * response is appended to both the category file and the "searchlist" file and re-read into
 * sounds. downloadRingtone saves a sound as its name plus ".mp3" and updates the matching sounds'
 * flags through the mark methods, so the adapter redraws. isLoading, allLoaded and loadFailed are
 * shared between the scroll listener and the network callbacks.
 */
package com.example.ringtone.fragment;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.example.coman.StoragePaths;
import com.example.ringtone.activity.RingtoneMainActivity;
import com.example.ringtone.adapter.RingtoneAdapter;
import com.example.ringtone.model.Category;
import com.example.ringtone.model.Sound;
import com.example.games.retrofit.APIClient;
import com.example.ringtone.storage.FileStorage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RingtoneFragment extends LazyBaseFragment {
    private String categoryName;
    private int categoryId;
    private int totalCount;
    public static int currentPage = -1;
    public RingtoneMainActivity activity;
    public Context context;
    public RecyclerView recyclerView;
    public ArrayList<Sound> sounds = new ArrayList<>();
    /**
     * Starts true, so no page is requested until loadOfflineData compares the parsed count with
     * totalCount.
     */
    public boolean allLoaded = true;
    RelativeLayout loadingLayout;
    public int pageIdx = -1;
    RingtoneAdapter adapter;
    int loadedCount = 0;
    LinearLayoutManager layoutManager;
    /**
     * Set by loadMore and cleared by the response handlers; while it is set, the scroll listener
     * sends no second request.
     */
    private boolean isLoading = false;
    /**
     * Set by onFailure and cleared by a successful response. It is public, so other classes can
     * read whether the last page request failed.
     */
    public boolean loadFailed = false;

    /**
     * readArguments reads both values back when the view is created.
     */
    public static RingtoneFragment newInstance(Category category, int pos) {
        Bundle args = new Bundle();
        args.putInt("page_idx", pos);
        args.putParcelable("catModel", category);
        RingtoneFragment fragment = new RingtoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The category id and total count arrive as strings and go through Integer.parseInt, so a
     * non-numeric value throws NumberFormatException. A null bundle leaves every field at its
     * default.
     */
    private void readArguments(Bundle args) {
        if (args != null) {
            Category category = args.getParcelable("catModel");
            categoryName = category.getCategoryName();
            pageIdx = args.getInt("page_idx");
            categoryId = Integer.parseInt(category.getCategoryId());
            totalCount = Integer.parseInt(category.getTotalCount());

            Log.d("TagBundle", "CategoryName=>" + categoryName);
            Log.d("TagBundle", "CategoryId=>" + categoryId);
            Log.d("TagBundle", "CategoryThemeCount=>" + totalCount);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blank, container, false);
        // Read here because onCreateView runs before onViewCreated, which can trigger the lazy
        // load that needs categoryName and totalCount.
        readArguments(getArguments());

        loadingLayout = view.findViewById(R.id.rl_loading_pager);
        recyclerView = view.findViewById(R.id.rv_recycler_view);
        recyclerView.setHasFixedSize(true);
        return view;
    }

    @Override
    protected void onLazyLoad() {
        loadSounds();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a RingtoneMainActivity, or this cast throws ClassCastException.
        activity = (RingtoneMainActivity) getActivity();
        context = getActivity();
    }

    /**
     * An empty list is filled from disk. A list that already holds sounds only gets a new adapter,
     * and the loading layout is hidden.
     */
    public void loadSounds() {
        if (sounds != null && sounds.size() == 0) {
            loadOfflineData();
        } else {
            setupAdapter();
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public void loadOfflineData() {
        Log.d("WWW", "manageOfflineCatData() called");
        String jsonString = FileStorage.readCategoryJson(categoryName);
        // A missing or unreadable category file gives null here, so nothing changes and the
        // loading layout stays visible.
        if (jsonString != null) {
            if (sounds == null) {
                sounds = new ArrayList<>();
            }
            sounds.clear();
            // An unreadable category file gives null, and the page then shows no sounds.
            ArrayList<Sound> parsed = FileStorage.parseSounds(jsonString);
            if (parsed != null) {
                sounds.addAll(parsed);
            }
            // A totalCount of -1 means no known total and counts as complete. 40 parsed of 60
            // total leaves allLoaded false, so scrolling to the end fetches more.
            allLoaded = totalCount == -1 || sounds.size() == totalCount;
            loadingLayout.setVisibility(View.GONE);
            setupAdapter();
        }
    }

    public void setupAdapter() {
        // Runs first, so each sound's downloaded flag and localPath match the files on disk before
        // the adapter binds.
        updateLocalStatus();
        // The sounds are copied into a fresh list and the old list is cleared, so any other holder
        // of the old list sees it empty.
        ArrayList<Sound> catDataTEMP = new ArrayList<>();
        for (int i = 0; i < sounds.size(); i++) {
            catDataTEMP.add(sounds.get(i));
        }
        Log.d("SongNativeAd", "before clear MusicData Size : " + sounds.size());
        sounds.clear();
        Log.d("SongNativeAd", "after clear MusicData Size : " + sounds.size());
        sounds = catDataTEMP;
        Log.d("SongNativeAd", "after add MusicData Size : " + sounds.size());
        // The adapter is given the fragment itself, not the list.
        adapter = new RingtoneAdapter(context, RingtoneFragment.this);
        adapter.setCategory(categoryName, pageIdx);
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Each call to setupAdapter adds one more listener to the same RecyclerView; earlier
        // listeners stay attached.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A categoryId of -1 turns paging off. Example: totalCount 60 with 40 sounds
                // passes this test, and loadMore starts when the last visible position is 39.
                if (!isLoading && !allLoaded && categoryId != -1 && totalCount != sounds.size() && layoutManager != null) {
                    // Fires when findLastVisibleItemPosition() reaches the index of the last sound.
                    if (layoutManager.findLastVisibleItemPosition() == sounds.size() - 1) {
                        loadMore();
                    }
                }
            }
        });
    }

    /**
     * Updates every non-hidden sound whose name equals file, not just the first, and redraws the
     * whole list for each match.
     */
    private void updateProgress(String file, long progress) {
        for (int i = 0; i < sounds.size(); i++) {
            if (!sounds.get(i).isHidden() && sounds.get(i).name.equals(file)) {
                sounds.get(i).downloaded = false;
                sounds.get(i).downloading = true;
                sounds.get(i).progress = progress;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows a sound as in progress when the downloader starts or resumes it.
     */
    private void markDownloadStarted(String file) {
        for (int i = 0; i < sounds.size(); i++) {
            if (!sounds.get(i).isHidden() && sounds.get(i).name.equals(file)) {
                sounds.get(i).downloaded = false;
                sounds.get(i).downloading = true;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears downloading and sets downloaded for each matching sound.
     */
    private void markDownloadComplete(String file) {
        for (int i = 0; i < sounds.size(); i++) {
            if (!sounds.get(i).isHidden() && sounds.get(i).name.equals(file)) {
                sounds.get(i).downloaded = true;
                sounds.get(i).downloading = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears both flags so the sound shows as neither downloaded nor downloading.
     */
    private void markDownloadFailed(String file) {
        for (int i = 0; i < sounds.size(); i++) {
            if (!sounds.get(i).isHidden() && sounds.get(i).name.equals(file)) {
                sounds.get(i).downloaded = false;
                sounds.get(i).downloading = false;
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The trailing separator stops a sibling such as "ringtones2" from matching "ringtones".
     * Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * item is the source URL and file the name without extension. The download is saved as file
     * plus ".mp3" in the ringtone directory.
     */
    public void downloadRingtone(String item, final String file) {
        String dirPath = new StoragePaths().getRingtoneDirectory();
        // A name that resolves outside the ringtone directory, such as one containing "../", is
        // marked failed and nothing is downloaded.
        if (!isInsideDirectory(new File(dirPath), new File(dirPath, file + ".mp3"))) {
            markDownloadFailed(file);
            return;
        }
        PRDownloader.download(item, dirPath, file + ".mp3").build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                markDownloadStarted(file);
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {

            }
        }).setOnCancelListener(new OnCancelListener() {
        }).setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                // Integer percent: 512000 of 2048000 bytes gives 25. A totalBytes of 0 throws
                // ArithmeticException in this division.
                long currentPercent = progress.currentBytes * 100L / progress.totalBytes;
                updateProgress(file, currentPercent);
                Log.e("OnProgressListener", "currentBytes :-  " + progress.currentBytes + "  totalBytes :-  " + progress.totalBytes);
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                Log.e("OnProgressListener", "Complete");
                markDownloadComplete(file);
                // Builds the path the same way as the download target, then hands it to the media
                // scanner so the system media index picks up the new file.
                String filePath = new StoragePaths().getRingtoneDirectory() + File.separator + file + ".mp3";
                MediaScannerConnection.scanFile(context,
                        new String[]{filePath}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.e("ExternalStorage", "Scanned " + filePath + ":");
                                Log.e("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            }

            @Override
            public void onError(com.downloader.Error error) {
                Log.e("OnProgressListener", "Error");
                markDownloadFailed(file);
            }
        });
    }

    /**
     * Reads sound_path and data.sounds from the response, appends each new sound to the cached
     * category array and to the "searchlist" array, and saves both files. It then re-reads the
     * category file, so sounds matches what is on disk. Afterwards allLoaded is true, so the
     * scroll listener requests no further page.
     */
    private void onMoreSoundsLoaded(JSONObject jsonObject) {
        sounds.size();
        if (jsonObject != null) {
            try {
                String path = jsonObject.getString("sound_path");
                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("sounds");
                String oldCatJsonString = FileStorage.readCategoryJson(categoryName);
                String oldSearchListJsonString = FileStorage.readCategoryJson("searchlist");
                Log.e("loadMoreData", "" + jsonArray.length());
                JSONArray oldCatJsonArray = new JSONArray(oldCatJsonString);
                JSONArray oldSearchListJsonArray = new JSONArray(oldSearchListJsonString);
                Log.e("loadMoreData", "" + oldCatJsonArray.length());
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject sound = jsonArray.getJSONObject(i);
                    // Sound_full_url is relative in the response: sound_path "base/" and "a.mp3"
                    // give "base/a.mp3".
                    sound.put("Sound_full_url", path + sound.getString("Sound_full_url"));
                    oldCatJsonArray.put(sound);
                    oldSearchListJsonArray.put(sound);
                }
                Log.e("loadMoreData", "" + oldCatJsonArray.length());
                FileStorage.saveCategoryJson(oldCatJsonArray.toString(), categoryName);
                FileStorage.saveCategoryJson(oldSearchListJsonArray.toString(), "searchlist");
                String jsonString = FileStorage.readCategoryJson(categoryName);
                Log.e("loadMoreData", jsonString);
                if (jsonString != null) {
                    if (sounds != null) {
                        sounds.clear();
                    }
                    // The new list holds every sound in the file, the old ones and the appended
                    // ones.
                    sounds = new ArrayList<>();
                    ArrayList<Sound> parsed = FileStorage.parseSounds(jsonString);
                    if (parsed != null) {
                        sounds.addAll(parsed);
                    }
                    // Needed because every Sound from parseSounds starts with downloaded false.
                    updateLocalStatus();
                    adapter.notifyDataSetChanged();
                    allLoaded = true;
                    isLoading = false;
                    Log.e("afterAddData", "" + sounds.size());
                }
                Log.e("newJsonArray", oldCatJsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the fixed first argument "17" and the category id as a string. The callback runs after
     * this returns, which is why isLoading is set first.
     */
    public void loadMore() {
        isLoading = true;
        Log.e("RetrofitResponce", "loadMore");
        APIClient.ApiInterface mRetrofitAPIInterface = APIClient.createRetrofit().create(APIClient.ApiInterface.class);
        Log.e("CategoryId", " " + categoryId);
        Call<JsonObject> call = mRetrofitAPIInterface.loadMoreSounds("17", categoryId + "");
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        loadFailed = false;
                        Gson gson = new Gson();
                        // Serialises the Gson JsonObject body and parses it again as an org.json
                        // JSONObject for onMoreSoundsLoaded.
                        JSONObject jsonObject = new JSONObject(gson.toJson(response.body()));
                        onMoreSoundsLoaded(jsonObject);
                        Log.e("RetrofitResponce", jsonObject.toString());
                    } catch (JSONException e) {
                        isLoading = false;
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Resets isLoading and allLoaded so scrolling to the end retries, and sets
                // loadFailed. notifyItemChanged(sounds.size()) refreshes the position just past
                // the last sound.
                Toast.makeText(context, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                isLoading = false;
                allLoaded = false;
                loadFailed = true;
                adapter.notifyItemChanged(sounds.size());
            }
        });
    }

    /**
     * A sound counts as downloaded only when its .mp3 exists and its length equals sizeBytes
     * exactly, so a 300000-byte file against a sizeBytes of 512000 gives false. localPath is set
     * for every sound either way.
     */
    public void updateLocalStatus() {
        for (int i = 0; i < sounds.size(); i++) {
            String directory = new StoragePaths().getRingtoneDirectory();
            String currentPath = directory + File.separator + sounds.get(i).getName() + ".mp3";
            sounds.get(i).localPath = currentPath;
            File file = new File(currentPath);
            if (file.exists() && (file.length() == sounds.get(i).sizeBytes)) {
                sounds.get(i).downloaded = true;
            } else {
                sounds.get(i).downloaded = false;
            }
            if (sounds.get(i).downloaded) {
                sounds.get(i).localPath = currentPath;
            }
        }
    }
}
