/*
 * Hosts three pages of saved audio, one per output folder, and plays the selected file through one
 * AudioPlayer shared by all pages. selectItem records page, position and item id in static fields,
 * refreshes that page's adapter and starts playback; pauseOrResume toggles playback, while
 * resetPlayingItemView and resetSelection undo the playing row's look and the selection state. The
 * player is created on the first onStart, paused with its position saved in onStop, and stopped
 * and released in onDestroy. Pages are found again by the tag FragmentPagerAdapter gives them.
 */
package com.example.coman;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.example.mp3cutter.player.AudioPlayer;
import com.example.ringtone.storage.Logger;
import com.example.videoplayer.activity.VideoListActivity;
import com.example.videoplayer.model.VideoItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;

import java.util.ArrayList;

public class GeneralMyCreation extends TopParentActivity {

    ViewPager viewPager;
    TabLayout tabLayout;
    Toolbar toolbar;
    ArrayList<String> pageTitles = new ArrayList<>();
    ArrayList<Fragment> pageFragments = new ArrayList<>();

    private boolean firstStart = true;
    /**
     * Playback position kept across pause and resume; 0 means play from the beginning.
     */
    private long savedPosition;

    /**
     * The data source is set inside a posted runnable, so it runs after the caller returns; the
     * runnable then plays and seeks to savedPosition.
     */
    private void playAudio(final VideoItem videoItem) {
        new Handler().post((new Runnable() {
            @Override
            public void run() {
                cutterSession.setDataSource(videoItem.getPath());
                cutterSession.prepare();
                restoreSessionState();
            }
        }));
    }

    /**
     * -1 means nothing is selected; onCreate resets all three.
     */
    public static int playingPage = -1;
    public static int playingPosition = -1;
    public static int playingItemId = -1;


    public AudioPlayer cutterSession;

    /**
     * Returns null when the page's fragment has not been created yet; the cast holds because every
     * page added in setupViewPager is an AllSavesAudioFragment.
     */
    private SavedMusicAdapter getAudioAdapter(int page){

       // FragmentPagerAdapter tags its pages as "android:switcher:<pager id>:<position>"
       Fragment pageFragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager_wa + ":" + page);
        if(pageFragment != null) {
            Logger.debug("AASS", "page != null Page YES Found");
            return ((AllSavesAudioFragment)pageFragment).adapter;
        }
        Logger.debug("AASS", "page == null Page Not Found");

        return null;
    }

    private void setupAds(){
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void findViews(){
        viewPager = findViewById(R.id.viewPager_wa);
        tabLayout = findViewById(R.id.tab_layout_wa);
        toolbar = findViewById(R.id.tbMyMusic);
    }

    private void setupViewPager(){
        // A limit of 3 with only three pages keeps every created page alive, so the tag lookups
        // below keep finding them.
        viewPager.setOffscreenPageLimit(3);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // pageFragments.size() is evaluated before each add, so the three pages get indexes 0, 1
        // and 2, matching their tab positions.
        adapter.addFragment("Mp3 cutter", new AllSavesAudioFragment(StoragePaths.mp3CutterFolder, pageFragments.size()));
        adapter.addFragment("Ringtone", new AllSavesAudioFragment(StoragePaths.ringtoneFolder, pageFragments.size()));
        adapter.addFragment("Video MP3", new AllSavesAudioFragment(StoragePaths.videoToAudioFolder, pageFragments.size()));

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupToolbar(){
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { onBackPressed(); }
        });
    }


    private void saveSessionState() {
        cutterSession.pause();
        savedPosition = cutterSession.getCurrentPosition();
    }

    private void restoreSessionState() {
        cutterSession.play();
        cutterSession.seekTo(savedPosition);
    }


    /**
     * savedPosition is zeroed before playAudio so the posted runnable starts the new file from the
     * beginning; the play call below runs before that runnable sets the new data source.
     */
    public void selectItem(VideoItem selectedItem, int page, int position) {
        GeneralMyCreation.playingPage = page;
        GeneralMyCreation.playingPosition = position;
        GeneralMyCreation.playingItemId = selectedItem.getId();
        getAudioAdapter(playingPage).notifyDataSetChanged();
        savedPosition = 0;
        playAudio(selectedItem);
        cutterSession.play();
    }

    public void resetPlayingItemView() {
        if (playingPage != -1) {
            Fragment myPage = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager_wa + ":" + playingPage);
            if(myPage != null) {
                AllSavesAudioFragment audioFragment = ((AllSavesAudioFragment)myPage);
                if (playingPosition != -1) {
                    if (audioFragment.recyclerView != null) {
                        // Converts the adapter position to a child index by subtracting the first
                        // visible position, e.g. position 7 with first visible 5 gives child 2; an
                        // off-screen row gives null and is skipped.
                        View target = audioFragment.recyclerView.getChildAt(playingPosition - ((LinearLayoutManager) audioFragment.recyclerView.getLayoutManager()).findFirstVisibleItemPosition());
                        if (target != null) {
                            target.findViewById(R.id.image_content).setSelected(false);
                            ((ImageView) target.findViewById(R.id.ivPopularPlayPause)).setImageResource(R.drawable.icon_player_play);
                            ((ImageView) target.findViewById(R.id.image_content)).setImageResource(R.drawable.icon_ringtone_thumb);
                        }
                    }
                }
            }
        }
    }

    /**
     * Stops playback and clears page and position, so resetPlayingItemView does nothing until a
     * new selection is made.
     */
    public void resetSelection() {
        cutterSession.stop();
        savedPosition = 0;
        playingPosition = -1;
        playingPage = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent i = new Intent(this, VideoListActivity.class);
        startActivity(i);
        finish();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The static selection state outlives any one activity, so it is cleared on each creation
        // before the pages are built.
        playingPage = -1;
        playingPosition = -1;
        playingItemId = -1;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_my_creation);
        findViews();
        setupViewPager();
        setupToolbar();
        setupAds();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(cutterSession != null){
            cutterSession.stop();
            cutterSession.release();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag keeps one player per activity instance across repeated start and stop cycles;
        // onStop relies on it being non-null, which holds because onStart always runs before
        // onStop.
        if(firstStart){
            cutterSession = new AudioPlayer(this);
            firstStart = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a playing session is paused, so savedPosition reflects where playback last stopped.
        if(cutterSession.isPlaying())
            saveSessionState();
    }

    public boolean isSessionActive() {
        if (cutterSession.isPlaying())
            return true;
        else if(!cutterSession.isPlaying())
            return false;
        return false;
    }

    /**
     * Resuming plays and then seeks to the savedPosition stored by the last pause.
     */
    public void pauseOrResume(){
        if(cutterSession.isPlaying()) {
            saveSessionState();
        }else {
            restoreSessionState();
        }
    }


    /**
     * Keeps its pages in the activity's lists; the constructor clears them so a newly built
     * adapter starts empty, and getItem returns the prebuilt fragment for each position.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            pageFragments.clear();
            pageTitles.clear();
        }

        @Override
        public Fragment getItem(int position) {
            return pageFragments.get(position);
        }

        public void addFragment(String title, Fragment fragment){
            pageFragments.add(fragment);
            pageTitles.add(title);
        }

        @Override
        public int getCount() {
            return pageFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) { return pageTitles.get(position); }
    }
}
