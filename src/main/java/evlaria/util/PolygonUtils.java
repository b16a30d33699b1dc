package evlaria.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.Coordinates;
import evlaria.models.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Home areas: parsing the polygons of a home and reducing one polygon to a circle.
 */
public class PolygonUtils {

    /**
     * home_area is an array of polygons, each an array of {lat, lng} points. A null array gives an
     * empty list; entries that are not arrays are skipped.
     */
    @NonNull
    public static List<List<Coordinates>> generatePolygonList(@Nullable JSONArray homeArea) {
        List<List<Coordinates>> polygons = new ArrayList<>();
        if (homeArea == null) {
            return polygons;
        }
        for (int i = 0; i < homeArea.length(); i++) {
            JSONArray points = homeArea.optJSONArray(i);
            if (points != null) {
                polygons.add(Coordinates.parseToCoordinateList(points));
            }
        }
        return polygons;
    }

    /**
     * The centroid is the mean of the polygon's valid points, or the given center when no point is
     * valid (an empty centroid when the center is not valid either). The radius is the distance
     * from the centroid to the farthest point, rounded up.
     */
    @NonNull
    public static Polygon createPolygonAroundCenter(@NonNull List<Coordinates> points, double centerLat, double centerLng) {
        double latSum = 0;
        double lngSum = 0;
        int count = 0;
        for (Coordinates point : points) {
            if (isValid(point)) {
                latSum += point.lat;
                lngSum += point.lng;
                count++;
            }
        }
        double[] centroid;
        if (count > 0) {
            centroid = new double[]{latSum / count, lngSum / count};
        } else if (LocationUtil.isValidCoordinate(centerLat) && LocationUtil.isValidCoordinate(centerLng)) {
            centroid = new double[]{centerLat, centerLng};
        } else {
            return new Polygon(new double[0], 0);
        }
        float maxDistance = 0;
        for (Coordinates point : points) {
            if (isValid(point)) {
                maxDistance = Math.max(maxDistance,
                        LocationUtil.distanceBetween(centroid[0], centroid[1], point.lat, point.lng));
            }
        }
        return new Polygon(centroid, (int) Math.ceil(maxDistance));
    }

    private static boolean isValid(@NonNull Coordinates point) {
        return LocationUtil.isValidCoordinate(point.lat) && LocationUtil.isValidCoordinate(point.lng);
    }
}
