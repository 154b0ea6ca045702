/*
 * Covers the extra screens of the share feature, each driven through Robolectric with the rig's
 * shadows. The settings switch turns transfer notifications off, and a receive on the transfer
 * screen then updates the counter without posting anything. The profile screen, opened for a
 * result from the main header, saves a name and avatar, and the main screen shows them after the
 * result is passed back by hand. The Bluetooth invite asks for discoverability and then shares the
 * app's own APK through a FileProvider URI. The remaining tests check that the share screen opens
 * without the drawer, that a folder selection survives a Parcel round trip, and that the picture
 * viewer shows a file given by path.
 */
package sia.filetransfer.sharefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.coman.MainDrawerActivity;
import com.mpclassic.mpc.hd.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import sia.filetransfer.sharefile.activity.BluetoothActivity;
import sia.filetransfer.sharefile.activity.FileTransferActivity;
import sia.filetransfer.sharefile.activity.PictureActivity;
import sia.filetransfer.sharefile.activity.ProfileActivity;
import sia.filetransfer.sharefile.activity.SettingActivity;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.selection.ShareSelection;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.NetworkUtils;
import sia.filetransfer.sharefile.utils.SenderPrefs;

/** Settings, profile, Bluetooth invite and picture viewer of the share part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShareRig.HotspotWifiShadow.class, ShareRig.CopyingBroadcastShadow.class})
public class ShareExtrasTest {
    // A fresh rig for each test, closed in tearDown.
    private ShareRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new ShareRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void notificationSwitchOffKeepsTheTransferScreenQuiet() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.swNotificationSetting).performClick();
        // The read passes true as the default, so getting false proves the switch stored the
        // value.
        assertFalse(SenderPrefs.getInstance(rig.app).getBoolean("key_notification", true));

        AppEntry photo = ShareRig.entry(new File(rig.app.getCacheDir(), "p.png"), 1);
        Intent receive = new Intent(rig.app, FileTransferActivity.class)
                .putExtra("receiveFileList", new ArrayList<>(Arrays.asList(photo)));
        FileTransferActivity screen = Robolectric.buildActivity(FileTransferActivity.class, receive).setup().get();
        // The end-of-file broadcast gives the index as the string "0" and puts the entry's path
        // under the md5 extra.
        rig.app.sendBroadcast(new Intent("FILE_RECEIVE_END").putExtra("index", "0").putExtra("md5", photo.getPath())
                .putExtra("filePath", "/x/p.png"));
        ShareRig.idle();
        // The counter shows one received file, while the notification manager stays empty because
        // the switch is off.
        assertEquals("Received File 1", ((TextView) screen.findViewById(R.id.txt_number_File1)).getText().toString());
        assertTrue(shadowOf(rig.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void profileFromTheHeaderSavesNameAndAvatarAndTheShareScreenShowsThem() {
        MainActivity main = rig.startMain();
        main.findViewById(R.id.profile_header).performClick();
        // The header opens the profile for a result under PERMISSION_REQUEST_CODE.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AppUtils.PERMISSION_REQUEST_CODE, asked.requestCode);

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, asked.intent).setup().get();
        ((EditText) profile.findViewById(R.id.edit_profile)).setText("Kitchen tablet");
        // The avatar is picked by the view tagged "2", which the checks below expect to resolve to
        // avatar_2 and a saved avatar of 2.
        profile.getWindow().getDecorView().findViewWithTag("2").performClick();
        shadowOf(profile).clickMenuItem(R.id.action_done);
        assertTrue(profile.isFinishing());
        // Robolectric does not deliver results between separately built activities, so the
        // profile's result is passed to main here.
        shadowOf(main).receiveResult(asked.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());

        assertEquals("Kitchen tablet", ((TextView) main.findViewById(R.id.txt_device_name)).getText().toString());
        assertEquals(R.drawable.avatar_2, shadowOf(((ImageView) main.findViewById(R.id.img_profile)).getDrawable()).getCreatedFromResId());
        assertEquals("Kitchen tablet", NetworkUtils.getUserName(rig.app));

        // renaming alone keeps the saved avatar
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, asked.intent).setup().get();
        ((EditText) again.findViewById(R.id.edit_profile)).setText("Hall tablet");
        shadowOf(again).clickMenuItem(R.id.action_done);
        // The second profile edits only the name, so the saved avatar must still be 2.
        assertEquals(2, NetworkUtils.getSavedAvatar(rig.app));
    }

    @Test
    public void bluetoothInviteSharesTheAppsOwnApkWithTheBluetoothTarget() {
        ResolveInfo bluetooth = new ResolveInfo();
        bluetooth.activityInfo = new ActivityInfo();
        bluetooth.activityInfo.packageName = "com.android.bluetooth";
        bluetooth.activityInfo.name = "com.android.bluetooth.opp.BluetoothOppLauncherActivity";
        // Registers the Bluetooth share activity as a handler for SEND with any type, so the
        // invite can find it.
        shadowOf(rig.app.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.intent.action.SEND").setType("*/*"), bluetooth);
        BluetoothActivity invite = Robolectric.buildActivity(BluetoothActivity.class).setup().get();

        invite.findViewById(R.id.btn_bluetooth_start).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(invite).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.intent.getAction());
        // Discoverability is requested for 800 seconds.
        assertEquals(800, ask.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        // Android reports the granted duration as the result code, so 800 here means the request
        // was accepted.
        shadowOf(invite).receiveResult(ask.intent, 800, null);

        Intent share = shadowOf(invite).getNextStartedActivity();
        assertEquals("com.android.bluetooth.opp.BluetoothOppLauncherActivity", share.getComponent().getClassName());
        Uri apk = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("sia.filetransfer.sharefile.provider", apk.getAuthority());
        // The shared URI must use the provider authority and end with the file name of the app's
        // installed APK.
        assertTrue(apk.getPath(), apk.getPath().endsWith(new File(rig.app.getApplicationInfo().sourceDir).getName()));
    }

    @Test
    public void shareScreenOpensWithoutTheDrawerBeforeIt() { // e.g. from a transfer notification
        // Clearing the drawer's static name view acts as if the drawer activity never ran, and the
        // share screen must still open and not finish.
        MainDrawerActivity.userNameView = null;
        assertFalse(rig.startMain().isFinishing());
    }

    @Test
    public void aPickedFolderSelectionSurvivesParcelling() {
        ShareSelection picked = new ShareSelection("/storage/emulated/0/Music/", Arrays.asList("a.mp3", "b.mp3"));
        Parcel out = Parcel.obtain();
        picked.writeToParcel(out, 0);
        // The parcel is rewound before reading. Writing the recreated selection again must give
        // the same bytes as the first write, so every field survives the round trip.
        out.setDataPosition(0);
        Parcel again = Parcel.obtain();
        ShareSelection.CREATOR.createFromParcel(out).writeToParcel(again, 0);
        assertArrayEquals(out.marshall(), again.marshall());
    }

    @Test
    public void pictureViewerShowsThePassedPicture() throws Exception {
        File picture = new File(rig.app.getCacheDir(), "seen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 40x30 PNG is written, so the viewer has a file it can decode.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<PictureActivity> viewer = Robolectric.buildActivity(PictureActivity.class,
                new Intent(rig.app, PictureActivity.class).putExtra("PicturePath", picture.getAbsolutePath())).setup();
        ImageView image = viewer.get().findViewById(R.id.iv_picture_watch);
        // Polls until the image view gets a drawable, instead of checking once right after setup.
        ShareRig.waitFor("picture", () -> image.getDrawable() != null);
        assertNotNull(image.getDrawable());
    }
}
