/*
 * Decides when two foreground services run: the shift service, and a short-lived sync service that
 * shows a syncing notification. On Android O and later, a sync request starts the sync service
 * only when no shift service is active. A delayed runnable on the shared handler stops it 8000 ms
 * later, and starting a shift cancels that runnable and stops the sync service at once. Two result
 * receivers feed back service events: one extends the sync window when the shift service is
 * destroyed soon after a sync start, and the other tracks whether the sync service reached the
 * foreground. syncServiceRunningState exposes the combined running state as LiveData.
 */
package evlaria.services.controllers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import evlaria.logging.BringgLog;
import evlaria.providers.ForegroundServiceStateProvider;
import evlaria.providers.NotificationProviderInternal;
import evlaria.services.ShiftService;
import evlaria.services.SyncNotifierService;

/**
 * In charge of when to start / stop the foreground services: shift and sync.
 */
@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class ForegroundServiceManager implements ServiceController {
    private final static String TAG = "ForegroundServiceManager";
    // Minimum time the sync service stays up after a sync start. It is also the window in which a
    // destroyed shift service restarts the sync service for the time remaining.
    private final static long MIN_TIME_BETWEEN_STOP_START_ALLOWED_IN_MILLIS = 8000;
    public final ResultReceiver shiftServiceResultReceiver;
    public final Context context;
    public final NotificationProviderInternal notificationProvider;
    public final ForegroundServiceStateProvider foregroundServiceStateProvider;
    // Starts false. It is written with postValue from any thread, so observers see each change
    // later on the main thread.
    public final MutableLiveData<Boolean> syncServiceRunningState = new MutableLiveData<>(false);
    // Set when the sync service reports code 0 and cleared on code 1 or when startShiftService
    // stops it. startShiftService stops the sync service only while this is set.
    public boolean notificationServiceStartedForeground;
    public NotificationServiceLifeCycleResultReceiver notificationServiceLifeCycleReceiver;
    public ShiftDestroyedResultReceiver shiftDestroyedReceiver;
    // Bound to the looper of the thread that creates the manager. It holds at most one pending
    // RunnableCloseService, because every post is preceded by removeCallbacksAndMessages(null).
    public Handler handler = new Handler();
    // Stays 0 until the first sync request on O or later. Because of that, a shift destroyed
    // before any sync gives a huge elapsed time and never restarts the sync service.
    public long lastSyncStartTime;

    public ForegroundServiceManager(@NonNull Context context,
                                    @NonNull NotificationProviderInternal notificationProvider,
                                    ForegroundServiceStateProvider foregroundServiceStateProvider,
                                    @NonNull ResultReceiver shiftServiceResultReceiver) {
        this.context = context;
        this.notificationProvider = notificationProvider;
        this.shiftServiceResultReceiver = shiftServiceResultReceiver;
        this.foregroundServiceStateProvider = foregroundServiceStateProvider;
        shiftDestroyedReceiver = new ShiftDestroyedResultReceiver();
        notificationServiceLifeCycleReceiver = new NotificationServiceLifeCycleResultReceiver();
    }

    /**
     * Starts the shift service in the foreground and stops the SyncNotifierService if it was
     * started in the foreground.
     */
    @Override
    public synchronized void startShiftService() {
        Intent shiftIntent = new Intent(context, ShiftService.class);
        shiftIntent.putExtra("result_receiver_started", shiftServiceResultReceiver);
        shiftIntent.putExtra(ShiftService.EXTRA_PARAM_NOTIFICATION, notificationProvider.getShiftNotification());

        if (isSdkOreoAndAbove()) {
            BringgLog.info(TAG, "startShiftService() isSdkOreoAndAbove = true");
            // The destroyed receiver is attached only on O and later, matching the only SDK range
            // where its callback acts.
            shiftIntent.putExtra("result_receiver_destroyed", shiftDestroyedReceiver);
            context.startForegroundService(shiftIntent);
        }
        else {
            BringgLog.info(TAG, "startShiftService() isSdkOreoAndAbove = false");
            ContextCompat.startForegroundService(context, shiftIntent);
        }

        // Stops the SyncNotifierService instantly - without use of any delays
        synchronized (this) {
            BringgLog.info(TAG, "stopSyncService() notificationServiceStartedForeground = " + notificationServiceStartedForeground);
            // Cancels any pending delayed stop, whether or not the sync service is stopped below.
            handler.removeCallbacksAndMessages(null);
            if (notificationServiceStartedForeground) {
                // Posts the shift state rather than false, so observers keep seeing true while the
                // shift service reports itself active.
                syncServiceRunningState.postValue(isShiftServiceActive());
                notificationServiceStartedForeground = false;
                context.stopService(new Intent(context, SyncNotifierService.class));
            }
        }
    }

    @Override
    public synchronized void stopShiftService() {
        Intent shiftIntent = new Intent(context, ShiftService.class);
        context.stopService(shiftIntent);
    }

    /**
     * Starts the SyncNotifierService with a stop delay, unless the shift service is already active
     */
    public synchronized void startSyncServiceIfNeeded() {
        // Below O no sync service is started and no timestamp is recorded; the state is only
        // marked as running.
        if (!isSdkOreoAndAbove()) {
            syncServiceRunningState.postValue(true);
            return;
        }

        // Recorded before the shift check, so the 8000 ms window also counts when an active shift
        // service already covers the sync.
        lastSyncStartTime = System.currentTimeMillis();

        // The shift service already runs in the foreground, so no second service is started.
        if (isShiftServiceActive()) {
            BringgLog.info(TAG, "startSyncServiceIfNeeded() isShiftServiceActive = true");
            syncServiceRunningState.postValue(true);
        }
        else {
            BringgLog.info(TAG, "startSyncServiceIfNeeded() isShiftServiceActive = false");
            startSyncServiceWithStopDelay(MIN_TIME_BETWEEN_STOP_START_ALLOWED_IN_MILLIS);
        }
    }

    @Override
    public boolean isShiftServiceActive() {
        return foregroundServiceStateProvider.isForegroundServiceRunning();
    }

    // Both callers reach this only after an O-or-later check: startSyncServiceIfNeeded and the
    // shift-destroyed receiver.
    @RequiresApi(api = Build.VERSION_CODES.O)
    public synchronized void startSyncServiceWithStopDelay(long delayBeforeStoppingSyncService) {
        Intent syncIntent = new Intent(context, SyncNotifierService.class);
        syncIntent.putExtra(ShiftService.EXTRA_PARAM_NOTIFICATION, notificationProvider.getSyncingNotification());
        syncIntent.putExtra("result receiver", notificationServiceLifeCycleReceiver);
        context.startForegroundService(syncIntent);

        BringgLog.info(TAG, "startSyncServiceWithStopDelay() delay = " + delayBeforeStoppingSyncService);
        // Clearing first makes each call restart the timer. Calls at t=0 and t=5000, each with
        // 8000, stop the service at t=13000 rather than at t=8000.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new RunnableCloseService(context, syncIntent), delayBeforeStoppingSyncService);
    }

    public boolean isSdkOreoAndAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // Any value other than true, null included, reports not running.
    public void onShiftStateChanged(@Nullable Boolean isOnShift) {
        if (isOnShift != null && isOnShift) {
            syncServiceRunningState.postValue(true);
        } else {
            syncServiceRunningState.postValue(false);
        }
    }

    @NonNull
    public LiveData<Boolean> isSyncServiceRunning() {
        return syncServiceRunningState;
    }

    // Stops the service named by its intent when run. startSyncServiceWithStopDelay posts it with
    // the same sync intent it started.
    public static class RunnableCloseService implements Runnable {

        public final Context context;
        public final Intent intent;

        public RunnableCloseService(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }

        @Override
        public void run() {
            BringgLog.info(TAG, "RunnableCloseService.run() stopServiceSync()");
            context.stopService(intent);
        }
    }

    public class ShiftDestroyedResultReceiver extends ResultReceiver {
        public final ForegroundServiceManager manager;

        public ShiftDestroyedResultReceiver() {
            // Both receivers are built in the manager's constructor, so their callbacks arrive on
            // that constructing thread's looper.
            super(new Handler());
            this.manager = ForegroundServiceManager.this;
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (manager.isSdkOreoAndAbove()) {
                BringgLog.info(TAG, "onShiftServiceDestroyed()");
                long timeFromLastSyncStart = System.currentTimeMillis() - manager.lastSyncStartTime;
                // Example: a sync starts at t=0 and the shift service is destroyed at t=3000. The
                // sync service restarts with a 5000 ms stop delay and ends about 8000 ms after the
                // sync start. If the destruction comes at t=9000, nothing happens.
                if (timeFromLastSyncStart < MIN_TIME_BETWEEN_STOP_START_ALLOWED_IN_MILLIS) {
                    manager.startSyncServiceWithStopDelay(MIN_TIME_BETWEEN_STOP_START_ALLOWED_IN_MILLIS - timeFromLastSyncStart);
                }
            }
        }
    }

    public class NotificationServiceLifeCycleResultReceiver extends ResultReceiver {
        public final ForegroundServiceManager manager;

        public NotificationServiceLifeCycleResultReceiver() {
            super(new Handler());
            this.manager = ForegroundServiceManager.this;
        }

        // 0: sync service went to the foreground, 1: sync service left it
        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                manager.syncServiceRunningState.postValue(true);
                manager.notificationServiceStartedForeground = true;
            } else if (resultCode == 1) {
                // On leaving the foreground, the state stays running only if the shift service is
                // still active.
                manager.syncServiceRunningState.postValue(manager.isShiftServiceActive());
                manager.notificationServiceStartedForeground = false;
            }
        }
    }
}
