package sia.filetransfer.pcserver.server.web;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.http.GzipCompressor;
import sia.filetransfer.pcserver.server.NameSet;
import sia.filetransfer.pcserver.server.StaticFileTypes;

/**
 * Makes the server's response bodies: the pages of the web root (AppConfig.Settings.rootDir, filled
 * from the app's assets at start), the directory page rendered from its template, and files, with a
 * gzip copy in the cache folder for web files when the client accepts gzip. The pages named in
 * NameSet (the error pages) are kept in memory once read.
 */
public class MediaCache {

	private static final ContentType HTML = ContentType.create("text/html", StandardCharsets.UTF_8);
	// {{#name}}...{{/name}} repeats its body for each element of a list; {{name}} inserts a value.
	private static final Pattern SECTION = Pattern.compile("\\{\\{#(\\w+)\\}\\}(.*?)\\{\\{/\\1\\}\\}", Pattern.DOTALL);
	private static final Pattern VALUE = Pattern.compile("\\{\\{(\\w+)\\}\\}");

	private static final MediaCache instance = new MediaCache();

	private final Map<String, String> pages = new HashMap<String, String>();

	private MediaCache() {
	}

	public static MediaCache getInstance() {
		return instance;
	}

	/**
	 * A page of the web root as it is. A missing page throws IOException("File not found >>> 'name'"),
	 * which the connection worker reports as error 259.
	 */
	public HttpEntity renderPage(HttpRequest request, String page) throws IOException {
		return new StringEntity(readPage(page), HTML);
	}

	/**
	 * A page of the web root with its {{...}} marks filled from the model. Values are HTML-escaped; a
	 * list's elements are read through their getters or public fields.
	 */
	public HttpEntity renderTemplate(HttpRequest request, String name, Map<String, Object> model) throws IOException {
		String template = readPage(name);
		StringBuffer out = new StringBuffer();
		Matcher section = SECTION.matcher(template);
		while (section.find()) {
			StringBuilder rows = new StringBuilder();
			Object list = model.get(section.group(1));
			if (list instanceof Iterable) {
				for (Object item : (Iterable<?>) list) {
					rows.append(fill(section.group(2), item));
				}
			}
			section.appendReplacement(out, Matcher.quoteReplacement(rows.toString()));
		}
		section.appendTail(out);
		return new StringEntity(fill(out.toString(), model), HTML);
	}

	/**
	 * The file with the type its name gives. A web file (StaticFileTypes) goes gzip-encoded when the
	 * request accepts it; the compressed copy is kept under AppConfig.Settings.cacheDir and made again
	 * when the file is newer.
	 */
	public HttpEntity serveFile(HttpRequest request, File file) throws IOException {
		String type = URLConnection.guessContentTypeFromName(file.getName());
		if (type == null) {
			type = "application/octet-stream";
		} else if (type.startsWith("text/")) {
			type = type + "; charset=UTF-8";
		}
		if (StaticFileTypes.isWebFile(file) && GzipCompressor.getInstance().acceptsGzip(request)) {
			File gz = new File(AppConfig.Settings.cacheDir, file.getCanonicalPath() + ".gz");
			if (!gz.exists() || gz.lastModified() < file.lastModified()) {
				GzipCompressor.getInstance().compressFile(file, gz);
			}
			FileEntity entity = new FileEntity(gz, type);
			entity.setContentEncoding("gzip");
			return entity;
		}
		return new FileEntity(file, type);
	}

	private String readPage(String name) throws IOException {
		synchronized (pages) {
			String cached = pages.get(name);
			if (cached != null) {
				return cached;
			}
		}
		File f = new File(AppConfig.Settings.rootDir, name);
		if (!f.isFile()) {
			throw new IOException("File not found >>> '" + name + "' in " + AppConfig.Settings.rootDir);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(f);
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		String page = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		if (NameSet.isNameListed(name)) {
			synchronized (pages) {
				pages.put(name, page);
			}
		}
		return page;
	}

	private static String fill(String text, Object source) {
		StringBuffer out = new StringBuffer();
		Matcher value = VALUE.matcher(text);
		while (value.find()) {
			Object v = valueOf(source, value.group(1));
			value.appendReplacement(out, Matcher.quoteReplacement(v == null ? "" : escape(String.valueOf(v))));
		}
		value.appendTail(out);
		return out.toString();
	}

	private static Object valueOf(Object source, String key) {
		if (source instanceof Map) {
			return ((Map<?, ?>) source).get(key);
		}
		String suffix = key.substring(0, 1).toUpperCase(Locale.ENGLISH) + key.substring(1);
		for (String prefix : new String[] {"get", "is"}) {
			try {
				Method getter = source.getClass().getMethod(prefix + suffix);
				return getter.invoke(source);
			} catch (ReflectiveOperationException e) {
				// no such getter: try the next form
			}
		}
		try {
			Field field = source.getClass().getField(key);
			return field.get(source);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
