/*
 * Binds one row per sound in the fragment's list and handles taps on it. A row shows download
 * controls until sound.downloaded is set, then set and share controls. Tapping the thumbnail of a
 * downloaded sound toggles preview playback through RingtonePlayer.playAudio; on a sound not yet
 * downloaded, it starts a download the same way the download button does. selectedPosition marks
 * the row playing in this list, and each playback tap ends in notifyDataSetChanged, so every row
 * redraws from it. fragment.downloadRingtone is called only when the sound's URL is not already in
 * RingtonePlayer.downloads and the sound is not flagged downloading.
 */
package com.example.ringtone.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.example.ringtone.activity.RingtoneMainActivity;
import com.example.ringtone.fragment.RingtoneFragment;
import com.example.ringtone.model.Sound;
import com.example.ringtone.storage.RingtonePlayer;
import com.example.ringtone.view.Indicator;
import com.example.ringtone.view.PlayRingtoneBottomDialog;
import com.mpclassic.mpc.hd.R;

import sia.filetransfer.sharefile.radarview.DonutProgress;

import java.io.File;

/**
 * Rows for one category, read from fragment.sounds. Playback state is shared through
 * RingtonePlayer's static fields, so this adapter and the activity's resetPlayingRow must agree
 * on pendingIndex and currentIndex.
 */
