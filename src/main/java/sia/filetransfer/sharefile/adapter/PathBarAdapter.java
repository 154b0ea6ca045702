/*
 * Shows a breadcrumb bar of directory path items for the file picker and hands a tapped item's
 * path to a PathClickListener. The first item is labelled "PHONE STORAGE" or "SD CARD" from
 * ExFilePickerFragment.internalSelected, and every later item shows its name in upper case. Taps
 * are ignored while ExFilePickerFragment's current directory equals its root path. Otherwise the
 * tap first clears the picker's file selections and then reports the path. The adapter relies on
 * static fields of ExFilePickerFragment being set before any item is bound or tapped.
 */
package sia.filetransfer.sharefile.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mpclassic.mpc.hd.R;

import java.util.ArrayList;

import sia.filetransfer.sharefile.fragment.ExFilePickerFragment;
import sia.filetransfer.sharefile.model.PathItem;
import sia.filetransfer.sharefile.utils.Logger;

public class PathBarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, so the caller's edits to the list appear after a notify call.
     */
    private ArrayList<PathItem> pathItems;
    /**
     * Null until setPathClickListener runs; taps are still handled but no path is reported.
     */
    PathClickListener listener;

    public PathBarAdapter(ArrayList<PathItem> arrayList) {
        pathItems = arrayList;

    }

    @Override
    public int getItemCount() {
        return pathItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindPathItem((PathHolder) viewHolder, i);
    }

    /**
     * Called from onBindViewHolder for each visible item.
     */
    public void bindPathItem(PathHolder pathHolder, int position) {
        PathItem pathItem = pathItems.get(position);
        // Index 0 is the storage root. Its home button is hidden and its label names the selected
        // storage instead of the item's own name.
        if (position == 0) {
            pathHolder.homeButton.setVisibility(View.INVISIBLE);
            if (ExFilePickerFragment.internalSelected) {
                pathHolder.pathText.setText("PHONE STORAGE");
            } else {
                pathHolder.pathText.setText("SD CARD");
            }
        } else {

            Logger.debug("TAG", "Position =>" + position);
            Logger.info("TAG", pathItem.getName());
            // For example, a path item named "Music" is shown as "MUSIC".
            pathHolder.pathText.setText(pathItem.getName().toString().toUpperCase());
        }
        // The handler captures this bind's pathItem, so a tap reports the path of the item shown
        // when the row was bound.
        pathHolder.pathText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison uses absolute paths: when the picker is already at its root, a
                // tap does nothing.
                if (!ExFilePickerFragment.rootPath.equals(ExFilePickerFragment.currentDir.getAbsolutePath())) {
                    // Both selection collections are cleared and the file list is redrawn before
                    // the path is reported, so no selection carries over to the directory being
                    // opened.
                    ExFilePickerFragment.fileAdapter.getSelectedNames().clear();
                    ExFilePickerFragment.fileAdapter.getSelectedFiles().clear();
                    ExFilePickerFragment.fileAdapter.notifyDataSetChanged();
                    if (listener != null) {
                        listener.onPathClick(pathItem.getPath());
                    }
                }
            }
        });
    }

    public void setPathClickListener(PathClickListener pathClickListener) {
        listener = pathClickListener;
    }

    public PathHolder createHolder(ViewGroup parent, int viewType) {
        return new PathHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pathbar_item, parent, false));
    }

    /**
     * Receives the path of the tapped breadcrumb item.
     */
    public interface PathClickListener {
        void onPathClick(String path);
    }

    /**
     * Holds the label and the home button of one breadcrumb item.
     */
    public class PathHolder extends RecyclerView.ViewHolder {

        public ImageButton homeButton;
        public TextView pathText;

        public PathHolder(View view) {
            super(view);
            pathText = view.findViewById(R.id.textView);
            homeButton = view.findViewById(R.id.imageButton);
        }
    }

}
