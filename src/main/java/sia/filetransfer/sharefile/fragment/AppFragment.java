/*
 * Shows the device's launchable installed apps in a four-column grid and reports the user's picks
 * to the bottom bar and send flow inherited from BaseFragment. createView builds the app list once
 * with loadLaunchableApps, then wires an AppAdapter whose selection callbacks refresh the bottom
 * bar count. The send button hands a copy of the adapter's selected entries to updateSelection and
 * only then clears the selection. The nested receiver removes an uninstalled package from the same
 * list the adapter was built on and asks the adapter to redraw.
 */
package sia.filetransfer.sharefile.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mpclassic.mpc.hd.R;

import java.util.ArrayList;
import java.util.List;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.adapter.AppAdapter;
import sia.filetransfer.sharefile.base.BaseFragment;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.utils.Logger;

public class AppFragment extends BaseFragment implements AppAdapter.SelectionListener {

    AdView adView;
    private AppAdapter adapter;
    private RecyclerView appList;
    private GridLayoutManager layoutManager;
    private PackageManager packageManager;
    /**
     * Passed to the adapter in createView and also read and pruned by PackageUninstallReceiver.
     */
    private ArrayList<PackageInfo> launchableApps;

    /**
     * Refills the given list in place with each installed package that has a launch intent,
     * keeping the package manager's order. It reads the packageManager field, not its second
     * argument, so that field must be assigned before the call, as createView does.
     */
    private void loadLaunchableApps(ArrayList<PackageInfo> list, PackageManager pc) {
        // Clearing first means a repeated call replaces the earlier result instead of appending
        // duplicates.
        list.clear();

        // keep only packages that have a launcher entry
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        for (int i = 0; i < packageInfos.size(); i++) {

            PackageInfo packageInfo = packageInfos.get(i);
            Intent launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
            if (launchIntent != null) {
                list.add(packageInfo);
            }
        }
    }

    private void loadAds() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public void onSelectionChanged() {
        // Called by the adapter after each selection change, so the bar always shows the adapter's
        // current count.
        updateBottomBar(adapter.getSelectedCount());
    }

    /**
     * The adapter keeps the chosen entries and their positions in two separate collections, so
     * both are emptied before every row is redrawn unchecked and the bar count is reset to the
     * new, empty count.
     */
    public void clearSelection() {
        adapter.getSelectedItems().clear();
        adapter.selectedPositions.clear();
        adapter.notifyDataSetChanged();
        updateBottomBar(adapter.getSelectedCount());
    }

    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflates the layout, starts the banner ad request and builds the grid. The adapter, its
        // selection listener and the span lookup are installed only when at least one launchable
        // app was found; otherwise the grid gets no adapter and the adapter field stays unset.
        View r = layoutInflater.inflate(R.layout.fragment_app, viewGroup, false);
        adView = r.findViewById(R.id.adView);

        appList = r.findViewById(R.id.list_app);
        appList.setHasFixedSize(false);
        loadAds();
        layoutManager = new GridLayoutManager(getActivity(), 4);
        appList.setLayoutManager(layoutManager);
        packageManager = getContext().getPackageManager();
        launchableApps = new ArrayList();
        loadLaunchableApps(launchableApps, packageManager);
        if (launchableApps.size() > 0) {
            adapter = new AppAdapter(getContext(), launchableApps);
            appList.setAdapter(adapter);
            adapter.setSelectionListener(this);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // items of view type 1 take one cell, all others span the whole row
                @Override
                public int getSpanSize(int position) {
                    // With a span count of 4, a type-1 item fills a quarter of a row, while any
                    // other type gets 4 and sits alone on its row.
                    return adapter.getItemViewType(position) == 1 ? 1 : layoutManager.getSpanCount();
                }
            });
        }
        return r;
    }

    @Override
    public void setupViews() {
        // The selection is copied into a new list before clearSelection empties the adapter's
        // collection, so the list passed to updateSelection still holds the chosen entries.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateSelection(new ArrayList<AppEntry>(adapter.getSelectedItems()));
                clearSelection();
                Log.i("viewSElectSendData", "Select Data");
            }
        });
        // Drops the selection the same way clearSelection does, without sending anything.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.getSelectedItems().clear();
                adapter.selectedPositions.clear();
                adapter.notifyDataSetChanged();
                updateBottomBar(adapter.getSelectedCount());
            }
        });
        // This tab has no delete action, so the delete button is hidden before the base setup
        // runs.
        deleteButton.setVisibility(View.GONE);
        super.setupViews();
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
    }

    @Override
    public void bindController() {
        super.bindController();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // Becoming visible shows the activity's shared floating menu again; becoming hidden leaves
        // the menu as it is.
        if (visible) {
            MainActivity.fabMenu.setVisibility(View.VISIBLE);
        }
        super.setUserVisibleHint(visible);
    }

    /**
     * Removes the package named in a broadcast's data from the fragment's launchable list and
     * refreshes its adapter. The fragment field must be assigned before any broadcast arrives,
     * because onReceive reads both its list and its adapter.
     */
    public class PackageUninstallReceiver extends BroadcastReceiver {

        AppFragment fragment;

        @Override
        public void onReceive(Context context, Intent intent) {
            Uri uri = intent.getData();
            // For a package URI the scheme-specific part is the bare package name, so
            // package:com.example.app yields com.example.app.
            String packageName = uri.getSchemeSpecificPart();
            Log.d("TAG","Action: " + intent.getAction());
            Log.d("TAG","The DATA: " + uri);
            if (packageName != null && !packageName.isEmpty()) {
                // Only the first match is removed, and the loop breaks straight after the removal
                // so the for-each does not continue over a list it has just changed.
                for (PackageInfo packageInfo : fragment.launchableApps) {
                    if (packageName.equals(packageInfo.applicationInfo.packageName)) {
                        Logger.d("TAG", "Found===>" + packageInfo.applicationInfo.packageName);
                        fragment.launchableApps.remove(packageInfo);
                        break;
                    }
                }
                // The adapter is redrawn even when no package matched.
                fragment.adapter.notifyDataSetChanged();
            }
        }
    }
}
