/*
 * Inflates the storage screen and keeps its `ListView`. Once the activity is created, it attaches
 * an item-click handler and calls `reload()`.
 */
package sia.filetransfer.sharefile.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.mpclassic.mpc.hd.R;

public class StorageFragment extends Fragment {
    private ListView listView;

    private static void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cast assumes the list adapter holds `String` items; any other item type throws
        // `ClassCastException` on click.
        String str = (String) parent.getItemAtPosition(position);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View backView = inflater.inflate(R.layout.screen_storage, container, false);
        this.listView = (ListView) backView.findViewById(R.id.list);
        return backView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Attached here rather than in `onCreateView`, but it depends on `listView` having been
        // set there first.
        this.listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(parent, view, position, id));
        // `reload()` runs once per activity creation, after the click listener is in place.
        reload();
    }

    public void reload() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }
}
