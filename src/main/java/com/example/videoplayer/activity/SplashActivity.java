/*
 * Runs the app's splash: it waits for runtime permissions and write-settings access, plays four
 * fade-ins in sequence, then either shows an interstitial or opens VideoListActivity. onCreate
 * starts the ad load and the permission check. Each onResume repeats the check, so coming back
 * from a dialog or the settings screen continues the flow. Once PermissionHelper reports success,
 * checkWriteSettings either leaves to grant write-settings access or starts the animation chain.
 * adProgress links the last animation to the ad's close callback, so the list opens only after the
 * fades have finished.
 */
package com.example.videoplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mpclassic.mpc.hd.R;

import sia.filetransfer.sharefile.permissions.PermissionCallback;
import sia.filetransfer.sharefile.permissions.PermissionHelper;

/**
 * Splash screen that fades in four images one after another, then shows the interstitial if it is
 * ready or goes straight to the video list. The animations start only after the runtime
 * permissions are granted or answered, and write-settings access is granted.
 */
public class SplashActivity extends AppCompatActivity{

    private ImageView imageView1,imageView2,imageView3,imageView4;
    private Animation alphaAnim1, alphaAnim2, alphaAnim3, alphaAnim4;
    /**
     * Zero until the fourth fade ends, then 100; onAdClosed checks it so that closing an ad opens
     * the list only once the splash has run its course.
     */
    private int adProgress;

    /**
     * Created in onCreate, before any permission or animation work, so the ad can load while the
     * user answers dialogs and the images fade in.
     */
    InterstitialAd interstitialAd;

    /**
     * Passed to PermissionHelper on every check; onRequestPermissionsResult swaps it for an empty
     * array, so later checks ask for nothing.
     */
    String permissions[] = new String[]{Manifest.permission.INTERNET,
            Manifest.permission.CHANGE_NETWORK_STATE,
            Manifest.permission.CHANGE_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.VIBRATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private void initImageViews(){
        imageView1 = findViewById(R.id.ivImg1);
        imageView2 = findViewById(R.id.ivImg2);
        imageView3 = findViewById(R.id.ivImg3);
        imageView4 = findViewById(R.id.ivImg4);
    }

    /**
     * Loads the four alpha animations and chains them through their end callbacks: image 1 starts
     * here, and each end reveals and starts the next image. The end of the fourth decides between
     * the ad and the list.
     */
    private void initAnimations(){

        alphaAnim1 = AnimationUtils.loadAnimation(this,R.anim.alpha_1);
        alphaAnim2 = AnimationUtils.loadAnimation(this,R.anim.alpha_2);
        alphaAnim3 = AnimationUtils.loadAnimation(this,R.anim.alpha_3);
        alphaAnim4 = AnimationUtils.loadAnimation(this,R.anim.alpha_4);

        imageView1.setVisibility(View.VISIBLE);
        imageView1.startAnimation(alphaAnim1);
        // The listener is attached after startAnimation in the same UI-thread pass, before the
        // animation's first frame runs, so its end callback still fires.
        alphaAnim1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView2.setVisibility(View.VISIBLE);
                imageView2.startAnimation(alphaAnim2);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        alphaAnim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView3.setVisibility(View.VISIBLE);
                imageView3.startAnimation(alphaAnim3);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        alphaAnim3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView4.setVisibility(View.VISIBLE);
                imageView4.startAnimation(alphaAnim4);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        alphaAnim4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Marks the splash as done before show(), so the onAdClosed that follows the ad
                // will open the list.
                adProgress = 100;
                // If the ad has not finished loading or failed to load, the user goes straight on
                // instead of waiting for it.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    openVideoList();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Creates the interstitial with the ad unit id from resources and starts the first load. The
     * listener handles the close of a shown ad.
     */
    private void initAd(){
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.admob_inter_id));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The ad can only be shown from the fourth animation's end, which sets adProgress
                // first, so this normally holds; the guard keeps the list from opening before the
                // splash ends.
                if (adProgress == 100) {
                    openVideoList();
                }
                // Requests a fresh ad after each close so that a later show would have one ready.
                loadAd();
            }
        });
    }

    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * CLEAR_TOP together with finish() takes the splash out of the back stack, so Back from the
     * list does not replay it.
     */
    private void openVideoList() {
        Intent i = new Intent(this, VideoListActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
    /**
     * Starts the animations only when the app may write system settings; otherwise it sends the
     * user off to grant that and relies on onResume to call back in here afterwards.
     */
    public void checkWriteSettings(Activity mContext) {
        // From API 23 (M) write-settings is a special access checked with
        // Settings.System.canWrite; before that it is an ordinary manifest permission, so
        // checkSelfPermission is used.
        boolean hasSettingsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(mContext) : ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        if (!hasSettingsPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package: URI opens the write-settings screen for this app only, instead of
                // the list of all apps.
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                mContext.startActivityForResult(intent, 0);
            } else {
                ActivityCompat.requestPermissions(mContext, new String[]{Manifest.permission.WRITE_SETTINGS}, 0);
            }
        } else {
            // Only this branch starts the splash animations, so the screen stays still until
            // write-settings access is in place.
            initAnimations();

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // requestWindowFeature has to run before setContentView, otherwise the framework throws;
        // the fullscreen flag hides the status bar for the splash.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splashscreen);


        // The ad load starts first and the image views are bound next; both must be in place
        // before checkWriteSettings can reach initAnimations.
        initAd();
        initImageViews();
        // The callback only fires once the helper reports the permissions granted; from there the
        // flow moves on to the write-settings check.
        PermissionHelper.check(this, permissions, null, null, new PermissionCallback() {
            @Override
            public void onGranted() {

                checkWriteSettings(SplashActivity.this);
            }
        });

    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This repeats the check after a permission dialog or the settings screen closes, so
        // answering there resumes the flow.
        PermissionHelper.check(this, permissions, null, null, new PermissionCallback() {
            @Override
            public void onGranted() {

                checkWriteSettings(SplashActivity.this);
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the user has answered, a refused permission no longer holds the splash: the next
        // check, from onResume, finds nothing left to wait for and goes on to write-settings.
        this.permissions = new String[0];
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
