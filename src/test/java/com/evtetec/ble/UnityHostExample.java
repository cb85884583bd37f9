/*
 * Runs the plug-in once as a Unity script would, with Robolectric providing the activity, an
 * enabled adapter and one sensor that advertises 180D. The scan result is registered before
 * scanning, so the scan reports it within bleScanForPeripheralsWithServices and found holds the
 * address before connecting. The sensor's gatt then offers 180D with a readable 2A37 holding 00
 * 48, and the read ends the run. Nothing is asserted; what BLEReceiver would be sent is printed.
 */
package com.evtetec.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The start: does a Unity game's part and no more. Robolectric plays the phone, its radio and one
 * heart-rate sensor; what Unity would receive is printed by the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run()
    {
        // the phone: an activity for Unity, BLE on board, the adapter switched on
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();

        // the sensor, advertising the heart rate service 180D and manufacturer data
        BluetoothDevice sensor = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(sensor).setName("HeartRate");
        // Length-type-data structures: flags, the 16-bit service list 0D 18 (180D, little-endian)
        // and manufacturer data 4C 00 01 02.
        byte[] advertisement = {2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, 5, (byte) 0xFF, 0x4C, 0x00, 0x01, 0x02};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(sensor, ScanRecord.parseFromBytes(advertisement), -61, 0L));

        // what a Unity script calls
        DisneyBLE ble = DisneyBLE.getInstance();
        ble.setReceiverObject("BLEReceiver");
        String[] found = new String[1];
        ble.setListener(new DisneyBLE.DisneyBLEListener()
        {
            public void bleMessageHandler(int type, String message)
            {
                if (type == DisneyBLE.BLE_MESSAGE_DiscoveredPeripheral)
                {
                    // Fields are split on ~, and field 1 is the address, as in
                    // DiscoveredPeripheral~00:11:22:33:44:55~HeartRate~-61~ followed by the data.
                    found[0] = message.split("~")[1];
                }
            }

            public void bleDataHandler(String peripheralUuid, String dataUuid, String data)
            {
            }
        });
        ble.bleInitialize(true, true);
        ble.bleScanForPeripheralsWithServices("180D");
        String address = found[0];
        ble.bleConnectToPeripheral(address);

        // the sensor accepts the connection and offers 180D with a readable 2A37
        BluetoothGattService service = new BluetoothGattService(ble.getUUID("180D"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic heartRate = new BluetoothGattCharacteristic(ble.getUUID("2A37"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        heartRate.setValue(new byte[] {0x00, 72});
        service.addCharacteristic(heartRate);
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(service);
        // The service is added before the connection is signalled, so the discovery that follows
        // connecting finds it.
        shadowOf(gatt).notifyConnection(address);

        // The listener ignores data, so the value read is not kept here.
        ble.androidReadCharacteristic(address, "180D", "2A37");
    }
}
