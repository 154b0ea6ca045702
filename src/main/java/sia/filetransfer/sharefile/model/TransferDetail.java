/*
 * Stores one song's ids, title, album, path, size, duration and selection state, changed only
 * through setters. No equals or hashCode is defined, so two instances with identical fields still
 * count as different objects in lists and sets.
 */
package sia.filetransfer.sharefile.model;

/**
 * Plain holder for one song of the Music tab. Strings stay null and numbers zero until set. File
 * name and mime type have setters but no getters.
 */
public class TransferDetail {
    private long albumId;
    private long size;
    private long duration;
    private long songId;
    private String title;
    private boolean selected;
    private String filePath;
    private String album;
    private String mimeType;
    private String fileName;

    public long getSongId() {
        return songId;
    }

    public void setSongId(long songId) {
        this.songId = songId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Album id and album name are stored separately and nothing keeps them consistent, so setting
     * one leaves the other unchanged.
     */
    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * The value is stored as given, with no unit conversion or range check, so even a negative
     * duration is kept.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getAlbumId() {
        return albumId;
    }

    /**
     * As with duration, the size is stored unchecked, so zero or a negative value is accepted.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDuration() {
        return duration;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }
}
