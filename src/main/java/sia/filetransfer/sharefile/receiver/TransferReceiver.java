/*
 * Turns transfer broadcasts into Handler messages: onReceive maps the intent action through whatOf
 * to one of the int codes below, puts the extras into the message data and queues it. The handler
 * therefore processes each event on its own looper thread rather than inside onReceive. Actions
 * that are null or not listed are dropped.
 */
package sia.filetransfer.sharefile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Hands the transfer broadcasts of TransferService and MainActivity to a Handler: the message's
 * what tells the action, its data holds the intent's extras.
 */
public class TransferReceiver extends BroadcastReceiver {

    /**
     * These are the message what values; the action text itself is not passed on, so handlers tell
     * events apart only by these codes.
     */
    public static final int FILE_RECEIVE = 258;
    public static final int FILE_RECEIVE_PROGRESS = 259;
    public static final int FILE_RECEIVE_END = 260;
    public static final int FILE_SEND = 261;
    public static final int FILE_SEND_NAME = 262;
    public static final int FILE_SEND_PROGRESS = 263;
    public static final int FILE_SEND_END = 264;
    public static final int TRANSFER_COMPLETE = 272;
    public static final int CHANGE_NAME = 273;
    public static final int CONNECTION_END = 274;
    public static final int FILE_RECEIVE_ERROR = 275;
    public static final int FILE_SEND_ERROR = 276;
    public static final int NEW_FILE_ADDED = 277;
    public static final int NEW_FILE_ADDED_SEND = 280;
    public static final int SEND_MESSAGE_FILE_ACTIVITY = 769;

    private final Handler handler;

    public TransferReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // whatOf returns -1 for a null or unknown action, which ends the call with nothing sent.
        int what = whatOf(intent.getAction());
        if (what < 0) {
            return;
        }
        Message msg = handler.obtainMessage(what);
        // Without extras the data is left unset, and getData on the message then returns an empty
        // Bundle.
        if (intent.getExtras() != null) {
            msg.setData(intent.getExtras());
        }
        handler.sendMessage(msg);
    }

    private static int whatOf(String action) {
        if (action == null) {
            return -1;
        }
        // Matching is exact and case-sensitive; each action string equals its constant's name.
        switch (action) {
            case "FILE_RECEIVE": return FILE_RECEIVE;
            case "FILE_RECEIVE_PROGRESS": return FILE_RECEIVE_PROGRESS;
            case "FILE_RECEIVE_END": return FILE_RECEIVE_END;
            case "FILE_RECEIVE_ERROR": return FILE_RECEIVE_ERROR;
            case "FILE_SEND": return FILE_SEND;
            case "FILE_SEND_NAME": return FILE_SEND_NAME;
            case "FILE_SEND_PROGRESS": return FILE_SEND_PROGRESS;
            case "FILE_SEND_END": return FILE_SEND_END;
            case "FILE_SEND_ERROR": return FILE_SEND_ERROR;
            case "TRANSFER_COMPLETE": return TRANSFER_COMPLETE;
            case "CHANGE_NAME": return CHANGE_NAME;
            case "CONNECTION_END": return CONNECTION_END;
            case "NEW_FILE_ADDED": return NEW_FILE_ADDED;
            case "NEW_FILE_ADDED_SEND": return NEW_FILE_ADDED_SEND;
            case "SEND_MESSAGE_FILE_ACTIVITY": return SEND_MESSAGE_FILE_ACTIVITY;
            default: return -1;
        }
    }
}
