/*
 * RecyclerView adapter that lists the videos of one folder, each row showing a title, a Glide
 * thumbnail and an hh:mm:ss duration, or a search placeholder row. The constructor takes the row
 * list from VideoMp3Fragment's per-folder map, using the folder fragment's id as the key, and
 * every count and bind reads visibleItems. Tapping a row opens AudioExtractActivity with the
 * item's path as the SelectedVideoUri extra, which that activity reads to load the video.
 */
package com.example.videotomp3.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.example.videoplayer.model.VideoItem;
import com.example.videotomp3.activity.AudioExtractActivity;
import com.example.videotomp3.fragment.VideoFolderFragment;
import com.example.videotomp3.fragment.VideoMp3Fragment;
import com.mpclassic.mpc.hd.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoRowHolder> {
    /**
     * visibleItems is what the adapter shows; it starts as the same list object as folderItems, so
     * changes the fragment makes to that folder list are seen here.
     */
    List<VideoItem> folderItems;
    List<VideoItem> allItems;
    List<VideoItem> visibleItems;

    VideoFolderFragment folderFragment;
    VideoMp3Fragment mp3Fragment;
    Context context;

    private RequestManager glideManager;

    public VideoListAdapter(VideoFolderFragment folderFragment, VideoMp3Fragment mp3Fragment, Context context) {
        this.folderFragment = folderFragment;
        this.mp3Fragment = mp3Fragment;
        this.context = context;

        // The starting rows are the folder list keyed by whatever getFolderId() returns, not
        // allVideos, and visibleItems shares that same list object.
        folderItems = mp3Fragment.videosByFolder.get(folderFragment.getFolderId());
        allItems = mp3Fragment.allVideos;
        visibleItems = folderItems;
        // Glide requests are tied to the fragment's lifecycle.
        glideManager = Glide.with(mp3Fragment);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public VideoListAdapter.VideoRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    /**
     * Splits milliseconds into hours, the minutes left after whole hours and the seconds left
     * after whole minutes: 3,725,000 ms gives 1 h, 62−60=2 min and 3725−3720=5 s, so "01:02:05".
     * Hours above 99 simply print more digits.
     */
    public String formatDuration(long duration) {
        return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    /**
     * Inflates one row; if inflation throws, the exception is printed and null is returned.
     */
    public VideoRowHolder inflateViewHolder(ViewGroup parent, int viewType) {
        VideoRowHolder holder = null;
        try {
            View v = null;
            Log.d("EPEP", "onCreateViewHolder()");

            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_video_list_item, parent, false);
            holder = new VideoRowHolder(v);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(VideoListAdapter.VideoRowHolder videoRowHolder, int position) {
        bindItem(videoRowHolder, position);
    }

    public void bindItem(VideoListAdapter.VideoRowHolder videoRowHolder, int position) {
        VideoItem item = visibleItems.get(position);
        videoRowHolder.durationText.setText(formatDuration(item.getDuration()));
        // Search rows get a fixed icon, background and title in place of the item's own thumbnail
        // and title; the duration is set for both kinds of row.
        if (item.isSearchItem()) {
            glideManager.load(R.drawable.icon_search).into(videoRowHolder.thumbnail);

            videoRowHolder.thumbnail.setBackground(ContextCompat.getDrawable(context, R.drawable.search_image_background));
            videoRowHolder.titleText.setText("Search");

        } else {
            videoRowHolder.titleText.setText(item.getTitle());
            glideManager.load(item.getPath()).apply((new RequestOptions()).placeholder(R.drawable.music_icon_selector)).into(videoRowHolder.thumbnail);
        }

        // The listener captures this row's item, so a recycled holder gets a fresh listener on
        // each bind.
        videoRowHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AudioExtractActivity.class);
                intent.putExtra("SelectedVideoUri", item.getPath());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Holds the row's views, looked up once per inflation so binding doesn't search the layout
     * again.
     */
    public static class VideoRowHolder extends RecyclerView.ViewHolder {
        protected TextView titleText, durationText;
        protected ImageView thumbnail;
        protected LinearLayout thumbnailLayout;
        ImageView playPauseButton;

        public VideoRowHolder(View v) {
            super(v);
            this.titleText = v.findViewById(R.id.tvMusicName);
            this.durationText = v.findViewById(R.id.tvMusicEndTime);
            this.thumbnail = v.findViewById(R.id.image_content);
            this.thumbnailLayout = v.findViewById(R.id.image_layout);
            this.playPauseButton = v.findViewById(R.id.ivPopularPlayPause);
        }
    }
}
