/*
 * Shows a list of app entries as rows with a label, an icon and a readable size, and on a tap asks
 * the system to install the entry's file as an Android package. RecyclerView calls
 * onCreateViewHolder, which inflates a row through buildViewHolder, and then onBindViewHolder,
 * which casts the holder to AppViewHolder and hands it to bindApp. bindApp fills the views and
 * attaches the click handler. The click handler uses getFileUri to build a Uri that another app
 * can read. The list given to the constructor is stored as is, so the caller must tell the adapter
 * about any later change to it.
 */
package sia.filetransfer.sharefile.adapter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import sia.filetransfer.sharefile.appinfo.AppItem;

public class AppHistoryAdapter extends RecyclerView.Adapter {

    Context context;
    ArrayList<AppItem> apps;

    public AppHistoryAdapter(Context context, ArrayList<AppItem> apps) {
        // Replaces the process-wide VM policy with one built from an empty builder, which turns
        // off every VM check set earlier, including the file Uri exposure check; the change
        // affects the whole app from the first time an adapter is built.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        this.context = context;
        this.apps = apps;
    }

    /**
     * Picks the unit by comparing against powers of 1024. KB uses integer division, so 1536 bytes
     * gives "1 KB". MB and GB keep up to two decimals, so 1572864 bytes gives "1.5 MB". Any value
     * below 1024, including a negative one, is shown as bytes.
     */
    private String formatSize(long fileSize) {
        if (fileSize < 1024) {
            return fileSize + " Bytes";
        }
        double size = fileSize;
        if (size < Math.pow(1024.0d, 2.0d)) {
            return (fileSize / 1024) + " KB";
        }
        if (size < Math.pow(1024.0d, 3.0d)) {
            double pow = Math.pow(1024.0d, 2.0d);
            return new DecimalFormat("#.##").format(size / pow) + " MB";
        }
        double pow = Math.pow(1024.0d, 3.0d);
        return new DecimalFormat("#.##").format(size / pow) + " GB";
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    /**
     * From API 24 the Uri is a content Uri from FileProvider, and the authority must match a
     * provider declared as the package name plus ".provider". FileProvider throws
     * IllegalArgumentException for a file outside its configured paths. Older versions get a plain
     * file Uri.
     */
    public Uri getFileUri(Context context, File file) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        return fileUri;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindApp((AppViewHolder) viewHolder, i);
    }

    /**
     * The click handler captures the position at bind time and reads the list again when tapped,
     * so the list must not shrink or shift before the row is bound again.
     */
    public void bindApp(AppViewHolder viewHolder, final int position) {
        viewHolder.nameText.setText(this.apps.get(position).getLabel());
        viewHolder.icon.setImageBitmap(this.apps.get(position).getIcon());
        viewHolder.sizeText.setText(formatSize(this.apps.get(position).getSize()));
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            @SuppressLint("WrongConstant")
            public void onClick(View v) {
                // The file's existence is checked when the row is tapped, not when it is bound. A
                // missing file only shows the toast and launches nothing.
                if (new File(AppHistoryAdapter.this.apps.get(position).getPath()).exists()) {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    // The package-archive MIME type together with the VIEW action sends the file
                    // to the system package installer.
                    intent.setDataAndType(AppHistoryAdapter.this.getFileUri(AppHistoryAdapter.this.context, new File(AppHistoryAdapter.this.apps.get(position).getPath())), "application/vnd.android.package-archive");
                    // These allow starting from a non-activity context and let the installer
                    // read the content Uri.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        AppHistoryAdapter.this.context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        Log.e("TAG", "Error in opening the file!");
                    }
                } else {
                    Toast.makeText(AppHistoryAdapter.this.context, "Installing", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public AppViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        return new AppViewHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_apps_history, parent, false));
    }


    /**
     * Looks up the row's views once by id, so that binding does not search the layout again for
     * each item.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameText;
        TextView sizeText;
        LinearLayout itemLayout;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.ivAppIcon);
            this.nameText = (TextView) itemView.findViewById(R.id.tvAppName);
            this.sizeText = (TextView) itemView.findViewById(R.id.tvAppSize);
            this.itemLayout = (LinearLayout) itemView.findViewById(R.id.llMainLayout);
        }
    }
}
