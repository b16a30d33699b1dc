/*
 * Validates a phone number with libphonenumber. The device country serves as the default region
 * for numbers written without a leading + and country code.
 */
package evlaria.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.content.infrastracture.PhoneNumberValidator;
import evlaria.logging.BringgLog;
import evlaria.providers.DeviceCountryProvider;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

public class PhoneNumberTool implements PhoneNumberValidator {

    @NonNull
    public final PhoneNumberUtil phoneNumberUtil;

    @NonNull
    public final DeviceCountryProvider deviceCountryProvider;

    public PhoneNumberTool(@NonNull PhoneNumberUtil phoneNumberUtil,
                           @NonNull DeviceCountryProvider deviceCountryProvider) {
        this.phoneNumberUtil = phoneNumberUtil;
        this.deviceCountryProvider = deviceCountryProvider;
    }

    @Override
    public boolean isValidPhoneNumber(@Nullable final String phone) {
        try {
            // Region codes are uppercase ISO letters, but the device country may arrive lowercase,
            // hence toUpperCase; e.g. "us" becomes "US".
            final Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, deviceCountryProvider.getDeviceCountryCode().toUpperCase());
            return phoneNumberUtil.isValidNumber(phoneNumber);
        } catch (NumberParseException e) {
            BringgLog.error("PhoneNumberFormatter", "error parsing ["+ phone +"] to validate phone number, error=" + Utils.stackTraceToString(e));
            return false;
        }
    }
}
