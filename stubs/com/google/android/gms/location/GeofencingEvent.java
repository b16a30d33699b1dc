// Test-time stand-in for Play services' GeofencingEvent: reads the geofence transitions that the
// geofencing stand-in (GeofencingStandIn, this directory) puts in the intents it sends. Only the
// members the SDK calls.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    private static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    private static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_ids";
    private static final String EXTRA_REGIONS = "com.google.android.location.intent.extra.geofence_regions";
    private static final String EXTRA_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    private static final String EXTRA_ERROR = "gms_error_code";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences;
    private final Location location;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences, Location location) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
    }

    /** Null for an intent that carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION) && !intent.hasExtra(EXTRA_ERROR)) return null;
        List<Geofence> geofences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
        double[] regions = intent.getDoubleArrayExtra(EXTRA_REGIONS);
        int transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        for (int i = 0; ids != null && i < ids.length; i++) {
            geofences.add(new Geofence.Builder().setRequestId(ids[i]).setTransitionTypes(transition)
                    .setCircularRegion(regions[3 * i], regions[3 * i + 1], (float) regions[3 * i + 2])
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build());
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), transition, geofences,
                intent.getParcelableExtra(EXTRA_LOCATION));
    }

    /** The intent of one transition of [geofences] at [fix], as the stand-in client sends it. */
    static Intent toIntent(int transition, List<Geofence> geofences, Location fix) {
        // The public GeofencingEvent has no such method and only reads intents; here each geofence
        // is packed as its id plus three doubles (latitude, longitude, radius), so its expiration
        // and own transition types do not survive the trip through fromIntent.
        String[] ids = new String[geofences.size()];
        double[] regions = new double[3 * geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            Geofence geofence = geofences.get(i);
            ids[i] = geofence.getRequestId();
            regions[3 * i] = geofence.getLatitude();
            regions[3 * i + 1] = geofence.getLongitude();
            regions[3 * i + 2] = geofence.getRadius();
        }
        return new Intent().putExtra(EXTRA_TRANSITION, transition).putExtra(EXTRA_IDS, ids)
                .putExtra(EXTRA_REGIONS, regions).putExtra(EXTRA_LOCATION, fix);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
