/*
 * Distance helpers built on Location.distanceBetween, which returns meters over the ellipsoid.
 * They measure two points, test whether a point lies within a radius of a task's current waypoint
 * or of another point, and compare which of two points is nearer a center.
 */
package evlaria.util;

import android.location.Location;

import androidx.annotation.NonNull;

import evlaria.models.Task;
import evlaria.models.Waypoint;

public class LocationUtil {
	
	public static float distanceBetween(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
		float[] results = new float[1];
		Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
		return results[0];
	}

	public static boolean isValidCoordinate(double coordinate) {
		// 0.0 is treated as unset, so a point exactly on the equator or the prime meridian is
		// rejected too.
		return coordinate != 0.0 && !Double.isNaN(coordinate);
	}

	public static float distanceBetween(@NonNull Location startLocation, double endLatitude, double endLongitude) {
		return distanceBetween(startLocation.getLatitude(), startLocation.getLongitude(), endLatitude, endLongitude);
	}

	public static boolean isWithinDistance(Task task, Location location, int meters, boolean useLocationAccuracy) {
		if (location == null || task == null)
			return false;

		final Waypoint waypoint = task.getCurrentWayPoint();
		if (waypoint == null) {
			return false;
		}

		final float distance = distanceBetween(location, waypoint.getLat(), waypoint.getLng());

		final float finalDistance;
		// Widens the radius by half the reported accuracy; e.g. a 100 m radius with 30 m accuracy
		// accepts distances under 115 m.
		if(useLocationAccuracy) {
			final float locationAccuracyMeters = location.getAccuracy();
			final float samplingAccuracyFixMeters = locationAccuracyMeters / 2;
			finalDistance = meters + samplingAccuracyFixMeters;
		} else {
			finalDistance = meters;
		}

		// The comparison is strict: a point exactly at the radius counts as outside.
		return distance < finalDistance;
	}

	public static boolean isWithinDistance(Waypoint waypoint, double latitude, double longitude, int meters) {
		if (waypoint == null)
			return false;

		return distanceBetween(latitude, longitude, waypoint.getLat(), waypoint.getLng()) < meters;
	}

	public static boolean isWithinDistance(double latA, double longA, double latB, double longB, int meters) {
		return distanceBetween(latA, longA, latB, longB) < meters;
	}

	public static int compareByDistance(double point1X, double point1Y, double point2X, double point2Y, double centerX, double centerY) {
		// Only index 0, the distance, is read; the longer arrays leave room for the bearings that
		// distanceBetween can also write.
		float[] point1Results = new float[3];
		float[] point2Results = new float[3];

		Location.distanceBetween(point1X, point1Y, centerX, centerY, point1Results);
		Location.distanceBetween(point2X, point2Y, centerX, centerY, point2Results);

		if (point1Results[0] < point2Results[0])
			return -1;
		else if (point1Results[0] > point2Results[0])
			return 1;
		else
			return 0;

	}
}
