/*
 * Builds a fresh NetworkState on every call from the held Context's connectivity service; nothing
 * is cached, so callers must call again to see changes.
 */
package evlaria.connection;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

public class NetworkStateProvider {

    @NonNull
    public final Context context;

    public NetworkStateProvider(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    public NetworkState getCurrentNetworkState() {
        // May be null; NetworkState then reports not connected.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return new NetworkState(context, connectivityManager);
    }
}
