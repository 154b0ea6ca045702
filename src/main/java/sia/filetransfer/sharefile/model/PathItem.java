package sia.filetransfer.sharefile.model;

/**
 * One crumb of the file picker's path bar: the folder's name and its absolute path.
 */
public class PathItem {
    private final String name;
    private final String path;

    public PathItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
