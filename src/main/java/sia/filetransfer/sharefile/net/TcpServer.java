/*
 * A server thread that listens on port 44555 and keeps one ClientHandler per connected peer. Each
 * handler reads newline-delimited text on its own thread and passes every line to the shared
 * ServerListener. Handlers are kept in two places: the clients list, used by broadcast and
 * shutdown, and clientsByAddress, keyed by the peer IP and used by sendToClient and removeClient;
 * both the accept loop and each handler's cleanup update both. Each handler sends a CONNECTED/
 * greeting on connect. shutdown broadcasts CLOSED_CONNECTION/, drops the handlers and closes the
 * listening socket, which ends run.
 */
package sia.filetransfer.sharefile.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sia.filetransfer.sharefile.model.TransferItem;
import sia.filetransfer.sharefile.utils.Logger;
import sia.filetransfer.sharefile.utils.NetworkUtils;

public class TcpServer extends Thread {

    private int port = 44555;
    /**
     * The constructor creates this as a CopyOnWriteArrayList, so broadcast and shutdown iterate a
     * snapshot while handler threads remove themselves.
     */
    private List<ClientHandler> clients;
    public ConcurrentHashMap<String, ClientHandler> clientsByAddress;

    /**
     * Holds the most recently accepted socket, which run closes on errors and after the loop.
     */
    private Socket clientSocket = null;
    private ServerSocket serverSocket;
    private ServerListener listener;

    private Context context;

    /**
     * run sets this and shutdown clears it; the accept loop checks it before each accept.
     */
    public boolean running = false;

    public TcpServer(ServerListener listener, Context context) {
        this.listener = listener;
        clients = new CopyOnWriteArrayList<>();
        clientsByAddress=new ConcurrentHashMap<>();
        this.context=context;
    }

