package evlaria.connection.realtime.api;

/**
 * Tells the realtime server that the device battery went low or recovered.
 */
public interface BatteryRealTimeApi {

    void sendLowBattery();

    void sendHighBattery();
}
