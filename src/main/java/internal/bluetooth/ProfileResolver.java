package internal.bluetooth;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Maps a service UUID that a device announces to its profile, by the 16-bit assigned number in the
 * Bluetooth base UUID (0000xxxx-0000-1000-8000-00805F9B34FB).
 */
public final class ProfileResolver {

    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    private ProfileResolver() {
    }

    @NonNull
    public static ProfileType resolve(@NonNull UUID uuid) {
        if (uuid.getLeastSignificantBits() != BASE_UUID_LSB) {
            return ProfileType.UNKNOWN;
        }
        int assignedNumber = (int) (uuid.getMostSignificantBits() >>> 32);
        switch (assignedNumber) {
            case 0x111E: // Handsfree
            case 0x111F: // Handsfree audio gateway
                return ProfileType.HANDS_FREE;
            case 0x110A: // audio source
            case 0x110B: // audio sink
            case 0x110D: // advanced audio distribution
                return ProfileType.A2DP;
            case 0x1108: // headset
            case 0x1112: // headset audio gateway
            case 0x1131: // headset HS
                return ProfileType.HEADSET;
            case 0x110C: // A/V remote control target
            case 0x110E: // A/V remote control
            case 0x110F: // A/V remote control controller
                return ProfileType.AVRCP;
            case 0x112E: // phonebook access client
            case 0x112F: // phonebook access server
            case 0x1130: // phonebook access
                return ProfileType.PBAP;
            case 0x1132: // message access server
            case 0x1133: // message notification server
            case 0x1134: // message access
                return ProfileType.MAP;
            default:
                return ProfileType.UNKNOWN;
        }
    }
}
