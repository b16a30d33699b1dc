/*
 * Determines the device's country once, at construction, trying the network, then the SIM, then
 * the default locale, and records which source won as 1, 2 or 3. getCountryCode uses
 * libphonenumber to find the region of a phone number in international form. It falls back to the
 * device country when the number can't be parsed or mapped to a region.
 */
package evlaria.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.logging.BringgLog;
import evlaria.providers.DeviceCountryProvider;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.Locale;

public class DeviceCountryUtil implements DeviceCountryProvider {

    public final String countryCode;

    public final int countryCodeOrigin;

    public final PhoneNumberUtil phoneNumberUtil;

    @SuppressWarnings("ConstantConditions")
    public DeviceCountryUtil(@NonNull final Context context, @NonNull final PhoneNumberUtil phoneNumberUtil) {

        // getSystemService may return null; the helpers below then return null, so the chain moves
        // on to the next source.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // 1. try network country code
        String countryCode = getNetworkCountry(telephonyManager);
        int countyCodeOrigin = 1;

        if (TextUtils.isEmpty(countryCode)) { // 2. try sim card code
            countryCode = getSimCountry(telephonyManager);
            countyCodeOrigin = 2;
        }

        if (TextUtils.isEmpty(countryCode)) { // 3. fall back to the default locale
            // The locale gives an uppercase code, while TelephonyManager's ISO codes are
            // lowercase, so callers should normalize the case, as PhoneNumberTool does with
            // toUpperCase.
            countryCode = Locale.getDefault().getCountry();
            countyCodeOrigin = 3;
        }

        this.countryCode = countryCode;
        this.countryCodeOrigin = countyCodeOrigin;
        this.phoneNumberUtil = phoneNumberUtil;
    }

    @NonNull
    @Override
    public String getDeviceCountryCode() {
        return countryCode != null ? countryCode : "";
    }

    @Override
    public int getDeviceCountryCodeOrigin() {
        return countryCodeOrigin;
    }

    @NonNull
    @Override
    public String getCountryCode(@NonNull final String phone) {
        final String phoneNumber;

        // A leading + is added when it is missing, because parse gets no default region and so
        // needs the country calling code in the number; e.g. 15551234567 becomes +15551234567.
        if (phone.startsWith("+")) {
            phoneNumber = phone;
        } else {
            phoneNumber = "+" + phone;
        }

        Phonenumber.PhoneNumber parsedPhoneNumber = null;

        try {
            parsedPhoneNumber = phoneNumberUtil.parse(phoneNumber, null);
        } catch (NumberParseException e) {
            BringgLog.error("DeviceCountryUtil", "getCountryCode: error parsing phoneNumber = [" + phone + "], reason = [" + e.getMessage() + "]");
        }

        // getRegionCodeForNumber can return null when no region matches; that case and a parse
        // failure both fall back to the device country.
        String countryCode = parsedPhoneNumber != null ? phoneNumberUtil.getRegionCodeForNumber(parsedPhoneNumber) : null;

        if (countryCode == null) {
            countryCode = getDeviceCountryCode();
        }

        return countryCode;

    }

    @Nullable
    public final String getNetworkCountry(@Nullable final TelephonyManager tm) {
        return tm != null ? tm.getNetworkCountryIso() : null;
    }

    @Nullable
    public final String getSimCountry(@Nullable final TelephonyManager tm) {
        return tm != null ? tm.getSimCountryIso() : null;
    }

}
