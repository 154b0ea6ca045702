/*
 * A base activity whose onCreate runs a fixed setup sequence for subclasses, of which only
 * initLayout is required. Pressing back always opens VideoListActivity in place of the current
 * screen.
 */
package sia.filetransfer.sharefile.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.example.videoplayer.activity.VideoListActivity;

public abstract class BaseActivity extends AppCompatActivity
{


    public abstract void initLayout();

    public void initData() {

    }

    public void initListeners() {

    }

    public void setupToolbar() {

    }

    public void setupObservers() {
        // Optional
    }


    @Override
    public void onBackPressed() {

        // The new screen starts in a new task, and finish() removes this activity, so back does
        // not return to it.
        Intent nextScreen= new Intent(BaseActivity.this, VideoListActivity.class);
        nextScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(nextScreen);
        finish();



    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These hooks run in this order after super.onCreate, with initLayout first, so each later
        // hook can use what initLayout set up.
        initLayout();
        initData();
        initListeners();
        setupToolbar();
        setupObservers();
    }

}
