/*
 * Reads audio records from the MediaStore external audio table and formats durations and byte
 * sizes for display. listMusic walks every row sorted by title_key, keeps only rows flagged as
 * music, and builds VideoItem entries whose duration and size text come from formatDuration and
 * formatFileSize. countAudio returns the provider's count(_id) as a string. formatFileSize also
 * serves the app scanner for APK sizes, and every caller shares the one static two-decimal
 * formatter.
 */
package sia.filetransfer.pcserver.media;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.video.model.VideoItem;

public class MusicUtils
    {

    /**
     * Two fixed decimals, so 1536 bytes formats as 1.50 KB.
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("0.00");
    private static Bitmap cachedArtwork = null;
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    private static final BitmapFactory.Options albumArtOptions = new BitmapFactory.Options();

    /**
     * Turns milliseconds into mm:ss. Example: 125000 gives minute 2, padded to 02, and remainder
     * 5000, padded to 05000 whose first two digits are 05, so the result is 02:05. Seconds are
     * truncated, not rounded (59999 gives 00:59), and minutes are not capped (3600000 gives
     * 60:00).
     */
    public static String formatDuration(final long duration) {

        String minutes = "";
        String seconds = "";

        String finalValue = "";

        long newminute = duration / 60000;
        minutes = (minutes + "" + newminute).trim();
        if (minutes.length() < 2) {
            minutes = ("0" + minutes).trim();
        }

        long newSecond = duration % 60000;
        seconds = newSecond + "";
        seconds = (seconds).trim();

        // pad the milliseconds to five digits so the first two are the seconds
        if (seconds.length() == 4) {
            seconds = ("0" + seconds).trim();
        } else if (seconds.length() == 3) {
            seconds = ("00" + seconds).trim();
        } else if (seconds.length() == 2) {
            seconds = ("000" + seconds).trim();
        } else if (seconds.length() == 1) {
            seconds = ("0000" + seconds).trim();
        }

        seconds = (seconds.substring(0, 2)).trim();
        finalValue = (minutes + ":" + seconds).trim();

        return finalValue;
    }

    public static String countAudio(Context context) {
        String audioCount = null;
        int totalAudio = 0;

        final String[] projection = { "count(_id)" };

        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, null);
        c.moveToFirst();

        totalAudio = c.getInt(0);
        audioCount = String.valueOf(totalAudio);
        return audioCount;
    }

    /**
     * Picks the largest unit whose threshold is strictly exceeded: 2097152 bytes gives k = 2048,
     * so 2.00 MB, while exactly 1048576 gives k = 1024, not above 1024, and falls through to
     * 1024.00 KB. Values of 1024 or less print as whole bytes, and 0 prints as 0 B.
     */
    public static String formatFileSize(long size) {
        String hrSize = null;

        long b = size;
        long k = b / 1024;
        long m = b / 1048576;

        if (m > 1024) {
            hrSize = (decimalFormat.format(size / 1024.0 / 1024.0 / 1024.0).toString() + " GB");
        } else if (k > 1024) {
            hrSize = (decimalFormat.format(size / 1024.0 / 1024.0).toString() + " MB");
        } else if (size > 1024) {
            hrSize = (decimalFormat.format(size / 1024.0).toString() + " KB");
        } else {
            hrSize = size + " B";
        }

        return hrSize;
    }

    public static List<VideoItem> listMusic(Context context)

    {
        // A null projection returns every column; rows come sorted by title_key.
        Cursor cur = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null,
                null, "title_key");

        List<VideoItem> lst_VideoItem = new ArrayList<VideoItem>();

        int tempPos = 0;
        while (cur.moveToNext()) {
            Log.d("TAG", "MusicUtils : Music Count=" + cur.getInt(0));
            int idxAudioId = cur.getColumnIndex(MediaStore.Audio.Media._ID);
            long audioId = cur.getLong(idxAudioId);

            String title = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artist = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String album = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            String displayName = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            int albumId = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            long duration = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.DURATION));
            long size = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.SIZE));
            String path = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));

            int isMusic = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC));

            VideoItem song = new VideoItem();
            // Rows with IS_MUSIC 0 are skipped, and tempPos only counts kept rows, so positions
            // stay contiguous from 0.
            if (isMusic != 0) {

                song.setId(String.valueOf(audioId));
                song.setTitle(title);
                song.setDuration(formatDuration(duration));
                Log.d("Tag", "Artist=" + artist);
                // The provider's <unknown> artist placeholder is shown as unknown.
                if (artist.equals("<unknown>")) {
                    song.setArtist("unknown");
                } else {
                    song.setArtist(artist);
                }
                song.setSizeText(MusicUtils.formatFileSize(size));
                song.setPath(path);
                song.setPosition(tempPos);
                song.setMediaType("Music");
                song.checked = true;
                if (AppConfig.Settings.allowDelete) {
                    song.allowDelete = true;
                }
                if (AppConfig.Settings.allowDownload) {
                    song.allowDownload = true;
                }

                lst_VideoItem.add(song);
                tempPos++;
            }

        }
        cur.close();

        return lst_VideoItem;

    }

}
