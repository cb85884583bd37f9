/*
 * Drives the DisneyBLE plug-in through Robolectric's Bluetooth shadows and checks what it reports.
 * setUp resets the singleton, gives it an activity with BLE switched on, and installs a listener
 * that turns every callback into one string in heard. Messages land as "type,message" and data as
 * "peripheral,characteristic,base64", with the trailing newline trimmed, so each test compares
 * heard against the exact sequence it expects. Helpers at the end build the remote side: connect
 * makes a bonded device offering 180D, serve opens the plug-in's GATT server, and
 * recordNotifications and subscribe act for a central. Tests reach private state such as
 * mGattServer and _instance by reflection or direct access, so renaming those fields breaks them.
 */
package com.evtetec.ble;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.IBluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/** Robolectric plays the phone, its radio and the remote devices; answers are heard through the listener. */
@RunWith(RobolectricTestRunner.class)
public class DisneyBLETest
{
    /**
     * One address serves as the remote peripheral in connect and as the remote central in the
     * server tests. The plug-in names peripherals by address in its messages and in every call
     * that targets one.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * These are the 128-bit forms of the 16-bit Bluetooth ids 180D, 180F, 2A37 and 2902 on the
     * Bluetooth base UUID, in the lower case that UUID.toString gives. Tests pass the short forms
     * to the plug-in and expect these exact strings back in its messages.
     */
    static final String HEART_RATE = "0000180d-0000-1000-8000-00805f9b34fb";
    static final String BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";
    static final String MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    static final String CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Holds every message and data callback in arrival order. Most tests compare the whole list,
     * so one extra or missing report from the plug-in fails them.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private DisneyBLE ble;

    @Before
    public void setUp()
    {
        // Clears the singleton so that getInstance below builds a new plug-in for this test's
        // activity, instead of returning the previous test's one with its listener and state.
        DisneyBLE._instance = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The plug-in is handed no context in these calls, so currentActivity is set before
        // getInstance and before any call that needs the application.
        UnityPlayer.currentActivity = activity;
        app = activity.getApplication();
        // BLE support is reported as present; startSaysInitializedOrWhyNot switches it off to get
        // the not-available error.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, bleInitialize reports "Bluetooth LE Not Enabled" instead of
        // Initialized, as startSaysInitializedOrWhyNot shows.
        adapter.enable();
        ble = DisneyBLE.getInstance();
        ble.setListener(new DisneyBLE.DisneyBLEListener()
        {
            public void bleMessageHandler(int type, String message)
            {
                // Messages are kept as "type,message", for example "1,Initialized"; parts after
                // the message name are joined with ~ by the plug-in.
                heard.add(type + "," + message);
            }

            public void bleDataHandler(String peripheralUuid, String dataUuid, String data)
            {
                // trim drops the trailing newline that comes with the base64 data, so a read of 00
                // 48 is heard as "AEg=" rather than the "AEg=\n" seen in
                // listenerGetsEachMessageAndData.
                heard.add(peripheralUuid + "," + dataUuid + "," + data.trim());
            }
        });
    }

