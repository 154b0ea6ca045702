/*
 * Takes the query string from the request URI and parses it into parameters split on '&', with
 * lower-cased keys.
 */
package sia.filetransfer.pcserver.http;

import java.util.Map;

import org.apache.http.HttpRequest;

import sia.shared.text.params.KeyValueParser;

public class RequestParamParser {
	public Map<String,String> parseParams(HttpRequest request) {
		KeyValueParser parser = new KeyValueParser();
		parser.setLowerCaseKeys(true);	
		return parser.parse(extractQuery(request),'&');
	}

	public String extractQuery(HttpRequest request) {
		String uri = request.getRequestLine().getUri();
		int qmi = uri.indexOf('?');
		// The pre-increment steps past '?': "/a?x=1" yields "x=1", while "/a?" and a URI with no
		// '?' both yield null.
		if (qmi != -1 && ++qmi < uri.length()) {
			return uri.substring(qmi);
		}
		return null;
	}
}
