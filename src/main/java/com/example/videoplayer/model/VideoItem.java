package com.example.videoplayer.model;

/**
 * One media row (video or audio) read from MediaStore, shared by the lists, the players and the
 * saved-audio screens.
 */
public class VideoItem {
    private int id;
    private String title;
    private String artist;
    private String path;
    private long duration;
    /** The MediaStore _data value, set under setData or setDataPath. */
    private String data;
    private String albumArt;
    private boolean selected;
    private boolean checked;
    private boolean available;
    private boolean searchItem;

    public VideoItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Milliseconds. */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDataPath(String dataPath) {
        this.data = dataPath;
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /** True while the item is held elsewhere; saved-audio rows ignore taps then. */
    public boolean isAvailable() {
        return available;
    }

    /** True for the "Search" row of the video-to-MP3 list, which is not a file. */
    public boolean isSearchItem() {
        return searchItem;
    }

    @Override
    public String toString() {
        return "VideoItem{id=" + id + ", title=" + title + ", path=" + path + ", duration=" + duration + "}";
    }
}
