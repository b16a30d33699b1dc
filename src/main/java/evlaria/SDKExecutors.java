package evlaria;

import androidx.annotation.NonNull;

import evlaria.connection.NetworkBackgroundExecutor;
import evlaria.util.Executors;

import java.util.concurrent.Executor;

/**
 * The executors the SDK client hands to its parts; network requests go to the network pool.
 */
public class SDKExecutors extends Executors implements NetworkBackgroundExecutor {

    public SDKExecutors() {
        super();
    }

    public SDKExecutors(@NonNull Executor disk, @NonNull Executor network, @NonNull Executor computation,
                        @NonNull Executor mainThread) {
        super(disk, network, computation, mainThread);
    }

    @Override
    public void executeNetworkRequest(@NonNull Runnable runnable) {
        network().execute(runnable);
    }
}
