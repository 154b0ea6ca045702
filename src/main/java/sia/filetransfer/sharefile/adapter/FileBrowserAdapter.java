/*
 * Backs a file browser list or grid with a list of files plus one extra empty footer row at the
 * end. getItemViewType maps each position to a code: 0 or 1 for a file and 2 or 3 for a folder, in
 * list or grid mode, and 6 for the footer. buildViewHolder inflates a matching layout for each
 * code, and bindItem passes the file, the select mode, its selected state and the shared callback
 * to the holder. The selection is kept twice, as file names in selectedNames and as File objects
 * in selectedFiles; setFiles, leaving select mode and toggleSelection keep the two lists in step.
 */
package sia.filetransfer.sharefile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sia.filetransfer.sharefile.listener.FileItemListener;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.utils.FileListOptions;
import sia.filetransfer.sharefile.utils.SortComparatorFactory;

public class FileBrowserAdapter extends RecyclerView.Adapter {
    /**
     * Handed to every bound holder, so setting it after rows are bound only reaches rows that are
     * bound again.
     */
    private FileItemListener callback;
    private List<File> files = new ArrayList();
    private ArrayList<File> fileList = new ArrayList();
    /**
     * Read only by getItemViewType to choose grid codes over list codes.
     */
    private boolean gridMode;
    private OnSelectionChangedListener selectionListener;
    private boolean selectMode;
    /**
     * Selection is tested by name alone, so two listed files with the same name both show as
     * selected once either one is picked.
     */
    private List<String> selectedNames = new ArrayList();
    private List<File> selectedFiles = new ArrayList();

    /**
     * Codes 4 and 5 bind a parent-directory row with only the callback. The footer code 6 is never
     * bound; all other codes get the file at that position.
     */
    public void bindItem(FileItemViewHolder holder, int i) {
        if (getItemViewType(i) == 5 || getItemViewType(i) == 4) {
            ((ParentDirViewHolder) holder).bindParent(this.callback);
        } else if (getItemViewType(i) != 6) {
            holder.bind(getFile(i), this.selectMode, isSelected(i), this.callback);
        }
    }

    private View inflateView(ViewGroup parent, int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    /**
     * The footer's position equals files.size(), one past the last file.
     */
    private boolean isPlaceholderPosition(int position) {
        return position == this.files.size();
    }

    public void setCallback(FileItemListener callback) {
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        // One more than the file count for the footer, so an empty folder still reports one row.
        return this.files.size() + 1;
    }

    /**
     * Leaving select mode clears both selection lists, while entering it keeps any earlier
     * selection. Every row is redrawn to show or hide its selection state.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        if (!selectMode) {
            this.selectedNames.clear();
            this.selectedFiles.clear();
        }
        notifyDataSetChanged();
    }

    public void sortFiles(FileListOptions.SortOrder order) {
        // Sorts the list in place. Selection survives because it is held by name and File, not by
        // position.
        Collections.sort(this.files, SortComparatorFactory.createComparator(order));
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The extra last position is an empty footer item
        if (isPlaceholderPosition(position)) {
            return 6;
        }
        // isDirectory() queries the file system each time a row type is needed.
        if (this.gridMode) {
            return getFile(position).isDirectory() ? 3 : 1;
        } else {
            return getFile(position).isDirectory() ? 2 : 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    public FileItemViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new FileViewHolder(inflateView(parent, R.layout.layout_files_list_item));
        }
        if (viewType == 1) {
            return new FileViewHolder(inflateView(parent, R.layout.layout_files_grid_item));
        }
        if (viewType == 2) {
            return new FolderViewHolder(inflateView(parent, R.layout.layout_files_list_item));
        }
        if (viewType == 4) {
            return new ParentDirViewHolder(inflateView(parent, R.layout.layout_files_list_item));
        }
        if (viewType == 5) {
            return new ParentDirViewHolder(inflateView(parent, R.layout.layout_files_list_item));
        }
        if (viewType == 6) {
            return new FileViewHolder(inflateView(parent, R.layout.empty_layout));
        }
        // Code 3 and any code not handled above fall through to a grid folder holder.
        return new FolderViewHolder(inflateView(parent, R.layout.layout_files_grid_item));
    }

    public File getFile(int position) {
        return this.files.get(position);
    }

    /**
     * Returns the adapter's own list, so changes made through it skip any notify call.
     */
    public List<File> getFiles() {
        return this.files;
    }

    public void setFiles(List<File> files, FileListOptions.SortOrder initialSortOrder) {
        this.selectedNames.clear();
        this.selectedFiles.clear();
        this.files.clear();
        this.files.addAll(files);
        sortFiles(initialSortOrder);
    }

    public void removeFile(int index) {
        // Does not notify RecyclerView and does not touch the selection lists, so the caller must
        // do both.
        this.files.remove(index);
    }

    public List<String> getSelectedNames() {
        return this.selectedNames;
    }

    /**
     * The AppEntry only carries the file name so it can be read back for removal. Selecting the
     * same row twice adds the name twice, and one deselect then removes only the first copy. The
     * listener fires on select only, never on deselect.
     */
    public void toggleSelection(int position, boolean select) {
        AppEntry entry = new AppEntry();
        entry.setIcon(getFile(position).getName());
        if (select) {
            this.selectedNames.add(getFile(position).getName());
            this.selectedFiles.add(getFile(position));
            if (this.selectionListener != null) {
                this.selectionListener.onSelectionChanged();
            }
        } else {
            this.selectedNames.remove(entry.getIcon());
            this.selectedFiles.remove(getFile(position));
        }
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FileItemViewHolder) holder, position);
    }

    /**
     * Checks selectedNames only; selectedFiles plays no part in what the row shows.
     */
    public boolean isSelected(int position) {
        return this.selectedNames.contains(getFile(position).getName());
    }

    public List<File> getSelectedFiles() {
        return this.selectedFiles;
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged();
    }
}
