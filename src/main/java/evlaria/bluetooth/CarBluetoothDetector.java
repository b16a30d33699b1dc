/*
 * Keeps track of which paired Bluetooth device is the user's car and whether it is connected. The
 * chosen address and name live in key-value storage; startDetection loads the address and
 * searchForCarDevice either starts a scan of paired devices, when no address is stored, or checks
 * live profile connections and registers a broadcast receiver for that address. A user choice
 * arrives through onUserSelectionDone or setSelectedCarBTDevice, is saved by saveSelectedDevice,
 * and starts a new search. The connectedToCar flag and the stateListener fan-out are shared with
 * the receiver and profile-listener helpers this class hands itself to.
 */
package evlaria.bluetooth;

import internal.bluetooth.CarBluetoothReceiver;
import internal.bluetooth.CarDeviceScanner;
import internal.bluetooth.CarProfileListener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.SDKExecutors;
import evlaria.location.activityDetection.CarHandsFreeConnectionDataProvider;
import evlaria.logging.BringgLog;
import evlaria.providers.ConfigProvider;
import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.BluetoothStateProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * provides bluetooth(BT) connection state to all SDK modules.
 * performs bluetooth scan(device search and connection),
 * interact with Android OS callbacks and provides connection
 * state data needed by SDK modules.
 */
public class CarBluetoothDetector implements CarBTUserSelectionListener, CarHandsFreeConnectionDataProvider {

