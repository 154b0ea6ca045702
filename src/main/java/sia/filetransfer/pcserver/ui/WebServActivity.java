/*
 * Abstract activity that binds to WebService for its own lifetime and, once connected, registers
 * itself as the service's WebServer listener, so subclasses receive server start, stop and error
 * events. Binding in onCreate with BIND_AUTO_CREATE creates the service and starts its server, and
 * onDestroy unbinds.
 */
package sia.filetransfer.pcserver.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import sia.filetransfer.pcserver.server.WebServer;
import sia.filetransfer.pcserver.service.WebService;

public abstract class WebServActivity extends AppCompatActivity implements WebServer.Listener {

	protected WebService service; //声明一个服务对象
	private boolean bound = false; //是否已绑定服务
	protected Intent serviceIntent;

	private ServiceConnection connection = new ServiceConnection() { //建立连接 如果此连接可以 调用下列方法
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) { //服务 连接
			Log.d("TAG","onServiceConnected");
			WebService.LocalBinder localBinder = (WebService.LocalBinder) binder;//给服务对象 值  然后面其他地方 需要就直接拿来用
			service = localBinder.getService();
			service.setListener(WebServActivity.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) { //服务 断开
			service = null;
		}
	};

	public void unbind() {
		if (bound) {
			Log.v("TAG","Is Bound Do UnbindService");
			unbindService(connection);
			bound = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		serviceIntent = new Intent(this, WebService.class);
		serviceIntent.setPackage(getPackageName());//设置服务包
		// bindService returns false when binding fails, and unbind then skips unbindService, which
		// would fail for a connection that was never registered.
		bound = bindService(serviceIntent, connection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		unbind(); //断开连接的服务
		super.onDestroy();
	}

}
