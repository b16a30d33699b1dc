// Test-time stand-in: the geofencing client of LocationServices (this directory). It keeps the
// geofences with their PendingIntent and watches the device's fixes (LocationManager's passive
// provider, which gets every fix a test simulates); a fix that enters or leaves a geofence sends
// that geofence's intent as Play services does, for GeofencingEvent.fromIntent to read.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GeofencingStandIn implements GeofencingClient {

    private static final class Registered {
        final Geofence geofence;
        final PendingIntent intent;
        final int initialTrigger;
        /** Null until the first fix after the geofence was added. */
        Boolean inside;

        Registered(Geofence geofence, PendingIntent intent, int initialTrigger) {
            this.geofence = geofence;
            this.intent = intent;
            this.initialTrigger = initialTrigger;
        }
    }

    private final Context context;
    private final LocationManager locationManager;
    private final Map<String, Registered> geofences = new LinkedHashMap<>();
    private final android.location.LocationListener fixes = this::onFix;
    private boolean watching;

    GeofencingStandIn(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A geofence replaces the one of the same request id. */
    @Override
    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), new Registered(geofence, pendingIntent, request.getInitialTrigger()));
        }
        if (!watching) {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, fixes, Looper.getMainLooper());
            watching = true;
        }
        Location last = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (last != null) onFix(last);
        // The task always succeeds here, unlike Play services, which fails it without the fine
        // location permission, beyond 100 geofences per app, or with location off.
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeGeofences(PendingIntent pendingIntent) {
        geofences.values().removeIf(registered -> registered.intent.equals(pendingIntent));
        return Tasks.forResult(null);
    }

    @Override
    public synchronized Task<Void> removeGeofences(List<String> requestIds) {
        geofences.keySet().removeAll(requestIds);
        return Tasks.forResult(null);
    }

    private synchronized void onFix(Location fix) {
        Map<PendingIntent, List<Geofence>> entered = new LinkedHashMap<>();
        Map<PendingIntent, List<Geofence>> exited = new LinkedHashMap<>();
        for (Registered registered : geofences.values()) {
            Geofence geofence = registered.geofence;
            float[] distance = new float[1];
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), geofence.getLatitude(), geofence.getLongitude(), distance);
            boolean inside = distance[0] <= geofence.getRadius();
            Boolean before = registered.inside;
            registered.inside = inside;
            int transition;
            // Only enter and exit are decided: unlike Play services, no dwell transition is ever
            // sent after the loitering delay, and a geofence's expiration duration never removes
            // it.
            if (before == null) {
                int initial = inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT;
                if ((registered.initialTrigger & initial) == 0) continue;
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            } else if (before != inside) {
                transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            } else {
                continue;
            }
            if ((geofence.getTransitionTypes() & transition) == 0) continue;
            Map<PendingIntent, List<Geofence>> into = inside ? entered : exited;
            into.computeIfAbsent(registered.intent, key -> new ArrayList<>()).add(geofence);
        }
        send(entered, Geofence.GEOFENCE_TRANSITION_ENTER, fix);
        send(exited, Geofence.GEOFENCE_TRANSITION_EXIT, fix);
    }

    private void send(Map<PendingIntent, List<Geofence>> byIntent, int transition, Location fix) {
        for (Iterator<Map.Entry<PendingIntent, List<Geofence>>> it = byIntent.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<PendingIntent, List<Geofence>> entry = it.next();
            try {
                entry.getKey().send(context, 0, GeofencingEvent.toIntent(transition, entry.getValue(), fix));
            } catch (PendingIntent.CanceledException e) {
                geofences.values().removeIf(registered -> registered.intent.equals(entry.getKey()));
            }
        }
    }
}
