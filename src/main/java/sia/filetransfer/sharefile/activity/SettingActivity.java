/*
 * Shows one switch bound to the key_notification preference in SenderPrefs, plus a banner ad.
 * onCreate binds the views before loadPreferences and setupListeners because both use the switch
 * field. Leaving by the toolbar arrow or the back key opens VideoListActivity and finishes this
 * screen.
 */
package sia.filetransfer.sharefile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.example.videoplayer.activity.VideoListActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.mpclassic.mpc.hd.R;

import sia.filetransfer.sharefile.utils.SenderPrefs;

public class SettingActivity extends AppCompatActivity {
    SwitchMaterial notificationSwitch;
    SenderPrefs prefs;
    int notificationFlag;
    Toolbar toolbar;


    private void initAds() {
        ((AdView) findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
    }

    private void loadPreferences() {
        this.prefs = SenderPrefs.getInstance(this);
        // A preference that was never saved reads as true, so the switch starts checked.
        if (this.prefs.getBoolean("key_notification", true)) {
            this.notificationSwitch.setChecked(true);
        } else {
            this.notificationSwitch.setChecked(false);
        }
    }

    private void setupListeners() {
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        this.notificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle() flips the switch and setChecked flips it back, since true ^ isChecked()
                // equals !isChecked(); the two calls cancel, so the value stored is the checked
                // state the switch already had when this listener ran.
                notificationSwitch.toggle();
                notificationSwitch.setChecked(true ^ notificationSwitch.isChecked());
                notificationFlag = prefs.putBoolean("key_notification", notificationSwitch.isChecked());

            }
        });
    }

    private void bindViews() {
        this.toolbar = findViewById(R.id.tbSetting);
        this.notificationSwitch = (SwitchMaterial) findViewById(R.id.swNotificationSetting);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, VideoListActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        bindViews();
        loadPreferences();
        setupListeners();
        initAds();
    }
}
