// Stand-in for Leica's Android SDK (no registry serves it): the search for meters in range.
package ch.leica.sdk.Devices;

import android.content.Context;

import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.Listeners.ErrorListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager {
    public interface FoundAvailableDeviceListener {
        void onAvailableDeviceFound(Device device);
    }

    private static DeviceManager instance;

    /** The meters in range: the stand-in's input, which the host's part fills. */
    public final List<Device> devicesInRange = new CopyOnWriteArrayList<Device>();
    private volatile ErrorListener errorListener;
    private volatile FoundAvailableDeviceListener foundAvailableDeviceListener;
    private volatile boolean searching;

    /** One per process. */
    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public static boolean isInRange(Device device) {
        return instance != null && instance.devicesInRange.contains(device);
    }

    public static ErrorObject outOfRange(Device device) {
        return new ErrorObject(device.getDeviceID() + " is out of range");
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public void setFoundAvailableDeviceListener(FoundAvailableDeviceListener listener) {
        foundAvailableDeviceListener = listener;
    }

    /** Reports each meter in range once, of the kinds that LeicaSdk.scanConfig switches on. */
    public void findAvailableDevices(Context context) {
        searching = true;
        for (Device device : devicesInRange) {
            FoundAvailableDeviceListener listener = foundAvailableDeviceListener;
            if (searching && listener != null && LeicaSdk.scanConfig.searchesFor(device)) {
                listener.onAvailableDeviceFound(device);
            }
        }
    }

    public void stopFindingDevices() {
        searching = false;
    }
}
