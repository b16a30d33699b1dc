package evlaria.location.beacon;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Byte layouts of iBeacon advertisement fields, big-endian.
 */
public final class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * The 16 bytes of the UUID, most significant first.
     */
    @NonNull
    public static byte[] UuidToByteArray(@NonNull UUID uuid) {
        return ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    /**
     * The low 16 bits of value, as a major or minor field: 258 gives {1, 2}.
     */
    @NonNull
    public static byte[] integerToByteArray(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}
