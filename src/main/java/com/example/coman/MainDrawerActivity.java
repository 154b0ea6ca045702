/*
 * Hosts a navigation drawer, a toolbar, a row of bottom shortcuts, a banner ad and an interstitial
 * ad around a layout supplied by a subclass. A subclass hands its layout to setupContent, which
 * inflates it into the shared container and then wires views, listeners, ads and the status bar in
 * a fixed order. Drawer picks, toolbar menu picks and shortcut taps mostly start another activity
 * and finish this one. The My Musics drawer item is routed through the interstitial: it records
 * pendingAction, shows the ad if one is loaded, and the ad-closed listener opens the target and
 * loads the next ad.
 */
package com.example.coman;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.example.games.activity.GameZopActivity;
import com.example.ringtone.activity.RingtoneMainActivity;
import com.example.videoplayer.activity.AudioListActivity;
import com.example.videoplayer.activity.VideoListActivity;
import com.example.videoplayer.utils.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.navigation.NavigationView;
import com.mpclassic.mpc.hd.R;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.activity.ReceivedDataActivity;
import sia.filetransfer.sharefile.activity.SettingActivity;
import sia.filetransfer.sharefile.utils.NetworkUtils;

public class MainDrawerActivity extends TopParentActivity implements View.OnClickListener {

	public static boolean firstRun=true;
	/**
	 * Reset to false on every onResume.
	 */
	public boolean pendingRefresh=false;
	public DrawerLayout drawerLayout;
	public LinearLayout explorerLayout,bottomControl;
	public LinearLayout xenderLayout;
	public LinearLayout musicsLayout;
	public LinearLayout ringtoneLayout;
	public TextView ringtoneText,explorerText,gamesText,musicsText,videosText;
	public Toolbar toolbar;
    public LinearLayout videosLayout;
	private androidx.appcompat.app.ActionBarDrawerToggle drawerToggle;
	private FrameLayout container;

	
	
