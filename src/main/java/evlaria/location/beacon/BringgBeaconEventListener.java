/*
 * Turns detector enter and leave callbacks into per-home region events. Each callback resolves its
 * home through the geofence manager, may queue a BeaconEvent for batched analytics, then updates
 * regionEntered and exitTimer under lock. The first enter sends an alert right away. A leave only
 * schedules a BeaconExitTask 5000 ms later, and an enter before then cancels it.
 */
package evlaria.location.beacon;

import internal.beacon.support.BeaconExitTask;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.api.AnalyticsApi;
import evlaria.location.home.HomeBaseGeofenceManager;
import evlaria.logging.BringgLog;
import evlaria.models.Home;
import evlaria.providers.ConfigProvider;
import evlaria.providers.LocationProvider;
import evlaria.util.BatchReporter;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

/**
 * Beacon event listener. used to do beacon region magic.
 */
public class BringgBeaconEventListener implements BeaconEventListener {
    /**
     * 60000 ms, handed to the lazily created BatchReporter.
     */
    public static final long reportIntervalMillis = TimeUnit.MINUTES.toMillis(1);

    public Context context;
    public HomeBaseGeofenceManager geofenceManager;
    public BeaconDetectionSupervisor detectionSupervisor;
    public ConfigProvider configProvider;
    public LocationProvider locationProvider;
    public AnalyticsApi analyticsApi;
    public BatchReporter<BeaconEvent> beaconEventReporter;
    /**
     * Set by the first enter; it suppresses further enter alerts and allows an exit timer to be
     * scheduled.
     */
    public boolean regionEntered = false;
    /**
     * Non-null while an exit task is waiting to run.
     */
    public Timer exitTimer = null;
    public final Object lock = new Object();

    public BringgBeaconEventListener(@NonNull Context context,
                                     @NonNull BeaconDetectionSupervisor detectionSupervisor,
                                     @NonNull HomeBaseGeofenceManager geofenceManager,
                                     @NonNull ConfigProvider configProvider,
                                     @NonNull LocationProvider locationProvider,
                                     @NonNull AnalyticsApi analyticsApi) {
        this.geofenceManager = geofenceManager;
        this.detectionSupervisor = detectionSupervisor;
        this.configProvider = configProvider;
        this.locationProvider = locationProvider;
        this.analyticsApi = analyticsApi;
        this.context = context;
    }

    /**
     * Creates the reporter if none exists yet, then calls cancelAndReport on it.
     */
    public void close() {
        getOrCreateReporter().cancelAndReport();
    }

    public BatchReporter<BeaconEvent> getOrCreateReporter() {
        if (beaconEventReporter == null) {
            // Built on first use with 20, reportIntervalMillis and a BatchBeaconReporter as
            // arguments.
            beaconEventReporter = new BatchReporter<>(20, reportIntervalMillis, new BatchBeaconReporter(context));
        }
        return beaconEventReporter;
    }

    @Override
    public void onBeaconDetected(@NonNull String beaconDetectorName, @NonNull String beaconId, @Nullable Double distance) {
        // If the supervisor's beacon details have a non-empty id, that id replaces the reported
        // one for the home lookup and the events.
        String beaconDetectionId = detectionSupervisor.beaconDetails != null ? detectionSupervisor.beaconDetails.getBeaconId() : null;
        beaconId = TextUtils.isEmpty(beaconDetectionId) ? beaconId : beaconDetectionId;

        BringgLog.info("beaconEventListener", "onBeaconDetected: region enter"
                + ", beaconDetectorName=" + beaconDetectorName
                + ", beacon id " + beaconId);
        // onGotHomeByBeacon also receives the distance; onBeaconLeft only looks up the home with
        // getHomeByBeaconId.
        Home home = geofenceManager.onGotHomeByBeacon(beaconId, distance);
        if (home == null) {
            BringgLog.error("beaconEventListener",
                    "onBeaconDetected called with beaconId=" + beaconId + ", but no home found " +
                            "for this beacon - this event is ignored");
            return;
        }

        // type 1 = region enter
        handleBeaconEvent(home, 1, beaconId);
    }

