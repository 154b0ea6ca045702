/*
 * Shows one image file, loaded by Glide from the path in the PicturePath intent extra, under a
 * toolbar titled View Image; the home item finishes the activity, and onResume registers it with
 * MyApplication as the current activity.
 */
package sia.filetransfer.sharefile.activity;

import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.example.coman.MyApplication;
import com.mpclassic.mpc.hd.R;

import java.io.File;

import sia.filetransfer.sharefile.base.BaseActivity;

public class PictureActivity extends BaseActivity {
    private ImageView imageView;
    private Toolbar toolbar;

    @Override
    public void initLayout() {
        setContentView(R.layout.activity_picture);
    }

    @Override
    public void initData() {
        super.initData();
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbar.setTitle("View Image");
        setSupportActionBar(this.toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyApplication) getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        // The caller must put PicturePath in the intent, because a missing extra makes the File
        // constructor throw NullPointerException.
        File file = new File(getIntent().getStringExtra("PicturePath"));
        this.imageView = (ImageView)findViewById(R.id.iv_picture_watch);
        Glide.with(this).load(file).into(this.imageView);

    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
    }
}
