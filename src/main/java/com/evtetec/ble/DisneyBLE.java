/*
 * Bridges Android Bluetooth LE to a Unity scene through the object from getInstance, acting both
 * as a central that scans for, connects to, reads, writes and subscribes to remote peripherals,
 * and as a peripheral that advertises and serves its own GATT characteristics. Results and errors
 * go out through gotBLEMessage and gotBLEData as delimited strings to a named Unity object and to
 * an optional listener. bleInitialize must run first. A scan or bonded-device lookup then fills
 * deviceMap by address, bleConnectToPeripheral fills deviceGattMap once the link is up, and the
 * read, write and subscribe methods look peripherals up there. Client writes pass through
 * per-service queues so only one write per service is in flight, and onDestroy undoes what
 * bleInitialize set up.
 */
package com.evtetec.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All state lives in instance fields except the receiver object name, the listener and the
 * instance reference, which are static so the static report methods can reach them.
 */
public class DisneyBLE
{
    public static final String TAG = "DisneyBLE";
    /**
     * Created on the first getInstance call and kept afterwards; no method here resets it, so a
     * later bleInitialize reuses the same object.
     */
    public static DisneyBLE _instance = null;

    /**
     * Static so the static gotBLEMessage and gotBLEData can reach it; setListener replaces it for
     * all callers, and while it is null only Unity receives reports.
     */
    public static DisneyBLEListener listener = null;

    /**
     * Each code becomes the number before the comma in the string sent to Unity and the type
     * argument given to the listener; the GATT server reports its central connect and disconnect
     * notices with the debug code rather than 10 or 11.
     */
    public static final int BLE_MESSAGE_debug = 99;
    public static final int BLE_MESSAGE_Initialized = 1;
    public static final int BLE_MESSAGE_DeInitialized = 2;
    public static final int BLE_MESSAGE_Error = 3;
    public static final int BLE_MESSAGE_ServiceAdded = 4;
    public static final int BLE_MESSAGE_StartedAdvertising = 5;
    public static final int BLE_MESSAGE_StoppedAdvertising = 6;
    public static final int BLE_MESSAGE_DiscoveredPeripheral = 7;
    public static final int BLE_MESSAGE_RetrievedConnectedPeripheral = 8;
    public static final int BLE_MESSAGE_PeripheralReceivedWriteData = 9;
    public static final int BLE_MESSAGE_ConnectedPeripheral = 10;
    public static final int BLE_MESSAGE_DisconnectedPeripheral = 11;
    public static final int BLE_MESSAGE_DiscoveredService = 12;
    public static final int BLE_MESSAGE_DiscoveredCharacteristic = 13;
    public static final int BLE_MESSAGE_DidReadRSSI = 14;
    public static final int BLE_MESSAGE_DidWriteCharacteristic = 15;
    public static final int BLE_MESSAGE_DidUpdateValueForCharacteristic = 16;

    /**
     * Sends to Unity first and then to the listener, on whatever thread made the call. The result
     * is the type, a comma, then the message, whose own fields are joined by ~; for example type
     * 11 with DisconnectedPeripheral~ plus an address becomes 11,DisconnectedPeripheral~ followed
     * by that address.
     */
    public static void gotBLEMessage(int type, String message)
    {
        String finalMessage = type + "," + message;

        UnityPlayer.UnitySendMessage(sReceiverObject, "bleMessageHandler", finalMessage);

        if (listener != null)
        {
            listener.bleMessageHandler(type, message);
        }
    }

    /**
     * Only the first length bytes are encoded; a negative length throws, and a length above
     * data.length pads the copy with zero bytes. Both callers in this class pass data.length.
     * Base64.DEFAULT wraps long output and ends with a newline, so the third field carries line
     * breaks. Unity gets peripheral, characteristic and Base64 text joined by commas, the listener
     * gets them as three arguments.
     */
    public static void gotBLEData(String peripheralUuid, String dataUuid, byte[] data, int length)
    {
        String dataString = Base64.encodeToString(Arrays.copyOfRange(data, 0, length), Base64.DEFAULT);
        String extra = peripheralUuid + "," + dataUuid + "," + dataString;

        UnityPlayer.UnitySendMessage(sReceiverObject, "bleDataHandler", extra);

        if (listener != null)
        {
            listener.bleDataHandler(peripheralUuid, dataUuid, dataString);
        }
    }

    // callback
    public interface DisneyBLEListener
    {
        /**
         * Called after the Unity message, with the same type and the message text without the
         * leading type and comma.
         */
        void bleMessageHandler(int type, String message);
        /**
         * data is the Base64.DEFAULT text built in gotBLEData, including its trailing newline.
         */
        void bleDataHandler(String peripheralUuid, String dataUuid, String data);
    }

