package sia.shared.text.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class KeyValueParserTest {

    @Test
    public void splitsTrimsUnquotesAndKeepsQuotedSeparators() {
        KeyValueParser p = new KeyValueParser();
        Map<String, String> m = p.parse("form-data; name=\"file\" ; filename=\"a;b.txt\"", ';');
        assertEquals(3, m.size());
        assertTrue(m.containsKey("form-data"));
        assertNull(m.get("form-data"));
        assertEquals("file", m.get("name"));
        assertEquals("a;b.txt", m.get("filename"));
    }

    @Test
    public void lowerCasesKeysOnlyWhenAskedAndLeavesValuesEncoded() {
        KeyValueParser p = new KeyValueParser();
        assertEquals("x", p.parse("Name=x", '&').get("Name"));
        p.setLowerCaseKeys(true);
        Map<String, String> m = p.parse("RequestFor=Images&fname=%2Fa+b&&fname=%2Fc", '&');
        assertEquals("Images", m.get("requestfor"));
        assertEquals("%2Fc", m.get("fname"));
        assertEquals(2, m.size());
        assertTrue(p.parse(null, '&').isEmpty());
    }
}
