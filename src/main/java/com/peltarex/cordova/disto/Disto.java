/*
 * Bridges JavaScript calls to the Leica SDK so a web app can scan for distance meters, connect to
 * one, send it commands and receive its measurements. `execute` sends each action string to a
 * private handler. SDK callbacks (device found, connection state, received data, errors,
 * reconnection) then report back through one stored `currentCallbackContext`, usually as kept-open
 * OK results. Every handler and callback reads and writes the same fields: `currentStatus`,
 * `currentDevice`, `currentDeviceID`, `currentCommand` and the `devices` map. `initialize` must
 * run first. `startScan` or `connect` then fill `devices`, and `command` does anything only once
 * the status is `CONNECTED`.
 */
package com.peltarex.cordova.disto;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import ch.leica.sdk.Devices.BleDevice;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.Devices.DeviceManager;
import ch.leica.sdk.ErrorHandling.ErrorObject;
import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.Listeners.ErrorListener;
import ch.leica.sdk.Listeners.ReceivedDataListener;
import ch.leica.sdk.Reconnection.ReconnectionHelper;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.MeasuredValue;
import ch.leica.sdk.commands.MeasurementConverter;
import ch.leica.sdk.commands.ReceivedBleDataPacket;
import ch.leica.sdk.commands.ReceivedData;
import ch.leica.sdk.commands.ReceivedWifiDataPacket;
import ch.leica.sdk.commands.ReceivedYetiDataPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The plugin registers itself as every SDK listener it uses, so all found-device, connection,
 * data, error and reconnect callbacks land on this one instance and change the same shared fields.
 */
