package localserver.http.core.routing;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * A request handler that the Router asks first whether it takes a request.
 */
public interface RouteHandler extends HttpRequestHandler {

	boolean canHandle(HttpRequest request);
}
