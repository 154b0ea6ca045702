/*
 * Answers file-browse requests for the HTTP server: handle decodes the request URI, maps it to a
 * file on device storage, and picks a 403 page, a 404 page, a directory page or the file body. A
 * URI of "/" goes to a fixed storage root, while any other path must start with, and canonically
 * stay inside, either AppConfig.Settings.rootDir or rootPath. Directory pages combine storage
 * statistics, the home tiles from getHomeItems and the music rows, rendered through the MediaCache
 * instance. After any response other than the early 403, IndexRegistry is cleared.
 */
package sia.filetransfer.pcserver.handlers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.util.PathResolver;
import sia.filetransfer.pcserver.http.IndexRegistry;
import sia.filetransfer.pcserver.media.AppScanner;
import sia.filetransfer.pcserver.media.ImageUtils;
import sia.filetransfer.pcserver.media.MusicUtils;
import sia.filetransfer.pcserver.media.VideoUtils;
import sia.filetransfer.pcserver.video.model.TempFileInfo;
import sia.filetransfer.pcserver.server.web.MediaCache;

/**
 * Serves browse requests: maps the decoded URI to a file under rootPath or
 * AppConfig.Settings.rootDir and answers with a directory page, the file itself, 404 or 403.
 */
public class FileBrowseHandler implements HttpRequestHandler {

    /**
     * Directory browsed for "/" on older API levels, and one of the two bases a target may fall
     * under.
     */
    private String rootPath;
    private PathResolver config;
    private MediaCache templates;
    private SimpleDateFormat dateFormat;
     Context context;

	
	public FileBrowseHandler(String rootPath,Context mcontext) {
		config = PathResolver.getInstance();
        templates = MediaCache.getInstance();
        dateFormat = new SimpleDateFormat("yy-MM-dd a" + "hh:mm");
		this.rootPath = rootPath;
		this.context=mcontext;
		Log.d("TAG", "HttpFBHandler : constructor call");

	}
	/**
	 * Picks the largest unit among GB, MB, KB and B that the size reaches, using binary multiples,
	 * and drops decimals for MB and KB values above 100. For example 1536 gives "1.50 KB" and
	 * 153600 gives "150 KB". Formatting uses the default locale, so the decimal separator can
	 * differ.
	 */
	public static String formatSize(long size) {

		if (size >= 1073741824L) {
			return String.format("%.2f GB", size / 1073741824f);
		}
		if (size >= 1048576L) {
			float mb = size / 1048576f;
			return String.format(mb > 100f ? "%.0f MB" : "%.2f MB", mb);
		}
		if (size >= 1024L) {
			float kb = size / 1024f;
			return String.format(kb > 100f ? "%.0f KB" : "%.2f KB", kb);
		}
		return String.format("%d B", size);
	}

    private HttpEntity forbiddenEntity(HttpRequest request) throws IOException {
        return templates.renderPage(
                request, "403.html");
    }

    private HttpEntity fileEntity(HttpRequest request, File f) throws IOException {
        return templates.serveFile(request, f);
    }

    // True when p is s itself or s followed by a single "/".
    private boolean isRootPath(String p, String s) {

        // Assumes p starts with s and examines only what follows it. With s "/data", "/data"
        // leaves "" (true), "/data/" leaves "/" (true) and "/data/x" leaves "/x" (false).
        p = p.substring(s.length(), p.length());
        if (p.length() >= 2) {
            return false;
        }
        if (p.length() == 1) {
            return p.equals("/");
        }
        return true;
    }



    // True when f, once resolved, is base itself or lies below it.
    private boolean isWithin(File f, String base) throws IOException {
        // A null base contains nothing.
        if (base == null) {
            return false;
        }
        // Canonical paths resolve ".", ".." and symbolic links, so "/base/../etc" resolves outside
        // base and is rejected.
        String b = new File(base).getCanonicalPath();
        String p = f.getCanonicalPath();
        // Adding the separator keeps a sibling such as "/base2" from passing as a child of
        // "/base".
        String prefix = b.endsWith(File.separator) ? b : b + File.separator;
        return p.equals(b) || p.startsWith(prefix);
    }

    private HttpEntity notFoundEntity(HttpRequest request) throws IOException {
        return templates.renderPage(
                request, "404.html");
    }
    /**
     * The page content comes only from device-wide data; f appears only in log output.
     */
    private HttpEntity directoryEntity(HttpRequest request, File f) throws IOException {
        HashMap<String, Object> map = new HashMap<>();

		// These keys may be absent if reading the storage statistics fails.
		putStorageStats(map);

        map.put("homeItemCount", getHomeItems());

        map.put("musicRows", MusicUtils.listMusic(context));
		Log.d("TAG","httpEntity Respview");

		Log.d("TAG",  "DirPath=" +f.getPath() );
		Log.d("TAG","HasParent=" + !isRootPath(f.getPath(),rootPath));

        return templates.renderTemplate(request, "view.html", map);
    }

