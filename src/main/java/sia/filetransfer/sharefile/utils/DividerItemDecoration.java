package sia.filetransfer.sharefile.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * RecyclerView's divider decoration, drawn with the given drawable.
 * Orientation 1 is vertical (a divider under each row), 0 horizontal.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation, Drawable divider) {
        super(context, orientation);
        setDrawable(divider);
    }
}
