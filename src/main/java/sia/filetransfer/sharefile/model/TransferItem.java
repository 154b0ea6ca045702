/*
 * Mutable description of one transfer entry with path, name, type, label and a count. Equality
 * depends only on path and name, with null matching null, so entries that differ only in type,
 * label or count compare equal.
 */
package sia.filetransfer.sharefile.model;

public class TransferItem {
    private String path;
    private String name;
    private String type;
    private String label;
    private int count;

    public String getPath() {
        return path;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TransferItem)) return false;
        TransferItem that = (TransferItem) o;
        // A null path on one side matches only a null path on the other.
        if (path != null ? !path.equals(that.path) : that.path != null)
            return false;
        // For example, two items with path a/b.jpg and null names are equal, while a null path
        // compared with a/b.jpg is not.
        return name != null ? name.equals(that.name) : that.name == null;
    }

}
