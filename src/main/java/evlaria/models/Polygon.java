package evlaria.models;

import androidx.annotation.NonNull;

/**
 * A home area reduced to a circle: its centroid as {lat, lng} and the radius in meters that covers
 * the area from there.
 */
public class Polygon {
    @NonNull
    public final double[] centroid;
    public final int radius;

    public Polygon(@NonNull double[] centroid, int radius) {
        this.centroid = centroid;
        this.radius = radius;
    }
}
