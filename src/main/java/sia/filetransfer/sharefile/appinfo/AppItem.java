/*
 * Mutable holder for one APK row of the history list: icon bitmap, display label, file path and
 * size in bytes, each filled through setters after construction. Name and size are package-private
 * fields, so other classes in this package can read and write them directly.
 */
package sia.filetransfer.sharefile.appinfo;

import android.graphics.Bitmap;

public class AppItem {
    private Bitmap icon;
    private String label;
    String name;
    long size;
    private String path;

    public String getName() {
        return name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }
}
