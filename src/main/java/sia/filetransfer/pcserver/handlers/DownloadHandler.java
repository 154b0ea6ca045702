/*
 * Answers a download POST through a fixed order of checks. Downloads switched off in AppConfig
 * give 503, any other method 403, and a missing fname 400. A path outside rootPath gives 403 with
 * the 403 page, and a missing or unreadable file 404 with the 404 page. Only when every check
 * passes is the file sent with 200.
 */
package sia.filetransfer.pcserver.handlers;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.FileEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.http.PostBodyParser;
import sia.filetransfer.pcserver.server.web.MediaCache;

/**
 * POST endpoint. The body parameter "fname" (URL-encoded, as for /dodelete) names a file under
 * rootPath; the answer is that file whole, as an attachment under its own name.
 */
public class DownloadHandler implements HttpRequestHandler {
	private String rootPath;
	Context context;

	public DownloadHandler(String root, Context ctx) {
		this.rootPath = root;
		this.context = ctx;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		if (!AppConfig.Settings.allowDownload) {
			response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
			return;
		}
		if (!PostBodyParser.isPost(request)) {
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			return;
		}
		Map<String, String> params = new PostBodyParser().parseBodyParams(request);
		String fname = params.get("fname");
		if (fname == null) {
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		// fname arrives URL-encoded, so it is decoded before use; for example, "+" becomes a
		// space.
		fname = URLDecoder.decode(fname, HTTP.UTF_8);
		Log.d("TAG", "HttpDownHandler : fname=" + fname);

		// Both paths are made canonical so that ".." and symlinks are resolved before the prefix
		// check; e.g. "../x" resolves beside the root, not under it, and gets 403.
		File root = new File(rootPath, "").getCanonicalFile();
		File file = new File(rootPath, fname).getCanonicalFile();
		// The trailing separator keeps a sibling such as root + "Other" from passing as inside
		// root.
		String prefix = root.getPath().endsWith(File.separator) ? root.getPath() : root.getPath() + File.separator;
		if (!file.getPath().startsWith(prefix)) {
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			response.setEntity(MediaCache.getInstance().renderPage(request, "403.html"));
			return;
		}
		if (!file.isFile() || !file.canRead()) {
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			response.setEntity(MediaCache.getInstance().renderPage(request, "404.html"));
			return;
		}
		// An extension the platform does not know gives null, which falls back to
		// application/octet-stream below.
		String type = URLConnection.guessContentTypeFromName(file.getName());
		response.setStatusCode(HttpStatus.SC_OK);
		// URLEncoder writes a space as "+", which this header form does not read as a space, so
		// each one is replaced with %20; e.g. "my song.mp3" becomes my%20song.mp3.
		response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
				+ URLEncoder.encode(file.getName(), HTTP.UTF_8).replace("+", "%20"));
		response.setEntity(new FileEntity(file, type != null ? type : "application/octet-stream"));
	}
}
