/*
 * Answers the first load of a media section: each request resets the paging state in LoadHandler,
 * then a POST reads the requestfor body parameter and returns that section's first data as JSON.
 * Before loading, a matching cleanup removes cached files from the .ws/.temp folder under external
 * storage, and the Images and Movies branches also refresh the static lists held here. The cleanup
 * methods choose files by substring match on the name, not by suffix.
 */
package sia.filetransfer.pcserver.handlers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import sia.filetransfer.pcserver.http.PostBodyParser;
import sia.filetransfer.pcserver.media.AppScanner;
import sia.filetransfer.pcserver.media.ImageUtils;
import sia.filetransfer.pcserver.media.VideoUtils;
import sia.filetransfer.pcserver.video.model.VideoItem;

public class InitialLoadHandler implements HttpRequestHandler {

	/**
	 * Static, so it keeps the list from the latest Images request across handler instances; null
	 * until such a request.
	 */
	public static List<VideoItem> imageList;

	/**
	 * Static, so it keeps the list from the latest Movies request across handler instances; null
	 * until such a request.
	 */
	public static List<VideoItem> movieList;

	private String rootPath;
	Context  context;

	public InitialLoadHandler(String path, Context mcontext) {

		rootPath = path;
		context = mcontext;
		Log.d("TAG", "HttpInitialLoadHandler Constructor..");
	}



	/**
	 * Deletes each entry whose name contains none of the listed image or video extensions. Because
	 * matching is by substring, a name such as "a.jpg.txt" is kept.
	 */
	public static void clearNonMediaTemp() {


		File dir = new File(Environment.getExternalStorageDirectory() + "/.ws/.temp/");

		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{

				if(!children[i].contains(".jpeg")&&!children[i].contains(".jpg")&&!children[i].contains(".png")&&!children[i].contains(".bmp")&&!children[i].contains(".gif")
						&&!children[i].contains(".mp4")&&!children[i].contains(".avi")&&!children[i].contains(".3gp")&&!children[i].contains(".asf")
						&&!children[i].contains(".m4u")&&!children[i].contains(".mpv")&&!children[i].contains(".mvo")&&!children[i].contains(".mpe")
						&&!children[i].contains(".mpeg")&&!children[i].contains(".mpg")&&!children[i].contains(".mpg4")) {
					Log.d("TAg", "if Deleted File Name" + children[i]);
					new File(dir, children[i]).delete();
				}

			}
		}
	}


	/**
	 * Deletes entries whose name contains any listed video extension, leaving images and other
	 * files.
	 */
	public static void clearVideoTemp() {

		File dir = new File(Environment.getExternalStorageDirectory() + "/.ws/.temp/");

		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				if(children[i].contains(".mp4")||children[i].contains(".avi")||children[i].contains(".3gp")||children[i].contains(".asf")
						||children[i].contains(".m4u")||children[i].contains(".mpv")||children[i].contains(".mvo")||children[i].contains(".mpe")
						||children[i].contains(".mpeg")||children[i].contains(".mpg")||children[i].contains(".mpg4")) {

					Log.d("TAg", "if Deleted File Name" + children[i]);
					new File(dir, children[i]).delete();
				}

			}
		}
	}

	/**
	 * Deletes entries whose name contains any listed image extension, leaving videos and other
	 * files.
	 */
	public static void clearImageTemp() {

		File dir = new File(Environment.getExternalStorageDirectory() + "/.ws/.temp/");

		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {

				if (children[i].contains(".jpeg") || children[i].contains(".jpg") || children[i].contains(".png") || children[i].contains(".bmp") || children[i].contains(".gif")) {
					Log.d("TAg", "HttpDataHandler: if -> Deleted Image Name" + children[i]);
					new File(dir, children[i]).delete();
				}
			}
		}
	}


	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext httpContext) throws HttpException, IOException {


		Log.d("TAG","InitialLoading....");

		// The reset runs before the POST check, so even a rejected request restarts all three
		// sections at offset zero with loading disabled.
		LoadHandler.imagesOffset = 0;
		LoadHandler.imagesEnabled = false;
		LoadHandler.moviesOffset = 0;
		LoadHandler.moviesEnabled = false;
		LoadHandler.appsOffset = 0;
		LoadHandler.appsEnabled = false;

		if (!PostBodyParser.isPost(request)) {
			Log.d("TAG","InitialLoad: not PostMethod");
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			return;
		}

		String requestFor = new PostBodyParser().parseBodyParams(request).get("requestfor");

		Log.d("TAG","Initial requestFor==" +requestFor);

		StringEntity stringEntity = null;

		response.setStatusCode(HttpStatus.SC_OK);

		// A missing requestfor answers with the text "0"; an unrecognised value leaves the entity
		// null, so the client gets 200 with no body.
		if ( requestFor == null) {
			stringEntity =  new StringEntity("0");

		} else if (requestFor.equals("Images")) {
			clearImageTemp();
			imageList = ImageUtils.listImages(context);
			stringEntity = new StringEntity(new Gson().toJson(ImageUtils.loadCachedImages(context)), "UTF-8");

		} else if ( requestFor.equals("Applications")) {

			clearNonMediaTemp();
			try{
				// Any Throwable from the app scan is printed and the entity stays null, giving a
				// 200 with no body.
				stringEntity = new StringEntity(new Gson().toJson(AppScanner.loadAppPage(context)), "UTF-8");
			}catch (Throwable e) {
				e.printStackTrace();
			}


		} else if ( requestFor.equals("Movies")) {

			clearVideoTemp();
			movieList = VideoUtils.listVideos(context);
			stringEntity = new StringEntity(new Gson().toJson(VideoUtils.loadVideoPage(context)), "UTF-8");

		}

		response.setEntity(stringEntity);

	}
}