	/**
	 * Static, so each instance's initViews overwrites it and it points at the drawer header of the
	 * most recently set-up activity.
	 */
	public static TextView userNameView;
	private NavigationView navigationView;
	/**
	 * Created with no looper argument, so it runs work on the thread that builds the activity;
	 * setupNavigation uses it to post a delayed runnable rather than to send messages.
	 */
	Handler messageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			handleMenuItem(msg.what);
		}
	};
	
	
	

	private void shareApp() {
		Intent shareIntent=new Intent(Intent.ACTION_SEND);
		// The shared text embeds the store listing URL built from this app's package name, so it
		// stays correct for any build variant.
		String share_message="Get free  "+getString(R.string.app_name)+" at here : "+"https://play.google.com/store/apps/details?id="+getPackageName();
		shareIntent.putExtra(Intent.EXTRA_TEXT,share_message);
		shareIntent.setType("text/plain");
		startActivity(shareIntent);

	}
	private void openRateApp() {
		// The market scheme needs a store app to resolve it; when none is installed, startActivity
		// throws ActivityNotFoundException and a toast is shown instead.
		Uri uri=Uri.parse("market://details?id="+getPackageName());
		Intent gotoMarket=new Intent(Intent.ACTION_VIEW,uri);
		try{
			startActivity(gotoMarket);
		} catch(ActivityNotFoundException e){
			Toast.makeText(this," unable to find market app",Toast.LENGTH_LONG).show();
		}
	}

	private void openPrivacyPolicy() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse("https://privacy.example/policy"));
		startActivity(browserIntent);
	}

	private void openMoreApps() {
		// Searches the store for all apps listed under the publisher name held in
		// AppUtils.developerName.
		Uri uri=Uri.parse("market://search?q=pub:" + AppUtils.developerName);
		Intent gotoMarket=new Intent(Intent.ACTION_VIEW,uri);
		try{
			startActivity(gotoMarket);
		} catch(ActivityNotFoundException e){
			Toast.makeText(this," unable to find market app",Toast.LENGTH_LONG).show();
		}
	}


	private void openGames() {
		startActivity(new Intent(this,GameZopActivity.class));
		// Zero animations make the switch instant, and finish removes this activity so Back does
		// not return to it.
		overridePendingTransition(0, 0);
		finish();

	}

	private void handleMenuItem(int itemId) {
	    // The shadow view is shown before dispatch for every id, including ids that match no case
	    // below.
	    if(shadowView.getVisibility()!=View.VISIBLE){
	        shadowView.setVisibility(View.VISIBLE);
        }
		switch (itemId) {
		case R.id.itGames:
			openGames();
			break;
		case R.id.itMore:
			openMoreApps();
			break;
		case R.id.itMyMusics:
			// remember the target so it opens once the interstitial is closed
			pendingAction=ACTION_MY_CREATIONS;
			// If the ad is still loading or failed to load, My Creations opens at once instead of
			// waiting for an ad close.
			if(interstitialAd!=null&&interstitialAd.isLoaded()){
				interstitialAd.show();
			} else {
				openMyCreations();
			}

			break;
		case R.id.itPrivacy:
			openPrivacyPolicy();
			break;
		case R.id.itRate:
			openRateApp();
			break;
		case R.id.itReceivedData:
			openReceivedData();
			break;
		case R.id.itSetting:
			openSettings();
			break;
		case R.id.itShare:
			shareApp();
			break;
		}
		
	}

	private void setupExtras() {

	
	}
	private void setClickListeners() {
		// All five shortcut rows share this activity's onClick, which dispatches on the view id.
		videosLayout.setOnClickListener(this);
		xenderLayout.setOnClickListener(this);
		musicsLayout.setOnClickListener(this);
		explorerLayout.setOnClickListener(this);
		ringtoneLayout.setOnClickListener(this);

	
	}
	private void initViews() {

		bottomControl=findViewById(R.id.llMainBottomControl);
		explorerLayout=findViewById(R.id.llExplorer);
		xenderLayout=findViewById(R.id.llXender);
		musicsLayout=findViewById(R.id.llMusics);
		ringtoneLayout=findViewById(R.id.llRingtone);
        videosLayout=findViewById(R.id.llVideos);
		ringtoneText=findViewById(R.id.tvRingtone);
		explorerText=findViewById(R.id.tvExplorer);
		gamesText=findViewById(R.id.tvGames);
		musicsText=findViewById(R.id.tvMusics);
		videosText=findViewById(R.id.tvVideos);


		// Must be assigned before any drawer item reaches handleMenuItem, which dereferences it.
		shadowView=findViewById(R.id.shadowView);

		toolbar=findViewById(R.id.tbMain);
        setSupportActionBar(toolbar);
        // Depends on toolbar being assigned just above.
        setupToolbarNavigation();
        drawerLayout=findViewById(R.id.drawerLayout);
		// refresh the options menu whenever the drawer opens or closes
		drawerToggle=new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout,R.string.drawer_open, R.string.drawer_close) {
			@Override
			@TargetApi(11)
			public void onDrawerOpened(View v) {
				super.onDrawerOpened(v);
				// API 11 and above use the framework call; older versions fall back to the
				// support-library variant.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					invalidateOptionsMenu();
				else
					MainDrawerActivity.this.supportInvalidateOptionsMenu();
			}

			@Override
			@TargetApi(11)
			public void onDrawerClosed(View v) {
				super.onDrawerClosed(v);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					invalidateOptionsMenu();
				else
					MainDrawerActivity.this.supportInvalidateOptionsMenu();
			}
		};
		// The toggle receives drawer events, and syncState aligns its indicator with the drawer's
		// current open or closed state.
		drawerLayout.setDrawerListener(drawerToggle);
		drawerToggle.syncState();
		navigationView = findViewById(R.id.navigationView);
		userNameView= navigationView.getHeaderView(0).findViewById(R.id.user_name);
		// Shows model and release at first, e.g. model "Phone A" and release "10" give "Phone
		// A-10". With no stored name, the trimmed model "Phone A" is saved while the header keeps
		// "Phone A-10"; on later launches the stored "Phone A" replaces it.
		userNameView.setText(android.os.Build.MODEL+"-"+android.os.Build.VERSION.RELEASE);
		if(NetworkUtils.getUserName(this).isEmpty()){
			NetworkUtils.saveUserName(this, android.os.Build.MODEL.trim());
		} else {
			userNameView.setText(NetworkUtils.getUserName(this));
		}
		if(navigationView!=null){
			setupNavigation();
		}

	}
	private View shadowView;

	private void setupNavigation() {
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(final MenuItem menuItem) {
				// Marks the picked item as checked in the drawer menu.
				menuItem.setChecked(true);
				drawerLayout.closeDrawers();
				Message msg=new Message();
				msg.what=menuItem.getItemId();
				// handle the item shortly after the drawer starts closing
				messageHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						handleMenuItem(menuItem.getItemId());
					}
				}, 100);

				// Returning true tells NavigationView the selection was handled and should show as
				// selected.
				return true;
			}
		});
	}
	private void setupToolbarNavigation() {
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @TargetApi(14)
            @Override
            public void onClick(View v) {
                // START follows layout direction on API 14 and above; older versions fall back to
                // the fixed LEFT edge.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    drawerLayout.openDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
	}
	private static final int ACTION_MY_CREATIONS=101;
	/**
	 * Defaults to 0, so closing an ad opens nothing extra until the My Musics item sets
	 * ACTION_MY_CREATIONS.
	 */
	private int pendingAction;

	private void openSettings() {
		startActivity(new Intent(this,SettingActivity.class));
		// Finishes this activity, so Back from settings does not return to the drawer screen.
		finish();
	}

	private InterstitialAd interstitialAd;
	
	private void setupAds() {
		// The banner gets one request each time setupContent runs.
		AdView adView= findViewById(R.id.adView);
		adView.loadAd(new AdRequest.Builder().build());
		interstitialAd=new InterstitialAd(this);
		interstitialAd.setAdUnitId(getString(R.string.admob_inter_id));
		AdRequest adRequest=new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
		// On close, the pending target opens first and a fresh ad is then requested so the next
		// tap can show one.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				if(pendingAction==ACTION_MY_CREATIONS)
					openMyCreations();
				reloadInterstitialAd();
			}
		});
		
	}
	/**
	 * Reuses the same InterstitialAd instance and only issues a new load request.
	 */
	private void reloadInterstitialAd() {
		AdRequest adRequest=new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}
	private void openMyCreations() {
		startActivity(new Intent(this, GeneralMyCreation.class));
		overridePendingTransition(0,0);
		finish();
	}
	private void openReceivedData() {
		startActivity(new Intent(this, ReceivedDataActivity.class));
		overridePendingTransition(0,0);
		finish();
	}

	/**
	 * Calls the superclass onCreate itself, then sets the shared drawer layout, so a subclass
	 * passes its own layout here from its onCreate.
	 */
	protected void setupContent(Bundle savedInstanceState, int layout) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drawer_main);
		container=findViewById(R.id.container);
		// With a null parent, the root element's layout_ attributes from XML are not applied;
		// addView then gives the view the container's default layout params.
		View view= LayoutInflater.from(this).inflate(layout, null);
		container.addView(view);
		// initViews must run before setClickListeners and setupAds, since those use the views it
		// looks up.
		initViews();
		setupExtras();
		setClickListeners();
		setupAds();
        setupStatusBar();


	}
    @Override
    public void setupStatusBar(){
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Clearing the translucent flag and enabling system bar backgrounds are both needed for
        // setStatusBarColor to paint the bar.
        window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimary));
    }
	public void showExitDialog(){
		androidx.appcompat.app.AlertDialog.Builder dialog=new androidx.appcompat.app.AlertDialog.Builder(this,R.style.AppAlertDialog);
		// Not cancelable, so Back or an outside tap cannot dismiss it; only the two buttons close
		// it.
		dialog.setCancelable(false);
		dialog.setTitle("Exit");
		dialog.setMessage("Are you sure want to Exit?");
		dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Sends the user to the home screen, then finish removes this activity.
				Intent i1 = new Intent(Intent.ACTION_MAIN);
				i1.addCategory(Intent.CATEGORY_HOME);
				i1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i1);
				finish();
			}
		});
		dialog.show();

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	@SuppressLint("WrongConstant")
	@Override
	public void onBackPressed() {
		// An open drawer is closed first; only a closed drawer leads to the exit dialog.
		if(drawerLayout.isDrawerOpen(Gravity.START)){
			drawerLayout.closeDrawers();
		} else if(!drawerLayout.isDrawerOpen(Gravity.START)){
			showExitDialog();
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// Each shortcut id maps to a target activity; an unknown id returns before the unassigned
		// intent is used.
		switch (v.getId()) {

		case R.id.llMusics:
			intent = new Intent(this, AudioListActivity.class);
			break;
        case R.id.llVideos:
            intent = new Intent(this, VideoListActivity.class);
            break;

		case R.id.llRingtone:
			intent = new Intent(this, RingtoneMainActivity.class);
			break;
		case R.id.llExplorer:
			intent = new Intent(this, MyVideoMP3Activity.class);
			break;

		case R.id.llXender:
			intent = new Intent(this, MainActivity.class);
			break;

		default:
			return;
		}
		startActivity(intent);
		overridePendingTransition(0, 0);
		finish();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle must see configuration changes to keep its indicator correct, and the drawer
		// is closed on changes such as rotation.
		drawerToggle.onConfigurationChanged(newConfig);
		drawerLayout.closeDrawers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_game_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only action_games is handled, yet true is returned for every item, so no item reaches
		// default handling.
		switch (item.getItemId()) {
		case R.id.action_games:
			openGames();
			break;

		}
		return true;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		pendingRefresh=false;
		// Reinstalls the menu icon and its drawer-opening listener each time the activity returns
		// to the foreground.
		setupToolbarNavigation();


	}

}
