package internal.bluetooth;

/**
 * Bluetooth profiles that tell a car head unit from other devices. The score adds up in
 * BluetoothDeviceProfileData, so profiles typical of a car weigh more.
 */
public enum ProfileType {
    HANDS_FREE(2),
    A2DP(2),
    HEADSET(1),
    AVRCP(1),
    PBAP(1),
    MAP(1),
    UNKNOWN(0);

    private final int score;

    ProfileType(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }
}