    /**
     * The order matters. First the close marker is queued to every listed client, then each
     * handler is marked disconnected and removed from the list, and finally the listening socket
     * is closed. Closing it makes a blocked accept throw, and run then leaves its loop because
     * running is false.
     */
    public void shutdown(){
        broadcast("CLOSED_CONNECTION/");
        // Removing items inside this loop is allowed because the CopyOnWriteArrayList iterator
        // walks a snapshot.
        for (Iterator<ClientHandler> it = clients.iterator(); it.hasNext(); ) {
            ClientHandler client = it.next();
            client.connected = false;
            clients.remove(client);
        }
        running=false;
        if(serverSocket!=null){
            if(!serverSocket.isClosed()) {
                try {
                    serverSocket.close();
                }catch (IOException e){
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Each send is only queued on that client's own queue, so this returns before anything has
     * been written.
     */
    public void broadcast(String message) {
        if (clients != null && clients.size() > 0) {
            Logger.d("TAG","Client List Size==>"+clients.size());
            for (ClientHandler client : clients) {
                Logger.log("Send Message client Local Address"+client.socket.getLocalAddress());
                Logger.log("Send Message client Innet Address"+client.socket.getInetAddress());
                client.sendMessage(message);
            }
        }
    }

    /**
     * ip must be in the slash-free key form; if no handler has that key, nothing is sent.
     */
    public void sendToClient(String ip,String message){
        ClientHandler client=clientsByAddress.get(ip);

        if(client!=null) {
            client.sendMessage(message);
        }
    }

    /**
     * The name is the fixed address literal, the same one the CONNECTED/ greeting carries.
     */
    public TransferItem createDeviceInfo(){
        TransferItem transferItem= new TransferItem();
        transferItem.setPath(Build.MODEL);
        transferItem.setType(NetworkUtils.getDeviceType(context));
        transferItem.setName("192.168.43.1");
        transferItem.setType(NetworkUtils.getDeviceType(context));
        transferItem.setLabel(String.valueOf(5));

        return transferItem;
    }

    /**
     * This marks the handler disconnected and removes it from both places but does not close its
     * socket. The handler's thread leaves its read loop after its next readLine returns, and then
     * closes the socket.
     */
    public void removeClient(String ipAddress){
        for (Map.Entry<String, ClientHandler> e : clientsByAddress.entrySet()) {
            System.out.println(e.getKey()+", ");
        }

        ClientHandler client=clientsByAddress.get(ipAddress);

        if(client!=null){
            client.connected=false;
            clients.remove(client);
        }
        // The key is removed even when no handler was listed under it.
        clientsByAddress.remove(ipAddress);
    }







    @Override
    public void run() {
        super.run();
        running = true;

        try {
            System.out.println("PA: Connecting...");
            // Binding happens here; a failure such as the port being in use goes to the outer
            // catch, which closes whatever exists and ends the thread.
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);

            while (!isInterrupted() && running) {
                try {
                    System.out.println("S: While...");

                    if(!serverSocket.isClosed()) {
                        // Blocks until the next peer connects; when shutdown closes serverSocket,
                        // this throws.
                        clientSocket = serverSocket.accept();
                    }
                    System.out.println("S: Receiving...");

                    // Every handler shares the single server listener.
                    ClientHandler client = new ClientHandler(clientSocket, listener);

                    // A client reconnecting from the same address replaces its old handler.
                    removeClient(String.valueOf(clientSocket.getInetAddress()).replace("/",""));
                    clients.add(client);
                    clientsByAddress.put(String.valueOf(clientSocket.getInetAddress()).replace("/",""),client);
                    // Listed before it reads, so a reply to its first message reaches it.
                    new Thread(() -> client.handleConnection(listener)).start();

                } catch (Exception e) {
                    // A failed accept ends up here, including the SocketException caused by
                    // shutdown. The listener is told only while running is still true, and the
                    // marker is broadcast to every client still listed.
                    System.out.println("PA: Error: " + e.getMessage());
                    e.printStackTrace();
                    if (running) listener.onClientMessage("CLOSED_CONNECTION/");
                    broadcast("CLOSED_CONNECTION/");
                    if (clientSocket != null) {
                        if(!clientSocket.isClosed()) {
                            clientSocket.close();
                        }
                    }
                } catch (Throwable e) {
                    // Errors that are not Exceptions are thrown again after cleanup, which ends
                    // the thread.
                    if (clientSocket != null) {
                        if(!clientSocket.isClosed()) {
                            clientSocket.close();
                        }
                    }
                    System.out.println("PA: Done.");
                    throw e;
                }
            }
            Log.v("TAG","=============>While Loop is Closed===============>");
            // Reached once running is false or the thread is interrupted.
            if (clientSocket != null) {
                if(!clientSocket.isClosed()) {
                    clientSocket.close();
                }
            }
            System.out.println("PA: Done.");
            try {
                System.out.println("PA: Server Socket Close Upper");
                if (serverSocket != null) {
                    if (!serverSocket.isClosed()) {
                        System.out.println("PA: Server Socket Close");
                        serverSocket.close();
                        serverSocket = null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                TcpServer.this.start();
            }
        } catch (Exception e) {
            // Setup failures such as a failed bind end up here, and the thread ends without
            // telling the listener.
            System.out.println("PA: Error");
            e.printStackTrace();
            System.out.println("PA: Server Socket Close Upper");
            if (serverSocket != null) {
                if (!serverSocket.isClosed()) {
                    System.out.println("PA: Server Socket Close");
                    try {
                        serverSocket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    serverSocket = null;
                }
            }
        } catch (Throwable e) {
            try {
                System.out.println("PA: Server Socket Close Upper");
                if (serverSocket != null) {
                    if (!serverSocket.isClosed()) {
                        System.out.println("PA: Server Socket Close");
                        serverSocket.close();
                        serverSocket = null;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                TcpServer.this.start();
            }
            throw e;
        }
    }

   /**
    * One connected peer. It owns its socket, a writer that handleConnection creates, and its own
    * send queue. connected is cleared by removeClient, by shutdown or by end of stream, and that
    * stops the read loop.
    */
   public class ClientHandler {
        protected Socket socket;
        protected ServerListener listener;
        protected PrintWriter writer;
        protected boolean connected = true;
        // One writer thread at a time, so messages leave in the order they were sent.
        private final ThreadPoolExecutor sendQueue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        public ClientHandler(Socket socket, ServerListener listener) {
            this.socket = socket;
            this.listener = listener;
        }

        /**
         * Runs on a dedicated thread for as long as the connection lasts. It delivers each
         * received line to the listener on this thread, so ServerListener callbacks from different
         * clients can run at the same time.
         */
        private void handleConnection(ServerListener listener) {
            try {
                // Until this line writer is null, and queued sendMessage tasks that run before
                // then drop their message.
                writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                System.out.println("PA: Sent");
                System.out.println("PA: Connecting Done.");

                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                Gson gson = new Gson();
                TransferItem transferItem= new TransferItem();
                transferItem.setType(NetworkUtils.getDeviceType(context));
                transferItem.setPath(Build.MODEL);
                // The greeting carries the same fields as createDeviceInfo: the model, the device
                // type, the fixed address literal and the label "5".
                transferItem.setName("192.168.43.1");
                transferItem.setType(NetworkUtils.getDeviceType(context));
                transferItem.setLabel(String.valueOf(5));
                String message = "CONNECTED/"+gson.toJson(transferItem);
                sendMessage(message);

                // The loop ends when readLine returns null because the peer closed, or on the
                // first check after connected was cleared elsewhere; a line read just before that
                // check is still delivered.
                while (connected) {
                    String line = reader.readLine();
                    if (line != null) {
                        if (listener != null) {
                            listener.onClientMessage(line);
                        }
                    } else {
                        connected = false;
                    }
                }
                try {
                    if(clients!=null) {
                        clients.remove(this);
                    }
                    // The two-argument remove only deletes the entry if it still maps to this
                    // handler, so an old handler that was replaced by a reconnect does not remove
                    // its successor.
                    clientsByAddress.remove(String.valueOf(socket.getInetAddress()).replace("/",""), this);
                    socket.close();
                    System.out.println("PA: Done.");
                    Logger.d("TAG","===============>Client Close================>");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // Read errors, such as a reset from the peer, get the same cleanup: the handler
                // leaves both collections and its socket is closed.
                System.out.println("PA: Error: " + e.getMessage());
                e.printStackTrace();
                Logger.d("TAG","===============>Client Close Catch================>");
                if(clients!=null) {
                    clients.remove(this);
                }
                clientsByAddress.remove(String.valueOf(socket.getInetAddress()).replace("/",""), this);

                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                System.out.println("PA: Done.");
                Logger.d("TAG","===============>Client Close================>");
            } catch (Throwable e) {
                // Errors that are not Exceptions get the same cleanup and are then thrown again,
                // which ends this handler's thread.
                try {
                    if(clients!=null) {
                        clients.remove(this);
                    }
                    clientsByAddress.remove(String.valueOf(socket.getInetAddress()).replace("/",""), this);
                    socket.close();
                    System.out.println("PA: Done.");
                    Logger.d("TAG","===============>Client Close================>");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                throw e;
            }
        }

        /**
         * Queued on this handler's single-thread executor, whose thread exits after 1 second idle.
         * The message is dropped if the writer does not exist yet when the task runs, or if the
         * stream has reported an error.
         */
        public void sendMessage(String message) {
            sendQueue.execute(new Runnable() {
                @Override
                public void run() {
                    if (writer != null && !writer.checkError()) {
                        writer.println(message);
                        writer.flush();
                        System.out.println("===============Server Message Write===========:\n" + message + "\n============================");
                    }
                }
            });
        }
    }

    public interface ServerListener {
        /**
         * Called from each handler's thread, and also from the server thread with
         * CLOSED_CONNECTION/ when accept fails while running is true.
         */
        void onClientMessage(String line);
    }
}
