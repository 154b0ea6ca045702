/*
 * Row that stands for the parent directory, drawn as ".." with an up icon and with no checkbox or
 * size. It is set up by bindParent instead of the inherited bind, and every tap on the row reports
 * position -1.
 */
package sia.filetransfer.sharefile.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.mpclassic.mpc.hd.R;

import sia.filetransfer.sharefile.listener.FileItemListener;

public class ParentDirViewHolder extends FileItemViewHolder {

    private final AppCompatTextView nameText;
    private final  AppCompatCheckBox checkBox;
    private final AppCompatTextView sizeText;
    private final AppCompatImageView iconView;

    public ParentDirViewHolder(View itemView) {
        super(itemView);
        nameText = itemView.findViewById(R.id.filename);
        checkBox = itemView.findViewById(R.id.checkbox);
        sizeText = itemView.findViewById(R.id.filesize);
        iconView = itemView.findViewById(R.id.thumbnail);

    }

    @Override
    public int getItemPosition() {
        // Returns a fixed -1 instead of the adapter position, whatever slot the row occupies.
        return -1;
    }

    /**
     * Does not call bind, so the base class's checkbox, name-area and thumbnail listeners are not
     * attached here; taps on the row arrive through onClick.
     */
    public void bindParent(final FileItemListener listener) {
        setListener(listener);

        nameText.setText("..");
        // INVISIBLE hides the checkbox but keeps its space in the layout.
        checkBox.setVisibility(View.INVISIBLE);

        if (sizeText != null)
            sizeText.setVisibility(View.INVISIBLE);

        iconView.setImageResource(R.drawable.efp__ic_up);
    }

    /**
     * A tap anywhere on the row reports -1, which the listener takes as "go up one level".
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemSelected(getItemPosition(), false);
        }
    }
}
