package localserver.http.core.routing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerResolver;

/**
 * The routes registered at app start, in order. The web server hands a request to the first route
 * that takes it, and every other request to its own handlers.
 */
public final class Router {

	private static final List<RouteHandler> routes = new ArrayList<RouteHandler>();

	private Router() {
	}

	/**
	 * A route of the same class as one already registered replaces it in its place, so a new start
	 * of the app does not add it twice.
	 */
	public static synchronized void register(RouteHandler handler) {
		for (int i = 0; i < routes.size(); i++) {
			if (routes.get(i).getClass() == handler.getClass()) {
				routes.set(i, handler);
				return;
			}
		}
		routes.add(handler);
	}

	/**
	 * The first registered route that takes the request, or null.
	 */
	public static synchronized RouteHandler route(HttpRequest request) {
		for (RouteHandler handler : routes) {
			if (handler.canHandle(request)) {
				return handler;
			}
		}
		return null;
	}

	/**
	 * Wraps the server's own resolver: the routes are asked on each request, before it.
	 */
	public static HttpRequestHandlerResolver resolver(final HttpRequestHandlerResolver server) {
		return new HttpRequestHandlerResolver() {
			@Override
			public HttpRequestHandler lookup(final String requestURI) {
				return new HttpRequestHandler() {
					@Override
					public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
						HttpRequestHandler handler = route(request);
						if (handler == null) {
							handler = server.lookup(requestURI);
						}
						if (handler != null) {
							handler.handle(request, response, context);
						}
					}
				};
			}
		};
	}
}
