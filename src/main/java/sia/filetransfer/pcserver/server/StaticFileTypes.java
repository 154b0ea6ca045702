/*
 * Classifies a file as a web asset by its extension, using a static set seeded with htm, html, js
 * and css that addExtension can grow.
 */
package sia.filetransfer.pcserver.server;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import sia.filetransfer.pcserver.util.PathResolver;

public class StaticFileTypes {

    private static final Set<String> webExtensions = new HashSet<String>();

    static {
        addExtension("htm");
        addExtension("html");
        addExtension("js");
        addExtension("css");
    }

    public static void addExtension(String ext) {
        webExtensions.add(ext);
    }

    /**
     * Exact, case-sensitive lookup of whatever PathResolver returns.
     */
    public static boolean isWebFile(File path) {
        return webExtensions.contains(PathResolver.getInstance().getExtension(path));
    }

}
