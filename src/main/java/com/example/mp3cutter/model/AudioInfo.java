/*
 * Holds the metadata of one audio file and carries it between components through Android's
 * Parcelable mechanism. Setters fill the fields one at a time. copy and clone build a new instance
 * holding a subset of the fields. writeToParcel and CREATOR write and read a fixed sequence of
 * values. lastModified and fileSize get values only through copy or a parcel, and speed and volume
 * only through a parcel.
 */
package com.example.mp3cutter.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioInfo implements Parcelable {
    private String album;
    /**
     * album2 is the field behind setAlbum and getAlbum. album itself is only copied and parcelled.
     */
    private String album2;
    private long duration;
    private long fileSize;
    private long lastModified;
    private String filePath;
    private int folderId;
    private int id;
    private String artist;
    private String albumArt;

    public AudioInfo() {
    }

    private boolean checked = false;

    private String genre;

    private boolean selected;

    private String title;

    private float speed;

    private float volume;

    public void setFolderId(int id) {
        this.folderId = id;
    }

    public void setFileSize(long fileSize) {
        this.duration = fileSize;
    }

    public void setAlbum(String album) {
        this.album2 = album;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public int getFolderId() {
        return this.folderId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return this.album2;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getPath() {
        return this.filePath;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    /**
     * The length in milliseconds, the same field that setFileSize writes.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setAlbumArt(String albumArt) {
        this.albumArt = albumArt;
    }

    /**
     * Delegates to copy, which builds the object with new instead of Object.clone. So Cloneable is
     * not needed, and the shown body never throws the declared exception.
     */
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public String getTitle() {
        return this.title;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    /**
     * 0 means the parcelled content carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the duration field, so after setDuration(180000) this gives 180000. The fileSize
     * field is read only by copy and writeToParcel.
     */
    public long getFileSize() {
        return this.duration;
    }

    /**
     * Copies folderId, title, filePath, duration, album, album2, lastModified and fileSize. id,
     * artist, albumArt, genre, speed, volume, checked and selected keep their defaults: 0, null,
     * 0.0f or false. The copy shares the same String references.
     */
    public AudioInfo copy() throws CloneNotSupportedException {
        AudioInfo audioInfo = new AudioInfo();
        audioInfo.folderId = this.folderId;
        audioInfo.title = this.title;
        audioInfo.filePath = this.filePath;
        audioInfo.duration = this.duration;
        audioInfo.album2 = this.album2;
        audioInfo.lastModified = this.lastModified;
        audioInfo.fileSize = this.fileSize;
        audioInfo.album = this.album;
        return audioInfo;
    }

    /**
     * The order of the writes is the contract with createFromParcel: int, string, string, long,
     * string, long, long, float, string, float, string. Reordering one side without the other
     * misreads every later value. id, artist, albumArt, checked and selected are not written, so
     * they come back as defaults.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.folderId);
        parcel.writeString(this.title);
        parcel.writeString(this.filePath);
        parcel.writeLong(this.duration);
        parcel.writeString(this.album2);
        parcel.writeLong(this.lastModified);
        parcel.writeLong(this.fileSize);
        parcel.writeFloat(this.speed);
        parcel.writeString(this.album);
        parcel.writeFloat(this.volume);
        parcel.writeString(this.genre);
    }

    /**
     * Parcel finds this through a public static final field that must be named CREATOR.
     */
    public static final Parcelable.Creator<AudioInfo> CREATOR = new Parcelable.Creator<AudioInfo>() {
        public AudioInfo createFromParcel(Parcel parcel) {
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.folderId = parcel.readInt();
            audioInfo.title = parcel.readString();
            audioInfo.filePath = parcel.readString();
            audioInfo.duration = parcel.readLong();
            audioInfo.album2 = parcel.readString();
            audioInfo.lastModified = parcel.readLong();
            audioInfo.fileSize = parcel.readLong();

            audioInfo.speed = parcel.readFloat();
            audioInfo.album = parcel.readString();
            audioInfo.volume = parcel.readFloat();
            audioInfo.genre = parcel.readString();
            return audioInfo;
        }

        // Returns an array of nulls of the requested size, which Parcel uses for typed arrays.
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };


}
