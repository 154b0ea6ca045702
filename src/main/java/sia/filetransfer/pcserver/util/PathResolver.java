package sia.filetransfer.pcserver.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.example.coman.MyApplication;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Locale;

import sia.filetransfer.pcserver.handlers.FileBrowseHandler;

/**
 * Shared helpers of the web server: file extensions, sizes, the port check and the network and
 * storage state.
 */
public class PathResolver {

	private static final PathResolver instance = new PathResolver();

	private PathResolver() {
	}

	public static PathResolver getInstance() {
		return instance;
	}

	/**
	 * True when a server socket cannot be bound to the port on all interfaces, as WebServer binds it.
	 */
	public boolean isPortInUse(int port) {
		try {
			new ServerSocket(port).close();
			return false;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The lower-cased text after the last '.' of the name, or "" when there is none.
	 */
	public String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public String formatSize(long size) {
		return FileBrowseHandler.formatSize(size);
	}
}
