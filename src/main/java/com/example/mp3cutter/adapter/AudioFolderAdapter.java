package com.example.mp3cutter.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.mp3cutter.fragment.AudioFolderFragment;
import com.example.mp3cutter.fragment.Mp3CutterFragment;
import com.example.mp3cutter.model.AudioInfo;
import com.example.mp3cutter.view.PlayMusicControllerView;
import com.example.ringtone.view.Indicator;
import com.mpclassic.mpc.hd.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The mp3 files of one folder tab of the MP3 cutter, read from mp3Fragment.audioByFolder under the
 * tab's folder key. Tapping a row (or its Cut button) selects it: the song plays and the row opens
 * its range control. On the selected row a tap on the thumbnail pauses or resumes, and Cut cuts
 * the chosen range with ffmpeg. The selected song is Mp3CutterFragment.selectedSongId, so a
 * rebind shows the same row selected.
 */
public class AudioFolderAdapter extends RecyclerView.Adapter<AudioFolderAdapter.AudioItemViewHolder> {

    /**
     * The previous row's progress loop sleeps a second between checks, so the new row's loop starts
     * only after that loop has seen progressRunning go false.
     */
    private static final long PROGRESS_START_DELAY = 1500;

    private final Mp3CutterFragment mp3Fragment;
    private final Context context;
    private final List<AudioInfo> songs;
    private final SimpleDateFormat timeFormat;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AudioFolderAdapter(AudioFolderFragment folderFragment, Mp3CutterFragment mp3Fragment, Context context) {
        this.mp3Fragment = mp3Fragment;
        this.context = context;
        this.songs = mp3Fragment.audioByFolder.get(folderFragment.getFolderId());
        timeFormat = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Each position is its own view type, so a row keeps its holder across rebinds and the progress
     * loop keeps updating the row on screen.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public AudioItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mp3_cutter_item, parent, false);
        return new AudioItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AudioItemViewHolder holder, final int position) {
        final AudioInfo song = songs.get(position);
        holder.title.setText(song.getTitle());
        holder.durationText.setText(timeFormat.format(song.getDuration()));
        if (isSelected(song)) {
            showSelected(holder);
        } else {
            showIdle(holder);
        }

        holder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelected(song)) {
                    mp3Fragment.togglePlayback();
                    showPlaying(holder, mp3Fragment.isPlaying());
                } else {
                    select(holder, song, position);
                }
            }
        });
        holder.cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isSelected(song)) {
                    mp3Fragment.runFfmpegCut(song.getPath(), song.getTitle(), holder.startTime, holder.endTime);
                } else {
                    select(holder, song, position);
                }
            }
        });
        holder.playProgressView.setOnMusicPlayControllerListener(new PlayMusicControllerView.MusicControllerListener() {
            @Override
            public void onStartTimeChanged(long timeMillis) {
                holder.startTime = timeMillis;
                holder.currentTimeText.setText(timeFormat.format(timeMillis) + " - ");
                if (isSelected(song)) {
                    // The preview jumps to the new start of the range.
                    mp3Fragment.savedPosition = timeMillis;
                    mp3Fragment.player.seekTo(timeMillis);
                }
            }

            @Override
            public void onEndTimeChanged(long timeMillis) {
                holder.endTime = timeMillis;
                holder.endTimeText.setText(timeFormat.format(timeMillis));
            }

            @Override
            public void onPlayRequested() {
                if (isSelected(song) && !mp3Fragment.isPlaying()) {
                    mp3Fragment.togglePlayback();
                }
                showPlaying(holder, mp3Fragment.isPlaying());
            }

            @Override
            public void onPauseRequested() {
                if (isSelected(song) && mp3Fragment.isPlaying()) {
                    mp3Fragment.togglePlayback();
                }
                showPlaying(holder, mp3Fragment.isPlaying());
            }
        });
    }

    private boolean isSelected(AudioInfo song) {
        return song.getId() == Mp3CutterFragment.selectedSongId;
    }

    /**
     * Makes this song the selected one: the previous row goes back to idle and its progress loop
     * ends, the range is reset to the whole song, and the song plays.
     */
    private void select(final AudioItemViewHolder holder, final AudioInfo song, int position) {
        mp3Fragment.progressRunning = false;
        mp3Fragment.resetPlayingItem();
        holder.playProgressView.setTimeRange(song.getDuration(), song.getDuration());
        mp3Fragment.playAudio(song, position);
        showSelected(holder);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSelected(song) && mp3Fragment.isAdded()) {
                    mp3Fragment.startProgressUpdates(holder);
                }
            }
        }, PROGRESS_START_DELAY);
    }

    private void showSelected(AudioItemViewHolder holder) {
        holder.thumbnail.setSelected(true);
        holder.thumbnail.setImageResource(R.drawable.icon_ringtone_thumb_select);
        holder.cutterPanel.setVisibility(View.VISIBLE);
        holder.cutButton.setSelected(true);
        holder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_selected));
        showPlaying(holder, true);
    }

    private void showPlaying(AudioItemViewHolder holder, boolean playing) {
        holder.playPauseIcon.setImageResource(playing ? R.drawable.ic_icon_pause : R.drawable.icon_player_play);
        holder.indicator.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * The same idle look that Mp3CutterFragment.resetPlayingItem gives a row.
     */
    private void showIdle(AudioItemViewHolder holder) {
        holder.thumbnail.setSelected(false);
        holder.playPauseIcon.setImageResource(R.drawable.icon_player_play);
        holder.thumbnail.setImageResource(R.drawable.icon_ringtone_thumb);
        holder.cutterPanel.setVisibility(View.GONE);
        holder.cutButton.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_gradiant_use_normal));
        holder.cutButton.setSelected(false);
        holder.indicator.setVisibility(View.GONE);
        holder.imageLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        holder.cutButton.setText("Cut");
    }

    public static class AudioItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView durationText;
        ImageView thumbnail;
        ImageView playPauseIcon;
        View imageLayout;
        Indicator indicator;
        TextView cutButton;
        RelativeLayout cutterPanel;
        TextView endTimeText;
        public PlayMusicControllerView playProgressView;
        public TextView currentTimeText;
        /** The chosen range, in milliseconds. */
        public long startTime;
        public long endTime;

        public AudioItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvMusicName);
            durationText = view.findViewById(R.id.tvMusicEndTime);
            thumbnail = view.findViewById(R.id.image_content);
            playPauseIcon = view.findViewById(R.id.ivPopularPlayPause);
            imageLayout = view.findViewById(R.id.image_layout);
            indicator = view.findViewById(R.id.indicator);
            cutButton = view.findViewById(R.id.tvUseMusic);
            cutterPanel = view.findViewById(R.id.rl_cuttor_main);
            endTimeText = view.findViewById(R.id.txt_end_time);
            playProgressView = view.findViewById(R.id.music_controller_view);
            currentTimeText = view.findViewById(R.id.txt_play_time);
        }
    }
}
