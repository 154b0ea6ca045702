/*
 * Shows saved audio items as rows with title, duration, a play/pause icon, share and delete
 * buttons, for one page of saved audio. Playback state lives in static fields of GeneralMyCreation
 * (playingItemId, playingPage, playingPosition), and every bind compares the row against them to
 * pick its icons. Taps on the thumbnail, share and delete call into the hosting context, which
 * must be a GeneralMyCreation because the handlers cast it. Deletion runs through a confirmation
 * dialog, removes the file and asks the media scanner to rescan it, then drops the row from the
 * shared list and rebinds everything.
 */
package com.example.coman;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.example.ringtone.storage.Logger;
import com.example.videoplayer.model.VideoItem;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SavedMusicAdapter extends RecyclerView.Adapter {
    private int selectedPosition = -1;

    /**
     * Cast to GeneralMyCreation in the click handlers, so any other Context type throws
     * ClassCastException there; only the delete path catches it.
     */
    private Context context;
    /**
     * Held by reference, so removals made by the delete dialog change the caller's list too.
     */
    private ArrayList<VideoItem> musicList;
    /**
     * Supplies the page type that is stored with a selected item and compared with
     * GeneralMyCreation.playingPage.
     */
    private AllSavesAudioFragment fragment;

    public SavedMusicAdapter(Context context, ArrayList<VideoItem> musicList, AllSavesAudioFragment fragment) {
        this.context = context;
        this.musicList = musicList;
        this.fragment = fragment;
    }

    /**
     * Minutes and seconds are what is left after the whole hours and minutes, e.g. 3725000 ms
     * prints "01:02:05".
     */
    private String formatDuration(long time) {
        // Hours are not wrapped at a day, so 100 hours or more prints three hour digits.
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(time),
                TimeUnit.MILLISECONDS.toMinutes(time) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
                TimeUnit.MILLISECONDS.toSeconds(time) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
    }

    /**
     * The position is the one captured when the row was bound; the message reads the title at that
     * index before anything is removed.
     */
    private void showDeleteDialog(final String path, final int position) {
        Logger.error("deletePath", path);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AppAlertDialog);
        alertDialog.setTitle("Delete");
        alertDialog.setMessage("Delete " + musicList.get(position).getTitle() + ".mp3 ?");
        alertDialog.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Order matters: the file goes first, then the host clears its selection, then
                    // the list entry is removed; an exception at any step skips the steps after
                    // it.
                    deleteFile(path, SavedMusicAdapter.this.context);
                    ((GeneralMyCreation) SavedMusicAdapter.this.context).resetSelection();
                    musicList.remove(position);
                    // Rebinding every row refreshes the positions that the row listeners captured,
                    // which shift after a removal.
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // A null listener makes Cancel just dismiss the dialog.
        alertDialog.setNegativeButton("Cancel", null);
        alertDialog.show();
    }


    /**
     * Does nothing when the path does not exist; the result of delete() is not checked, so the
     * scan is requested even if deletion failed.
     */
    private void deleteFile(String path, Context context) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
            // Let the media store drop the removed file
            MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.e("ExternalStorage", "Scanned " + path + ":");
                    Log.e("ExternalStorage", "-> uri=" + uri);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty.
        if (musicList == null) {
            return 0;
        } else {
            return musicList.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders always come from newViewHolder, so the cast holds for this adapter.
        bindItem((SavedMusicViewHolder) holder, position);
    }

    public void bindItem(final SavedMusicViewHolder holder, final int position) {
        final VideoItem videoItem = musicList.get(position);
        holder.durationText.setText(formatDuration(videoItem.getDuration()));
        holder.musicName.setText(videoItem.getTitle());
        Logger.info("viewMusicName", videoItem.getTitle() + "::" + videoItem.getPath());

        // The selected state set here is what the thumbnail click handler later reads to decide
        // between toggling playback and starting this item.
        if (GeneralMyCreation.playingItemId != musicList.get(position).getId()) {
            holder.thumbImage.setSelected(false);
            Logger.debug("checkkkkk", "setSelected(false)");
            holder.playPauseButton.setImageResource(R.drawable.icon_player_play);
            holder.thumbImage.setImageResource(R.drawable.icon_ringtone_thumb);
        } else {
            Logger.debug("checkkkkk", "setSelected(true)");
            holder.playPauseButton.setImageResource(R.drawable.ic_icon_pause);
            holder.thumbImage.setImageResource(R.drawable.icon_ringtone_thumb);
            holder.thumbImage.setSelected(true);
        }

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GeneralMyCreation) context).pauseOrResume();
                // The icon is forced to play regardless of which way pauseOrResume switched
                // playback.
                holder.playPauseButton.setImageResource(R.drawable.icon_player_play);
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("audio/*");
                // Up to API 19 a file URI is shared directly; on later versions a content URI
                // comes from FileProvider with authority packageName + ".provider", which must
                // match a provider declared in the manifest.
                share.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? Uri.fromFile(new File(musicList.get(position).getPath())) : FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(musicList.get(position).getPath())));
                share.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + " Try it Now : https://play.google.com/store/apps/details?id=" + context.getPackageName());
                // The chooser lets the user pick the receiving app each time.
                context.startActivity(Intent.createChooser(share, "Share Audio using"));
            }
        });


        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the path captured at bind time together with the bound position.
                showDeleteDialog(videoItem.getPath(), position);

            }
        });

        holder.thumbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only items whose isAvailable() is false react to taps; for available items the
                // tap does nothing.
                if (!videoItem.isAvailable()) {
                    // A selected thumbnail marks the row as the current item, so the tap toggles
                    // playback and the icon follows isSessionActive afterwards.
                    if (holder.thumbImage.isSelected()) {
                        ((GeneralMyCreation) context).pauseOrResume();
                        if (((GeneralMyCreation) context).isSessionActive()) {
                            holder.playPauseButton.setImageResource(R.drawable.ic_icon_pause);
                        } else {
                            holder.playPauseButton.setImageResource(R.drawable.icon_player_play);
                        }
                        holder.thumbImage.setImageResource(R.drawable.icon_ringtone_thumb);
                        return;
                    }
                    holder.thumbImage.setSelected(true);
                    // Same page and same position as the stored playing item: the row is marked
                    // selected and shows play, and the method returns without starting it again.
                    if (GeneralMyCreation.playingPage == fragment.getPageType()) {
                        Logger.debug("DDDUUUUU", "vvvvvvvvvvv");
                        if (GeneralMyCreation.playingPosition == position) {
                            Logger.debug("DDDUUUUU", "vvvvvvvvvvv1111");
                            holder.thumbImage.setSelected(true);
                            holder.playPauseButton.setImageResource(R.drawable.icon_player_play);
                            holder.thumbImage.setImageResource(R.drawable.icon_ringtone_thumb);
                            return;
                        }
                    }
                    ((GeneralMyCreation) context).resetPlayingItemView();
                    ((GeneralMyCreation) context).selectItem(musicList.get(position), fragment.getPageType(), position);
                    notifyDataSetChanged();
                }
            }
        });

    }

    public SavedMusicViewHolder newViewHolder(ViewGroup parent, int viewType) {
        Logger.debug("EPEP", "onCreateViewHolder()");
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_saved_music_item, parent, false);
        return new SavedMusicViewHolder(view);
    }

    public class SavedMusicViewHolder extends RecyclerView.ViewHolder {
        protected TextView musicName;
        protected TextView durationText;
        protected ImageView thumbImage;
        protected LinearLayout thumbLayout;
        /**
         * Package-private fields, read directly by bindItem in the enclosing adapter.
         */
        ImageView playPauseButton;
        ImageView shareButton;
        ImageView deleteButton;

        public SavedMusicViewHolder(View v) {
            super(v);
            this.musicName = v.findViewById(R.id.tvMusicName);
            this.durationText = v.findViewById(R.id.tvMusicEndTime);
            this.thumbImage = v.findViewById(R.id.image_content);
            this.thumbLayout = v.findViewById(R.id.image_layout);
            this.playPauseButton = v.findViewById(R.id.ivPopularPlayPause);
            this.shareButton = v.findViewById(R.id.ivShare);
            this.deleteButton = v.findViewById(R.id.ivDelete);
        }
    }
}
