/*
 * Shows ringtone categories as swipeable tabs, each a RingtoneFragment, loading them from a local
 * cache or from the server. onCreate binds the views, then setupNavigation calls loadSounds(true).
 * That call uses the cached tab JSON unless it is absent or more than 180 minutes old. In that
 * case fetchSounds requests the list, saveSoundsFromJson writes it to FileStorage, and
 * loadSounds(false) reads it back. showCachedCategories parses the tab JSON into categories, and
 * setupTabs builds the pager from that list. Playback state lives in RingtonePlayer's static
 * fields: this activity clears them on create, stops the player on pause and destroy, and uses
 * them in resetPlayingRow to restore a row's play icon.
 */
package com.example.ringtone.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.example.coman.MainDrawerActivity;
import com.example.coman.MyApplication;
import com.example.ringtone.fragment.RingtoneFragment;
import com.example.ringtone.model.Category;
import com.example.games.retrofit.APIClient;
import com.example.ringtone.storage.FileStorage;
import com.example.ringtone.storage.RingtonePlayer;
import com.example.ringtone.storage.SlideshowPrefs;
import com.example.ringtone.view.Indicator;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mpclassic.mpc.hd.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RingtoneMainActivity extends MainDrawerActivity {

    /**
     * Tab source for CategoryPagerAdapter. showCachedCategories replaces it with a fresh list
     * before setupTabs runs, and getCount reads it, so the adapter can only be built after it is
     * set.
     */
    ArrayList<Category> categories;
    ViewPager viewPager;
    RelativeLayout loadingLayout;
    TabLayout tabLayout;
    private LinearLayout retryLayout;
    private Button retryButton;
    /**
     * Picks cache or network. showLoader true allows a fetch; false is passed once a fetch has
     * finished, so this method cannot fetch again in a loop. Example: with a cache saved 200
     * minutes ago and showLoader true, diffInMin is 200 > 180, so it fetches; at 60 minutes, or
     * with showLoader false, it shows the cache. With no cache and showLoader false, the retry
     * layout replaces the loader.
     */
    private void loadSounds(boolean showLoader) {

        String offlineCat = FileStorage.readTabJson();
        Log.e("offlineCat", "offlineCat : " + offlineCat);
        if (offlineCat != null) {
            String curTimeStamp = String.valueOf(System.currentTimeMillis());
            Log.e("curTimeStamp", "" + curTimeStamp);
            // When no load time was ever stored, a fixed default string is parsed in its place.
            String lastLoadTimestamp = SlideshowPrefs.getInstance(RingtoneMainActivity.this).getString("pref_last_load_time_ringtone", "1570007491990");
            Date d1 = new Date(Long.parseLong(curTimeStamp));
            Date d2 = new Date(Long.parseLong(lastLoadTimestamp));
            long diffInMillisec = d1.getTime() - d2.getTime();
            long diffInMin = TimeUnit.MILLISECONDS.toMinutes(diffInMillisec);
            // Reload from the server when the cached data is older than three hours
            if (diffInMin > 180 && showLoader) {
                fetchSounds();
            } else {
                showCachedCategories();
            }
        } else {
            if (showLoader) {
                fetchSounds();
            } else {
                loadingLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Must run before loadSounds, which sets the visibility of loadingLayout and retryLayout.
     */
    private void initViews() {
        loadingLayout = findViewById(R.id.rl_load_sound_activity);
        tabLayout = findViewById(R.id.tab_layout);
        retryLayout = findViewById(R.id.llRetry);
        retryButton = findViewById(R.id.btnRetry);
    }

    /**
     * toolbar and ringtoneText are inherited from MainDrawerActivity. Ends by starting the first
     * load with showLoader true, so an old or missing cache triggers a fetch.
     */
    private void setupNavigation() {
        setSupportActionBar(toolbar);
        toolbar.setTitle("Ringtones");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ringtoneText.setBackgroundColor(getResources().getColor(R.color.menu_selected));
        loadSounds(true);
    }

    /**
     * Retries only when RingtonePlayer reports a network; otherwise it keeps the retry layout up
     * and hides the tabs.
     */
    private void setupRetryButton() {

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(RingtonePlayer.isNetworkAvailable(RingtoneMainActivity.this)){
                    loadingLayout.setVisibility(View.VISIBLE);
                    retryLayout.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.VISIBLE);
                    // showLoader true lets loadSounds refetch if the cache is absent or stale; a
                    // fresh cache is shown without a request.
                    loadSounds(true);
                }else {
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.GONE);
                }


            }
        });

    }
    /**
     * Parses the cached tab JSON into categories and builds the tabs. setupTabs runs only when
     * parsing returns a list; with no cache, the retry layout replaces the loader.
     */
    private void showCachedCategories() {
        String offlineCat = FileStorage.readTabJson();
        if (offlineCat != null) {
            ArrayList<Category> arrCategory = FileStorage.parseCategories(offlineCat);
            categories = new ArrayList<>();
            categories.clear();
            if (arrCategory != null) {
                categories.addAll(arrCategory);
                setupTabs();
            }
        } else {
            retryLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Requests the sound list asynchronously; each callback ends by showing whatever cache exists.
     */
    private void fetchSounds() {

        APIClient.ApiInterface apiInterface = APIClient.createRetrofit().create(APIClient.ApiInterface.class);
        SlideshowPrefs.getInstance(RingtoneMainActivity.this).getString("pref_key_language_list", "1,20");

        Call<JsonObject> soundsCall = apiInterface.getSounds("17");

        soundsCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.isSuccessful()) {
                    JSONObject object = null;
                    try {
                        // The Gson JsonObject is serialized and re-parsed into an org.json
                        // JSONObject, the type saveSoundsFromJson reads.
                        object = new JSONObject(new Gson().toJson(response.body()));
                        saveSoundsFromJson(object, RingtoneMainActivity.this);
                        Log.e("RetrofitResponce", object.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs even if parsing threw. false keeps loadSounds from fetching again, so
                    // it shows the cache just written or the older one.
                    loadSounds(false);
                } else {
                    // An error status is a failed fetch, handled as onFailure handles it.
                    showCachedCategories();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showCachedCategories();

            }
        });

    }

    /**
     * Ignores null. Called with RingtonePlayer's static player on pause and destroy.
     */
    public void stopPlayer(MediaPlayer player) {
        Log.e("stopPlaying", "" + player);
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                Log.d("ERR", "stopPlaying() = " + e.getMessage());
            } finally {
                // Released even when stop() throws, as it does on a player that is still preparing.
                player.release();
            }
        }
    }
    /**
     * Splits the server response into cache files. It expects a "data" array of categories, each
     * with an id, a name, an optional total count and a "sounds" array, plus a top-level
     * "sound_path". Each category's sounds go to a file named after the category, all sounds
     * together go to "searchlist", and the tab list is saved last. A missing required key throws
     * JSONException, which is caught: files already written stay, but the tab list is not saved.
     */
    public void saveSoundsFromJson(JSONObject object, Context context) {

        try {
            Log.e("RetrofitResponce",object.toString());
            Log.d("ShowAdCount", "setNewJsonData Call : ");
            // The load time is stored before parsing, so it is updated even when parsing later
            // fails.
            SlideshowPrefs.getInstance(context).putString("pref_last_load_time_ringtone", String.valueOf(System.currentTimeMillis()));
            JSONArray categories = object.getJSONArray("data");
            Log.e("setNewJsonData",""+categories);
            JSONArray tabsList = new JSONArray();
            JSONArray jsonArray = new JSONArray();
            String soundPath = object.getString("sound_path");

            for (int i = 0; i < categories.length(); i++) {
                JSONObject jsonObject = categories.getJSONObject(i);
                String catId = jsonObject.getString("Sound_Category_Id");
                String catName = jsonObject.getString("Category_Name");
                String total = "";
                if (jsonObject.has("sound_total_count")) {
                    total = jsonObject.getString("sound_total_count");
                }
                JSONObject jsonObjectTab = new JSONObject();
                jsonObjectTab.put("Sound_Category_Id", catId);
                jsonObjectTab.put("Category_Name", catName);

                // The count is written only when the response had one, so tabs without it lack the
                // key.
                if(!total.equals("")){
                    jsonObjectTab.put("sound_total_count", total);
                }

                tabsList.put(jsonObjectTab);


                JSONArray sounds = jsonObject.getJSONArray("sounds");
                for (int j = 0; j < sounds.length(); j++) {

                    JSONObject sound = sounds.getJSONObject(j);
                    // Each sound's URL is rewritten in place with the prefix, e.g. sound_path
                    // "base/" and "a.mp3" give "base/a.mp3". The same objects are saved below, so
                    // both the category file and "searchlist" hold the full URL.
                    sound.put("Sound_full_url", soundPath + sound.getString("Sound_full_url"));


                }
                FileStorage.saveCategoryJson(sounds.toString(), catName);
                Log.e("TotalTheme",sounds.toString());
                // Collects every category's sounds into one array for the combined "searchlist"
                // file.
                for (int j = 0; j < sounds.length(); j++) {
                    jsonArray.put(sounds.getJSONObject(j));
                }
            }

            FileStorage.saveTabJson(tabsList.toString());
            FileStorage.saveCategoryJson(jsonArray.toString(),"searchlist");
            Log.e("WhatsNewJson",jsonArray.toString());

        } catch (JSONException e) {
            Log.e("RetrofitResponce","Error.. " +e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("TagTest", "OnActivityResultHomeAct");
        Log.d("TagTest", "OnActivityResultHomeAct resultCode=>" + resultCode + "  requestCode=>" + requestCode);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (requestCode == 111 && Settings.System.canWrite(this)) {


                MyApplication.setRingtone(MyApplication.pendingRingtone, this);

            }
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls setupContent with the bundle and layout in place of super.onCreate, which is why
        // MissingSuperCall is suppressed.
        super.setupContent(savedInstanceState, R.layout.activity_ringtone_main);
        // Resets the static indices so resetPlayingRow does not act on rows from an earlier
        // instance.
        RingtonePlayer.pendingIndex = -1;
        RingtonePlayer.currentIndex = -1;
        initViews();
        setupNavigation();
        setupRetryButton();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayer(RingtonePlayer.mediaPlayer);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the shared player on pause keeps audio from playing while the screen is hidden.
        stopPlayer(RingtonePlayer.mediaPlayer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the play icon of the row last started, whose visuals can still show playing
        // after onPause stopped the player.
        resetPlayingRow();
    }

    /**
     * Builds one tab per category, so categories must be non-null. Each tab gets a custom view
     * from getTabView, and the loader is hidden once the tabs are shown.
     */
    public void setupTabs() {

        Log.e("setLayout", "setLayout");
        viewPager = findViewById(R.id.viewpager);
        CategoryPagerAdapter adapter = new CategoryPagerAdapter(getSupportFragmentManager(), RingtoneMainActivity.this);
        // Keeps every tab's fragment alive, so findFragmentByTag in resetPlayingRow finds any
        // tab and each list keeps its state.
        viewPager.setOffscreenPageLimit(categories.size());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        Log.e("beforeSetLayout", "" + tabLayout.getTabCount());
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(adapter.getTabView(i));
        }
        tabLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);

    }

    /**
     * Pages come from categories; each position gets a RingtoneFragment built from its Category
     * and index.
     */
    class CategoryPagerAdapter extends FragmentPagerAdapter {

        Context mContext;

        public CategoryPagerAdapter(FragmentManager fm, Context context) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {

            // An empty list would yield null, but getCount then returns zero, so no page is
            // requested.
            if (categories != null && categories.size() > 0)
                return RingtoneFragment.newInstance(categories.get(position), position);
            else
                return null;
        }

        @Override
        public int getCount() {
            Log.e("CategorySize", "" + categories.size());
            return categories.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).getName();
        }

        public View getTabView(int position) {
            // Inflated without a parent, so the root layout params from the XML are not applied.
            @SuppressLint("InflateParams") View v = LayoutInflater.from(RingtoneMainActivity.this).inflate(R.layout.ringtone_category_items, null);
            TextView tabTitle = v.findViewById(R.id.tvThemeName);
            tabTitle.setText(categories.get(position).getName());
            return v;
        }
    }

    /**
     * Returns the row at pendingIndex, in the page at currentIndex, to its idle look. Both indices
     * must be set, the fragment must exist and the row must be on screen; otherwise it does
     * nothing.
     */
    public void resetPlayingRow() {
        if (RingtonePlayer.currentIndex != -1) {
            try {
                // Pages of a FragmentPagerAdapter are tagged "android:switcher:<pager id>:<position>"
                RingtoneFragment fragment = (RingtoneFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + RingtonePlayer.currentIndex);
                if (fragment != null) {
                    if (RingtonePlayer.pendingIndex != -1) {

                        if (fragment.recyclerView.getLayoutManager() == null) {
                            return;
                        }
                        // RecyclerView children are only the rows on screen, so the adapter
                        // position is offset by the first visible one: pendingIndex 7 with first
                        // visible 5 gives child 2. A row off screen gives an out-of-range index,
                        // and getChildAt returns null.
                        View v = fragment.recyclerView.getChildAt(RingtonePlayer.pendingIndex - ((LinearLayoutManager) fragment.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                        Log.d("UUU", "B IF index = " + RingtonePlayer.pendingIndex);
                        if (v == null) {
                            Log.d("UUU", "IN IF v == null");
                            return;
                        }
                        try {
                            Log.d("UUU", "IN IF v != null");
                            ((ImageView) v.findViewById(R.id.image_content)).setSelected(false);
                            ((ImageView) v.findViewById(R.id.ivPopularPlayPause)).setImageResource(R.drawable.icon_player_play);
                            ((ImageView) v.findViewById(R.id.image_content)).setImageResource(R.drawable.icon_ringtone_thumb);
                            ((Indicator) v.findViewById(R.id.indicator)).setVisibility(View.GONE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
