package sia.filetransfer.sharefile.model;

/**
 * Plain holder for one video of the Video tab. Only folder, file name, file path, size and
 * selected are readable.
 */
public class TransferRecord {

    private int code;

    private String tag;

    private String folder;

    private String name;

    private String fileName;

    private String mime;

    private String filePath;

    private long duration;

    private long size;

    private boolean selected;

    public TransferRecord() {}

    /**
     * Size comes before duration in the arguments, the reverse of the field order. Swapping
     * them would quietly store each value in the other field.
     */
    public TransferRecord(int code, String tag, String folder, String name, String fileName, String mime, String filePath, long size, long duration) {
        this.code = code;
        this.tag = tag;
        this.folder = folder;
        this.name = name;
        this.fileName = fileName;
        this.mime = mime;
        this.filePath = filePath;
        this.size = size;
        this.duration = duration;
    }

    public String getFolder() {
        return folder;
    }

    /**
     * The constructor never sets this, so a new record starts unselected.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFileName() {
        return fileName;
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