public class Disto extends CordovaPlugin
        implements DeviceManager.FoundAvailableDeviceListener, Device.ConnectionListener,
        ErrorListener, ReceivedDataListener, ReconnectionHelper.ReconnectListener {
    private final String TAG = "Disto";

    /**
     * State machine for scanning and connection; `currentStatus` stays null until the first scan
     * or connect, and `status()` then reports an empty string.
     */
    enum Status {
        SCANNING,
        CONNECTING,
        DISCONNECTING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Set to `ACTIVE` when a lost connection starts a reconnection, and back to `IDLE` when
     * `onReconnect` adopts the device or `stopReconnection` detaches the helper.
     */
    enum ReconnectionStatus {
        IDLE,
        ACTIVE
    }

    Status currentStatus;
    ReconnectionStatus currentReconnectionStatus;
    DeviceManager deviceManager;
    /**
     * Found devices keyed by device ID; cleared at each `startScan`, filled by
     * `onAvailableDeviceFound`, and read by `connect` and `devices`.
     */
    Map<String, Device> devices;
    /**
     * The ID that `connect` is looking for; `onAvailableDeviceFound` compares each found device
     * against it while the status is `CONNECTING`.
     */
    String currentDeviceID;
    /**
     * Name of the last command sent; `onFinished` sends it again when it is non-empty, which is
     * how a reconnected device resumes measuring, and `disconnect` sets it to "" so nothing is
     * replayed.
     */
    String currentCommand;
    Device currentDevice; // The connected device
    /**
     * The one JavaScript callback that receives all asynchronous results; each `startScan`,
     * `connect` or `disconnect` replaces it, so the earlier caller stops hearing anything, and
     * while it is null results are dropped.
     */
    CallbackContext currentCallbackContext;
    ReconnectionHelper currentReconnection;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "startScan":
                this.startScan(callbackContext);
                return true;
            case "stopScan":
                this.stopScan(callbackContext);
                return true;
            case "devices":
                this.devices(callbackContext);
                return true;
            case "status":
                this.status(callbackContext);
                return true;
            case "connect":
                this.connect(args, callbackContext);
                return true;
            case "disconnect":
                this.disconnect(callbackContext);
                return true;
            case "command":
                this.command(args, callbackContext);
                return true;
        }
        return false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The LeicaSdk is only initialized once, even if we reload this plugin
        if (!LeicaSdk.isInit) {
            // The commands list is read from the plugin's www folder
            LeicaSdk.InitObject initObject = new LeicaSdk.InitObject("www/plugins/cordova-plugin-disto/www/commands.json");

            try {
                // Initialize LeicaSDK with the passed application context
                LeicaSdk.init(cordova.getActivity().getApplicationContext(), initObject);

                // Configure SDK  on demand: optional step
                LeicaSdk.setLogLevel(2);
                LeicaSdk.setMethodCalledLog(false);
                LeicaSdk.setScanConfig(true, true, true, true);

                // SDK licenses
                ArrayList<String> licenses = new ArrayList<String>();
                licenses.add("YOUR_LEICA_SDK_LICENSE");
                LeicaSdk.setLicenses(licenses);

                // Both adapters start enabled here; `verifyPermissions` only ever writes true to
                // these flags again.
                LeicaSdk.scanConfig.setWifiAdapterOn(true);
                LeicaSdk.scanConfig.setBleAdapterOn(true);
                deviceManager = DeviceManager.getInstance(cordova.getActivity());
                // Routes errors raised by the device manager itself to `onError`, just like device
                // and reconnection errors.
                deviceManager.setErrorListener(this);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        deviceManager = DeviceManager.getInstance(cordova.getActivity());
        devices = new HashMap<String, Device>();
    }

    /**
     * Collects every permission still denied and asks the activity for them, then checks the
     * grants again and returns whether Wi-Fi, BLE and network location are all usable.
     * `requestPermissions` shows its dialog asynchronously, so the second round of checks sees the
     * state before the user answers. A first call with missing grants therefore usually returns
     * false, and a later retry can succeed.
     */
    private boolean verifyPermissions() {
        // Check all required permissions

        ArrayList<String> permissions = new ArrayList<>();
        Context context = cordova.getActivity().getApplicationContext();
        if (context.checkSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
            permissions.add("android.permission.INTERNET");
        }
        if (context.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
            permissions.add("android.permission.ACCESS_NETWORK_STATE");
        }
        if (context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED) {
            permissions.add("android.permission.ACCESS_FINE_LOCATION");
        }
        if (context.checkSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_DENIED) {
            permissions.add("android.permission.ACCESS_WIFI_STATE");
        }
        if (context.checkSelfPermission("android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_DENIED) {
            permissions.add("android.permission.CHANGE_WIFI_STATE");
        }
        if (context.checkSelfPermission("android.permission.BLUETOOTH") == PackageManager.PERMISSION_DENIED) {
            permissions.add("android.permission.BLUETOOTH");
        }
        if (context.checkSelfPermission("android.permission.BLUETOOTH_ADMIN") == PackageManager.PERMISSION_DENIED) {
            permissions.add("android.permission.BLUETOOTH_ADMIN");
        }
        // `BLUETOOTH_SCAN` and `BLUETOOTH_CONNECT` are runtime permissions only from Android 12
        // (API 31, `S`), so they are checked only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") == PackageManager.PERMISSION_DENIED) {
                permissions.add("android.permission.BLUETOOTH_SCAN");
            }
            if (context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_DENIED) {
                permissions.add("android.permission.BLUETOOTH_CONNECT");
            }
        }

        try {
            if (permissions.size() > 0) {
                // The request code 1 is passed to the activity as is; the checks below do not wait
                // for the user's answer.
                cordova.getActivity().requestPermissions(permissions.toArray(new String[0]), 1);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // Verify LeicaSDK requirements and adapters
        boolean isWifiOn = false;
        boolean isBleOn = false;
        boolean isLocationOn = false;


        // Wi-Fi counts as usable only when both the read and the change Wi-Fi state permissions
        // are granted.
        if (context.checkSelfPermission("android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission("android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_GRANTED)
        {
            isWifiOn = true;
            LeicaSdk.scanConfig.setWifiAdapterOn(isWifiOn);
        }

        if (context.checkSelfPermission("android.permission.BLUETOOTH") == PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission("android.permission.BLUETOOTH_ADMIN") == PackageManager.PERMISSION_GRANTED)
        {
            // The empty branches leave `isBleOn` false: on Android 12 and later both the scan and
            // connect permissions must be granted, and on any version the device must report the
            // BLE feature.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (context.checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED)) {
                // Android 12 (S) Denied
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED)) {
                // Android 12 (S) Denied
            } else if (!cordova.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // BLE not supported
            } else {
                isBleOn = true;
                LeicaSdk.scanConfig.setBleAdapterOn(isBleOn);
            }
        }

        try {
            // Only the network location provider is checked, so a device with only GPS location
            // enabled yields false. If the lookup throws, location stays false and the error is
            // logged.
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isLocationOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // Example: all permissions granted and network location on gives true; Wi-Fi granted but
        // `BLUETOOTH_CONNECT` denied on Android 12 gives false, and the caller replies with the
        // enable message.
        return isLocationOn && isWifiOn && isBleOn;
    }

    /**
     * Stores the callback so `onAvailableDeviceFound` can stream one kept-open OK result per
     * device. The device list is cleared so it holds only devices seen by this scan.
     */
    private void startScan(CallbackContext callbackContext) {
        if (currentStatus == Status.SCANNING) return;

        if (this.verifyPermissions()) {
            currentStatus = Status.SCANNING;
            currentCallbackContext = callbackContext;
            devices.clear();
            // The listener is attached before discovery starts, so no early found-device callback
            // is missed.
            deviceManager.setFoundAvailableDeviceListener(this);
            try {
                deviceManager.findAvailableDevices(cordova.getActivity().getApplicationContext());
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error("Please enable Location and Nearby Devices");
        }
    }

    /**
     * Acts only while scanning; otherwise it returns without replying. The stored scan callback is
     * cleared, so no further devices are forwarded to it.
     */
    private void stopScan(CallbackContext callbackContext) {
        if (currentStatus != Status.SCANNING) return;

        currentStatus = Status.DISCONNECTED;
        currentCallbackContext = null;
        try {
            deviceManager.stopFindingDevices();
            deviceManager.setFoundAvailableDeviceListener(null);
            callbackContext.success();
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
            return;
        }
    }

    /**
     * Replies with the known device IDs joined by commas. `JSONArray.join` writes each string
     * JSON-quoted, so IDs A and B arrive as "A","B" with the quotes included.
     */
    private void devices(CallbackContext callbackContext) {
        if (devices != null) {
            JSONArray results = new JSONArray();
            Iterator<Map.Entry<String, Device>> iterator = devices.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Device> entry = iterator.next();
                results.put(entry.getKey());
            }

            try {
                callbackContext.success(results.join(","));
            } catch (Exception e) {}
        }
        callbackContext.success("");
    }

    /**
     * The first argument is the device ID. A device already found by a scan is connected at once;
     * otherwise a scan starts and `onAvailableDeviceFound` finishes the connect when that ID
     * appears. Setting `CONNECTING` makes repeated connect calls return early until the attempt
     * ends.
     */
    private void connect(JSONArray args, CallbackContext callbackContext) {
        if (currentStatus == Status.CONNECTING) {
            return;
        }

        if (this.verifyPermissions()) {
            if (args != null && args.length() > 0) {
                // A running scan is stopped first, so its found devices are no longer streamed to
                // the old scan callback once the status changes.
                if (currentStatus == Status.SCANNING) {
                    deviceManager.stopFindingDevices();
                    deviceManager.setFoundAvailableDeviceListener(null);
                }
                currentStatus = Status.CONNECTING;
                currentCallbackContext = callbackContext;
                try { currentDeviceID = args.getString(0); } catch (Exception e) {}
                if (devices.containsKey(currentDeviceID)) {
                    currentDevice = devices.get(currentDeviceID);
                    // Listeners are attached before `connect()`, so the connection-state, data and
                    // error callbacks that follow reach this plugin.
                    currentDevice.setConnectionListener(this);
                    currentDevice.setReceiveDataListener(this);
                    currentDevice.setErrorListener(this);
                    try {
                        currentDevice.connect();
                    } catch (Exception e) {
                        callbackContext.error(e.getMessage());
                    }
                } else {
                    // For an unknown ID, discovery runs with the plugin as listener until a device
                    // with that ID shows up.
                    deviceManager.setFoundAvailableDeviceListener(this);
                    try {
                        deviceManager.findAvailableDevices(cordova.getActivity().getApplicationContext());
                    } catch (Exception e) {
                        callbackContext.error(e.getMessage());
                    }
                }
            } else {
                callbackContext.error("Choose a device to connect");
            }
        } else {
            callbackContext.error("Please enable Location and Nearby Devices");
        }
    }

    /**
     * Detaches any running reconnection first, so a reconnect cannot revive the device after the
     * user asked to disconnect. When a device is connected or connecting, the callback is stored
     * and answered later by `onConnectionStateChanged` (with success, since the status is then
     * `DISCONNECTING`). Otherwise the method answers at once.
     */
    private void disconnect(CallbackContext callbackContext) {
        if (currentStatus == Status.DISCONNECTING) return;

        stopReconnection();

        if (currentDevice != null && currentDevice.getConnectionState() != Device.ConnectionState.disconnected) {
            currentStatus = Status.DISCONNECTING;
            // Clearing the command stops `onFinished` from replaying it if a late connect
            // completes.
            currentCommand = "";
            currentCallbackContext = callbackContext;
            try {
                currentDevice.disconnect();
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
                return;
            }
        } else {
            if (callbackContext != null) {
                callbackContext.success();
            }
            currentStatus = Status.DISCONNECTED;
            currentCommand = "";
            currentCallbackContext = null;
        }
    }

    /**
     * Works only while `CONNECTED`, and otherwise returns without replying; its `callbackContext`
     * is never used, because measurement results reach the stored connect callback through
     * `onAsyncDataReceived`. The send runs on Cordova's thread pool, off the thread that called
     * `execute`.
     */
    private void command(JSONArray args, CallbackContext callbackContext) {
        if (currentStatus != Status.CONNECTED) return;

        // The device is taken now, as a disconnect may clear currentDevice before the task runs.
        final Device device = currentDevice;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // With no argument the command is `DistanceDC`; a name missing from the device's
                // available commands becomes "", and then nothing is sent.
                currentCommand = "DistanceDC"; // Default
                if (args != null && args.length() > 0) {
                    try { currentCommand = args.getString(0); } catch (Exception e) {}
                }
                if (!Arrays.asList(device.getAvailableCommands()).contains(currentCommand)) {
                    currentCommand = "";
                }

                if (currentCommand != "") {
                    try {
                        // `valueOf` maps the name onto the `Types.Commands` enum; a name the
                        // device lists but the enum lacks throws `IllegalArgumentException`, which
                        // is only logged.
                        device.sendCommand(Types.Commands.valueOf(currentCommand));
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }

    /**
     * An unset (null) status gives an empty string.
     */
    private void status(CallbackContext callbackContext) {
        String status =
                (currentStatus == Status.SCANNING) ? "Scanning" :
                (currentStatus == Status.CONNECTING) ? "Connecting" :
                (currentStatus == Status.CONNECTED) ? "Connected" :
                (currentStatus == Status.DISCONNECTING) ? "Disconnecting" :
                (currentStatus == Status.DISCONNECTED) ? "Disconnected" :
                ""
                ;
        callbackContext.success(status);
    }

    @Override // FoundAvailableDeviceListener
    public void onAvailableDeviceFound(Device device) {
        if (device == null) return;

        String id = device.getDeviceID();
        String name = device.getDeviceName();
        // The first device object seen for an ID stays in the map; the connect branch below still
        // uses the freshly found object.
        if (!devices.containsKey(id)) {
            devices.put(id, device);
        }

        // Immediately send the new device back to the JavaScript caller when Scanning
        if (currentStatus == Status.SCANNING) {
            if (currentCallbackContext != null) {
                JSONObject value = new JSONObject();
                try {
                    this.JSONProperty(value, "address", id);
                    this.JSONProperty(value, "name", name);
                } catch (Exception e) {}

                // Keeping the callback open lets the same JavaScript callback receive every
                // further device of this scan, for example {"address":id,"name":name} for each.
                PluginResult result = new PluginResult(PluginResult.Status.OK, value);
                result.setKeepCallback(true);
                currentCallbackContext.sendPluginResult(result);
            }

            return;
        }

        // We found the device we are looking for
        // Now we'll finish the connection process
        if (currentStatus == Status.CONNECTING && id.equals(currentDeviceID)) {
            deviceManager.stopFindingDevices();
            deviceManager.setFoundAvailableDeviceListener(null);
            currentDevice = device;
            currentDevice.setConnectionListener(this);
            currentDevice.setReceiveDataListener(this);
            currentDevice.setErrorListener(this);
            try {
                currentDevice.connect();
            } catch (Exception e) {
                currentCallbackContext.error(e.getMessage());
            }

            return;
        }
    }

    @Override //  ConnectionListener
    public void onConnectionStateChanged(Device device, Device.ConnectionState state) {
        try {
            if (state == Device.ConnectionState.disconnected) {
                if (currentStatus == Status.CONNECTED) { // Lost connection?
                    // The helper gets the current device, and the stored callback stays open, so
                    // data after a successful reconnection goes to the same JavaScript callback.
                    currentReconnection =
                            new ReconnectionHelper(currentDevice, cordova.getActivity().getApplicationContext());
                    currentReconnection.setReconnectListener(this);
                    currentReconnection.setErrorListener(this);
                    currentReconnectionStatus = ReconnectionStatus.ACTIVE;
                    currentReconnection.startReconnecting();

                    return;
                }

                // A drop while CONNECTING is a failed connect attempt.
                if (currentCallbackContext != null && currentStatus == Status.CONNECTING) {
                    currentCallbackContext.error("Device is not available");
                } else if (currentCallbackContext != null) {
                    // Reached for a disconnect the user asked for (`DISCONNECTING`) or any other
                    // non-connecting state, which the caller sees as success.
                    currentCallbackContext.success();
                }
                currentStatus = Status.DISCONNECTED;
                currentCallbackContext = null;
                // Removing the listeners stops the dropped device's later callbacks from changing
                // this plugin's state.
                currentDevice.setReceiveDataListener(null);
                currentDevice.setConnectionListener(null);
                currentDevice.setErrorListener(null);
                currentDevice = null;
                currentDeviceID = null;

                return;
            }

            if (state == Device.ConnectionState.connected) {
                try {
                    if (currentDevice != null && currentDevice instanceof BleDevice) {
                        // The status becomes `CONNECTED` only when the BLE set-up finishes. The
                        // connect callback then gets an empty OK result and stays open for
                        // measurement data. If a command is stored, for example `DistanceDC` left
                        // from before a lost connection, it is sent again.
                        currentDevice.startBTConnection(new Device.BTConnectionCallback() {
                            @Override
                            public void onFinished() {
                                currentStatus = Status.CONNECTED;

                                if (currentCallbackContext != null) {
                                    PluginResult result = new PluginResult(PluginResult.Status.OK, "");
                                    result.setKeepCallback(true);
                                    currentCallbackContext.sendPluginResult(result);

                                    if (currentCommand != null && currentCommand.length() > 0) {
                                        // A null callback is fine here because `command` never
                                        // uses its callback argument.
                                        command(new JSONArray(Arrays.asList(currentCommand)), null);
                                    }
                                }
                            }
                        });

                        return;
                    }

                    // A connected device that is not a `BleDevice` is reported as unavailable, and
                    // the status returns to `DISCONNECTED`.
                    if (currentCallbackContext != null) {
                        currentCallbackContext.error("Device is not available");
                    }
                    currentStatus = Status.DISCONNECTED;
                    currentCallbackContext = null;

                    return;
                } catch (Exception e) {
                    if (currentCallbackContext != null) {
                        currentCallbackContext.error(e.getMessage());
                    }
                    currentStatus = Status.DISCONNECTED;
                    currentCallbackContext = null;

                    return;
                }
            }
        } catch (Exception e) {
            if (currentCallbackContext != null) {
                currentCallbackContext.error(e.getMessage());
            }
            currentStatus = Status.DISCONNECTED;
            currentCallbackContext = null;

            return;
        }
    }

    @Override // ReconnectListener
    public void onReconnect(Device device) {
        if (device == null) return;

        currentDevice = device;
        currentDeviceID = currentDevice.getDeviceID();
        currentDevice.setConnectionListener(this);
        currentDevice.setReceiveDataListener(this);
        currentDevice.setErrorListener(this);
        currentReconnection.setReconnectListener(null);
        currentReconnection.setErrorListener(null);
        currentReconnection = null;
        currentReconnectionStatus = ReconnectionStatus.IDLE;

        try {
            onConnectionStateChanged(currentDevice, currentDevice.getConnectionState());
        } catch (Exception e) {}
    }

    @Override // ErrorListener
    public void onError(ErrorObject errorObject, Device device) {
        Log.e(TAG, errorObject.getErrorMessage());

        if (currentCallbackContext != null) {
            currentCallbackContext.error(errorObject.getErrorMessage());
        }
        currentStatus = Status.DISCONNECTED;
        currentCallbackContext = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Status previousStatus = currentStatus;
        currentStatus = Status.DISCONNECTED;
        currentCallbackContext = null;
        if (previousStatus == Status.SCANNING) {
            deviceManager.stopFindingDevices();
            deviceManager.setFoundAvailableDeviceListener(null);
        }
        if (currentDevice != null) {
            currentDevice.setReceiveDataListener(null);
            currentDevice.setConnectionListener(null);
            currentDevice.setErrorListener(null);
            currentDevice = null;
            currentDeviceID = null;
        }
        stopReconnection();
        deviceManager.setErrorListener(null);
    }

    /** Detaches a running reconnection, so that it no longer hands a device back to this plugin. */
    private void stopReconnection() {
        if (currentReconnection != null) {
            currentReconnection.setReconnectListener(null);
            currentReconnection.setErrorListener(null);
            currentReconnection = null;
            currentReconnectionStatus = ReconnectionStatus.IDLE;
        }
    }

    @Override // ReceivedDataListener
    public void onAsyncDataReceived(ReceivedData receivedData) {
        if (currentCallbackContext == null) return;

        JSONObject value = null;
        if (receivedData.dataPacket instanceof ReceivedWifiDataPacket) {
            value = getWifiInformation((ReceivedWifiDataPacket) receivedData.dataPacket);
        } else if (receivedData.dataPacket instanceof ReceivedYetiDataPacket) {
            value = getYetiInformation((ReceivedYetiDataPacket) receivedData.dataPacket);
        } else if (receivedData.dataPacket instanceof ReceivedBleDataPacket) {
            value = getBleInformation((ReceivedBleDataPacket) receivedData.dataPacket);
        }
        if (value != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, value);
            result.setKeepCallback(true);
            currentCallbackContext.sendPluginResult(result);
        }
    }

    /**
     * The distance is wrapped in a `MeasuredValue`, given unit 2 and converted, and both the
     * converted value and its unit string are reported. If a later step throws, the object made
     * first is still returned, possibly missing keys.
     */
    private JSONObject getWifiInformation(ReceivedWifiDataPacket wifiDataPacket) {
        JSONObject value = null;
        try {
            value = new JSONObject();
            MeasuredValue distance = new MeasuredValue(wifiDataPacket.getDistance());
            distance.setUnit(2);
            distance.convertDistance();
            this.JSONProperty(value, "Distance", distance.getConvertedValue());
            this.JSONProperty(value, "DistanceUnits", distance.getUnitStr());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return value;
    }

    /**
     * `dataId` selects the handling. Only basic measurements, quaternions and DISTOCOM events "1"
     * and "3" produce an object; every other case, including unknown IDs, returns null, so nothing
     * reaches JavaScript.
     */
    private JSONObject getYetiInformation(ReceivedYetiDataPacket yetiDataPacket) {
        JSONObject value = null;
        try {
            switch (yetiDataPacket.dataId) {
                case "IMU_BASIC_MEASUREMENTS":
                    value = new JSONObject();
                    MeasuredValue distance = new MeasuredValue(yetiDataPacket.getBasicMeasurements().getDistance());
                    distance.setUnit(2);
                    // Converts through the static `MeasurementConverter` and reads value and unit
                    // from the returned object rather than from `distance`.
                    MeasuredValue converted = MeasurementConverter.convertDistance(distance);
                    this.JSONProperty(value, "Distance", converted.getConvertedValue());
                    this.JSONProperty(value, "DistanceUnits", converted.getUnitStr());
                    // The timestamp-and-flags value is passed through unchanged.
                    this.JSONProperty(value, "Timestamp", yetiDataPacket.getBasicMeasurements().getTimestampAndFlags());

                    Log.i(TAG, String.format("Distance: %s %s", converted.getConvertedValue(), converted.getUnitStr()));

                    break;
                case "IMU_QUATERNION":
                    value = new JSONObject();
                    // Extract quaternion components
                    float x = yetiDataPacket.getQuaternion().getQuaternion_X();
                    float y = yetiDataPacket.getQuaternion().getQuaternion_Y();
                    float z = yetiDataPacket.getQuaternion().getQuaternion_Z();
                    float w = yetiDataPacket.getQuaternion().getQuaternion_W();

                    // Normalize the quaternion
                    float norm = (float) Math.sqrt(x * x + y * y + z * z + w * w);
                    x /= norm;
                    y /= norm;
                    z /= norm;
                    w /= norm;

                    // Heading, taken from the rotation about the X axis
                    double heading = Math.atan2(2.0 * (w * x + y * z), 1.0 - 2.0 * (x * x + y * y));

                    // Calculate tilt (pitch)
                    double sinPitch = 2.0 * (w * y - z * x);
                    double pitch;

                    // Rounding can push `sinPitch` just past ±1, where `asin` would return NaN;
                    // the pitch is then clamped to ±90 degrees with the matching sign.
                    if (Math.abs(sinPitch) >= 1) {
                        pitch = Math.copySign(Math.PI / 2, sinPitch);
                    } else {
                        pitch = Math.asin(sinPitch);
                    }

                    // Rotation about the Z axis
                    double yaw = Math.atan2(2.0 * (w * z + x * y), 1.0 - 2.0 * (y * y + z * z));

                    // Only the heading is reported, converted to degrees in -180..180. For example
                    // x = w = 0.7071 with y = z = 0 gives atan2(1, 0) = 90 degrees.
                    this.JSONProperty(value, "Heading", Math.toDegrees(heading));
                    this.JSONProperty(value, "Timestamp", yetiDataPacket.getQuaternion().getTimestampAndFlags());

                    Log.i(TAG, String.format("Heading: %s degrees", Math.toDegrees(heading)));
                    break;
                case "IMU_DISTOCOM_EVENT":
                    // The trimmed message "1" maps to a `Cancel` event and "3" to `Exit`; any
                    // other message leaves `value` null and is only logged.
                    switch (yetiDataPacket.getDistocomReceivedMessage().trim()) {
                        case "1":
                            value = new JSONObject();
                            this.JSONProperty(value, "Event", "Cancel");
                            break;
                        case "3":
                            value = new JSONObject();
                            this.JSONProperty(value, "Event", "Exit");
                            break;
                    }
                    Log.i(TAG, yetiDataPacket.getDistocomReceivedMessage());
                    break;
                // Received and transmitted DISTOCOM messages are only logged, never sent to
                // JavaScript.
                case "IMU_DISTOCOM_RECEIVE":
                    Log.i(TAG, yetiDataPacket.getDistocomReceivedMessage());
                    break;
                case "IMU_DISTOCOM_TRANSMIT":
                    Log.i(TAG, yetiDataPacket.getDistocomReceivedMessage());
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return value;
    }

    /**
     * Only `DS_DISTANCE` packets produce an object, converted the same way as Wi-Fi distances; any
     * other ID returns null.
     */
    private JSONObject getBleInformation(ReceivedBleDataPacket bleDataPacket) {
        JSONObject value = null;
        try {
            switch (bleDataPacket.dataId) {
                case "DS_DISTANCE":
                    value = new JSONObject();
                    MeasuredValue distance = new MeasuredValue(bleDataPacket.getDistance());
                    distance.setUnit(2);
                    distance.convertDistance();
                    this.JSONProperty(value, "Distance", distance.getConvertedValue());
                    this.JSONProperty(value, "DistanceUnits", distance.getUnitStr());

                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return value;
    }

    /**
     * Null is stored as `JSONObject.NULL`, so the key is present with a JSON null; a plain null
     * passed to `put` would remove the key instead. Errors from `put`, such as those for NaN or
     * infinite numbers, are ignored and leave the key absent.
     */
    private void JSONProperty(JSONObject data, String propertyName, Object value) {
        try {
            if (value == null) {
                data.put(propertyName, JSONObject.NULL);
            } else {
                data.put(propertyName, value);
            }
        } catch (Exception e) {}
    }
}
