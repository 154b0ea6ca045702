/*
 * A base fragment for list screens that share a bottom selection bar and a callback to the host
 * activity. onCreate casts the host to FileListCallback before anything else runs. onCreateView
 * lets the subclass build rootView and then finds the bar views in it, and onActivityCreated runs
 * initData, bindListeners and setupViews in that order. updateBottomBar shows the bar with a count
 * or hides it, and it also changes the host's fabMenu layout, so the host must be a MainActivity.
 * handleBackPress is a static double-press check whose timer is shared by every caller in the
 * process.
 */
package sia.filetransfer.sharefile.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mpclassic.mpc.hd.R;

import java.util.ArrayList;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.control.FileListCallback;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.utils.Logger;

public abstract class BaseFragment extends Fragment {

    public View rootView;

    public ImageView closeButton;
    public ImageView deleteButton;
    public Button sendButton;

    private LinearLayout bottomFrame;
    private TextView countText;

    /**
     * Returns false for a non-repeated back press that comes more than BACK_PRESS_INTERVAL after
     * the last recorded one, and records its time. It returns true for a second press inside the
     * interval, for key repeats and for any other key. For example, presses at 10,000, 11,500 and
     * 13,000 ms return false, true and false: the true result leaves the timer at 10,000, and
     * 13,000 minus 10,000 is more than 2,000.
     */
    public static boolean handleBackPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastBackPressTime > BACK_PRESS_INTERVAL) {
                lastBackPressTime = currentTime;
                return false;
            }
        }
        return true;
    }
    private static final long BACK_PRESS_INTERVAL = 2000; // 2 seconds
    /**
     * This starts at 0, so the first back press in the process always counts as outside the
     * interval.
     */
    private static long lastBackPressTime = 0;


    /**
     * Callback interface to communicate with Activity
     */
    public FileListCallback controller;

    /**
     * Inflate the layout and initialize UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log("TAG","On Create View Called BaseFragemnt");
        // createView must return a layout that contains the bottom_* views, because
        // bindBottomViews looks them up in rootView right after this; otherwise the bar fields
        // stay null.
        rootView = createView(inflater, container, savedInstanceState);
        bindBottomViews();
        return rootView;
    }

    /**
     * Child class must provide layout and root view
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Optional child setup logic (views, listeners, etc.)
     */
    public void setupViews() {}


    /**
     * Inform activity of current selection list
     */
    public void updateSelection(ArrayList<AppEntry> list) {
        // controller is only set in onCreate, so this must not be called earlier. After forwarding
        // the list, the bar is hidden by passing a count of 0.
        controller.onFileList(list);
        updateBottomBar(0);
    }

    /**
     * Bind bottom action views
     */
    public void bindBottomViews() {
        bottomFrame = rootView.findViewById(R.id.bottom_send_frame);
        countText = rootView.findViewById(R.id.bottom_txt_count);
        sendButton = rootView.findViewById(R.id.bottom_btn_send);
        closeButton = rootView.findViewById(R.id.bottom_ic_close);
        deleteButton = rootView.findViewById(R.id.bottom_ic_delete);
    }

    public void bindListeners() {}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so controller is already set for anything that follows.
        // The cast throws ClassCastException if the host activity does not implement
        // FileListCallback.
        bindController();
        super.onCreate(savedInstanceState);
    }

    public void bindController() {
        controller = (FileListCallback) getActivity();
    }

    public void initData() {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This runs after onCreateView, so these hooks can use rootView and the bar views.
        initData();
        bindListeners();
        setupViews();
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Show or hide the bottom action bar
     */
    public void updateBottomBar(int selectedCount) {
        // Both branches give fabMenu params that fill the parent. Only the shown-bar branch adds a
        // 100-pixel bottom margin (setMargins takes pixels), and the hidden branch sets the params
        // back with no margin.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        if (selectedCount > 0) {
            param.setMargins(0, 0, 0, 100);
            ((MainActivity) getActivity()).fabMenu.setLayoutParams(param);
            bottomFrame.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(selectedCount));
        } else {
            ((MainActivity) getActivity()).fabMenu.setLayoutParams(param);
            // INVISIBLE, unlike GONE, keeps the bar's space in the layout.
            bottomFrame.setVisibility(View.INVISIBLE);
        }
    }

}
