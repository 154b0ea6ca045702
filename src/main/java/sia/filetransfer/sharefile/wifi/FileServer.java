/*
 * Listens on a port and turns each accepted connection into a FileReceiver, handing it to a
 * ReceiveListener that starts it by default. newServer keeps a single live instance and closes the
 * previous server first. run opens the server socket lazily, retrying every second while binding
 * fails, and loops until closeServer sets closed and closes the socket, which breaks accept. The
 * header handshake happens inside the FileReceiver constructor, so it runs on this accept thread
 * before the next connection is taken.
 */
package sia.filetransfer.sharefile.wifi;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import sia.filetransfer.sharefile.utils.Logger;

public class FileServer extends TransferBase implements Runnable {

    private FileServer.ReceiveListener listener;
    private ServerSocket serverSocket;
    private String saveDir;
    private static String LOG_TAG = "c";
    private static FileServer instance;
    /**
     * Written by closeServer from another thread and read by run's loops; volatile so that the
     * loops see the change.
     */
    private volatile boolean closed;

    /**
     * At most one instance is kept: the previous server socket is closed first. The returned
     * server's thread is not started; call start.
     */
    public static synchronized FileServer newServer(int port, String saveDir, String name) {
        if (instance != null) {
            instance.closeServer();
            instance = null;
        }
        Logger.d(LOG_TAG, "New Server Thread Create");
        instance = new FileServer(port, saveDir, name);
        return instance;
    }

    private FileServer(int port, String saveDir, String name) {
        this.name = name;
        this.host = null;
        this.port = port;
        this.saveDir = saveDir;
        this.thread = new Thread(this);
        this.name = name;
        this.initDefaults();
    }

    private void initDefaults() {
        if (this.name == null || this.name.equals("")) {
            // A null or empty name falls back to the device model and OS release, which each
            // receiver sends back to its sender.
            this.name = Build.MODEL + "-" + Build.VERSION.RELEASE;
        }

        // The default listener starts each receiver at once. A replacement set through setListener
        // must call start itself, or the sender waits forever for the confirmation byte.
        this.listener = new FileServer.ReceiveListener() {
            public void onReceive(FileReceiver receiver) {
                receiver.start();
            }
        };
    }

    private ServerSocket openServerSocket() {
        // With host null, as the constructor sets it, this branch is skipped and the port is bound
        // on all local addresses.
        if (this.host != null && this.host.matches("\\d{1,3}((.\\d{1,3}){3})")) {
            try {
                return new ServerSocket(this.port, 0, InetAddress.getByName(this.host));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            return new ServerSocket(this.port);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setListener(FileServer.ReceiveListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true only when it closed an open socket; closed is set either way, so a run that has
     * not yet opened a socket stops as well.
     */
    public boolean closeServer() {
        this.closed = true;
        try {
            if (this.serverSocket != null && !this.serverSocket.isClosed()) {
                this.serverSocket.close();
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void run() {
        try {
            while (!this.closed) {
                try {
                    while (!this.closed) {
                        if (this.serverSocket != null && !this.serverSocket.isClosed() && !this.serverSocket.isClosed()) {
                            // accept blocks; closeServer's close makes it throw, the catch below
                            // swallows that, and the outer loop then sees closed.
                            Socket socket = this.serverSocket.accept();
                            socket.setReuseAddress(true);
                            // getName is this server's own name, which the receiver writes to the
                            // sender first. A failed header handshake throws here and is caught
                            // below without ending the loop.
                            this.listener.onReceive(new FileReceiver(socket, this.saveDir, this.getName()));
                        } else {
                            this.serverSocket = this.openServerSocket();
                            if (this.serverSocket == null) Thread.sleep(1000); // port still taken: retry in a second
                            Logger.d(LOG_TAG, "Server Socket is Open");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try{
                        throw new SocketException();
                    }catch (SocketException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        } finally {
            if (this.serverSocket != null && !this.serverSocket.isClosed()) {
                try {
                    Logger.d(LOG_TAG, "Server Socket Close Finally");
                    this.serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A newer server may already have taken the place.
            if (instance == this) instance = null;
        }
    }

    public interface ReceiveListener {
        void onReceive(FileReceiver receiver);
    }
}
