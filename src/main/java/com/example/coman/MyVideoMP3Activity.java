/*
 * Counterpart screen that hosts the video-to-MP3 fragment in the same activity_my_new layout, with
 * the video-to-MP3 button styled as selected. The MP3 cutter button opens MyMP3CutterActivity with
 * no transition animation, and the toolbar's navigation icon goes back. It finds and installs its
 * own toolbar2 from tbMain rather than using the inherited toolbar. onCreate runs view lookup,
 * styling, listeners, and then the fragment on a fresh start.
 */
package com.example.coman;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.example.videotomp3.fragment.VideoMp3Fragment;
import com.mpclassic.mpc.hd.R;

public class MyVideoMP3Activity extends MainDrawerActivity {
    Button mp3CutterButton, videoMp3Button;
    private Toolbar toolbar2;


    @SuppressLint("ResourceAsColor")
    private void setupToolbarAndButtons() {
        setSupportActionBar(toolbar2);
        toolbar2.setTitle("Explorer");
        // getSupportActionBar is non-null here because toolbar2 was installed as the action bar
        // just above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        explorerText.setBackgroundColor(getResources().getColor(R.color.menu_selected));

        mp3CutterButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shape_color));
        videoMp3Button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shape_white));
        videoMp3Button.setTextColor(getResources().getColor(R.color.colorPrimary));
        mp3CutterButton.setTextColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar2);
    }

    private void setClickListeners() {

        // Tapping the up arrow enabled in setupToolbarAndButtons runs the normal back handling,
        // closing this screen.
        toolbar2.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mp3CutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(MyVideoMP3Activity.this, MyMP3CutterActivity.class));
                // Zero animations make the MP3 cutter screen appear with no transition.
                overridePendingTransition(0, 0);

            }
        });
    }


    private void initViews() {

        toolbar2 = findViewById(R.id.tbMain);
        mp3CutterButton = findViewById(R.id.btnMp3Cutter);
        videoMp3Button = findViewById(R.id.btnVideoMp3);
    }

    /**
     * replace removes any fragment in flMP3Cutter before adding the new one; the commit is applied
     * asynchronously.
     */
    protected void showFragment(androidx.fragment.app.Fragment fragment) {

        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        fragmentManager.replace(R.id.flMP3Cutter, fragment);
        fragmentManager.commit();

    }

    /**
     * The missing super.onCreate warning is suppressed; setupContent from MainDrawerActivity
     * receives the saved state and the layout instead.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupContent(savedInstanceState, R.layout.activity_my_new);


        // Must come first: setupToolbarAndButtons and setClickListeners dereference the views found here.
        initViews();
        setupToolbarAndButtons();
        setClickListeners();
        // After a rotation the restored fragment is already in place.
        if (savedInstanceState == null) {
            showFragment(new VideoMp3Fragment());
        }

    }
}
