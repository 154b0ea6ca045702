/*
 * Serializable record of one app entry: package name, label, path, install time, version code,
 * list index, system and enabled flags, icon string and size. Every field is public and most also
 * have accessors, so direct access and the setters change the same state. No serialVersionUID is
 * declared, so adding or renaming fields changes the serialized form that Java serialization
 * checks when reading old data.
 */
package sia.filetransfer.sharefile.model;

import java.io.Serializable;
import java.util.Objects;

public class AppEntry implements Serializable {
    public String packageName;
    public String label;
    public String path;
    public long installTime;
    public int versionCode;
    public int index;
    public boolean system;
    public boolean enabled;
    public String icon;
    /**
     * An int holds at most 2,147,483,647, so larger sizes cannot be stored here.
     */
    public int size;


    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getIcon() {
        return icon;
    }

    public void setIndex(int index) {
        this.index = index;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public void setSystem(boolean system) {
        this.system = system;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setSize(int size) {
        this.size = size;
    }


    public void setPath(String path) {
        this.path = path;
    }

    public long getInstallTime() {
        return installTime;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public int getIndex() {
        return index;
    }

    /**
     * Equality compares index, icon and package name only, either of which may be null. Label,
     * path, size, version, install time and flags are ignored.
     */
    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test and gives false, while subclasses of AppEntry
        // pass it.
        if (!(o instanceof AppEntry)) return false;
        AppEntry appEntry = (AppEntry) o;
        // For example, two entries with index 3, no icon and the same package name are equal even
        // when one is a system app and the other is not.
        return appEntry.getIndex() == getIndex() && Objects.equals(appEntry.getIcon(), getIcon()) && Objects.equals(appEntry.getPackageName(), getPackageName());
    }
    public int getSize() {
        return size;
    }
    public String getPath() {
        return path;
    }


    public boolean isSystem() {
        return system;
    }

    public String getLabel() {
        return label;
    }
}
