package localserver.http.core.routing.handlers;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

import localserver.http.core.routing.RouteHandler;
import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.server.web.MediaCache;

/**
 * Serves the web root's own files (the asset folder copied there at app start, such as the pages'
 * style sheet) at paths relative to that root: "/view.css" is rootDir + "view.css".
 */
public class FileHandler implements RouteHandler {

	private Context context;

	public FileHandler(Context context) {
		this.context = context;
	}

	/**
	 * The file in the web root that the request's path names, or null when there is none.
	 */
	private File webRootFile(HttpRequest request) throws IOException {
		String path = request.getRequestLine().getUri();
		int query = path.indexOf('?');
		if (query != -1) {
			path = path.substring(0, query);
		}
		try {
			path = URLDecoder.decode(path, "UTF-8");
		} catch (IllegalArgumentException e) {
			return null;
		}
		File root = new File(AppConfig.Settings.rootDir).getCanonicalFile();
		File f = new File(root, path).getCanonicalFile();
		if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
			return null;
		}
		return f;
	}

	@Override
	public boolean canHandle(HttpRequest request) {
		try {
			return webRootFile(request) != null;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		File f = webRootFile(request);
		if (f == null) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			response.setEntity(MediaCache.getInstance().renderPage(request, "404.html"));
			return;
		}
		response.setStatusCode(HttpStatus.SC_OK);
		response.setEntity(MediaCache.getInstance().serveFile(request, f));
	}
}
