// Stand-in for Leica's Android SDK (no registry serves it).
package ch.leica.sdk.Listeners;

import ch.leica.sdk.commands.ReceivedData;

public interface ReceivedDataListener {
    void onAsyncDataReceived(ReceivedData receivedData);
}
