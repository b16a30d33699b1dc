/*
 * Defines the analytics reporting contract: path constants for the network-count, beacon,
 * region-detection, task-broadcast, task-event and location-event endpoints, each paired with one
 * report method. Four of these constants are also matched by URL suffix in the retry policy of
 * this package, so changing one changes which requests get retried.
 */
package evlaria.connection.http.api;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.analytics.TaskEvent;
import evlaria.analytics.events.LocationEvent;
import evlaria.analytics.task_broadcast.TaskBroadcastEvent;
import evlaria.location.beacon.BeaconEvent;
import evlaria.location.regiondetection.SmartAlertData;
import evlaria.location.regiondetection.StepItem;

import java.util.List;

/**
 * Analytics reporting calls API. Contains all analytics data to be sent through api
 */
public interface AnalyticsApi {

    String PATH_REPORT_EVENTS_COUNT = "/analytics/report_network";
    String PATH_REPORT_BEACON_EVENTS_ANALYTICS_API = "/analytics/report_beacon_events";
    String PATH_REPORT_BEACON_EVENT_BEACONS_API = "/beacons/report";
    String PATH_REPORT_REGION_DETECTION = "/analytics/report_region_detection";
    String PATH_REPORT_TASK_BROADCAST = "/analytics/report_task_broadcast";
    String PATH_REPORT_TASK_EVENTS = "/analytics/report_task_event";
    String PATH_REPORT_LOCATION_EVENT = "/analytics/report_location_event";

    int APPLICATION_STATE_FOREGROUND = 0;
    int APPLICATION_STATE_BACKGROUND = 2;

    void reportEventsCount(long socketEventsCount, long socketEventsPayload, long socketEventsStartedTime,
                           long socketEventsEndedTime);

    /**
     * Every nullable argument may be absent; the manager then sends null for that field, and a
     * missing location nulls all four location fields.
     */
    void reportBeaconAlertToBeaconsApi(int eventType, @NonNull String beaconId, boolean inside, boolean nearHome, @Nullable Double lastDistanceToBeacon, @Nullable Location lastLocation, @Nullable Float distanceToHome);

    void reportBeaconEventsToAnalyticsApi(BeaconEvent[] beaconEvents);

    /**
     * The manager removes null entries from the passed steps list, so callers should not expect it
     * to stay unchanged.
     */
    void reportRegionDetection(List<StepItem> steps, SmartAlertData smartAlertData);

    void reportTaskBroadcast(@NonNull TaskBroadcastEvent taskBroadcastEvent);

    void reportTaskEvent(@NonNull TaskEvent taskEvent);

    void reportLocationEvent(@NonNull LocationEvent locationEvent);

}
