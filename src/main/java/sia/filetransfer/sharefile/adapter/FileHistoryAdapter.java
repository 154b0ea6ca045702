/*
 * Lists audio history items as rows with a fixed media icon, the item's label and a readable size,
 * and opens a tapped item in an audio player. RecyclerView calls onCreateViewHolder, which
 * inflates the shared history row layout through createHolder, and then onBindViewHolder, which
 * fills that row through bindHistoryItem. The constructor keeps the list by reference, so the rows
 * reflect whatever that list holds when RecyclerView next queries it. Each item's getName() is
 * used as a file path when the row is tapped.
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

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import sia.filetransfer.sharefile.appinfo.AppItem;

public class FileHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    /**
     * Backing rows, read again on every bind and click; RecyclerView only picks up changes to this
     * list after a notify call.
     */
    ArrayList<AppItem> files;

    public FileHistoryAdapter(Context context, ArrayList<AppItem> files) {
        this.context = context;
        this.files = files;
    }

    /**
     * Picks the unit by comparing against powers of 1024. The KB branch uses long division and
     * drops the fraction, so 1536 gives "1 KB". The MB and GB branches keep up to two decimals, so
     * 1572864 gives "1.5 MB". Any value below 1024, including a negative one, falls into the bytes
     * branch.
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
        // The icon is the same bundled drawable on every row; it does not depend on the item.
        Glide.with(context).load(R.drawable.ic_media).into(holder.icon);
        holder.name.setText(files.get(position).getLabel());
        holder.size.setText(formatSize(files.get(position).getSize()));
        // The handler reads files at the bind-time position, so the row opens whatever the list
        // holds at that index when it is tapped.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("WrongConstant")
            @Override
            public void onClick(View v) {
                // The authority is the app's package name plus ".provider" and has to match a
                // FileProvider declared for this app. getUriForFile throws
                // IllegalArgumentException when the file is outside that provider's configured
                // paths.
                Uri uriForFile = FileProvider.getUriForFile(context, "" + context.getApplicationContext().getPackageName() + ".provider", new File(files.get(position).getName()));
                Intent intent = new Intent();
                // NEW_TASK lets the start succeed from a non-Activity context, and the read grant
                // lets the chosen player open the content URI.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("android.intent.action.VIEW");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uriForFile, "audio/*");
                // A titled chooser asks the user which player to use each time instead of going
                // straight to a default handler.
                context.startActivity(Intent.createChooser(intent, "Play Sound via"));
            }
        });
    }

    public HistoryHolder createHolder(ViewGroup parent, int viewType) {
        return new HistoryHolder(LayoutInflater.from(context).inflate(R.layout.adapter_apps_history, parent, false));
    }

    /**
     * Caches the four views of one adapter_apps_history row so that binding doesn't repeat the
     * findViewById lookups.
     */
    public class HistoryHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView size;
        ImageView icon;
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
