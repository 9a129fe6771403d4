// Stand-in for Leica's Android SDK (no registry serves it): a BLE meter's packet; DS_DISTANCE carries metres.
package ch.leica.sdk.commands;

public class ReceivedBleDataPacket {
    public final String dataId;
    private final double distance;

    public ReceivedBleDataPacket(String dataId, double distance) {
        this.dataId = dataId;
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
}
