package sia.filetransfer.sharefile.utils;

/**
 * Options of the file picker's list: which entries it shows and in which order.
 */
public class FileListOptions {

    /** ALL lists files and folders; DIRECTORIES lists visible folders only. */
    public enum FileScope {
        ALL, DIRECTORIES
    }

    /** NAME_ASC: folders first, then files, each by name without regard to case. */
    public enum SortOrder {
        NAME_ASC
    }
}
