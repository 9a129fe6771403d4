// Stand-in for Leica's Android SDK (no registry serves it): a Wi-Fi meter, driven by the host's part.
package ch.leica.sdk.Devices;

import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.Listeners.ErrorListener;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedWifiDataPacket;

public class Device {
    public enum ConnectionState {
        connected,
        disconnected
    }

    public interface ConnectionListener {
        void onConnectionStateChanged(Device device, ConnectionState state);
    }

    public interface BTConnectionCallback {
        void onFinished();
    }

    private final String deviceID;
    private final String deviceName;
    private volatile ConnectionState connectionState = ConnectionState.disconnected;
    private volatile ConnectionListener connectionListener;
    private volatile ReceivedDataListener receivedDataListener;
    private volatile ErrorListener errorListener;
    /** The distance in metres that the meter measures on DistanceDC. */
    public volatile double distance;

    public Device(String deviceID, String deviceName) {
        this.deviceID = deviceID;
        this.deviceName = deviceName;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    public void setReceiveDataListener(ReceivedDataListener listener) {
        receivedDataListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /** A meter in range links up; one out of range reports an error instead. */
    public void connect() {
        if (!DeviceManager.isInRange(this)) {
            if (errorListener != null) {
                errorListener.onError(DeviceManager.outOfRange(this), this);
            }
            return;
        }
        changeState(ConnectionState.connected);
    }

    /** Ends the link; the host's part calls it too, to drop the link. */
    public void disconnect() {
        changeState(ConnectionState.disconnected);
    }

    private void changeState(ConnectionState state) {
        connectionState = state;
        if (connectionListener != null) {
            connectionListener.onConnectionStateChanged(this, state);
        }
    }

    public void startBTConnection(BTConnectionCallback callback) {
        throw new UnsupportedOperationException(deviceID + " has no Bluetooth link");
    }

    public String[] getAvailableCommands() {
        return LeicaSdk.commands.clone();
    }

    /** DistanceDC, the one command there is, measures the distance and sends it back. */
    public void sendCommand(Types.Commands command) {
        if (connectionState != ConnectionState.connected) {
            throw new IllegalStateException(deviceID + " is not connected");
        }
        send(measurement(distance));
    }

    Object measurement(double metres) {
        return new ReceivedWifiDataPacket(metres);
    }

    /** Sends a data packet to the app, as the meter does with each measurement. */
    public void send(Object dataPacket) {
        if (receivedDataListener != null) {
            receivedDataListener.onAsyncDataReceived(new ReceivedData(dataPacket));
        }
    }
}
