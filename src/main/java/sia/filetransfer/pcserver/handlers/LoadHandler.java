/*
 * Answers POST requests for a JSON listing of images, apps or videos, chosen by the requestfor
 * body parameter. Each kind is gated by a static enabled flag set elsewhere. When that flag is
 * off, or requestfor is missing, the body is the plain text 0. Before listing, the matching
 * InitialLoadHandler clear method runs, and the list is serialized with Gson as UTF-8.
 */
package sia.filetransfer.pcserver.handlers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.server.web.MediaCache;
import sia.filetransfer.pcserver.media.AppScanner;
import sia.filetransfer.pcserver.media.ImageUtils;
import sia.filetransfer.pcserver.media.VideoUtils;
import sia.filetransfer.pcserver.http.PostBodyParser;

public class LoadHandler implements HttpRequestHandler {
	public static int appsOffset,moviesOffset,imagesOffset;
	public static boolean appsEnabled,imagesEnabled,moviesEnabled;
private String rootPath;
private MediaCache mediaCache = MediaCache.getInstance();
Context context;

	public LoadHandler(String root,Context ctx) {
	this.rootPath=root;
		this.context=ctx;
}

@Override
public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
Log.d("TAG","Deleting....");

				// Listings are refused with 503 whenever allowDownload is off, before the method
				// is even checked.
				if(!AppConfig.Settings.allowDownload){
					Log.d("TAG","download not allowed");
					response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
					return;
				}
			
			if(PostBodyParser.isPost(request)){

				Map<String, String> params=new PostBodyParser().parseBodyParams(request);
						StringEntity entity = null;
					String requestFor =params.get("requestfor");
				Log.d("TAG","imageList=="+requestFor);

				// Status 200 is set before the branch, so an unrecognized requestfor value or a
				// failed app scan still returns 200, with a null entity.
				response.setStatusCode(HttpStatus.SC_OK);
					if(requestFor==null){
						entity = new StringEntity("0");
					}else if(requestFor.equals("imageLnk")){
						if(imagesEnabled){
							InitialLoadHandler.clearImageTemp();
							entity = new StringEntity(new Gson().toJson(ImageUtils.loadCachedImages(this.context)), "UTF-8");
						}else{
							entity = new StringEntity("0");
						}
					}else if(requestFor.equals("appLnk")){
						if(appsEnabled){
							InitialLoadHandler.clearNonMediaTemp();
							// Throwable is caught so that any failure during the app scan leaves
							// the entity null instead of ending the request with an error.
							try{
								entity = new StringEntity(new Gson().toJson(AppScanner.loadAppPage(this.context)), "UTF-8");
							}catch(Throwable t){t.printStackTrace();}
						}else{
							entity = new StringEntity("0");
						}
					}else if(requestFor.equals("movieLnk")){
						if(moviesEnabled){
							InitialLoadHandler.clearVideoTemp();
							entity = new StringEntity(new Gson().toJson(VideoUtils.loadVideoPage(this.context)), "UTF-8");
						}else{
							entity = new StringEntity("0");
						}
					}
					response.setEntity(entity);

			}else{
				Log.d("TAG","delete not PostMethod");
				// Any method other than POST gets 403 and no body.
				response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			}   
		}
	
	
}
