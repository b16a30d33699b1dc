/*
 * Wraps another traffic callback so that reported traffic first marks the network online and is
 * then forwarded unchanged. A count of zero or less leaves the network state alone but is still
 * forwarded, and a null downstream callback is skipped.
 */
package evlaria.connection.realtime;

import evlaria.NetworkTrafficCallback;
import evlaria.connection.enums.StateNetwork;
import evlaria.connection.interfaces.NetworkStateUpdateable;

public class BringgNetworkTrafficCallback implements NetworkTrafficCallback {

    public final NetworkStateUpdateable stateUpdater;

    public final NetworkTrafficCallback downstreamCallback;

    public BringgNetworkTrafficCallback(NetworkTrafficCallback downstreamCallback, NetworkStateUpdateable stateUpdater) {
        this.stateUpdater = stateUpdater;
        this.downstreamCallback = downstreamCallback;
    }

    @Override
    public void onNetworkEvents(int count) {
        if (count > 0) {
            stateUpdater.updateState(StateNetwork.NETWORK_STATE_ONLINE);
        }

        if (downstreamCallback != null) {
            downstreamCallback.onNetworkEvents(count);
        }
    }
}
