/*
 * Lists document entries as rows with a name, a size and an icon, and on a tap tries to open the
 * file in another app by a VIEW intent. The document type is chosen from the end of the entry's
 * label: zip, txt, pdf, docx or xlsx. Rows are built by buildViewHolder and filled by
 * bindDocument, the same way as in AppHistoryAdapter, and they use the same row layout. From API
 * 24 the file is shared through FileProvider as a content Uri; older versions use a file Uri.
 * Launch failures end in a toast and are never rethrown.
 */
package sia.filetransfer.sharefile.adapter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.FileUriExposedException;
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

public class DocumentAdapter extends RecyclerView.Adapter {

    Context context;
    ArrayList<AppItem> documents;

    /**
     * Unlike AppHistoryAdapter, this constructor leaves the StrictMode policy alone. The
     * older-version branches below only run where file Uris are allowed anyway.
     */
    public DocumentAdapter(Context context, ArrayList<AppItem> documents) {
      this.context = context;
      this.documents = documents;
    }

    /**
     * Same thresholds as in AppHistoryAdapter: 2048 bytes gives "2 KB" by integer division, and
     * 3221225472 bytes gives "3 GB". Values under 1024 stay in bytes.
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
        return this.documents.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindDocument((DocumentAdapter.DocumentViewHolder) viewHolder, i);
    }

    /**
     * The position is captured as final, so a tap reads whatever entry sits at that index when it
     * happens.
     */
    public void bindDocument(DocumentAdapter.DocumentViewHolder viewHolder, final int position) {
      viewHolder.nameText.setText(this.documents.get(position).getLabel());
      viewHolder.sizeText.setText(formatSize(this.documents.get(position).getSize()));
      viewHolder.icon.setImageBitmap(this.documents.get(position).getIcon());

        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("WrongConstant")
            public void onClick(View v) {
                // The file path comes from the entry's getName() value, while the type check below
                // reads getLabel().
                File doc = new File(DocumentAdapter.this.documents.get(position).getName());
                try {
                    Intent intent;
                    // The suffix tests are case sensitive and check the text without a dot, so a
                    // label ending in "PDF" matches no branch and the tap does nothing.
                    if (DocumentAdapter.this.documents.get(position).getLabel().endsWith("zip")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                Intent providerIntent = new Intent("android.intent.action.VIEW");
                                // The authority is built from the application context's package
                                // name plus ".provider" and must match a provider declared in the
                                // manifest.
                                providerIntent.setDataAndType(FileProvider.getUriForFile(DocumentAdapter.this.context, DocumentAdapter.this.context.getApplicationContext().getPackageName() + ".provider", doc), "application/zip");
                                providerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                providerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                DocumentAdapter.this.context.startActivity(providerIntent);
                                // Each successful launch returns at once, so no later branch runs.
                                return;
                            } catch (FileUriExposedException e) {
                                Toast.makeText(DocumentAdapter.this.context, "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            // Before API 24 a plain file Uri is allowed. FLAG_ACTIVITY_NEW_TASK
                            // lets the adapter's context start the activity even when it is not an
                            // Activity.
                            intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setDataAndType(Uri.fromFile(doc), "application/zip");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DocumentAdapter.this.context.startActivity(intent);
                            return;
                        }
                    } else if (DocumentAdapter.this.documents.get(position).getLabel().endsWith("txt")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                Intent providerIntent = new Intent("android.intent.action.VIEW");
                                providerIntent.setDataAndType(FileProvider.getUriForFile(DocumentAdapter.this.context, DocumentAdapter.this.context.getApplicationContext().getPackageName() + ".provider", doc), "text/plain");
                                providerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                providerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Only text files go through a chooser, so the user picks an app
                                // each time instead of using a default.
                                DocumentAdapter.this.context.startActivity(Intent.createChooser(providerIntent, "Please select app to open "));
                                return;
                            } catch (FileUriExposedException e) {
                                Toast.makeText(DocumentAdapter.this.context, "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                                return;
                            } catch (Exception e) {
                                Toast.makeText(DocumentAdapter.this.context, "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setDataAndType(Uri.fromFile(doc), "text/plain");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DocumentAdapter.this.context.startActivity(intent);
                            return;
                        }
                    } else if (DocumentAdapter.this.documents.get(position).getLabel().endsWith("pdf")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                Intent providerIntent = new Intent("android.intent.action.VIEW");
                                providerIntent.setDataAndType(FileProvider.getUriForFile(DocumentAdapter.this.context, DocumentAdapter.this.context.getApplicationContext().getPackageName() + ".provider", doc), "application/pdf");
                                providerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                providerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                DocumentAdapter.this.context.startActivity(providerIntent);
                                return;
                            } catch (FileUriExposedException e) {
                                Toast.makeText(DocumentAdapter.this.context, "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                                return;
                            } catch (Exception e) {
                                Toast.makeText(DocumentAdapter.this.context, "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setDataAndType(Uri.fromFile(doc), "application/pdf");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DocumentAdapter.this.context.startActivity(intent);
                            return;
                        }
                    } else if (DocumentAdapter.this.documents.get(position).getLabel().endsWith("docx")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                Intent providerIntent = new Intent("android.intent.action.VIEW");
                                // A docx label is sent with the type application/msword, so the
                                // target app is chosen by that type and not by the newer document
                                // format.
                                providerIntent.setDataAndType(FileProvider.getUriForFile(DocumentAdapter.this.context, DocumentAdapter.this.context.getApplicationContext().getPackageName() + ".provider", doc), "application/msword");
                                providerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                providerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                DocumentAdapter.this.context.startActivity(providerIntent);
                                return;
                            } catch (FileUriExposedException e) {
                                Toast.makeText(DocumentAdapter.this.context, "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                                return;
                            } catch (Exception e) {
                                Toast.makeText(DocumentAdapter.this.context, "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setDataAndType(Uri.fromFile(doc), "application/msword");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DocumentAdapter.this.context.startActivity(intent);
                            return;
                        }
                    } else if (DocumentAdapter.this.documents.get(position).getLabel().endsWith("xlsx")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                Intent providerIntent = new Intent("android.intent.action.VIEW");
                                // An xlsx label is sent with the type application/vnd.ms-excel,
                                // with the same consequence for which apps are offered.
                                providerIntent.setDataAndType(FileProvider.getUriForFile(DocumentAdapter.this.context, DocumentAdapter.this.context.getApplicationContext().getPackageName() + ".provider", doc), "application/vnd.ms-excel");
                                providerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                providerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                DocumentAdapter.this.context.startActivity(providerIntent);
                                return;
                            } catch (FileUriExposedException e) {
                                Toast.makeText(DocumentAdapter.this.context, "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                                return;
                            } catch (Exception e) {
                                Toast.makeText(DocumentAdapter.this.context, "Opps Something went wrong...", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setDataAndType(Uri.fromFile(doc), "application/vnd.ms-excel");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            DocumentAdapter.this.context.startActivity(intent);
                            return;
                        }
                    } else {
                        // Any other suffix leaves the tap with no effect and no message.
                        return;
                    }
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(DocumentAdapter.this.context, "No Application found to open this file" + String.valueOf(anfe), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Inflates the app-history row layout, so the view ids in DocumentViewHolder must match that
     * layout.
     */
    public DocumentAdapter.DocumentViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        return new DocumentViewHolder(LayoutInflater.from(this.context).inflate(R.layout.adapter_apps_history, parent, false));
    }

    /**
     * Caches the same four views as AppViewHolder, found by the same ids.
     */
    public class DocumentViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameText;
        TextView sizeText;
        LinearLayout itemLayout;

        public DocumentViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.ivAppIcon);
            this.nameText = (TextView) itemView.findViewById(R.id.tvAppName);
            this.sizeText = (TextView) itemView.findViewById(R.id.tvAppSize);
            this.itemLayout = (LinearLayout) itemView.findViewById(R.id.llMainLayout);
        }
    }

}
