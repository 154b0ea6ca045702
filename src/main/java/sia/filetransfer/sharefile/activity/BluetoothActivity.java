/*
 * Shares this app's own installed package file over Bluetooth. onCreate reads the package's
 * sourceDir into filePath and wires the start button to onShareClicked. When a Bluetooth adapter
 * exists, onShareClicked asks the system to make the device discoverable for 800 seconds. Once
 * that request is accepted, onActivityResult builds a SEND intent that carries a FileProvider URI
 * for filePath. It sends that intent straight to the activity from the com.android.bluetooth
 * package instead of showing a chooser, and the toolbar's up arrow finishes the screen.
 */
package sia.filetransfer.sharefile.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.List;

import sia.filetransfer.sharefile.base.BaseActivity;

public class BluetoothActivity extends BaseActivity {
    private Button startButton;
    /**
     * Null on hardware without Bluetooth; onShareClicked checks for that before asking for
     * discoverability.
     */
    BluetoothAdapter bluetoothAdapter;
    String filePath;
    private Toolbar toolbar;
    public BluetoothActivity() {
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public void initLayout() {
            setContentView(R.layout.activity_bluetooth);
    }

    @Override
    public void initData() {
        super.initData();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.bluetooh_invite_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The discoverable request reports the accepted duration in seconds as its result code, so
        // 800 matches the DISCOVERABLE_DURATION sent in requestDiscoverable and request code 1
        // matches its startActivityForResult call; a refusal comes back as RESULT_CANCELED and
        // ends up in this branch.
        if (resultCode != 800 || requestCode != 1) {
            Toast.makeText(this, "Bluetooth is cancelled", Toast.LENGTH_LONG).show();
            return;
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction("android.intent.action.SEND");
        shareIntent.setType("*/*");
        // The authority must match a provider declared for this app, or getUriForFile throws
        // IllegalArgumentException.
        shareIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this, "sia.filetransfer.sharefile.provider", new File(this.filePath.toString())));
        boolean found = false;
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (list.size() > 0) {
            String activityName = null;
            String packageName = null;
            // Takes the first activity from the com.android.bluetooth package; when the query
            // returns an empty list, nothing is started and no message is shown.
            for (ResolveInfo resolveInfo : list) {
                packageName = resolveInfo.activityInfo.packageName;
                if (packageName.equals("com.android.bluetooth")) {
                    activityName = resolveInfo.activityInfo.name;
                    found = true;
                    break;
                }
            }
            if (!found) {
                Toast.makeText(this, "Bluetooth han't been found", Toast.LENGTH_LONG).show();
                return;
            }
            // Naming the exact class sends the intent to that one activity, so the system chooser
            // is never shown.
            shareIntent.setClassName(packageName, activityName);
            startActivity(shareIntent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.startButton = (Button) findViewById(R.id.btn_bluetooth_start);
        try {
            // sourceDir is the path of this app's installed package file, so that file is what
            // gets shared.
            this.filePath = getPackageManager().getApplicationInfo(getPackageName(), 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareClicked();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

    public void onShareClicked() {
        if (this.filePath.equals(null)) {
            Toast.makeText(this, "Please select a file.", Toast.LENGTH_LONG).show();
        } else if (this.bluetoothAdapter != null) {
            requestDiscoverable();
        } else {
            Toast.makeText(this, "Device not support bluetooth", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
    }

    @Override
    public void setupObservers() {
        super.setupObservers();
    }

    public void requestDiscoverable() {
        Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE");
        // Given in seconds; onActivityResult expects this same 800 back as the result code.
        intent.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 800);
        startActivityForResult(intent, 1);
    }
}
