/*
 * Edits the user's display name and avatar. onCreate fills the name field and the large avatar
 * preview from the values NetworkUtils has saved. A text watcher rechecks the name after every
 * edit, so the error under the field appears and clears as the user types. Tapping an avatar
 * choice runs onSelectAvtar, which only changes selectedAvatar and the preview. Nothing is stored
 * until the Done item passes validateInput; it then saves the avatar index and the trimmed name,
 * sets a result and finishes.
 */
package sia.filetransfer.sharefile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.mpclassic.mpc.hd.R;

import sia.filetransfer.sharefile.base.BaseActivity;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.NetworkUtils;
import sia.filetransfer.sharefile.wifi.HotspotManager;

public class ProfileActivity extends BaseActivity {
    private ImageView avatarView;
    /**
     * Starts at the saved avatar and changes only in onSelectAvtar; Done saves whatever value it
     * holds.
     */
    private int selectedAvatar;
    private EditText nameInput;
    private HotspotManager hotspotManager;
    private TextInputLayout inputLayout;
    private Toolbar toolbar;

    /**
     * Focus on the given view and open the keyboard so that the user
     * can easily enter a name.
     *
     * @param editText the view to focus
     */
    private void focusAndShowKeyboard(View editText) {
        // The keyboard mode is changed only when the view actually took focus.
        if (editText.requestFocus())
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * validate user name
     *
     * @return true if the name is valid, false otherwise
     */
    private boolean validateInput() {

        // Trimming first means a name made only of spaces counts as empty and shows the error.
        if (nameInput.getText().toString().trim().isEmpty()) {

            inputLayout.setError(getString(R.string.err_msg_profile));
            focusAndShowKeyboard(nameInput);
            return false;
        } else {
            // Turning error mode off also removes the message left by an earlier failed check.
            inputLayout.setErrorEnabled(false);
        }
        return true;
    }

    @Override
    public void initLayout() {
        setContentView(R.layout.activity_profile);
    }

    @Override
    public void initData() {
        super.initData();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.edit_profile));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hotspotManager = new HotspotManager(AppUtils.getContext());
        nameInput = findViewById(R.id.edit_profile);
        avatarView = findViewById(R.id.big_profile_img);
        // The saved value is an index into AppUtils.avatarIds, and it is shown as the preview
        // straight away.
        selectedAvatar = NetworkUtils.getSavedAvatar(this);
        avatarView.setImageResource(AppUtils.avatarIds[selectedAvatar]);
        // An empty saved name leaves the field blank.
        if (!NetworkUtils.getSavedName(this).isEmpty())
            nameInput.setText(NetworkUtils.getSavedName(this));

        inputLayout = findViewById(R.id.input_profile);
        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after each change, so clearing the field shows the error at once.
                validateInput();
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_done:
                // An invalid name leaves the screen open with the error showing and saves nothing.
                if (validateInput()) {

                    NetworkUtils.saveAvatar(this, selectedAvatar);
                    // The name is saved trimmed, so "  Sam " is stored as "Sam".
                    NetworkUtils.saveName(this, nameInput.getText().toString().trim());
                    Toast.makeText(this, "Saved Successfully.", Toast.LENGTH_LONG).show();
                    // The result code is AppUtils.SETTINGS_REQUEST_CODE rather than RESULT_OK, so
                    // the caller has to compare against that value.
                    setResult(AppUtils.SETTINGS_REQUEST_CODE, new Intent());

                    finish();
                }


                break;


        }
        // Both handled items still fall through to the superclass, whose return value is passed
        // back.
        return super.onOptionsItemSelected(item);
    }

    public void onSelectAvtar(View view) {
        // Each avatar view's tag must be a decimal index into AppUtils.avatarIds: a tag of "3"
        // selects avatarIds[3], a non-numeric tag throws NumberFormatException, and an index past
        // the end of the array throws ArrayIndexOutOfBoundsException.
        this.selectedAvatar = Integer.parseInt(view.getTag().toString());
        Logger.log("TAG", "I Value==>" + this.selectedAvatar);

        this.avatarView.setImageResource(AppUtils.avatarIds[this.selectedAvatar]);
    }

    @Override
    public void initListeners() {
        super.initListeners();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
    }

    @Override
    public void setupObservers() {
        super.setupObservers();
    }

}
