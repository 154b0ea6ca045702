/*
 * Checks the PC server's query parsing and its POST detection.
 */
package sia.filetransfer.pcserver.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.junit.Test;

public class RequestParamParserTest {

    @Test
    public void readsTheQueryWithLowerCasedKeys() {
        RequestParamParser p = new RequestParamParser();
        // Keys are lowercased, so X=1 is read back under x.
        assertEquals("1", p.parseParams(new BasicHttpRequest("GET", "/a?X=1&y=2")).get("x"));
        // An empty query after ? and no query at all both give an empty map.
        assertTrue(p.parseParams(new BasicHttpRequest("GET", "/a?")).isEmpty());
        assertTrue(p.parseParams(new BasicHttpRequest("GET", "/a")).isEmpty());
    }

    @Test
    public void postIsTheMethodInAnyCase() {
        // The method check ignores case, so post counts as POST.
        assertTrue(PostBodyParser.isPost(new BasicHttpEntityEnclosingRequest("post", "/dodelete")));
        assertFalse(PostBodyParser.isPost(new BasicHttpRequest("GET", "/dodelete")));
    }
}
