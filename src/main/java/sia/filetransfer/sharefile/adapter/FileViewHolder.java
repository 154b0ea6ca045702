/*
 * Row for a plain file. On top of the base binding, it shows the file's formatted size and loads
 * the file into the thumbnail with Glide, using a type icon chosen by StoragePaths.getIconIndex as
 * the placeholder.
 */
package sia.filetransfer.sharefile.adapter;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.mpclassic.mpc.hd.R;

import java.io.File;

import sia.filetransfer.sharefile.listener.FileItemListener;
import sia.filetransfer.sharefile.utils.FormatUtils;
import sia.filetransfer.sharefile.utils.StoragePaths;

public class FileViewHolder extends FileItemViewHolder {

    private final Context context;
    private final AppCompatTextView sizeText;
    private final AppCompatImageView fileIcon;

    public FileViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        sizeText = itemView.findViewById(R.id.filesize);
        // R.id.thumbnail is the same view that the base class wires for clicks, so tapping the
        // icon still reports to the listener.
        fileIcon = itemView.findViewById(R.id.thumbnail);
    }

    @Override
    public void bind(final File file, boolean checkboxEnabled, boolean checked, final FileItemListener listener) {
        super.bind(file, checkboxEnabled, checked, listener);

        if (sizeText != null) {
            sizeText.setVisibility(View.VISIBLE);
            // file.length() returns 0 for a file that does not exist, so such a file shows a size
            // of zero.
            sizeText.setText(FormatUtils.formatFileSize(context, file.length()));
        }

        int iconIndex = StoragePaths.getIconIndex(file);
        Glide.with(context).load(file).placeholder(StoragePaths.iconResIds[iconIndex]).into(fileIcon);
    }
}
