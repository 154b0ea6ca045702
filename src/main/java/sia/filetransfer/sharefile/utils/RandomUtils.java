package sia.filetransfer.sharefile.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Random keys and names: the 32-character keys that tell transferred files apart, the suffix of
 * the hotspot name, and the date text of the gallery sections.
 */
public class RandomUtils {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A string of the given length drawn from letters and digits. */
    public static String randomString(int length) {
        return randomFrom(CHARS, length);
    }

    /**
     * Four characters drawn at random from the letters and digits of the given text, or from
     * letters and digits when the text has none.
     */
    public static String randomFromText(String text) {
        String source = text == null ? "" : text.replaceAll("[^A-Za-z0-9]", "");
        return randomFrom(source.isEmpty() ? CHARS : source, 4);
    }

    /** Formats a time in milliseconds with the given SimpleDateFormat pattern. */
    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    private static String randomFrom(String source, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(source.charAt(RANDOM.nextInt(source.length())));
        }
        return sb.toString();
    }
}
