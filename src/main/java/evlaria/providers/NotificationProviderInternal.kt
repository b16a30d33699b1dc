package evlaria.providers

import android.app.Notification

/**
 *
 * Extends [NotificationProvider] with internal notification providers.
 *
 * This is not to be used by the clients!
 *
 */
internal interface NotificationProviderInternal: NotificationProvider {

    /**
     * The wrapper substitutes shiftNotification when the delegate implements only
     * NotificationProvider.
     */
    val syncingNotification: Notification
}
