/*
 * Shows the videos of one folder with title, length and file size, and opens VideoPlayerActivity
 * from a tapped row. The constructor picks this folder's list out of the activity's videosByFolder
 * by the fragment's folder key and appends it to the shared MyApplication.sVideoList. A tap
 * replaces the shared list with this folder's videos before the player starts. The index in the
 * intent then points at the same video the row showed.
 */
package com.example.videoplayer.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.coman.MyApplication;
import com.example.videoplayer.activity.VideoListActivity;
import com.example.videoplayer.activity.VideoPlayerActivity;
import com.example.videoplayer.fragments.GalleryVideoFragment;
import com.example.videoplayer.model.VideoItem;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The videos of one folder tab. A tap makes this folder the player's list
 * (MyApplication.sVideoList) and opens VideoPlayerActivity on the row's index in it.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoRowHolder> {
    private final List<VideoItem> videos;
    private final Context context;

    public VideoListAdapter(GalleryVideoFragment fragment, VideoListActivity activity, Context context, int tabIndex) {
        this.context = context;
        // The fragment's folder key selects the rows of this tab.
        videos = activity.videosByFolder.get(fragment.getDirId());
        // Appends without clearing; the tap handler, not this constructor, leaves sVideoList
        // holding exactly this folder.
        MyApplication.sVideoList.addAll(videos);
    }

    @Override
    public int getItemCount() {
        // videos must be non-null, so the folder key has to exist in videosByFolder.
        return videos.size();
    }

    /** "hh:mm:ss", e.g. 3,725,000 ms gives "01:02:05". */
    public String formatDuration(long duration) {
        // Hours are not capped at a day: 90,000,000 ms gives "25:00:00".
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    @Override
    public VideoRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoRowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_gallery_video, parent, false));
    }

    @Override
    public void onBindViewHolder(final VideoRowHolder holder, int position) {
        VideoItem item = videos.get(position);
        holder.titleText.setText(item.getTitle());
        holder.durationText.setText(formatDuration(item.getDuration()));
        // Reads the file's size from disk on every bind; File.length() gives 0 for a missing file,
        // so such a row shows a zero size.
        holder.sizeText.setText(Formatter.formatFileSize(context, new File(item.getPath()).length()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Another tab may have filled the shared list since this one loaded.
                MyApplication.sVideoList.clear();
                MyApplication.sVideoList.addAll(videos);
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                // The extra holds an int index into sVideoList, taken at tap time so it reflects
                // the row's current position.
                intent.putExtra("SELECTED_VIDO_PATH", holder.getAdapterPosition());
                context.startActivity(intent);
            }
        });
    }

    public static class VideoRowHolder extends RecyclerView.ViewHolder {
        TextView titleText, durationText, sizeText;

        public VideoRowHolder(View v) {
            super(v);
            titleText = v.findViewById(R.id.tvMusicName);
            durationText = v.findViewById(R.id.tvMusicEndTime);
            sizeText = v.findViewById(R.id.tvVideoSize);
        }
    }
}
