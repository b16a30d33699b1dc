/*
 * A started, unbound Android service that signals its start and end back to the caller through
 * ResultReceivers carried in the start intent. Each start command can promote the service to the
 * foreground with a supplied notification and sends code 0 to the started receiver. It also keeps
 * the destroyed receiver so that onDestroy can send code 0 to it.
 */
package evlaria.services

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ResultReceiver
import evlaria.logging.BringgLog
import evlaria.logging.LogTag
import kotlin.jvm.JvmField

class ShiftService : Service() {

    private var destroyedReceiver: ResultReceiver? = null

    override fun onCreate() {
        super.onCreate()

        BringgLog.info(LogTag.START_SHIFT, "ShiftService: onCreate() called")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        BringgLog.info(LogTag.START_SHIFT, "ShiftService: onStartCommand() called with: intent = [$intent], flags = [$flags], startId = [$startId]")

        val notification = intent?.getParcelableExtra<Notification>(EXTRA_PARAM_NOTIFICATION)
        if (notification != null) {
            startForeground(33, notification)
        }

        val startedReceiver  = intent?.getParcelableExtra<ResultReceiver>(EXTRA_PARAM_RESULT_RECEIVER_SERVICE_STARTED)

        // Each start command overwrites the stored receiver, so only the one from the latest
        // intent is notified on destroy. An intent without this extra clears it.
        destroyedReceiver = intent?.getParcelableExtra(EXTRA_PARAM_RESULT_RECEIVER_SERVICE_DESTROYED)

        startedReceiver?.send(0, null)

        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY

    }

    override fun onDestroy() {
        BringgLog.info(LogTag.END_SHIFT, "ShiftService: onDestroy() called")
        super.onDestroy()

        destroyedReceiver?.send(0, null)

    }
    override fun onBind(intent: Intent): IBinder? = null

    companion object {

        @JvmField
        val EXTRA_PARAM_NOTIFICATION = "notification"

        const val EXTRA_PARAM_RESULT_RECEIVER_SERVICE_STARTED = "result_receiver_started"
        const val EXTRA_PARAM_RESULT_RECEIVER_SERVICE_DESTROYED = "result_receiver_destroyed"
    }

}
