/*
 * Bound service that runs a WebServer thread for file access and transfer and relays its events to
 * one registered listener. onCreate builds the thread, onBind starts it and returns a LocalBinder,
 * and onUnbind shuts it down. Start and stop events show or cancel an ongoing notification. Errors
 * with code 257 restart the server a limited number of times, counted in errorCount, which a
 * daemon Timer clears after a quiet period.
 */
package sia.filetransfer.pcserver.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.mpclassic.mpc.hd.R;

import java.util.Timer;
import java.util.TimerTask;

import sia.filetransfer.pcserver.AppConfig;
import sia.filetransfer.pcserver.server.WebServer;
import sia.filetransfer.pcserver.ui.WebServActivity;

public class WebService extends Service implements WebServer.Listener {

	/**
	 * Serves both as the notification id and as its text resource, so the cancel in onStopped
	 * matches the notify that onStarted triggers.
	 */
	private int notificationId = R.string.noti_serv_running;
	private NotificationManager notificationManager;

	private WebServer.Listener listener;

	private WebServer serverThread; //创建线程处理 文件访问与文件传输
	private TimerTask resetTask;

	private int errorCount = 0;

	private boolean running = false;

	@SuppressLint("WrongConstant")
	private void showNotification(int messageId, int drawableId) {
		CharSequence text = getText(messageId);

		NotificationManager notificationManager = (NotificationManager)
				getSystemService(NOTIFICATION_SERVICE);
		// From Android O a notification needs a channel; the package name is its id, so every call
		// refers to the same channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getPackageName();
			notificationManager.createNotificationChannel(new NotificationChannel(
					channelId, getResources().getString(R.string.app_name),
					NotificationManager.IMPORTANCE_HIGH
			));

			NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext() ,channelId);
			builder.setSmallIcon(R.drawable.icon);

			int notiColor = context.getResources().getColor(R.color.colorPrimary);
			builder.setColor(notiColor);

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, WebServActivity.class), 0);
			builder.setContentIntent(pendingIntent);

			builder.setContentText(text);

			builder.setContentTitle(getText(R.string.app_name));

			// Ongoing, so the user cannot swipe it away while the server runs.
			builder.setOngoing(true);

			this.notificationManager.notify(messageId, builder.build());
		}else {
			NotificationCompat.Builder builder = new NotificationCompat.Builder( getApplicationContext());
			builder.setSmallIcon(R.drawable.icon);

			int notiColor = context.getResources().getColor(R.color.colorPrimary);
			builder.setColor(notiColor);

			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, WebServActivity.class), 0);
			builder.setContentIntent(pendingIntent);

			builder.setContentText(text);

			builder.setContentTitle(getText(R.string.app_name));

			builder.setOngoing(true);

			this.notificationManager.notify(messageId, builder.build());
		}

	}

	@Override
	public void onStopped() {
		notificationManager.cancel(notificationId);
		if (listener != null) listener.onStopped();
		running = false;
	}

	@Override
	public void onError(int code) {
		if (code != 257) {
			if (listener != null) listener.onError(code);
			return;
		}
		// 错误码 257 时重新启动服务，计数重置前最多重试三次
		errorCount++;
		// Each 257 error restarts the 3-second reset timer, so the count only grows while errors
		// arrive less than 3 seconds apart. Example: three quick errors each restart the server,
		// and a fourth within 3 seconds goes to the listener and clears the count.
		scheduleReset(3000);
		if (errorCount <= 3) {
			// A thread runs only once: the failed one is closed and a new one started.
			stopServer();
			serverThread = new WebServer(AppConfig.Settings.httpPort, AppConfig.Settings.pathSeparator, context);
			serverThread.setListener(this);
			startServer();
			return;
		}
		if (listener != null) listener.onError(code);
		errorCount = 0;
		cancelReset();
	}

	// 延迟后清零错误计数
	private void scheduleReset(long delay) {
		cancelReset();
		resetTask = new TimerTask() {
			@Override
			public void run() {
				errorCount = 0;
				resetTask = null;
			}
		};
		timer.schedule(resetTask, delay);
	}

	private void startServer() {
		if (serverThread != null) {
			try {
				// Daemon status must be set before start; starting the same thread a second time
				// throws IllegalThreadStateException, which is caught and printed here.
				serverThread.setDaemon(true);

				Log.v("TAG","Web Server is Start");
				serverThread.start();
			}catch (IllegalThreadStateException ex){


				ex.printStackTrace();
			}
		}
	}

	private void stopServer() {
		if (serverThread != null) {
			serverThread.shutdown();
			// Dropped after shutdown; onCreate and the retry in onError create a new thread.
			serverThread = null;
		}
	}

	private void cancelReset() {
		if (resetTask != null) {
			resetTask.cancel();
			resetTask = null;
		}
	}

	@Override
	public void onStarted() {

		Log.d("Tag","web service onStrated");

		showNotification(notificationId, R.drawable.ic_noti_running);
		if (listener != null) listener.onStarted();
		running = true;
	}

	private LocalBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// The server starts when a client binds, such as the BIND_AUTO_CREATE binding in
		// WebServActivity.
		startServer();
		return binder;
	}

	Context context;

	@Override
	public void onCreate() {
		super.onCreate();

		context = this;

		// The port and path separator come from AppConfig.Settings.
		serverThread = new WebServer(AppConfig.Settings.httpPort, AppConfig.Settings.pathSeparator, context); //初始一个线程 来处理文件的访问 及文件的传输
		serverThread.setListener(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Stopping is tied to unbinding, matching the start in onBind.
		stopServer();
		return super.onUnbind(intent);
	}

	/**
	 * A daemon timer thread, so a pending reset does not keep the JVM running.
	 */
	private Timer timer = new Timer(true);

	public class LocalBinder extends Binder {
		public WebService getService() {
			return WebService.this;
		}
	}

	/**
	 * Only one listener is kept; WebServActivity sets itself here when the connection is made.
	 */
	public void setListener(WebServer.Listener listener) {
		this.listener = listener;
	}
}
