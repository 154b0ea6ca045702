/*
 * Row for a directory: after the base binding, it hides the size text and shows the folder icon in
 * place of a thumbnail.
 */
package sia.filetransfer.sharefile.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.mpclassic.mpc.hd.R;

import java.io.File;

import sia.filetransfer.sharefile.listener.FileItemListener;

public class FolderViewHolder extends FileItemViewHolder {

    private final AppCompatTextView sizeText;
    private final AppCompatImageView folderIcon;

    public FolderViewHolder(View itemView) {
        super(itemView);
        sizeText = itemView.findViewById(R.id.filesize);
        folderIcon = itemView.findViewById(R.id.thumbnail);
    }

    @Override
    public void bind(final File file, boolean checkboxEnabled, boolean checked, final FileItemListener listener) {
        super.bind(file, checkboxEnabled, checked, listener);

        if (sizeText != null)
            sizeText.setVisibility(View.INVISIBLE);

        // Set directly rather than through Glide, so nothing is read from the folder to draw it.
        folderIcon.setImageResource(R.drawable.efp__ic_folder);
    }
}
