/*
 * Coordinates peer-to-peer file sharing from the main screen: a sending device starts a hotspot
 * and a TcpServer, and a receiving device scans a QR code, joins that network and starts a
 * TcpClient. Both socket listener callbacks pass raw text into handleProtocolMessage, which
 * dispatches on a keyword followed by "/" and a Gson JSON payload. It then updates the static
 * connectedClients list, redraws the connection bar and drives the bound TransferService binder.
 * Two broadcast receivers feed hotspot, Wi-Fi and stop-send events into the same flow, and a
 * main-thread Handler turns stop requests into protocol messages. Transfers are shown in
 * FileTransferActivity, which is opened or fed by broadcasts depending on whether it is already in
 * front.
 */
package sia.filetransfer.sharefile;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.example.coman.MainDrawerActivity;
import com.example.coman.MyApplication;
import com.example.videoplayer.activity.VideoListActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mpclassic.mpc.hd.R;
import com.skyfishjy.library.RippleBackground;

import java.lang.reflect.Type;
import java.util.ArrayList;

import sia.filetransfer.sharefile.activity.FileTransferActivity;
import sia.filetransfer.sharefile.activity.ProfileActivity;
import sia.filetransfer.sharefile.activity.QrCodeScannerActivity;
import sia.filetransfer.sharefile.activity.ReceivedDataActivity;
import sia.filetransfer.sharefile.adapter.TabPagerAdapter;
import sia.filetransfer.sharefile.appinfo.LabelPair;
import sia.filetransfer.sharefile.base.BaseActivity;
import sia.filetransfer.sharefile.base.BaseFragment;
import sia.filetransfer.sharefile.control.FileListCallback;
import sia.filetransfer.sharefile.control.TransferService;
import sia.filetransfer.sharefile.fragment.AppFragment;
import sia.filetransfer.sharefile.fragment.BuzzDialogFragment;
import sia.filetransfer.sharefile.fragment.ExFilePickerFragment;
import sia.filetransfer.sharefile.fragment.ImageFragment;
import sia.filetransfer.sharefile.fragment.MusicFragment;
import sia.filetransfer.sharefile.fragment.VideoFragment;
import sia.filetransfer.sharefile.model.AppEntry;
import sia.filetransfer.sharefile.model.ShareGroup;
import sia.filetransfer.sharefile.model.TransferItem;
import sia.filetransfer.sharefile.net.TcpClient;
import sia.filetransfer.sharefile.net.TcpServer;
import sia.filetransfer.sharefile.radarview.DonutProgress;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.BadgeDrawable;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.NetworkUtils;
import sia.filetransfer.sharefile.utils.RandomTextView;
import sia.filetransfer.sharefile.utils.RandomUtils;
import sia.filetransfer.sharefile.wifi.HotspotManager;

public class MainActivity extends BaseActivity implements TcpServer.ServerListener, TcpClient.ClientListener, FileListCallback, BuzzDialogFragment.OnClientKickedListener {
  private String logTag = MainActivity.class.getSimpleName();
  /**
   * Static, so the menu reference outlives this instance and other classes can reach it; it is
   * hidden while peers are connected and shown again on disconnect.
   */
  public static FloatingActionMenu fabMenu;
  public static ViewPager viewPager;
  /**
   * Reset to 0 by setSendFiles and passed to TransferBinder.startSending as the starting offset of
   * an outgoing batch.
   */
  public static int sendOffset;
  /**
   * Base value for the file count sent back in ACCEPT_FILE replies; when this device sent files
   * within the last 700 ms, the size of its own send list is added on top.
   */
  public static int fileIndex;
  /**
   * Peers of this device: on the server, the clients that sent CONNECTED; on a client, the list
   * from the server's UPDATECONNECTION minus this device's own entry. Created in initData, so any
   * code that reads it assumes initData has run.
   */
  public static ArrayList<TransferItem> connectedClients;
  /**
   * Registered after a QR scan succeeds, to watch for the phone joining the scanned network;
   * unregisterWifiReceiver nulls it so repeated calls are harmless.
   */
  WifiAPReceiver wifiApReceiver;
  private WifiAPReceiver apStateReceiver;
  /**
   * SSID taken from the QR result; WifiAPReceiver ignores connection broadcasts for any other
   * network.
   */
  String connectedSsid;
  Dialog wifiDialog;
  Dialog hotspotDialog;
  RandomTextView scanText;
  LinearLayout clientContainer;
  LinearLayout clientListLayout;
  LinearLayout connectedLayout;
  TextView clientNameText;
  TextView firstNameText;
  boolean wifiReady = false;
  LinearLayout emptyListLayout;
  TcpServer serverThread;
  TcpClient clientThread;
  LinearLayout viewPagerContainer;
  DonutProgress hotspotProgress;
  /**
   * One copy of the chosen files per connected client, built in onFileList.
   */
  ArrayList<AppEntry> sendFiles;
  /**
   * Metadata twins of sendFiles with size 0 and a random 32-character path; they are handed to the
   * send screen and to startSending.
   */
  ArrayList<AppEntry> sendFileInfos;
  ArrayList<Object> objectList = new ArrayList<>();
  private boolean isSendMode = false;
  /**
   * Time of the last local send. An incoming accept within 700 ms of it adds the local send list
   * to the count, then the field is reset to 0 so later accepts fall outside the window.
   */
  private long lastSendTime;
  /**
   * Cleared in onResume. While it is true, new transfers are broadcast to FileTransferActivity
   * instead of opening it again.
   */
  private boolean isFileActivityOpen;
  private HotspotManager wifiHelper;
  /**
   * Set in the ServiceConnection callbacks; transferBinder is assigned in the same callback that
   * sets this to true.
   */
  private boolean isServiceBound;
  private ServiceConnection serviceConnection;
  private BaseFragment currentFragment;
  private FloatingActionButton receiveButton;
  private FloatingActionButton sendButton;
  private TransferReceiver transferReceiver;
  private WifiConfiguration hotspotConfig;
  /**
   * Set when files were chosen with no peer connected; the first CONNECTED message then sends the
   * remembered files and clears the flag.
   */
  private boolean hotspotWithFile;
  private TabPagerAdapter pagerAdapter;
  private ArrayAdapter scanAdapter;
  private TransferService.SenderBinder transferBinder;
  private TabLayout tabLayout;
  private ImageView avatarImage;
  private Toolbar toolbar;
  /**
   * Files picked by the user, read through getSendFiles; may be null until setSendFiles has run.
   */
  private ArrayList<AppEntry> filesToSend;
  ImageView closeConnectionButton;
  private Menu optionsMenu;
  private TextView deviceNameText;
  /**
   * Created without an explicit Looper, so it runs on the thread that builds the activity; the
   * socket and receiver threads post here to reach that thread.
   */
  private Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      msg.getData();

