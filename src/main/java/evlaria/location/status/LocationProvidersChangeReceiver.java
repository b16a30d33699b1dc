/*
 * A broadcast receiver that passes location-provider change broadcasts to one listener, together
 * with the `Context` it was given, and ignores every other action.
 */
package evlaria.location.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

public class LocationProvidersChangeReceiver extends BroadcastReceiver {
    public LocationProvidersChangeReceiver.OnChangeListener listener;

    public LocationProvidersChangeReceiver(OnChangeListener onChangeListener) {
        listener = onChangeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared case-insensitively. A null action gives false from
        // `equalsIgnoreCase`, so such an intent is dropped.
        if (LocationManager.PROVIDERS_CHANGED_ACTION.equalsIgnoreCase(intent.getAction())) {
            //request for location settings update when location status changes
            if (listener != null) {
                listener.onProviderStatusChanged(context);
            }
        }
    }

    /**
     * Callback fired once for each matching broadcast; it carries no provider state, so the callee
     * has to query it.
     */
    public interface OnChangeListener {
        void onProviderStatusChanged(Context context);
    }
}
