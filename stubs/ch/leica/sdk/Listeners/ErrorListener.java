// Stand-in for Leica's Android SDK (no registry serves it).
package ch.leica.sdk.Listeners;

import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.ErrorHandling.ErrorObject;

public interface ErrorListener {
    void onError(ErrorObject errorObject, Device device);
}
