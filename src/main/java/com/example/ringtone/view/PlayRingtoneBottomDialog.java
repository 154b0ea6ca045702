/*
 * Shows a bottom sheet that plays an audio file from a path, lets the user pause and scrub it,
 * share it, or make it the device's default ringtone. newInstance packs the path and display name
 * into arguments, onAttach keeps the context, and onViewCreated reads the arguments, binds the
 * views, wires the listeners and calls setPlayerData, which starts playback at once through
 * togglePlayback. The mediaPlayer field is shared by togglePlayback, its completion listeners, the
 * seek bar listener and onPause and onStop, and a null player means the next play builds a new
 * one. A Handler loop repaints progress every 100 ms while playing. The ringtone action runs
 * setAsRingtone, then the write-settings check, then setRingtone, which copies the file on a
 * background thread and registers the copy with MediaStore, through insertRingtone on Android Q
 * and later.
 */
package com.example.ringtone.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.example.coman.MyApplication;
import com.example.coman.StoragePaths;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.mpclassic.mpc.hd.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements View.OnClickListener so a single onClick handles the close, play and action views,
 * telling them apart by view id.
 */
public class PlayRingtoneBottomDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    ///////declaration of variables
    public static String TAG = "PlayRingtoneBottomDialog";
    /**
     * Filled from the arguments in readArguments. It is used both as a Uri string for
     * MediaPlayer.create and as a plain file path for copying and sharing.
     */
    String songPath;
     /**
      * Null until the first play, and null again after completion or onStop. togglePlayback uses
      * that null to choose between creating a player and resuming the paused one.
      */
     MediaPlayer mediaPlayer;
    String songName;
    SeekBar seekBar;
    TextView startCounter, endCounter, songNameText;
    ImageView playPauseButton, closeButton;
    LinearLayout ringtoneLayout, alarmLayout, contactLayout, shareLayout;
    TextView ringtoneText, alarmText, contactText, shareText;
    /**
     * Made visible while audio plays and hidden on pause, completion and stop.
     */
    Indicator indicator;
    /**
     * Every progress-loop runnable is posted here, and each pause or completion path clears it
     * with removeCallbacksAndMessages(null), which ends the 100 ms loop.
     */
    private Handler handler = new Handler();
    int requestCode = 101;
    private boolean wasPlaying = true;
    /**
     * Set in onAttach. It is cast to Activity for runOnUiThread, so it must be an Activity.
     */
    Context context;

    /**
     * Its measured height becomes the sheet height in expandBottomSheet.
     */
    private LinearLayout rootLayout;
    /**
     * The name must be non-null. An empty name falls back to MyApplication.getFileName(path), so
     * ("/x/a.mp3", "") stores whatever that helper returns for the path.
     */
    public static PlayRingtoneBottomDialog newInstance(String path, String name) {

        Bundle args = new Bundle();
        args.putString("songName", name.equalsIgnoreCase("") ? MyApplication.getFileName(path) : name);
        args.putString("songPath", path);
        PlayRingtoneBottomDialog fragment = new PlayRingtoneBottomDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs from the dialog's show listener, by which time rootLayout has been measured. It sets
     * the sheet to the content height and forces STATE_EXPANDED, so the whole layout shows instead
     * of a peek height.
     */
    private void expandBottomSheet(BottomSheetDialog dialog) {
        FrameLayout sheet = dialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        ViewGroup.LayoutParams layoutParams = sheet.getLayoutParams();

        if (layoutParams != null) {
            layoutParams.height = rootLayout.getMeasuredHeight();
        }
        sheet.setLayoutParams(layoutParams);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Used on Q and later, where the path column is not written. It inserts a new external audio
     * row (title, MIME type, IS_RINGTONE), streams the file's bytes into that row's output stream,
     * then makes the row the default ringtone. It runs on setRingtone's worker thread, so the
     * toast is posted to the UI thread.
     */
    public static void insertRingtone(File ringtone, Context context) {
        Log.d("Ringtone", "version  29");

        // We use content resolver and the MediaStore to insert the Uri
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.TITLE,ringtone.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        Uri uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // Copy the file's bytes into the new media entry
            try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                // The whole file is read into one array sized from File.length(), so the file is
                // held in memory all at once.
                byte[] bytes = new byte[(int) ringtone.length()];
                BufferedInputStream bis;
                try {
                    bis = new BufferedInputStream(new FileInputStream(ringtone));
                    bis.read(bytes, 0, bytes.length);
                    bis.close();
                    os.write(bytes);
                    os.close();
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This runs even when the copy above threw, because both catch blocks only print the
            // error.
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
            ((Activity)context).runOnUiThread(() -> {
                Toast.makeText(context, context.getString(R.string.rintone_seted), Toast.LENGTH_SHORT).show();
            });
            Log.d("Ringtone", "New Uri : " + uri);

    }
    /**
     * Does nothing for a null path. On a new thread it copies the source to the fixed file
     * ringtone_unpress.mp3 under appRootFolder/Ringtone, so each call overwrites the previous
     * copy, and then registers that copy as the ringtone.
     */
    public static void setRingtone(String path, Context context) {
        new Thread(() -> {
            try {
                if (path != null) {
                    String mntPath = StoragePaths.appRootFolder+ File.separator+"Ringtone"+ File.separator + "ringtone_unpress.mp3";
                    File originalSdFile = new File(mntPath);
                    String sdDir = StoragePaths.appRootFolder+ File.separator+"Ringtone";
                    // copyFile logs its errors and does not throw, so registration continues
                    // whether or not the copy succeeded.
                    copyFile(path, mntPath,sdDir);
                    Log.d("Ringtone", "path : " + path);
                    // From Q on, registration goes through the content stream in insertRingtone,
                    // and the legacy DATA-column path below is skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        insertRingtone(originalSdFile, context);
                        return;
                    }
                    Uri uri;

                    // Before Q the row points MediaStore at the copied file itself through the
                    // DATA column, so no bytes are streamed.
                    ContentValues content = new ContentValues();
                    content.put(MediaStore.MediaColumns.DATA, originalSdFile.getAbsolutePath());
                    content.put(MediaStore.MediaColumns.TITLE, "" + originalSdFile.getName());
                    content.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    content.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");

                    // getContentUriForPath chooses the audio table that fits the file's location.
                    // The delete that follows removes any row that already has the same DATA path,
                    // so repeated calls leave one row rather than duplicates.
                    uri = MediaStore.Audio.Media.getContentUriForPath("file://" + originalSdFile.getAbsolutePath());
                    // Remove any earlier entry for the same file before inserting it again
                    context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=\"" + originalSdFile.getAbsolutePath() + "\"", null);

                    Uri newUri = context.getContentResolver().insert(uri, content);
                    RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_RINGTONE,
                            newUri

                    );

                    Log.d("Ringtone", "New Uri : " + newUri);
                    ((Activity)context).runOnUiThread(() -> {
                        Toast.makeText(context, context.getString(R.string.rintone_seted), Toast.LENGTH_SHORT).show();
                    });

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * The seek bar is marked not clickable, but dragging still reaches the change listener below.
     */
    private void setListeners() {
        playPauseButton.setOnClickListener(this);
        seekBar.setClickable(false);
        ringtoneLayout.setOnClickListener(this);
        alarmLayout.setOnClickListener(this);
        contactLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {

                // The bar counts in 100 ms steps. Rounds up to whole seconds and zero-pads below 10,
                // e.g. progress 15 gives ceil(1.5) = 2 and shows "0:02", while 120 shows "0:12".
                int roundedProgress = (int) Math.ceil(progressValue / Float.valueOf("10"));

                if (roundedProgress < 10) {
                    startCounter.setText("0:0" + roundedProgress);
                } else {
                    startCounter.setText("0:" + roundedProgress);
                }

                double percent = progressValue / (double) seekBar.getMax();
                int offset = seekBar.getThumbOffset();
                int seekWidth = seekBar.getWidth();
                int val = (int) Math.round(percent * (seekWidth - 2 * offset));
                // Example: dragging to 30 while paused first shows "0:03". setProgress(0) then
                // fires this listener again with 0, which shows "0:00" and skips this branch, so
                // the bar snaps back instead of seeking.
                if(progressValue>0 && mediaPlayer != null){
                    if (!mediaPlayer.isPlaying()){
                        playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_player_play));
                        seekBar.setProgress(0);

                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Seeking happens only while playing. Progress counts 100 ms steps, so 45 seeks to
            // 4500 ms.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(seekBar.getProgress() * 100);
                }

            }
        });
    }

    /**
     * Chooses among three branches: pause a playing player, create and start a new one when the
     * field is null, or resume the paused one. The create and resume branches each re-register the
     * completion listener and restart the progress loop that pausing cleared.
     */
    private void togglePlayback() {
        try {
            // Pausing keeps the player so it can resume from the same position, and clears the
            // handler to stop the progress repaint.
            if (mediaPlayer !=null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                handler.removeCallbacksAndMessages(null);
                playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_player_play));
                indicator.setVisibility(View.GONE);
            }
            else {
                // MediaPlayer.create returns a player that is already prepared, so start can
                // follow directly.
                if( mediaPlayer==null && songPath !=null) {
                    try {
                        mediaPlayer = MediaPlayer.create(context, Uri.parse(songPath));
                        Log.i("viewSongPath", songPath.toString() + ":::::" + new File(songPath).length() + ":::");
                        mediaPlayer.start();

                        indicator.setVisibility(View.VISIBLE);
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                handler.removeCallbacksAndMessages(null);
                                // Uses the field, not the shadowing parameter. Stopping, resetting,
                                // releasing and nulling it makes the next toggle take the create
                                // branch and build a fresh player.
                                PlayRingtoneBottomDialog.this.mediaPlayer.stop();
                                PlayRingtoneBottomDialog.this.mediaPlayer.reset();
                                PlayRingtoneBottomDialog.this.mediaPlayer.release();
                                PlayRingtoneBottomDialog.this.mediaPlayer = null;
                                seekBar.setProgress(0);
                                startCounter.setText("0:00");
                                handler.removeCallbacksAndMessages(null);
                                playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_player_play));
                                indicator.setVisibility(View.GONE);
                            }
                        });
                        // The bar's max counts 100 ms steps. A 27,350 ms file gives max 273 and
                        // the end label "0:27".
                        seekBar.setMax(mediaPlayer.getDuration() / 100);
                        endCounter.setText("0:" + mediaPlayer.getDuration() / 1000);
                        // Updates the seek bar and counter every 100 ms while playing
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mediaPlayer != null) {
                                    int mCurrentPosition = mediaPlayer.getCurrentPosition() / 100;
                                    seekBar.setProgress(mCurrentPosition);
                                    // getCurrentPosition()/1000 is integer division, so 8,900 ms
                                    // becomes 8 and shows "0:08".
                                    int currentPosition = (int) Math.ceil(mediaPlayer.getCurrentPosition() / 1000);
                                    if (currentPosition < 10)
                                        startCounter.setText("0:0" + currentPosition);
                                    else startCounter.setText("0:" + currentPosition);
                                }
                                handler.postDelayed(this, 100);
                            }
                        });
                        playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_pause));
                        indicator.setVisibility(View.VISIBLE);
                    }
                    catch (IllegalStateException e)
                    {
                      e.printStackTrace();
                    }
                }
                else {
                    // Resume branch: the field is non-null and paused, so start continues from the
                    // paused position rather than the beginning.
                    mediaPlayer.start();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            handler.removeCallbacksAndMessages(null);
                            PlayRingtoneBottomDialog.this.mediaPlayer.stop();
                            PlayRingtoneBottomDialog.this.mediaPlayer.reset();
                            PlayRingtoneBottomDialog.this.mediaPlayer.release();
                            PlayRingtoneBottomDialog.this.mediaPlayer = null;
                            seekBar.setProgress(0);
                            startCounter.setText("0:00");
                            handler.removeCallbacksAndMessages(null);
                            playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_player_play));
                            indicator.setVisibility(View.GONE);
                        }
                    });
                    seekBar.setMax(mediaPlayer.getDuration() / 100);
                    endCounter.setText("0:" + mediaPlayer.getDuration() / 1000);
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaPlayer != null) {
                                int mCurrentPosition = mediaPlayer.getCurrentPosition() / 100;
                                seekBar.setProgress(mCurrentPosition);
                                int currentPosition = (int) Math.ceil(mediaPlayer.getCurrentPosition() / 1000);
                                if (currentPosition < 10)
                                    startCounter.setText("0:0" + currentPosition);
                                else
                                    startCounter.setText("0:" + currentPosition);

                            }
                            handler.postDelayed(this, 100);
                        }
                    });
                    playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_pause));
                    indicator.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();

        }
    }
    /**
     * From M on, WRITE_SETTINGS must be granted. Without it the system settings screen opens and
     * nothing is set, so the user has to tap the action again after granting.
     */
    private void setAsRingtone()
    {
        try{
            if (songPath != null) {
                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        if(checkWriteSettings()) {
                            if (songPath!=null){
                                Log.e("rrpath",songPath);
                                setRingtone(songPath,context);
                            }
                        }
                    }
                    else {
                        setRingtone(songPath,context);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e("rrpath",ex.getMessage());
                    Toast.makeText(context,getString(R.string.unable_to_set_ringtone), Toast.LENGTH_SHORT).show();
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Returns false below M, but setAsRingtone only calls it from M on. On a denied check it also
     * launches the permission screen.
     */
    private boolean checkWriteSettings()
    {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if(Settings.System.canWrite(context))
                return true;
            requestWriteSettings();
            return false;

        }
        return false;

    }
    /**
     * The intent targets this package's own entry in the write-settings screen. It is started from
     * the host activity, so request code 111 comes back to that activity, not to this fragment.
     */
    private void requestWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            getActivity().startActivityForResult(intent, 111);
        }


    }


    /**
     * Creates the target directory if missing, then copies in 1 KB chunks and overwrites newPath.
     * Every failure, including a missing source, is logged and swallowed.
     */
    private static void copyFile(String oldPath, String newPath,String sdDir) {

        try {
            File folder = new File(sdDir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            InputStream in = new FileInputStream(oldPath);
            OutputStream fout = new FileOutputStream(newPath);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                fout.write(buffer, 0, read);
            }
            in.close();
            fout.flush();
            fout.close();


        } catch (FileNotFoundException ex) {
            Log.e("tag", ex.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Called from onViewCreated, so the dialog starts playing as soon as it opens when a path was
     * given, and the pause icon and indicator are set to match.
     */
    private void setPlayerData(String songPath) {
        Log.e("testplayringtone","setPlayerData : "+songPath);
        try{
            if(songPath != null){
                Log.e("testplayringtone","not null call : ");
                togglePlayback();
                playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_icon_pause));
                indicator.setVisibility(View.VISIBLE);
            }
            if(songName != null){
                Log.i("viewSongNAme",""+songName);
                songNameText.setText(songName);
            }
        } catch (Exception ex)
        {
            Log.e("Erronplaysong", ex.getMessage());
            ex.printStackTrace();
        }
    }
    /**
     * A null bundle leaves both fields null, which later turns off playback and the name label.
     */
    private void readArguments(Bundle b) {
        if (null != b) {
            songPath = b.getString("songPath");
            songName = b.getString("songName");
        }
    }
    /**
     * If the player survived a pause, the play icon is shown and the indicator hidden so the
     * controls match the paused state.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("isDialogNull",""+getDialog());
        if(mediaPlayer!=null){
        if (!mediaPlayer.isPlaying()){
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_player_play));
            indicator.setVisibility(View.GONE);

        }
    }


    }

    @Override
    public void onPause() {
        // Pausing here keeps the player so that a later tap resumes from the same spot.
        super.onPause();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                wasPlaying = true;
                mediaPlayer.pause();
                // The progress loop stops with playback, as in togglePlayback; play posts it again.
                handler.removeCallbacksAndMessages(null);
            } else {
                wasPlaying =false;
            }
        }
    }

    /**
     * Unlike onPause, this gives up the player entirely, so playback after the sheet returns
     * starts from the beginning.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            // A stopped player cannot start again, so it is released and the next play takes the
            // create branch.
            mediaPlayer.release();
            mediaPlayer = null;
            playPauseButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_player_play));
            indicator.setVisibility(View.GONE);
        }
    }

    /**
     * setCancelable(false) stops outside taps and the default back handling from closing the
     * sheet. The key listener in onViewCreated handles back explicitly instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(false);
        setStyle(STYLE_NORMAL, R.style.bottomDialog);
        return inflater.inflate(R.layout.play_ringtone_bottom_dialog, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    /**
     * The order matters: arguments are read before setPlayerData uses songPath, and all views are
     * bound before setListeners and setPlayerData touch them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readArguments(getArguments());
        if (null != getDialog()) {
            // Returning true consumes the back key once dismiss has been called.
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }

        seekBar = view.findViewById(R.id.seekbarSong);
        startCounter = view.findViewById(R.id.tvStartCounter);
        endCounter = view.findViewById(R.id.tvEndCounter);
        songNameText = view.findViewById(R.id.tvSongName);

        playPauseButton = view.findViewById(R.id.ivPlayPause);
        ringtoneLayout = view.findViewById(R.id.llRingtone);
        alarmLayout = view.findViewById(R.id.llAlarm);
        contactLayout = view.findViewById(R.id.llContact);
        shareLayout = view.findViewById(R.id.llShare);

        indicator = view.findViewById(R.id.animation);

        ringtoneText = view.findViewById(R.id.tvRingtone);
        shareText = view.findViewById(R.id.tvShare);
        alarmText = view.findViewById(R.id.tvAlarm);
        contactText = view.findViewById(R.id.tvContact);
        closeButton = view.findViewById(R.id.ivClose);


        rootLayout = view.findViewById(R.id.root_layout);
        // Expansion waits for the show event because the sheet view and rootLayout's measured
        // height exist only after the dialog is laid out.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                expandBottomSheet((BottomSheetDialog)dialog);
            }
        });
        setListeners();
        setPlayerData(songPath);
    }

    /**
     * KitKat and earlier share a file Uri. Later versions use a FileProvider with authority
     * packageName + ".provider", which has to match a provider declared for the app. NEW_TASK lets
     * the chooser start from whatever context was attached.
     */
    public void shareAudio(String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        File file = new File(path);
        Uri fileUri;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            fileUri = Uri.fromFile(file);
        } else {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        intent.setType("audio/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_audio)));
    }

    /**
     * Clicks on the close, ringtone, share and play views route here by id. Any other id,
     * including the alarm and contact layouts registered in setListeners, falls to default.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivClose:
                dismiss();
                break;

            case R.id.llRingtone:
                // The path goes into the shared MyApplication field before the permission check,
                // so it is recorded even when the settings screen opens instead of the ringtone
                // being set.
                MyApplication.pendingRingtone = songPath;
                setAsRingtone();
                break;
            case R.id.llShare:
                shareAudio(songPath);
                break;
            case R.id.ivPlayPause:
                try {
                    if (songPath != null) {
                        togglePlayback();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only delegates. Releasing the player happens in onStop, not here.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


}