    @Test
    public void bridgeSharesOneInstanceAndSendsToTheReceiverObject()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The UnityPlayer in the test build prints each UnitySendMessage call, so standard output
        // is captured to see what the receiver object would be sent.
        System.setOut(new PrintStream(printed, true));
        try
        {
            ble.setReceiverObject("Player");
            ble.bleInitialize(true, true);
        }
        finally
        {
            // Restored in finally so that a failing bleInitialize cannot leave System.out
            // redirected for later tests, or leave the receiver set to Player.
            System.setOut(out);
            ble.setReceiverObject("NetControl");
        }
        assertSame(ble, DisneyBLE.getInstance());
        assertEquals(1, ble.testGetInt());
        // The printed line shows the message went to the receiver object's bleMessageHandler as
        // "type,message", besides reaching the listener.
        assertTrue(printed.toString().contains("Player.bleMessageHandler: 1,Initialized"));
    }

    @Test
    public void listenerGetsEachMessageAndData()
    {
        List<Object> got = new ArrayList<>();
        ble.setListener(new DisneyBLE.DisneyBLEListener()
        {
            public void bleMessageHandler(int type, String message)
            {
                got.addAll(List.of(type, message));
            }

            public void bleDataHandler(String peripheralUuid, String dataUuid, String data)
            {
                got.addAll(List.of(peripheralUuid, dataUuid, data));
            }
        });
        // The static entry points reach the listener of the current instance. This listener does
        // not trim, so the two bytes 00 48 arrive as base64 "AEg=\n" with its newline.
        DisneyBLE.gotBLEMessage(DisneyBLE.BLE_MESSAGE_Initialized, "Initialized");
        DisneyBLE.gotBLEData(ADDRESS, MEASUREMENT, new byte[] {0, 72}, 2);
        assertEquals(List.of(1, "Initialized", ADDRESS, MEASUREMENT, "AEg=\n"), got);
    }

    @Test
    public void permissionNeedsBothLocationPermissions()
    {
        // A fresh Robolectric application has neither permission, and fine location alone still
        // gives false; true comes once both location permissions are granted.
        assertFalse(DisneyBLE.isBLEPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(DisneyBLE.isBLEPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(DisneyBLE.isBLEPermission(app));
    }

    @Test
    public void startSaysInitializedOrWhyNot()
    {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Traced: without FEATURE_BLUETOOTH_LE, initialization reports error 3 and nothing else.
        // bleDeInitialize still reports 2 after that failed start. With the feature back, it
        // reports 1. After the adapter is disabled, a second bleInitialize reports the not-enabled
        // error rather than another Initialized.
        ble.bleInitialize(true, true);
        ble.bleDeInitialize();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ble.bleInitialize(true, true);
        adapter.disable();
        ble.bleInitialize(true, true);
        assertEquals(List.of("3,Error~Bluetooth Low Energy Not Available", "2,DeInitialized", "1,Initialized", "3,Error~Bluetooth LE Not Enabled"), heard);
    }

    @Test
    public void stopUnregistersTheReceiverAndClosesTheServer()
    {
        ble.bleInitialize(true, true);
        // Read through reflection before stopping, so the server object can still be checked for
        // closing after bleDeInitialize.
        BluetoothGattServer server = ReflectionHelpers.getField(ble, "mGattServer");
        // Pausing leaves exactly one receiver registered, which bleDeInitialize then removes.
        ble.blePause(true);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        ble.bleDeInitialize();
        // A second stop is expected to report DeInitialized again and not fail, giving two 2
        // messages.
        ble.bleDeInitialize();
        assertEquals(List.of("1,Initialized", "2,DeInitialized", "2,DeInitialized"), heard);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(shadowOf(server).isClosed());
    }

    @Test
    public void stopClosesConnectionsAndTheScan()
    {
        BluetoothGatt gatt = connect();
        // An empty id list scans without filters. Stopping must then close the open gatt and leave
        // the scanner with no callback.
        ble.bleScanForPeripheralsWithServices("");
        ble.bleDeInitialize();
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void peripheralNameNamesTheAdapter()
    {
        // The tests pass (true, false) before acting as a central (scan, connect) and (false,
        // true) before opening the server or advertising. Here neither is asked for, and naming
        // the adapter still works.
        ble.bleInitialize(false, false);
        ble.blePeripheralName("Toy");
        assertEquals("Toy", adapter.getName());
    }

    @Test
    public void advertisingCarriesTheServiceUuid()
    {
        ble.bleInitialize(false, true);
        ble.bleStartAdvertising(HEART_RATE);
        ble.bleStopAdvertising();
        // Stopping advertising adds no message, so only Initialized and StartedAdvertising are
        // heard; the advertised data keeps the service id given to bleStartAdvertising.
        assertEquals(List.of(ParcelUuid.fromString(HEART_RATE)), shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());
        assertEquals(List.of("1,Initialized", "5,StartedAdvertising"), heard);
    }

    @Test
    public void serverServiceHoldsTheCharacteristicAndNotifiesNewValues()
    {
        BluetoothGattCharacteristic c = serve(PROPERTY_READ | PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattServer server = ReflectionHelpers.getField(ble, "mGattServer");
        // Notifications reach a recording proxy in place of the radio, so each central that gets
        // one appears in notified.
        List<String> notified = recordNotifications(server);
        BluetoothDevice central = ShadowBluetoothDevice.newInstance(ADDRESS);
        subscribe(server, central, c, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The same central subscribing twice must still get one notification per update, as
        // notified ends with ADDRESS just once.
        subscribe(server, central, c, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        // Traced: this update sets c to 02 and notifies the central once. After the disconnection
        // the plug-in reports 99 and then 5, and the second update notifies nobody. After the
        // characteristic is removed, the update to 03 no longer touches c, so c keeps 02.
        ble.bleUpdateCharacteristicValue(MEASUREMENT, new byte[] {2});
        shadowOf(server).notifyDisconnection(central);
        ble.bleUpdateCharacteristicValue(MEASUREMENT, new byte[] {2});
        ble.bleRemoveCharacteristic(MEASUREMENT);
        ble.bleUpdateCharacteristicValue(MEASUREMENT, new byte[] {3});
        // Removing the service and creating it again reports ServiceAdded a second time.
        ble.bleRemoveService(HEART_RATE);
        ble.bleCreateService(HEART_RATE, true);

        assertArrayEquals(new byte[] {2}, c.getValue());
        assertEquals(List.of(ADDRESS), notified);
        assertEquals(List.of("1,Initialized", "4,ServiceAdded~" + HEART_RATE, "99,CentralDisonnected", "5,StartedAdvertising", "4,ServiceAdded~" + HEART_RATE), heard);
    }

    @Test
    public void remoteCentralConnectsWritesAndReads()
    {
        BluetoothGattCharacteristic c = serve(PROPERTY_READ | PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattServer server = ReflectionHelpers.getField(ble, "mGattServer");
        BluetoothDevice central = ShadowBluetoothDevice.newInstance(ADDRESS);
        heard.clear();

        // A central's connection is reported as 99, followed by a 5 StartedAdvertising message.
        shadowOf(server).notifyConnection(central);
        // Write request 1 asks for a response. The plug-in keeps 05 06 as the value and reports it
        // base64-encoded as "BQY=\n" in a 9 message, untrimmed because it comes through
        // bleMessageHandler.
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, c, false, true, 0, new byte[] {5, 6});
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(central, 2, 0, c);
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(central, 3, 1, c);

        assertEquals(List.of("99,CentralConnected", "5,StartedAdvertising", "9,PeripheralReceivedWriteData~" + MEASUREMENT + "~BQY=\n"), heard);
        // Responses are kept in order: index 0 answers the write, index 1 the read at offset 0
        // with the whole value 05 06, and index 2 the read at offset 1 with only 06. Reads are
        // therefore answered from the requested offset.
        assertArrayEquals(new byte[] {5, 6}, shadowOf(server).getResponses().get(1));
        assertArrayEquals(new byte[] {6}, shadowOf(server).getResponses().get(2));
    }

    @Test
    public void serverDropsUnknownWritesUnsubscribesAndBondsForMitm()
    {
        BluetoothGattCharacteristic c = serve(PROPERTY_NOTIFY | PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM);
        BluetoothGattServer server = ReflectionHelpers.getField(ble, "mGattServer");
        BluetoothDevice central = ShadowBluetoothDevice.newInstance(ADDRESS);
        // setCreatedBond lets the shadow device's bond request succeed, so BOND_BONDED at the end
        // shows the plug-in asked this central to bond, the characteristic needing encrypted MITM
        // writes.
        shadowOf(central).setCreatedBond(true);
        List<String> notified = recordNotifications(server);
        heard.clear();

        shadowOf(server).notifyConnection(central);
        // A write to a characteristic the server does not hold gets neither a response nor a
        // message, even though a response is asked for.
        shadowOf(server).notifyOnCharacteristicWriteRequest(central, 1, new BluetoothGattCharacteristic(UUID.fromString(BATTERY), PROPERTY_WRITE, 0), false, true, 0, new byte[] {5});
        subscribe(server, central, c, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Enabling and then disabling notifications leaves the central unsubscribed, so the update
        // below notifies nobody.
        subscribe(server, central, c, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        ble.bleUpdateCharacteristicValue(MEASUREMENT, new byte[] {2});

        assertEquals(BluetoothDevice.BOND_BONDED, central.getBondState());
        assertEquals(List.of("99,CentralConnected", "5,StartedAdvertising"), heard);
        assertTrue(shadowOf(server).getResponses().isEmpty());
        assertTrue(notified.isEmpty());
    }

    @Test
    public void scanFiltersOnEachIdAndReportsWhatItFinds()
    {
        ble.bleInitialize(true, false);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Advertisement structures are length, type, data: flags 01 06, a complete 16-bit service
        // list 0D 18 (180D, little-endian) and manufacturer data 4C 00 01 02. The Scale lists
        // 181D, and the third result has no scan record at all.
        shadowOf(scanner).addScanResult(scanResult("00:11:22:33:44:01", "Sensor", 2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, 5, 0xFF, 0x4C, 0x00, 0x01, 0x02));
        shadowOf(scanner).addScanResult(scanResult("00:11:22:33:44:02", "Scale", 2, 0x01, 0x06, 3, 0x03, 0x1D, 0x18));
        shadowOf(scanner).addScanResult(new ScanResult(ShadowBluetoothDevice.newInstance("00:11:22:33:44:03"), null, -70, 0L));

        // Ids are separated by |, giving one ScanFilter per id in the given order.
        ble.bleScanForPeripheralsWithServices("180D|180F");
        List<ScanFilter> filters = shadowOf(scanner).getActiveScans().get(0).scanFilters();
        assertEquals(List.of(ParcelUuid.fromString(HEART_RATE), ParcelUuid.fromString(BATTERY)), List.of(filters.get(0).getServiceUuid(), filters.get(1).getServiceUuid()));
        // Only the Sensor offers 180D. Its report is address~name~RSSI~data, with -61 from
        // scanResult and the manufacturer bytes 4C 00 01 02 in base64, "TAABAg==\n".
        assertEquals(List.of("1,Initialized", "7,DiscoveredPeripheral~00:11:22:33:44:01~Sensor~-61~TAABAg==\n"), heard);
        ble.bleStopScan();
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
        // An unfiltered scan also reports the others: the Scale and the record-less device appear
        // as just address and name, the unnamed one as No Name.
        ble.bleScanForPeripheralsWithServices("");
        assertTrue(heard.containsAll(List.of("7,DiscoveredPeripheral~00:11:22:33:44:02~Scale", "7,DiscoveredPeripheral~00:11:22:33:44:03~No Name")));
    }

    @Test
    public void bondedDevicesAreReportedAtOnceOrWhenTheyOfferAnAskedId()
    {
        ble.bleInitialize(true, false);
        BluetoothDevice band = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(band).setName("Band");
        shadowOf(adapter).setBondedDevices(Set.of(band));

        // An empty list reports each bonded device at once. An id list instead starts an SDP id
        // fetch, and the device is reported when an ACTION_UUID broadcast offers an asked id: 180A
        // is not asked and adds nothing, while 180D reports it.
        ble.bleRetrieveListOfPeripheralsWithServices("");
        ble.bleRetrieveListOfPeripheralsWithServices("180D|180F");
        offerUuid(band, "0000180a-0000-1000-8000-00805f9b34fb");
        offerUuid(band, HEART_RATE);

        // One fetch in all, so the empty-list call does not fetch ids.
        assertEquals(1, shadowOf(band).getFetchUuidsWithSdpCount());
        assertEquals(List.of("1,Initialized", "7,DiscoveredPeripheral~" + ADDRESS + "~Band", "7,DiscoveredPeripheral~" + ADDRESS + "~Band"), heard);
    }

    @Test
    public void connectReportsTheServicesAndCharacteristics()
    {
        // Connecting is followed by service discovery: 10 for the connection, then 12 for each
        // service and 13 for each characteristic, using the long lower-case ids. The 7 comes from
        // the retrieve step in connect, with No Name because no name was set.
        connect(new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), PROPERTY_READ, 0));
        assertEquals(List.of("1,Initialized", "7,DiscoveredPeripheral~" + ADDRESS + "~No Name", "10,ConnectedPeripheral~" + ADDRESS,
                "12,DiscoveredService~" + ADDRESS + "~" + HEART_RATE, "13,DiscoveredCharacteristic~" + ADDRESS + "~" + HEART_RATE + "~" + MEASUREMENT), heard);
    }

    @Test
    public void disconnectReportsAndDropsQueuedWrites()
    {
        BluetoothGatt earlier = connect();
        ble.bleInitialize(true, false);
        shadowOf(earlier).notifyDisconnection(ADDRESS);
        // After the remote end disconnects, the plug-in closes that gatt and reports 11.
        assertTrue(shadowOf(earlier).isClosed());
        assertTrue(heard.contains("11,DisconnectedPeripheral~" + ADDRESS));

        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), PROPERTY_WRITE, 0);
        BluetoothGatt gatt = connect(c);
        BluetoothGattCallback plugin = writeTwiceLeavingTheFirstUnanswered(gatt);

        // With the first write unanswered and the second held, disconnecting and then answering
        // the first still reports 15 but never sends the held 02, as the latest write stays 01.
        ble.bleDisconnectPeripheral(ADDRESS);
        plugin.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);

        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(List.of("11,DisconnectedPeripheral~" + ADDRESS, "15,DidWriteCharacteristic~" + MEASUREMENT), heard);
    }

    @Test
    public void rssiIsReported()
    {
        BluetoothGatt gatt = connect();
        shadowOf(gatt).setRssi(-50);
        heard.clear();
        // The shadow answers the RSSI read with -50, reported as 14 with address and value.
        ble.bleReadRSSI(ADDRESS);
        assertEquals(List.of("14,DidReadRSSI~" + ADDRESS + "~-50"), heard);
    }

    @Test
    public void readSendsTheDataOrSaysWhatIsWrong()
    {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), PROPERTY_READ, 0);
        c.setValue(new byte[] {0, 72});
        connect(c);
        heard.clear();

        // Traced: "180D" with "2a37" is found despite the lower case, and its 00 48 reaches the
        // data handler as "AEg=". A partial long form "0000180D-0000-1000" is not a valid id, and
        // "180F" is valid but not offered. The same two checks then hold for the characteristic
        // id, each failure giving one 3 error and no data.
        ble.androidReadCharacteristic(ADDRESS, "180D", "2a37");
        ble.androidReadCharacteristic(ADDRESS, "0000180D-0000-1000", "2A37");
        ble.androidReadCharacteristic(ADDRESS, "180F", "2A37");
        ble.androidReadCharacteristic(ADDRESS, "180D", "00002A37-0000-1000");
        ble.androidReadCharacteristic(ADDRESS, "180D", "2A38");

        assertEquals(List.of(ADDRESS + "," + MEASUREMENT + ",AEg=", "3,Error~Not a Valid Service UUID for Read", "3,Error~Service not found for Read",
                "3,Error~Not a Valid Characteristic UUID for Read", "3,Error~Characteristic not found for Read"), heard);
    }

    @Test
    public void writeGoesOutAndIsConfirmed()
    {
        BluetoothGatt gatt = connect(new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), PROPERTY_WRITE, 0));
        heard.clear();
        // A write the shadow refuses with GATT_FAILURE reports an error and no 15. The next write
        // still goes out, so a refused write does not hold up later ones.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        ble.androidWriteCharacteristic(ADDRESS, "180D", "2A37", new byte[] {9}, 1, true);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_SUCCESS);
        ble.androidWriteCharacteristic(ADDRESS, "180D", "2A37", new byte[] {7, 8}, 2, true);
        assertArrayEquals(new byte[] {7, 8}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(List.of("3,Error~Failed to write characteristic", "15,DidWriteCharacteristic~" + MEASUREMENT), heard);
    }

    @Test
    public void aWriteWaitsForTheOneInFlightAndTheQueueMovesOnAfterAFailure()
    {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), PROPERTY_WRITE, 0);
        BluetoothGatt gatt = connect(c);
        BluetoothGattCallback plugin = writeTwiceLeavingTheFirstUnanswered(gatt);
        assertArrayEquals(new byte[] {1}, shadowOf(gatt).getLatestWrittenBytes());

        // The status 133 appears in the error text; the held 02 is then sent, and its success
        // reported as 15.
        plugin.onCharacteristicWrite(gatt, c, 133);

        assertArrayEquals(new byte[] {2}, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(List.of("3,Error~Response - failed to write characteristic: 133", "15,DidWriteCharacteristic~" + MEASUREMENT), heard);
    }

    @Test
    public void quickWritesWithoutResponseAreAcknowledgedEveryThird()
    {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), PROPERTY_WRITE, 0);
        connect(c);
        List<Integer> writeTypes = new ArrayList<>();
        // Without response, writes one and two use WRITE_TYPE_NO_RESPONSE and the third uses
        // WRITE_TYPE_DEFAULT, so every third write asks the device to acknowledge it.
        for (int i = 0; i < 3; i++)
        {
            ble.androidWriteCharacteristic(ADDRESS, "180D", "2A37", new byte[] {1}, 1, false);
            writeTypes.add(c.getWriteType());
        }
        assertEquals(List.of(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT), writeTypes);
    }

    @Test
    public void subscribeWritesTheConfigAndNotificationsArrive()
    {
        BluetoothGattCharacteristic c = withConfig(new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), PROPERTY_NOTIFY | PROPERTY_INDICATE, 0));
        BluetoothGatt gatt = connect(c);
        shadowOf(gatt).allowCharacteristicNotification(c);
        heard.clear();

        // With both NOTIFY and INDICATE offered, subscribing writes ENABLE_NOTIFICATION_VALUE to
        // the config descriptor, so notification is chosen over indication.
        ble.androidSubscribeCharacteristic(ADDRESS, "180D", "2A37");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        c.setValue(new byte[] {0, 60});
        // A changed value 00 3C reaches the data handler as "ADw=" and nothing else is heard;
        // unsubscribing then writes the disable value.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        ble.androidUnsubscribeCharacteristic(ADDRESS, "180D", "2A37");

        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(List.of(ADDRESS + "," + MEASUREMENT + ",ADw="), heard);
    }

    @Test
    public void subscribeIndicatesWhenOnlyThatIsOfferedAndNeedsTheConfigDescriptor()
    {
        BluetoothGattCharacteristic indicating = withConfig(new BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), PROPERTY_INDICATE, 0));
        // getUUID expands the short id the same way the plug-in does for its lookups, so asking
        // for "2A38" finds this characteristic.
        BluetoothGattCharacteristic bare = new BluetoothGattCharacteristic(ble.getUUID("2A38"), PROPERTY_NOTIFY, 0);
        BluetoothGatt gatt = connect(indicating, bare);
        shadowOf(gatt).allowCharacteristicNotification(indicating);
        shadowOf(gatt).allowCharacteristicNotification(bare);
        heard.clear();

        ble.androidSubscribeCharacteristic(ADDRESS, "180D", "2A37");
        // With only INDICATE offered, the enable-indication value is written. 2A38 has no config
        // descriptor, so subscribing to it reports an error and writes nothing, leaving the
        // indication value as the latest write.
        ble.androidSubscribeCharacteristic(ADDRESS, "180D", "2A38");

        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        assertEquals(List.of("3,Error~Failed to get notification descriptor"), heard);
    }

    @Test
    public void advertisementStructuresAreWalkedByTheirLength()
    {
        // flags, two manufacturer structures, a name; a zero length ends the walk before the last one
        DisneyBLE.AdRecordList list = ble.new AdRecordList();
        // Traced: 2 01 06, 3 FF 01 02, 2 FF 03 and 2 09 41 are read, then the zero length stops
        // the walk. The final 2 09 42 is never read, so four records result.
        assertEquals(4, list.parseScanRecord(bytes(2, 0x01, 0x06, 3, 0xFF, 0x01, 0x02, 2, 0xFF, 0x03, 2, 0x09, 0x41, 0, 2, 0x09, 0x42)).size());
        // Types are signed bytes, so manufacturer type FF is looked up as -1; of the two FF
        // records, the first, holding 01 02, is returned.
        assertArrayEquals(new byte[] {1, 2}, list.getRecord(-1).Data);
        assertEquals(0x09, list.getRecord(0x09).Type);
        // a zero type, and a structure running past the end, stop the walk too
        assertEquals(1, ble.new AdRecordList().parseScanRecord(bytes(2, 0x01, 0x06, 2, 0x00, 0x41, 2, 0x09, 0x41)).size());
        assertEquals(1, ble.new AdRecordList().parseScanRecord(bytes(2, 0x01, 0x06, 5, 0x09, 0x41)).size());
    }

    /** Connects to a device at ADDRESS, found among the bonded ones, that offers 180D with these characteristics. */
    private BluetoothGatt connect(BluetoothGattCharacteristic... characteristics)
    {
        // Initializes as a central. The retrieve step makes the plug-in report the bonded device,
        // which is why tests that connect first hear a 7 before the 10.
        ble.bleInitialize(true, false);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        ble.bleRetrieveListOfPeripheralsWithServices("");
        ble.bleConnectToPeripheral(ADDRESS);
        // The plug-in's connect created this gatt on the device; index 0 is the first one created.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(HEART_RATE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics)
        {
            service.addCharacteristic(c);
        }
        // The service is added before notifyConnection so that the discovery following the
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    /** Writes 01 then 02 to 2A37 while the remote device holds its answers; returns the plug-in's callback, to answer later. */
    private BluetoothGattCallback writeTwiceLeavingTheFirstUnanswered(BluetoothGatt gatt)
    {
        BluetoothGattCallback plugin = shadowOf(gatt).getGattCallback();
        // The gatt's answers go to an empty callback while the two writes are made. The plug-in
        // therefore sees the first write still in flight and holds the second, leaving 01 as the
        // latest write.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        ble.androidWriteCharacteristic(ADDRESS, "180D", "2A37", new byte[] {1}, 1, true);
        ble.androidWriteCharacteristic(ADDRESS, "180D", "2A37", new byte[] {2}, 1, true);
        // The plug-in's callback is put back so the test can answer the first write itself.
        shadowOf(gatt).setGattCallback(plugin);
        heard.clear();
        return plugin;
    }

    private static BluetoothGattCharacteristic withConfig(BluetoothGattCharacteristic c)
    {
        // 2902 is the descriptor the plug-in writes to subscribe; without it subscribing fails, as
        // the indication test shows.
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    /** Opens the GATT server with 180D holding 2A37, made with these properties and permissions and the value 01. */
    private BluetoothGattCharacteristic serve(int properties, int permissions)
    {
        // Peripheral mode. The characteristic is created before the service, and the served 180D
        // then holds it with its value 01.
        ble.bleInitialize(false, true);
        ble.bleCreateCharacteristic(MEASUREMENT, properties, permissions, new byte[] {1}, 1);
        ble.bleCreateService(HEART_RATE, true);
        BluetoothGattServer server = ReflectionHelpers.getField(ble, "mGattServer");
        return server.getService(UUID.fromString(HEART_RATE)).getCharacteristic(UUID.fromString(MEASUREMENT));
    }

    /** The radio under the GATT server: records the address of each central that a notification goes to. */
    private static List<String> recordNotifications(BluetoothGattServer server)
    {
        List<String> notified = new ArrayList<>();
        // Sets the framework server's mServerIf and swaps its mService for a proxy, so
        // notifyCharacteristicChanged ends in sendNotification. Its second argument, the central's
        // address, is recorded and 0 returned; any other call gets null.
        ReflectionHelpers.setField(server, "mServerIf", 1);
        ReflectionHelpers.setField(server, "mService", Proxy.newProxyInstance(IBluetoothGatt.class.getClassLoader(), new Class<?>[] {IBluetoothGatt.class},
                (proxy, method, args) -> method.getName().equals("sendNotification") && notified.add((String) args[1]) ? 0 : null));
        return notified;
    }

    private static void subscribe(BluetoothGattServer server, BluetoothDevice central, BluetoothGattCharacteristic c, byte[] value)
    {
        // Writes the value to c's config descriptor as request 1, without prepared write or
        // response, as a central subscribing or unsubscribing would.
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(central, 1, c.getDescriptor(UUID.fromString(CONFIG)), false, false, 0, value);
    }

    private void offerUuid(BluetoothDevice device, String uuid)
    {
        // Broadcasts the ids the device offers, as the system does after an SDP fetch. Idling the
        // main looper runs the plug-in's receiver before returning.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[] {ParcelUuid.fromString(uuid)}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ScanResult scanResult(String address, String name, int... advertisement)
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // RSSI -61 is fixed here and appears in the Sensor's DiscoveredPeripheral message.
        return new ScanResult(device, ScanRecord.parseFromBytes(bytes(advertisement)), -61, 0L);
    }

    private static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // The cast keeps the low 8 bits, so 0xFF becomes -1.
            b[i] = (byte) values[i];
        }
        return b;
    }
}
