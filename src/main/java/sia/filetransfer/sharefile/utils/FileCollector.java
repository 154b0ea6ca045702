package sia.filetransfer.sharefile.utils;

import java.util.List;

/**
 * Copies the entries of an array that a filter accepts into a list; a null filter takes them all.
 */
public class FileCollector {

    public interface Filter<T> {
        boolean accept(T object);
    }

    public static <T> void collect(T[] in, List<T> out, Filter<T> filter) {
        for (T item : in) {
            if (filter == null || filter.accept(item)) {
                out.add(item);
            }
        }
    }
}
