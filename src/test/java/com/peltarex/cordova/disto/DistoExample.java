package com.peltarex.cordova.disto;

import ch.leica.sdk.Devices.BleDevice;
import ch.leica.sdk.Devices.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: a Cordova app loads Disto with two meters in range and makes the calls that its
 * JavaScript would, printing each reply. Run it with: mvn -q test -Dtest=DistoExample
 */
@RunWith(RobolectricTestRunner.class)
public class DistoExample {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        BleDevice bleMeter = new BleDevice("BLE-1", "BLE meter");
        bleMeter.distance = 2.5;
        host.deviceManager.devicesInRange.add(bleMeter);
        host.deviceManager.devicesInRange.add(new Device("WIFI-1", "Wi-Fi meter"));

        host.exec("startScan", "startScan");
        host.exec("stopScan", "stopScan");
        host.exec("devices", "devices");
        host.exec("connect", "connect", "BLE-1");
        host.exec("command", "command", "DistanceDC");
        host.await(6);
        host.exec("status", "status");
        host.exec("disconnect", "disconnect");
        for (String reply : host.replies) {
            System.out.println(reply);
        }
    }
}
