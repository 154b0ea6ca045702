/*
 * Lets the user browse device storage, select files and folders, and pass them on to be sent or
 * deleted. The fragment first shows a storage panel with used and free space for internal storage,
 * plus a memory card when a second storage root is found. Tapping a storage entry sets rootPath
 * and currentDir and calls loadDirectory, which rebuilds the path bar through updatePathBar and
 * fills the file adapter. The back key walks up to rootPath and then returns to the storage panel.
 * The views, adapters and navigation state sit in static fields shared by every instance, and the
 * static show methods reach them there.
 */
package sia.filetransfer.sharefile.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sia.filetransfer.sharefile.activity.FileTransferActivity;
import sia.filetransfer.sharefile.adapter.FileBrowserAdapter;
import sia.filetransfer.sharefile.adapter.PathBarAdapter;
import sia.filetransfer.sharefile.base.BaseFragment;
import sia.filetransfer.sharefile.listener.FileItemListener;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.PathItem;
import sia.filetransfer.sharefile.selection.ShareSelection;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.DividerItemDecoration;
import sia.filetransfer.sharefile.utils.FileCollector;
import sia.filetransfer.sharefile.utils.FileListOptions;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.RandomUtils;
import sia.filetransfer.sharefile.utils.StoragePaths;

public class ExFilePickerFragment extends BaseFragment implements View.OnClickListener,  PathBarAdapter.PathClickListener, FileItemListener
{
    /**
     * Static, so every instance and the static show methods share these views; each createView
     * call binds them again.
     */
    private static RecyclerView pathRecyclerView;

    static RelativeLayout pathBarLayout;
    static LinearLayout fileExplorerLayout;
    public static  FileBrowserAdapter fileAdapter;
    private static PathBarAdapter pathAdapter;
    /**
     * Only DIRECTORIES gives loadDirectory a filter; with the default ALL it passes null to
     * FileCollector.
     */
    private static FileListOptions.FileScope filterType = FileListOptions.FileScope.ALL;
    /**
     * Passed to the adapter with every file list that loadDirectory builds.
     */
    private static FileListOptions.SortOrder sortOrder = FileListOptions.SortOrder.NAME_ASC;
    private static boolean multiChoice;
    private static RecyclerView fileRecyclerView;
    /**
     * Set to true by the internal storage tap and to false by the card tap.
     */
    public static boolean internalSelected;
    /**
     * Backs the path bar adapter; updatePathBar clears it, appends to it or refills it, then
     * notifies the adapter.
     */
    private static ArrayList<PathItem> pathItems = new ArrayList<>();
    private static View emptyView;
    private static String tag = ExFilePickerFragment.class.getSimpleName();
    /**
     * Top of the volume being browsed; isRootDir compares against it and updatePathBar strips it
     * to build crumbs. The storage taps and onMessage reassign it.
     */
    public static String rootPath =   Environment.getExternalStorageDirectory().getAbsolutePath();



    ProgressBar internalProgress, externalProgress;
    TextView  totalInternalText, availableInternalText;
    LinearLayout internalStorageButton;
    TextView totalExternalText, availableExternalText;
    Context context = getActivity();
    View pickerView;
    LinearLayout sdCardLayout ;
    LinearLayout sdCardInnerLayout;
    LinearLayout emptySdCardLayout;
    /**
     * Directory on screen; child directories and the parent for back navigation are both taken
     * from it.
     */
    public static File currentDir ;
    public ExFilePickerFragment() {

    }

    //return files to parent activity
    private void returnSingleFile(File currentDirec,String fileName) {
        AppEntry currentEntry = new AppEntry();
        // The name goes through the entry's icon field and back, so the list holds just that one
        // name.
        currentEntry.setIcon(fileName);
        List<String> fileEntriesList = new ArrayList<String>(Collections.singletonList(currentEntry.getIcon()));
        returnResult(currentDirec, fileEntriesList);
    }

    //return files to parent activity
    private void returnResult(File currentDir,List<String> files) {
        //create a ShareSelection object to hold the information
        String basePath = currentDir.getAbsolutePath();
        // Makes basePath end in exactly one slash, so "/sdcard/Music" becomes "/sdcard/Music/" and
        // "/" stays "/".
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }
        ShareSelection selection = new ShareSelection(basePath, files);

