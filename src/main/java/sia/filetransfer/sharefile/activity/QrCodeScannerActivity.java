/*
 * Scans a QR code with the camera and returns its content to the caller. The text is read as JSON
 * into a LabelPair and sent back with RESULT_OK in the extra_connection_details extra. The camera
 * runs only between onResume and onPause. A code that cannot be parsed sends the view back to
 * scanning instead of closing the screen.
 */
package sia.filetransfer.sharefile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.Result;
import com.google.gson.Gson;
import com.mpclassic.mpc.hd.R;

import java.io.Serializable;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import sia.filetransfer.sharefile.appinfo.LabelPair;

public class QrCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scanner);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.scan_qr_code));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The navigation arrow and the home menu item both go through onBackPressed, so either one
        // leaves without setting a result.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        scannerView = (ZXingScannerView) findViewById(R.id.qrdecoderview);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before startCamera so that a code decoded straight away is delivered
        // to handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void handleResult(Result result) {
        LabelPair connectionDetails;

        // Any exception in this block, whether Gson fails on text that is not valid JSON or the
        // Serializable cast fails, is caught below and scanning resumes.
        try {
            Intent returnIntent = new Intent();

            connectionDetails = new Gson().fromJson(result.getText(), LabelPair.class);
            returnIntent.putExtra("extra_connection_details", (Serializable) connectionDetails);

            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            // continue scanning
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }

    }
}
