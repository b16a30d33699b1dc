/*
 * Lifts any NotificationProvider to the internal interface by forwarding every notification to the
 * delegate, falling back to the shift notification when the delegate has no syncing one.
 */
package evlaria.providers

import android.app.Notification

internal class NotificationProviderWrapper(
        private val delegate: NotificationProvider
) :
        NotificationProviderInternal {

    override val backgroundLongProcessNotification: Notification
        get() = delegate.backgroundLongProcessNotification

    override val syncingNotification: Notification
        get() = (delegate as? NotificationProviderInternal)?.syncingNotification ?: delegate.shiftNotification

    override val shiftNotification: Notification
        get() = delegate.shiftNotification
}
