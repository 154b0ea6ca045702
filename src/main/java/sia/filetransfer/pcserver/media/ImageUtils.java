/*
 * Reads image records from the MediaStore external images table and turns them into VideoItem
 * entries, either all at once or one 20-item page at a time. countImages asks the provider for a
 * single count(_id) value, and listImages walks every row newest first, handing each file to
 * buildImageItem. loadCachedImages pages through InitialLoadHandler.imageList using the shared
 * LoadHandler.imagesOffset and imagesEnabled fields. It fetches a MediaStore mini thumbnail per
 * item and caches it as a PNG under the external storage .ws/.temp directory. Page items carry id,
 * title, path, position, thumbnail path and media type, but no size text or permission flags.
 */
package sia.filetransfer.pcserver.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.handlers.InitialLoadHandler;
import sia.filetransfer.pcserver.handlers.LoadHandler;
import sia.filetransfer.pcserver.video.model.VideoItem;
import sia.filetransfer.pcserver.util.PathResolver;

public class ImageUtils {

    public static String countImages(Context context) {
        String count = null;
        int totalImage = 0;

        // The aggregate projection makes the provider return one row whose first column is the
        // count; the result is returned as a decimal string.
        final String[] projection = { "count(_id)" };

        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, null);
        c.moveToFirst();

        totalImage = c.getInt(0);
        count = String.valueOf(totalImage);
        Log.d("TAG", "ImageUtils : ImageCount" + totalImage);
        return count;
    }

    /**
     * Directories get a trailing slash on name and path and an empty size text. Only readable
     * files are checked and given the delete and download flags from AppConfig, and directories
     * are also highlighted when download is allowed.
     */
    private static VideoItem buildImageItem(File f, long origId, Context context, int position) {
        VideoItem vi;

        boolean isDirectory = f.isDirectory();
        PathResolver pathResolver = PathResolver.getInstance();
        SimpleDateFormat sm = new SimpleDateFormat("yy-MM-dd ahh:mm");
        String name = isDirectory ? (f.getName() + "/") : f.getName();
        String path = isDirectory ? (f.getPath() + "/") : f.getPath();
        String sizeString = isDirectory ? "" : pathResolver.formatSize(f.length());

        vi = new VideoItem();
        vi.setPosition(position);
        vi.setId(String.valueOf(origId));
        vi.setTitle(name);
        vi.setSizeText(sizeString);
        // The size-bytes field receives the last-modified time, and the MIME-type field below
        // receives that same time formatted with the yy-MM-dd ahh:mm pattern.
        vi.setSizeBytes(f.lastModified());
        vi.setPath(path);
        vi.setMimeType(sm.format(new Date(f.lastModified())));
        vi.setThumbnailPath("");
        if (f.canRead()) {
            vi.checked = true;

            if (AppConfig.Settings.allowDelete) {
                vi.allowDelete = true;
            }
            if (AppConfig.Settings.allowDownload) {
                vi.allowDownload = true;
            }
            {
                if (AppConfig.Settings.allowDownload && isDirectory)
                    vi.highlighted = true;
            }
        }

        return vi;
    }

    public static List<VideoItem> listImages(Context context) {
        List<VideoItem> imageList = new ArrayList<VideoItem>();
        final String[] projection = { MediaStore.Images.Media.DATA, "_id" };
        Cursor imageCursor = null;
        // Sorted by date_modified descending, so the newest images come first.
        imageCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, "date_modified DESC");
        int imageIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        int row = 0;
        while (imageCursor.moveToNext()) {
            // row is incremented before use, so positions start at 1, unlike the 0-based positions
            // of apps and music.
            row++;

            int origId;
            File f;
            f = new File(imageCursor.getString(imageIndex));

            origId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));

            VideoItem vi = buildImageItem(f, origId, context, row);

            imageList.add(vi);
        }

        return imageList;
    }

    /**
     * Returns the next page of at most 20 images from InitialLoadHandler.imageList, which has to
     * be filled before the first call.
     */
    public static List<VideoItem> loadCachedImages(Context mContext)

    {
        VideoItem image;
        List<VideoItem> page = new ArrayList<>();
        List<VideoItem> imageList = InitialLoadHandler.imageList;
        Log.d("TAG", "ImageUtils : Old file size=" + imageList.size());
        int lastItemNo = 0;
        // Same paging as the app pages but with 20 items: with 45 images and offset 0, calls
        // return items 0 to 19, then 20 to 39, then 45 > 60 fails, so items 40 to 44 are returned,
        // offset becomes 45 and imagesEnabled turns false.
        if (imageList.size() > (LoadHandler.imagesOffset + 20)) {
            lastItemNo = LoadHandler.imagesOffset;
            LoadHandler.imagesEnabled = true;
            LoadHandler.imagesOffset = LoadHandler.imagesOffset + 20;
        } else {
            lastItemNo = LoadHandler.imagesOffset;
            LoadHandler.imagesOffset = imageList.size();
            LoadHandler.imagesEnabled = false;
        }

        // kept across iterations: an id that fails to parse reuses the previous one
        long oId = 0L;
        for (int i = lastItemNo; i < LoadHandler.imagesOffset; i++) {
            image = new VideoItem();
            String stringId = imageList.get(i).getId();
            Log.d("", "StringId=" + stringId);
            try{
                 oId = Long.parseLong(imageList.get(i).getId());
            }catch(Exception ec){
                ec.printStackTrace();
            }
            Log.d("", "oId==" + oId);
            String displayName = imageList.get(i).getTitle();

            String dirPath = Environment.getExternalStorageDirectory().toString() + "/.ws/";
            // The thumbnail is looked up by the parsed MediaStore id; if the provider returns
            // null, no file is written, but the item still gets the cache path.
            Bitmap thumb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(), oId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (thumb != null) {
                Log.d("TAG", "THumbImage==" + thumb.toString());
                File mDir = new File(dirPath, ".temp");
                if (!mDir.exists()) {
                    mDir.mkdir();
                }
                // The cache name joins id and title, so two images with the same title but
                // different ids get separate files; an existing file is reused as is.
                if (!new File(dirPath + "/.temp/", oId + "_" + displayName).exists()) {
                    Log.d("", "Temp not exists");
                    File tempFile = new File(mDir.getPath(), oId + "_" + displayName);
                    FileOutputStream outStream = null;
                    try {
                        outStream = new FileOutputStream(tempFile.getPath());
                        thumb.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    } catch (Exception e) {
                        // On a write failure the item is still added with the cache path, and the
                        // finally block closes the stream before continue takes effect.
                        e.printStackTrace();
                        image.setId(String.valueOf(oId));
                        image.setTitle(displayName);
                        image.setPath(imageList.get(i).getPath());
                        image.setPosition(imageList.get(i).getPosition());
                        image.setThumbnailPath(dirPath + ".temp/" + oId + "_" + displayName);
                        image.setMediaType("Image");
                        page.add(image);
                        // already added, skip the shared add below
                        continue;
                    } finally
                    {
                        try
                        {
                            if (outStream != null)
                            {
                                outStream.close();
                            }
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("", "Exists==" + oId + "_" + displayName);
                }

            }
            image.setId(String.valueOf(oId));
            image.setTitle(displayName);
            image.setPath(imageList.get(i).getPath());
            image.setPosition(imageList.get(i).getPosition());
            image.setThumbnailPath(dirPath + ".temp/" + oId + "_" + displayName);
            image.setMediaType("Image");
            page.add(image);
        }
        return page;
    }
}
