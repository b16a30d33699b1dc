package evlaria.location.beacon;

import android.bluetooth.le.ScanFilter;

import androidx.annotation.NonNull;

import java.util.UUID;

public final class ScanFilterUtils
{
    public static ScanFilter getScanFilter(@NonNull UUID uuidToDetect)
    {
        ScanFilter.Builder builder = new ScanFilter.Builder();

        // Mask bytes set to 1 must match. Only offsets 2 to 17 are compared, so major and minor at
        // 18 to 21 match any value.
        byte[] manufacturerData = new byte[23];
        byte[] manufacturerDataMask = new byte[]{0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};

        // UUID at offset 2, followed by major and minor (2 bytes each)
        System.arraycopy(ConversionUtils.UuidToByteArray(uuidToDetect), 0, manufacturerData, 2, 16);
        // Major and minor are written as zero but are excluded by the mask.
        System.arraycopy(ConversionUtils.integerToByteArray(0), 0, manufacturerData, 18, 2);
        System.arraycopy(ConversionUtils.integerToByteArray(0), 0, manufacturerData, 20, 2);

        // 76 (0x004C) is Apple's Bluetooth company identifier
        builder.setManufacturerData(76, manufacturerData, manufacturerDataMask);

        return builder.build();
    }
}
