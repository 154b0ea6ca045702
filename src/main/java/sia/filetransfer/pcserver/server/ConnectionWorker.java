/*
 * Serves successive HTTP requests over one accepted connection through the shared HttpService. The
 * loop continues while the static WebServer.running flag is set, the thread isn't interrupted and
 * the connection is open. Every exit path shuts the connection down, and one BasicHttpContext is
 * reused for all requests on the connection.
 */
package sia.filetransfer.pcserver.server;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpService;

public class ConnectionWorker extends Thread {

    private final HttpService service;
    private final HttpServerConnection connection;
    private final WebServer.Listener listener;

    public ConnectionWorker(HttpService service, HttpServerConnection conn, WebServer.Listener listener) {
        this.service = service;
        this.connection = conn;
        this.listener = listener;
    }

    @Override
    public void run() {
        BasicHttpContext context = new BasicHttpContext();
        while (WebServer.running && !Thread.interrupted() && this.connection.isOpen()) {
            try {
                service.handleRequest(connection, context);
            } catch (ConnectionClosedException ex) {
                // The client closed the connection; shut it down and end this worker.
                ex.printStackTrace();
                try {
                    connection.shutdown();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                // An IOException whose message begins with the file-not-found marker is reported
                // to the listener as code 259; any other I/O error just ends the connection.
                if(listener!=null && ex.getMessage()!=null && ex.getMessage().startsWith("File not found >>> '")){
                	listener.onError(259);
                }
                try {
                    connection.shutdown();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
                return;
            } catch (HttpException ex) {
                try {
                    connection.shutdown();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
                return;
            } catch (Throwable ex) {
                // Unchecked errors still close the socket before being rethrown. The checked types
                // are all caught above, so the rethrow needs no throws clause.
                try {
                    connection.shutdown();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
                throw ex;
            }
        }
        // Reached when the loop condition fails, for example after stopServer cleared running or
        // the peer closed the connection.
        try {
            connection.shutdown();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
}
