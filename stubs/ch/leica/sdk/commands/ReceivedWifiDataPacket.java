// Stand-in for Leica's Android SDK (no registry serves it): a Wi-Fi meter's distance, in metres.
package ch.leica.sdk.commands;

public class ReceivedWifiDataPacket {
    private final double distance;

    public ReceivedWifiDataPacket(double distance) {
        this.distance = distance;
    }

    public double getDistance() {
        return distance;
    }
}
