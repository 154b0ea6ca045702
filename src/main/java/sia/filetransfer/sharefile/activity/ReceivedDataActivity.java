/*
 * Shows the history of received items as five swipeable tabs, each backed by its own fragment,
 * with a banner ad below. onCreate binds the views first because the toolbar, navigation and pager
 * setup all read those fields. The toolbar arrow and the back key both go through onBackPressed.
 * That opens VideoListActivity and finishes this screen, rather than returning to whatever screen
 * was underneath.
 */
package sia.filetransfer.sharefile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.example.videoplayer.activity.VideoListActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.mpclassic.mpc.hd.R;

import java.util.ArrayList;
import java.util.List;

import sia.filetransfer.sharefile.fragment.AppHistoryFragment;
import sia.filetransfer.sharefile.fragment.FileHistoryFragment;
import sia.filetransfer.sharefile.fragment.ImageHistoryFragment;
import sia.filetransfer.sharefile.fragment.MusicHistoryFragment;
import sia.filetransfer.sharefile.fragment.VideoHistoryFragment;

public class ReceivedDataActivity extends AppCompatActivity {
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;

    private void initAds() {
        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
    }

    private void setupViewPager() {
        // Tabs appear in the order fragments are added, so Music is page 0 and Files is page 4;
        // all five are added before setAdapter, so the count is already 5 when the pager first
        // reads it.
        HistoryPagerAdapter historyPagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager());
        historyPagerAdapter.addFragment(new MusicHistoryFragment(), "Music");
        historyPagerAdapter.addFragment(new ImageHistoryFragment(), "Image");
        historyPagerAdapter.addFragment(new AppHistoryFragment(), "App");
        historyPagerAdapter.addFragment(new VideoHistoryFragment(), "Video");
        historyPagerAdapter.addFragment(new FileHistoryFragment(), "Files");
        viewPager.setAdapter(historyPagerAdapter);
        // Linking the tabs after the adapter is set lets TabLayout build one tab per page, each
        // labelled by getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupNavigation() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void bindViews() {
        toolbar = findViewById(R.id.tbReceived);
        tabLayout = findViewById(R.id.tbvHistory);
        viewPager = findViewById(R.id.vpAllHistory);
    }

    @Override
    public void onBackPressed() {
        // Opens VideoListActivity explicitly instead of calling super, so back never just pops
        // this activity off the stack.
        startActivity(new Intent(this, VideoListActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_received_data);
        bindViews();
        setupToolbar();
        setupNavigation();
        setupViewPager();
        initAds();
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so index i in
     * each list belongs to the same page.
     */
    class HistoryPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public HistoryPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return this.fragments.get(i);
        }

        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

        @Override
        public int getCount() {
            // Both lists change only in addFragment, so titles always has as many entries as this
            // count and getPageTitle never runs past its end.
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int i) {
            return this.titles.get(i);
        }
    }
}
