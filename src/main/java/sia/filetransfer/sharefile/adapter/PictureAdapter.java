/*
 * Binds pictures to grid cells with a center-cropped image and a checkbox, and appends one empty
 * footer cell after the last picture. Ticking a cell sets the task's selected flag and appends a
 * new AppEntry to selectedItems. Unticking clears the flag and removes a matching entry, and the
 * SelectionListener is called after each change that reaches the list. Tapping a cell opens the
 * picture in PictureActivity, passing its path. deselectItem and clearSelection only reset flags,
 * leaving selectedItems and the visible checkboxes for the caller to refresh.
 */
package sia.filetransfer.sharefile.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;

import sia.filetransfer.sharefile.activity.PictureActivity;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.TransferTask;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.RandomUtils;

/**
 * A selectable picture grid with one empty footer row. A row's checked state lives in the task's
 * isSelected() flag. Checked rows are also added to selectedItems as AppEntry objects.
 */
public class PictureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to start PictureActivity and to show the removal toast.
     */
    private Context context;
    /**
     * Kept by reference, so the caller's list and the flags on its tasks are shared with this
     * adapter.
     */
    private ArrayList<TransferTask> pictures;
    /**
     * Each tick appends an entry. getSelectedItems returns this same list, so callers can read it
     * or empty it.
     */
    protected ArrayList<AppEntry> selectedItems = new ArrayList<>();

    /**
     * Optional, and null-checked before every call.
     */
    public SelectionListener selectionListener;


    public PictureAdapter(Context context, ArrayList<TransferTask> arrayList) {
        this.context = context;
        pictures = arrayList;
    }


    // The extra last row is an empty footer.
    private boolean isFooter(int i) {
        // For example, with 12 pictures, index 12 is the footer.
        return i == pictures.size();
    }

    @Override
    public int getItemCount() {
        // The extra count is the footer, so an empty list still shows one cell.
        return pictures.size() + 1;
    }

    @Override
    public int getItemViewType(int i) {
        // Type 1 is a picture and type 2 is the footer, matching the check in onCreateViewHolder.
        return isFooter(i) ? 2 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == 1) {
            return new PictureHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.picture_item, viewGroup, false));
        }
        // Every type other than 1 becomes the empty footer.
        return new EmptyHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.empty_layout, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        final PictureHolder pictureHolder;
        // Footer holders skip binding entirely.
        if (viewHolder instanceof PictureHolder) {
            final TransferTask task = pictures.get(i);
            pictureHolder = (PictureHolder) viewHolder;
            // Glide loads the picture from the task's path on disk.
            Glide.with(context).load(new File(task.getPath())).into(pictureHolder.picture);
            pictureHolder.picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Removing the old listener first stops the state restore below from firing the
            // listener left behind by the row this holder showed before.
            pictureHolder.checkBox.setOnCheckedChangeListener(null);
            // The checkbox reflects the task's flag, so a selection survives recycling.
            if (!task.isSelected()) {
                pictureHolder.checkBox.setChecked(false);
            } else {
                pictureHolder.checkBox.setChecked(true);
            }
            pictureHolder.setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(View view, int i, boolean isLongClick) {
                    // PictureHolder reports only plain clicks, so this check always passes here.
                    if (!isLongClick) {
                        Logger.verbose("TAG", "Holder Path==>" + task.getPath());
                        Intent intent = new Intent();
                        // PictureActivity receives the file path under the "PicturePath" extra.
                        intent.putExtra("PicturePath", task.getPath());
                        intent.setClass(context, PictureActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
            // Captures this bind's task and position i; the tick state is read from buttonView.
            pictureHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Logger.verbose("TAG", "Check Click Position==>" + i);
                    // A fresh entry is built on each toggle. The position goes into versionCode,
                    // the name into icon, the size into installTime, the path into packageName and
                    // a random 32-character string into path, while size is set to 0.
                    AppEntry appentry = new AppEntry();
                    appentry.setVersionCode(i);
                    appentry.setIcon(task.getName());
                    // Index 0 marks a picture entry; MusicAdapter sets 1 for music.
                    appentry.setIndex(0);
                    appentry.setInstallTime(task.getSize());
                    appentry.setPackageName(task.getPath());
                    appentry.setPath(RandomUtils.randomString(32));
                    appentry.setSize(0);
                    if (buttonView.isChecked()) {
                        Logger.verbose("TAG", "Add in Hashmap=>" + i);
                        task.setSelected(true);
                        selectedItems.add(appentry);
                        ((PictureHolder) viewHolder).checkBox.setChecked(true);

                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged();
                        }

                    } else if (task.isSelected()) {
                        // This branch runs only when the task was flagged, so unticking an
                        // unselected cell changes nothing.
                        Logger.verbose("TAG", "Remove in Hashmap=>" + i);
                        task.setSelected(false);
                        ((PictureHolder) viewHolder).checkBox.setChecked(false);

                        // The listener fires only when the freshly built entry is reported as
                        // present and then removed.
                        if (selectedItems.contains(appentry)) {
                            if (selectedItems.remove(appentry)) {
                                Logger.warn("Tag", "Is Removed True");
                                task.setSelected(false);
                                if (selectionListener != null) {
                                    selectionListener.onSelectionChanged();
                                }
                            } else {
                                // Reached when contains reported a match but remove returned
                                // false.
                                Toast.makeText(context, "Not Removed", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Replaces any earlier listener.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }


    @Override
    public long getItemId(int i) {
        // Each item's id is simply its position, so ids shift when pictures are inserted or
        // removed.
        return i;
    }


    /**
     * This clears only the flag: the entry stays in selectedItems and the checkbox updates only
     * when the cell is rebound.
     */
    public void deselectItem(int i) {
        pictures.get(i).setSelected(false);
    }

    public ArrayList<AppEntry> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Counts entries in selectedItems, which deselectItem and clearSelection leave untouched.
     */
    public int getSelectedCount() {
        return selectedItems.size();
    }

    /**
     * Resets every task's flag. Callers have to clear selectedItems and notify the adapter to
     * update the cells.
     */
    public void clearSelection() {
        for (TransferTask task : pictures) {
            task.setSelected(false);
        }
    }

    /**
     * Holder for the footer cell; it binds nothing.
     */
    public static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View view) {
            super(view);
        }
    }

    /**
     * Called after a tick adds an entry or an untick removes one.
     */
    public interface SelectionListener {
        void onSelectionChanged();
    }

    /**
     * Registers only a plain click on the cell view, so it never reports a long click.
     */
    public static class PictureHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CheckBox checkBox;
        private ItemClickListener itemClickListener;
        public ImageView picture;

        public PictureHolder(View view) {
            super(view);
            picture = view.findViewById(R.id.iv_picture);
            checkBox = view.findViewById(R.id.rb_pictrue_select);
            // The whole cell takes the click; the checkbox toggles on its own.
            view.setOnClickListener(this);
        }

        public void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // The listener is set during each bind, before the cell can be tapped.
            itemClickListener.onItemClick(view, getAdapterPosition(), false);
        }
    }

    /**
     * isLongClick is always false when called from PictureHolder.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int i, boolean isLongClick);
    }

}
