/*
 * Mutable holder with two groups of string fields. Key, file name, folder, source URI and path
 * have setters only. The home-page tile fields below have both setters and getters. No logic links
 * the two groups.
 */
package sia.filetransfer.pcserver.video.model;

public class TempFileInfo {
	private String key;
	private String fileName;
	private String folder;
	private String sourceUri;
	private String path;

	public void setFileName(String name) {
		this.fileName = name;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public void setSourceUri(String sourceUri) {
		this.sourceUri = sourceUri;
	}

	// One home-page tile: a glyph name, a colour name, its caption, its item count and the list it opens.
	private String icon;
	private String color;
	private String title;
	/**
	 * Held as text, matching VideoUtils.countVideos, which returns the count as a String.
	 */
	private String count;
	private String link;

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getColor() {
		return color;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getCount() {
		return count;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return link;
	}
}