    @Override
    public void onBeaconLeft(@NonNull String beaconDetectorName, @NonNull String beaconId) {
        String beaconDetectionId = detectionSupervisor.beaconDetails != null ? detectionSupervisor.beaconDetails.getBeaconId() : null;
        beaconId = TextUtils.isEmpty(beaconDetectionId) ? beaconId : beaconDetectionId;
        BringgLog.info("beaconEventListener", "onBeaconLeft: region exit"
                + ", beaconDetectorName=" + beaconDetectorName
                + ", beacon id " + beaconId);

        Home home = geofenceManager.getHomeByBeaconId(beaconId);
        if (home == null) {
            BringgLog.error("beaconEventListener", "onBeaconLeft called with beaconId=" + beaconId + ", but no home found for this beacon - this event is ignored");
            return;
        }

        // type 2 = region exit
        handleBeaconEvent(home, 2, beaconId);
    }

    public void reportBeaconAlert(@NonNull Home home, int type, @NonNull String beaconId) {
        Location location = locationProvider.getLastLocation();
        // The distance sent comes from the supervisor's beacon details, not the value given to
        // onBeaconDetected, and is null when either is missing.
        analyticsApi.reportBeaconAlertToBeaconsApi(
                type, beaconId,
                geofenceManager.isInHome(home),
                geofenceManager.isNearHome(home),
                detectionSupervisor != null && detectionSupervisor.beaconDetails != null ? detectionSupervisor.beaconDetails.getDistance() : null,
                location,
                geofenceManager.getDistanceToHome(home, location));
    }

    public void handleBeaconEvent(@NonNull Home home, int type, @NonNull String beaconId) {
        // When the flag is on, every enter and exit is queued, including those that trigger no
        // alert or timer.
        if (configProvider.getConfiguration().getFeatureFlags().reportBeaconAnalytics()) {
            Location lastLocation = locationProvider.getLastLocation();
            getOrCreateReporter().add(new BeaconEvent(type, beaconId,
                    geofenceManager.isInHome(home),
                    geofenceManager.isNearHome(home),
                    detectionSupervisor != null && detectionSupervisor.beaconDetails != null ? detectionSupervisor.beaconDetails.getDistance() : null,
                    lastLocation,
                    geofenceManager.getDistanceToHome(home, lastLocation)));
        }
        long mTime = 5000L;
        // Holding lock makes each check and update of regionEntered and exitTimer one step, so two
        // events cannot both send the first alert or both schedule a timer.
        synchronized (lock) {
            if (type == 1) {
                // An enter within 5000 ms of a leave cancels the pending exit, so a short signal
                // gap produces no exit.
                if (exitTimer != null) {
                    BringgLog.debug("beaconEventListener", "exit beacon timer was canceled.");
                    exitTimer.cancel();
                    exitTimer = null;
                }

                // For example, an enter sends an alert and a leave at t schedules the timer. An
                // enter at t+3 s cancels that timer and sends nothing, because regionEntered is
                // still true.
                if (!regionEntered) {
                    BringgLog.debug("beaconEventListener", "reportBeaconRegionChanged, type: " + type + " beaconId: " + beaconId);
                    regionEntered = true;
                    reportBeaconAlert(home, type, beaconId);
                }
            }
            else {
                // A leave before any enter, or while a timer is pending, is ignored, so the 5000
                // ms delay counts from the first leave.
                if (regionEntered && type == 2 && exitTimer == null) {
                    BringgLog.debug("beaconEventListener", "exit beacon timer was scheduled, beaconId: " + beaconId + " delay: " + mTime);

                    if (exitTimer != null) {
                        exitTimer.cancel();
                    }

                    exitTimer = new Timer();
                    // BeaconExitTask gets this listener with the type, id and home, and runs once
                    // after 5000 ms.
                    exitTimer.schedule(new BeaconExitTask(this, type, beaconId, home), mTime);
                }
            }
        }
    }
}
