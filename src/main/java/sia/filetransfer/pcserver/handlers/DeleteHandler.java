/*
 * Serves delete requests that arrive as POST form bodies. Depending on which parameter is present,
 * it either opens the system uninstall screen for a package, or deletes a file tree below the
 * server root and then removes matching media store rows. handle checks the allowDelete switch and
 * the request method first, parses the body with PostBodyParser, and answers with a status code
 * plus a one-character body. The protection helpers keep deletion inside rootPath and away from
 * any path that contains the folder named by wsDirName.
 */
package sia.filetransfer.pcserver.handlers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.server.web.MediaCache;
import sia.filetransfer.pcserver.http.PostBodyParser;

public class DeleteHandler implements HttpRequestHandler {
private String rootPath;
private MediaCache mediaCache = MediaCache.getInstance();
Context context;

public DeleteHandler(String root,Context ctx) {
this.rootPath=root;
this.context=ctx;
}
/**
 * Removes the image row with this id from external media storage, then its thumbnail rows; an id
 * that matches nothing simply deletes zero rows.
 */
private void deleteImageRecord(String imgId) {		
		ContentResolver ctntRslvr = context.getContentResolver();
		int imgDelete = ctntRslvr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID+"=?", new String[] {imgId});
					Log.d("TAG","HttpDelHandler : imgDelete="+imgDelete);
		ctntRslvr.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", new String[] {String.valueOf(imgId)});	
	}
	
/**
 * Compares canonical paths, so '..' segments and symlinks are resolved before the check. The
 * separator is appended to the base so that, for example, base /data/root accepts /data/root/a.txt
 * but rejects /data/root2/a.txt, which a plain startsWith would accept.
 */
private static boolean isInsideRoot(File base, File target) throws IOException {
	String basePath = base.getCanonicalPath();
	String targetPath = target.getCanonicalPath();
	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	return targetPath.equals(basePath) || targetPath.startsWith(prefix);
}

/**
 * A directory gets a trailing '/' so that the wsDirName folder itself matches, not just its
 * contents: /x/.ws becomes /x/.ws/, which contains /.ws/.
 */
public static boolean isProtectedPath(File f){
	String path=f.isDirectory()?f.getAbsolutePath()+"/":f.getAbsolutePath();
	return (path.indexOf(AppConfig.wsDirName)!=-1);
}

/**
 * Deletes children before their parent because File.delete does nothing on a non-empty directory.
 * Protected entries are skipped, so a parent that still holds a skipped child stays in place: its
 * own delete returns false, and that result is ignored.
 */
private void deleteRecursively(File f){
		if(f.isDirectory()){
			File[] listFiles = f.listFiles();
			if(listFiles!=null){
				for(File fa:listFiles){deleteRecursively(fa);}
			}
			if(isProtectedPath(f))return;
		}else{
			if(isProtectedPath(f))return;
		}
		f.delete();
	}
	
	private void deleteVideoRecord(String vidId) {		
		ContentResolver ctntRslvr = context.getContentResolver();		
		int deleted= ctntRslvr.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media._ID+"=?", new String[] {vidId});
							Log.d("TAG","HttpDelHandler :  VideoDelete="+deleted);
		ctntRslvr.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[] {String.valueOf(vidId)});		
	}
	
	
	/**
	 * Only the audio media row is removed; unlike images and video, no thumbnail table is touched.
	 */
	private void deleteAudioRecord(String audId) {		
		ContentResolver ctntRslvr = context.getContentResolver();
		int deleted= ctntRslvr.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media._ID+"=?", new String[] {audId});						
					Log.d("TAG","HttpDelHandler : audioDelete="+deleted);
		}


/**
 * Checks run in this order: deletion disabled gives 503, a non-POST request gives 403, and a body
 * with neither pkname nor fname gives 400. When both pkname and fname are sent, pkname wins and no
 * file is touched.
 */
