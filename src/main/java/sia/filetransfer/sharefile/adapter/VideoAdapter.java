/*
 * Shows TransferRecord files in a RecyclerView, each row with a Glide-loaded thumbnail, name,
 * formatted size and check box, followed by one empty footer row of view type 2. Binding copies
 * the record's selected flag into the box and attaches listeners. A click opens the file. A check
 * change builds an AppEntry from the record, adds it to or removes it from selectedItems, and then
 * calls the optional OnSelectionChangedListener. deselectItem and clearSelection reset only the
 * records' flags.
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

import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.TransferRecord;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.MediaUtils;
import sia.filetransfer.sharefile.utils.StoragePaths;

/**
 * Lists TransferRecord rows with a check box each, plus one footer row. A row's checked state is
 * held in its record's selected flag, and selectedItems collects AppEntry objects built on each
 * check.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Filled only by check events; a new entry is built on every check rather than kept per
     * record.
     */
    protected  ArrayList<AppEntry> selectedItems =  new ArrayList<>();
    public OnSelectionChangedListener selectionListener;
    private ArrayList<TransferRecord> items;
    /**
     * The list is held as given, so changes the caller makes to it show up on the next bind.
     */
    public VideoAdapter(Context context, ArrayList<TransferRecord> items) {
        this.context = context;
        this.items = items;

    }

    // the row after the last item is an empty footer
    private boolean isFooterPosition(int position) {

        return (position == items.size());
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still has one row.
        return (items.size() + 1);
    }

    @Override
    public int getItemViewType(int position) {

        if(!isFooterPosition(position))
            return 1;
        else
        {
            Logger.d("VIDEO ADAPTER1 IS FOOTER");
            return 2;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Type 1 gets a video row; any other type gets the empty footer layout.
        if(viewType == 1) {
            return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false));
        }
        else
            return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_layout, parent, false));

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Footer holders fail this test and are left unbound.
        if(holder instanceof VideoViewHolder) {
            final TransferRecord record = items.get(position);
            VideoViewHolder videoViewHolder = (VideoViewHolder)holder;
            // The thumbnail is loaded from the file whose path is record.getFilePath().
            com.bumptech.glide.Glide.with(this.context)    //image load
                    .load(new File(record.getFilePath()))
                    .centerCrop()
                    .into(videoViewHolder.thumbnail);

            videoViewHolder.nameView.setText(record.getFileName());
            // The size label is formatted from record.getSize().
            videoViewHolder.sizeView.setText(MediaUtils.formatSize(record.getSize()));
            // Removing the old listener first stops the setChecked calls below from firing a
            // listener left over from the row this holder showed before recycling.
            videoViewHolder.checkBox.setOnCheckedChangeListener(null);
            // The box mirrors the record's selected flag, which survives recycling.
            if (!record.isSelected()) {
                Logger.log("TAG","Not Contains Key" + position);
                videoViewHolder.checkBox.setChecked(false);
            }else {

                Logger.log("TAG","Contains Key" + position);
                videoViewHolder.checkBox.setChecked(true);

            }

            // Both click and long click open the file, since this listener ignores longClick and
            // position.
            videoViewHolder.setItemListener(new OnItemActionListener(){
                @Override
                public void onItemAction(View view, int position, boolean longClick)
                {
                    StoragePaths.openFile(new File(record.getFilePath()), context);
                }
            });

            videoViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The entry packs the record into AppEntry fields: file name as icon, the
                    // bound position as version code, file size as install time, file path as
                    // package name, index 2, size 0, and RandomUtils.randomString(32) as path.
                    AppEntry entry = new AppEntry();

                    entry.setIcon(record.getFileName());
                    entry.setVersionCode(position);
                    entry.setIndex(2);
                    entry.setSize(0);
                    entry.setInstallTime(record.getSize());
                    entry.setPackageName(record.getFilePath());
                    entry.setPath(sia.filetransfer.sharefile.utils.RandomUtils.randomString(32));

                    if (buttonView.isChecked()) {
                        Logger.d("TAG","Add in Hashmap=>" + position);
                        // Setting the box to true again below does not re-enter this listener,
                        // because CompoundButton calls it only when the state changes.
                        record.setSelected(true);
                        selectedItems.add(entry);
                        ((VideoViewHolder)holder).checkBox.setChecked(true);
                        if(selectionListener != null)
                        selectionListener.onSelectionChanged();
                    } else {

                        // Unchecking a record that is not marked selected changes nothing.
                        if(!record.isSelected()) {
                            return;
                        }
                        else{
                            Logger.d("TAG","Remove in Hashmap=>" + position);
                            record.setSelected(false);

                            ((VideoViewHolder)holder).checkBox.setChecked(false);
                            // The stored entry is found through AppEntry's equality with the entry
                            // just built, and the selection listener is called only when remove
                            // returns true.
                            if(selectedItems.contains(entry))
                            {
                                if(selectedItems.remove(entry))
                                {
                                    Logger.info("Tag", "Is Removed True");
                                    record.setSelected(false);
                                    if(selectionListener != null)
                                    selectionListener.onSelectionChanged();
                                }
                            }
                        }

                    }
                }
            });

        }
    }

    public void setSelectionListener(OnSelectionChangedListener listener)
    {
        selectionListener = listener;
    }
    /**
     * Only clears the record's flag; selectedItems keeps its entries, and a visible box shows the
     * change only after the row is rebound.
     */
    public void deselectItem(int position) {
        items.get(position).setSelected(false);
    }

    public ArrayList<AppEntry> getSelectedItems(){
        // Returns the adapter's own list, so callers see, and can change, the live selection.
        return selectedItems;
    }
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Like deselectItem, clears the flag on every record but leaves selectedItems and the boxes on
     * screen as they are.
     */
    public void clearSelection() {
        for(TransferRecord r :items)
            r.setSelected(false);
    }


    public static class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        public ImageView thumbnail;
        public TextView nameView,sizeView;
        public CheckBox checkBox;
        private OnItemActionListener itemListener;

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_video_item);
            nameView = (TextView) itemView.findViewById(R.id.tv_video_item);
            checkBox = (CheckBox)itemView.findViewById(R.id.cx_video_select);
            sizeView = (TextView)itemView.findViewById(R.id.tv_video_size);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setItemListener(OnItemActionListener listener)
        {
            itemListener = listener;
        }

        /**
         * The position passed is getAdapterPosition at click time; the listener set in
         * onBindViewHolder uses its captured record instead.
         */
        @Override
        public void onClick(View view) {
            itemListener.onItemAction(view, getAdapterPosition(), false);
        }

        @Override
        public boolean onLongClick(View view) {
            itemListener.onItemAction(view, getAdapterPosition(), true);
            // Returning true marks the long click as handled.
            return true;
        }
    }



    /**
     * Empty row shown after the last record; it holds no views to bind.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);


        }
    }
    public interface OnItemActionListener {

        public void onItemAction(View view, int position, boolean longClick);
    }
    public interface OnSelectionChangedListener {
        public void onSelectionChanged();
    }

}
