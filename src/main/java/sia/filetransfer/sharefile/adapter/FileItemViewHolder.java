/*
 * Base row for a file list in a RecyclerView. bind shows the file name and an optional checkbox,
 * and routes user actions to a FileItemListener. Changing the checkbox reports the row position
 * with true, while tapping the name area or the thumbnail reports it with false. Handlers read the
 * listener field at click time, so a later setListener call redirects handlers that are already
 * attached. Whole-row taps reach onClick, which does nothing here and can be overridden by
 * subclasses.
 */
package sia.filetransfer.sharefile.adapter;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.mpclassic.mpc.hd.R;

import java.io.File;

import sia.filetransfer.sharefile.listener.FileItemListener;

public abstract class FileItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final AppCompatTextView filenameView;
    private final AppCompatImageView thumbnailView;
    private final AppCompatCheckBox checkBox;
    private final LinearLayout fileNameLayout;
    FileItemListener listener;


    FileItemViewHolder(View itemView) {
        super(itemView);
        // Registering the holder itself for row clicks is what lets a subclass's onClick receive
        // taps anywhere on the row.
        itemView.setOnClickListener(this);
        filenameView = itemView.findViewById(R.id.filename);
        thumbnailView = itemView.findViewById(R.id.thumbnail);
        checkBox = itemView.findViewById(R.id.checkbox);
        fileNameLayout = itemView.findViewById(R.id.linear_file_name);

    }

    /**
     * Subclasses can override this to report a fixed value instead of the adapter position.
     */
    public int getItemPosition() {
        return getAdapterPosition();
    }

    public void bind(final File file, boolean showCheckbox, boolean checked, final FileItemListener listener) {
        setListener(listener);
        filenameView.setText(file.getName());
        // Removing the old listener first keeps the setChecked call below from reporting a change
        // when a recycled row is rebound with a new state.
        checkBox.setOnCheckedChangeListener(null); // we handle this manually
        checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        checkBox.setChecked(checked);

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (FileItemViewHolder.this.listener != null) {
                    // Always passes true, whatever the new checked state is, so the listener
                    // cannot tell a check from an uncheck by this flag.
                    FileItemViewHolder.this.listener.onItemSelected(getItemPosition(),
                            true);
                }
            }
        });
        fileNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileItemViewHolder.this.listener != null) {

                    FileItemViewHolder.this.listener.onItemSelected(getItemPosition(), false);

                }

            }
        });

        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FileItemViewHolder.this.listener != null) {

                    FileItemViewHolder.this.listener.onItemSelected(getItemPosition(), false);

                }

            }
        });


    }

    public void setListener(FileItemListener listener) {
        this.listener = listener;
    }


    @Override
    public void onClick(View view) {
    }
}