	/**
	 * Builds four home-page tiles in the fixed order Images, Movies, Music, Applications, each
	 * with an icon name, colour, title, link key and a count from the matching media helper. The
	 * app count is the size of the list AppScanner returns, converted to a string.
	 */
	public ArrayList<TempFileInfo> getHomeItems(){
		ArrayList<TempFileInfo> mTempFileInfoArrayList = new ArrayList<>();
		TempFileInfo tempImages = new TempFileInfo();
		tempImages.setIcon("picture");
		tempImages.setColor("primary");
		tempImages.setTitle("Images");
		tempImages.setCount(ImageUtils.countImages(context));
		tempImages.setLink("imageLnk");
		mTempFileInfoArrayList.add(tempImages);
		TempFileInfo tempVideos = new TempFileInfo();
		tempVideos.setIcon("film");
		tempVideos.setColor("green");
		tempVideos.setTitle("Movies");
		tempVideos.setCount(VideoUtils.countVideos(context));
		tempVideos.setLink("movieLnk");
		mTempFileInfoArrayList.add(tempVideos);

		TempFileInfo tempAudios = new TempFileInfo();
		tempAudios.setIcon("music");
		tempAudios.setColor("yellow");
		tempAudios.setTitle("Music");
		tempAudios.setCount(MusicUtils.countAudio(context));
		tempAudios.setLink("musicLnk");
		mTempFileInfoArrayList.add(tempAudios);

		TempFileInfo tempApps = new TempFileInfo();
		tempApps.setIcon("th-large");
		tempApps.setColor("red");
		tempApps.setTitle("Applications");
		tempApps.setCount(String.valueOf(AppScanner.listUserApps(context).size()));
		tempApps.setLink("appLnk");
		mTempFileInfoArrayList.add(tempApps);

		return mTempFileInfoArrayList;
    }
	
	/**
	 * Writes totalSpace, usedSpace and totalPercentage for the external storage volume into map.
	 * Used space is the total minus the available bytes. Any exception, including division by zero
	 * when the volume reports no blocks, is printed and leaves the three keys unset.
	 */
	public void putStorageStats(Map<String, Object> map) {
		Environment.getExternalStorageState();
		try {
			File path = Environment.getExternalStorageDirectory();
			StatFs statFs = new StatFs(path.getPath());
			long blocks = statFs.getBlockCount();
			long size = statFs.getBlockSize();
			long free = statFs.getAvailableBlocks();

			statFs.getFreeBlocks();

			// Example: 1000 blocks of 4096 bytes with 250 available gives a total of 4096000, used
			// 3072000 and 75 percent; integer division truncates the percentage.
			long total = blocks * size;
			Log.d("TAG", "HttpFBHandler : Internal Space=" + total);
			Log.d("TAG", "HttpFBHandler : Internal Space2=" + formatSize(total));

			long newFree = free * size;
			Log.d("TAG", "HttpFBHandler : new free=" + formatSize(newFree));
			Log.d("TAG", "HttpFBHandler : new free=" + newFree);
			long usedSize = total - newFree;
			long totalPercentage = (100 * usedSize) / total ;

			map.put("totalSpace", formatSize(total));
			map.put("usedSpace", formatSize(usedSize));
			map.put("totalPercentage", String.valueOf(totalPercentage));
			Log.d("TAg" ,formatSize(total) +" "+formatSize(usedSize) +" "+ String.valueOf(totalPercentage));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
		Log.d("TAG","HttpFBHandler : Handler...");
        File f;
        // The raw request URI, including any query string, is percent-decoded as UTF-8 before
        // matching, so encoded characters are compared in plain form.
        final String targ = URLDecoder.decode(
                request.getRequestLine().getUri(),
                "UTF-8");
			Log.v("TAG","Target==>"+ targ);


             // The bare root skips the containment check: API 24 and above browse the primary
             // emulated storage path, and older versions browse rootPath.
             if ( targ.equals("/")) {
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					 Log.v("TAG", "Load Strorage Emulated"+Build.VERSION.SDK_INT);
                     f = new File("/storage/emulated/0");
                 } else {
                     Log.v("TAG", "Load Web Root"+Build.VERSION.SDK_INT);
                     f = new File(rootPath);
                 }
            } else if ((targ.startsWith(AppConfig.Settings.rootDir) && isWithin(new File(targ), AppConfig.Settings.rootDir))
                    || (targ.startsWith(rootPath) && isWithin(new File(targ), rootPath))) {
                f = new File(targ);
            } else {
                // This early return sets no Content-Type header and skips clearing IndexRegistry.
                response.setStatusCode(HttpStatus.SC_FORBIDDEN);
                response.setEntity(forbiddenEntity(request));
                return;
            }



        HttpEntity entity;
        // Kept for directory and error pages; a served file replaces it with its entity's own
        // content type.
        String mimeType = "text/html;charset=UTF-8";

        // Existence is checked before readability, so a missing path gets 404 rather than 403.
        if (!f.exists()) {
			Log.v("TAG","404 Page Render");
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            entity = notFoundEntity(request);
        } else if (f.canRead()) {
            response.setStatusCode(HttpStatus.SC_OK);
			Log.v("TAG","RespectView Render");
			if (f.isDirectory()) {
				Log.v("TAG","RespectView Render");
                entity = directoryEntity(request, f);
            } else {
				Log.v("TAG","Respect File Render");
                entity = fileEntity(request, f);
                mimeType = entity.getContentType().getValue();
            }
        } else {
			Log.v("TAG","403 Page Render");
            response.setStatusCode(HttpStatus.SC_FORBIDDEN);
            entity = forbiddenEntity(request);
        }

        response.setHeader("Content-Type", mimeType);
        response.setEntity(entity);

        // Empties the id registry that ItemInfoHandler reads from.
        IndexRegistry.clearIndices();
    }
}
