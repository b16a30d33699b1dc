package evlaria.providers;

import androidx.annotation.NonNull;

/**
 * The country of the device, and the country of a phone number.
 */
public interface DeviceCountryProvider {

    /** ISO country code of the device, possibly empty. */
    @NonNull
    String getDeviceCountryCode();

    /** Where the device country came from: 1 network, 2 SIM card, 3 locale. */
    int getDeviceCountryCodeOrigin();

    /** Region code of an international phone number, or the device country when it has none. */
    @NonNull
    String getCountryCode(@NonNull String phone);
}
