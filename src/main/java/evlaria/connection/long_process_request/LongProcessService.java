/*
 * Foreground service that keeps the process alive while long-process polling runs, showing the
 * notification passed in its start intent.
 */
package evlaria.connection.long_process_request;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class LongProcessService extends Service {
    public static final String EXTRA_PARAM_NOTIFICATION = "notification";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Notification notification = intent.getParcelableExtra(EXTRA_PARAM_NOTIFICATION);
        if (notification != null) {
            // Enters the foreground only when a notification was supplied. 3215 is used as the
            // notification id.
            startForeground(3215, notification);
        }

        // Not recreated by the system if it is killed.
        return Service.START_NOT_STICKY;
    }
}
