/*
 * A client thread that connects on port 44555, the port TcpServer listens on, to the address given
 * as DHCP server for the current Wi-Fi network, and exchanges newline-delimited text with it. run
 * opens the socket, creates the writer and reader, and queues a CONNECTED/ greeting with this
 * device's details as JSON. It then passes each received line to the ClientListener on this thread
 * until the stream ends, disconnect is called or an error occurs; end of stream and errors are
 * reported as the line CLOSED_CONNECTION/. Outgoing messages go through a single-thread queue, and
 * writer, reader and socket are shared by that queue, run and disconnect.
 */
package sia.filetransfer.sharefile.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sia.filetransfer.sharefile.MainActivity;
import sia.filetransfer.sharefile.model.TransferItem;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.NetworkUtils;
import sia.filetransfer.sharefile.wifi.HotspotManager;

public class TcpClient extends Thread {

    private Socket socket;
    private BufferedReader reader = null;
    private ClientListener listener = null;
    /**
     * run sets this to true, and disconnect or end of stream sets it to false; the read loop
     * checks it before each read and again before delivering a line.
     */
    private boolean running = false;
    private PrintWriter writer = null;
    /**
     * This holds the line being handled only so it can be logged, and it is cleared after each
     * loop pass.
     */
    private String currentMessage;
    private Context context;
    // One writer thread at a time, so messages leave in the order they were sent.
    private final ThreadPoolExecutor sendQueue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    /**
     * Nothing connects until start() runs this thread.
     */
    public TcpClient(ClientListener listener,Context context) {
        this.listener = listener;
        this.context=context;
    }
    @Override
    public void run() {
        running = true;

        try {
            String ip;
            InetAddress.getByName("192.168.43.1");


            try {
                // DhcpInfo packs the DHCP server's IPv4 address into an int; toIpBytes and
                // getHostAddress turn it into dotted text for the Socket.
                WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                int ipAddress = dhcpInfo.serverAddress;
                byte[] ipToByte = toIpBytes(ipAddress);
                ip = InetAddress.getByAddress(ipToByte).getHostAddress();
                Logger.d("TCP SI Client","SI: Connecting...");
                // This blocks until the connection succeeds or fails. A failure other than
                // UnknownHostException escapes this block to the outer catch, which reports
                // CLOSED_CONNECTION/.
                socket = new Socket(ip, 44555);
            }catch (UnknownHostException e){
                e.printStackTrace();
            }


            try {
                // Until this line writer is null, and any queued sendMessage task that runs before
                // then drops its message; autoflush is on for println.
                writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                Logger.d("TCP SI Client","SI: Sent.");
                Logger.d("TCP SI Client","SI: Done.");
                reader=new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The greeting goes through the same queue as every other sendMessage call, so it
                // is written on the queue thread and not here.
                sendConnectedInfo();

                while (running && !socket.isClosed() && !isInterrupted()) {

                    // readLine blocks until it has a full line, reaches end of stream (null) or
                    // the input is shut down; after disconnect's shutdownInput it returns null.
                    String message=reader.readLine();
                    currentMessage=message;
                    // If disconnect ran while the read was blocked, running is already false, so
                    // the resulting null is not turned into a CLOSED_CONNECTION/ message.
                    if(running) {

                        if (message == null) {

                            Logger.d("TAG","Null Message Send by Server");
                            running = false;
                            // A null line means the server closed its side, and listeners get the
                            // same marker the server broadcasts when it shuts down.
                            listener.onMessage("CLOSED_CONNECTION/");

                        }

                        else if (message != null) {
                            if (listener != null) {
                                listener.onMessage(message);
                                Logger.d("RESPONSE FROM SERVER", "S: Received Message: '" + currentMessage + "'");
                            }
                        }
                    }
                    currentMessage=null;
                }

                if(!socket.isClosed()) {
                    socket.close();
                }
            }catch (Exception e){

                // Stream or read errors also end the loop and are reported to the listener as
                // CLOSED_CONNECTION/.
                Logger.d("TCP SI Error","SI: Error"+e);
                e.printStackTrace();
                listener.onMessage("CLOSED_CONNECTION/");
                running=false;
                if(!socket.isClosed()) {
                    socket.close();
                }
            }
            finally {

                if(!socket.isClosed()) {
                    socket.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onMessage("CLOSED_CONNECTION/");
            Logger.d("TCP SI Error","SI: Error"+e);
        }
    }


    // Converts a little-endian int IPv4 address (as returned by DhcpInfo) into bytes
    private byte[] toIpBytes(int ipAddress) {
        // DhcpInfo stores the first octet in the lowest byte, so bytes are taken from the low end
        // up. Example: 0x0A01A8C0 gives C0, A8, 01, 0A, which is 192.168.1.10.
        byte[] ret = new byte[4];
        ret[0] = (byte) (ipAddress & 0xFF);
        ret[1] = (byte) ((ipAddress >> 8) & 0xFF);
        ret[2] = (byte) ((ipAddress >> 16) & 0xFF);
        ret[3] = (byte) ((ipAddress >> 24) & 0xFF);
        return ret;
    }


    /**
     * Sets the running property to false which ends the while loop in the run() method
     */
    public void disconnect() {
        // Clearing running first lets run skip delivering whatever readLine returns once the input
        // is shut down.
        running = false;

        try {
            if (socket != null) {
                // Ends a readLine blocked in run, which holds the reader's lock that close needs.
                socket.shutdownInput();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Closing the streams after shutdownInput avoids waiting on a reader that a blocked
            // readLine still holds.
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (writer != null) {
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(socket!=null){
            if(!socket.isClosed()) {
                try {
                    socket.close();
                }catch (IOException ej){
                    ej.printStackTrace();
                }

            }
        }
    }

    /**
     * Sends a message to the server if writer is not null. Do this only after the connection is established
     * @param message - the message string you want to send to the server
     */
    public void sendMessage(String message){
        Log.v("TAG","Tcp IP Send Message Thread Start");
        // Returns at once, and the write happens later on the queue thread, which exits after 1
        // second idle and is created again on demand. The message is dropped without notice if the
        // writer does not exist yet or the stream has reported an error.
        sendQueue.execute(new Runnable() {
            @Override
            public void run() {
                if(writer != null && !writer.checkError()) {
                    System.out.println("===============Client Message Write===========:\n" + message + "\n============================");
                    writer.println(message);
                    writer.flush();
                }
            }
        });
        Log.v("TAG","Tcp IP Send Message Thread Close");
    }

    /**
     * The wire format is the prefix CONNECTED/ followed by the Gson JSON of a TransferItem whose
     * path is Build.MODEL, type is the device type, name is this device's WLAN IP and label is the
     * string "5".
     */
    public void sendConnectedInfo(){



        Gson gson=new Gson();
        TransferItem transferItem= new TransferItem();
        transferItem.setPath(Build.MODEL);
        transferItem.setType(NetworkUtils.getDeviceType(context));
        transferItem.setName(HotspotManager.getWlanIpAddress());
        transferItem.setLabel(String.valueOf(5));



        String message = "CONNECTED/"+gson.toJson(transferItem);
        sendMessage(message);
    }

    /**
     * Writes on the caller's thread and skips the queue, so its line can come between queued
     * messages, and it must not be called on the Android main thread. It returns true whether or
     * not anything was written.
     */
    public boolean writeMessage(final String message){

            if(writer != null && !writer.checkError()) {
                System.out.println("===============Client Message Write===========:\n" + message + "\n============================");
                writer.println(message);
                writer.flush();
            }

        return true;
    }

    /**
     * Has the same fields as the CONNECTED/ greeting, returned without being sent.
     */
    public TransferItem createDeviceInfo(){
        TransferItem transferItem= new TransferItem();
        transferItem.setPath(Build.MODEL);
        transferItem.setType(NetworkUtils.getDeviceType(context));
        transferItem.setName(HotspotManager.getWlanIpAddress());
        transferItem.setLabel(String.valueOf(5));

        return transferItem;
    }


    /**
     * Same as createDeviceInfo, plus count, which is read from MainActivity.fileIndex at the time
     * of the call.
     */
    public TransferItem createDetailedDeviceInfo(){
        TransferItem transferItem= new TransferItem();
        transferItem.setPath(Build.MODEL);
        transferItem.setType(NetworkUtils.getDeviceType(context));
        transferItem.setName(HotspotManager.getWlanIpAddress());
        transferItem.setCount(MainActivity.fileIndex);
        transferItem.setLabel(String.valueOf(5));

        return transferItem;
    }



    /**
     * Declare the interface. The method onMessage(String message) will have to be included in the class that implements this interface
     */
    public interface ClientListener {
        /**
         * Called on this client's own thread, so any UI work has to be posted to the main thread.
         */
        void onMessage(String message);
    }
}