      // Refreshes the scan list, then either plays the keyword animation or, when no keywords are
      // present, switches the dialog to its retry state.
      if (msg.what == 256) {
        Logger.logMessage("####--->Notify Scan");
        if (scanAdapter != null)
          scanAdapter.notifyDataSetChanged();

        if (scanText == null) {
          return;
        }
        if (scanText.getKeyWords().size() > 0)
          scanText.startAnimation();
        else
          showScanRetry();
      } else if (msg.what == 278) {
        if (serverThread != null) {
          Logger.logWarn(logTag, "Server Socket Send Message Stop Send");
          serverThread.broadcast("STOP_SEND/");
          if (isServiceBound) {
            // Safe to dereference here because transferBinder is set in the same callback that
            // makes isServiceBound true.
            transferBinder.reset();
            transferBinder.stopAllSending();
          }
        } else if (clientThread != null) {
          Logger.logWarn(logTag, "Client Socket Send Message Stop Send");
          clientThread.sendMessage("STOP_SEND/");
        }
        // Both roles broadcast CONNECTION_END so that an open transfer screen can react to the
        // stop.
        Intent intent = new Intent();
        intent.setAction("CONNECTION_END");
        MainActivity.this.sendBroadcast(intent);
      }
    }
  };

  /**
   * Tears down the current session in a fixed order: notify listeners with CONNECTION_END, empty
   * the peer list, stop whichever socket role is active, redraw the UI, then turn the hotspot off.
   * The service is unbound on the server path but not on the client path. Callers run on socket,
   * receiver and AsyncTask threads, so the UI work is posted.
   */
  private void closeAllConnections() {
    Intent intent = new Intent();
    intent.setAction("CONNECTION_END");
    MainActivity.this.sendBroadcast(intent);
    MainActivity.connectedClients.clear();
    if (serverThread != null) {
      serverThread.shutdown();
      // Clearing running and interrupting lets the server loop exit; shutdown is called first so
      // that its sockets are closed before that.
      serverThread.running = false;
      serverThread.interrupt();
      serverThread = null;
      if (isServiceBound && serviceConnection != null) {
        try {
          // unbindService throws IllegalArgumentException when the connection is not bound; it is
          // caught so teardown can go on.
          unbindService(serviceConnection);
        } catch (IllegalArgumentException ite) {
          ite.printStackTrace();
        }
        isServiceBound = false;
      }
    } else if (clientThread != null) {
      clientThread.interrupt();
      clientThread.disconnect();
      clientThread = null;
    }

    // refreshConnectedUi touches views and optionsMenu, so it must run on the UI thread and after
    // the menu has been created.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MainActivity.this.refreshConnectedUi();

        Logger.logError("Disconnected Device");
        fabMenu.setVisibility(View.VISIBLE);
      }
    });
    wifiHelper.setHotspotEnabled(false);
  }

  /**
   * Puts the Wi-Fi dialog into its failure state: the radar and keywords are hidden and the fail
   * frame and retry button are shown. Retry dismisses the dialog, forgets it and starts a new QR
   * scan. Does nothing when no Wi-Fi dialog is showing.
   */
  private void showScanRetry() {
    if (wifiDialog != null) {

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          wifiDialog.findViewById(R.id.radar_scan).setVisibility(View.INVISIBLE);
          wifiDialog.findViewById(R.id.random_textview).setVisibility(View.INVISIBLE);
          wifiDialog.findViewById(R.id.frame_success).setVisibility(View.INVISIBLE);
          wifiDialog.findViewById(R.id.receive_progress).setVisibility(View.VISIBLE);
          wifiDialog.findViewById(R.id.frame_fail).setVisibility(View.VISIBLE);
          wifiDialog.findViewById(R.id.img_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              wifiDialog.dismiss();
              wifiDialog = null;
              startQrScan();
            }
          });
        }
      });
    }
  }

  private ArrayList<AppEntry> getSendFiles() {
    return filesToSend;
  }

  /**
   * Idempotent: the field is nulled after unregistering, and an exception from unregisterReceiver
   * is logged instead of thrown.
   */
  private void unregisterWifiReceiver() {
    try {
      if (wifiApReceiver != null) {
        unregisterReceiver(wifiApReceiver);
        wifiApReceiver = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      Logger.logError("Exception in Wifi ApReceiver");

    }
  }

  /**
   * Swaps the hotspot dialog from its start frame to its success frame, tints the progress ring
   * green, shows this device's name and starts the ripple around it.
   */
  private void showHotspotSuccess(Dialog dialog) {
    dialog.findViewById(R.id.frame_start).setVisibility(View.INVISIBLE);
    dialog.findViewById(R.id.frame_success).setVisibility(View.VISIBLE);
    if (hotspotProgress != null)
      hotspotProgress.setInnerBackgroundColor(getResources().getColor(R.color.green));
    ((TextView) dialog.findViewById(R.id.txt_hotspot_name)).setText(NetworkUtils.getDeviceName(this));
    RippleBackground mRippleBackground = (RippleBackground) dialog.findViewById(R.id.content);
    mRippleBackground.startRippleAnimation();
  }

  /**
   * Puts a count on the ic_badge layer of a menu icon, reusing an existing BadgeDrawable there or
   * creating one. mutate gives the icon its own state, so the change does not spread to other
   * users of the same drawable resource.
   */
  public static void setBadgeCount(Context context, LayerDrawable icon, String count) {
    Logger.logDebug("TAG", "set Badge Count" + count);
    BadgeDrawable badge;
    Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);

    if (reuse != null && reuse instanceof BadgeDrawable) {
      badge = (BadgeDrawable) reuse;
    } else {
      badge = new BadgeDrawable(context);
    }

    badge.setText(count);
    icon.mutate();
    icon.setDrawableByLayerId(R.id.ic_badge, badge);
  }

  /**
   * Server-side acceptance of a file announcement. It strips the SEND_FILE/ prefix, parses the
   * file list and, when peers exist, replies ACCEPT_FILE to the sending host with a TransferItem
   * describing this device. Example: fileIndex 3 and a local send of 2 files 400 ms ago give a
   * count of 5, while the same call 900 ms later gives 3. With no peers nothing is sent and the
   * receive screen is not opened.
   */
  private void acceptFileAndReply(String fileMessage, String host) {
    Logger.logDebug(logTag, "acceptFileMessage");
    Gson gson = new Gson();
    Type listType = new TypeToken<ArrayList<AppEntry>>() {
    }.getType();

    ArrayList<AppEntry> files = gson.fromJson(fileMessage.replace("SEND_FILE/", ""), listType);

    if (MainActivity.connectedClients != null && MainActivity.connectedClients.size() > 0) {

      if (serverThread != null) {
        TransferItem item = new TransferItem();
        item.setPath(Build.MODEL);
        item.setName("192.168.43.1");
        item.setType(NetworkUtils.getDeviceName(this));
        item.setLabel(String.valueOf(5));
        int sum = 0;
        if (System.currentTimeMillis() - lastSendTime <= 700) {
          Logger.logDebug(logTag, "%%%% UserSendFile True SocketMain" + MainActivity.fileIndex);
          sum = fileIndex + getSendFiles().size();

        } else {
          Logger.logDebug(logTag, "%%%% UserSendFile False SocketMain" + MainActivity.fileIndex);
          sum = fileIndex;
        }
        item.setCount(sum);
        // Zeroing the timestamp makes the next elapsed check fail, so the local list size is added
        // at most once per send.
        lastSendTime = 0;
        String clientMessage = gson.toJson(item);
        serverThread.sendToClient(host, "ACCEPT_FILE/" + clientMessage);

      }

      openReceiveScreen(files);

    }
  }

  /**
   * Animates a DonutProgress from one value to another over the given milliseconds. For example,
   * the hotspot dialog goes from 0 to 50 over 1000 ms when opened, then from its current value to
   * 100 over 500 ms when the AP is up.
   */
  private void animateProgress(final DonutProgress mDonutProgress, Float from,
                               final Float target, long duration) {
    ValueAnimator anim = ValueAnimator.ofFloat(from, target);
    anim.setDuration(duration);

    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        mDonutProgress.setProgress((float) valueAnimator.getAnimatedValue());
      }
    });
    anim.start();
  }

  /**
   * Anonymous TypeToken subclasses keep the generic arguments at runtime so that Gson can rebuild
   * ShareGroup and ArrayList<AppEntry> from JSON.
   */
  Type payloadType = new TypeToken<ShareGroup>() {
  }.getType();
  Type fileListType = new TypeToken<ArrayList<AppEntry>>() {
  }.getType();

  /**
   * hasClientSocket is true when the text came from a client to this device's TcpServer, and false
   * when it came from the server to this device's TcpClient. Messages without "/" are ignored.
   * Keywords are found with indexOf anywhere in the text, including inside the JSON payload, and
   * the first matching branch wins, so the order of the branches matters.
   */
  @SuppressLint("WrongConstant")
  private void handleProtocolMessage(boolean hasClientSocket, String protocolMessage) {
    String jsonData = new String();
    Type type;
    Gson gson = new Gson();

    if (protocolMessage.contains("/")) {
      int connectedIndex = protocolMessage.indexOf("CONNECTED/");
      if (connectedIndex >= 0) {
        // A successful connection is the point where the transfer service must be bound, because
        // later ACCEPT_FILE and STOP_SEND handling use transferBinder.
        if (!isServiceBound) {
          bindService(new Intent(this, TransferService.class), serviceConnection, Activity.BIND_AUTO_CREATE);
        }
        if (wifiDialog != null) {
          wifiDialog.dismiss();
          wifiDialog = null;
        }
        if (hotspotDialog != null) {
          hotspotDialog.dismiss();
          hotspotDialog = null;
        }

        // On the host, the client's self-description is added once (by equals), and the full
        // roster plus the host's own info is rebroadcast as UPDATECONNECTION, so each client
        // learns about the other clients.
        if (hasClientSocket) {
          jsonData = protocolMessage.replace("CONNECTED/", "");
          type = new TypeToken<TransferItem>() {
          }.getType();
          TransferItem item = gson.fromJson(jsonData, type);

          if (!connectedClients.contains(item)) {
            connectedClients.add(item);
          }
          if (serverThread != null) {

            ArrayList<TransferItem> sendList = new ArrayList<>();
            sendList.addAll(connectedClients);
            sendList.add(serverThread.createDeviceInfo());
            String sendText = gson.toJson(sendList);
            serverThread.broadcast("UPDATECONNECTION/" + sendText);
          }
          // Runs on the UI thread because this method is called from socket threads; once
          // connected, Wi-Fi state changes no longer need watching.
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              MainActivity.this.refreshConnectedUi();
              Toast.makeText(MainActivity.this, "Connected", Toast.LENGTH_LONG).show();

              fabMenu.setVisibility(View.INVISIBLE);
              unregisterWifiReceiver();


            }
          });
        }
        // The flag is cleared only after a successful send, so a null binder leaves it set for the
        // next CONNECTED message.
        if (hotspotWithFile) {
          Logger.logError(logTag, "Hotspot With File");
          if (connectedClients != null && connectedClients.size() > 0) {
            if (transferBinder != null) {
              onFileList(getSendFiles());
              hotspotWithFile = false;
            } else
              Logger.logError(logTag, "HOTSPOT WITH FILE Binder is Null");
          } else {
            Logger.logError(logTag, "HOTSPOT WITH FILE Connected Device Null");
          }
        } else {
          Logger.logError(logTag, "HOTSPOT WITH FILE False");
        }

      } else if (protocolMessage.indexOf("CLOSED_CONNECTION/") >= 0) {
        if (connectedClients != null)
          connectedClients.clear();
        closeAllConnections();
        unregisterWifiReceiver();
        showScanRetry();

      } else if (protocolMessage.indexOf("ACCEPT_FILE/") >= 0) {
        jsonData = protocolMessage.replace("ACCEPT_FILE/", "");
        type = new TypeToken<TransferItem>() {
        }.getType();
        final TransferItem item = gson.fromJson(jsonData, type);

        Logger.logWarn(logTag, "Connected Deive IP=>" + item.getName());
        Logger.logDebug("ReceiveIndex", "Client Index==============>" + item.getCount());
        Logger.logDebug("ReceiveIndex", "Server Index==============>" + MainActivity.fileIndex);
        Logger.logDebug("ReceiveIndex", "Client Name=======>" + item.getPath());
        if (item.getLabel() == null) {

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                  Intent intent = new Intent();
                  intent.setAction("SEND_MESSAGE_FILE_ACTIVITY");
                  intent.putExtra("title", getResources().getString(R.string.file_send_error));
                  intent.putExtra("message", String.format(getResources().getString(R.string.update_instruction), item.getPath()));
                  sendBroadcast(intent);
                }
              }, 500);
            }
          });

        } else {
          transferBinder.startSending(item.getName(), 6602, getSendFiles(), item.getCount(), MainActivity.sendOffset, MainActivity.this.sendFileInfos, item.getLabel() != null ? item.getLabel() : "2");

        }
      } else if (protocolMessage.indexOf("STOP_SEND/") >= 0) {
        if (hasClientSocket) {
          Logger.logWarn(logTag, "On Message Receiver Sender Stop Send");

          if (isServiceBound) {
            Logger.logWarn(logTag, "Set Stop Message");
            transferBinder.stopAllSending();
          }
          Intent intent = new Intent();
          intent.setAction("CONNECTION_END");
          MainActivity.this.sendBroadcast(intent);

        } else {
          Logger.logWarn(logTag, "On Message Receiver Receiver Stop Send");

          Intent intent = new Intent();
          intent.setAction("CONNECTION_END");
          MainActivity.this.sendBroadcast(intent);
        }
      } else if (protocolMessage.indexOf("UPDATECONNECTION/") >= 0) {
        jsonData = protocolMessage.replace("UPDATECONNECTION/", "");
        type = new TypeToken<ArrayList<TransferItem>>() {
        }.getType();
        MainActivity.connectedClients = gson.fromJson(jsonData, type);
        if (clientThread != null && MainActivity.connectedClients.contains(clientThread.createDeviceInfo())) {
          MainActivity.connectedClients.remove(clientThread.createDeviceInfo());
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            MainActivity.this.refreshConnectedUi();
            fabMenu.setVisibility(View.INVISIBLE);
            unregisterWifiReceiver();
          }
        });
      } else if (protocolMessage.indexOf("SEND_FILE_1/") >= 0) {
        type = new TypeToken<ShareGroup>() {
        }.getType();
        ShareGroup shareGroup = gson.fromJson(protocolMessage.replace("SEND_FILE_1/", ""), type);
        if (connectedClients != null && connectedClients.size() > 0) {
          if (serverThread == null) {
            Logger.logWarn("TAG", "Server SEND_FILE_1 Client ReceiveMessage");
            // accept file
            Logger.logError(logTag, "Client Socket Send File Massage");
            acceptFileMessage("SEND_FILE/" + shareGroup.getTitle());
          } else {
            if (connectedClients.size() > 0) {
              ArrayList<TransferItem> items = shareGroup.getItems();
              // The host's entry is removed before the forwarding loop, so it does not send the
              // announcement to itself.
              if (items.contains(serverThread.createDeviceInfo())) {
                items.remove(serverThread.createDeviceInfo());
                Logger.logWarn("TAG", "Server SEND_FILE_1 Server Accept Message");

                acceptFileAndReply("SEND_FILE/" + shareGroup.getTitle(), shareGroup.getItem().getName());
              }
              for (int position = 0; position < items.size(); position++) {
                serverThread.sendToClient(items.get(position).getName(), "SEND_FILE_2/" + gson.toJson(shareGroup));
              }
            } else {
              // Server Accept File
              Logger.logDebug(logTag, "Send_FILE_1 else");
              acceptFileMessage("SEND_FILE/" + shareGroup.getTitle());
            }
          }

        } else {
          Logger.logError("SEND FILE SIZE ZERO" + connectedClients.size());
        }
      } else if (protocolMessage.indexOf("SEND_FILE_2/") >= 0) {
        ShareGroup shareGroup = gson.fromJson(protocolMessage.replace("SEND_FILE_2/", ""), payloadType);
        Type entryListType = new TypeToken<ArrayList<AppEntry>>() {
        }.getType();

        ArrayList<AppEntry> files = gson.fromJson(shareGroup.getTitle(), entryListType);
        openReceiveScreen(files);
        ShareGroup sendgroup = new ShareGroup();
        sendgroup.setItem(clientThread.createDetailedDeviceInfo());
        ArrayList<TransferItem> transferItems = new ArrayList<TransferItem>();
        transferItems.add(shareGroup.getItem());
        sendgroup.setItems(transferItems);
        if (connectedClients != null && connectedClients.size() > 0) {
          Logger.logError(logTag, "Client Socket Send File Massage");
          clientThread.sendMessage("ACCEPT_FILE_1/" + gson.toJson(sendgroup));
        }
      } else if (protocolMessage.indexOf("ACCEPT_FILE_1/") >= 0) {
        ShareGroup shareGroup = gson.fromJson(protocolMessage.replace("ACCEPT_FILE_1/", ""), payloadType);

        if (connectedClients != null && connectedClients.size() > 0 && serverThread != null) {
          if (connectedClients.size() > 0) {
            ArrayList<TransferItem> items = shareGroup.getItems();
            for (int position = 0; position < items.size(); position++) {
              serverThread.sendToClient(items.get(position).getName(), "ACCEPT_FILE/" + gson.toJson(shareGroup.getItem()));
            }
          }
        }
      } else if (protocolMessage.indexOf("CLOSED_CONNECTION_1/") >= 0) {
        ShareGroup shareGroup = gson.fromJson(protocolMessage.replace("CLOSED_CONNECTION_1/", ""), payloadType);
        TransferItem sender = shareGroup.getItem();

        if (serverThread != null) {
          serverThread.removeClient(sender.getName());
          connectedClients.remove(sender);
          broadcastClientUpdate();

        }
      } else if (protocolMessage.indexOf("SEND_BUZZ/") >= 0) {
        type = new TypeToken<ShareGroup>() {
        }.getType();
        ShareGroup shareGroup = gson.fromJson(protocolMessage.replace("SEND_BUZZ/", ""), type);
        TransferItem sender = shareGroup.getItem();
        ArrayList<TransferItem> targets = shareGroup.getItems();

        if (serverThread == null) {//receive buzz and send to client
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(MainActivity.this, String.format(getResources().getString(R.string.toast_buzz), sender.getPath()), Toast.LENGTH_LONG).show();
            }
          });
        } else {// receive buzz and send to other client
          if (targets.get(0).equals(serverThread.createDeviceInfo())) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Toast.makeText(MainActivity.this, String.format(getResources().getString(R.string.toast_buzz), sender.getPath()), Toast.LENGTH_LONG).show();
              }
            });
          } else {
            serverThread.sendToClient(targets.get(0).getName(), "SEND_BUZZ/" + protocolMessage);
            return;
          }
        }

        AppUtils.vibrate(targets.get(0).getPath());
      }
    }
  }

  /**
   * Rebuilds the connected-device strip from scratch: for each non-null device, a 35 dp initial
   * circle and a clickable name bubble. The label prefers type and falls back to path; for
   * example, a type of "alpha" yields the circle "A" and the bubble "alpha".
   */
  private void showConnectedClients(ArrayList<TransferItem> _deviceList) {
    clientContainer.removeAllViews();
    for (int i = 0; i < _deviceList.size(); i++) {
      if (_deviceList.get(i) != null) {
        if (_deviceList.get(i).getPath() != null)
          Logger.logError(logTag, _deviceList.get(i).getPath());
        TextView textView = new TextView(this);
        textView.setLayoutParams(new android.view.ViewGroup.LayoutParams((int) AppUtils.dpToPx(getResources(), 35), (int) AppUtils.dpToPx(getResources(), 35)));
        textView.setBackgroundResource(R.drawable.conncected_text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        String name = (_deviceList.get(i).getType() != null ? _deviceList.get(i).getType() : _deviceList.get(i).getPath());

        textView.setText(name.substring(0, 1).toUpperCase());
        TextView nameText = new TextView(this);
        nameText.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        nameText.setBackgroundResource(R.drawable.bubble);
        nameText.setTextColor(Color.GRAY);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        nameText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        nameText.setText(_deviceList.get(i).getType() != null ? _deviceList.get(i).getType() : _deviceList.get(i).getPath());
        nameText.setOnClickListener(new DeviceClickListener(_deviceList.get(i)));
        clientContainer.addView(textView);
        clientContainer.addView(nameText);
      }
    }
  }

  /**
   * Opens the buzz dialog for one device, handing it the server thread when this device hosts and
   * the client thread otherwise.
   */
  public class DeviceClickListener implements View.OnClickListener {
    TransferItem device;

    public DeviceClickListener(TransferItem _device) {
      device = _device;
    }

    @Override
    public void onClick(final View view) {

      DialogFragment newFragment = serverThread != null ? BuzzDialogFragment.newInstance(serverThread, this.device) : BuzzDialogFragment.newInstance(clientThread, this.device);
      newFragment.show(MainActivity.this.getFragmentManager(), "dialog");

    }


  }

  /**
   * Watches Wi-Fi broadcasts after a QR scan. It passes only broadcasts that carry network info,
   * report a connected and available network, and whose current SSID, with the quotes Android adds
   * removed, equals connectedSsid. Once Wi-Fi is enabled it starts the TcpClient in the
   * background.
   */
  public class WifiAPReceiver extends BroadcastReceiver {
    WifiManager wifi;

    public WifiAPReceiver() {
      super();

      // The application context is used so that the WifiManager does not hold on to this activity.
      wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        WifiInfo wi = wifi.getConnectionInfo();


        final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null)
          return;
        if (!(networkInfo.isConnected() && networkInfo.isAvailable())) {
          Logger.logDebug("TAG", "Wifi State Another" + wifi.getWifiState());
          return;
        }
        if (wi == null)
          return;
        if (!wi.getSSID().replace("\"", "").equals(connectedSsid)) {
          Logger.logError("TAG", "Broadcast Receiver Else==>" + wi.getSSID() + "\n Replace==>" + wi.getSSID().replace("\"", "") + "\n Equal AP==>" + connectedSsid);
          return;
        }


        // While Wi-Fi is still enabling, the dialog ring moves to 80, then to 100 once the client
        // exists.
        if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
          if (wifiDialog != null)
            animateProgress((DonutProgress) wifiDialog.findViewById(R.id.wifi_progress), ((DonutProgress) wifiDialog.findViewById(R.id.wifi_progress)).getProgress(), 80f, 500);
        } else if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
          Logger.logError("Wifi State Enabled");
          Thread startClient = new Thread(new Runnable() {
            @SuppressLint("WrongConstant")
            @Override
            public void run() {
              try {
                // The 2-second pause gives the new connection time to settle before the client
                // socket is opened.
                Thread.sleep(2000);
                // Several connected broadcasts start one client between them.
                synchronized (MainActivity.this) {
                  if (clientThread == null) {
                    clientThread = new TcpClient(MainActivity.this, MainActivity.this);
                    clientThread.start();
                    MainActivity.this.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        if (wifiDialog != null)
                          animateProgress((DonutProgress) wifiDialog.findViewById(R.id.wifi_progress), ((DonutProgress) wifiDialog.findViewById(R.id.wifi_progress)).getProgress(), 100f, 500);
                      }
                    });
                  }
                }
                // Joining as a client ends any host role in this activity's state.
                if (serverThread != null) {
                  serverThread = null;
                }
                bindService(new Intent(MainActivity.this, TransferService.class), serviceConnection, Activity.BIND_AUTO_CREATE);

              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
          });
          startClient.start();
        }
      } catch (RuntimeException re) {
        re.printStackTrace();
      }
    }
  }

  /**
   * Acceptance path used on clients and as a fallback on the host. The client branch reports its
   * own WLAN address and a count with the same 700 ms rule as acceptFileAndReply. Unlike that
   * method, it opens the receive screen even when no peer is connected.
   */
  private void acceptFileMessage(String fileMessage) {
    Logger.logDebug(logTag, "acceptFileMessage");
    Gson gson = new Gson();
    ArrayList<AppEntry> files = gson.fromJson(fileMessage.replace("SEND_FILE/", ""), fileListType);
    if (connectedClients != null && connectedClients.size() > 0) {
      if (serverThread != null) {
        TransferItem item = new TransferItem();
        item.setPath(Build.MODEL);
        item.setName("192.168.43.1");
        item.setType(NetworkUtils.getDeviceName(this));
        item.setLabel(String.valueOf(5));
        item.setCount(fileIndex);
        String clientMessage = gson.toJson(item);
        serverThread.sendToClient("ip", "ACCEPT_FILE/" + clientMessage);
      } else {
        Logger.logError(logTag, "Client Socket Send File Massage");
        TransferItem item = new TransferItem();
        item.setPath(Build.MODEL);
        item.setName(HotspotManager.getWlanIpAddress());
        item.setType(NetworkUtils.getDeviceName(this));
        item.setLabel(String.valueOf(5));
        Log.v("TAG", "=======>NumberFile In FileTransferActivity TCPClient=====" + fileIndex);
        if (System.currentTimeMillis() - lastSendTime <= 700) {
          Logger.logDebug(logTag, "%%%% UserSendFile True" + fileIndex + getSendFiles().size());
          item.setCount(fileIndex + getSendFiles().size());
          lastSendTime = 0;
        } else {
          Logger.logDebug(logTag, "%%%% UserSendFile false" + fileIndex);
          item.setCount(fileIndex);
        }
        String clientMessage = gson.toJson(item);
        clientThread.sendMessage("ACCEPT_FILE/" + clientMessage);
      }

    }
    openReceiveScreen(files);
  }

  /**
   * The first transfer after onResume starts FileTransferActivity with the list. While it stays
   * open, each later list is broadcast as NEW_FILE_ADDED with isAddOther, posted 500 ms later on
   * the main thread.
   */
  private void openReceiveScreen(final ArrayList<AppEntry> files) {
    Logger.logDebug(logTag, "startFileTransferActivity");
    if (!isFileActivityOpen) {
      isFileActivityOpen = true;
      Intent intent = new Intent(this, FileTransferActivity.class);
      intent.putExtra("receiveFileList", files);
      this.startActivity(intent);


      this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

              Logger.logDebug(logTag, "%%%% Broadcast receiveFile Added");
              Intent intent = new Intent();
              intent.setAction("NEW_FILE_ADDED");
              intent.putExtra("receiveFileList", files);
              intent.putExtra("isAddOther", true);
              sendBroadcast(intent);
            }
          }, 500);
        }
      });
    }
  }

  /**
   * Mirrors openReceiveScreen for outgoing lists; when the screen is already open, the delayed
   * task only logs.
   */
  private void openSendScreen(final ArrayList<AppEntry> files) {
    if (!isFileActivityOpen) {
      isFileActivityOpen = true;
      Intent intent = new Intent(this, FileTransferActivity.class);
      intent.putExtra("sendFileList", files);
      this.startActivity(intent);


      this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

              Logger.logDebug(logTag, "%%%% Broadcast SendFile Added");

            }
          }, 500);
        }
      });
    }
  }

  /**
   * Maps app-internal broadcast actions to codes. A failed network join shows retry. An enabled AP
   * in send mode starts a single TcpServer, drops any client and completes the hotspot dialog with
   * a QR code. STOP_SEND is passed to messageHandler as code 278.
   */
  public class TransferReceiver extends BroadcastReceiver {
    TransferReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Message msg = new Message();
      msg.setData(intent.getExtras());
      int actionType = -1;
      switch (action) {
        case "WIFI_AP_ENABLED":
          actionType = 0;
          break;
        case "CONNECT_SPECIFIC_NETWORK_TRUE":
          actionType = 1;
          break;
        case "CONNECT_SPECIFIC_NETWORK_FALSE":
          actionType = 2;
          break;
        case "CONFIG_ADD":
          actionType = 3;
          break;
        case "STOP_SEND":
          actionType = 4;
          break;
      }
      if (actionType == 2) {
        showScanRetry();
      } else if (actionType == 0) {
        Logger.logError("WIFI_AP_ENABLED");

        // The AP broadcast is acted on only in send mode, so a hotspot started for another reason
        // does not open a server.
        if (isSendMode) {
          if (serverThread == null) {
            serverThread = new TcpServer(MainActivity.this, MainActivity.this);
            serverThread.start();
          }
          if (clientThread != null) {
            clientThread.disconnect();
            clientThread.interrupt();
            clientThread = null;
          }
          if (hotspotDialog != null) {
            animateProgress(hotspotProgress, hotspotProgress.getProgress(), 100f, 500);
            showHotspotSuccess(hotspotDialog);
            ImageView qrImage = (ImageView) hotspotDialog.findViewById(R.id.imgQrCode);
            // The QR image comes from wifiHelper, and the receiving device scans it in
            // startQrScan.
            qrImage.setImageBitmap(wifiHelper.generateQrCode());

          }
        }

      } else if (actionType == 3) {
        if (wifiDialog != null)
          animateProgress((DonutProgress) wifiDialog.findViewById(R.id.wifi_progress), ((DonutProgress) wifiDialog.findViewById(R.id.wifi_progress)).getProgress(), 30f, 1000);

      } else if (actionType == 4) {
        msg.what = 278;
      }
      // A message is posted for each action; codes other than 278 keep the default what value,
      // which the handler's branches do not match.
      messageHandler.sendMessage(msg);
    }
  }

  /**
   * Shows either the connected bar (peer circles, hidden FAB, badge with the count, for example
   * "2" for two peers) or the empty state with a badge of "0". Must run on the UI thread and after
   * onCreateOptionsMenu, since it reads optionsMenu.
   */
  private void refreshConnectedUi() {
    LayerDrawable icon;
    if (MainActivity.connectedClients.size() > 0) {
      connectedLayout.setVisibility(View.VISIBLE);
      clientListLayout.setVisibility(View.VISIBLE);
      MainActivity.fabMenu.setVisibility(View.GONE);
      emptyListLayout.setVisibility(View.INVISIBLE);
      showConnectedClients(MainActivity.connectedClients);
      supportInvalidateOptionsMenu();
      icon = (LayerDrawable) optionsMenu.findItem(R.id.action_connected).getIcon();
      MainActivity.setBadgeCount(this, icon, String.valueOf(MainActivity.connectedClients.size()));
    } else {
      clientListLayout.setVisibility(View.INVISIBLE);
      emptyListLayout.setVisibility(View.VISIBLE);
      firstNameText.setVisibility(View.VISIBLE);
      clientNameText.setVisibility(View.VISIBLE);
      clientContainer.removeAllViews();
      supportInvalidateOptionsMenu();
      icon = (LayerDrawable) optionsMenu.findItem(R.id.action_connected).getIcon();
      MainActivity.setBadgeCount(this, icon, "0");
    }
  }

  /**
   * Receiver entry point. Without camera permission it asks with request 100 and continues in
   * onRequestPermissionsResult. Otherwise it turns the hotspot off, then either opens the system
   * connectivity panel (request 850) on Android 10+ when Wi-Fi is off, since apps there cannot
   * switch Wi-Fi on themselves, or enables Wi-Fi and opens the scanner (request 700).
   */
  private void startQrScan() {
    int check = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
    if (check == PackageManager.PERMISSION_GRANTED) {
      wifiHelper.setHotspotEnabled(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !wifiHelper.isWifiEnabled()) {
        startActivityForResult(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 850);
      } else {
        wifiHelper.enableWifi();
        Intent intent = new Intent(this, QrCodeScannerActivity.class);
        startActivityForResult(intent, 700);

      }
    } else
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 100);
  }

  /**
   * Full-screen hotspot progress dialog; its ring animates to 50 here and is completed by the
   * WIFI_AP_ENABLED broadcast.
   */
  @SuppressLint("ResourceType")
  private void showHotspotDialog() {
    hotspotDialog = new Dialog(this, R.style.AppAlertDialog);
    fabMenu.close(true);
    hotspotDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    hotspotDialog.setCanceledOnTouchOutside(true);
    hotspotDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    hotspotDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.disable_screen)));
    hotspotDialog.setContentView(R.layout.dialog_hotspot_start);
    hotspotDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    hotspotProgress = (DonutProgress) hotspotDialog.findViewById(R.id.hotspot_progress);
    animateProgress(hotspotProgress, 0f, 50f, 1000);
    hotspotDialog.show();
  }

  /**
   * TcpClient callback: text from the server, so the client role is passed on.
   */
  @Override
  public void onMessage(String _message) {

    Logger.logError("TAG", "=============client Message Received=============\n" + _message + "\n===================================");
    handleProtocolMessage(false, _message);
  }

  /**
   * Called with the user's picks. With peers, each client gets a copy (3 files and 2 clients give
   * 6 entries in sendFiles), a ShareGroup announcement carrying the JSON file list goes out as
   * SEND_FILE_1, the time is stamped for the 700 ms rule and the send screen opens. With no peers
   * and a non-empty list, the files are remembered and a hotspot is started. With no peers and no
   * files nothing happens.
   */
  @Override
  public void onFileList(ArrayList<AppEntry> _files) {

    if (connectedClients != null && connectedClients.size() > 0) {
      sendFiles = new ArrayList<>();

      setSendFiles(_files);
      for (int i = 0; i < connectedClients.size(); i++) {
        sendFiles.addAll(_files);
      }
      sendFileInfos = new ArrayList<>();

      for (int myCounter = 0; myCounter < sendFiles.size(); myCounter++) {
        AppEntry appEntry = new AppEntry();
        appEntry.setIcon(sendFiles.get(myCounter).getIcon());
        appEntry.setIndex(sendFiles.get(myCounter).getIndex());
        appEntry.setInstallTime(sendFiles.get(myCounter).getInstallTime());
        appEntry.setSize(0);
        appEntry.setPackageName(sendFiles.get(myCounter).getPackageName());
        appEntry.setPath(RandomUtils.randomString(32));
        appEntry.setEnabled(true);
        appEntry.setSystem(sendFiles.get(myCounter).system);
        sendFileInfos.add(appEntry);

      }

      Gson gson = new Gson();

      if (connectedClients != null && connectedClients.size() > 0) {
        ShareGroup group = new ShareGroup();
        group.setItems(connectedClients);
        group.setTitle(gson.toJson(_files));
        if (serverThread != null) {
          Logger.logError(logTag, "Server Socket Send File Massage");
          group.setItem(serverThread.createDeviceInfo());
          serverThread.broadcast("SEND_FILE_1/" + gson.toJson(group));
        } else {
          Logger.logError(logTag, "Client Socket Send File Massage");
          group.setItem(clientThread.createDeviceInfo());
          clientThread.sendMessage("SEND_FILE_1/" + gson.toJson(group));
        }
      } else {
        Logger.logError("SEND FILE SIZE ZERO");
      }
      lastSendTime = System.currentTimeMillis();

      openSendScreen(sendFileInfos);
    } else {
      if (_files.size() > 0) {
        isSendMode = true;
        hotspotWithFile = true;
        setSendFiles(_files);
        // On Android 6 to 7.1, starting the hotspot needs the write-settings grant, so the user is
        // sent to that screen first and the result returns as request 695.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !Settings.System.canWrite(getApplicationContext())) {
          requestWriteSettings();
        } else {
          try {
            startHotspot();
          } catch (SecurityException se) {
          }

        }
      }
    }
  }

  /**
   * Drops a device removed from the buzz dialog and tells the remaining clients about it.
   */
  @Override
  public void onClientKicked(TransferItem device) {
    if (connectedClients != null && connectedClients.size() > 0) {
      connectedClients.remove(device);
      broadcastClientUpdate();
    }

  }

  /**
   * TcpServer callback: text from a client, so the host role is passed on.
   */
  @Override
  public void onClientMessage(String serverMessage) {

    Logger.logError("TAG", "=============Server Received Message=============\n" + serverMessage + "\n===================================");
    handleProtocolMessage(true, serverMessage);
  }

  /**
   * Builds the tabbed picker and the connection bar. The pager keeps up to four offscreen pages
   * alive. The touch listener returns false, so touches still reach the pager content.
   */
  @SuppressLint("WrongConstant")
  @Override
  public void initLayout() {
    setContentView(R.layout.activity_main);

    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    viewPager = (ViewPager) findViewById(R.id.viewpager);
    viewPager.setOffscreenPageLimit(4);
    viewPager.setAdapter(pagerAdapter);
    tabLayout = findViewById(R.id.tabLayout);
    viewPagerContainer = findViewById(R.id.linear_viewPager);
    tabLayout.setupWithViewPager(viewPager);
    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    receiveButton = (FloatingActionButton) findViewById(R.id.fab_receive);
    sendButton = (FloatingActionButton) findViewById(R.id.fab_send);
    fabMenu = (FloatingActionMenu) findViewById(R.id.menu_red);
    fabMenu.setVisibility(View.VISIBLE);

    // The drawer's header is there only when the drawer screen was opened in this process.
    if (MainDrawerActivity.userNameView != null)
      MainDrawerActivity.userNameView.setText(Build.MODEL + "-" + Build.VERSION.RELEASE);
    connectedLayout = (LinearLayout) findViewById(R.id.connected_layout);
    clientNameText = (TextView) findViewById(R.id.txt_client_name);
    firstNameText = (TextView) findViewById(R.id.txt_client_first_name);
    clientListLayout = findViewById(R.id.client_list);
    clientContainer = findViewById(R.id.linear_client_container);
    emptyListLayout = findViewById(R.id.client_list_empty);
    closeConnectionButton = findViewById(R.id.image_close_connection);
    avatarImage = findViewById(R.id.img_profile);
    deviceNameText = findViewById(R.id.txt_device_name);
    // The stored avatar index selects one of the bundled avatar images.
    avatarImage.setImageResource(AppUtils.avatarIds[NetworkUtils.getAvatarIndex(this)]);
    deviceNameText.setText(NetworkUtils.getDeviceName(this));
    viewPagerContainer.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        Toast.makeText(MainActivity.this, "Clcik", Toast.LENGTH_SHORT).show();
        fabMenu.setClosedOnTouchOutside(true);
        return false;
      }
    });

  }

  /**
   * The toolbar's navigation icon behaves like the back button.
   */
  @Override
  public void setupToolbar() {
    super.setupToolbar();
    toolbar = (Toolbar) findViewById(R.id.toolBar);
    toolbar.setTitle("Sender");
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MainActivity.this.onBackPressed();
      }
    });
  }

  /**
   * Handles four flows. A profile edit stops hosting and refreshes the avatar and name. A return
   * from location settings resumes the pending send or receive. A QR result joins the scanned
   * network. A return from the connectivity panel or the write-settings screen retries the step
   * that needed it.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    if (requestCode == AppUtils.PERMISSION_REQUEST_CODE) {
      // After the profile screen reports a change, any running host is stopped, and the hotspot is
      // turned off if on. An empty stored name is replaced with the device model, without updating
      // the text in that case.
      if (resultCode == AppUtils.SETTINGS_REQUEST_CODE) {
        if (serverThread != null) {
          serverThread.shutdown();
          serverThread.running = false;
          serverThread.interrupt();
          serverThread = null;

          if (wifiHelper.isHotspotEnabled()) {
            wifiHelper.setHotspotEnabled(false);

          }
        }
        avatarImage.setImageResource(AppUtils.avatarIds[NetworkUtils.getAvatarIndex(this)]);
        if (NetworkUtils.getDeviceName(this).isEmpty())
          NetworkUtils.setDeviceName(this, Build.MODEL.trim());
        else
          deviceNameText.setText(NetworkUtils.getDeviceName(this));

      }
    } else if (requestCode == AppUtils.FILE_REQUEST_CODE) {
      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      // If GPS is still off after the settings screen, the flow stops here; the user must tap send
      // or receive again.
      if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        return;

      }

      if (isSendMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !Settings.System.canWrite(getApplicationContext())) {
          requestWriteSettings();
        } else {
          try {
            startHotspot();
          } catch (SecurityException se) {
          }

        }
        if (clientThread != null) {
          clientThread.disconnect();
          clientThread.interrupt();
          clientThread = null;
        }
      } else {
        startQrScan();
        if (serverThread != null) {
          serverThread.shutdown();
          serverThread.running = false;
          serverThread.interrupt();
          serverThread = null;
        }
      }
    } else if (requestCode == 700) {
      if (resultCode == Activity.RESULT_OK) {
        if (intent == null || intent.getExtras() == null)
          return;
        // The scanner returns a LabelPair whose key is the SSID to join and whose value is passed
        // to connectToSsid with it.
        LabelPair labelPair = (LabelPair) intent.getSerializableExtra("extra_connection_details");


        connectedSsid = labelPair.getKey();
        wifiHelper.enableWifi();
        wifiHelper.connectToSsid(labelPair.getKey(), labelPair.getValue());

        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        mIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // Any earlier receiver is unregistered first, so repeated scans do not leave several
        // receivers registered.
        if (wifiApReceiver != null) {
          try {
            unregisterReceiver(wifiApReceiver);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        wifiApReceiver = new WifiAPReceiver();

        registerReceiver(wifiApReceiver, mIntentFilter);

      }
    } else if (requestCode == 850) {
      // The scanner opens only if the user actually switched Wi-Fi on in the panel.
      if (wifiHelper.isWifiEnabled()) {
        Intent i = new Intent(this, QrCodeScannerActivity.class);
        startActivityForResult(i, 700);
      }
    } else if (requestCode == 695) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Settings.System.canWrite(getApplicationContext())) {
        try {
          startHotspot();
        } catch (SecurityException se) {
        }
      }
    }

  }

  /**
   * After the default back handling, leaving from one of the four media tabs opens the video list
   * in a new task and finishes this screen.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if (currentFragment instanceof AppFragment
      || currentFragment instanceof MusicFragment
      || currentFragment instanceof ImageFragment
      || currentFragment instanceof VideoFragment) {
      Intent intent = new Intent(MainActivity.this, VideoListActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Kept for refreshConnectedUi, which reads the connected-item icon from it; the badge starts
    // at the current peer count.
    optionsMenu = menu;
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_sender_main, menu);

    MenuItem item = menu.findItem(R.id.action_connected);
    if (item != null) {
      LayerDrawable icon = (LayerDrawable) item.getIcon();
      if (icon != null) MainActivity.setBadgeCount(this, icon, String.valueOf(MainActivity.connectedClients.size()));
    }
    return true;
  }

  /**
   * Releases the service binding and both receivers, stops hosting and reconnects Wi-Fi to the
   * first scan result, disconnects any client and turns the hotspot off before the superclass
   * finishes destruction.
   */
  @Override
  public void onDestroy() {
    if (isServiceBound) {
      try {
        if (serviceConnection != null) {
          unbindService(serviceConnection);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // transferReceiver is registered in initData, so this assumes initData ran for this instance;
    // otherwise unregisterReceiver throws.
    unregisterReceiver(transferReceiver);
    unregisterWifiReceiver();
    if (serverThread != null) {
      serverThread.shutdown();
      serverThread.running = false;
      serverThread.interrupt();
      serverThread = null;
      wifiHelper.connectToFirstScanResult();
    }
    if (clientThread != null) {
      clientThread.disconnect();

      clientThread = null;
    }
    wifiHelper.setHotspotEnabled(false);
    super.onDestroy();

  }

  /**
   * On the media tabs and the file picker, back is first offered to the fragment: false consumes
   * the key, and true falls through to onBackPressed. Other fragments get the default behaviour,
   * and keys other than back are reported as handled.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        if (currentFragment instanceof AppFragment
          || currentFragment instanceof MusicFragment
          || currentFragment instanceof ImageFragment
          || currentFragment instanceof VideoFragment) {
          boolean b = BaseFragment.handleBackPress(keyCode, event);
          if (!b)
            return true;
          else {
            onBackPressed();
            return false;
          }
        } else if (currentFragment instanceof ExFilePickerFragment) {
          boolean b = ((ExFilePickerFragment) currentFragment).handleBackKey(keyCode, event);
          if (!b)
            return true;
          else {
            onBackPressed();
            return false;
          }
        }
        return super.onKeyUp(keyCode, event);
      case KeyEvent.KEYCODE_HOME:
        break;
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.action_received_data) {
      Intent intent = new Intent(this, ReceivedDataActivity.class);
      startActivity(intent);
      return true;
    }

    return false;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  /**
   * Request 100 is the camera request from startQrScan; one granted result is enough to continue
   * into the scanner.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    boolean granted = false;
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 100) {
      for (int result : grantResults) {
        if (result == PackageManager.PERMISSION_GRANTED) {
          granted = true;
          break;
        }

      }
      if (granted) {
        wifiHelper.setHotspotEnabled(false);

        wifiHelper.enableWifi();
        Intent i = new Intent(this, QrCodeScannerActivity.class);
        startActivityForResult(i, 700);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Logger.logDebug(logTag, "%%%%%%% On Resume Called");
    ((MyApplication) getApplicationContext()).setCurrentActivity(this);
    // Returning here means FileTransferActivity is no longer in front, so the next transfer opens
    // it again.
    isFileActivityOpen = false;
  }

  /**
   * Prepares the Wi-Fi helper, the service connection and the transfer receiver, binds
   * TransferService and creates a fresh peer list. The list is static, so this replaces any list
   * left by an earlier instance.
   */
  @SuppressLint("WrongConstant")
  @Override
  public void initData() {
    super.initData();
    apStateReceiver = new WifiAPReceiver();
    wifiHelper = new HotspotManager(this);

    isServiceBound = false;
    serviceConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        transferBinder = (TransferService.SenderBinder) service;
        isServiceBound = true;

      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        isServiceBound = false;
      }
    };
    registerTransferReceiver();
    bindService(new Intent(this, TransferService.class), serviceConnection, Activity.BIND_AUTO_CREATE);

    MainActivity.connectedClients = new ArrayList<TransferItem>();
  }

  /**
   * The filter lists the actions it accepts; TransferReceiver's switch maps only the actions that
   * reach it through this filter.
   */
  public void registerTransferReceiver() {

    transferReceiver = new TransferReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("WIFI_AP_ENABLED");

    filter.addAction("CONNECT_SPECIFIC_NETWORK_TRUE");
    filter.addAction("CONNECT_SPECIFIC_NETWORK_FALSE");
    filter.addAction("STOP_SEND");
    registerReceiver(transferReceiver, filter);

  }

  /**
   * A single click listener serves the four buttons by view id; currentFragment follows tab
   * selection for the back-key logic.
   */
  @Override
  public void initListeners() {
    super.initListeners();
    receiveButton.setOnClickListener(new ButtonClickListener());
    sendButton.setOnClickListener(new ButtonClickListener());
    closeConnectionButton.setOnClickListener(new ButtonClickListener());
    findViewById(R.id.profile_header).setOnClickListener(new ButtonClickListener());
    currentFragment = (BaseFragment) pagerAdapter.getItem(0);
    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        MainActivity.viewPager.setCurrentItem(tab.getPosition());

        currentFragment = (BaseFragment) pagerAdapter.getItem(tab.getPosition());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

      }
    });

  }

  @Override
  public void setupObservers() {
    super.setupObservers();
  }

  /**
   * Send, receive, profile and close-connection actions. Send and receive first require location
   * services on Android 6+, and each switches this device out of the opposite role before starting
   * its own.
   */
  public class ButtonClickListener implements View.OnClickListener {
    ButtonClickListener() {

    }

    @Override
    public void onClick(View view) {
      switch (view.getId()) {
        case R.id.fab_receive:
          isSendMode = false;
          fabMenu.close(true);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
              showLocationDialog();
              return;
            }
          }
          // Switching to receive while hosting first tells each client to leave, removes it, stops
          // the server and turns off the hotspot.
          if (serverThread != null) {
            // iterate over a copy because clients are removed inside the loop
            for (TransferItem item : new ArrayList<>(connectedClients)) {
              if (serverThread != null) {
                serverThread.sendToClient(item.getName(), "CLOSED_CONNECTION/");
                serverThread.removeClient(item.getName());
                MainActivity.connectedClients.remove(item);
                broadcastClientUpdate();
              }

            }

            serverThread.running = false;
            serverThread.interrupt();
            serverThread.shutdown();
            serverThread = null;

            wifiHelper.setHotspotEnabled(false);
          }

          startQrScan();
          break;
        case R.id.fab_send:
          isSendMode = true;
          fabMenu.close(true);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
              showLocationDialog();
              return;
            }
          }
          // A device cannot be a client while it starts hosting, so any client connection is
          // dropped first.
          if (clientThread != null) {
            clientThread.disconnect();
            clientThread.interrupt();
            clientThread = null;
          }
          fabMenu.close(true);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !Settings.System.canWrite(getApplicationContext())) {
            requestWriteSettings();
          } else {
            try {
              startHotspot();
            } catch (SecurityException se) {
            }

          }

          break;
        case R.id.profile_header:
          // The profile result returns with AppUtils.PERMISSION_REQUEST_CODE and is handled in
          // onActivityResult.
          startActivityForResult(new Intent(MainActivity.this, ProfileActivity.class), AppUtils.PERMISSION_REQUEST_CODE);
          break;
        case R.id.image_close_connection:
          // As host, closing notifies and removes each client before shutting everything down. As
          // client, the leave message is written off the main thread, and the socket is closed in
          // onPostExecute, back on the main thread.
          if (serverThread != null) {

            if (MainActivity.connectedClients != null && MainActivity.connectedClients.size() > 0) {
              Logger.logError("TAG", "================Server Close============");
              // iterate over a copy because clients are removed inside the loop
              for (TransferItem item : new ArrayList<>(connectedClients)) {
                if (serverThread != null) {
                  serverThread.sendToClient(item.getName(), "CLOSED_CONNECTION/");
                  serverThread.removeClient(item.getName());
                  MainActivity.connectedClients.remove(item);
                  broadcastClientUpdate();
                }

              }

              serverThread.running = false;

              serverThread.interrupt();
              serverThread.shutdown();
              serverThread = null;
              wifiHelper.setHotspotEnabled(false);

              try {
                if (isServiceBound) {
                  unbindService(serviceConnection);
                  isServiceBound = false;
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              if (wifiHelper.isHotspotEnabled()) {
                wifiHelper.setHotspotEnabled(false);
              }
              closeAllConnections();

            }
          } else if (clientThread != null) {
            if (MainActivity.connectedClients != null && MainActivity.connectedClients.size() > 0) {
              ShareGroup group = new ShareGroup();
              group.setItem(clientThread.createDeviceInfo());
              group.setItems(connectedClients);
              Gson gson = new Gson();
              AsyncTask<Void, Void, Boolean> disconnectAsyncTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voidArgs) {
                  Logger.logDebug(logTag, "Stop Client Method Called");
                  // CLOSED_CONNECTION_1 tells the host to drop this device and rebroadcast the
                  // roster; the AsyncTask keeps the blocking write off the UI thread.
                  return clientThread.writeMessage("CLOSED_CONNECTION_1/" + gson.toJson(group));
                }


                @Override
                protected void onPostExecute(Boolean success) {
                  super.onPostExecute(success);
                  clientThread.disconnect();
                  clientThread.interrupt();
                  clientThread = null;
                  Logger.logDebug(logTag, "Disconnected Method Called");
                  closeAllConnections();
                }
              };
              disconnectAsyncTask.execute();

            }
          }

          break;
        default:
          startQrScan();
          break;

      }
    }

  }

  /**
   * The host pushes the roster plus its own info to all clients; both roles then redraw the
   * connection bar on the UI thread.
   */
  private void broadcastClientUpdate() {
    Gson gson = new Gson();
    if (serverThread != null) {

      ArrayList<TransferItem> sendList = new ArrayList<>();
      sendList.addAll(connectedClients);
      sendList.add(serverThread.createDeviceInfo());
      String sendText = gson.toJson(sendList);
      serverThread.broadcast("UPDATECONNECTION/" + sendText);
    }
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MainActivity.this.refreshConnectedUi();
      }
    });

  }

  private void setSendFiles(ArrayList<AppEntry> sendFiles) {
    // sendOffset is static, so this reset affects the value read by any instance.
    this.sendOffset = 0;
    this.filesToSend = sendFiles;
  }

  /**
   * Opens the system write-settings page for this package; the result comes back as request 695.
   */
  private void requestWriteSettings() {
    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    intent.setData(Uri.parse("package:" + getPackageName()));
    startActivityForResult(intent, 695);
  }

  /**
   * Makes sure a stored hotspot name exists ("SIA_" plus 3 random characters). The network
   * actually started is named "SIA" plus text derived from the device name with its whitespace
   * removed. Below Android 8 a configuration with a random 12-character value is built and
   * started; from Android 8 the helper's local hotspot is used. Completion arrives through the
   * WIFI_AP_ENABLED broadcast.
   */
  private void startHotspot() {
    Logger.logNotice("Hotspot is ON......");
    if (NetworkUtils.getHotspotName(this) != null) {
      NetworkUtils.getHotspotName(this);
    } else {
      NetworkUtils.setHotspotName(this, "SIA_" + RandomUtils.randomString(3));
    }
    String apName = "SIA" + RandomUtils.randomFromText(NetworkUtils.getDeviceName(this).replaceAll("\\s+", ""));
    Logger.logDebug("TAG", "Created Wifi Ap Name===>" + apName);

    showHotspotDialog();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      hotspotConfig = wifiHelper.createHotspotConfig(apName, RandomUtils.randomString(12), 2);
      wifiHelper.startHotspot(hotspotConfig);
    } else {

      wifiHelper.startLocalHotspot();
    }
    Logger.logError("TAG", "Model Name==>" + Build.MODEL);
    isSendMode = true;

  }

  // Asks the user to turn on location services.
  public void showLocationDialog() {
    // Cancel only closes the dialog. Enable opens the location settings with FILE_REQUEST_CODE, so
    // onActivityResult can resume the send or receive that needed location.
    final Dialog dialog = new Dialog(this);
    dialog.setCanceledOnTouchOutside(true);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialog_location_enable);
    ((TextView) dialog.findViewById(R.id.txt_location_cancel)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    ((TextView) dialog.findViewById(R.id.txt_location_enable)).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
        startActivityForResult(
          new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
          AppUtils.FILE_REQUEST_CODE);
      }
    });
    dialog.show();
  }


}
