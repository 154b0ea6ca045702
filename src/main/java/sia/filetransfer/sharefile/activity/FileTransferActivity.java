/*
 * Shows the live state of a file transfer, one list row per file, and updates it from transfer
 * events that TransferReceiver hands to messageHandler as Messages. onCreate registers that
 * receiver, builds the list from whichever file list the starting Intent carries, and then reads
 * the notification setting; onDestroy unregisters the receiver. Each event finds the row whose
 * getPath equals the "md5" extra, sets its status code, moves its progress bar, and adjusts
 * running byte totals and completion counters. updateSendCount and updateReceivedCount turn those
 * counters into labels and a notification once every file is done, and they reset the static
 * MainActivity.fileIndex, which the list-growing events also write. Leaving early goes through a
 * dialog that broadcasts STOP_SEND.
 */
package sia.filetransfer.sharefile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.coman.MyApplication;
import com.mpclassic.mpc.hd.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.adapter.ReceivedFileAdapter;
import sia.filetransfer.sharefile.control.FileListCallback;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.receiver.TransferReceiver;
import sia.filetransfer.sharefile.utils.DividerItemDecoration;
import sia.filetransfer.sharefile.utils.FileSizeFormatter;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.SenderPrefs;

public class FileTransferActivity extends Activity implements View.OnClickListener, FileListCallback {
    private static String TAG = FileTransferActivity.class.getSimpleName();
    /**
     * Filled by loadSettings, which onCreate calls after initViews, so any counter update made
     * while the views are built still sees notificationsEnabled at its default of false.
     */
    SenderPrefs preferences;
    boolean notificationsEnabled;
    /**
     * Only the receiver branch of initViews sets this map; it stores fileList under key "0" before
     * fileList is reassigned from the Intent.
     */
    public HashMap<String, ArrayList<AppEntry>> fileGroups;
    /**
     * Rows shown by the adapter. The handler keeps a status code in each entry through setSize: 1
     * when a file starts, 2 while it progresses, 3 when it ends and 4 on failure; CONNECTION_END
     * treats 3 and 4 as finished.
     */
    public ArrayList<AppEntry> fileList;
    private ReceivedFileAdapter adapter;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private TextView speedView, dataSentView;
    private TextView sendCountView;
    private TextView receivedCountView;
    private TextView totalFilesView;
    private TextView logcatView;
    private ImageView closeButton;
    /**
     * Set by initViews from which Intent extra was present; it picks the counter that
     * CONNECTION_END bumps and the flag that the stop dialog broadcasts.
     */
    private boolean isSender;
    private boolean newFileReceiving;
    private int offset;
    /**
     * Bumped by the send-end and send-error events and passed to updateSendCount; the back and
     * close paths add it to sentCount and compare the sum with fileList.size().
     */
    private int receivedCount;
    /**
     * Bumped by the receive-end event and passed to updateReceivedCount; also bumped for each
     * unfinished row on CONNECTION_END when this side is not the sender.
     */
    private int sentCount;
    /**
     * Running byte totals for each direction; dataSentView always shows their sum.
     */
    private long sentBytes;
    private long receivedBytes;
    /**
     * Share of the current file already added to sentBytes. Each progress event subtracts it
     * before adding the new share, so repeated events replace the share instead of piling up. The
     * "system" entries use this field and the others use the Alt field.
     */
    private long sentPartialBytes;
    /**
     * Receive-side counterpart of sentPartialBytes, chosen by the same system flag; the Alt field
     * is used for the other entries.
     */
    private long receivedPartialBytes;
    private long sentPartialBytesAlt;
    private long receivedPartialBytesAlt;

    /**
     * Raw list of speed samples in KB/S, added as boxed Long values; TRANSFER_COMPLETE casts them
     * back to long, which works only because nothing else is added.
     */
    private ArrayList speedSamples;
    /**
     * Kept in a field so the dialog's own button listeners can dismiss it.
     */
    private AlertDialog stopDialog;

