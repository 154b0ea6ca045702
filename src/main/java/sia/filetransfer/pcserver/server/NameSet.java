/*
 * Keeps a process-wide set of names that callers add to and then test against; duplicates collapse
 * and lookups are exact and case-sensitive.
 */
package sia.filetransfer.pcserver.server;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NameSet {

    private static final Set<String> names = new HashSet<String>();

    public static void addNames(String... names) {
        NameSet.names.addAll(Arrays.asList(names));
    }

    public static boolean isNameListed(String name) {
        return names.contains(name);
    }

}
