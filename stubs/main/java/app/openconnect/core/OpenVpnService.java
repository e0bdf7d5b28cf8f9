// Stand-in for the VPN engine's service. It opens no tunnel (that needs the engine and a device):
// started with a profile's UUID it is connected to that profile, stopVPN disconnects it, and each
// change of state reaches every bound VPNConnector.
package app.openconnect.core;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OpenVpnService extends Service {
    private static final int CONNECTED = 5;
    private static final int DISCONNECTED = 6;

    public VpnProfile profile;
    private int state = DISCONNECTED;
    final List<VPNConnector> connectors = new ArrayList<>();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile started = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (started != null) {
            profile = started;
            setState(CONNECTED);
        }
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return state;
    }

    public void stopVPN() {
        setState(DISCONNECTED);
    }

    /** The engine shows here the dialog that a connection waits on; the stand-in waits on none. */
    public void startActiveDialog(Activity activity) {
    }

    private void setState(int state) {
        this.state = state;
        for (VPNConnector connector : new ArrayList<>(connectors)) {
            connector.onUpdate(this);
        }
    }

    /** Bytes as bit/s (mbit) or as an amount, in steps of 1000 or 1024. */
    public static String humanReadableByteCount(long bytes, boolean mbit) {
        String[] units = mbit ? new String[]{"bit/s", "kbit/s", "Mbit/s", "Gbit/s"} : new String[]{"B", "KB", "MB", "GB"};
        int step = mbit ? 1000 : 1024;
        double value = mbit ? bytes * 8.0 : bytes;
        int unit = 0;
        while (value >= step && unit < units.length - 1) {
            value /= step;
            unit++;
        }
        return unit == 0 ? (long) value + " " + units[0] : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
