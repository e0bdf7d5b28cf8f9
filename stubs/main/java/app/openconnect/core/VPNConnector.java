// Stand-in for the VPN engine's link from a screen to OpenVpnService: binds the service and calls
// onUpdate once bound and on each change of its state.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class VPNConnector {
    public static class Stats {
        public long txBytes;
        public long rxBytes;
    }

    public OpenVpnService service;
    /** No tunnel moves bytes in the stand-in, so the counts stay at zero. */
    public Stats newStats = new Stats();

    private final Context context;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /** activity: whether a screen holds it (the stand-in treats all alike). */
    public VPNConnector(Context context, boolean activity) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void onUpdate(OpenVpnService service) {
    }

    /** The engine closes here a dialog opened by startActiveDialog; the stand-in opens none. */
    public void stopActiveDialog() {
    }

    public void unbind() {
        if (service != null) {
            service.connectors.remove(this);
        }
        context.unbindService(connection);
    }
}
