// Test-time stand-in for Play services' FusedLocationProviderClient: only the members the SDK calls
// (see LocationServices in this directory).
package com.google.android.gms.location;

import android.os.Looper;

import com.google.android.gms.tasks.Task;

public interface FusedLocationProviderClient {

    Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper);

    Task<Void> removeLocationUpdates(LocationListener listener);
}
