package sia.filetransfer.pcserver.server.handlers;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import sia.codec.quotedprintable.QuotedPrintableDecoder;
import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.http.PostBodyParser;
import sia.shared.text.params.KeyValueParser;

/**
 * POST endpoint taking a multipart/form-data body. The field "path" names the folder under rootPath
 * that the file parts after it are written into, each under its own file name (an RFC 2047 "Q"
 * encoded name is decoded). The answer is the number of files written.
 */
public class UploadHandler implements HttpRequestHandler {
	private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?[Qq]\\?(.*)\\?=");

	private String rootPath;
	Context context;

	public UploadHandler(String root, Context ctx) {
		this.rootPath = root;
		this.context = ctx;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		if (!AppConfig.Settings.allowUpload) {
			response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
			return;
		}
		if (!PostBodyParser.isPost(request)) {
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			return;
		}
		Header type = request.getFirstHeader("Content-Type");
		KeyValueParser parser = new KeyValueParser();
		parser.setLowerCaseKeys(true);
		String boundary = type == null ? null : parser.parse(type.getValue(), ';').get("boundary");
		if (boundary == null || !type.getValue().toLowerCase().startsWith("multipart/form-data")) {
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}

		InputStream in = new BufferedInputStream(((HttpEntityEnclosingRequest) request).getEntity().getContent());
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		int saved = 0;
		boolean found = copyUntil(in, first, null);
		while (found) {
			int b1 = in.read(), b2 = in.read();
			if (b1 == '-' && b2 == '-') {
				response.setStatusCode(HttpStatus.SC_OK);
				response.setEntity(new StringEntity(String.valueOf(saved), "UTF-8"));
				return;
			}
			if (b1 != '\r' || b2 != '\n') {
				break;
			}
			Map<String, String> disposition = new HashMap<String, String>();
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon != -1 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
					disposition = parser.parse(line.substring(colon + 1), ';');
				}
			}
			String fileName = disposition.get("filename");
			if (fileName == null) {
				ByteArrayOutputStream value = new ByteArrayOutputStream();
				found = copyUntil(in, delimiter, value);
				fields.put(disposition.get("name"), value.toString("UTF-8"));
				continue;
			}
			File target = target(fields.get("path"), decodeName(fileName));
			if (target == null) {
				found = copyUntil(in, delimiter, null);
				if (!fileName.isEmpty()) {
					response.setStatusCode(HttpStatus.SC_FORBIDDEN);
					return;
				}
				continue;
			}
			Log.d("TAG", "HttpUpHandler : saving " + target);
			OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
			try {
				found = copyUntil(in, delimiter, out);
			} finally {
				out.close();
			}
			if (!found) {
				target.delete();
			} else {
				saved++;
			}
		}
		response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
	}

	/**
	 * The file for the name in the folder, or null when the name is empty or the folder is missing
	 * or not under rootPath. Only the last segment of a name sent with a client path is kept.
	 */
	private File target(String folder, String name) throws IOException {
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (folder == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
			return null;
		}
		String root = new File(rootPath, "").getCanonicalPath();
		String prefix = root.endsWith(File.separator) ? root : root + File.separator;
		File dir = new File(rootPath, folder).getCanonicalFile();
		if (!(dir.getPath().equals(root) || dir.getPath().startsWith(prefix)) || !dir.isDirectory()) {
			return null;
		}
		return new File(dir, name);
	}

	private static String decodeName(String name) throws IOException {
		Matcher word = ENCODED_WORD.matcher(name);
		if (!word.matches()) {
			return name;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		QuotedPrintableDecoder.decode(word.group(2).getBytes(StandardCharsets.ISO_8859_1), out);
		return new String(out.toByteArray(), Charset.forName(word.group(1)));
	}

	/**
	 * A header line in UTF-8 without its CRLF, or null at the end of the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			if (b == '\n') {
				byte[] bytes = line.toByteArray();
				int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
				return new String(bytes, 0, n, StandardCharsets.UTF_8);
			}
			line.write(b);
		}
		return null;
	}

	/**
	 * Copies bytes to out (dropped when out is null) until the pattern, which is consumed and not
	 * copied. False when the stream ends first.
	 */
	private static boolean copyUntil(InputStream in, byte[] pattern, OutputStream out) throws IOException {
		// fail[i]: length of the longest proper prefix of pattern[0..i] that is also its suffix
		int[] fail = new int[pattern.length];
		for (int i = 1, k = 0; i < pattern.length; i++) {
			while (k > 0 && pattern[i] != pattern[k]) k = fail[k - 1];
			if (pattern[i] == pattern[k]) k++;
			fail[i] = k;
		}
		int matched = 0;
		int b;
		while ((b = in.read()) != -1) {
			while (matched > 0 && b != (pattern[matched] & 0xff)) {
				int keep = fail[matched - 1];
				if (out != null) out.write(pattern, 0, matched - keep);
				matched = keep;
			}
			if (b == (pattern[matched] & 0xff)) {
				if (++matched == pattern.length) return true;
			} else if (out != null) {
				out.write(b);
			}
		}
		return false;
	}
}