        //return the result
        Intent data = new Intent();
        // The selection is returned under the "RESULT" extra with RESULT_OK; the activity is not
        // finished here.
        data.putExtra("RESULT", selection);
        getActivity().setResult(Activity.RESULT_OK, data);

    }

    /**
     * This method defines whether the file selection
     * mode is single or multichoice
     *
     * @param choiceEnabled - if the multichoice mode is set
     */
    private static void setMultiChoice(boolean choiceEnabled) {

        // The flag is stored even before initFileList has built the adapter, and it is pushed to
        // the adapter once one exists.
        multiChoice = choiceEnabled;
        if (fileAdapter != null) {
            fileAdapter.setSelectMode(multiChoice);
        }
    }
    /**
     * Check if the current directory is the root directory.
     *
     * @param dir The directory to check
     * @return True if the current directory is the root directory, false otherwise.
     */
    private static boolean isRootDir(final File dir) {
        // Exact string comparison of absolute paths; a null dir counts as not the root.
        return ((dir != null) && rootPath.equals(dir.getAbsolutePath()));
    }




    /**
     * Changes the current directory to the parent directory.
     */
    private void goToParentDir() {


        //set the current directory to its parent
          currentDir = currentDir.getParentFile();

        //reload files
        loadDirectory(currentDir, false);

    }
    private void initRootDir(){
        // Runs on every createView, so a new view starts at primary external storage whatever
        // volume was open before.
        this.rootPath =   Environment.getExternalStorageDirectory().getAbsolutePath();
        currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    private void initFileList() {

        // The adapter calls back into onItemSelected because it is given this fragment as its
        // callback.
        fileRecyclerView = (RecyclerView) this.pickerView.findViewById(com.mpclassic.mpc.hd.R.id.recycler_view);

        final Drawable divider = getResources().getDrawable(R.drawable.recycler_divider);

        fileRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(),
                DividerItemDecoration.VERTICAL, divider));

        //create and attach files list adapter
        fileRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        fileAdapter = new FileBrowserAdapter();
        fileAdapter.setCallback(this);
        fileRecyclerView.setAdapter(fileAdapter);

        //set multiChoice
        multiChoice = true;
        // Selection starts in multi-select mode.
        setMultiChoice(multiChoice);

        pathBarLayout = (RelativeLayout) this.pickerView.findViewById(R.id.relative_path_bar);
        //create path bar
        pathRecyclerView = (RecyclerView) this.pickerView.findViewById(R.id.pathbar);
        // Path clicks are not wired here; updatePathBar swaps in a new adapter with this fragment
        // as listener whenever a storage root is loaded.
        pathAdapter = new PathBarAdapter(pathItems);
        pathRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext(), LinearLayoutManager.HORIZONTAL, false));
        pathRecyclerView.setItemAnimator(new DefaultItemAnimator());
        pathRecyclerView.setAdapter(pathAdapter);

        //setup empty view for when there no files to display
        emptyView = this.pickerView.findViewById(R.id.empty_view);
    }
    /**
     * Finds storage volume roots by taking the app's own files directory on each volume and
     * stripping the app-specific suffix. For example,
     * "/storage/emulated/0/Android/data/<package>/files" becomes "/storage/emulated/0". The
     * primary volume comes first in the platform's list, so index 1, when present, is the first
     * secondary volume.
     */
    private String[] getStoragePaths() {
        List<String> storagePathList = new ArrayList<>();


        try {

            // Entries are null for volumes that are not currently available; those are skipped
            // below.
            File[] paths = ContextCompat.getExternalFilesDirs(getActivity(), null);


            String untraversableSymbolicLinkPathString = String.format("/Android/data/%s/files", getActivity().getPackageName());

            for (File path : paths) {
                if (path == null) {
                    continue;
                }
                try {

                    String canonicalPathString = path.getAbsolutePath();

                    // Paths that lack the app-specific suffix are dropped instead of being kept as
                    // they are.
                    if (!canonicalPathString.contains(untraversableSymbolicLinkPathString)) {
                        continue;
                    }


                    canonicalPathString = canonicalPathString.replace(untraversableSymbolicLinkPathString, "");

                    // Only roots that StatFs can read are kept.
                    if (isValidPath(canonicalPathString)) {

                        storagePathList.add(canonicalPathString);
                    }
                }catch (Exception ex)
                {

                }

            }

        }catch (Exception ep)
        {}

        // Any exception above is swallowed, so the result can be empty but is never null.
        String[] ret = new String[storagePathList.size()];
        storagePathList.toArray(ret);
        return ret;
    }
    private boolean isValidPath(String path) {
        try {
            // StatFs throws for a path it cannot query; any exception makes the path count as
            // invalid.
            new StatFs(path).getBlockCount();
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Resets the choice mode to multichoice and refreshes the selection count
     */
    private void resetSelection() {
        //set new default choice mode
        multiChoice = true;

        //update the bottom bar with the current selection count
        if (fileAdapter != null) {
            // The bottom bar shows the current count before the choice mode is applied again
            // below.
            this.updateBottomBar(fileAdapter.getSelectedNames().size());
        }

        //set new default choice mode
        setMultiChoice(multiChoice);
    }
    public static void showExplorerLayout()
    {
        // Storage panel only; this needs initFileList and initStorageViews to have bound these
        // static views.
        fileExplorerLayout.setVisibility(View.VISIBLE);
        pathBarLayout.setVisibility(View.GONE);
        fileRecyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);

    }
    public static void showFileList()
    {
        // File list and path bar visible; loadDirectory then decides whether the empty view
        // replaces the list.
        fileExplorerLayout.setVisibility(View.GONE);
        pathBarLayout.setVisibility(View.VISIBLE);
        fileRecyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the check avoids unregistering an instance that
        // was never registered.
        if (EventBus.getDefault().isRegistered(this))

            EventBus.getDefault().unregister(this);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The bottom bar that resetSelection updates is bound by the base class first.
        View view = super.onCreateView(inflater,container,savedInstanceState);
        resetSelection();

        return view;
    }
    public void clearSelection()
    {
        // Both the name list and the File list are cleared, so the count and the later send or
        // delete see no leftovers.
        fileAdapter.getSelectedNames().clear();
        fileAdapter.getSelectedFiles().clear();
        fileAdapter.notifyDataSetChanged();
        updateSelectionCount();


    }

    @Override
    public void onItemSelected(int position, boolean isSelecting) {
        // In selection mode a tap flips the row's selected state. Otherwise a directory is opened,
        // a file is returned as the single result, and NO_POSITION goes up one level.
        if(isSelecting){

            boolean select = !fileAdapter.isSelected(position);
            fileAdapter.toggleSelection(position, select);
        }
        else {

            if (position != RecyclerView.NO_POSITION) {

                File entryPath = fileAdapter.getFile(position);

                if (entryPath.isDirectory()) {

                    // The child is built from currentDir and the entry's name, so currentDir stays
                    // the path that the crumbs are based on.
                    currentDir = new File(currentDir, entryPath.getName());
                    loadDirectory(currentDir, true);
                    // The early returns skip the shared count update at the end; the directory
                    // branch does its own update and the file branch does none.
                    this.updateBottomBar(fileAdapter.getSelectedNames().size());
                    return;
                } else {
                    returnSingleFile(currentDir,entryPath.getName());
                    return;
                }
            } else {
                goToParentDir();
            }
        }
        this.updateBottomBar(fileAdapter.getSelectedNames().size());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        //reload the directory for request code 1
        if (requestCode == 1) {
            loadDirectory(currentDir,false);
            this.updateBottomBar(fileAdapter.getSelectedNames().size());
        }

        //let super handle the result
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }





    /**
     * @param dir        The directory to load
     * @param isDeeper   Whether the directory is a child of the current one
     */
    public void loadDirectory(File dir,boolean isDeeper) {

        // The path bar is updated before listing, so it moves to dir even when the listing fails
        // or is empty.
        updatePathBar(dir,isDeeper);
        // listFiles gives null for an unreadable path or a non-directory, and that case is handled
        // the same as an empty directory.
        final File[] entries = dir.listFiles();
        if (entries == null || entries.length == 0) {
            //populate empty directory view
            showFileList();
            emptyView.setVisibility(View.VISIBLE);
            fileRecyclerView.setVisibility(View.GONE);
        } else {
            //populate file list
            showFileList();
            fileRecyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            List<File> files = new ArrayList<>();
            // With DIRECTORIES, hidden entries and plain files are dropped, so only visible
            // directories reach the adapter.
            FileCollector.collect(entries, files, filterType == FileListOptions.FileScope.DIRECTORIES
                    ? new FileCollector.Filter<File>() {
                @Override
                public boolean accept(File object) {
                    return !object.isHidden() && !object.isFile();
                }
            } : null);
            fileAdapter.setFiles(files, sortOrder);
        }


    }

    @Override
    public void onPathClick(String path) {

       // Passing false makes updatePathBar rebuild the crumbs from rootPath rather than append
       // one.
       currentDir = new File(path);

            loadDirectory(currentDir,false);
            // Shows a count of 0 whatever the adapter still holds as selected.
            this.updateBottomBar(0);

    }
    public void updateSelectionCount()
    {
        // Does nothing before initFileList has created the adapter.
        if(fileAdapter!=null)
        this.updateBottomBar(fileAdapter.getSelectedNames().size());
    }

    @Override
    public void onClick(View v) {

    }
    AlertDialog deleteDialog = null;
    public void showDeleteDialog() {


        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AppAlertDialog);
        builder.setTitle("Are you want to delete selected items?");
        // The dialog cannot be dismissed without a choice: the positive button deletes and the
        // negative button clears the selection.
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.delete_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //dismiss the dialog
                dialog.dismiss();
                deleteSelectedFiles();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel_dialog), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clearSelection();
            }
        });


        builder.create();
        builder.show();

    }
    /**
     * Each selected File is deleted where it was chosen, even when the directory on screen is
     * another one. Each failure shows its own toast and the loop carries on with the next file.
     */
    public void deleteSelectedFiles() {

        AppUtils.showProgressDialog(getActivity(),"Deleting Files..");

        for(int i=0;i<fileAdapter.getSelectedFiles().size();i++)
        {
            File fileOrDirectory = fileAdapter.getSelectedFiles().get(i);
            boolean isDeleted = false;
            if(fileOrDirectory.isDirectory()) {
                try {
                    // Directories are removed recursively with their contents, and an IOException
                    // counts as a failure; plain files use File.delete, which reports failure by
                    // returning false.
                    FileUtils.deleteDirectory(fileOrDirectory);
                    isDeleted = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    isDeleted = false;
                }
            }
            else {

                isDeleted = fileOrDirectory.delete();
            }

            if(isDeleted)
            {
                List<File>addedFiles = fileAdapter.getFiles();
                // Matches by File equality, which compares paths, so the row goes even if the list
                // order changed after selection.
                for(int j=0;j<addedFiles.size();j++) {
                    // Only the first entry for the deleted file is removed.
                    if (addedFiles.get(j).equals(fileOrDirectory)) {
                        File file = fileAdapter.getFile(j);
                        fileAdapter.removeFile(j);
                        break;
                    }
                }
            }
            else
            {
                Toast.makeText(getActivity(), "File is not deleted", Toast.LENGTH_LONG).show();

            }
        }
        // Sends the activity a synthetic back-key release once the deletions are done.
        getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The selection is cleared only after the whole loop, because the loop reads the selected
        // list by index.
        fileAdapter.notifyDataSetChanged();
        fileAdapter.getSelectedNames().clear();
        fileAdapter.getSelectedFiles().clear();
        updateSelectionCount();
        AppUtils.dismissProgressDialog();
    }
    public void updateInternalStorageInfo() {

        try {
            StatFs statInternalObj = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // The casts to long stop block count times block size overflowing int on volumes over
            // 2 GB. For example, 1,000,000 blocks of 4096 bytes give 4,096,000,000 total; with
            // 250,000 free blocks, 1,024,000,000 bytes are free and usage is 3,072,000,000 × 100 /
            // 4,096,000,000 = 75 percent.
            long totalInernalSpace = (long) statInternalObj.getBlockCount() * statInternalObj.getBlockSize();
             long freeInternalSpace = ((long) statInternalObj.getAvailableBlocks() * (long) statInternalObj.getBlockSize());
             long usedSpace = totalInernalSpace - freeInternalSpace;
             // A zero total throws ArithmeticException, which the catch below absorbs, leaving the
             // views unchanged.
             long usedSpaceInInternal = (usedSpace* 100) / totalInernalSpace ;
             totalInternalText.setText(String.format(getResources().getString(R.string.total_space), StoragePaths.formatSize(totalInernalSpace )));
             availableInternalText.setText(String.format(getResources().getString(R.string.available_space), StoragePaths.formatSize(   freeInternalSpace )));
             internalProgress.setProgress((int) usedSpaceInInternal);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public void updateExternalStorageInfo() {
        try {
            // Index 1 is the first secondary volume; with fewer than two roots the array access
            // throws and the catch leaves the card views as they are.
            StatFs statExternalalObj = new StatFs(getStoragePaths()[1]);
            long totalExternalSpace = (long) statExternalalObj.getBlockCount() * statExternalalObj.getBlockSize();
            long freeExternalSpace = ((long) statExternalalObj.getAvailableBlocks() * (long) statExternalalObj.getBlockSize());
            long usedSpace = totalExternalSpace - freeExternalSpace;
            long usedSpaceInExternal = (usedSpace* 100) / totalExternalSpace;
            totalExternalText.setText(String.format(getResources().getString(R.string.total_space), StoragePaths.formatSize(totalExternalSpace )));
            availableExternalText.setText(String.format(getResources().getString(R.string.available_space), StoragePaths.formatSize(   freeExternalSpace )));
            externalProgress.setProgress((int) usedSpaceInExternal);
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("TAG","ExFilePicker On Create Called");
        super.onCreate(savedInstanceState);
        Logger.log(tag,"MultiChoice Set True");
        // EventBus rejects a second registration of the same subscriber, so registration happens
        // only when needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }
    public void initStorageViews(View rootView)
    {

        fileExplorerLayout = (LinearLayout) rootView.findViewById(R.id.relative_file_explorer);

        sdCardLayout = (LinearLayout) rootView.findViewById(R.id.linear_sd_card);
        sdCardInnerLayout =(LinearLayout) rootView.findViewById(R.id.linear_sd_card_inner);
        emptySdCardLayout =  (LinearLayout) rootView.findViewById(R.id.empty_sd_card);
        internalStorageButton = (LinearLayout) rootView.findViewById(R.id.linear_internal_storage);
        internalStorageButton.setOnClickListener(this);
        internalProgress = (ProgressBar) rootView.findViewById(R.id.internal_progressbar);
        externalProgress = (ProgressBar) rootView.findViewById(R.id.external_progressBar);


        totalInternalText = (TextView) rootView.findViewById(R.id.total_internal);
        availableInternalText = rootView.findViewById(R.id.available_internal);
        totalExternalText = (TextView) rootView.findViewById(R.id.total_extrnal);
        availableExternalText = rootView.findViewById(R.id.available_extrnal);


        // The card panel shows only when a second storage root exists; otherwise the empty-card
        // layout takes its place.
        if(getStoragePaths().length >1)
        {
            sdCardInnerLayout.setVisibility(View.VISIBLE);
            emptySdCardLayout.setVisibility(View.GONE);
            updateExternalStorageInfo();
        }
        else
        {
            sdCardInnerLayout.setVisibility(View.GONE);
            emptySdCardLayout.setVisibility(View.VISIBLE);
        }
        updateInternalStorageInfo();
        // This listener replaces the one set above. It makes primary external storage the root and
        // seeds a single crumb; loadDirectory then rebuilds that crumb through the root branch of
        // updatePathBar.
        internalStorageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                internalSelected = true;
                rootPath=  Environment.getExternalStorageDirectory().getAbsolutePath();
                currentDir = Environment.getExternalStorageDirectory();
                pathItems.clear();
                File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
                pathItems.add(new PathItem(file.getName(),file.getAbsolutePath()));
                showFileList();
                loadDirectory(currentDir,false);
            }
        });
       // The card click is wired only when a card was present at setup.
       if(sdCardInnerLayout.getVisibility() == View.VISIBLE) {
           sdCardLayout.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {

                   // Each call below queries the volumes again; a card removed since the views
                   // were set up leaves fewer than two roots, and the tap does nothing.
                   if (getStoragePaths().length < 2)
                       return;

                   internalSelected = false;
                   // Index 1 is the first secondary volume root, and it becomes the root for path
                   // bar and back navigation.
                   rootPath = getStoragePaths()[1];
                   showFileList();
                   File directory = new File(String.valueOf(getStoragePaths()[1]));
                   // Cleared here and refilled by updatePathBar, because the directory passed in
                   // equals the new rootPath.
                   pathItems.clear();
                   currentDir = directory.getAbsoluteFile();
                   loadDirectory(directory, false);

                   updateBottomBar(fileAdapter.getSelectedNames().size());
               }
           });
       }



    }

    public void updatePathBar(File dir,boolean isDeeper)
    {

        // At the root the bar holds a single crumb and gets a fresh adapter with this fragment as
        // its click listener.
        if (isRootDir(dir)) {
            pathItems.clear();
            pathItems.add(new PathItem(dir.getName(), dir.getAbsolutePath()));
            pathAdapter = new PathBarAdapter(pathItems);
            pathRecyclerView.setAdapter(pathAdapter);
            pathAdapter.setPathClickListener(this);

            return;
        }
        else
        {
            // Going one level deeper only appends one crumb for dir to the existing ones.
            if(isDeeper) {
                pathItems.add(new PathItem(dir.getName(), dir.getAbsolutePath()));
                pathAdapter.notifyDataSetChanged();
                return;
            }
            else
            {
                pathItems.clear();
                // The other paths rebuild every crumb from the part of dir's path after rootPath,
                // each crumb carrying the joined path up to its piece; this assumes dir lies under
                // rootPath, since rootPath's length is used as the offset.
                String dirPath = dir.getPath().substring(rootPath.length());
                String[] separated = dirPath.split("/");
                String currentPath = rootPath;
                for (int i = 0; i < separated.length; i++) {
                    currentPath = currentPath + File.separator + separated[i];
                    pathItems.add(new PathItem(separated[i], currentPath));
                }
                pathAdapter.notifyDataSetChanged();
            }
        }


    }
    public boolean handleBackKey(int keyCode, KeyEvent keyEvent) {
        // Other keys and auto-repeated back presses go to the base class handler.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getRepeatCount() != 0) {
            return BaseFragment.handleBackPress(keyCode, keyEvent);
        }

        // Only the key release acts; the press returns false.
        if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
           return false;
        }

        // Below the root, back moves up one level and returns false.
        if (!isRootDir(currentDir)) {
                //user wishes to navigate up the tree
                goToParentDir();
            this.updateBottomBar(fileAdapter.getSelectedNames().size());
                return false;
        } else {
            // At the root it returns true only when the storage panel is already shown; otherwise
            // it shows the panel and returns false.
            if (fileExplorerLayout.getVisibility() == View.VISIBLE) {

                return true;
            }
            showExplorerLayout();
            return false;

        }
    }


    @Override
    public View createView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // The order matters: the static views used by showExplorerLayout are bound by initFileList
        // and initStorageViews, and the storage tap handlers need rootPath and the adapter.
        this.pickerView = layoutInflater.inflate(R.layout.activity_ex_file_picker, viewGroup, false);
        initRootDir();
        initFileList();
        initStorageViews(pickerView);
        showExplorerLayout();
        return this.pickerView;
    }


    @Override
    public void setupViews() {

        // Builds one AppEntry per selected item: the item's size goes into installTime, its
        // absolute path into packageName, and a random 32-character string into path.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<AppEntry> appEntries = new ArrayList<>();

                for(File file : fileAdapter.getSelectedFiles()) {
                    if (file.isDirectory()) {

                        long folderSize = AppUtils.getFolderSize(file);
                        // An empty folder is not sent; a toast names it and the loop moves on.
                        if (folderSize > 0) {
                            Logger.print("Folder Size ==>" + folderSize);
                            AppEntry appEntry = new AppEntry();
                            appEntry.setIcon(file.getName());
                            appEntry.setVersionCode(1);
                            appEntry.setIndex(5);
                            appEntry.setInstallTime(folderSize);
                            appEntry.setSize(0);
                            appEntry.setPackageName(file.getAbsolutePath());
                            String path =  RandomUtils.randomString(32);
                            Logger.log("TAG", "Fab Folder Send " + path);
                            appEntry.setPath(path);
                            appEntry.setSystem(true);
                            appEntries.add(appEntry);
                        } else {
                            Toast.makeText(getActivity(), file.getAbsolutePath() + "is Empty", Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        AppEntry appEntry = new AppEntry();
                        appEntry.setIcon(file.getName());
                        // Files get index 3 and folders index 5 (set above), with the byte length
                        // from File.length as the size value.
                        appEntry.setIndex( 3);
                        appEntry.setInstallTime(file.length());
                        appEntry.setSize(0);
                        appEntry.setPackageName(file.getAbsolutePath());
                        appEntry.setPath(RandomUtils.randomString(32));
                        appEntries.add(appEntry);
                    }
                }
                // updateSelection runs only when at least one entry was built, but the selection
                // is cleared in every case.
                if (appEntries.size() > 0) {
                    updateSelection(appEntries);
                }
                clearSelection();
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection and redraws before sending the activity a back-key release.
                fileAdapter.getSelectedNames().clear();
                fileAdapter.getSelectedFiles().clear();
                fileAdapter.notifyDataSetChanged();
                ExFilePickerFragment.this.updateBottomBar(fileAdapter.getSelectedNames().size());
                getActivity().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });


        // The base class setup runs after these listeners are attached.
        super.setupViews();
    }




    /**
     * Delivered on the main thread, so the handler can update the views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(FileTransferActivity.LabelHolder labelEvent) {

        // Jumps to the directory named by the event, which lies in internal storage, and shows a
        // count of 0.
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        currentDir = new File(labelEvent.getLabel());
        loadDirectory(currentDir,false);
        updateBottomBar(0);
    }

}
