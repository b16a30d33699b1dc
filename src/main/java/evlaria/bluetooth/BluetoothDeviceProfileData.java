/*
 * Wraps a Bluetooth device with a numeric score and a text list of the profiles it supports. The
 * main constructor maps each profile UUID through ProfileResolver, drops unknown ones, builds a
 * sorted profile string and sums a score from the profiles and the device class in computeScore.
 * Instances sort by descending score with the address as tie-break, and compare equal by device
 * alone. They can be sent across process boundaries as a Parcelable that carries only the device,
 * the score and the profile string.
 */
package evlaria.bluetooth;

import internal.bluetooth.ProfileResolver;
import internal.bluetooth.ProfileType;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Contains discovered Bluetooth device
 * and its profile data.
 */
public class BluetoothDeviceProfileData implements Comparable<BluetoothDeviceProfileData>, Parcelable {
    @NonNull
    public final BluetoothDevice device;
    /**
     * Set once by computeScore, or read from a parcel; compareTo puts higher values first.
     */
    public final int score;
    /**
     * Sorted, comma-terminated profile names in brackets with a space on each side; an empty set
     * gives " [] ".
     */
    public final String profiles;

    public BluetoothDeviceProfileData(@NonNull final BluetoothDevice device, @NonNull final List<UUID> supportedProfileUUIDList) {
        this.device = device;
        // A set, so several UUIDs that resolve to the same profile count once in both the name
        // list and the score.
        final Set<ProfileType> profilesSet = new HashSet<>();

        for (UUID profileUUID : supportedProfileUUIDList) {
            final ProfileType profile = ProfileResolver.resolve(profileUUID);
            if (ProfileType.UNKNOWN == profile) {
                // Unknown UUIDs are logged and skipped, so they add neither a name nor any score.
                Log.e("BluetoothProfileData", device.getName() + " contains unknown profile, uuid=" + profileUUID);
            } else {
                profilesSet.add(profile);
            }
        }

        final List<String> profilesNameList = new ArrayList<>(profilesSet.size());
        for (ProfileType profile : profilesSet) {
            profilesNameList.add(profile.name());
        }

        // Sorting makes the string the same whatever order the HashSet iterates in.
        Collections.sort(profilesNameList);
        // For two profiles whose names sort as A then B, this builds " [A,B,] ".
        final StringBuilder profilesStringBuilder = new StringBuilder(" [");
        for (String profileName : profilesNameList) {
            profilesStringBuilder.append(profileName).append(",");
        }
        profilesStringBuilder.append("] ");
        profiles = profilesStringBuilder.toString();

        final String detectedDeviceDescription =
                "Detected device, name=" + device.getName() + ", address=" + device.getAddress() + ", profiles=" + profiles;
        this.score = computeScore(device, profilesSet);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: device, score, profiles.
     */
    public BluetoothDeviceProfileData(Parcel parcel) {
        device = parcel.readParcelable(BluetoothDevice.class.getClassLoader());
        score = parcel.readInt();
        profiles = parcel.readString();
    }

    public String getDeviceName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return device;
    }

    public int getScore() {
        return score;
    }

    public String getProfiles() {
        return profiles;
    }

    @Override
    public int compareTo(@NonNull final BluetoothDeviceProfileData target) {
        // Arguments are swapped so the higher score sorts first: scores 13 and 5 order the 13
        // device ahead.
        final int cmp = Integer.compare(target.score, score);
        if (cmp == 0) {
            // Equal scores fall back to ascending address, giving a stable total order for
            // sorting.
            return getAddress().compareTo(target.getAddress());
        }
        return cmp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BluetoothDeviceProfileData that = (BluetoothDeviceProfileData) o;

        // Only the device decides equality, so two entries for one device with different scores
        // are equal.
        return device.equals(that.device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        return "BluetoothDeviceProfileData{" +
                "deviceName=" + device.getName() +
                ", deviceAddress=" + device.getAddress() +
                ", score=" + score +
                ", profiles=" + profiles +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the parcel constructor's read order.
        out.writeParcelable(device, flags);
        out.writeInt(score);
        out.writeString(profiles);
    }

    @NonNull
    public static final Parcelable.Creator<BluetoothDeviceProfileData> CREATOR =
            new Parcelable.Creator<BluetoothDeviceProfileData>() {
                @Override
                public BluetoothDeviceProfileData[] newArray(int size) {
                    return new BluetoothDeviceProfileData[size];
                }

                @Override
                public BluetoothDeviceProfileData createFromParcel(Parcel in) {
                    return new BluetoothDeviceProfileData(in);
                }
            };

    /**
     * Sums each profile's own score, then adds 3 for a hands-free device class or 10 for car
     * audio; profiles summing to 5 on a car-audio device give 15.
     */
    public final int computeScore(@NonNull final BluetoothDevice device, @NonNull final Set<ProfileType> profiles) {
        int score = 0;
        for (ProfileType profile : profiles) {
            score += profile.getScore();
        }

        final BluetoothClass btClass = device.getBluetoothClass();
        // Any other device class, including uncategorized audio, adds nothing.
        switch (btClass.getDeviceClass()) {
            case BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE: {
                score += 3;
                break;
            }
            case BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO: {
                score += 10;
                break;
            }
            default: {
                break;
            }
        }
        return score;
    }
}
