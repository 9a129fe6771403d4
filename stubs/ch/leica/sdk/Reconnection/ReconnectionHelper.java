// Stand-in for Leica's Android SDK (no registry serves it): brings a lost meter's link back.
package ch.leica.sdk.Reconnection;

import android.content.Context;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;
import ch.leica.sdk.Listeners.ErrorListener;

public class ReconnectionHelper {
    public interface ReconnectListener {
        void onReconnect(Device device);
    }

    private final Device device;
    private ReconnectListener reconnectListener;
    private ErrorListener errorListener;

    public ReconnectionHelper(Device device, Context context) {
        this.device = device;
    }

    public void setReconnectListener(ReconnectListener listener) {
        reconnectListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /** A meter in range links up again and is reported through onReconnect alone; else an error. */
    public void startReconnecting() {
        if (!DeviceManager.isInRange(device)) {
            if (errorListener != null) {
                errorListener.onError(DeviceManager.outOfRange(device), device);
            }
            return;
        }
        device.setConnectionListener(null);
        device.connect();
        if (reconnectListener != null) {
            reconnectListener.onReconnect(device);
        }
    }
}