public class RingtoneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Position of the row playing in this list, or -1 for none. Bind draws the playing look from
     * it, and the set button or a second thumbnail tap clears it.
     */
    public int selectedPosition = -1;
    /**
     * Instance used for playAudio; the download checks create their own RingtonePlayer for
     * ensureNetwork.
     */
    RingtonePlayer player;
    /**
     * Page index of this list, set by setCategory and passed to playAudio; -1 until set.
     */
    int categoryPosition = -1;
    String categoryName = "";
    private Context context;
    private RingtoneFragment fragment;

    public RingtoneAdapter(Context context, RingtoneFragment fragment) {
        this.context = context;
        this.player = new RingtonePlayer();
        this.fragment = fragment;
    }

    /**
     * The listeners below capture position and sound at bind time and keep them until the row is
     * bound again.
     */
    private void bindViewHolder(final ViewHolder holder, final int position) {

        Log.d("ONCRE", "onBindViewHolder : " + position);

        final Sound sound = fragment.sounds.get(position);

        holder.title.setText(sound.name);
        holder.endTime.setVisibility(View.GONE);
        holder.useButton.setText("Set");


        // Download state decides which control group is visible: downloadLayout while the file is
        // not local, useLayout once it is.
        boolean showDownload;
        if (sound.downloaded) {
            showDownload = false;
            holder.downloadLayout.setVisibility(View.GONE);
            holder.useLayout.setVisibility(View.VISIBLE);
        } else {
            showDownload = true;
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.useLayout.setVisibility(View.GONE);
        }

        // With no row selected, the play visuals are left as they are. Because getItemViewType
        // gives each position its own type, a holder only returns to the same row, so that state
        // belongs to this row.
        if (selectedPosition != -1) {
            if (selectedPosition == position) {
                holder.thumbnail.setSelected(true);
                holder.thumbnail.setImageResource(R.drawable.icon_ringtone_thumb_select);
                holder.playPauseIcon.setImageResource(R.drawable.ic_icon_pause);
                holder.playIndicator.setVisibility(View.VISIBLE);
                Log.d("check", "T checked=" + selectedPosition + "  Position=" + position);
            } else {

                holder.thumbnail.setSelected(false);
                holder.playPauseIcon.setImageResource(R.drawable.icon_player_play);
                holder.thumbnail.setImageResource(R.drawable.icon_ringtone_thumb);
                holder.playIndicator.setVisibility(View.GONE);
                Log.d("check", "F checked=" + selectedPosition + "  Position=" + position);
            }
        }

        // A sound being downloaded shows its progress ring in place of the button. Progress is
        // cast to int against the max of 100 set in ViewHolder, e.g. 42.7 becomes 42.
        if (showDownload) {
            Log.d("CCC", position + "isAvailableOffline==false");
            if (sound.downloading) {
                Log.d("CCCCC", position + "isDownloading==true:::" + sound.progress);
                holder.downloadButton.setVisibility(View.GONE);
                holder.downloadProgress.setVisibility(View.VISIBLE);
                holder.downloadProgress.setProgress((int) sound.progress);
            } else {
                Log.d("CCC", position + "isDownloading==false");
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadProgress.setVisibility(View.GONE);
            }
        }


        holder.useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A null or released shared player throws here; the catch lets the dialog
                    // still open.
                    RingtonePlayer.mediaPlayer.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // resetPlayingRow runs while pendingIndex still names the playing row, so that
                // row's visuals get reset. Only then is pendingIndex cleared.
                selectedPosition = -1;
                ((RingtoneMainActivity) context).resetPlayingRow();
                RingtonePlayer.pendingIndex = -1;

                holder.thumbnail.setSelected(false);
                holder.playPauseIcon.setImageResource(R.drawable.icon_player_play);
                holder.thumbnail.setImageResource(R.drawable.icon_ringtone_thumb);
                holder.playIndicator.setVisibility(View.GONE);
                // The dialog gets the downloaded file's local path and the sound's name.
                PlayRingtoneBottomDialog dialog = PlayRingtoneBottomDialog.newInstance(sound.getLocalPath(), sound.getName());
                dialog.show(((RingtoneMainActivity) context).getSupportFragmentManager(), PlayRingtoneBottomDialog.TAG);

                // Block repeated taps for a second
                holder.useButton.setEnabled(false);
                // Handler() binds to the current thread's looper, the UI thread in a click
                // listener, so the button is re-enabled there after 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        holder.useButton.setEnabled(true);
                    }
                }, 1000);
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareRingtone(sound.getLocalPath(), context);
            }
        });


        holder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Downloaded sounds toggle playback; others take the download path below.
                if (fragment.sounds.get(position).downloaded) {
                    Log.d("SELELLELLEPOS", "cp" + selectedPosition + "==" + position);

                    // The thumbnail's selected flag is the row's play state: it is flipped first
                    // and then read to decide whether to start or stop.
                    if (holder.thumbnail.isSelected()) {
                        holder.thumbnail.setSelected(false);
                        holder.playPauseIcon.setImageResource(R.drawable.icon_player_play);
                        holder.thumbnail.setImageResource(R.drawable.icon_ringtone_thumb);
                        holder.playIndicator.setVisibility(View.GONE);
                    } else {
                        holder.thumbnail.setSelected(true);
                        holder.playPauseIcon.setImageResource(R.drawable.ic_icon_pause);
                        holder.thumbnail.setImageResource(R.drawable.icon_ringtone_thumb_select);
                        holder.playIndicator.setVisibility(View.VISIBLE);
                    }

                    if (holder.thumbnail.isSelected()) {
                        selectedPosition = position;
                        Log.d("SELELLELLE", "cp" + selectedPosition + "==" + position);
                        if (fragment.sounds.get(position).getName() != null) {
                            ((RingtoneMainActivity) context).resetPlayingRow();
                            // The boolean matches the new selected state: true here, false in the
                            // branch that deselects.
                            player.playAudio(fragment.sounds.get(position).getLocalPath(), true, categoryPosition);

                            // Lets resetPlayingRow find this row again later to reset its
                            // visuals.
                            RingtonePlayer.pendingIndex = position;
                        }
                    } else {
                        Log.d("SELELLELLE", "cp-1");
                        selectedPosition = -1;
                        player.playAudio(fragment.sounds.get(position).getLocalPath(), false, categoryPosition);
                    }
                    // Redraws every row from selectedPosition, so a row that was playing before
                    // shows the play icon again.
                    notifyDataSetChanged();
                } else {
                    // The download goes ahead only when ensureNetwork returns true.
                    boolean check = new RingtonePlayer().ensureNetwork(context, true);
                    if (check) {

                        String find_uri = sound.url;
                        Log.d("SONGGGGG", "find_uri" + find_uri);
                        boolean found_flag = false;
                        // Linear scan for a download already listed for this URL, matched by exact
                        // path string.
                        for (int i = 0; i < RingtonePlayer.downloads.size(); i++) {
                            if (RingtonePlayer.downloads.get(i).path.equals(find_uri)) {
                                found_flag = true;
                                Log.d("SONGGGGG", "if find_uri");
                                break;
                            }
                        }
                        if (!found_flag) {
                            Log.d("SONGGGGG", "if false find_uri" + sound.url);
                            // The downloading flag is set before the call, so another tap before
                            // the download is listed is ignored, and the next bind shows the
                            // progress ring.
                            if (!sound.downloading) {
                                sound.downloading = true;
                                fragment.downloadRingtone(sound.url, sound.name);
                            }
                        }
                    }
                }
            }
        });

        // Same checks and download call as tapping the thumbnail of a sound that is not
        // downloaded.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean check = new RingtonePlayer().ensureNetwork(context, true);

                if (check) {

                    String find_uri = sound.url;
                    Log.d("SONGGGGG", "find_uri" + find_uri);
                    boolean found_flag = false;
                    for (int i = 0; i < RingtonePlayer.downloads.size(); i++) {
                        if (RingtonePlayer.downloads.get(i).path.equals(find_uri)) {
                            found_flag = true;
                            Log.d("SONGGGGG", "if find_uri");
                            break;
                        }
                    }
                    if (!found_flag) {
                        Log.d("SONGGGGG", "if false find_uri" + sound.url);
                        if (!sound.downloading) {
                            sound.downloading = true;
                            fragment.downloadRingtone(sound.url, sound.name);
                        }
                    }
                }
            }
        });
    }

    /**
     * Shares song_path through FileProvider with the package name plus ".provider" as authority. The manifest must
     * declare that authority and the file must sit under its configured paths, or getUriForFile
     * throws IllegalArgumentException.
     */
    private void shareRingtone(String song_path, Context activity) {
        File newfile = new File(song_path);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.get_free_) + activity.getString(R.string.app_name) + " Music at here : https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        share.putExtra(Intent.EXTRA_TITLE, "Sample Tunes : Clip Creator");
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", newfile));
        // Without the read grant, the receiving app cannot open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share_audio)));
    }

    @Override
    public int getItemCount() {
        // One row per sound: bind has no extra row to show.
        return fragment.sounds.size();
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only for the position it was created for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        // Inflated against the parent without attaching, so the row's layout params come from the
        // RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_ringtone_item, viewGroup, false);
        return new RingtoneAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, final int position) {

        final ViewHolder holder = (ViewHolder) genericHolder;
        bindViewHolder(holder, position);
    }

    /**
     * Takes the list's category name and page index; the index is passed on to playAudio.
     */
    public void setCategory(String categoryName, int position) {
        this.categoryName = categoryName;
        this.categoryPosition = position;
    }

    /**
     * Caches the row's views. playIndicator is private but still readable by the enclosing
     * adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        protected TextView title;
        protected ImageView thumbnail;
        protected TextView useButton;
        protected TextView endTime;
        protected ImageView shareButton;
        protected LinearLayout imageLayout;
        protected LinearLayout downloadLayout;
        protected LinearLayout useLayout;
        protected ImageView downloadButton;
        protected ImageView playPauseIcon;
        protected DonutProgress downloadProgress;
        private Indicator playIndicator;

        public ViewHolder(View view) {

            super(view);

            this.title = view.findViewById(R.id.tvMusicName);
            this.thumbnail = view.findViewById(R.id.image_content);
            this.useButton = view.findViewById(R.id.tvUseMusic);
            this.endTime = view.findViewById(R.id.tvMusicEndTime);
            this.shareButton = view.findViewById(R.id.ivShare);
            this.imageLayout = view.findViewById(R.id.image_layout);
            this.downloadLayout = view.findViewById(R.id.ll_download);
            this.useLayout = view.findViewById(R.id.llUseMusic);
            this.downloadButton = view.findViewById(R.id.iv_dowload);
            this.playPauseIcon = view.findViewById(R.id.ivPopularPlayPause);
            this.downloadProgress = view.findViewById(R.id.donut_progress);
            this.playIndicator = view.findViewById(R.id.indicator);
            // Sets the scale that bind's setProgress values are read against.
            downloadProgress.setMax(100);
        }
    }
}