    private TransferReceiver transferReceiver;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity, the main thread. The whole switch sits in a try block, so a bad cast, a failed
     * parse or a null extra only prints a stack trace and drops that one message.
     */
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            try {
                switch (msg.what) {

                    case TransferReceiver.SEND_MESSAGE_FILE_ACTIVITY: {
                        // show an alert with the received title and message
                        String title = b.getString("title");
                        String message = b.getString("message");
                        // The alert is shown only when a title is present; a null message still
                        // gives a dialog with just a title.
                        if (b.getString("title") != null) {
                            showAlert(title, message);
                        }
                        break;
                    }
                    case TransferReceiver.NEW_FILE_ADDED: {
                        // more files were added to the receiving list
                        Logger.e("%%%====>New File Added Receiving");
                        newFileReceiving = true;
                        // A missing list only logs; otherwise the new entries are appended and
                        // MainActivity.fileIndex becomes the new row count, for example 3 rows
                        // plus 2 added gives 5.
                        if (b.getSerializable("receiveFileList") != null) {
                            ArrayList<AppEntry> mReceiveList = (ArrayList<AppEntry>) b.getSerializable("receiveFileList");
                            offset = 0;

                            Logger.info("######=======>New Offset" + offset);

                            fileList.addAll(mReceiveList);
                            MainActivity.fileIndex = fileList.size();
                            adapter.notifyDataSetChanged();
                            Logger.e("%%% Broadcast Receive File Not Null"
                                    + mReceiveList.size());
                        } else {
                            Logger.e("%%%% Broadcast Receive File Null");
                        }
                        break;
                    }

                    case TransferReceiver.FILE_SEND_NAME:
                        // sending of a file started
                        FileTransferActivity.this.sentPartialBytesAlt = 0L;
                        String gateSendFilePath = b.getString("md5");
                        // Only the first entry whose path equals the "md5" extra changes; if none
                        // matches, the event changes nothing.
                        for (int i = 0; i < fileList.size(); i++) {
                            if (fileList.get(i).getPath().equals(gateSendFilePath)) {
                                fileList.get(i).setSize(1);
                                fileList.get(i).enabled = true;
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        return;

                    case TransferReceiver.FILE_SEND_PROGRESS:
                        // progress of the file being sent
                        int progress = b.getInt("progress");
                        String gateSendingProgressFilePath = b.getString("md5");
                        for (int i=0;i< fileList.size();i++) {
                            if (fileList.get(i).getPath().equals(gateSendingProgressFilePath))
                            {
                                Logger.log( "TAG", ">>>>>>>>=Sendder Progress ===>" + i);
                                Logger.log(TAG,">>>>>>>>>== File Name==>"+ fileList.get(i).getIcon()+" \n File Size=>"+ fileList.get(i).getInstallTime());
                                fileList.get(i).setSize(2);
                                fileList.get(i).enabled = true;
                                // The bar is set on the visible row directly, without a full
                                // notifyDataSetChanged on each tick; rows that are off screen have
                                // no holder and are skipped, and only their stored status changes.
                                ReceivedFileAdapter.ReceivedFileViewHolder holder = (ReceivedFileAdapter.ReceivedFileViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                                if (holder != null) {
                                    holder.progressBar
                                            .setIndeterminate(false);
                                    holder.progressBar.setProgress(progress);
                                }
                                // Example: an entry whose getInstallTime value, treated here as a
                                // byte count, is 2,000,000. At progress 40 the share is 800,000.
                                // At progress 50 the code subtracts 800,000 and adds 1,000,000, so
                                // sentBytes rises by 200,000 overall.
                                if (fileList.get(i).system) {
                                    sentBytes = sentBytes
                                            - sentPartialBytes;
                                    sentPartialBytes = fileList.get(i)
                                            .getInstallTime() * progress
                                            / 100;
                                    sentBytes = sentBytes
                                            + sentPartialBytes;
                                } else {
                                    sentBytes = sentBytes
                                            - sentPartialBytesAlt;
                                    sentPartialBytesAlt = fileList
                                            .get(i).getInstallTime()
                                            * progress / 100;

                                    sentBytes = sentBytes
                                            + sentPartialBytesAlt;
                                }
                                // The "rate" extra is divided by 1024 and shown as KB/S, so
                                // 2,048,000 becomes 2000 KB/S. A zero rate leaves the speed label
                                // unchanged and adds no sample, but the byte total is still
                                // refreshed.
                                if (b.getLong("rate") != 0) {
                                    speedView
                                            .setText(String
                                                            .valueOf(b
                                                                            .getLong("rate") / 1024)
                                                            + " KB/S");

                                    speedSamples
                                            .add(b.getLong("rate") / 1024);
                                    Logger.log(TAG,
                                            "=========Send Progress =========");
                                    Logger.log(TAG, "Send Transfer=>"
                                            + sentBytes
                                            + "\n Receive Transfer=>"
                                            + receivedBytes);

                                    dataSentView
                                            .setText(FileSizeFormatter
                                                    .formatSize((receivedBytes + sentBytes)));
                                } else {
                                    Logger.d("Send Index Send Progress Rate Zero");
                                    dataSentView
                                            .setText(FileSizeFormatter
                                                    .formatSize((receivedBytes + sentBytes)));
                                }
                                return;
                            }
                        }
                        // No row matched the path, but the speed label, the sample list and the
                        // byte total are updated the same way.
                        if (b.getLong("rate") == 0) {
                            Logger.d("Send Index Send Progress Rate Zero");
                            dataSentView
                                    .setText(FileSizeFormatter
                                            .formatSize((receivedBytes + sentBytes)));
                        } else {
                            speedView
                                    .setText(String.valueOf(b
                                            .getLong("rate") / 1024)
                                            + " KB/S");
                            speedSamples.add(b.getLong("rate") / 1024);
                            Logger.log(TAG,
                                    "=========Send Progress =========");
                            Logger.log(TAG, "Send Transfer=>" + sentBytes
                                    + "\n Receive Transfer=>"
                                    + receivedBytes);
                            dataSentView.setText(FileSizeFormatter
                                    .formatSize((receivedBytes + sentBytes)));
                        }

                        return;

                    case TransferReceiver.FILE_SEND_END:
                        // sending of a file finished
                        String sendEndFilePath = b.getString("md5");
                        for (int i=0;i< fileList.size();i++)
                        {
                            if (fileList.get(i).getPath().equals(sendEndFilePath))
                            {
                                fileList.get(i).setSize(3);
                                fileList.get(i).enabled = true;
                                adapter.notifyDataSetChanged();
                                // At the end the share is the full size, because size * 100 / 100
                                // equals size. Example: 2,000,000 bytes last reported at 95
                                // percent, a share of 1,900,000, so the end adds the missing
                                // 100,000. The system path then clears its share so the next file
                                // subtracts nothing; the other path relies on FILE_SEND_NAME to
                                // clear it.
                                if (fileList.get(i).isSystem()) {
                                    sentBytes = sentBytes
                                            - sentPartialBytes;
                                    sentPartialBytes = fileList.get(i)
                                            .getInstallTime() * 100L
                                            / 100;
                                    sentBytes = sentBytes
                                            + sentPartialBytes;
                                    sentPartialBytes = 0L;
                                } else {
                                    sentBytes = sentBytes
                                            - sentPartialBytesAlt;
                                    sentPartialBytesAlt = fileList
                                            .get(i).getInstallTime()
                                            * 100L / 100;
                                    sentBytes = sentBytes
                                            + sentPartialBytesAlt;
                                }
                                // The pre-increment passes the new value, so with 3 files the
                                // third completion calls updateSendCount(3, 3), which meets the
                                // total and triggers the finish handling.
                                updateSendCount(fileList.size(),
                                        ++receivedCount);
                                Logger.log(TAG,
                                        "=========Send File Complete =========");
                                Logger.log(TAG, "Send Transfer=>" + sentBytes
                                        + "\n Receive Transfer=>"
                                        + receivedBytes);
                                dataSentView.setText(FileSizeFormatter
                                        .formatSize((receivedBytes + sentBytes)));
                                return;
                            }
                        }

                        // A completion whose path matches no row still counts toward the total.
                        updateSendCount(fileList.size(),
                                ++receivedCount);
                        Logger.log(TAG,
                                "=========Send File Complete =========");
                        Logger.log(TAG, "Send Transfer=>" + sentBytes
                                + "\n Receive Transfer=>" + receivedBytes);
                        dataSentView.setText(FileSizeFormatter
                                .formatSize((receivedBytes + sentBytes)));

                        return;

                    case TransferReceiver.FILE_SEND_ERROR:
                        // sending of a file failed
                        String gateSendFileErrorPath = b.getString("md5");
                        for (int i=0;i< fileList.size();i++)
                        {
                            if (fileList.get(i).getPath().equals(gateSendFileErrorPath))
                            {
                                fileList.get(i).setSize(4);
                                fileList.get(i).enabled = true;
                                adapter.notifyDataSetChanged();
                                // A failed send counts as handled, so the send counter can still
                                // reach the total and finish.
                                updateSendCount(fileList.size(),
                                        ++receivedCount);
                                return;
                            }
                        }
                        updateSendCount(fileList.size(),
                                ++receivedCount);
                        return;

                    case TransferReceiver.FILE_RECEIVE:
                        // receiving of a file started
                        FileTransferActivity.this.receivedPartialBytesAlt = 0L;
                        // The parsed index is discarded. A missing or non-numeric "index" throws
                        // NumberFormatException, which the catch block absorbs before any row is
                        // touched.
                        Integer.parseInt(b.getString("index"));
                        String gateFileReceivePath = b.getString("md5");
                        Logger.d("Receive","Gate File MD5 ==>"+gateFileReceivePath);

                        for (int i=0;i< fileList.size();i++)
                        {
                            if (fileList.get(i).getPath().equals(gateFileReceivePath))
                            {
                                fileList.get(i).setSize(1);
                                // Receive-side events leave rows with enabled false, while the
                                // send-side events set it to true.
                                fileList.get(i).enabled = false;
                                adapter.notifyDataSetChanged();
                                break;
                            }

                        }
                        return;

                    case TransferReceiver.FILE_RECEIVE_PROGRESS:
                        // progress of the file being received
                        int receiveProgress = b.getInt("progress");
                        Integer.parseInt(b.getString("index"));
                        String progressFileReceivePath = b.getString("md5");
                        Logger.d("Receive","Progress MD5 ==>"+progressFileReceivePath);
                        for (int i=0;i< fileList.size();i++)
                        {
                            if (fileList.get(i).getPath().equals(progressFileReceivePath))
                            {
                                // Like the send side, the bar of a visible row is set directly;
                                // here the row is also made fully opaque.
                                fileList.get(i).setSize(2);
                                fileList.get(i).enabled = false;
                                ReceivedFileAdapter.ReceivedFileViewHolder holder = (ReceivedFileAdapter.ReceivedFileViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                                Log.d("TagTest","Progress->"+receiveProgress);
                                if(holder!=null) {
                                    holder.progressBar.setIndeterminate(false);
                                    Log.d("TagTest","Not Null->"+receiveProgress);
                                    holder.progressBar.setProgress(receiveProgress);
                                    holder.layout.setAlpha(1);
                                }
                                Logger.trace("Receive","Receive Progress"+i);

                                // The same replace-the-share arithmetic as the send side, applied
                                // to receivedBytes and chosen by the entry's system flag.
                                if(fileList.get(i).isSystem()){
                                    receivedBytes = receivedBytes
                                            - receivedPartialBytes;
                                    receivedPartialBytes = fileList
                                            .get(i).getInstallTime()
                                            * receiveProgress / 100;
                                    receivedBytes = receivedBytes
                                            + receivedPartialBytes;
                                }else{
                                    receivedBytes = receivedBytes
                                            - receivedPartialBytesAlt;
                                    receivedPartialBytesAlt = fileList
                                            .get(i).getInstallTime()
                                            * receiveProgress / 100;

                                    receivedBytes = receivedBytes
                                            + receivedPartialBytesAlt;
                                }

                                if (b.getLong("rate") != 0) {
                                    // The handler already runs on the main thread, so
                                    // runOnUiThread runs this block at once instead of posting it.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            speedView
                                                    .setText(String
                                                                    .valueOf(b
                                                                                    .getLong("rate") / 1024)
                                                                    + " KB/S");
                                            Logger.log(TAG,
                                                    "=========Receive Progress =========");
                                            Logger.log(TAG,
                                                    "Send Transfer=>"
                                                            + sentBytes
                                                            + "\n Receive Transfer=>"
                                                            + receivedBytes);
                                            dataSentView
                                                    .setText(FileSizeFormatter
                                                            .formatSize((receivedBytes + sentBytes)));
                                        }
                                    });

                                } else {
                                    dataSentView
                                            .setText(FileSizeFormatter
                                                    .formatSize((receivedBytes + sentBytes)));
                                }
                                return;
                            }
                        }
                        // When no row matches, only the combined byte total is refreshed; the rate
                        // has no effect on this path.
                        if (b.getLong("rate") == 0) {
                            dataSentView
                                    .setText(FileSizeFormatter
                                            .formatSize((receivedBytes + sentBytes)));
                        } else {
                            dataSentView
                                    .setText(FileSizeFormatter
                                            .formatSize((receivedBytes + sentBytes)));
                        }
                        return;

                    case TransferReceiver.FILE_RECEIVE_END:
                        // receiving of a file finished
                        String gateEndFileReceivePath = b.getString("filePath");
                        Logger.print("Get File Path=>"+gateEndFileReceivePath);
                        Integer.parseInt(b.getString("index"));
                        String endReceivePath = b.getString("md5");
                        Logger.d("Receive","Received End  MD5 ==>"+endReceivePath);
                        for (int i=0;i< fileList.size();i++)
                        {
                            if (fileList.get(i).getPath().equals(endReceivePath))
                            {
                                // The saved location from the "filePath" extra is kept on the
                                // entry through setPackageName before it is marked finished.
                                fileList.get(i).setPackageName(gateEndFileReceivePath);
                                fileList.get(i).setSize(3);
                                fileList.get(i).enabled = false;
                                adapter.notifyDataSetChanged();

                                // The system path clears its share after adding the full size; the
                                // Alt path keeps it until FILE_RECEIVE clears it.
                                if (fileList.get(i).isSystem()) {
                                    receivedBytes = receivedBytes
                                            - receivedPartialBytes;
                                    receivedPartialBytes = fileList
                                            .get(i).getInstallTime()
                                            * 100L / 100;
                                    receivedBytes = receivedBytes
                                            + receivedPartialBytes;
                                    receivedPartialBytes = 0L;
                                } else {
                                    receivedBytes = receivedBytes
                                            - receivedPartialBytesAlt;
                                    receivedPartialBytesAlt = fileList
                                            .get(i).getInstallTime()
                                            * 100L / 100;

                                    receivedBytes = receivedBytes
                                            + receivedPartialBytesAlt;
                                }
                                Logger.log(TAG,
                                        "=========Receive End =========");
                                Logger.log(TAG, "Send Transfer=>" + sentBytes
                                        + "\n Receive Transfer=>"
                                        + receivedBytes);

                                dataSentView.setText(FileSizeFormatter
                                        .formatSize((receivedBytes + sentBytes)));
                                // sentCount is pre-incremented, so the value passed already
                                // includes this file; an end event with no matching row still
                                // counts below.
                                updateReceivedCount(fileList.size(),
                                        ++sentCount);
                                Logger.log(TAG,
                                        "=========Receive End 1=========");
                                Logger.log(TAG, "Send Transfer=>" + sentBytes
                                        + "\n Receive Transfer=>"
                                        + receivedBytes);
                                return;
                            }
                        }
                        updateReceivedCount(fileList.size(),
                                ++sentCount);
                        Logger.log(TAG,
                                "=========Receive End 1=========");
                        Logger.log(TAG, "Send Transfer=>" + sentBytes
                                + "\n Receive Transfer=>"
                                + receivedBytes);
                        return;

                    case TransferReceiver.FILE_RECEIVE_ERROR:
                        // receiving of a file failed
                        Integer.parseInt(b.getString("index"));
                        String errorFileReceivePath = b.getString("md5");
                        Logger.d("Receive","Receive Error  MD5 ==>"+errorFileReceivePath);
                        for (int i=0;i< fileList.size();i++)
                        {
                            if (fileList.get(i).getPath().equals(errorFileReceivePath))
                            {
                                // A failed receive sets status 4 but changes no counter and leaves
                                // the row's enabled flag as it was.
                                fileList.get(i).setSize(4);
                                adapter.notifyDataSetChanged();
                                Logger.trace("Receive","Receive Error"+i);
                                return;
                            }

                        }

                        return;
                    case TransferReceiver.TRANSFER_COMPLETE:
                        // log speed statistics of the finished transfer
                        if (speedSamples.size() != 0) {
                            long totalSpeed = 0;
                            long maxSpeed = (long) speedSamples.get(0);
                            long minSpeed = (long) speedSamples.get(0);
                            for (int speedIndex = 0; speedIndex < speedSamples
                                    .size(); speedIndex++) {
                                totalSpeed += (long) speedSamples.get(speedIndex);
                                if ((long) speedSamples.get(speedIndex) > maxSpeed)
                                    maxSpeed = (long) speedSamples.get(speedIndex);
                                if ((long) speedSamples.get(speedIndex) < minSpeed)
                                    minSpeed = (long) speedSamples.get(speedIndex);
                            }
                            long averageSpeed = totalSpeed / speedSamples.size();
                            DecimalFormat df = new DecimalFormat("0.0");
                            Logger.e("###-------The actual throughput rate is："
                                                    + averageSpeed + "KB/S------MAX SPEED"
                                                    + maxSpeed + "KB/S------Slowest Speed"
                                                    + minSpeed + "KB/S"
                            );
                            Logger.e("###-------The actual throughput rate is："
                                            + df.format(averageSpeed / 1024.0)
                                            + "MB/S------FASTEST Transmission Speed"
                                            + df.format(maxSpeed / 1024.0)
                                            + "MB/S------Slowest Transmission Spedd"
                                            + df.format((minSpeed / 1024.0)) + "MB/S");
                        } else {
                            Logger.e("#------No statistical data");
                        }
                        break;

                    case TransferReceiver.NEW_FILE_ADDED_SEND: {
                        // more files were added to the sending list
                        Logger.e("%%%%====>New File Added Sending");
                        if (b.getSerializable("sendFileList") != null) {
                            ArrayList<AppEntry> mSendFileList = (ArrayList<AppEntry>) b.getSerializable("sendFileList");
                            offset = 0;
                            // Same as the receive case: append, point MainActivity.fileIndex at
                            // the new size, then redraw.
                            fileList.addAll(mSendFileList);
                            MainActivity.fileIndex = fileList.size();

                            adapter.notifyDataSetChanged();
                            Logger.e("%%% Broadcast Sending File Not Null"
                                    + mSendFileList.size());
                        } else {
                            Logger.e("%%% Broadcast Sending File Null");
                        }
                        break;
                    }

                    case TransferReceiver.CONNECTION_END:
                        // connection lost: mark every unfinished file as failed
                        Logger.e("####====>Connection Lose file Transfer Activity");
                        // Every row not yet at 3 or 4 becomes 4, and each one bumps this side's
                        // counter once. Example: 5 rows with 2 finished give 3 rows marked failed
                        // and a counter raised by 3, and the last of those calls can reach the
                        // total and fire the finish handling.
                        for (AppEntry appEntry : fileList) {
                            if (appEntry.getSize() == 3 || appEntry.getSize() == 4) {

                            } else {
                                appEntry.setSize(4);
                                adapter.notifyDataSetChanged();
                                if(isSender) {
                                    updateSendCount(fileList.size(), ++receivedCount);
                                }else {
                                    updateReceivedCount(fileList.size(), ++sentCount);
                                }

                            }
                        }

                        break;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };


    /**
     * Posts a "received" notification naming the file count. On Android O and later it first
     * creates a high-importance channel with lights and vibration and attaches the builder to it;
     * creating a channel that already exists does not duplicate it.
     */
    private void showReceiveNotification(int received) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.icon)
                .setColor(getResources().getColor(R.color.black))
                .setContentTitle("Sender")
                .setContentText(received + " Files have been Received Sucessfully");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("10001", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mBuilder.setChannelId("10001");
            assert mNotificationManager != null;
            mNotificationManager.createNotificationChannel(notificationChannel);

        } else {

            NotificationCompat.Builder b = new NotificationCompat.Builder(
                    this)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("Sender")
                    .setContentText(received + " Files have been Received Sucessfully");


            Intent resultIntent = new Intent(this, MainActivity.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            b.setContentIntent(resultPendingIntent);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, b.build());

        }
        assert mNotificationManager != null;
        // The id is the current time cast to int, which wraps and can be negative, so each call
        // posts a separate notification instead of replacing the last one.
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());

    }

    /**
     * Uses the light Material alert theme on Lollipop and later and the default dialog theme
     * before it; the single button only closes the dialog.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(FileTransferActivity.this,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(FileTransferActivity.this);
        }
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(true);

        alert.setPositiveButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }


    /**
     * Same flow as showReceiveNotification, including the channel setup and the extra notification
     * below O, with text about sent files.
     */
    private void showSendNotification(int send) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.drawable.icon)
                .setColor(getResources().getColor(R.color.black))
                .setContentTitle("Sender")
                .setContentText(send + " Files have been Send Sucessfully");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("10001", "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mBuilder.setChannelId("10001");
            assert mNotificationManager != null;
            mNotificationManager.createNotificationChannel(notificationChannel);

        } else {

            NotificationCompat.Builder b = new NotificationCompat.Builder(
                    this)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle("Sender")
                    .setContentText(send + " Files have been Send Sucessfully");


            Intent resultIntent = new Intent(this, MainActivity.class);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            this,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            b.setContentIntent(resultPendingIntent);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, b.build());

        }
        assert mNotificationManager != null;
        mNotificationManager.notify((int) System.currentTimeMillis(), mBuilder.build());

    }


    /**
     * When "key_notification" has never been stored, notifications count as enabled.
     */
    private void loadSettings() {
        // read whether completion notifications are enabled
        preferences = SenderPrefs.getInstance(this);
        notificationsEnabled = preferences.getBoolean("key_notification", true);
    }

    /**
     * The Intent decides the mode: "sendFileList" is checked first and makes this side the sender;
     * "receiveFileList" is used only when it is absent. With neither extra, fileList and adapter
     * stay null, which the back and close paths guard against.
     */
    public void initViews() {

        closeButton = findViewById(R.id.img_close);
        recyclerView = findViewById(R.id.file_listView);
        recyclerView.addItemDecoration(new DividerItemDecoration(FileTransferActivity.this,
                DividerItemDecoration.VERTICAL, getResources().getDrawable(R.drawable.recycler_divider)));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(FileTransferActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        speedView = findViewById(R.id.txt_speed);
        dataSentView = findViewById(R.id.txt_data_send);
        sendCountView = findViewById(R.id.txt_number_File);
        receivedCountView = findViewById(R.id.txt_number_File1);
        totalFilesView = findViewById(R.id.txt_total_file);
        logcatView = findViewById(R.id.txt_transfer_logcat);

        speedSamples = new ArrayList();

        if (getIntent().getSerializableExtra("sendFileList") != null) {
            Log.i("viewOperation","Sender");
            isSender = true;
            fileList = (ArrayList<AppEntry>) getIntent().getSerializableExtra("sendFileList");
            MainActivity.fileIndex=fileList.size();
            Log.i("viewTotalTransfer",fileList.size()+"::::Sender");
            adapter = new ReceivedFileAdapter(FileTransferActivity.this, fileList);
            for (int i=0;i<fileList.size();i++)
            {
                Logger.log(TAG,i+" File Size=>"+ FileSizeFormatter.formatSize(fileList.get(i).getInstallTime()));
            }
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(adapter);
            // The counters start at zero. With an empty list 0 equals 0, so the finish path runs
            // at once and resets MainActivity.fileIndex; notificationsEnabled is still false at
            // this point, so no notification is posted.
            updateSendCount(fileList.size(), 0);
            adapter.notifyDataSetChanged();
        } else if ((getIntent().getSerializableExtra("receiveFileList") != null)) {
            Log.i("viewOperation","Recceiver");
            isSender = false;
            fileGroups = new HashMap<String, ArrayList<AppEntry>>();
            fileGroups.put("0", fileList);
            fileList = (ArrayList<AppEntry>) getIntent().getSerializableExtra("receiveFileList");
            MainActivity.fileIndex=fileList.size();
            Log.i("viewTotalTransfer",fileList.size()+"::::Receiver");
            adapter = new ReceivedFileAdapter(FileTransferActivity.this, fileList);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(adapter);
            updateReceivedCount(fileList.size(), 0);
            adapter.notifyDataSetChanged();

        }

        closeButton.setOnClickListener(this);
        logcatView.setOnClickListener(this);


    }

    /**
     * Shows the received count and, when it equals the total, redraws the list, resets
     * MainActivity.fileIndex to 0 and notifies if enabled. The send-count label is hidden while
     * receivedCount, the counter that send-side events bump, is still zero, so a pure receiver
     * shows one label.
     */
    public void updateReceivedCount(int total, int received) {
        receivedCountView.setVisibility(View.VISIBLE);
        receivedCountView.setText("Received File " + received);
        if (received == total) {
            adapter.notifyDataSetChanged();
            MainActivity.fileIndex=0;
            if(notificationsEnabled) {
                showReceiveNotification(total);
            }
        }
        if (receivedCount == 0) {
            sendCountView.setVisibility(View.GONE);
        }
        totalFilesView.setText("Total Files: " + total);
    }
    /**
     * Builds the receiver around messageHandler and listens for the listed action strings. On
     * Android 13 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps do not reach it.
     */
    public void registerTransferReceiver() {
        transferReceiver = new TransferReceiver(messageHandler);

        // start listening for file transfer actions
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("FILE_RECEIVE");
        intentFilter.addAction("FILE_RECEIVE_PROGRESS");
        intentFilter.addAction("FILE_RECEIVE_END");
        intentFilter.addAction("FILE_RECEIVE_ERROR");
        intentFilter.addAction("FILE_SEND");
        intentFilter.addAction("FILE_SEND_NAME");
        intentFilter.addAction("FILE_SEND_PROGRESS");
        intentFilter.addAction("FILE_SEND_END");
        intentFilter.addAction("FILE_SEND_ERROR");
        intentFilter.addAction("TRANSFER_COMPLETE");
        intentFilter.addAction("CHANGE_NAME");
        intentFilter.addAction("CONNECTION_END");
        intentFilter.addAction("NEW_FILE_ADDED");
        intentFilter.addAction("NEW_FILE_ADDED_SEND");
        intentFilter.addAction("SEND_MESSAGE_FILE_ACTIVITY");
        Logger.log(TAG, "%%%% Register Receiver");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(transferReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(transferReceiver, intentFilter);

    }

    @Override
    public void onFileList(ArrayList<AppEntry> mAppEntryList) {

    }

    /**
     * Mirror of updateReceivedCount: at the total it resets MainActivity.fileIndex, notifies if
     * enabled and redraws, and it hides the received label while sentCount is zero.
     */
    public void updateSendCount(int total, int send) {
        sendCountView.setVisibility(View.VISIBLE);
        sendCountView.setText("Send File " + send);
        if (send == total) {
            MainActivity.fileIndex = 0;
            if (notificationsEnabled) {
                showSendNotification(total);
            }
            adapter.notifyDataSetChanged();
        }
        if (sentCount == 0) {
            receivedCountView.setVisibility(View.GONE);
        }

        totalFilesView.setText("Total Files: " + total);
    }
    /**
     * The dialog cannot be dismissed with the back key. Stop broadcasts STOP_SEND with the given
     * sender flag under "issender" and finishes the activity; Cancel only closes the dialog.
     */
    public void showStopDialog(final boolean isSender) {
        AlertDialog.Builder alert;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alert = new AlertDialog.Builder(FileTransferActivity.this,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            alert = new AlertDialog.Builder(FileTransferActivity.this);
        }
        alert.setTitle("Are you want to stop receiving file?");

        alert.setCancelable(false);

        alert.setPositiveButton(getResources().getString(R.string.stop_dialog),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog before finishing so it is not left attached to a
                        // finishing activity.
                        stopDialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction("STOP_SEND");
                        intent.putExtra("issender", isSender);
                        FileTransferActivity.this.sendBroadcast(intent);
                        FileTransferActivity.this.finish();
                    }
                });
        alert.setNegativeButton(getResources().getString(R.string.cancel_dialog),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopDialog.dismiss();


                    }
                });
        stopDialog = alert.create();
        stopDialog.show();
    }

    /**
     * Leaves at once when both counters together cover every row; otherwise asks for confirmation.
     * With no adapter, because the Intent had no list, back does nothing. Example: 4 rows with 3
     * counted open the dialog, and 4 counted finish.
     */
    @Override
    public void onBackPressed() {
        if (isSender) {
            if (adapter == null) {
                return;
            }
            if ((receivedCount + sentCount) >= fileList.size()) {
                FileTransferActivity.this.finish();
            } else {
                Logger.trace("Receive File" + sentCount);
                showStopDialog(true);
            }
        } else {
            if (adapter == null) {
                return;
            }
            if ((receivedCount + sentCount) >= fileList.size()) {
                FileTransferActivity.this.finish();
            } else {
                Logger.trace("Receive File" + sentCount);
                showStopDialog(false);
            }
        }
    }
    @Override
    public void onClick(View v) {
        // The close icon follows the same rule as the back key: finish when every row is counted,
        // otherwise show the stop dialog.
        if (v.getId() == R.id.img_close) {
            if (isSender) {
                if (adapter == null) {
                    return;
                }
                if ((receivedCount + sentCount) >= fileList.size()) {
                    FileTransferActivity.this.finish();

                } else {
                    Logger.trace("Receive File" + sentCount);
                    showStopDialog(true);
                }
            } else {
                if (adapter == null) {
                    return;
                }
                if ((receivedCount + sentCount) >= fileList.size()) {
                    FileTransferActivity.this.finish();
                } else {
                    Logger.trace("Receive File" + sentCount);
                    showStopDialog(false);
                }
            }
        }
        switch (v.getId()) {


        }
    }
    /**
     * The receiver is registered before the views exist. Broadcast receivers registered this way
     * run on the main thread, so no event reaches the handler before onCreate has built the list.
     */
    @Override
    public void onCreate(Bundle args) {
        Logger.log(TAG, "%%% OnCreate Called");
        super.onCreate(args);
        registerTransferReceiver();
        setContentView(R.layout.activity_file_transfer_receive);
        initViews();
        loadSettings();
    }
    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate and resets the shared
        // MainActivity.fileIndex so the next transfer starts from zero.
        super.onDestroy();
        FileTransferActivity.this.unregisterReceiver(transferReceiver);
        MainActivity.fileIndex=0;
    }

    @Override
    public void onResume() {
        // Records this activity on the application object each time it returns to the foreground.
        super.onResume();
        ((MyApplication) getApplicationContext()).setCurrentActivity(FileTransferActivity.this);
    }


    /**
     * Holds one label string set at construction; it has no setter.
     */
    public static class LabelHolder {
        private String label;

        public LabelHolder(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
