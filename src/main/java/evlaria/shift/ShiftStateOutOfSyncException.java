/*
 * A checked exception whose message records the local and server shifts through Shift.toString.
 * Either shift may be null and then prints as null.
 */
package evlaria.shift;

import androidx.annotation.Nullable;

public class ShiftStateOutOfSyncException extends Exception {
    public ShiftStateOutOfSyncException(@Nullable final Shift localShift,
                                        @Nullable final Shift serverShift) {
        super("shift state sync error - localShift when shift service started="
                + localShift + ", serverShift=" + serverShift);
    }
}
