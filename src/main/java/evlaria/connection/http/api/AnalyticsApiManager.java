/*
 * Builds analytics reports as JSON and posts each synchronously to its AnalyticsApi path, looking
 * at the reply only for the event-count report. Bodies come either from hand-built JsonObjects or
 * from Gson serialization of request and event models, and some are stamped with the last known
 * location through the base class. Region detection is the most involved: it flattens recorded
 * steps into a steps array and derives timing and geofence extras from them.
 */
package evlaria.connection.http.api;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.analytics.TaskEvent;
import evlaria.analytics.events.LocationEvent;
import evlaria.analytics.task_broadcast.TaskBroadcastEvent;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.BeaconEventExtrasRequest;
import evlaria.connection.http.models.BeaconEventRequest;
import evlaria.connection.http.models.ReportBeaconEventsRequest;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.location.beacon.BeaconEvent;
import evlaria.location.regiondetection.SmartAlertData;
import evlaria.location.regiondetection.StepItem;
import evlaria.logging.BringgLog;
import evlaria.models.ResponseData;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AnalyticsApiManager extends BaseApiManager implements AnalyticsApi {

    /**
     * Serializes the beacon, task-broadcast and location-event models into request bodies.
     */
    @NonNull
    public final Gson gson;

    public AnalyticsApiManager(@NonNull HttpConnectionManager connection, @NonNull LastLocationProvider lastLocationProvider,
                               @NonNull Gson gson, @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
        this.gson = gson;
    }

    @Override
    public void reportEventsCount(long socketEventsCount, long socketEventsPayload, long socketEventsStartedTime,
                                  long socketEventsEndedTime) {
        // Short keys s and e carry the start and end times beside the event count and payload
        // counter.
        JsonObject json = new JsonObject();
        json.addProperty("events", socketEventsCount);
        json.addProperty("counter", socketEventsPayload);
        json.addProperty("s", socketEventsStartedTime);
        json.addProperty("e", socketEventsEndedTime);

        WrappedResponse response = connection.sendAPIPostRequest(PATH_REPORT_EVENTS_COUNT, json, 0L);
        // Errors are reported only when the request itself succeeded but the body signals failure;
        // a null or failed response is dropped silently.
        if(response != null && response.success()) {
            boolean success = isSuccessResponse(response.getJsonContent());
            if (!success) {
                errorCallback.onApiError(new ResponseData(response, PATH_REPORT_EVENTS_COUNT, null));
            }
        }
    }

    @Override
    public void reportBeaconAlertToBeaconsApi(int eventType, @NonNull String beaconId, boolean inside, boolean nearHome,
                                              Double lastDistanceToBeacon, Location lastLocation, Float distanceToHome) {
        // With no last location, latitude, longitude, accuracy and time are all passed as null.
        BeaconEventExtrasRequest beaconEventExtras = new BeaconEventExtrasRequest(
                beaconId
                , inside
                , nearHome
                , lastDistanceToBeacon
                , (lastLocation != null) ? lastLocation.getLatitude() : null
                , (lastLocation != null) ? lastLocation.getLongitude() : null
                , (lastLocation != null) ? lastLocation.getAccuracy() : null
                , (lastLocation != null) ? lastLocation.getTime() : null
                , distanceToHome
        );

        BeaconEventRequest beaconEventRequest = new BeaconEventRequest(eventType, beaconEventExtras);

        connection.sendAPIPostRequest(PATH_REPORT_BEACON_EVENT_BEACONS_API, gson.toJsonTree(beaconEventRequest).getAsJsonObject(), 0L);
    }

    @Override
    public void reportBeaconEventsToAnalyticsApi(BeaconEvent[] beaconEvents) {
        // A NullPointerException while converting or sending is caught and logged here instead of
        // reaching the caller.
        try {
            ReportBeaconEventsRequest reportBeaconEventsRequest = ReportBeaconEventsRequest.Companion.fromBeaconEvents(beaconEvents);

            connection.sendAPIPostRequest(PATH_REPORT_BEACON_EVENTS_ANALYTICS_API,
                    gson.toJsonTree(reportBeaconEventsRequest).getAsJsonObject(), 0L);
        } catch (NullPointerException e) {
            BringgLog.error("BeaconEventsReport", "we should absolutely shouldn't get here, wtf. " + e.getMessage());
        }
    }

    @Override
    public void reportRegionDetection(List<StepItem> steps, SmartAlertData smartAlertData) {
        JsonObject json = new JsonObject();
        json.addProperty("action_type", smartAlertData.getTransitionType());
        long homeId = smartAlertData.getHomeId();
        // A nonzero home id reports the alert against a home; otherwise task_id and way_point_id
        // identify it and home_id is left out.
        if (homeId != 0) {
            json.addProperty("home_id", homeId);
        } else {
            json.addProperty("task_id", smartAlertData.getTaskId());
            json.addProperty("way_point_id", smartAlertData.getWaypointId());
        }

        JsonObject extras = new JsonObject();
        JsonArray finalSteps = new JsonArray();

        if (steps != null && !steps.isEmpty()) {
            // Nulls are removed from the caller's own list before copying, so getFirst and getLast
            // below cannot return a null item.
            steps.removeAll(Collections.singleton(null));
            if (!steps.isEmpty()) {
                LinkedList<StepItem> linkedList = new LinkedList<>(steps);
                for (StepItem item : linkedList) {
                    if (item == null) {
                        continue;
                    }
                    JsonObject step = new JsonObject();

                    // A step starts from its data's JSON when present, then id and ts are set on
                    // top, replacing any same-named keys.
                    SmartAlertData stepData = item.getData();
                    if (stepData != null) {
                        step = stepData.toJson();
                    }

                    step.addProperty("id", item.getStep());
                    step.addProperty("ts", item.getCurrentTs());
                    finalSteps.add(step);
                }

                // Span between the first and last step timestamps divided by 1000, e.g. 5000 and
                // 65000 give 60; a single step gives 0.
                long total_time = (linkedList.getLast().getCurrentTs() - linkedList.getFirst().getCurrentTs())/1000;

                extras.addProperty("total_time", total_time);
                extras.addProperty("triggered_ts", smartAlertData.getTriggeredTs());

                // Requires getGeofence() to be non-null whenever at least one step exists.
                extras.addProperty("radius", smartAlertData.getGeofence().getRadius());
                extras.addProperty("trigger_type", smartAlertData.getTriggerType());
            }
        }
        // steps is always sent, empty when no non-null step exists, while the extras above appear
        // only when steps do.
        extras.add("steps", finalSteps);
        json.add("extras", extras);

        connection.sendAPIPostRequest(PATH_REPORT_REGION_DETECTION, json, 0L);
    }

    @Override
    public void reportTaskBroadcast(@NonNull TaskBroadcastEvent taskBroadcastEvent) {
        // The injected Gson decides the body's keys from the event's serialized fields.
        JsonObject jsonObject = gson.toJsonTree(taskBroadcastEvent).getAsJsonObject();
        connection.sendAPIPostRequest(PATH_REPORT_TASK_BROADCAST, jsonObject, 0L);
    }

    @Override
    public void reportTaskEvent(@NonNull TaskEvent taskEvent) {
        // The task event builds its own body, unlike the broadcast and location events, which go
        // through Gson.
        connection.sendAPIPostRequest(PATH_REPORT_TASK_EVENTS, taskEvent.toJson(), 0L);
    }

    @Override
    public void reportLocationEvent(@NonNull LocationEvent locationEvent) {
        JsonObject jsonObject = gson.toJsonTree(locationEvent).getAsJsonObject();
        // lat and lng come from the last location; an accuracy already present in the serialized
        // event is kept.
        addCurrentLocation(jsonObject);

        connection.sendAPIPostRequest(PATH_REPORT_LOCATION_EVENT, jsonObject, 0L);
    }

}
