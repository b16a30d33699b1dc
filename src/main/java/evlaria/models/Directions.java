/*
 * Turns a Google Directions API JSON response into route data, reading only the first route: its
 * waypoint order, its bounding box and its legs. Each Leg decodes the encoded polylines of its
 * steps into one point list. calculatePolyline joins the legs' lists in order into the full path.
 * Any part missing from the JSON leaves the matching field null rather than empty, so the getters
 * can return null.
 */
package evlaria.models;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Directions {
    private List<Leg> legs;
    private LatLng northeast;
    private LatLng southwest;
    private List<Integer> wayPointOrder;

    /**
     * 正常解析Google Directions API返回的JSON資料
     */
    public Directions(JSONObject directionsJSONObject) {
        // 取出routes，目前只支援取第一筆路線。
        JSONArray routesJSONArray = directionsJSONObject.optJSONArray("routes");
        // With no routes every field stays null, including legs and the waypoint order.
        if(routesJSONArray == null || routesJSONArray.length() <= 0) {
            return;
        }

        JSONObject routeJSONObject = routesJSONArray.optJSONObject(0);
        if(routeJSONObject == null) {
            return;
        }

        // 取WayPoint順序
        JSONArray wayPointOrderJSONArray = routeJSONObject.optJSONArray("waypoint_order");
        // The list is built only when the array has entries, so getWayPointOrder returns null, not
        // an empty list, when the route has no waypoints. A non-numeric entry is read as 0.
        if(wayPointOrderJSONArray != null && wayPointOrderJSONArray.length() > 0) {
            wayPointOrder = new ArrayList<>(wayPointOrderJSONArray.length());
            for(int i = 0; i < wayPointOrderJSONArray.length(); i++) {
                wayPointOrder.add(wayPointOrderJSONArray.optInt(i));
            }
        }

        // 取bounds
        JSONObject bounds = routeJSONObject.optJSONObject("bounds");
        if(bounds != null) {
            JSONObject northeastJSONObject = bounds.optJSONObject("northeast");
            if (northeastJSONObject != null) {
                // A missing lat or lng inside a corner is read as NaN by optDouble.
                northeast = new LatLng(northeastJSONObject.optDouble("lat"), northeastJSONObject.optDouble("lng"));
            }

            JSONObject southwestJSONObject = bounds.optJSONObject("southwest");
            if (southwestJSONObject != null) {
                southwest = new LatLng(southwestJSONObject.optDouble("lat"), southwestJSONObject.optDouble("lng"));
            }
        }

        // 取legs
        JSONArray legsJSONArray = routeJSONObject.optJSONArray("legs");
        // Legs that are not JSON objects are skipped, so indexes in legs may not line up with the
        // JSON array.
        if(legsJSONArray != null && legsJSONArray.length() > 0) {
            legs = new ArrayList<>(legsJSONArray.length());
            for(int i = 0; i < legsJSONArray.length(); i++){
                JSONObject legJSONObject = legsJSONArray.optJSONObject(i);
                if(legJSONObject != null) {
                    legs.add(new Leg(legJSONObject));
                }
            }
        }
    }

    public LatLng getNortheast() {
        return northeast;
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public List<Leg> getLegs() {
        return legs;
    }

    /**
     * 回傳WayPoint順序
     */
    public List<Integer> getWayPointOrder() {
        return wayPointOrder;
    }

    /**
     * 計算polyline，此polyline會串接所有leg的polyline。
     */
    public List<LatLng> calculatePolyline() {
        List<LatLng> polyLines = new LinkedList<>();

        // Returns an empty list when there are no legs. The leg lists are appended as decoded,
        // without removing repeated points.
        if(legs != null && legs.size() > 0){
            for (int i = 0; i < legs.size(); i++) {
                polyLines.addAll(legs.get(i).getPolyline());
            }
        }

        return polyLines;
    }

    /**
     * 把和leg有關的JSON包成物件。
     */
    public static class Leg {
        /**
         * Distance and duration are kept as raw JSON objects and are null when absent; the
         * addresses default to empty strings.
         */
        private JSONObject distance;
        private JSONObject duration;
        private String endAddress;
        private String startAddress;
        private List<LatLng> polyline;

        public Leg(JSONObject legJSONObject) {
            this.distance = legJSONObject.optJSONObject("distance");
            this.duration = legJSONObject.optJSONObject("duration");
            this.endAddress = legJSONObject.optString("end_address");
            this.startAddress = legJSONObject.optString("start_address");
            this.polyline = decodeStepPolylines(legJSONObject.optJSONArray("steps"));
        }

        /**
         * 從JSON中取出指定的polyline的points字串。然後用Polyutil.decode做解碼。
         * @param stepJSONArray JSON的steps物件集合
         * @return polyline座標集合
         */
        public static List<LatLng> decodeStepPolylines(JSONArray stepJSONArray) {
            List<LatLng> polylines = new ArrayList<>();

            // A null or empty steps array gives an empty list. Steps without a polyline or with
            // empty points add no points. The rest are decoded in the standard encoded-polyline
            // format and appended in step order.
            if(stepJSONArray != null && stepJSONArray.length() > 0) {
                for (int i = 0; i < stepJSONArray.length(); i++) {
                    JSONObject stepJSONObject = stepJSONArray.optJSONObject(i);
                    if (stepJSONObject == null) {
                        continue;
                    }

                    List<LatLng> step;
                    JSONObject polyline = stepJSONObject.optJSONObject("polyline");
                    if (polyline != null) {
                        String points = polyline.optString("points");
                        if (!TextUtils.isEmpty(points)) {
                            step = PolyUtil.decode(points);
                        } else {
                            step = Collections.emptyList();
                        }
                    } else {
                        step = Collections.emptyList();
                    }

                    polylines.addAll(step);
                }
            }

            return polylines;
        }

        public List<LatLng> getPolyline() {
            return polyline;
        }
    }
}
