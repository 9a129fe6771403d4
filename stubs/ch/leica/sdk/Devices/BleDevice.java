// Stand-in for Leica's Android SDK (no registry serves it): a BLE meter, driven by the host's part.
package ch.leica.sdk.Devices;

import ch.leica.sdk.commands.ReceivedBleDataPacket;

public class BleDevice extends Device {
    public BleDevice(String deviceID, String deviceName) {
        super(deviceID, deviceName);
    }

    /** The BLE link is up once the meter is connected. */
    @Override
    public void startBTConnection(BTConnectionCallback callback) {
        if (getConnectionState() == ConnectionState.connected) {
            callback.onFinished();
        }
    }

    @Override
    Object measurement(double metres) {
        return new ReceivedBleDataPacket("DS_DISTANCE", metres);
    }
}
