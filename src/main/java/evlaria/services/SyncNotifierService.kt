/*
 * A started, unbound service that can move to the foreground with a notification passed under
 * ShiftService's notification key. It reports its lifecycle through one ResultReceiver from the
 * start intent: RESULT_CODE_STARTED on each start command and RESULT_CODE_DESTROYED in onDestroy.
 */
package evlaria.services

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.ResultReceiver
import evlaria.logging.BringgLog

class SyncNotifierService : Service() {
    private var resultReceiver: ResultReceiver? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        BringgLog.info(
            TAG,
            "onStartCommand() called with: intent = [$intent], flags = [$flags], startId = [$startId]"
        )
        val notification = intent?.getParcelableExtra<Notification>(ShiftService.EXTRA_PARAM_NOTIFICATION)
        if (notification != null) {
            startForeground(1001, notification)
        }
        // Replaced on every start command, so only the receiver from the latest intent gets the
        // destroyed code. A missing extra leaves no one to notify.
        resultReceiver = intent?.getParcelableExtra<ResultReceiver>(EXTRA_PARAM_RESULT_RECEIVER)
        resultReceiver?.send(RESULT_CODE_STARTED, null)
        // The system will not restart the service on its own after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        BringgLog.info(TAG, "onDestroy() called")
        resultReceiver?.send(RESULT_CODE_DESTROYED, null)
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SyncNotifierService"
        const val EXTRA_PARAM_RESULT_RECEIVER = "result receiver"
        const val RESULT_CODE_STARTED = 0
        const val RESULT_CODE_DESTROYED = 1
    }
}
