/*
 * Reads video rows from the device media store, formats sizes for display, and serves the cached
 * video list in pages with thumbnail files. listVideos maps each row to a VideoItem and sets
 * selectionFlags to "false" for each index. loadVideoPage walks InitialLoadHandler.movieList 20
 * items at a time through the static LoadHandler.moviesOffset, so successive calls return
 * successive pages.
 */
package sia.filetransfer.pcserver.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.handlers.InitialLoadHandler;
import sia.filetransfer.pcserver.handlers.LoadHandler;
import sia.filetransfer.pcserver.video.model.VideoItem;

public class VideoUtils {
	/**
	 * Shared two-decimal pattern used by formatSize.
	 */
	public static DecimalFormat decimalFormat=new DecimalFormat("0.00");
	/**
	 * Selection state keyed by list index as a string, e.g. "0", "1".
	 */
	public static HashMap<String,String> selectionFlags = new HashMap<String,String>();

	public static String formatSize(long size) {
		String formattedSize = "";
		// Integer division makes each threshold strict: 1.5 GiB (1536 MiB) gives "1.50 GB", but
		// exactly 1 GiB gives "1024.00 MB" and 1024 bytes gives "1024 B".
		if ((size / (1024 * 1024)) > 1024)
			formattedSize = decimalFormat.format(size / 1024d / 1024 / 1024) + " GB";
		else if (size / 1024 > 1024)
			formattedSize = decimalFormat.format(size / 1024d / 1024) + " MB";
		else if (size > 1024)
			formattedSize = decimalFormat.format(size / 1024d) + " KB";
		else
			formattedSize = size + " B";
		return formattedSize;
	}

	public static String countVideos(Context context) {
		// The count() projection makes the query return one row holding the number of videos.
		Cursor cursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, new String[] { "count(" + Video.Media._ID + ")" }, null, null, null);
		cursor.moveToFirst();
		return String.valueOf(cursor.getInt(0));
	}

	public static List<VideoItem> listVideos(Context context) {
		List<VideoItem> list = new ArrayList<VideoItem>();

		// A null projection returns every column; getColumnIndexOrThrow below throws
		// IllegalArgumentException if one is absent.
		Cursor cursor = context.getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);

		VideoItem video;
		int position = 0;

		while (cursor.moveToNext()) {		
			int id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
			String title = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.TITLE));
			String album = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.ALBUM));
			String artist = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.ARTIST));
			String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
			String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
			String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			// The byte count is only stored as formatted text.
			long sizeBytes = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));

			int durationInMillis = cursor.getInt(cursor.getColumnIndexOrThrow(Video.Media.DURATION));

			video = new VideoItem();
			video.setPosition(position);
			video.setId(String.valueOf(id));
			video.setTitle(title);
			video.setPath(path);
			video.setSizeText(formatSize(sizeBytes));
			video.setArtist(artist);
			video.setDuration(MusicUtils.formatDuration(durationInMillis));
			// Every listed video starts checked; the delete and download flags follow the current
			// settings.
			video.checked=true;
			if(AppConfig.Settings.allowDelete)
				video.allowDelete=true;
			if(AppConfig.Settings.allowDownload)
				video.allowDownload=true;

			// Left empty here; loadVideoPage later assigns the real thumbnail file path.
			video.setThumbnailPath("");
			list.add(video);
			position++;
		}

		for (int i = 0; i < list.size(); i++) {
			selectionFlags.put("" + i, "false");
		}

		cursor.close();
		return list;
	}
	
	// Returns the next page of up to 20 cached movies, writing their thumbnails into the temp folder.
	public static List<VideoItem> loadVideoPage(Context context) {
		List<VideoItem> list = new ArrayList<VideoItem>();
		
		VideoItem video;
		int first = 0;
		
		List<VideoItem> videoList = InitialLoadHandler.movieList;
		
		// With 45 items: offsets 0 and 20 give full pages with moviesEnabled true, and offset 40
		// gives items 40–44 with moviesEnabled false. With exactly 40 items, the page at offset 20
		// already sets it false, so it is true only while items remain past the page.
		if(videoList.size() > LoadHandler.moviesOffset+20) {
			first = LoadHandler.moviesOffset;
			LoadHandler.moviesEnabled = true;
			LoadHandler.moviesOffset += 20;
		} else {
			first = LoadHandler.moviesOffset;
			LoadHandler.moviesOffset = videoList.size();
			LoadHandler.moviesEnabled = false;
		}
		
		Log.d("Tag", "VideoUtils : VideoListSize="+videoList.size());
		Log.d("Tag", "VideoUtils : first index="+first+"last index="+LoadHandler.moviesOffset);
		
		// The page covers indexes from first up to, but not including, the updated moviesOffset.
		for (int position = first; position < LoadHandler.moviesOffset; position++) {
			
			video = new VideoItem();
			String videoPath=videoList.get(position).getPath();
			String videoTitle=videoList.get(position).getTitle();
			// Ids from listVideos are int values as strings; a non-numeric id throws
			// NumberFormatException.
			long videoId=Long.parseLong(videoList.get(position).getId());
			String thumbDir=Environment.getExternalStorageDirectory().toString()+"/.ws/";

			// createVideoThumbnail returns null when no frame can be decoded, and then no file is
			// written.
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
			if(thumb!=null)
			{
				Log.d("TAG", "VideoUtils : THumbImage=="+thumb.toString());
				
				File dir = new File(thumbDir,".temp");
				if (!dir.exists()) {
					// mkdir creates only .temp, not a missing .ws parent.
					dir.mkdir();
				}

				// Thumbnails are named by id and title, so an existing file is reused rather than
				// rewritten.
				if (new File(thumbDir+"/.temp/",videoId+"_"+videoTitle).exists()) {
					Log.d("","VideoUtils : Exists=="+videoId+"_"+videoTitle);
				}else {
					Log.d("","VideoUtils : Temp not exists");
					File file = new File(dir.getPath(),""+videoId+"_"+videoTitle);
					FileOutputStream fOut=null;
					try {
						fOut = new FileOutputStream(file.getPath());
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// If the file can't be opened, the error is printed and this thumbnail is
					// skipped.
					if(fOut!=null){
					try {
						// PNG is lossless, so the quality value of 100 has no effect.
						thumb.compress(Bitmap.CompressFormat.PNG, 100, fOut);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							fOut.close();
						} catch (IOException e) {
								e.printStackTrace();
						}
					}
					}
				}
				
			}
			
			// The path is set even when no thumbnail was produced.
			video.setThumbnailPath(thumbDir+".temp/"+videoId+"_"+videoTitle);
			video.setTitle(videoTitle);
			video.setPath(videoPath);
			video.setId(String.valueOf(videoId));
			// Keeps the item's index in the full list rather than its place in this page.
			video.setPosition(videoList.get(position).getPosition());
			video.setMediaType("Movie");
			list.add(video);
		}
		return list;
	}
	

}
