/*
 * Sends one file, or one part of a folder transfer, to a FileReceiver. A constructor checks that
 * the file exists and captures its length. run then connects, reads the receiver's name, writes
 * the header, waits for the one-byte confirmation and streams the file to its end, then closes the
 * socket so the receiver sees end of stream. The header matches FileReceiver.readHeader: an int
 * part index, a long length, then JSON for protocol versions above 2 or "md5:name" text otherwise.
 * A SendSpeedMonitor thread updates speed while content is written, and cancel closes the socket
 * from another thread to break off run.
 */
package sia.filetransfer.sharefile.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import sia.filetransfer.sharefile.model.FileEntry;
import sia.filetransfer.sharefile.utils.AppUtils;
import sia.filetransfer.sharefile.utils.FormatUtils;
import sia.filetransfer.sharefile.utils.Logger;

/*
* Sending Class controls sending
* When a connection initiated with server
* this class set up a sending connection to socket
* first header information send then file content
* */

public class FileSender extends TransferState implements Runnable {

    private Socket socket;
    private File file;
    private DataInputStream input;
    private DataOutputStream output;
    private DataInputStream fileInput;
    private String folderPath;
    private int fileIndex;
    private int partIndex;
    /**
     * "first", "last" or "firstLast" mark the part's place in a folder transfer; any other value,
     * or null, sets no part flag.
     */
    private String partPosition;
    /**
     * Parsed as an int in run; a non-numeric value throws NumberFormatException there.
     */
    private String protocolVersion;


    /**
     * Takes fileName explicitly; a missing file throws NoSuchFieldException, so no thread is
     * created.
     */
    public FileSender(String host, int port,  File file, int fileIndex, int partIndex, String fileName, String fileMd5, String parentPath, long folderSize, String protocolVersion) throws NoSuchFieldException {
        this.host = host;
        this.port = port;
        this.file = file;
        this.fileIndex = fileIndex;
        this.partIndex = partIndex;
        this.fileName = fileName;
        this.fileMd5 = fileMd5;
        this.folderPath = parentPath;
        this.folderSize = folderSize;
        if (!file.exists()) {
            throw new NoSuchFieldException("File does not Exit");
        } else {
            this.protocolVersion = protocolVersion;
            this.initState();
        }
    }


    /**
     * Takes a partPosition and no fileName, so initState names the transfer after the file itself.
     */
    public FileSender(String host, int port, File file, int fileIndex, int partIndex, String fileMd5, String parentPath, long folderSize, String partPosition, String protocolVersion) throws NoSuchFieldException {
        this.host = host;
        this.port = port;
        this.file = file;
        this.fileIndex = fileIndex;
        this.fileMd5 = fileMd5;
        this.folderPath = parentPath;
        this.folderSize = folderSize;
        this.partIndex = partIndex;
        this.partPosition = partPosition;
        if (!file.exists()) {
            throw new NoSuchFieldException("File does not Exit");
        } else {
            this.protocolVersion = protocolVersion;
            this.initState();
        }
    }

    /**
     * totalLength is fixed here from the file's length at construction, and it is what the header
     * announces.
     */
    private void initState() {
        this.speed = 0L;
        this.transferred = 0L;
        this.totalLength = this.file.length();
        if (this.fileName == null) {
            this.fileName = this.file.getName();
        }

        this.finished = false;
        this.thread = new Thread(this);
        this.buffer = new byte[1024];
        this.readCount = 0;
    }

    /**
     * Also opens the file stream, so a file removed after construction fails here with an
     * IOException that run's catch handles.
     */
    private void connect() throws IOException {
        this.socket = new Socket();
        // For the default hotspot address, connect to the DHCP server address instead
        if ("192.168.43.1".equals(this.host)) {
            try {
            WifiManager wm = (WifiManager) AppUtils.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo d = wm.getDhcpInfo();
            byte[] addressBytes = FormatUtils.intToBytes(d.serverAddress);
            // If this lookup throws, the exception is printed and the original host is used.
            this.host = InetAddress.getByAddress(addressBytes).getHostAddress();
            }catch (Exception e) {
               e.printStackTrace();
            }
        }
        this.socket.connect(new InetSocketAddress(this.host, this.port));
        this.input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
        this.output = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
        this.fileInput = new DataInputStream(new BufferedInputStream(new FileInputStream(this.file)));
    }