@Override
public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {
				Log.d("TAG","HttpDelHandler : Deleting....");
				if(!AppConfig.Settings.allowDelete){
					Log.d("TAG","HttpDelHandler : ALLOW_DELETE is false");
					response.setStatusCode(HttpStatus.SC_SERVICE_UNAVAILABLE);
					return;
				} 
				if(!PostBodyParser.isPost(request)){
					Log.d("TAG","HttpDelHandler : delete not PostMethod");
					response.setStatusCode(HttpStatus.SC_FORBIDDEN);
					return;
				} 
			
					Map<String, String> params=new PostBodyParser().parseBodyParams(request);
					
					String deleteFname=params.get("fname");
					String imgDelId=params.get("itemid");
					String pckageName=params.get("pkname");
					String musicDelId=params.get("musicid");
					Log.d("TAG","HttpDelHandler : PARAM="+params.toString());
					Log.d("TAG","HttpDelHandler : Param DeleteFname=="+deleteFname);
					Log.d("TAG","HttpDelHandler : Param Delete ImagID="+imgDelId);
					
					StringEntity entity= null;
					
					// Starting an activity from a non-activity context requires
					// FLAG_ACTIVITY_NEW_TASK. The reply is 200 with body 0 as soon as the
					// uninstall screen is launched, before the user confirms anything.
					if(pckageName!=null){
							Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pckageName));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							this.context.startActivity(intent);
							response.setStatusCode(HttpStatus.SC_OK);
							entity = new StringEntity("0","UTF-8");
					}else if(deleteFname!=null){
						    // The name is URL-decoded here, so for example a%20b.txt becomes 'a
						    // b.txt' before it is resolved.
						    deleteFname=URLDecoder.decode(deleteFname,HTTP.UTF_8);
							    		Log.d("TAG","HttpDelHandler : Delete Fname==="+deleteFname);
							    		  File deleteFile;
							    		  String basepath="http://000.000.0.00:7766/";
										  basepath=URLDecoder.decode(basepath, HTTP.UTF_8);
										// The path of this fixed base URL is '/'. The requested
										// name is then resolved relative to rootPath and must pass
										// isInsideRoot, or the request gets 403.
										String lookedUpFilePath =new URL(basepath).getPath();
										if(lookedUpFilePath.equals("/")){
												deleteFile = new File(rootPath,deleteFname);
													Log.d("TAG","HttpDelHandler : If HttpDelete_File="+deleteFile);
												if(!isInsideRoot(new File(rootPath,""),deleteFile)){
													response.setStatusCode(HttpStatus.SC_FORBIDDEN);
													return;
												}
										}else{
											// In this branch the name is used as given, and only
											// when the looked-up path begins with rootPath.
											if(lookedUpFilePath.startsWith(rootPath)){
												Log.d("TAG","HttpDelHandler : else DeleteFile="+deleteFname);
													deleteFile = new File("",deleteFname);
											}else{
												response.setStatusCode(HttpStatus.SC_FORBIDDEN);
												return;
											}
										}
										
									// Deletion errors are printed and swallowed; the outcome is
									// reported through the existence check below instead.
									try{
										deleteRecursively(deleteFile);
									}catch(Exception e)
									{
										e.printStackTrace();
									}

								// The single itemid is applied to the image, audio and video
								// tables alike; a table without that id deletes nothing.
								if(imgDelId!=null){
									Log.d("TAG","HttpDelHandler : delSysMedia");
									deleteImageRecord(imgDelId);
									deleteAudioRecord(imgDelId);
									deleteVideoRecord(imgDelId);
								}
								response.setStatusCode(HttpStatus.SC_OK);
							// Body 1 means the target still exists after the attempt, for example
							// a protected folder or a failed delete; 0 means it is gone.
							entity = new StringEntity(deleteFile.exists() ? "1" : "0","UTF-8");
					}else{
						response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
						return;
					}
				response.setEntity(entity);			
		}
	
	
}
