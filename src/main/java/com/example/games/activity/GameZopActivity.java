/*
 * Shows a two-column grid of games whose list comes from a JSON cache file under the app data
 * directory in "HomeJson". loadGames chooses between the cache and the network using a stored
 * timestamp of the last successful fetch. A fetched body is written to the cache file, and
 * showCachedGames always reads the file back, so every displayed list goes through the cache.
 * Network failures fall back to the cache, and with no cache the retry layout is shown. onCreate
 * must call findViews before setupToolbar, because setupToolbar starts the first load and that
 * load uses the found views.
 */
package com.example.games.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.coman.MyApplication;
import com.example.games.adapter.GameAdapter;
import com.example.games.model.GameItem;
import com.example.games.retrofit.APIClient;
import com.example.ringtone.storage.SlideshowPrefs;
import com.example.videoplayer.activity.VideoListActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Game list screen. The server JSON is cached in a file and fetched again only when the last load
 * is older than MyApplication.sGamesRefreshMinutes minutes.
 */
public class GameZopActivity extends AppCompatActivity {
    /**
     * Static, so shared by all instances; each onCreate sets it to false.
     */
    public static boolean firstLoad;
    Toolbar toolbar;
    private LinearLayout retryLayout;
    private Button retryButton;
    private TextView errorText;
    private RelativeLayout loadingLayout;
    private RecyclerView gamesRecycler;
    /**
     * Reassigned by showCachedGames and setupGrid; the adapter receives whichever list it points
     * to when setupGrid runs.
     */
    public ArrayList<GameItem> games = new ArrayList<>();
    /**
     * Base file name; reads and writes append ".json" inside getCacheDirectory.
     */
    private String cacheFileName = "game_zop_folder";

