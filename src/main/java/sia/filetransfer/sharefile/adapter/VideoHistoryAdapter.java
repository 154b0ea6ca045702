/*
 * Lists video history items as rows with a thumbnail, label and readable size, and opens a tapped
 * video in an external player. RecyclerView creates rows through createHolder and fills them
 * through bindHistoryItem. Each item's getName() serves as the thumbnail source and, parsed as a
 * URI, as the data handed to the player. The list lives in a static field, so every instance shows
 * the list from the latest constructor call.
 */
package sia.filetransfer.sharefile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mpclassic.mpc.hd.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

import sia.filetransfer.sharefile.appinfo.AppItem;

public class VideoHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static: each new adapter replaces this list for all earlier instances as well.
     */
    static ArrayList<AppItem> files;
    Context context;

    public VideoHistoryAdapter(Context context, ArrayList<AppItem> arrayList) {
        this.context = context;
        files = arrayList;

    }

    /**
     * Uses the same 1024-based thresholds as the other history lists; 5242880 gives "5 MB" and 512
     * gives "512 Bytes".
     */
    private String formatSize(long size) {
        if (size < 1024) {
            return size + " Bytes";
        }
        double d = size;
        if (d < Math.pow(1024.0d, 2.0d)) {
            return size / 1024 + " KB";
        }
        if (d < Math.pow(1024.0d, 3.0d)) {
            return new DecimalFormat("#.##").format(d / Math.pow(1024.0d, 2.0d)) + " MB";
        }
        return new DecimalFormat("#.##").format(d / Math.pow(1024.0d, 3.0d)) + " GB";
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHistoryItem((HistoryHolder) viewHolder, i);
    }

    /**
     * position is final, so the click handler reads the list at that index when the row is tapped.
     */
    public void bindHistoryItem(HistoryHolder holder, final int position) {
        // Glide loads straight from the name string, so the thumbnail is whatever it resolves that
        // string to.
        Glide.with(context).load(files.get(position).getName()).into(holder.icon);
        holder.name.setText(files.get(position).getLabel());
        holder.size.setText(formatSize(files.get(position).getSize()));
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                // The name is parsed as a URI with no FileProvider and no read grant, so a bare
                // path becomes a URI without a scheme.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(files.get(position).getName()));
                // setDataAndType overwrites the data set by the constructor and fixes the type to
                // video/mp4, so only players that accept that type are offered.
                intent.setDataAndType(Uri.parse(files.get(position).getName()), "video/mp4");
                // NEW_TASK allows the start from a context that may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    public HistoryHolder createHolder(ViewGroup parent, int viewType) {
        return new HistoryHolder(LayoutInflater.from(context).inflate(R.layout.adapter_apps_history, parent, false));
    }

    /**
     * Caches the row's views from the shared adapter_apps_history layout.
     */
    public class HistoryHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        LinearLayout mainLayout;
        TextView name;
        TextView size;


        public HistoryHolder(View linearLayout) {
            super(linearLayout);
            icon =  linearLayout.findViewById(R.id.ivAppIcon);
            name =  linearLayout.findViewById(R.id.tvAppName);
            size =  linearLayout.findViewById(R.id.tvAppSize);
            mainLayout =  linearLayout.findViewById(R.id.llMainLayout);

        }
    }
}
