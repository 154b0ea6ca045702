/*
 * Lists the MP3 files saved under one subfolder of the app folder as one page of a pager. The
 * folder name and page index go in through the argument bundle and are read back in onAttach,
 * which runs before onCreateView, so the query there already has a context and a folder.
 * onCreateView finds the views, queries MediaStore, wraps each matching row in a VideoItem and
 * hands the list to SavedMusicAdapter. The adapter and the recycler view are public so the hosting
 * activity can refresh rows and reset the playing row.
 */
package com.example.coman;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.ringtone.storage.Logger;
import com.example.videoplayer.model.VideoItem;
import com.mpclassic.mpc.hd.R;

import java.io.File;
import java.util.ArrayList;

public class AllSavesAudioFragment extends Fragment {
    RelativeLayout loadingLayout;

    /**
     * Read by the hosting activity, which calls notifyDataSetChanged on it after a new item is
     * selected.
     */
    public SavedMusicAdapter adapter;

    private Context context;

    public ArrayList<VideoItem> audioItems;

    /**
     * Public so the hosting activity can find the on-screen row of the playing item.
     */
    public EmptyRecyclerView recyclerView;

    private LinearLayout emptyView;

    private Handler handler = new Handler();

    private boolean autoLoad = true;

    /**
     * Index of this page in the pager; it stays -1 only until a constructor or onAttach sets it.
     */
    private int pageType = -1;

    private String folderName;

    /**
     * Used when the system restores the page; onAttach reads its folder and pageType back from
     * the arguments.
     */
    public AllSavesAudioFragment() {
    }

    /**
     * Stores folder and page both in fields and in the argument bundle, so the values survive when
     * the system recreates the fragment through the empty constructor.
     */
    public AllSavesAudioFragment(String folderName, int pageType){
        this.folderName = folderName;
        this.pageType = pageType;
        Bundle args = new Bundle();
        args.putString("folderName", folderName);
        args.putInt("pageType", pageType);
        setArguments(args);
    }

    /**
     * The albumId parameter is already the album art content URI string built in queryAudioFiles,
     * not a raw id; each item starts unselected.
     */
    private VideoItem createAudioItem(int id, String audioName, String artistName, String url, long duration, String albumId) {
        VideoItem videoItem = new VideoItem();
        Logger.error("audioName", audioName);
        videoItem.setId(id);
        videoItem.setTitle(audioName);
        videoItem.setArtist(artistName);
        videoItem.setPath(url);
        videoItem.setDuration(duration);
        videoItem.setAlbumArt(albumId);
        videoItem.setSelected(false);
        return videoItem;
    }

    private void loadAudioList() {
        audioItems = new ArrayList<>() ;
        audioItems = queryAudioFiles();
        // The empty view is set before setupAdapter so the recycler view's adapter observer has a
        // view to toggle on its first check.
        recyclerView.setEmptyView(emptyView);
        recyclerView.setHasFixedSize(true);
        setupAdapter();
    }

    public int getPageType(){
        return pageType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View rootView = inflater.inflate( R.layout.activity_audio_collection, viewGroup, false);
        loadingLayout = rootView.findViewById(R.id.rl_load_sound_blank);
        emptyView = rootView.findViewById(R.id.rl_novideo);
        recyclerView = rootView.findViewById(R.id.rv_recycler_view);

        loadAudioList();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.folderName = getArguments().getString("folderName");
        this.pageType = getArguments().getInt("pageType");
    }

    /**
     * Hides the empty view and the loading layout; setAdapter then shows the empty view again if
     * the list has no items.
     */
    public void setupAdapter() {
        Logger.debug("EPEP", "settingAdapter() called");
        emptyView.setVisibility(View.GONE);
        adapter = new SavedMusicAdapter(context, audioItems, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Returns an empty list when the resolver gives no cursor or an exception is thrown, null when
     * the cursor has no rows, and otherwise only rows flagged as music whose path ends in .mp3.
     */
    public ArrayList<VideoItem> queryAudioFiles() {
        String[] projection = new String[]{"_id", "title", "artist", "_data", "duration", "_size", "is_music", "album_id"};
        ArrayList<VideoItem> arrayList = new ArrayList<VideoItem>();
        try {
            // The LIKE pattern wraps the folder path in %, so any path containing it matches; for
            // folder X under app folder /a/b the pattern is %/a/b/X%, which also matches files in
            // deeper subfolders.
            Cursor query = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "_data like ?", new String[]{"%" + MyApplication.appFolder.getAbsolutePath()+ File.separator + folderName +"%"}, null);
            if (query == null) {
                return arrayList;
            } else {
                Logger.error("cursor", "" + query.getCount());
                if (query.getCount() == 0) {
                    query.close();
                    return null;
                } else {
                    while (query.moveToNext()) {
                        int id = query.getInt(query.getColumnIndexOrThrow("_id"));
                        String audioName = query.getString(query.getColumnIndexOrThrow("title"));
                        Logger.info("viewAudioTitle", audioName);
                        String artistName = query.getString(query.getColumnIndexOrThrow("artist"));
                        String url = query.getString(query.getColumnIndexOrThrow("_data"));

                        int audioDuration = query.getInt(query.getColumnIndexOrThrow("duration"));
                        query.getLong(query.getColumnIndexOrThrow("_size"));

                        int audioIsMusic = query.getInt(query.getColumnIndex("is_music"));
                        long albumId = query.getLong(query.getColumnIndex("album_id"));


                        String albumArt = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString();
                        // Rows with is_music 0 are skipped; a title or artist that is empty or
                        // <unknown> is shown as unknown.
                        if (audioIsMusic != 0) {
                            if (audioName.equals("<unknown>") || audioName.equals("")) {
                                audioName = "unknown";
                            }
                            if (!"<unknown>".equals(artistName) && !"".equals(artistName)) {
                            } else {
                                artistName = "unknown";
                            }
                            // endsWith is case sensitive, so only paths ending in lowercase .mp3
                            // are added.
                            if (url.endsWith(".mp3")) {
                                arrayList.add(createAudioItem(id, audioName, artistName, url, audioDuration, albumArt));
                            }
                        }
                    }
                    Logger.error("getAllAudio", "close");
                    // The cursor is closed on both the empty path and this normal path before
                    // returning.
                    query.close();
                    return arrayList;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }
}
