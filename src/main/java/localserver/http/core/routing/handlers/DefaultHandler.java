package localserver.http.core.routing.handlers;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

import localserver.http.core.routing.RouteHandler;

/**
 * Answers the icon request a browser makes by itself with each page, "/favicon.ico", with 204 and
 * no body, so that it does not render the 404 page.
 */
public class DefaultHandler implements RouteHandler {

	@Override
	public boolean canHandle(HttpRequest request) {
		String uri = request.getRequestLine().getUri();
		return uri.equals("/favicon.ico") || uri.startsWith("/favicon.ico?");
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		response.setStatusCode(HttpStatus.SC_NO_CONTENT);
	}
}
