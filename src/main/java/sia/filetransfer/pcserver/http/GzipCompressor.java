/*
 * Compresses files or streams into GZIP form and checks whether an HTTP request advertises gzip
 * support. One shared instance is kept in the nested holder class and returned by getInstance.
 * compressFile opens both files and hands the streams to compressStream, which closes the output
 * stream it was given.
 */
package sia.filetransfer.pcserver.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

/**
 * GZIP compression routines.
 */
public class GzipCompressor {
	private GzipCompressor() {
	}

	public static GzipCompressor getInstance() {
		return InstanceHolder.instance;
	}


	public void compressFile(File in, File out) throws IOException {
		out.getParentFile().mkdirs();
		// Parent folders and the target file are created first; FileOutputStream then truncates
		// any existing content.
		out.createNewFile();
		FileInputStream fis = new FileInputStream(in);
		FileOutputStream fos = new FileOutputStream(out);
		try {
			compressStream(fis, fos);
		} finally {
			fis.close();
			fos.close();
		}
	}

	public void compressStream(InputStream is, OutputStream os) throws IOException {
		GZIPOutputStream out = new GZIPOutputStream(os);
		byte[] _buffer = new byte[4096];
		int bytes_read;
		while ((bytes_read = is.read(_buffer)) != -1)
			out.write(_buffer, 0, bytes_read);
		// finish writes the GZIP trailer, and close also closes the caller's OutputStream, so
		// nothing can be written to it afterwards.
		out.finish();
		out.close();
	}

	public boolean acceptsGzip(HttpRequest request) {
		Header encodings = request.getFirstHeader("Accept-Encoding");
		// Only the first Accept-Encoding header is read, and "gzip" may appear anywhere in it,
		// ignoring case: "deflate, GZIP" yields true.
		return encodings != null && encodings.getValue().toLowerCase().indexOf("gzip") != -1;
	}

	static class InstanceHolder {
		static GzipCompressor instance = new GzipCompressor();
	}
}