    /**
     * Closing the socket makes a blocked read or write in run throw, which sends it to the
     * IOException branch that marks the transfer finished.
     */
    public void cancel() {
        try {
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run() {
        try {
            this.connect();
            synchronized(this) {
                // A single read takes the receiver's name, at most the 1024-byte buffer, and
                // stores it in name.
                this.readCount = this.input.read(this.buffer);
                if (this.readCount < 0) {
                    throw new EOFException("Receiver closed the connection");
                }
                this.name = new String(this.buffer, 0, this.readCount, "GBK");
                // Only partIndex goes on the wire; the combined index below is for the log alone.
                this.output.writeInt(this.partIndex);
                this.output.flush();
                String taskIndex = this.partIndex + "-" + this.fileIndex;
                Logger.d("TAG", "Successfully Write Index" + taskIndex);

                this.output.writeLong(this.totalLength);
                this.output.flush();
                int protocolNumber = Integer.parseInt(this.protocolVersion);
                String headerText;
                // Version "3" and above get the JSON header; version "2", for example, gets
                // md5:name.
                if (protocolNumber > 2) {
                    FileEntry entry = new FileEntry();
                    entry.setName(this.fileName);
                    entry.setPath(this.fileMd5);
                    // Folder mode, folder size and part flags are sent only with a non-empty folder
                    // path. "firstLast" sets both hidden and readable.
                    if (this.folderPath != null && !this.folderPath.isEmpty()) {
                        entry.setSelected(true);
                        entry.setSize(this.folderSize);
                        if (this.partPosition != null) {
                            if (this.partPosition.equals("first")) {
                                entry.setHidden(true);

                            } else if (this.partPosition.equals("last")) {
                                entry.setReadable(true);

                            } else if (this.partPosition.equals("firstLast")) {
                                Logger.log("TAG", "First And Last Condition2");
                                entry.setHidden(true);
                                entry.setReadable(true);
                            }
                        }
                    }
                    // Set even when folderPath is null or empty; the receiver then falls back to
                    // MIME-type folders.
                    entry.setType(this.folderPath);
                    Logger.d("TAG", "File Folder Path==>" + this.folderPath);
                    Gson gson = new Gson();
                    headerText = gson.toJson(entry);
                    this.output.write(headerText.getBytes("GBK"));
                    this.output.flush();
                } else {
                    Logger.log("TAG", "Old Phone Information Send");
                    headerText = this.fileMd5 + ":" + this.fileName;
                    this.output.write(headerText.getBytes("GBK"));
                    this.output.flush();
                }

                Logger.d("TAG", "Successfully Write File Name");
            }


            // Blocks until the receiver's confirmation byte arrives; the byte's value is not
            // checked.
            this.input.read();
            (new FileSender.SendSpeedMonitor()).start();

            this.readCount = 0;
            // Content is read from the start of this file. folderSize only travels in the
            // header.
            while ((this.readCount = this.fileInput.read(this.buffer)) != -1) {
                this.output.write(this.buffer, 0, this.readCount);
                this.transferred += this.readCount;
                Logger.d("TAG", "Successfully Writing File");
            }

            // Closing the socket after the flush is the end-of-content signal that the receiver's
            // read loop waits for.
            this.output.flush();
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
                if (this.fileInput != null) {
                    this.fileInput.close();
                }
                this.finished = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
            this.finished = true;
            // speed is reset here so that isCompleted can turn true even before the monitor has
            // exited.
            this.speed = 0L;
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            if (this.fileInput != null) {
                try {
                    this.fileInput.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            this.finished = true;
        } catch (Throwable e) {
            try {
                if (this.socket != null) {
                    this.socket.close();
                }
                if (this.fileInput != null) {
                    this.fileInput.close();
                }
                this.finished = true;
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            // Non-I/O errors, such as a non-numeric protocolVersion, are rethrown on the worker
            // thread after cleanup.
            throw e;
        }
    }

    /**
     * Samples like the receiver's monitor: every 500 ms it derives bytes per second from the
     * change in transferred, and it stops once transferred reaches totalLength or finished is set.
     */
    private  class SendSpeedMonitor extends Thread {
        public SendSpeedMonitor() {
        }

        public void run() {
            super.run();
            long last_bytes = FileSender.this.transferred;
            long last_system_time = System.currentTimeMillis();

            while(FileSender.this.transferred < FileSender.this.totalLength && !FileSender.this.finished) {
                long cur_system_time = System.currentTimeMillis();
                long cur_transferred = FileSender.this.transferred;
                long time_delta = cur_system_time - last_system_time;
                if (time_delta != 0L) {
                    FileSender.this.speed = (long) (1000.0D * (double)(FileSender.this.transferred - last_bytes) / (double)time_delta);
                } else {
                    FileSender.this.speed = 0L;
                }

                last_system_time = cur_system_time;

                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    ;
                }

                last_bytes = cur_transferred;
            }

            FileSender.this.speed = 0L;
        }
    }
}
