/*
 * Gives the app a random UUID identifier that survives restarts by keeping it in key-value
 * storage. The id is loaded or created once, in the constructor, and then stays fixed for the
 * object's life.
 */
package evlaria.util;

import androidx.annotation.NonNull;

import evlaria.storage.kvs.KeyValueStorage;
import evlaria.util.ext.StringExtensions;

import java.util.UUID;

public class DeviceIdGenerator {

    public static final String DEVICE_ID = "device_id";

    public final KeyValueStorage storage;
    public final String deviceId;

    public DeviceIdGenerator(@NonNull KeyValueStorage storage) {
        this.storage = storage;
        deviceId = loadOrCreateDeviceId();
    }

    @NonNull
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Writes the in-memory id back, which restores it if the stored value was removed after
     * construction.
     */
    public void persistDeviceId() {
        storage.save(DEVICE_ID, deviceId);
    }

    @NonNull
    public final String loadOrCreateDeviceId() {
        String currentDeviceId = storage.getString(DEVICE_ID);
        if (StringExtensions.isNullOrEmpty(currentDeviceId)) {
            currentDeviceId = UUID.randomUUID().toString();
            storage.save(DEVICE_ID, currentDeviceId);
        }

        return currentDeviceId;
    }
}
