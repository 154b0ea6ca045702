/*
 * Runs an HTTP server on its own thread. run checks the port, binds a ServerSocket, and builds an
 * HttpService with response interceptors, socket parameters and a handler registry. It then
 * accepts connections and hands each one to a ConnectionWorker on a cached thread pool. The static
 * running flag is shared with every ConnectionWorker, so stopServer both ends the accept loop and
 * makes live connections exit after their current request. Progress and failures go to an optional
 * Listener through onStarted, onError with a numeric code, and onStopped.
 */
package sia.filetransfer.pcserver.server;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import sia.filetransfer.pcserver.handlers.DeleteHandler;
import sia.filetransfer.pcserver.handlers.DownloadHandler;
import sia.filetransfer.pcserver.handlers.FileBrowseHandler;
import sia.filetransfer.pcserver.handlers.InitialLoadHandler;
import sia.filetransfer.pcserver.handlers.ItemInfoHandler;
import sia.filetransfer.pcserver.handlers.LoadHandler;
import sia.filetransfer.pcserver.server.handlers.UploadHandler;
import sia.filetransfer.pcserver.util.PathResolver;
import localserver.http.core.routing.Router;
import sia.filetransfer.pcserver.AppConfig;

public class WebServer extends Thread {

/**
 * Static, so one flag governs every server instance and all connection workers; it is set true
 * only after the handlers are registered.
 */
static boolean running = false;

private ServerSocket serverSocket;
private ExecutorService threadPool = Executors.newCachedThreadPool();
private int port;
	private String rootPath;
private Listener listener;
Context context;

/**
 * Because running is static, building a new server also stops the loop of any worker still
 * checking the flag.
 */
public WebServer(int port,String root,Context ctx) {
this.port=port;
	      this.rootPath=root;
          	running = false;
	context=ctx;	
}

/**
 * The app's own server: AppConfig.Settings's port and root, on a daemon thread, as WebService runs it.
 */
public WebServer(Context ctx) {
	this(AppConfig.Settings.httpPort, AppConfig.Settings.pathSeparator, ctx);
	// Daemon, so this thread does not keep the process alive on its own.
	setDaemon(true);
}

/**
 * Prepares the web root that the pages are read from: copies the app's asset folder assetDir, with
 * its subfolders, into webRoot (an existing file is replaced only when overwrite is true), then
 * starts this server listening.
 */
public void start(String assetDir, String webRoot, boolean overwrite) throws IOException {
	copyAssets(context.getAssets(), assetDir, new File(webRoot), overwrite);
	start();
}

/**
 * AssetManager.list returns an empty array for a plain file, so an empty listing is treated as a
 * file to copy and a non-empty one as a folder to recurse into. For example, assetDir web holding
 * web/index.html and web/js/app.js yields webRoot/index.html and webRoot/js/app.js. A name that is
 * not an asset at all also lists empty, and then fails in open with an IOException.
 */
private static void copyAssets(AssetManager assets, String path, File target, boolean overwrite) throws IOException {
	String[] names = assets.list(path);
	if (names == null || names.length == 0) {
		if (target.exists() && !overwrite) {
			return;
		}
		// Parent folders are created first so that FileOutputStream can open the target.
		target.getParentFile().mkdirs();
		InputStream in = assets.open(path);
		OutputStream out = new FileOutputStream(target);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return;
	}
	target.mkdirs();
	for (String name : names) {
		copyAssets(assets, path + "/" + name, new File(target, name), overwrite);
	}
}

public void shutdown() {
	stopServer();
}

/**
 * Closing the socket makes a blocked accept throw. Because running is already false, run then
 * reports no error and only calls onStopped.
 */
public void stopServer() {
running = false;
try {
if (serverSocket != null) {
serverSocket.close();
}
} catch (IOException e) {

    }
}

public void setListener(Listener listener) {
this.listener = listener;
}

@Override
public void run() {
try {
// A busy port is reported as error 258, and run returns before any socket is opened; onStopped
// still fires from the finally block.
boolean portinuse=PathResolver.getInstance().isPortInUse(port);
if (portinuse) {
if (listener != null) {
listener.onError(258);
}

return;
}
Log.d("TAG","WebServer : Socket Connection..");
serverSocket=new ServerSocket (port);
serverSocket.setReuseAddress(true);

BasicHttpProcessor httpproc = new BasicHttpProcessor();
httpproc.addInterceptor(new ResponseDate());
httpproc.addInterceptor(new ResponseServer());
httpproc.addInterceptor(new ResponseContent());
httpproc.addInterceptor(new ResponseConnControl());

HttpService httpService = new HttpService(httpproc, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());

HttpParams params = new BasicHttpParams();
// Each connection gets a 5 second read timeout, 8 KB socket buffers, Nagle disabled and no
// stale-connection check; the same params are bound to every accepted socket.
params
.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
.setParameter(CoreProtocolPNames.ORIGIN_SERVER, "WebServer/1.1");
httpService.setParams(params);

HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
// Fixed request paths go to the action handlers; anything else falls to the '*' pattern and the
// file browser.
registry.register("/doinitialload", new InitialLoadHandler(rootPath,context));
registry.register("/dodownload", new DownloadHandler(rootPath,context));
		registry.register("/dodelete", new DeleteHandler(rootPath,context));
		registry.register("/doload", new LoadHandler(rootPath,context));
		registry.register("/doupload", new UploadHandler(rootPath,context));
		registry.register("/doprogress", new ItemInfoHandler());
		
registry.register("*", new FileBrowseHandler(rootPath,context));

//Set up the HTTP service
httpService.setHandlerResolver(Router.resolver(registry));


// onStarted fires before running is set; the flag is then raised for both the accept loop and the
// workers.
if (listener != null) {
listener.onStarted();
}
running = true;
while (running && !Thread.interrupted()) {
// Blocks until a client connects. Each connection is served by a pooled worker, so the loop
// returns to accept at once.
Socket socket = serverSocket.accept();
Log.d("TAG","WebServer : ServerSocket accept.....");
Log.d("TAG","WebServer : Params="+params.toString());
Log.d("TAG","WebServer : Socket Address="+socket.getInetAddress().toString());
// Set up HTTP connection
DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
conn.bind(socket, params);
Log.d("TAG","WebServer : Conn="+conn.toString());
// Start worker thread
Thread t = new ConnectionWorker(httpService, conn, listener);
t.setDaemon(true);
threadPool.execute(t);
}

} catch (IOException e) {
// An I/O failure while still running is reported as error 257. After stopServer the flag is
// already false, so the exception from the closing socket is silent.
if (running) {
running = false;
if (listener != null) {
listener.onError(257);
}
}
} finally {
try {
if (serverSocket != null) {
serverSocket.close();
}
if (listener != null) {
listener.onStopped();
}
} catch (IOException e) {

    }
}
}
/**
 * Callbacks run on the server thread, except onError(259), which comes from a connection worker
 * thread.
 */
public static interface Listener {
void onStopped();
void onError(int code);
void onStarted();
}
}
