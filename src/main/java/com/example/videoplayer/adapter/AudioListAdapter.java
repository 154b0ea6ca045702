/*
 * Shows the songs of one folder as rows of title, artist and length, and opens MusicPlayer from a
 * tapped row. The constructor looks up the folder's songs by the fragment's folder key and adds
 * them to the shared MyApplication.sAudioList. Each bind fills a row and sets its tap handler. On
 * a tap the shared list is replaced by this folder's songs before MusicPlayer starts, so the index
 * put in the intent lines up with that list.
 */
package com.example.videoplayer.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.coman.MyApplication;
import com.example.videoplayer.activity.AudioListActivity;
import com.example.videoplayer.activity.MusicPlayer;
import com.example.videoplayer.fragments.AllAudioFragment;
import com.example.videoplayer.model.VideoItem;
import com.mpclassic.mpc.hd.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The songs of one folder tab. A tap makes this folder the player's list
 * (MyApplication.sAudioList) and opens MusicPlayer on the row's index in it.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.SongRowHolder> {
    /**
     * Taken from the activity's map; this adapter only reads it.
     */
    private final List<VideoItem> songs;
    private final Context context;

    public AudioListAdapter(AllAudioFragment fragment, AudioListActivity activity, Context context, int tabIndex) {
        this.context = context;
        // The fragment's folder key selects the rows of this tab.
        songs = activity.audiosByFolder.get(fragment.getDirId());
        // Appends rather than replaces, so the shared list holds these songs after whatever it
        // already held; the tap handler clears it before use.
        MyApplication.sAudioList.addAll(songs);
    }

    @Override
    public int getItemCount() {
        // songs must be non-null, so the folder key has to exist in audiosByFolder.
        return songs.size();
    }

    /** "mm:ss", e.g. 185,000 ms gives "03:05". */
    public String formatDuration(long duration) {
        // Minutes are not wrapped into hours: 3,725,000 ms gives "62:05".
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    @Override
    public SongRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_audio_song, parent, false));
    }

    @Override
    public void onBindViewHolder(final SongRowHolder holder, int position) {
        VideoItem item = songs.get(position);
        holder.titleText.setText(item.getTitle());
        holder.artistText.setText(item.getArtist());
        holder.durationText.setText(formatDuration(item.getDuration()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Another tab may have filled the shared list since this one loaded.
                MyApplication.sAudioList.clear();
                MyApplication.sAudioList.addAll(songs);
                Intent intent = new Intent(context, MusicPlayer.class);
                // The position is read at tap time, not captured at bind, so it is the row's
                // current index in songs and thus in sAudioList.
                intent.putExtra("SELECTED_AUDIO_PATH", holder.getAdapterPosition());
                context.startActivity(intent);
            }
        });
    }

    public static class SongRowHolder extends RecyclerView.ViewHolder {
        TextView titleText, artistText, durationText;

        public SongRowHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.tvMusicName);
            artistText = v.findViewById(R.id.tvArtistName);
            durationText = v.findViewById(R.id.tvMusicEndTime);
        }
    }
}