    /**
     * Name of the Unity object that receives bleMessageHandler and bleDataHandler calls; static,
     * so setReceiverObject redirects every later report.
     */
    private static String sReceiverObject = "NetControl";
    public void setReceiverObject(String obj)
    {
        sReceiverObject = obj;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DisneyBLE getInstance()
    {
        if (_instance == null)
        {
            _instance = new DisneyBLE();
        }

        return _instance;
    }

    public void setListener(DisneyBLEListener l)
    {
        listener = l;
    }

    public AtomicBoolean mRunning = new AtomicBoolean();

    /**
     * Service UUIDs set by bleRetrieveListOfPeripheralsWithServices and read by
     * ActionFoundReceiver; while it is null, for example after bleInitialize or onDestroy,
     * ACTION_UUID broadcasts are ignored.
     */
    private ArrayList<UUID> uuidList = null;
    /**
     * Devices reported through DiscoveredPeripheral, keyed by address and created lazily in
     * sendDiscoveredDevice; bleConnectToPeripheral can only connect to an address that passed
     * through there.
     */
    private Map<String, BluetoothDevice> deviceMap = null;
    /**
     * Open client connections keyed by address, added on STATE_CONNECTED and removed on
     * STATE_DISCONNECTED; disconnect, RSSI, read, write and notification calls look their
     * peripheral up here and return at once while it is null.
     */
    private Map<String, BluetoothGatt> deviceGattMap = null;
    /**
     * Opened only when bleInitialize gets enableGattServer true; it serves characteristics from
     * bleCreateCharacteristic once bleCreateService hands them over in a service.
     */
    private BluetoothGattServer mGattServer;

    /**
     * Application context rather than the activity; non-null means the receiver is registered,
     * which is the condition onDestroy tests before unregistering it.
     */
    private Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    public int testGetInt()
    {
        return 1;
    }

    /**
     * Pending client writes per remote service, keyed by the service object obtained from its
     * gatt; touched under the instance monitor here and in the gatt callback, and entries are
     * dropped when their peripheral disconnects.
     */
    private Map<BluetoothGattService, Queue<DisneyQueuedBLEWrite>> writeQueues = new HashMap<>();
    /**
     * True while a write on that service is in flight, and a missing entry counts as false;
     * writeNextValueFromQueue sets it, and onCharacteristicWrite or a refused write clears it.
     */
    private Map<BluetoothGattService, Boolean> writeFlags = new HashMap<>();

    /// write pacing helpers
    private int writeCtr = 0;
    /**
     * Start time in milliseconds of the current burst of no-response writes, 0 when no burst is
     * open; together with writeCtr above it picks the write type in writeNextValueFromQueue.
     */
    private long lastWriteTime = 0L;

    /// bluetooth classic action found
    private final BroadcastReceiver ActionFoundReceiver = new BroadcastReceiver()
    {
        // Runs for each registered broadcast but acts only on ACTION_UUID, which answers
        // fetchUuidsWithSdp from bleRetrieveListOfPeripheralsWithServices. A bonded device is
        // reported once for each of its UUIDs found in uuidList, so a device matching two listed
        // services is reported twice.
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "BroadcastReceiver.onReceive");
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_UUID.equals(action))
            {
                bleLog("got action_uuid");

                if (uuidList != null)
                {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);

                    if (device != null && uuidExtra != null)
                    {
                        for (Parcelable p : uuidExtra)
                        {
                            // ParcelUuid.toString gives the 36-character form, so
                            // getFullBluetoothLEUUID takes its full-UUID branch here.
                            String uuidStr = p.toString();
                            bleLog("checking uuid " + uuidStr);

                            UUID foundUUID = getFullBluetoothLEUUID(uuidStr);

                            // UUID.equals compares the 128-bit value, so letter case in the
                            // strings the caller passed does not affect the match.
                            if (uuidList.contains(foundUUID))
                            {
                                sendDiscoveredDevice(device, 0, null);
                            }
                        }
                    }
                    else
                    {
                        // Logs which extra was missing; nothing is reported to Unity in this case.
                        String infoStr;

                        if (device != null)
                        {
                            infoStr = "device: " + device.getAddress();
                        }
                        else
                        {
                            infoStr = "device is null";
                        }

                        bleLog(infoStr);

                        if (uuidExtra != null)
                        {
                            infoStr = "uuid count: " + uuidExtra.length;
                        }
                        else
                        {
                            infoStr = "uuidExtra is null";
                        }

                        bleLog(infoStr);
                    }
                }
            }
        }
    };

    /// get full 128-bit UUID
    /// a 4 character string is treated as a 16-bit Bluetooth base UUID, anything else as a full UUID
    private UUID getFullBluetoothLEUUID(String shortOrFullUUID)
    {
        UUID uuid;

        // Example: ab12 becomes 0000ab12-0000-1000-8000-00805F9B34FB. A string of any other length
        // must be a full UUID, and a 4-character string that is not hex also makes UUID.fromString
        // throw IllegalArgumentException.
        if (shortOrFullUUID.length() == 4)
        {
            uuid = UUID.fromString("0000" + shortOrFullUUID + "-0000-1000-8000-00805F9B34FB");
        }
        else
        {
            uuid = UUID.fromString(shortOrFullUUID);
        }

        return uuid;
    }

    /**
     * Set by bleCreateCharacteristic when a characteristic needs MITM-encrypted read or write and
     * never cleared afterwards; while true, the GATT server starts bonding with each central that
     * connects.
     */
    private boolean requireBond = false;

    /**
     * Must run before the other ble calls, since it sets mContext, mBluetoothAdapter and
     * mBluetoothLeScanner, which they test or use. It needs UnityPlayer.currentActivity to be set.
     * It clears the client maps but not the peripheral characteristics, services, queues or write
     * flags. Initialized is sent only when the adapter is enabled; with Bluetooth off an error is
     * reported while the adapter, scanner, server and receiver stay as set.
     */
    public void bleInitialize(boolean enableCentral, boolean enableGattServer)
    {
        Log.d(TAG, "bleInitialize");
        mContext = UnityPlayer.currentActivity.getApplicationContext();

        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            // mContext is cleared before returning so onDestroy, which tests it, does nothing; the
            // receiver was not registered on this path.
            gotBLEMessage(BLE_MESSAGE_Error, "Error~Bluetooth Low Energy Not Available");
            mContext = null;
            return;
        }

        // Starts with empty client maps; open gatts are closed only in onDestroy.
        uuidList = null;
        deviceMap = null;
        deviceGattMap = null;

        // ACTION_FOUND and the discovery actions are registered as well, but onReceive acts only
        // on ACTION_UUID.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        mContext.registerReceiver(ActionFoundReceiver, filter);

        // make sure the bluetooth adapter is available
        if (BluetoothAdapter.getDefaultAdapter() != null)
        {
            // check for bluetooth
            BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

            if (btManager != null)
            {
                mBluetoothAdapter = btManager.getAdapter();

                if (mBluetoothAdapter != null)
                {
                    mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

                    if (enableGattServer)
                    {
                        // The server reports to mGattServerCallback; with enableGattServer false
                        // no server is opened here, and while mGattServer is null bleCreateService
                        // only records its services.
                        mGattServer = btManager.openGattServer(mContext, mGattServerCallback);
                    }

                    if (mBluetoothAdapter.isEnabled())
                    {
                        gotBLEMessage(BLE_MESSAGE_Initialized, "Initialized");
                    }
                    else
                    {
                        gotBLEMessage(BLE_MESSAGE_Error, "Error~Bluetooth LE Not Enabled");
                    }

                }
                else
                {
                    // No adapter: onDestroy unregisters the receiver registered above and clears
                    // mContext, and no message is sent to Unity.
                    onDestroy();
                }
            }
            else
            {
                // Same cleanup when the Bluetooth system service is not available.
                onDestroy();
            }
        }
        else
        {
            // mContext stays set and the receiver stays registered here, so a later onDestroy
            // still unregisters it.
            gotBLEMessage(BLE_MESSAGE_Error, "Error~Bluetooth LE Not Available");
        }
    }

    public void bleLog(String log)
    {
        Log.i(TAG, log);

    }

    /**
     * DeInitialized is reported even when onDestroy had nothing to release.
     */
    public void bleDeInitialize()
    {
        Log.d(TAG, "bleDeInitialize");

        onDestroy();

        gotBLEMessage(BLE_MESSAGE_DeInitialized, "DeInitialized");
    }

    /**
     * Does nothing, so scans, connections and advertising keep running while paused.
     */
    public void blePause(boolean pause)
    {
    }

    /**
     * Does nothing until bleInitialize has set mContext, and again once it has run.
     */
    public void onDestroy()
    {
        if (mContext != null)
        {
            mContext.unregisterReceiver(ActionFoundReceiver);
            mContext = null;

            // close the connections and stop scanning and advertising
            if (deviceGattMap != null)
            {
                // Each open client connection is closed directly; the map holding them is dropped
                // a few lines below.
                for (BluetoothGatt gatt : deviceGattMap.values())
                {
                    gatt.close();
                }
            }

            // The scanner is null when Bluetooth was off at bleInitialize.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
            {
                if (mBluetoothLeScanner != null)
                {
                    bleStopScan();
                }

                // Advertising is stopped only while the adapter is enabled, the same condition as
                // for scanning.
                bleStopAdvertising();
            }

            // clear maps
            uuidList = null;
            deviceMap = null;
            deviceGattMap = null;
            // Peripheral characteristics and services are forgotten too, so after a new
            // bleInitialize they must be created again, characteristics before the service.
            mPeripheralCharacteristics.clear();
            mPeripheralServices.clear();
            writeFlags.clear();
            writeQueues.clear();

            // With the list empty, notifyRegisteredDevices sends nothing until a central writes
            // the notification descriptor again.
            mRegisteredDevices.clear();

            if (mGattServer != null)
            {
                mGattServer.close();
            }
        }
    }

    /**
     * Checked by isBLEPermission; both location permissions must be granted from VERSION_CODES.M
     * on.
     */
    public static final String[] BLE_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * Returns true only when every listed permission is granted; before VERSION_CODES.M
     * permissions are granted at install, so it returns true without checking.
     */
    public static boolean isBLEPermission(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean ok = true;

            for (int i = 0; i < BLE_PERMISSIONS.length; i++)
            {
                if (context.checkSelfPermission(BLE_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
                {
                    ok = false;
                }
            }

            return ok;
        }

        return true;
    }

    /**
     * Needs mBluetoothAdapter from bleInitialize; this name is what bleStartAdvertising includes
     * through setIncludeDeviceName.
     */
    public void blePeripheralName(String name)
    {
        mBluetoothAdapter.setName(name);
    }

    /**
     * Only logs, so advertising failures reach neither Unity nor the listener. The same object is
     * passed to stopAdvertising, which is how the platform finds the advertisement to stop.
     */
    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.i(TAG, "LE Advertise Started 3.");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.w(TAG, "LE Advertise Failed: "+errorCode);
        }
    };

    /**
     * uuid may be null, which advertises only name and transmit power; otherwise it must be a full
     * 36-character UUID, since UUID.fromString is used without the short-form handling. A timeout
     * of 0 keeps advertising until stopped. StartedAdvertising is sent as soon as the request is
     * made, before mAdvertiseCallback learns the outcome.
     */
    public void bleStartAdvertising(String uuid)
    {
        Log.i(TAG, "LE bleStartAdvertising");

        // process advertising
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .build();

        AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .setIncludeTxPowerLevel(true);

        if (uuid != null)
        {
            dataBuilder.addServiceUuid(new ParcelUuid(UUID.fromString(uuid)));
        }

        AdvertiseData data = dataBuilder.build();

        // Fetched on each start, so bleStopAdvertising stops through the advertiser used last.
        mBluetoothLeAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);

        gotBLEMessage(BLE_MESSAGE_StartedAdvertising, "StartedAdvertising");
    }

    /**
     * Does nothing until bleStartAdvertising has run once.
     */
    public void bleStopAdvertising()
    {
        Log.i(TAG, "LE bleStopAdvertising");

        if (mBluetoothLeAdvertiser != null)
        {
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
    }

    /**
     * Services built by bleCreateService, keyed by the identifier string exactly as passed, so one
     * UUID written in two letter cases makes two entries.
     */
    Map<String, BluetoothGattService> mPeripheralServices = new HashMap<String, BluetoothGattService>();
    /**
     * Characteristics served by the GATT server, keyed by UUID; write requests for UUIDs missing
     * here are ignored, and bleCreateService adds every entry present at that moment to its new
     * service.
     */
    Map<UUID, BluetoothGattCharacteristic> mPeripheralCharacteristics = new HashMap<UUID, BluetoothGattCharacteristic>();

    /**
     * Centrals that enabled notifications; copy-on-write, so notifyRegisteredDevices iterates over
     * a snapshot while server callbacks add or remove devices.
     */
    List<BluetoothDevice> mRegisteredDevices = new CopyOnWriteArrayList<BluetoothDevice>();

    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback()
    {
        // Answers every read with the characteristic's current value, set by
        // bleCreateCharacteristic, bleUpdateCharacteristicValue or a central's write. Example: a
        // 30-byte value read at offset 22 returns bytes 22 to 29; an offset past the end yields an
        // empty array through the Math.min clamp, and a null value is sent as null.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

            Log.i(TAG, "LE onCharacteristicReadRequest.");

            // A long read asks for the rest of the value from offset on.
            byte[] value = characteristic.getValue();
            if (value != null && offset > 0)
            {
                value = Arrays.copyOfRange(value, Math.min(offset, value.length), value.length);
            }

            // The request's offset is sent back alongside the value already trimmed to start at
            // that offset.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
        }

        // preparedWrite and offset are not consulted, so value replaces the stored value whole.
        // After storing and answering, the write is reported to Unity as
        // PeripheralReceivedWriteData~uuid~Base64 and pushed to subscribed centrals, including the
        // writer if it subscribed.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                 int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite,
                                                 boolean responseNeeded,
                                                 int offset,
                                                 byte[] value)
        {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            Log.i(TAG, "LE onCharacteristicWriteRequest.");

            UUID charUuid = characteristic.getUuid();
            // Only characteristics registered through bleCreateCharacteristic are handled; for
            // others this method sends no reply.
            if (!mPeripheralCharacteristics.containsKey(charUuid))
            {
                return;
            }

            Log.i(TAG, "LE onCharacteristicWriteRequest b.");

            // Stored before the response, so a read arriving after the response returns the new
            // value.
            characteristic.setValue(value);
            if (responseNeeded) {
                Log.i(TAG, "LE onCharacteristicWriteRequest d.");
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }

            // callback to Unity
            gotBLEMessage(BLE_MESSAGE_PeripheralReceivedWriteData, "PeripheralReceivedWriteData~" + charUuid + "~" + Base64.encodeToString(value, Base64.DEFAULT));
            // Pushed only when the characteristic has PROPERTY_NOTIFY; see
            // notifyRegisteredDevices.
            notifyRegisteredDevices(characteristic);
        }

        // Writes to any other descriptor get no response and change nothing. A value that is
        // neither the enable nor the disable notification value, such as the indication value,
        // leaves the subscriber list as it was but is still acknowledged.
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite,
                                             boolean responseNeeded,
                                             int offset,
                                             byte[] value) {
            Log.i(TAG, "LE onDescriptorWriteRequest.");

            // Subscriptions are tracked per device, not per characteristic. A device that enables
            // notifications on any configuration descriptor receives notifications for every
            // notifying characteristic, until it disables them or disconnects.
            if (CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID.equals(descriptor.getUuid()))
            {
                Log.i(TAG, "LE onDescriptorWriteRequest b.");

                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                    Log.i(TAG, "LE onDescriptorWriteRequest c.");
                    // The contains check keeps each device in the list once, so it gets one
                    // notification per change.
                    if (!mRegisteredDevices.contains(device))
                    {
                        mRegisteredDevices.add(device);
                    }
                } else if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {

                    mRegisteredDevices.remove(device);
                }

                if (responseNeeded)
                {
                    mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
            }
        }

        // Connect and disconnect are reported with the debug type, not ConnectedPeripheral or
        // DisconnectedPeripheral, which the client side uses. Every state change, including a
        // connect, ends with advertising restarted without a service UUID, which also sends
        // StartedAdvertising to Unity.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState)
        {
            Log.i(TAG, "LE onConnectionStateChange: " + newState);
            super.onConnectionStateChange(device, status, newState);

            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                if (requireBond)
                {
                    // Bonding is started from the server side only when a characteristic required
                    // MITM encryption; its outcome is not tracked here.
                    device.createBond();
                }

                // Stopped on connect, then started again by the last line of this method.
                bleStopAdvertising();

                gotBLEMessage(BLE_MESSAGE_debug, "CentralConnected");
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                // A disconnected central is dropped so notifyRegisteredDevices no longer targets
                // it; it has to subscribe again after reconnecting.
                mRegisteredDevices.remove(device);

                gotBLEMessage(BLE_MESSAGE_debug, "CentralDisonnected");
            }

            // start advertising
            bleStartAdvertising(null);
        }
    };

    /**
     * confirm false sends notifications, not indications, so no acknowledgement is awaited.
     * Example: properties READ plus NOTIFY pass the mask test below, while a characteristic with
     * only PROPERTY_INDICATE is never pushed.
     */
    private void notifyRegisteredDevices(BluetoothGattCharacteristic characteristic)
    {
        int properties = characteristic.getProperties();

        // if we don't support notifications
        if ( (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        {
            return;
        }

        for (BluetoothDevice device : mRegisteredDevices)
        {
            mGattServer.notifyCharacteristicChanged(device, characteristic, false);
        }
    }

    /**
     * Records the device under its address, which is the peripheralId later passed to
     * bleConnectToPeripheral, and reports it. With no scan record or no manufacturer data the
     * message carries address and name; otherwise it adds rssi and the Base64 manufacturer data.
     * Repeated results for one address overwrite the map entry and are reported again each time,
     * and a device without a name is reported as No Name.
     */
    private void sendDiscoveredDevice(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        Log.d(TAG, "sendDiscoveredDevice");

        String devName = "No Name";

        // make sure name isn't null
        if (device.getName() != null)
        {
            devName = device.getName();
        }

        bleLog("sendDiscoveredDevice=" + devName);

        if (deviceMap == null)
        {
            deviceMap = new HashMap<String, BluetoothDevice>();
        }

        deviceMap.put(device.getAddress(), device);

        if (scanRecord != null)
        {
            AdRecordList records = new AdRecordList();
            records.parseScanRecord(scanRecord);

            // type 0xFF (manufacturer specific data) read as a signed byte
            AdRecord manufacturerRecord = records.getRecord(-1);

            // When several manufacturer records exist, getRecord returns the first; its Data
            // excludes the length and type bytes.
            if (manufacturerRecord != null)
            {
                gotBLEMessage(BLE_MESSAGE_DiscoveredPeripheral, "DiscoveredPeripheral~" + device.getAddress() + "~" + devName + "~" + rssi + "~" + Base64.encodeToString(manufacturerRecord.Data, Base64.DEFAULT));
            }
            else
            {
                gotBLEMessage(BLE_MESSAGE_DiscoveredPeripheral, "DiscoveredPeripheral~" + device.getAddress() + "~" + devName);
            }
        }
        else
        {
            gotBLEMessage(BLE_MESSAGE_DiscoveredPeripheral, "DiscoveredPeripheral~" + device.getAddress() + "~" + devName);
        }
    }

    private ScanCallback mScanCallback = new ScanCallback()
    {
        // rssi and the raw advertising bytes come from the result; a result without a scan record
        // is reported without manufacturer data.
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            Log.i(TAG, String.valueOf(callbackType));
            Log.i(TAG, result.toString());

            BluetoothDevice  bluetoothDevice = result.getDevice ();
            ScanRecord scanRecord = result.getScanRecord();
            int rssi = result.getRssi();
            byte[] scanRecordBytes = null;
            if (scanRecord != null)
            {
                scanRecordBytes = scanRecord.getBytes();
            }

            sendDiscoveredDevice(bluetoothDevice, rssi, scanRecordBytes);
        }

        // Batch results are only logged and never reach sendDiscoveredDevice.
        @Override
        public void onBatchScanResults(List<ScanResult> results)
        {
            for (ScanResult sr : results)
            {
                Log.i(TAG, sr.toString());
            }
        }

        // Scan failures are only logged; Unity is not told.
        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Error Code: " + errorCode);
        }
    };

    /**
     * Forwards the same way as onScanResult, for the adapter-level scan callback signature.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            sendDiscoveredDevice(device, rssi, scanRecord);
        }
    };

    /**
     * One length-type-data structure from an advertisement. Length counts the type byte, so
     * Data.length is Length minus 1, and Type holds the signed byte, so 0xFF is stored as -1.
     */
    public class AdRecord {

        public AdRecord(int length, int type, byte[] data) {
            Length = length;
            Type = type;
            Data = data;
        }

        public int Length;
        public int Type;
        public byte[] Data;

        /**
         * UTF-8 is a charset every Java platform supports, so the catch branch does not run and
         * the decoded text is returned.
         */
        public String decodeRecord() {
            String retVal = "";
            try {
                retVal = new String(Data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return retVal;
        }
    }

    public class AdRecordList {
        List<AdRecord> Records = new ArrayList<AdRecord>();

        /**
         * Walks length-prefixed structures until a zero length, a zero type or a structure that
         * would run past the end. Example: bytes 02 01 06 03 FF 0A 0B 00 give a record of type 1
         * with data 06, then type -1 with data 0A 0B, then stop at the zero length. Records are
         * appended to the same list on each call, so each list should parse one record.
         */
        public List<AdRecord> parseScanRecord(byte[] scanRecord) {
            int index = 0;
            while (index < scanRecord.length) {
                int length = scanRecord[index++] & 0xFF;
                //Zero value indicates that we are done with the record now
                if (length == 0) break;

                //a record running past the end of the data is not complete
                if (length > scanRecord.length - index) break;

                // Read as a signed byte, so types 0x80 and above become negative; getRecord must
                // be asked with the same signed value.
                int type = scanRecord[index];
                //if the type is zero, then we are pass the significant section of the data,
                // and we are thud done
                if (type == 0) break;

                // Data starts after the type byte and ends with the structure; the length check
                // above keeps index plus length within the array.
                byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

                Records.add(new AdRecord(length, type, data));
                //Move the index
                index += length;
            }

            return Records;
        }

        /**
         * Returns the first record with that signed type, or null when none was parsed.
         */
        public AdRecord getRecord(int type) {
            for (AdRecord r : Records) {
                if (r.Type == type) return r;
            }
            return null;
        }
    }

    /// scans for services
    public void bleScanForPeripheralsWithServices(String serviceUuids)
    {
        // serviceUuids is a |-separated list of 4-character or full UUIDs; ab12|cd34 gives two
        // filters, for 0000ab12-0000-1000-8000-00805F9B34FB and
        // 0000cd34-0000-1000-8000-00805F9B34FB. Null or empty starts an unfiltered scan. A leading
        // bar or an empty segment as in ab12||cd34 makes getFullBluetoothLEUUID throw, while
        // trailing bars are dropped by split. Results arrive in mScanCallback.
        bleLog("bleScanForPeripheralsWithServices");

        if (mBluetoothAdapter == null)
        {
            return;
        }

        // process our uuid string and turn it into a list of UUIDs
        ArrayList<UUID> uuids = new ArrayList<>();

        if (serviceUuids != null)
        {
            if (serviceUuids.contains("|"))
            {
                String[] uuidParts = serviceUuids.split("\\|");

                if (uuidParts != null && uuidParts.length > 0)
                {
                    for (int i = 0; i < uuidParts.length; i++)
                    {
                        UUID uuid = getFullBluetoothLEUUID(uuidParts[i]);
                        uuids.add(uuid);
                    }
                }
            }
            else if (serviceUuids.length() > 0)
            {
                UUID uuid = getFullBluetoothLEUUID(serviceUuids);
                uuids.add(uuid);
            }
        }

        if (uuids.size() > 0)
        {
            List<ScanFilter> filters = new ArrayList<>();
            UUID[] uuidArray = uuids.toArray(new UUID[uuids.size()]);

            for (int i = 0; i < uuidArray.length; i++)
            {
                ScanFilter sf = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuidArray[i])).build();
                filters.add(sf);
                bleLog("Scanning for: " + uuidArray[i].toString());
            }

            bleLog("bleScanForPeripheralsWithServices a");
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            ScanSettings settings = builder.build();

            // A peripheral is reported when it matches any one filter in the list, so advertising
            // any listed service is enough.
            mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
        }
        else
        {
            bleLog("bleScanForPeripheralsWithServices b");
            // Without UUIDs every advertising device in range is passed to sendDiscoveredDevice.
            mBluetoothLeScanner.startScan(mScanCallback);
        }
    }

    /**
     * Must use the same mScanCallback object that started the scan for the platform to find that
     * scan.
     */
    public void bleStopScan()
    {
        if (mBluetoothAdapter != null)
        {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }
    }

    /**
     * Client-side callbacks for connections made by bleConnectToPeripheral; write queues and flags
     * are changed here under the instance monitor, the same one androidWriteCharacteristic and
     * writeNextValueFromQueue lock.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            bleLog("onConnectionStateChange");

            String peripheralAddress = gatt.getDevice().getAddress();

            switch (newState) {
                // The gatt is stored before discovery starts, so reads and writes find it at once
                // but get service-not-found errors until onServicesDiscovered has run.
                case BluetoothProfile.STATE_CONNECTED:

                    if (deviceGattMap == null)
                    {
                        deviceGattMap = new HashMap<String, BluetoothGatt>();
                    }

                    deviceGattMap.put(peripheralAddress, gatt);

                    String param = "ConnectedPeripheral~" + peripheralAddress;

                    gotBLEMessage(BLE_MESSAGE_ConnectedPeripheral, param);

                    gatt.discoverServices();

                    break;
                // Queues and in-flight flags for this peripheral's services are dropped, so
                // pending writes are lost and a reconnection starts with empty queues. Other
                // states, such as connecting, are ignored.
                case BluetoothProfile.STATE_DISCONNECTED:
                    synchronized (DisneyBLE.this)
                    {
                        List<BluetoothGattService> services = gatt.getServices();

                        for (int i = 0; i < services.size(); i++)
                        {
                            BluetoothGattService service = services.get(i);

                            if (writeFlags.containsKey(service))
                            {
                                writeFlags.remove(service);
                            }

                            if (writeQueues.containsKey(service))
                            {
                                writeQueues.remove(service);
                            }
                        }

                        if (deviceGattMap != null && deviceGattMap.containsKey(peripheralAddress))
                        {
                            deviceGattMap.remove(peripheralAddress);
                        }

                        // Closed here, so reconnecting needs bleConnectToPeripheral again, which
                        // needs the device still present in deviceMap.
                        gatt.close();

                        gotBLEMessage(BLE_MESSAGE_DisconnectedPeripheral, "DisconnectedPeripheral~" + peripheralAddress);

                        break;
                    }
            }
        }

        // Answers bleReadRSSI; a failed read is not reported.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Log.d(TAG, String.format("BluetoothGatt ReadRssi[%d]", rssi));
                gotBLEMessage(BLE_MESSAGE_DidReadRSSI, "DidReadRSSI~" + gatt.getDevice().getAddress() + "~" + rssi);
            }
        }

        // Reports each service and then each of its characteristics in the order the stack lists
        // them; UUID.toString gives 36-character strings, which getUUID accepts back directly. A
        // failed discovery is only logged, so Unity gets no error message.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                bleLog("Services Discovered");
                List<BluetoothGattService> servicesList = gatt.getServices();

                if (servicesList != null)
                {
                    String peripheralAddress = gatt.getDevice().getAddress();

                    for (BluetoothGattService service : servicesList)
                    {
                        gotBLEMessage(BLE_MESSAGE_DiscoveredService, "DiscoveredService~" + peripheralAddress + "~" + service.getUuid());

                        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
                        {
                            gotBLEMessage(BLE_MESSAGE_DiscoveredCharacteristic, "DiscoveredCharacteristic~" + peripheralAddress + "~" + service.getUuid() + "~" + characteristic.getUuid());
                        }
                    }
                }
            }
            else
            {
                bleLog("Error~Service Discovery " + status);
            }
        }

        // Result of androidReadCharacteristic; only successful reads with a value are passed on,
        // so a failed read produces no message.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                byte[] data = characteristic.getValue();
                if (data != null)
                {
                    gotBLEData(gatt.getDevice().getAddress(), characteristic.getUuid().toString(), data, data.length);
                }
            }
        }

        // Values pushed after androidSetCharacteristicNotification arrive here and go to the same
        // data handler in the same format as reads.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();
            if (data != null) {
                gotBLEData(gatt.getDevice().getAddress(), characteristic.getUuid().toString(), data, data.length);
            }
        }

        // Reports the outcome of the write started by writeNextValueFromQueue, then clears the
        // service's flag and starts the next queued write. Success and failure both advance the
        // queue, so one failed write does not hold up the ones behind it.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                bleLog("onCharacteristicWrite - success");
                gotBLEMessage(BLE_MESSAGE_DidWriteCharacteristic, "DidWriteCharacteristic~" + characteristic.getUuid());
            }
            else
            {
                bleLog("onCharacteristicWrite - fail: " + status);

                gotBLEMessage(BLE_MESSAGE_Error, "Error~Response - failed to write characteristic: " + status);
            }

            // write the next value in our queue
            BluetoothGattService s = characteristic.getService();
            // Locks the same instance as synchronized(this) in androidWriteCharacteristic and
            // writeNextValueFromQueue.
            synchronized (DisneyBLE.this)
            {
                writeFlags.put(s, false);
            }

            // write the next value
            writeNextValueFromQueue(s);
        }

        // Completes the descriptor write from androidSetCharacteristicNotification; success sends
        // nothing to Unity, and only failures are reported as Error.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                bleLog("onDescriptorWrite Success");

                if (descriptor != null && descriptor.getCharacteristic() != null && descriptor.getCharacteristic().getUuid() != null)
                {
                    String peripheralAddress = gatt.getDevice().getAddress();
                }
                else
                {
                    gotBLEMessage(BLE_MESSAGE_Error, "Error~Descriptor Write Failed: characterstic or uuid blank");
                }
            }
            else
            {
                gotBLEMessage(BLE_MESSAGE_Error, "Error~Descriptor Write Failed: " + status);
            }
        }
    };

    /**
     * Looks only at bonded devices, not at nearby advertisers. serviceUuids uses the same | format
     * as the scan method but must not be null. Without UUIDs each bonded device is reported at
     * once with rssi 0; with UUIDs each gets an SDP fetch and is reported later by
     * ActionFoundReceiver only when one of its UUIDs is listed.
     */
    public void bleRetrieveListOfPeripheralsWithServices(String serviceUuids)
    {
        Log.d(TAG, "bleRetrieveListOfPeripheralsWithServices");

        if (mBluetoothAdapter == null)
        {
            return;
        }

        // process out uuid string
        uuidList = new ArrayList<>();

        // uuidList has been replaced before the bonded devices are read, so broadcasts answering
        // an earlier call are matched against the new list.
        if (serviceUuids.contains("|"))
        {
            String[] uuidParts = serviceUuids.split("\\|");

            if (uuidParts != null && uuidParts.length > 0)
            {
                for (int i = 0; i < uuidParts.length; i++)
                {
                    UUID uuid = getFullBluetoothLEUUID(uuidParts[i]);
                    uuidList.add(uuid);
                }
            }
        }
        else if (serviceUuids.length() > 0)
        {
            UUID uuid = getFullBluetoothLEUUID(serviceUuids);
            uuidList.add(uuid);
        }

        bleLog("getting bonded devices");
        // The bonded list is read on the UI thread, so this method returns before any device is
        // reported.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

                if (pairedDevices != null && pairedDevices.size() > 0)
                {
                    for (BluetoothDevice device : pairedDevices)
                    {
                        if (device != null)
                        {
                            bleLog("got device " + device.getAddress());

                            if (uuidList.size() > 0)
                            {
                                // fetchUuidsWithSdp answers asynchronously with ACTION_UUID,
                                // handled in ActionFoundReceiver.
                                device.fetchUuidsWithSdp();
                            }
                            else
                            {
                                sendDiscoveredDevice(device, 0, null);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * peripheralId is the address from a DiscoveredPeripheral message; an unknown address is
     * ignored without a message. autoConnect false asks for a direct connection, and the outcome
     * arrives in mGattCallback.onConnectionStateChange.
     */
    public void bleConnectToPeripheral(String peripheralId)
    {
        if (mBluetoothAdapter == null || deviceMap == null || mContext == null)
        {
            return;
        }

        BluetoothDevice device = deviceMap.get(peripheralId);

        if (device != null)
        {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    device.connectGatt(mContext, false, mGattCallback);
                }
            });
        }
    }

    /**
     * Only requests the disconnect; the gatt is removed and closed when STATE_DISCONNECTED arrives
     * in mGattCallback.
     */
    public void bleDisconnectPeripheral(String peripheralId)
    {
        if (mBluetoothAdapter == null || deviceGattMap == null || mContext == null)
        {
            return;
        }

        BluetoothGatt gatt = deviceGattMap.get(peripheralId);

        if (gatt != null)
        {
            gatt.disconnect();
        }
    }

    /**
     * The value arrives in onReadRemoteRssi and is reported as DidReadRSSI~address~rssi.
     */
    public void bleReadRSSI(String peripheralId)
    {
        if (mBluetoothAdapter == null || deviceGattMap == null || mContext == null)
        {
            return;
        }

        BluetoothGatt gatt = deviceGattMap.get(peripheralId);

        if (gatt != null)
        {
            gatt.readRemoteRssi();
        }
    }

    // turns a full 36 character UUID string or a short (up to 8 hex digits) id into a UUID, null otherwise
    protected UUID getUUID(String sUUID) {
        UUID uuid;
        // Example: 1a2b has 4 characters, so 4 zeros are prepended, giving
        // 00001a2b-0000-1000-8000-00805f9b34fb. Unlike getFullBluetoothLEUUID, ids of up to 8
        // digits are padded. Lengths 9 to 35 or above 36 give null, while a malformed string of an
        // accepted length makes UUID.fromString throw.
        if (sUUID.length() == 36) {
            uuid = UUID.fromString(sUUID);
        } else if (sUUID.length() <= 8) {
            uuid = UUID.fromString(new StringBuilder()
                    .append("00000000".substring(0, 8 - sUUID.length())).append(sUUID).append("-0000-1000-8000-00805f9b34fb").toString());
        } else {
            uuid = null;
        }
        return uuid;
    }

    /**
     * Resolves the connection, service and characteristic in turn and reports the first step that
     * fails as an Error message; an unknown peripheral is ignored without one. Services are found
     * only after discovery has finished for this connection, and the value arrives later in
     * onCharacteristicRead.
     */
    public void androidReadCharacteristic(String peripheralId, String serviceId,
                                          String characteristicId) {
        if (mBluetoothAdapter == null || deviceGattMap == null || mContext == null)
        {
            return;
        }

        BluetoothGatt gatt = deviceGattMap.get(peripheralId);
        if (gatt != null)
        {
            // First check to see if the UUIDs are valid java UUIDs
            UUID serviceUuid = getUUID(serviceId);
            if (null != serviceUuid) {
                BluetoothGattService service = gatt.getService(serviceUuid);
                if (service != null) {
                    UUID characteristicUuid = getUUID(characteristicId);
                    if (null != characteristicUuid) {
                        BluetoothGattCharacteristic characteristic = service
                                .getCharacteristic(characteristicUuid);
                        if (characteristic != null) {
                            if (!gatt.readCharacteristic(characteristic)) {
                                // Need to send Message informing UnityPlayer that the read failed
                                gotBLEMessage(BLE_MESSAGE_Error, "Error~Failed to read characteristic");
                            }
                        } else {
                            // Need to send Message informing UnityPlayer that the characteristic
                            // was not found
                            gotBLEMessage(BLE_MESSAGE_Error, "Error~Characteristic not found for Read");
                        }
                    } else {
                        // Need to send Message informing UnityPlayer that the characteristic is
                        // not a valid Java UUID
                        gotBLEMessage(BLE_MESSAGE_Error, "Error~Not a Valid Characteristic UUID for Read");
                    }
                } else {
                    // Need to send Message informing UnityPlayer that the service was not found
                    gotBLEMessage(BLE_MESSAGE_Error, "Error~Service not found for Read");
                }
            } else {
                // Need to send Message informing UnityPlayer that the service is not a valid Java
                // UUID
                gotBLEMessage(BLE_MESSAGE_Error, "Error~Not a Valid Service UUID for Read");
            }
        }
    }

    /**
     * Lookup and error reporting mirror androidReadCharacteristic. The write is queued for its
     * service and started at once if nothing on that service is in flight; otherwise it waits for
     * onCharacteristicWrite to drain the queue. data must not be null, since the queued item
     * clones it.
     */
    public void androidWriteCharacteristic(String peripheralId, String serviceId,
                                           String characteristicId, byte[] data, int length, boolean withResponse)
    {
        if (mBluetoothAdapter == null || deviceGattMap == null || mContext == null)
        {
            return;
        }

        BluetoothGatt gatt = deviceGattMap.get(peripheralId);
        if (gatt != null)
        {
            // First check to see if the service and characteristic ID's are valid java ID's
            UUID serviceUuid = getUUID(serviceId);
            if (null != serviceUuid) {
                BluetoothGattService service = gatt.getService(serviceUuid);
                if (service != null) {
                    UUID characteristicUuid = getUUID(characteristicId);
                    if (null != characteristicUuid) {
                        BluetoothGattCharacteristic characteristic = service
                                .getCharacteristic(characteristicUuid);
                        if (characteristic != null) {
                            // queue the write
                            bleLog("androidWriteCharacteristic - queue it");

                            // The queue is created under the instance monitor, which the
                            // disconnect handler also takes, so a disconnect cannot drop the map
                            // entry between the get and the put.
                            synchronized (this)
                            {
                                Queue<DisneyQueuedBLEWrite> q = writeQueues.get(service);

                                if (q == null)
                                {
                                    bleLog("androidWriteCharacteristic - null queue create it");
                                    q = new LinkedList<DisneyQueuedBLEWrite>();
                                    writeQueues.put(service, q);
                                }

                                DisneyQueuedBLEWrite write = new DisneyQueuedBLEWrite(gatt, characteristic, data, withResponse);
                                q.add(write);
                            }

                            // Called outside the lock; writeNextValueFromQueue takes it again and
                            // returns early if a write on this service is already in flight.
                            writeNextValueFromQueue(service);
                        }
                        else
                        {
                            // Need to send Message informingUnityPlayer that the characteristic was not
                            // found
                            gotBLEMessage(BLE_MESSAGE_Error, "Error~Characteristic not found for Write");
                        }
                    } else {
                        // Need to send Message informing Unty that the characteristic is not a valid
                        // Java UUID
                        gotBLEMessage(BLE_MESSAGE_Error, "Error~Not a Valid Characteristic UUID for Write");
                    }
                } else {
                    // Need to send Message informing Unity that the service was not found
                    gotBLEMessage(BLE_MESSAGE_Error, "Error~Service not found for Write");
                }
            } else {
                // Need to send Message informing Unity that the service is not a valid Java UUID
                gotBLEMessage(BLE_MESSAGE_Error, "Error~Not a Valid Service UUID for Write");
            }
        }
    }

    /**
     * Everything needed to perform one write later: the connection, the target characteristic, a
     * private copy of the bytes and whether a response was asked for.
     */
    public class DisneyQueuedBLEWrite
    {
        public BluetoothGatt gatt;
        public BluetoothGattCharacteristic characteristic;
        public byte[] data;
        public boolean withResponse;

        public DisneyQueuedBLEWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data, boolean withResponse)
        {
            this.gatt = gatt;
            this.characteristic = characteristic;
            // Cloned so the caller may change or reuse its array after queuing.
            this.data = data.clone();
            this.withResponse = withResponse;
        }

    }

    /**
     * Sends at most one queued write per service at a time. The service's flag in writeFlags is
     * set here before the write starts and cleared in onCharacteristicWrite, which then calls
     * back in here for the next item, or here when the write is refused.
     */
    private void writeNextValueFromQueue(BluetoothGattService service)
    {
        DisneyQueuedBLEWrite value = null;
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

        synchronized (this)
        {
            Boolean isWriting = writeFlags.get(service);

            if (isWriting == null)
            {
                isWriting = false;
            }

            if (isWriting)
            {
                bleLog("writeNextValueFromQueue - write flag set");
                return;
            }

            Queue<DisneyQueuedBLEWrite> q = writeQueues.get(service);

            // nothing queued
            if (q == null || q.size() == 0)
            {
                bleLog("writeNextValueFromQueue - empty queue");
                return;
            }

            // pull the next item to write
            value = q.poll();
            if (value == null)
            {
                bleLog("writeNextValueFromQueue - bad data");
                return;
            }

            // A write with response always uses the default type and closes any open no-response
            // burst.
            if (value.withResponse)
            {
                writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                writeCtr = 0;
                lastWriteTime = 0;
            }
            else
            {
                // No-response writes are paced in bursts: a burst opens when
                // FORCE_WRITE_TIMEOUT_MS has passed since lastWriteTime, its first two writes go
                // without response and its third goes with response, which also closes it.
                // Example: no-response writes at 0, 40 and 80 ms go as no-response, no-response,
                // default; the fourth opens a new burst at once because lastWriteTime was reset to
                // 0. lastWriteTime moves only when a burst opens, so the window counts from its
                // first write.
                long currTime = System.currentTimeMillis();

                if (currTime - lastWriteTime >= FORCE_WRITE_TIMEOUT_MS)
                {
                    writeCtr = 1;
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                    lastWriteTime = currTime;
                }
                else
                {
                    // try a no response write 2 more times
                    if (writeCtr < 2)
                    {
                        writeCtr++;
                        writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                    }
                    else
                    {
                        // we've exceeded our limit, use a regular response write
                        writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                        writeCtr = 0;
                        lastWriteTime = 0;
                    }
                }
            }

            // Set inside the lock before the write is issued, so a concurrent call for the same
            // service stops at the isWriting check.
            writeFlags.put(service, true);
        }

        // Value and write type are set on the characteristic outside the lock; the in-flight flag
        // keeps another write on this service from reaching this point until the current one
        // completes.
        value.characteristic.setValue(value.data);
        value.characteristic.setWriteType(writeType);

        // A refused write loses this item, which was already polled, and the rest of the queue
        // waits until another androidWriteCharacteristic call or write callback drives it.
        if (!value.gatt.writeCharacteristic(value.characteristic))
        {
            bleLog("writeNextValueFromQueue - write fail");

            // No write callback follows a refused write, so the flag is cleared here.
            synchronized (this)
            {
                writeFlags.put(service, false);
            }

            gotBLEMessage(BLE_MESSAGE_Error, "Error~Failed to write characteristic");
        }
        else
        {
            bleLog("writeNextValueFromQueue - write success");
        }
    }

    /**
     * Enables local delivery with setCharacteristicNotification, then writes the remote
     * notification configuration descriptor so the peripheral starts or stops sending. Notify is
     * chosen over indicate when both properties exist, and enabling a characteristic with neither
     * writes the disable value. Lookup errors are reported as in the read and write methods, the
     * descriptor result arrives in onDescriptorWrite, and values then come through
     * onCharacteristicChanged.
     */
    protected void androidSetCharacteristicNotification(String peripheralUuid,
                                                        String serviceIdentifier, String characteristicIdentifier, boolean enable) {

        if (mBluetoothAdapter == null || deviceGattMap == null || mContext == null)
        {
            return;
        }

        BluetoothGatt gatt = deviceGattMap.get(peripheralUuid);
        if (gatt != null)
        {
            // First check to see if the UUIDs are valid java UUIDs
            UUID serviceUuid = getUUID(serviceIdentifier);
            if (null != serviceUuid)
            {
                BluetoothGattService service = gatt.getService(serviceUuid);
                if (service != null)
                {
                    UUID characteristicUuid = getUUID(characteristicIdentifier);
                    if (null != characteristicUuid)
                    {
                        BluetoothGattCharacteristic characteristic = service
                                .getCharacteristic(characteristicUuid);
                        if (characteristic != null)
                        {
                            // Turn the characteristic notification on or off
                            if (gatt.setCharacteristicNotification(characteristic, enable))
                            {
                                // Set the characteristic's client descriptor to enabled
                                BluetoothGattDescriptor descriptor = characteristic
                                        .getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                                if (descriptor != null)
                                {
                                    // Determine if Notification or Indicate should be used
                                    int property = characteristic.getProperties();
                                    byte[] notificationType = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                                    if (enable)
                                    {
                                        if ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                                        {
                                            notificationType = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                        }
                                        else if ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) == BluetoothGattCharacteristic.PROPERTY_INDICATE)
                                        {
                                            notificationType = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                        }
                                    }

                                    if (notificationType.length > 0)
                                    {
                                        bleLog("Notification Description: " + notificationType[0]);
                                        descriptor.setValue(notificationType);
                                        if (!gatt.writeDescriptor(descriptor))
                                        {
                                            // Need to send Message informing Unity that the
                                            // setting of the
                                            // characteristics descriptor has failed
                                            gotBLEMessage(BLE_MESSAGE_Error, "Error~Failed to write characteristic descriptor");
                                        }
                                        else
                                        {
                                            bleLog("Notification setup succeeded");
                                        }
                                    }
                                    else
                                    {
                                        gotBLEMessage(BLE_MESSAGE_Error, "Error~Failed to set notification type");
                                    }
                                } else
                                {
                                    // Need to send Message informing Unity that the descriptor
                                    // could not be
                                    // found
                                    gotBLEMessage(BLE_MESSAGE_Error, "Error~Failed to get notification descriptor");
                                }

                            } else {
                                // Need to send Message informing UnityPlayer that the
                                // characteristic
                                // notification
                                // could not be set
                                gotBLEMessage(BLE_MESSAGE_Error, "Error~Failed to set characteristic notification");
                            }
                        } else {
                            // Need to send Message informing UnityPlayer that the characteristic
                            // was not found
                            gotBLEMessage(BLE_MESSAGE_Error, "Error~Characteristic not found for Subscribe");
                        }
                    } else {
                        // Need to send Message informing UnityPlayer that the characteristic is
                        // not a valid Java UUID
                        gotBLEMessage(BLE_MESSAGE_Error, "Error~Not a Valid Characteristic UUID for Subscribe");
                    }
                } else {
                    // Need to send Message informing UnityPlayer taht the service was not
                    // found
                    gotBLEMessage(BLE_MESSAGE_Error, "Error~Service not found for Subscribe");
                }
            }
            else
            {
                // Need to send Message informingUnityPlayer that the service is not a valid
                // Java
                // UUID
                gotBLEMessage(BLE_MESSAGE_Error, "Error~Not a Valid Service UUID for Subscribe");
            }
        }
    }

    public void androidSubscribeCharacteristic(String peripheralId, String serviceId,
                                               String characteristicId) {

        bleLog("subscribe characteristic");

        androidSetCharacteristicNotification(peripheralId, serviceId, characteristicId,
                true);
    }

    /**
     * Shares androidSetCharacteristicNotification with subscribing, so its error messages also say
     * Subscribe.
     */
    public void androidUnsubscribeCharacteristic(String peripheralId,
                                                 String serviceId, String characteristicId) {

        bleLog("unsubscribe characteristic");

        androidSetCharacteristicNotification(peripheralId, serviceId, characteristicId,
                false);
    }

    /**
     * Registers a characteristic for the GATT server; it is served only after a later
     * bleCreateService, since a service takes the characteristics present when it is built.
     * requireBond is set before the duplicate check, so even a repeated call can set it. A
     * duplicate UUID is otherwise ignored, new value included. Characteristics with
     * PROPERTY_NOTIFY get a readable and writable configuration descriptor that centrals write
     * through onDescriptorWriteRequest to subscribe.
     */
    public void bleCreateCharacteristic(String identifier, int properties, int permissions, byte[] value, int valueLength)
    {
        Log.i(TAG, "LE bleCreateCharacteristic: " + identifier + "," + properties + "," + permissions);
        if ((permissions & (BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM)) != 0)
        {
            requireBond = true;
        }

        // identifier must be a full UUID string; short forms are not expanded here, unlike in the
        // client methods.
        UUID uuid = UUID.fromString(identifier);

        if (mPeripheralCharacteristics.containsKey(uuid))
        {
            return;
        }

        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                uuid,
                properties,
                permissions);

        // if the characteristic supports notifications, create our client config descriptor
        if ( (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        {
            BluetoothGattDescriptor configDescriptor = new BluetoothGattDescriptor(
                    CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

            characteristic.addDescriptor(configDescriptor);

        }

        mPeripheralCharacteristics.put(uuid, characteristic);

        // A null value leaves the characteristic without a value until
        // bleUpdateCharacteristicValue or a central's write sets one.
        if (value != null)
        {
            characteristic.setValue(value);
        }
    }

    /**
     * Changes the served value and pushes it to subscribers; with a null value the current value
     * is pushed again. Unknown identifiers are ignored.
     */
    public void bleUpdateCharacteristicValue(String identifier, byte[] value)
    {
        UUID uuid = UUID.fromString(identifier);

        if (!mPeripheralCharacteristics.containsKey(uuid))
        {
            return;
        }

        BluetoothGattCharacteristic characteristic = mPeripheralCharacteristics.get(uuid);

        if (characteristic == null)
        {
            return;
        }

        if (value != null)
        {
            characteristic.setValue(value);
        }

        notifyRegisteredDevices(characteristic);
    }

    /**
     * Only the map entry is removed: services already built keep the characteristic, but writes to
     * it are then ignored by onCharacteristicWriteRequest, updates are ignored, and services built
     * later leave it out.
     */
    public void bleRemoveCharacteristic(String identifier)
    {
        UUID uuid = UUID.fromString(identifier);

        if (!mPeripheralCharacteristics.containsKey(uuid))
        {
            return;
        }

        mPeripheralCharacteristics.remove(uuid);
    }

    /**
     * Example: creating characteristics A and B and then this service puts both into it, while a
     * characteristic C created afterwards belongs to no service until another one is created.
     * ServiceAdded is sent once the service is handed to the server, before the server confirms
     * it; without a server the service is only recorded.
     */
    public void bleCreateService(String identifier, boolean isPrimary)
    {
        if (mPeripheralServices.containsKey(identifier))
        {
            return;
        }

        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(identifier),
                isPrimary ? BluetoothGattService.SERVICE_TYPE_PRIMARY : BluetoothGattService.SERVICE_TYPE_SECONDARY);

        mPeripheralServices.put(identifier, service);

        // add all our characteristics
        for (Map.Entry<UUID, BluetoothGattCharacteristic> entry : mPeripheralCharacteristics.entrySet())
        {
            service.addCharacteristic(entry.getValue());
        }

        if (mGattServer != null)
        {
            mGattServer.addService(service);
            gotBLEMessage(BLE_MESSAGE_ServiceAdded, "ServiceAdded~" + identifier);
        }
    }

    /**
     * Removes only the record, so the same identifier can be created again; the server is not
     * asked to remove the service.
     */
    public void bleRemoveService(String identifier)
    {
        if (!mPeripheralServices.containsKey(identifier))
        {
            return;
        }

        mPeripheralServices.remove(identifier);
    }

    ///  Define constants
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Window in milliseconds for a burst of no-response writes in writeNextValueFromQueue; a
     * no-response write arriving at least this long after the burst opened starts a new burst.
     */
    private static final long FORCE_WRITE_TIMEOUT_MS = 150L;
}
