/*
 * Shows the files of a transfer as rows, each with a thumbnail or a type icon, a name, a
 * state-driven look and an action button. Each AppEntry supplies the display name through
 * getIcon(), the type code through getIndex(), the path on disk through getPackageName() and the
 * transfer state through getSize(); its enabled flag chooses between a loaded thumbnail and a
 * fixed icon. bindFile sets the image and button label, then applies the state, then wires the
 * button to open the file or switch to the sender folder. loadThumbnail loads pictures, videos and
 * packages with Glide, and loads audio through a Uri from FileSizeFormatter.
 */
package sia.filetransfer.sharefile.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mpclassic.mpc.hd.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.activity.FileTransferActivity;
import sia.filetransfer.sharefile.fragment.ExFilePickerFragment;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.utils.FileSizeFormatter;
import sia.filetransfer.sharefile.utils.StoragePaths;

public class ReceivedFileAdapter extends RecyclerView.Adapter {
    /**
     * The entries are read in place each time a row is bound, so the caller must notify the
     * adapter after changing their state or this list.
     */
    private ArrayList<AppEntry> files = null;
    private Context context;

    public ReceivedFileAdapter(Context context, ArrayList<AppEntry> files) {
        this.files = files;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return this.files.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    // File types: 0 image, 1 audio, 2 video, 3 unknown, 4 apk, 5 folder
    public void loadThumbnail(int type, final ReceivedFileViewHolder mediaViewHolder, String path) {
        // A type code outside 0 to 5 leaves the image as it was.
        File file = new File(path);
        // Glide shows the placeholder while loading and replaces it when the file decodes.
        if (type == 0) {
            Glide.with(this.context).load(file).placeholder(R.drawable.ic_picture).into(mediaViewHolder.fileImage);
        } else if (type == 1) {
            Uri uri = FileSizeFormatter.toUri(file, this.context);
            // With no Uri the method returns and leaves whatever image the row already shows.
            if (uri == null) {
                return;
            } else {
                Glide.with(this.context).load(uri).placeholder(R.drawable.ic_music).into(mediaViewHolder.fileImage);
            }
        } else if (type == 2) {
            Glide.with(this.context).load(file).placeholder(R.drawable.ic_media).into(mediaViewHolder.fileImage);
        } else if (type == 3) {
            mediaViewHolder.fileImage.setImageResource(R.drawable.ic_unkown);
        } else if (type == 4) {
            Glide.with(this.context).load(file).placeholder(R.drawable.ic_apk).into(mediaViewHolder.fileImage);
        } else if (type == 5) {
            mediaViewHolder.fileImage.setImageResource(R.drawable.ic_folder);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindFile((ReceivedFileViewHolder) viewHolder, i);
    }

    /**
     * The path argument is not read. The context must be an Activity or the cast throws
     * ClassCastException. After finishing it, the method moves the static pager in MainActivity to
     * page 4, sets the picker's static flag and posts the Sender folder path on the default
     * EventBus for a subscriber to act on.
     */
    public void openSenderFolder(String path) {
        ((Activity) this.context).finish();
        MainActivity.viewPager.setCurrentItem(4);
        ExFilePickerFragment.internalSelected = true;
        EventBus.getDefault().post(new FileTransferActivity.LabelHolder(StoragePaths.getStoragePath() + "/Sender"));
    }

    public void bindFile(final ReceivedFileViewHolder receivedFileViewHolder, int i) {
        // For example, an entry with type code 2 and state 2 gets the video icon, the "PLAY" label
        // and a visible progress bar.
        final AppEntry sendFile = this.files.get(i);
        int index = sendFile.getIndex();
        Log.i("viewSelectFile", sendFile.getPath() + ":::" + sendFile.getInstallTime() + ":::");
        receivedFileViewHolder.fileName.setText(sendFile.getIcon());
        // When enabled, the thumbnail comes from the saved path and the button label is left as it
        // was. Otherwise a fixed icon and label are chosen by type code, and a code outside 0 to 5
        // changes neither.
        if (sendFile.enabled) {
            loadThumbnail(index, receivedFileViewHolder, sendFile.getPackageName());
        } else if (index == 0) {
            receivedFileViewHolder.fileImage.setImageResource(R.drawable.ic_picture);
            receivedFileViewHolder.openButton.setText("VIEW");
        } else if (index == 1) {
            receivedFileViewHolder.fileImage.setImageResource(R.drawable.ic_music);
            receivedFileViewHolder.openButton.setText("PLAY");
        } else if (index == 2) {
            receivedFileViewHolder.fileImage.setImageResource(R.drawable.ic_media);
            receivedFileViewHolder.openButton.setText("PLAY");
        }  else if (index == 3) {
            receivedFileViewHolder.fileImage.setImageResource(R.drawable.ic_unkown);
            receivedFileViewHolder.openButton.setText("VIEW");
        } else if (index == 4) {
            receivedFileViewHolder.fileImage.setImageResource(R.drawable.ic_apk);
            receivedFileViewHolder.openButton.setText("INSTALL");
        } else if (index == 5) {
            receivedFileViewHolder.fileImage.setImageResource(R.drawable.ic_folder);
            receivedFileViewHolder.openButton.setText("OPEN");
        }
        // Rows are recycled, so the button and the progress bar are hidden first and only the
        // state branches below may show them again.
        receivedFileViewHolder.openButton.setVisibility(View.INVISIBLE);
        receivedFileViewHolder.progressBar.setVisibility(View.INVISIBLE);
        // The state code decides opacity and which views show. 0 dims the row and colours the size
        // green, 1 shows nothing extra, 2 shows the progress bar, 3 marks the file done and 4 dims
        // the row and colours the size red. Any other value keeps the hidden views from the reset
        // above.
        int state = sendFile.getSize();
        Log.i("viewFileState", state + "::::");
        // For state 3 this block and the state 3 branch of the chain below both run. The second
        // one sets the progress bar to GONE, so it takes no space in the row.
        if (state == 3) {
            receivedFileViewHolder.layout.setAlpha(1f);
            receivedFileViewHolder.progressBar.setVisibility(View.INVISIBLE);
            receivedFileViewHolder.fileSize.setVisibility(View.INVISIBLE);
            // An enabled finished entry shows the success icon. Otherwise the finished entry shows
            // the action button, and its thumbnail is loaded from the saved path.
            if (sendFile.enabled) {
                receivedFileViewHolder.successIcon.setVisibility(View.VISIBLE);
                receivedFileViewHolder.openButton.setVisibility(View.INVISIBLE);
            } else {
                receivedFileViewHolder.successIcon.setVisibility(View.INVISIBLE);
                receivedFileViewHolder.openButton.setVisibility(View.VISIBLE);
                loadThumbnail(index, receivedFileViewHolder,sendFile.getPackageName());
            }
        }
        if (state == 0) {
            receivedFileViewHolder.layout.setAlpha(0.4f);
            receivedFileViewHolder.fileSize.setTextColor(this.context.getResources().getColor(R.color.green));
            receivedFileViewHolder.successIcon.setVisibility(View.INVISIBLE);
            receivedFileViewHolder.openButton.setVisibility(View.INVISIBLE);
        } else if (state == 1) {
            receivedFileViewHolder.layout.setAlpha(1f);
            receivedFileViewHolder.fileSize.setVisibility(View.INVISIBLE);
            receivedFileViewHolder.successIcon.setVisibility(View.INVISIBLE);
            receivedFileViewHolder.openButton.setVisibility(View.INVISIBLE);
        } else if (state == 2) {
            receivedFileViewHolder.layout.setAlpha(1f);
            receivedFileViewHolder.progressBar.setVisibility(View.VISIBLE);
            receivedFileViewHolder.fileSize.setVisibility(View.INVISIBLE);
            receivedFileViewHolder.successIcon.setVisibility(View.INVISIBLE);
            receivedFileViewHolder.openButton.setVisibility(View.INVISIBLE);
        } else if (state == 3) {
            receivedFileViewHolder.layout.setAlpha(1f);
            receivedFileViewHolder.progressBar.setVisibility(View.GONE);
            receivedFileViewHolder.fileSize.setVisibility(View.INVISIBLE);
            if (sendFile.enabled) {
                receivedFileViewHolder.successIcon.setVisibility(View.VISIBLE);
                receivedFileViewHolder.openButton.setVisibility(View.INVISIBLE);
            } else {
                receivedFileViewHolder.successIcon.setVisibility(View.INVISIBLE);
                receivedFileViewHolder.openButton.setVisibility(View.VISIBLE);
                loadThumbnail(index, receivedFileViewHolder,sendFile.getPackageName());
            }
        } else if (state == 4) {
            receivedFileViewHolder.layout.setAlpha(0.4f);
            receivedFileViewHolder.fileSize.setTextColor(this.context.getResources().getColor(R.color.red_error));
            receivedFileViewHolder.progressBar.setVisibility(View.GONE);
            receivedFileViewHolder.successIcon.setVisibility(View.INVISIBLE);
            receivedFileViewHolder.openButton.setVisibility(View.INVISIBLE);
        }
        // A new listener is set on every bind, so the entry captured here is always the one the
        // row shows now. Packages are opened without an existence check, code 5 goes to the sender
        // folder, and every other type is opened only when the file exists.
        receivedFileViewHolder.openButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                 File savePath = new File(sendFile.getPackageName());
                 if(sendFile.getIndex()==4){
                     StoragePaths.openFile(savePath,context);
                 }else if (sendFile.getIndex()==5){
                     openSenderFolder(sendFile.getPackageName());
                 }else if (!savePath.exists()) {
                    return;
                }else{
                    StoragePaths.openFile(savePath,context);
                 }
            }
        });
    }

    /**
     * Inflates from the parent's context instead of the stored one; both views attach to the
     * parent without being added to it.
     */
    public ReceivedFileViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        return new ReceivedFileViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_file_receive, parent, false));
    }

    /**
     * Finds each view once by id. layout and progressBar are public so code outside the adapter
     * can reach them.
     */
    public static class ReceivedFileViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout layout;
        ImageView fileImage;
        TextView fileName;
        TextView fileSize;
        Button openButton;
        public ProgressBar progressBar;
        ImageView successIcon;

        public ReceivedFileViewHolder(View itemView) {
            super(itemView);
            this.layout = (LinearLayout) itemView.findViewById(R.id.list_item_layout);
            this.fileImage = (ImageView) itemView.findViewById(R.id.file_image);
            this.successIcon = (ImageView) itemView.findViewById(R.id.sucess_transfer);
            this.fileName = (TextView) itemView.findViewById(R.id.file_name);
            this.fileSize = (TextView) itemView.findViewById(R.id.file_size_other);
            this.progressBar=(ProgressBar) itemView.findViewById(R.id.file_size_progressBar);
            this.openButton = (Button) itemView.findViewById(R.id.open_btn);
        }
    }
}
