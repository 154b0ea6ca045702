/*
 * Binds music tracks to rows that show duration, size, title and album plus a checkbox, and
 * appends one empty footer row after the last track. Ticking a box sets the track's selected flag
 * and appends a new AppEntry describing it to selectedItems. Unticking clears the flag and removes
 * a matching entry, and the SelectionListener is called after each change that reaches the list.
 * Tapping or long-pressing a row opens the track's file through StoragePaths. deselectItem and
 * clearSelection reset only the flags, so callers have to refresh the views themselves.
 */
package sia.filetransfer.sharefile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.TransferDetail;
import sia.filetransfer.sharefile.utils.FileSizeFormatter;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.RandomUtils;
import sia.filetransfer.sharefile.utils.StoragePaths;

/**
 * A selectable music list with one extra empty footer row. Each row's checked state lives in the
 * item's isSelected() flag. Checked rows are also collected as AppEntry objects in selectedItems.
 */
public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor casts the given List, so the caller must pass an ArrayList or a
     * ClassCastException is thrown.
     */
    private ArrayList<TransferDetail> musicItems;
    private Context context;
    /**
     * Grows by one entry per tick. Callers reach this same list object through getSelectedItems,
     * so their edits change it too.
     */
    protected ArrayList<AppEntry> selectedItems = new ArrayList<>();
    /**
     * Optional; each notification is guarded by a null check, so changes go unreported while no
     * listener is set.
     */
    public SelectionListener listener;

    public MusicAdapter(Context context, List<TransferDetail> list) {
        this.context = context;
        this.musicItems = (ArrayList<TransferDetail>) list;
    }

    // The extra last row is an empty footer.
    private boolean isFooter(int i) {
        // For example, with 5 tracks, index 5 is the footer.
        return i == this.musicItems.size();
    }

    @Override
    public int getItemCount() {
        // One more than the track count, so even an empty list shows the footer row.
        return this.musicItems.size() + 1;
    }

    @Override
    public int getItemViewType(int i) {
        // Type 1 is a track row and type 2 is the footer; onCreateViewHolder depends on these two
        // values.
        return isFooter(i) ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Any type other than 1 gets the empty footer layout.
        if (i == 1) {
            return new MusicHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.music_item, viewGroup, false));
        }
        return new EmptyHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.empty_layout, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        // Footer holders fail this check and get no binding.
        if (viewHolder instanceof MusicHolder) {
            final TransferDetail musicDetail = this.musicItems.get(i);
            FileSizeFormatter.getArtwork(this.context, this.musicItems.get(i).getSongId(), this.musicItems.get(i).getAlbumId(), false);
            MusicHolder music = (MusicHolder) viewHolder;
            music.duration.setText(FileSizeFormatter.formatDuration(musicDetail.getDuration()) + "");
            music.size.setText(FileSizeFormatter.formatSize(musicDetail.getSize()));
            music.title.setText(musicDetail.getTitle());
            music.album.setText(musicDetail.getAlbum());
            // The old listener is removed before the checkbox state is restored. Otherwise a
            // recycled holder would fire the previous row's listener while it is being set up.
            music.checkBox.setOnCheckedChangeListener(null);
            // The checkbox mirrors the track's selected flag, so a selection survives scrolling
            // and recycling.
            if (!musicDetail.isSelected()) {
                Logger.debug("TAG", "Not Contains Key" + i);
                music.checkBox.setChecked(false);
            } else {
                Logger.debug("TAG", "Contains Key" + i);
                music.checkBox.setChecked(true);
            }
            // Both short and long clicks open the file at the path held in getFilePath().
            music.setItemClickListener(new ItemClickListener() {
                public void onItemClick(View view, int i, boolean isLongClick) {
                    // The click ignores the position it is given and uses the track captured at
                    // bind time.
                    StoragePaths.openFile(new File(musicDetail.getFilePath()), context);
                }
            });
            // Each callback captures this bind's track and position i. The tick state is read from
            // buttonView rather than from the isChecked argument.
            music.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A new entry is built on every toggle. The title goes into icon, the bind
                    // position into versionCode, the track size into installTime, the file path
                    // into packageName and a random 32-character string into path, while size is
                    // set to 0.
                    AppEntry appentry = new AppEntry();
                    appentry.setIcon(musicDetail.getTitle());
                    appentry.setVersionCode(i);
                    // Index 1 marks a music entry; PictureAdapter sets 0 for pictures.
                    appentry.setIndex(1);
                    appentry.setInstallTime(musicDetail.getSize());
                    appentry.setSize(0);
                    appentry.setPackageName(musicDetail.getFilePath());
                    appentry.setPath(RandomUtils.randomString(32));
                    if (buttonView.isChecked()) {
                        Logger.verbose("TAG", "Add in Hashmap=>" + i);
                        musicDetail.setSelected(true);
                        selectedItems.add(appentry);
                        ((MusicHolder) viewHolder).checkBox.setChecked(true);
                        if (listener != null) {
                            listener.onSelectionChanged();
                        }
                    } else if (musicDetail.isSelected()) {
                        // This branch runs only when the flag was set, so an untick on a track
                        // that was never selected does nothing.
                        musicDetail.setSelected(false);
                        ((MusicHolder) viewHolder).checkBox.setChecked(false);
                        // The listener is notified only when contains and remove both report that
                        // the new entry was found and taken out of selectedItems.
                        if (selectedItems.contains(appentry) && selectedItems.remove(appentry)) {
                            Logger.warn("Tag", "Is Removed True");
                            musicDetail.setSelected(false);
                            if (listener != null) {
                                listener.onSelectionChanged();
                            }
                        }
                    }
                }
            });
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.listener = selectionListener;
    }

    /**
     * This clears only the flag: selectedItems keeps its entry, and the checkbox changes only
     * after the row is rebound.
     */
    public void deselectItem(int i) {
        musicItems.get(i).setSelected(false);
    }

    public ArrayList<AppEntry> getSelectedItems() {
        return this.selectedItems;
    }

    /**
     * Counts the entries in selectedItems, not the flagged tracks, so the two can disagree after
     * deselectItem or clearSelection.
     */
    public int getSelectedCount() {
        return this.selectedItems.size();
    }

    /**
     * As with deselectItem, selectedItems and any visible checkboxes stay as they are until the
     * caller clears the list or rebinds.
     */
    public void clearSelection() {
        for (TransferDetail musicDetail : musicItems) {
            musicDetail.setSelected(false);
        }
    }

    /**
     * Called after a tick adds an entry or an untick removes one.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }


    /**
     * Holder for the footer row; it has no views to bind.
     */
    public static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View view) {
            super(view);
        }
    }

    /**
     * Routes both plain and long clicks on the whole row to one ItemClickListener, telling them
     * apart by the boolean flag.
     */
    public static class MusicHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView album;
        public CheckBox checkBox;
        private ItemClickListener itemClickListener;
        public TextView duration;
        public TextView size;
        public TextView title;
        public ImageView thumbnail;

        public MusicHolder(View view) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.iv_music_item);
            this.title = (TextView) view.findViewById(R.id.tv_music_item);
            this.album = (TextView) view.findViewById(R.id.tv_music_album);
            this.duration = (TextView) view.findViewById(R.id.tv_music_duration);
            this.size = (TextView) view.findViewById(R.id.tv_music_size);
            this.checkBox = (CheckBox) view.findViewById(R.id.rb_music_select);
            // The row view itself takes the clicks; the checkbox handles its own toggles
            // separately.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        public void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // This assumes setItemClickListener has already run, which onBindViewHolder does on
            // every bind.
            this.itemClickListener.onItemClick(view, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            this.itemClickListener.onItemClick(view, getAdapterPosition(), true);
            // Returning true consumes the long press, so no plain click follows it.
            return true;
        }
    }

    public interface ItemClickListener {
        /**
         * isLongClick is true for a long click and false for a plain one.
         */
        void onItemClick(View view, int i, boolean isLongClick);
    }
}
