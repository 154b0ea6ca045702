/*
 * Screen that hosts the MP3 cutter fragment inside the layout set up by
 * MainDrawerActivity.setupContent. It shows two tab-like buttons: the MP3 cutter one styled as
 * selected, and the video-to-MP3 one, which opens MyVideoMP3Activity with no transition animation.
 * onCreate fixes the order: find the views, style the toolbar and buttons, attach the listener,
 * add the fragment on a fresh start, then load a banner ad.
 */
package com.example.coman;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import com.example.mp3cutter.fragment.Mp3CutterFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mpclassic.mpc.hd.R;

public class MyMP3CutterActivity extends MainDrawerActivity {
    Button mp3CutterButton, videoMp3Button;


    /**
     * Needs setupContent to have inflated activity_my_new first, because adView is found in that
     * layout.
     */
    private void setupAds() {
        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    /**
     * Must run after initViews, because both buttons are null until found. The MP3 cutter
     * button is styled as the selected one.
     */
    private void setupToolbarAndButtons() {

        // toolbar and explorerText are inherited from MainDrawerActivity and are expected to be
        // ready once setupContent has run.
        setSupportActionBar(toolbar);
        toolbar.setTitle("Explorer");


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        explorerText.setBackgroundColor(getResources().getColor(R.color.menu_selected));
        videoMp3Button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shape_color));
        mp3CutterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shape_white));
        mp3CutterButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        videoMp3Button.setTextColor(getResources().getColor(R.color.white));

    }

    private void setClickListeners() {


        videoMp3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(MyMP3CutterActivity.this, MyVideoMP3Activity.class));
                // Zero enter and exit animations make the other screen appear with no transition.
                overridePendingTransition(0, 0);

            }
        });

    }

    private void initViews() {

        mp3CutterButton = findViewById(R.id.btnMp3Cutter);
        videoMp3Button = findViewById(R.id.btnVideoMp3);

    }

    /**
     * replace removes whatever fragment occupies flMP3Cutter before adding the new one, and commit
     * applies the change asynchronously.
     */
    protected void showFragment(androidx.fragment.app.Fragment fragment) {

        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.replace(R.id.flMP3Cutter, fragment);
        fragmentManager.commit();

    }

    /**
     * The lint warning about a missing super.onCreate call is suppressed; setupContent from
     * MainDrawerActivity is called here instead, with the saved state and layout.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState, R.layout.activity_my_new);


        // The buttons must be found before setupToolbarAndButtons and setClickListeners use them.
        initViews();
        setupToolbarAndButtons();
        setClickListeners();

        // After a rotation the restored fragment is already in place.
        if (savedInstanceState == null) {
            showFragment(new Mp3CutterFragment());
        }
        setupAds();

    }
}
