// Stand-in for Leica's Android SDK (no registry serves it): its set-up and settings.
package ch.leica.sdk;

import android.content.Context;

import ch.leica.sdk.Devices.BleDevice;
import ch.leica.sdk.Devices.Device;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LeicaSdk {
    public static boolean isInit;
    public static final ScanConfig scanConfig = new ScanConfig();
    /** The commands that the meters offer, read by init. */
    public static String[] commands = new String[0];

    static int logLevel;
    static boolean methodCalledLog;
    static boolean[] scanSettings;
    static ArrayList<String> licenses = new ArrayList<String>();

    public static class InitObject {
        final String commandsFile;

        /** commandsFile: the JSON array of command names, relative to the app's assets. */
        public InitObject(String commandsFile) {
            this.commandsFile = commandsFile;
        }
    }

    public static class ScanConfig {
        boolean wifiAdapterOn;
        boolean bleAdapterOn;

        public void setWifiAdapterOn(boolean on) {
            wifiAdapterOn = on;
        }

        public void setBleAdapterOn(boolean on) {
            bleAdapterOn = on;
        }

        /** A search reports a meter only when the adapter of its kind is on. */
        public boolean searchesFor(Device device) {
            return (device instanceof BleDevice) ? bleAdapterOn : wifiAdapterOn;
        }
    }

    public static void init(Context context, InitObject initObject) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open(initObject.commandsFile)) {
            JSONArray names = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            commands = new String[names.length()];
            for (int i = 0; i < names.length(); i++) {
                commands[i] = names.getString(i);
            }
        }
        isInit = true;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMethodCalledLog(boolean on) {
        methodCalledLog = on;
    }

    /** Kept as given: this stand-in acts only on the adapter switches of scanConfig. */
    public static void setScanConfig(boolean first, boolean second, boolean third, boolean fourth) {
        scanSettings = new boolean[] {first, second, third, fourth};
    }

    /** Kept as given: no key is checked. */
    public static void setLicenses(ArrayList<String> keys) {
        licenses = keys;
    }
}
