/*
 * Serializable pair of strings. The no-argument constructor leaves key and value null, and there
 * are no setters, so values only change through the two-argument constructor.
 */
package sia.filetransfer.sharefile.appinfo;

import java.io.Serializable;

public class LabelPair implements Serializable {
    private String key;
    private String value;

    public LabelPair() {}

    public LabelPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
