/*
 * Single-method hook through which network request work is handed over as a Runnable to be run.
 */
package evlaria.connection;

import androidx.annotation.NonNull;

public interface NetworkBackgroundExecutor {

    void executeNetworkRequest(@NonNull Runnable runnable);
}