    /**
     * Profiles probed for an active connection and for which proxies are requested; HashSet order
     * means they are visited in no fixed order.
     */
    public final static Set<Integer> supportedProfiles = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    BluetoothProfile.A2DP,
                    BluetoothProfile.HEADSET)));

    //device can be detected as AUDIO_VIDEO_UNCATEGORIZED, AUDIO_VIDEO_HANDSFREE, AUDIO_VIDEO_CAR_AUDIO
    private final static Set<Integer> carDeviceClasses = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO,
                    BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
                    BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED)));

    @NonNull
    public final CarHandsFreeStateListener stateListener = new CarHandsFreeStateListener();
    @NonNull
    public final KeyValueStorage storage;
    @NonNull
    public final ConfigProvider configProvider;
    @NonNull
    public final SDKExecutors executors;
    /**
     * In-memory copy of the stored car address; saveSelectedDevice compares against it to spot a
     * repeated choice.
     */
    @Nullable
    public String address;
    /**
     * Backs isConnectedToCarBT; within this class it is only cleared, when the selection is
     * cleared.
     */
    public boolean connectedToCar;
    @Nullable
    public CarBTDetectionListener detectionListener;
    @Nullable
    public BroadcastReceiver receiver;
    /**
     * Lets stopDetection know whether there is a receiver to unregister.
     */
    public boolean receiverRegistered;

    public CarBluetoothDetector(@NonNull KeyValueStorage storage,
                                @NonNull ConfigProvider configProvider,
                                @NonNull SDKExecutors executors) {
        this.executors = executors;
        this.configProvider = configProvider;
        this.storage = storage;
    }

    public void startDetection(@NonNull Context context) {
        // When the configuration turns monitoring off, nothing is loaded and no search or receiver
        // starts.
        if (configProvider.getConfiguration().useBluetoothStateMonitoring()) {
            // May be null when no car was chosen yet, which sends the search down the scan path.
            address = storage.getString("bt_car_address");
            searchForCarDevice(context, address);
        }
    }

    public synchronized void stopDetection(@NonNull Context context) {
        if (receiverRegistered && receiver != null) {
            // The flag and field are reset even if unregistering throws, so a later call does not
            // retry a failed unregister.
            receiverRegistered = false;
            try {
                context.unregisterReceiver(receiver);
            } catch (Throwable e) {
                BringgLog.error("CarBTDetectorProvider", "error unregistering receiver, " + e.getMessage());
            }
            receiver = null;
        }
    }

    @Override
    public boolean isConnectedToCarBT() {
        return connectedToCar;
    }

    @Override
    public boolean canRelyOnCarBTDetection() {
        // All three must hold: a stored car address, monitoring enabled in the configuration, and
        // Bluetooth switched on.
        return storage.contains("bt_car_address") &&
                configProvider.getConfiguration().useBluetoothStateMonitoring() &&
                BluetoothStateProvider.isBluetoothEnabled();
    }

    /**
     * @return 0 when detection can't be relied on, 1 when connected, 2 when disconnected
     */
    @Override
    public int getCarBTConnectionState() {
        // For example, with an address stored, monitoring on, Bluetooth on and connectedToCar
        // false, this returns 2.
        if (!canRelyOnCarBTDetection()) {
            return 0;
        }
        return isConnectedToCarBT() ? 1 : 2;
    }

    /**
     * Sets last known selected car bt device.
     *
     * @param context Context
     * @param device  Selected bluetooth device, null clears the selection
     */
    @Override
    public void setSelectedCarBTDevice(@NonNull Context context, @Nullable BluetoothDevice device) {
        if (device == null) {
            storage.remove("bt_car_address");
            storage.remove("bt_car_name");
            this.address = null;
            stopDetection(context);
            // A disconnect is sent only if the car was marked connected, so clearing twice does
            // not notify twice.
            if (this.connectedToCar) {
                this.connectedToCar = false;
                stateListener.onCarBTDeviceDisconnected();
            }
        } else {
            saveSelectedDevice(context, device.getName(), device.getAddress());
        }
    }

    @Override
    public void onUserSelectionDone(@NonNull final Context context,
                                    @Nullable final UserDeviceApprovalResponse userDeviceApprovalResponse) {
        // A null response leaves storage and the current selection untouched.
        if (userDeviceApprovalResponse == null) {
            return;
        }

        if (userDeviceApprovalResponse.hasUserSelectedNeverAskMe()) {
            // Saved before the selection is handled, so a response with no device and this flag
            // both clears the selection and blocks later scans.
            storage.save("bt_car_detection_disabled_by_user", true);
        }

        final BluetoothDeviceProfileData selectedDeviceData = userDeviceApprovalResponse.getDeviceData();
        final String selectedDeviceName = selectedDeviceData == null ? null :
                selectedDeviceData.getDeviceName();
        final String selectedDeviceAddress = selectedDeviceData == null ? null : selectedDeviceData.getAddress();
        // A null device gives a null address, which saveSelectedDevice treats as clearing the
        // selection.
        saveSelectedDevice(context, selectedDeviceName, selectedDeviceAddress);
    }

    @Override
    public void registerCarBTStateChangedListener(@NonNull CarBTStateChangedListener listener) {
        stateListener.listeners.add(listener);
    }

    @Override
    public void unregisterCarBTStateChangedListener(@NonNull CarBTStateChangedListener listener) {
        stateListener.listeners.remove(listener);
    }

    @Override
    public void setCarBTDetectionListener(@Nullable CarBTDetectionListener carBTDetectionListener) {
        this.detectionListener = carBTDetectionListener;
    }

    @Nullable
    @Override
    public String getConnectedDeviceName() {
        return storage.getString("bt_car_name");
    }

    @NonNull
    @Override
    public ArrayList<BluetoothDeviceProfileData> getSortedCarBtOptionList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            BringgLog.error("CarBTDetectorProvider", "device bluetooth adapter is null, returning empty car bt list");
            // Without an adapter the caller gets an empty list rather than null.
            return new ArrayList<>(0);
        } else {
            Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
            // Only bonded devices are offered; the scanner class builds and sorts the options from
            // them.
            return CarDeviceScanner.buildSortedOptionList(pairedDevices);
        }
    }

    public final void searchForCarDevice(@NonNull final Context context, @Nullable final String address) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            BringgLog.error("CarBTDetectorProvider",
                    "bluetooth adapter is null, can't search for car bt");
            return;
        }

        if (TextUtils.isEmpty(address)) {
            // stop any receivers registered for properly searching again w/o any strict device address
            stopDetection(context);
            // Set by onUserSelectionDone when the user chose never to be asked.
            if (storage.getBoolean("bt_car_detection_disabled_by_user", false)) {
                return;
            }
            if (detectionListener == null) {
                BringgLog.error("CarBTDetectorProvider",
                        "onPairedDeviceChanged called with null detection listener");
                return;
            }
            // Gets this detector and the detection listener so the scanner can report its options.
            CarDeviceScanner scanner = new CarDeviceScanner(executors, this, detectionListener);
            scanner.startScan(adapter);
        } else {
            boolean connected = false;

            // With Bluetooth off nothing counts as connected, but the receiver below is still
            // registered.
            if (adapter.isEnabled()) {
                for (int profile : supportedProfiles) {
                    if (adapter.getProfileConnectionState(profile) == BluetoothProfile.STATE_CONNECTED) {
                        connected = true;
                        break;
                    }
                }
            }

            // getProfileProxy answers asynchronously through the listener, once per profile
            // requested.
            if (connected) {
                BluetoothProfile.ServiceListener listener = new CarProfileListener(this);
                for (Integer profile : supportedProfiles) {
                    adapter.getProfileProxy(context, listener, profile);
                }
            }

            //listening for device found and ACL connect/disconnect events
            stopDetection(context);
            receiver = new CarBluetoothReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(receiver, intentFilter);
            // Set only after registerReceiver returns, so a failed registration leaves
            // stopDetection with nothing to undo.
            receiverRegistered = true;
        }
    }

    public final void saveSelectedDevice(@NonNull final Context context,
                                         @Nullable final String name,
                                         @Nullable final String address) {
        // An empty address, or the same address as the current one, clears the selection: picking
        // the car that is already stored turns it off.
        if (TextUtils.isEmpty(address) || address.equals(this.address)) {
            setSelectedCarBTDevice(context, null);
            return;
        }
        // The field is updated before storage so the next repeated choice is detected.
        this.address = address;
        storage.save("bt_car_name", name);
        storage.save("bt_car_address", address);
        // With a non-empty address this takes the receiver path and replaces any previous
        // receiver.
        searchForCarDevice(context, address);
    }
}
