package ocharts.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * The app's binding to the oCharts plugin's service. Once bound it tells the handler (what 100,
 * arg2 1) so that the chart list is synchronised; calls made while unbound answer null.
 */
public class OchartsServiceConnection implements ServiceConnection {

    public static final String PACKAGE = "org.ocharts.mapplugin";
    public static final String ACTION = "ocharts.ipc.IOchartsService";

    public OchartsService service;
    public Handler handler;

    public static OchartsServiceConnection connect(Context context, Handler handler) {
        OchartsServiceConnection connection = new OchartsServiceConnection();
        connection.handler = handler;
        Intent intent = new Intent(ACTION).setPackage(PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        return connection;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = OchartsService.Stub.asInterface(binder);
        if (handler != null) {
            handler.sendMessage(handler.obtainMessage(100, 0, 1));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** The plugin's list of charts, or null while unbound or on a failed call. */
    public String queryInfo() {
        try {
            return service == null ? null : service.getInfo();
        } catch (RemoteException e) {
            return null;
        }
    }
}
