package com.peltarex.cordova.disto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.appcompat.app.AppCompatActivity;

import ch.leica.sdk.Devices.DeviceManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * The host's part: a Cordova app on Android that loads Disto as Cordova's PluginManager does and
 * passes it JavaScript's calls. The web view only records each result that reaches JavaScript.
 */
class Host {
    static final String[] PERMISSIONS = {
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_WIFI_STATE",
            "android.permission.CHANGE_WIFI_STATE", "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT"};

    final Disto disto = new Disto();
    final DeviceManager deviceManager;
    /** Each result as JavaScript gets it, after its callback ID: "ID STATUS message", "(kept)" when the callback stays open. */
    final List<String> replies = new CopyOnWriteArrayList<String>();
    private final CordovaWebView webView;

    /** On a phone with the permissions granted, BLE and network location on. */
    Host() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        replies.add(args[1] + " " + PluginResult.Status.values()[result.getStatus()] + " "
                                + result.getMessage() + (result.getKeepCallback() ? " (kept)" : ""));
                    }
                    return null;
                });
        disto.privateInitialize("Disto", new CordovaInterfaceImpl(activity), webView, null);
        deviceManager = DeviceManager.getInstance(activity);
        deviceManager.devicesInRange.clear();
    }

    /** cordova.exec(ok, err, "Disto", action, args) under the callback ID id. */
    boolean exec(String id, String action, Object... args) throws JSONException {
        return disto.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext(id, webView));
    }

    /** The replies so far, once there are at least count of them, or after two seconds. */
    List<String> await(int count) throws InterruptedException {
        for (int i = 0; i < 40 && replies.size() < count; i++) {
            Thread.sleep(50);
        }
        return new ArrayList<String>(replies);
    }
}
