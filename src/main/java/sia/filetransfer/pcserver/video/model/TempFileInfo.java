package sia.filetransfer.pcserver.video.model;

/**
 * Holds the details of one temporary file; every field stays null until set.
 */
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
}
