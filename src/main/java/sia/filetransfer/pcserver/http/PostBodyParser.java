/*
 * Reads a request's entity body as text and splits it into form parameters on '&', with
 * lower-cased keys. isPost lets callers check the method first.
 */
package sia.filetransfer.pcserver.http;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.util.EntityUtils;

import sia.shared.text.params.KeyValueParser;

public class PostBodyParser {
	public static boolean isPost(HttpRequest request) {
		return "POST".equalsIgnoreCase(request.getRequestLine().getMethod());
	}

	public Map<String,String> parseBodyParams(HttpRequest request) throws IOException {
		KeyValueParser parser = new KeyValueParser();
		parser.setLowerCaseKeys(true);	
		return parser.parse(readBody(request),'&');

	}

	public String readBody(HttpRequest request) throws IOException {
		// The cast throws ClassCastException for requests that carry no entity, such as a plain
		// GET.
		HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
		return EntityUtils.toString(entity);
	}
}
