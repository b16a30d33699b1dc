/*
 * Holds a latitude/longitude pair. It can be built from a JSON array of {lat, lng} objects or
 * passed between Android components as a Parcelable. Equality and hashing follow the exact double
 * bit patterns, so lists of these points can be compared element by element.
 */
package evlaria.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Coordinates implements Parcelable {
    public static String TAG = "Coordinates";
    public double lat;
    public double lng;

    public Coordinates(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * Returns a new mutable list, which is empty for a null or empty array. Entries that are not
     * objects are skipped, and a missing or non-numeric lat or lng becomes NaN through optDouble
     * instead of failing.
     */
    public static List<Coordinates> parseToCoordinateList(JSONArray coordinateJsonArray){
        List<Coordinates> coordinatesList = new ArrayList<>();
        if(coordinateJsonArray == null || coordinateJsonArray.length() == 0) return coordinatesList;
        for(int i = 0; i < coordinateJsonArray.length(); i++){
            JSONObject jsonObject;
            if ((jsonObject = coordinateJsonArray.optJSONObject(i)) != null) {
                double lat, lng;
                lat = jsonObject.optDouble("lat");
                lng = jsonObject.optDouble("lng");
                coordinatesList.add(new Coordinates(lat, lng));
            }
        }
        return coordinatesList;
    }

    /**
     * Reads lat then lng, the same order writeToParcel writes them; changing the order on only one
     * side would swap the values.
     */
    public Coordinates(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
    }

    /**
     * Both values must differ from zero; for example (0.0, 103.8) returns false.
     */
    public boolean isValid() {
        return lat != 0 && lng != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    public static final Creator<Coordinates> CREATOR = new Creator<Coordinates>() {
        @Override
        public Coordinates[] newArray(int size) {
            return new Coordinates[size];
        }

        @Override
        public Coordinates createFromParcel(Parcel in) {
            return new Coordinates(in);
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Coordinates that = (Coordinates) o;

        // Double.compare treats NaN as equal to NaN but 0.0 and -0.0 as different, which matches
        // the bit-based hashCode below.
        if (Double.compare(that.lat, lat) != 0) return false;
        return Double.compare(that.lng, lng) == 0;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }
}
