/*
 * Serializable description of one file in a listing: name, path, type string, size, hidden and
 * readable flags, and a selected flag. Name, path, type, size and selected are public fields,
 * while hidden and readable are reachable only through their accessors. No constructor is
 * declared, so a new entry starts with null strings, zero size and every flag false.
 */
package sia.filetransfer.sharefile.model;

import java.io.Serializable;

public class FileEntry implements Serializable {
    public String name;
    public String path;
    public String type;
    private boolean hidden;
    private boolean readable;
    public long size;

    public boolean selected;


    public String getName() {
        return name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }


    public boolean isHidden() {
        return hidden;
    }

    public boolean isReadable() {
        return readable;
    }
}