    /**
     * Reads the whole file into a buffer sized by available() and decodes it with the platform
     * default charset. Any exception, including a missing file, yields null, which callers treat
     * as no cache.
     */
    public static String readCacheFile(String filePath) {
        try {
            File file = new File(getCacheDirectory() + "/" + filePath + ".json");
            FileInputStream fi = new FileInputStream(file);
            int size = fi.available();
            byte[] buffer = new byte[size];
            fi.read(buffer);
            fi.close();
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * FileWriter without append overwrites the previous cache; errors are only printed, so a
     * failed write leaves the old file.
     */
    private void writeCacheFile(String cacheContent, String filePath) {
        try {
            FileWriter fw = new FileWriter(getCacheDirectory() + "/" + filePath + ".json");
            fw.write(cacheContent);
            fw.flush();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a cache, a fetch happens only if includeOnline is set and the cache is old enough;
     * otherwise the cache is shown. Without a cache, a fetch happens if allowed, else the retry
     * layout appears.
     */
    private void loadGames(boolean includeOnline) {
        String offlineCat = readCacheFile(cacheFileName);
        Log.e("offlineCat", "offlineCat : " + offlineCat);
        if (offlineCat != null) {
            String curTimeStamp = String.valueOf(System.currentTimeMillis());
            Log.e("curTimeStamp", "" + curTimeStamp);
            // The default string is parsed like a stored value; a non-numeric stored value would
            // throw NumberFormatException here.
            String lastLoadTimestamp = SlideshowPrefs.getInstance(this).getString("pref_last_load_time_game", "1570007491990");
            Date currentDate = new Date(Long.parseLong(curTimeStamp));
            Date lastLoadDate = new Date(Long.parseLong(lastLoadTimestamp));
            long diffInMilli = currentDate.getTime() - lastLoadDate.getTime();
            // Refresh from the server only when the cache is older than the allowed interval
            if (TimeUnit.MILLISECONDS.toMinutes(diffInMilli) > MyApplication.sGamesRefreshMinutes && includeOnline) {
                // Example: with sGamesRefreshMinutes at 60 and a last load 90 minutes ago, 90 > 60
                // triggers a fetch; at exactly 60 minutes it does not, and toMinutes truncates, so
                // 59999 ms counts as 0.
                fetchGamesFromApi();
                return;
            }
            showCachedGames();
        } else if (includeOnline) {
            fetchGamesFromApi();
        } else {
            loadingLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects a top-level thumb_small_path, a data array whose first element holds a themes array,
     * and per theme a name, URL and small thumbnail name appended to that path. A missing key
     * throws JSONException, which is caught, returning the items parsed up to that point. The
     * result is never null.
     */
    private ArrayList<GameItem> parseGames(String data) {
        ArrayList<GameItem> arrayList = new ArrayList<>();
        if (data != null) {
            try {
                JSONObject jObject = new JSONObject(data);
                String thumbPath = jObject.getString("thumb_small_path");
                JSONObject dataObject = jObject.getJSONArray("data").getJSONObject(0);
                JSONArray themes = dataObject.getJSONArray("themes");
                for (int j = 0; j < themes.length(); j++) {
                    JSONObject theme = themes.getJSONObject(j);
                    GameItem gameItem = new GameItem();
                    gameItem.setTitle(theme.getString("Theme_Name"));
                    gameItem.setUrl(theme.getString("Theme_Info"));
                    gameItem.setThumbnail(thumbPath + theme.getString("Thumnail_Small"));
                    arrayList.add(gameItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * Creates the single-level directory on each call if it is absent; the result of mkdir is not
     * checked.
     */
    public static String getCacheDirectory() {
        String path = MyApplication.getInstance().getApplicationInfo().dataDir + "/HomeJson";
        File f = new File(path);
        if (!f.exists()) {
            f.mkdir();
        }
        Log.d("WWW", "AssetRootPath = " + path);
        return f.getAbsolutePath().toString();
    }

    private void findViews() {
        toolbar = findViewById(R.id.tbGames);
        retryLayout = findViewById(R.id.llRetry);
        retryButton = findViewById(R.id.btnRetry);
        errorText = findViewById(R.id.tvOoops);
        loadingLayout = findViewById(R.id.rl_loading_pager);
        gamesRecycler = findViewById(R.id.rvGames);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Games");
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.icon_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The first load starts here, so every view used by loadGames must already be found.
        loadGames(true);
    }


    private void setupRetry() {
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadGames(true);
            }
        });
    }

    /**
     * Re-reads the file rather than using an in-memory response. parseGames never returns null, so
     * a readable cache always reaches setupGrid, even when it parses to an empty list, which
     * leaves an empty grid with the retry layout hidden.
     */
    private void showCachedGames() {
        String jsonData = readCacheFile(cacheFileName);
        if (jsonData != null) {
            ArrayList<GameItem> gameItems = parseGames(jsonData);
            games = new ArrayList<>();
            games.clear();
            if (gameItems != null) {
                games.addAll(gameItems);
                setupGrid();
                return;
            }
            return;
        }
        // Only reached when the cache file cannot be read.
        retryLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    private void setupGrid() {
        ArrayList<GameItem> temp = new ArrayList<>();
        // Copies the items into a new list, so the adapter is given a different list object than
        // before; an empty list is kept as it is.
        if (games.size() > 0) {

            for (int i = 0; i < games.size(); i++) {
                temp.add(games.get(i));

            }
            games.clear();
            games = temp;

        }
        // Two columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        gamesRecycler.setLayoutManager(layoutManager);


        // The adapter is rebuilt on every display rather than notified of changes.
        GameAdapter gameAdapter = new GameAdapter(GameZopActivity.this, games, false);
        gamesRecycler.setAdapter(gameAdapter);
        retryLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Every outcome (failure, unsuccessful status, success) ends in showCachedGames, so the screen
     * falls back to whatever the cache holds.
     */
    private void fetchGamesFromApi() {
        APIClient.ApiInterface apiService = APIClient.createRetrofit().create(APIClient.ApiInterface.class);
        // The string arguments are passed unchanged to loadMoreList; their meaning is set by
        // APIClient.
        apiService.loadMoreList("20", "1", "50", "146").enqueue(new Callback<JsonObject>() {
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showCachedGames();
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    try {
                        // If this conversion throws, the cache write and the timestamp update
                        // below are both skipped, so the next load still sees the old cache age.
                        JSONObject responseJson = new JSONObject(new Gson().toJson(response.body()));
                        Log.i("viewResponseBody", String.valueOf(response.body()));
                        // toString on a Gson JsonObject yields JSON text, which parseGames reads
                        // later.
                        writeCacheFile(response.body().toString(), cacheFileName);
                        SlideshowPrefs.getInstance(GameZopActivity.this).putString("pref_last_load_time_game", String.valueOf(System.currentTimeMillis()));
                        Log.e("RetrofitResponce", responseJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    showCachedGames();
                } else {
                    showCachedGames();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always opens VideoListActivity and finishes this screen instead of returning to the
        // previous one.
        startActivity(new Intent(this, VideoListActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.game_layout);
        firstLoad = false;
        findViews();
        setupToolbar();
        setupRetry();
    }
}
