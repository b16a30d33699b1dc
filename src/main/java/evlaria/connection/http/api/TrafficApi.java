package evlaria.connection.http.api;

import org.json.JSONObject;

/**
 * Traffic state reports. Each call returns the server reply as JSON.
 */
public interface TrafficApi {

    /**
     * Inform server that driver detected traffic and sharing the percent of increase
     * @param percentage percentage of increase.
     * @return {@link JSONObject} response
     */
     JSONObject trafficDetected(int percentage);

    /**
     * Inform server that driver's eta is normal
     * @return {@link JSONObject} response
     */
    JSONObject outOfTraffic();
}
