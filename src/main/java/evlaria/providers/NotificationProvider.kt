/*
 * Supplies the Android notifications used for shifts and long background work.
 */
package evlaria.providers

import android.app.Notification

interface NotificationProvider {

    val shiftNotification: Notification
    val backgroundLongProcessNotification: Notification
}
