// Test-time stand-in for Play services' SettingsClient: only the member the SDK calls (see
// LocationServices in this directory).
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;

public interface SettingsClient {

    Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request);
}
