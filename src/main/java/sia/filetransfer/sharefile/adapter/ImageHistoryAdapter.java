/*
 * Lists image history items as rows with a center-cropped thumbnail, the label and a readable
 * size, and opens a tapped image in an external viewer. RecyclerView creates rows through
 * createHolder and fills them through bindHistoryItem. Each item's getName() is treated as an
 * absolute file path, both for the thumbnail and for the URI handed to the viewer. The list lives
 * in a static field, so all instances share the list from the most recent constructor call.
 */
package sia.filetransfer.sharefile.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import sia.filetransfer.sharefile.appinfo.AppItem;

public class ImageHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Static: each constructor call replaces the list for every existing instance too, and
     * getItemCount on an older adapter reports the newer list's size.
     */
    static ArrayList<AppItem> files;
    Context context;

    public ImageHistoryAdapter(Context context, ArrayList<AppItem> arrayList) {
        this.context = context;
        files = arrayList;
    }

    /**
     * Uses the same 1024-based thresholds as the other history lists. For example, 2048 gives "2
     * KB" and 3221225472 gives "3 GB".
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

    public void bindHistoryItem(HistoryHolder holder, int position) {
        holder.name.setText(files.get(position).getLabel());
        holder.size.setText(formatSize(files.get(position).getSize()));
        Glide.with(context).load("file://" + files.get(position).getName()).apply(new RequestOptions().centerCrop().skipMemoryCache(false).dontAnimate()).thumbnail(0.1f).into(holder.icon);
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                // On KitKat and older a plain file URI is passed. Newer versions get a content URI
                // from the app's FileProvider, because on newer platforms sharing a file URI with
                // another app can throw FileUriExposedException.
                Uri uriForFile = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? Uri.fromFile(new File(files.get(position).getName())) : FileProvider.getUriForFile(context, "" + context.getApplicationContext().getPackageName() + ".provider", new File(files.get(position).getName()));
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The read grant is what lets the viewer open the content URI. The generic image
                // type lets any image viewer respond.
                intent.setDataAndType(uriForFile, "image/*");
                context.startActivity(intent);
            }
        });
    }

    public HistoryHolder createHolder(ViewGroup parent, int viewType) {
        return new HistoryHolder(LayoutInflater.from(context).inflate(R.layout.adapter_apps_history, parent, false));
    }

    /**
     * Caches the row's icon, name, size and container views, which come from the same layout as
     * the other history lists.
     */
    public class HistoryHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        TextView size;
        LinearLayout mainLayout;

        public HistoryHolder(View linearLayout) {
            super(linearLayout);
            icon =  linearLayout.findViewById(R.id.ivAppIcon);
            name =  linearLayout.findViewById(R.id.tvAppName);
            size =  linearLayout.findViewById(R.id.tvAppSize);
            mainLayout =  linearLayout.findViewById(R.id.llMainLayout);
        }
    }
}
