package sia.filetransfer.sharefile.utils;

import java.io.File;
import java.util.Comparator;

/**
 * Builds the comparator that orders the file picker's list for a sort order.
 */
public class SortComparatorFactory {

    public static Comparator<? super File> createComparator(FileListOptions.SortOrder order) {
        switch (order) {
            case NAME_ASC:
            default:
                return new Comparator<File>() {
                    @Override
                    public int compare(File first, File second) {
                        // folders before files, then by name ignoring case
                        if (first.isDirectory() != second.isDirectory()) {
                            return first.isDirectory() ? -1 : 1;
                        }
                        int byName = first.getName().compareToIgnoreCase(second.getName());
                        return byName != 0 ? byName : first.getName().compareTo(second.getName());
                    }
                };
        }
    }
}
