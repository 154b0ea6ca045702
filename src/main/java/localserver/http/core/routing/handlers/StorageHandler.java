/*
 * Acts as a route that takes every request while PathResolver reports shared storage unavailable.
 * It answers each one with status 503 and an HTML page read from the app's assets under ws/. The
 * page is read whole into memory on every request and sent as UTF-8 text/html.
 */
package localserver.http.core.routing.handlers;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.protocol.HttpContext;

import localserver.http.core.routing.RouteHandler;
import sia.filetransfer.pcserver.util.PathResolver;

/**
 * While shared storage is not mounted, answers every request with 503 and the 503 page. The page
 * is read from the app's assets, since the web root on that storage cannot be read.
 */
public class StorageHandler implements RouteHandler {

	private static final String PAGE = "503.html";

	private Context context;

	public StorageHandler(Context context) {
		this.context = context;
	}

	@Override
	public boolean canHandle(HttpRequest request) {
		// The check runs on each request, so the route starts and stops taking requests as
		// PathResolver's answer changes.
		return !PathResolver.getInstance().isStorageAvailable();
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		InputStream in;
		try {
			in = context.getAssets().open("ws/" + PAGE);
		} catch (IOException e) {
			// A missing asset becomes an IOException that names the page and keeps the original as
			// its cause.
			throw new IOException("File not found >>> '" + PAGE + "'", e);
		}
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				page.write(buffer, 0, n);
			}
		} finally {
			// The asset stream is closed even when a read fails part way.
			in.close();
		}
		response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
		response.setEntity(new ByteArrayEntity(page.toByteArray(), ContentType.create("text/html", "UTF-8")));
	}
}
