/*
 * RecyclerView adapter that lists installed packages with icon and label, adds one trailing footer
 * row, and lets the user toggle the selection of each app. Tapping or long-pressing a row builds
 * an AppEntry for its APK. If the row is not selected, the entry goes into selectedItems and the
 * position into selectedPositions; if it is, both are removed. The SelectionListener is then
 * notified. Callers read the result through getSelectedItems and getSelectedCount.
 */
package sia.filetransfer.sharefile.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.RandomUtils;

public class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<PackageInfo> packages;

    /**
     * Selected adapter positions; only the keys matter, since every stored value is true.
     */
    public HashMap<Integer, Boolean> selectedPositions = new HashMap<>();
    public interface SelectionListener {
        void onSelectionChanged();
    }
    /**
     * Entries built at click time, in selection order; getSelectedItems returns this list itself.
     */
    protected ArrayList<AppEntry> selectedItems = new ArrayList<>();
    public AppAdapter.SelectionListener listener;

    public AppAdapter(Context context, ArrayList<PackageInfo> packages) {
        this.context = context;
        this.packages = packages;
    }

    private boolean isFooterPosition(int position) {
        // The footer is the row just past the last package: with 5 packages, positions 0 to 4 are
        // apps and 5 is the footer.
        return position == packages.size();
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty package list still shows one row.
        return packages.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an app row and type 2 the footer; onCreateViewHolder relies on these values.
        return isFooterPosition(position) ? 2 : 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.app_item, parent,false);
            return new AppAdapter.AppViewHolder(view);
        } else {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.empty_layout, parent,false);
            return new AppAdapter.EmptyViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AppAdapter.AppViewHolder) {
            // Packages without applicationInfo keep whatever icon and label the recycled holder
            // showed last.
            if (packages.get(position).applicationInfo != null) {
                ((AppAdapter.AppViewHolder)holder).icon.setImageDrawable(packages.get(position).applicationInfo.loadIcon(context.getPackageManager()));
                ((AppAdapter.AppViewHolder)holder).label.setText(packages.get(position).applicationInfo.loadLabel(context.getPackageManager()));
            }

            // Selection is restored from selectedPositions on each bind, so a recycled holder
            // shows the frame state of its current row and not of the previous one.
            if (!this.selectedPositions.containsKey(position)) {
                ((AppAdapter.AppViewHolder) holder).itemView.setSelected(false);
                ((AppAdapter.AppViewHolder) holder).selectFrame.setVisibility(View.INVISIBLE);
            } else {
                ((AppAdapter.AppViewHolder) holder).itemView.setSelected(false);
                ((AppAdapter.AppViewHolder) holder).selectFrame.setVisibility(View.VISIBLE);
            }
            ((AppViewHolder) holder).setClickListener(new ItemClickListener() {

                @Override
                public void onItemClick(View view, int pos, boolean isLongClick) {

                    try {
                        // pos comes from getAdapterPosition at click time, not from the bound
                        // position, and the listener is replaced on every bind; isLongClick is
                        // ignored.
                        PackageInfo info = packages.get(pos);
                        // Throws NameNotFoundException if the package is gone; the catch below
                        // then leaves the selection unchanged.
                        String apkPath = context.getPackageManager().getApplicationInfo(info.packageName, 0).sourceDir;
                        // The entry stores the position as versionCode, the app label as icon, the
                        // APK file length as installTime and the APK path as packageName, with
                        // index 4, size 0 and a RandomUtils.randomString(32) result as path.
                        AppEntry entry = new AppEntry();
                        entry.setVersionCode(pos);
                        entry.setIcon(info.applicationInfo.loadLabel(context.getPackageManager()).toString());
                        entry.setIndex(4);
                        entry.setInstallTime(new File(apkPath).length());
                        entry.setSize(0);
                        entry.setPackageName(apkPath);
                        entry.setPath(RandomUtils.randomString(32));

                        // An unselected position is added to both collections and shows its frame.
                        if (!selectedPositions.containsKey(pos)) {
                            view.setSelected(true);
                            selectedPositions.put(pos, true);
                            selectedItems.add(entry);

                            if (listener != null) {
                                listener.onSelectionChanged();
                            }
                            ((AppViewHolder) holder).selectFrame.setVisibility(View.VISIBLE);

                        } else {
                            // A fresh entry is built on every click, so it is only found here if
                            // AppEntry's equality matches an entry from an earlier click.
                            if(selectedItems.contains(entry)) {
                                Logger.log("Tag","Contains");
                                if (selectedItems.remove(entry)){
                                    Logger.log("Tag","Is Removed True");
                                    selectedPositions.remove(pos);
                                    ((AppViewHolder) holder).selectFrame.setVisibility(View.INVISIBLE);

                                    if (listener != null) {
                                        listener.onSelectionChanged();
                                    }
                                }else {
                                    Logger.log("Tag","Is Removed False");
                                    // When removal fails, the position stays selected and a toast
                                    // is shown.
                                    Toast.makeText(context,"Not Removed",Toast.LENGTH_LONG).show();
                                }
                            }

                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            });

        } else if (holder instanceof AppAdapter.EmptyViewHolder){
        }

    }

    /**
     * Forwards both kinds of click to the single ItemClickListener that onBindViewHolder sets.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView icon;
        public TextView label;
        private FrameLayout selectFrame;
        private ItemClickListener listener;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.img_app_icon);
            label = itemView.findViewById(R.id.txt_app_name);
            selectFrame = itemView.findViewById(R.id.select_frame);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        public void setClickListener(ItemClickListener itemClickListener) {
            this.listener = itemClickListener;
        }
        @Override
        public void onClick(View view) {
            listener.onItemClick(view, getAdapterPosition(), false);
        }
        @Override
        public boolean onLongClick(View view) {
            listener.onItemClick(view, getAdapterPosition(), true);
            // Returning true consumes the long press, so onClick does not also fire.
            return true;
        }
    }

    public static class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface ItemClickListener {
        void onItemClick(View v, int pos, boolean isLongClick);
    }

    /**
     * Only one selection listener is kept; it is the same object as the public listener field.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        this.listener = selectionListener;
    }

    public ArrayList<AppEntry> getSelectedItems() {
        return selectedItems;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }
}
