/*
 * Drives Disto as a Cordova app's JavaScript would, through Host.exec, with the stub
 * DeviceManager's devicesInRange list standing for the meters nearby. Each test checks the exact
 * list of replies that Host's web view records, in the form "ID STATUS message", plus " (kept)"
 * while the callback stays open. Replies can arrive after exec returns, so tests that expect them
 * wait with Host.await, which polls for up to two seconds. DeviceManager and LeicaSdk keep static
 * state that outlives a test, and each new Host empties devicesInRange.
 */
package com.peltarex.cordova.disto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import ch.leica.sdk.Devices.BleDevice;
import ch.leica.sdk.Devices.Device;
import ch.leica.sdk.LeicaSdk;
import ch.leica.sdk.commands.ReceivedYetiDataPacket;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistoTest {
    Host host;
    BleDevice meter;

    @Before
    public void setUp() {
        host = new Host();
        // A fresh BLE meter 2.5 m away for each test; at the 1000 factor of the stub's "mm" unit,
        // DistanceDC replies with 2500 mm.
        meter = new BleDevice("BLE-1", "BLE meter");
        meter.distance = 2.5;
        host.deviceManager.devicesInRange.add(meter);
    }

    /** Connects to the meter, whose empty OK result is the host's latest reply. */
    void connect() throws Exception {
        // No startScan is needed first: connectToAnUnknownIdSearchesForItFirst shows that connect
        // searches for the ID itself.
        host.exec("c", "connect", "BLE-1");
        assertEquals("c OK \"\" (kept)", host.replies.get(host.replies.size() - 1));
    }

    /**
     * Clears replies first, so the list then holds only the status reply; assert on earlier
     * replies before calling it.
     */
    void status(String expected) throws Exception {
        host.replies.clear();
        host.exec("s", "status");
        assertEquals(Arrays.asList("s OK \"" + expected + "\""), host.replies);
    }

    @Test
    public void loadReadsTheCommandsListFromTheAppsAssets() throws Exception {
        // Resets the SDK's static state so that the new Host's load must run init again, which
        // fills commands from the app's assets.
        LeicaSdk.isInit = false;
        LeicaSdk.commands = new String[0];
        host = new Host();
        assertTrue(LeicaSdk.isInit);
        assertArrayEquals(new String[] {"DistanceDC"}, LeicaSdk.commands);
        status("");
    }

    @Test
    public void startScanReportsEachMeterOnOneOpenCallbackAndIgnoresARepeat() throws Exception {
        host.deviceManager.devicesInRange.add(new Device("WIFI-1", "Wi-Fi meter"));
        // The second startScan during the open scan adds no reply, so both meters appear once
        // each, on callback a only.
        host.exec("a", "startScan");
        host.exec("b", "startScan");
        assertEquals(Arrays.asList("a OK {\"address\":\"BLE-1\",\"name\":\"BLE meter\"} (kept)",
                "a OK {\"address\":\"WIFI-1\",\"name\":\"Wi-Fi meter\"} (kept)"), host.replies);
        status("Scanning");
    }

    @Test
    public void stopScanAnswersOnlyWhileScanning() throws Exception {
        // With no scan running, stopScan adds no reply. After a scan it answers "OK" without
        // keeping the callback open.
        host.exec("a", "stopScan");
        host.exec("b", "startScan");
        host.exec("c", "stopScan");
        assertEquals(Arrays.asList("b OK {\"address\":\"BLE-1\",\"name\":\"BLE meter\"} (kept)", "c OK \"OK\""),
                host.replies);
        status("Disconnected");
    }

    @Test
    public void devicesListsTheIdsOfTheLastScan() throws Exception {
        // Before any scan the list is empty. Afterwards the message is a JSON string that holds
        // the quoted ID.
        host.exec("a", "devices");
        host.exec("b", "startScan");
        host.exec("c", "devices");
        assertEquals(Arrays.asList("a OK \"\"", "b OK {\"address\":\"BLE-1\",\"name\":\"BLE meter\"} (kept)",
                "c OK \"\\\"BLE-1\\\"\""), host.replies);
    }

    @Test
    public void connectToAFoundMeterAndMeasure() throws Exception {
        host.exec("a", "startScan");
        host.replies.clear();
        connect();
        // No argument is given, yet the measurement arrives on connect's callback c rather than on
        // m. It is index 1 because replies were cleared before connect.
        host.exec("m", "command");
        assertEquals("c OK {\"Distance\":2500,\"DistanceUnits\":\"mm\"} (kept)", host.await(2).get(1));
        status("Connected");
    }

    @Test
    public void connectToAnUnknownIdSearchesForItFirst() throws Exception {
        // Puts another meter first in the list, so the search meets it before BLE-1.
        host.deviceManager.devicesInRange.add(0, new BleDevice("BLE-0", "other meter"));
        connect();
        status("Connected");
    }

    @Test
    public void connectErrors() throws Exception {
        host.deviceManager.devicesInRange.add(new Device("WIFI-1", "Wi-Fi meter"));
        // Expected replies in order: a has no ID; b names a Wi-Fi meter, whose stub
        // startBTConnection throws; d's link drops instead of calling back. b and d give the same
        // message.
        host.exec("a", "connect");
        host.exec("b", "connect", "WIFI-1");
        // The link drops during startBTConnection, so onFinished is never called.
        host.deviceManager.devicesInRange.add(new BleDevice("BLE-2", "meter whose link drops") {
            @Override
            public void startBTConnection(BTConnectionCallback callback) {
                disconnect();
            }
        });
        host.exec("d", "connect", "BLE-2");
        host.deviceManager.devicesInRange.clear();
        host.exec("c", "connect", "BLE-1"); // an SDK error: found by b's search, out of range now
        assertEquals(Arrays.asList("a ERROR \"Choose a device to connect\"", "b ERROR \"Device is not available\"",
                "d ERROR \"Device is not available\"", "c ERROR \"BLE-1 is out of range\""), host.replies);
        status("Disconnected");
    }

    @Test
    public void withoutPermissionsOrLocationNeitherScanNorConnectStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions missing for startScan, then granted again but with network location off for
        // connect; both give the same refusal.
        shadowOf(app).denyPermissions(Host.PERMISSIONS);
        host.exec("a", "startScan");
        shadowOf(app).grantPermissions(Host.PERMISSIONS);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        host.exec("b", "connect", "BLE-1");
        assertEquals(Arrays.asList("a ERROR \"Please enable Location and Nearby Devices\"",
                "b ERROR \"Please enable Location and Nearby Devices\""), host.replies);
    }

    @Test
    public void aCommandTheMeterDoesNotOfferSendsNothing() throws Exception {
        connect();
        // DistanceXY is not in the commands read from the assets (only DistanceDC), so after
        // connect's reply nothing follows. await then waits the full two seconds.
        host.exec("m", "command", "DistanceXY");
        assertEquals(1, host.await(2).size());
    }

    @Test
    public void imuPackets() throws Exception {
        connect();
        host.replies.clear();
        // The packet's 1.5 m becomes 1500 mm with Timestamp 42. The expected replies show that
        // event " 1 " maps to Cancel and "3" to Exit, while event "2" and the RECEIVE packet add
        // nothing.
        meter.send(new ReceivedYetiDataPacket("IMU_BASIC_MEASUREMENTS",
                new ReceivedYetiDataPacket.BasicMeasurements(1.5, 42), null, null));
        meter.send(new ReceivedYetiDataPacket("IMU_DISTOCOM_EVENT", null, null, " 1 "));
        meter.send(new ReceivedYetiDataPacket("IMU_DISTOCOM_EVENT", null, null, "3"));
        meter.send(new ReceivedYetiDataPacket("IMU_DISTOCOM_EVENT", null, null, "2"));
        meter.send(new ReceivedYetiDataPacket("IMU_DISTOCOM_RECEIVE", null, null, "1"));
        assertEquals(Arrays.asList("c OK {\"Distance\":1500,\"DistanceUnits\":\"mm\",\"Timestamp\":42} (kept)",
                "c OK {\"Event\":\"Cancel\"} (kept)", "c OK {\"Event\":\"Exit\"} (kept)"), host.replies);
    }

    @Test
    public void headingOfAQuaternionInDegrees() throws Exception {
        connect();
        // A turn of 90 degrees about the X axis, not normalised
        meter.send(new ReceivedYetiDataPacket("IMU_QUATERNION", null,
                new ReceivedYetiDataPacket.Quaternion(2, 0, 0, 2, 7), null));
        // Index 0 is connect's reply. The " (kept)" suffix and the "c OK " prefix are stripped to
        // leave the JSON value.
        String reply = host.replies.get(1);
        JSONObject value = new JSONObject(reply.substring("c OK ".length(), reply.length() - " (kept)".length()));
        assertEquals(90, value.getDouble("Heading"), 1e-4);
        assertEquals(7, value.getLong("Timestamp"));
    }

    @Test
    public void disconnectAnswersAndClearsTheLastCommand() throws Exception {
        // disconnect answers "OK" even with no meter connected. In this test's list, replies 1 and
        // 2 are connect's and the measurement, so e's is index 3.
        host.exec("d", "disconnect");
        connect();
        host.exec("m", "command");
        host.await(3);
        host.exec("e", "disconnect");
        assertEquals(Arrays.asList("d OK \"OK\"", "e OK \"OK\""),
                Arrays.asList(host.replies.get(0), host.replies.get(3)));
        status("Disconnected");
        connect();
        meter.disconnect(); // the link comes back with no command to resend
        // Both c replies are connect's empty one, with no measurement after the reconnect. Since
        // only three replies come, await runs its full two seconds.
        assertEquals(Arrays.asList("s OK \"Disconnected\"", "c OK \"\" (kept)", "c OK \"\" (kept)"), host.await(4));
    }

    @Test
    public void aLostLinkComesBackAndResendsTheLastCommand() throws Exception {
        connect();
        host.exec("m", "command");
        host.await(2);
        meter.disconnect();
        // Replies 0 and 1 are the first connect and measurement; the reconnect repeats both on
        // callback c.
        assertEquals(Arrays.asList("c OK \"\" (kept)", "c OK {\"Distance\":2500,\"DistanceUnits\":\"mm\"} (kept)"),
                host.await(4).subList(2, 4));
        status("Connected");
    }

    @Test
    public void aLostLinkThatCannotComeBackIsAnError() throws Exception {
        connect();
        // With no meter in range, the reconnection fails, and the error arrives on connect's
        // callback c.
        host.deviceManager.devicesInRange.clear();
        meter.disconnect();
        assertEquals("c ERROR \"BLE-1 is out of range\"", host.replies.get(1));
        status("Disconnected");
    }

    @Test
    public void onDestroyDetachesTheMeterAndUnknownActionsAreRefused() throws Exception {
        connect();
        host.disto.onDestroy();
        // After onDestroy, neither this packet nor the dropped link adds a reply. An unknown
        // action returns false with no reply, leaving only connect's.
        meter.send(new ReceivedYetiDataPacket("IMU_DISTOCOM_EVENT", null, null, "1"));
        meter.disconnect();
        assertFalse(host.exec("x", "reset"));
        assertEquals(1, host.replies.size());
        status("Disconnected");
    }
}
