// Stand-in for Leica's Android SDK (no registry serves it): what a meter sends, one packet each.
package ch.leica.sdk.commands;

public class ReceivedData {
    public final Object dataPacket;

    public ReceivedData(Object dataPacket) {
        this.dataPacket = dataPacket;
    }
}
