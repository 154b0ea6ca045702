/*
 * Checks that the quoted-printable decoder produces the right bytes and rejects malformed escapes
 * with IOException.
 */
package sia.codec.quotedprintable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class QuotedPrintableDecoderTest {

    /**
     * Decodes the ASCII bytes, checks that the returned count matches the bytes written, and reads
     * the output as UTF-8.
     */
    private static String decode(String in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int count = QuotedPrintableDecoder.decode(in.getBytes(StandardCharsets.US_ASCII), out);
        assertEquals(out.size(), count);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void decodesEscapesUnderscoresAndSoftBreaks() throws IOException {
        // =C3=A9 is the two UTF-8 bytes of é, an underscore becomes a space, and =\r\n is a soft
        // break that adds nothing.
        assertEquals("caf\u00e9 au lait", decode("caf=C3=A9_au=\r\n_lait"));
    }

    @Test
    public void rejectsBadEscapes() {
        // A cut-off escape, a non-hex digit, and = followed by CR without LF each throw.
        assertThrows(IOException.class, () -> decode("abc=4"));
        assertThrows(IOException.class, () -> decode("abc=4G"));
        assertThrows(IOException.class, () -> decode("abc=\rX"));
    }
}
