/*
 * Mutable record for one video in a listing, with its identity, display text, file path, thumbnail
 * location and per-item flags. VideoUtils fills it from media store rows and again when building a
 * page copy.
 */
package sia.filetransfer.pcserver.video.model;

import android.graphics.Bitmap;

public class VideoItem {
	/**
	 * Index in the full video list; page copies carry it over unchanged.
	 */
	private int position;
	/**
	 * sizeText and duration hold preformatted display strings, not raw numbers.
	 */
	private String id, title, album, artist, path, mimeType, sizeText, duration,thumbnailPath;
	private long sizeBytes;
	private String mediaType;
	/**
	 * transient keeps the in-memory Bitmap out of Java serialization; thumbnailPath names the file
	 * on disk instead.
	 */
	private transient Bitmap thumbnail;
	/**
	 * Public flags set directly by callers; listVideos turns checked on and copies the two
	 * permissions from settings.
	 */
	public boolean checked=false,allowDownload=false,allowDelete=false;
	public boolean highlighted=false;

	public void setPosition(int position) {
		this.position = position;
	}

	public void setSizeBytes(long sizeBytes) {
		this.sizeBytes=sizeBytes;
	}
	
	public Bitmap getThumbnail() {
		return thumbnail;
	}
	
	public void setThumbnail(Bitmap thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	public int getPosition(){
		return position;
	}
	
	public void setAlbum(String album) {
		this.album=album;
	}
	public String getAlbum(){
		return album;
	}

	public void setId(String id) {
		this.id=id;
	}
	public String getId(){
		return id;
	}
	public void setTitle(String title) {
		this.title=title;
	}
	public String getTitle(){
		return title;
	}

	public void setArtist(String artist) {
		this.artist=artist;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path=path;
	}
	
	public String getSizeText() {
		return sizeText;
	}

	public void setSizeText(String sizeText) {
		this.sizeText=sizeText;
	}

	public void setDuration(String duration) {
		this.duration=duration;
	}
	public void setMimeType(String mimeType) {
		this.mimeType=mimeType;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath=thumbnailPath;
	}

}
