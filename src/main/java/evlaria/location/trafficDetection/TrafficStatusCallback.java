/*
 * Adapts `TrafficDetector` notifications into calls on a `TrafficProvider` that it builds from the
 * given `TrafficApi`. Each callback logs and then goes through `updateTrafficState`. NONE leads to
 * `outOfTraffic()`, and any other type, including SUSPICIOUS_SPEED, leads to
 * `trafficDetected(type)`. Ending suspicion and leaving traffic therefore look the same to the
 * provider.
 */
package evlaria.location.trafficDetection;

import evlaria.connection.http.api.TrafficApi;
import evlaria.contents.TrafficProvider;
import evlaria.logging.BringgLog;

public class TrafficStatusCallback implements OnTrafficStatusChangeListener
{

    public final TrafficProvider trafficProvider;

    public TrafficStatusCallback(TrafficApi trafficApi) {
        this.trafficProvider = new TrafficProvider(trafficApi);
    }

    @Override
    public void onTrafficDetected(int type)
    {
        BringgLog.info("TrafficCallback","onTrafficDetected() called with: trafficType = [" + type + "]");
        updateTrafficState(type);
    }
    @Override
    public void onTrafficSuspected()
    {
        BringgLog.info("TrafficCallback","TRAFFIC_SUSPECTED");
        updateTrafficState(TrafficType.SUSPICIOUS_SPEED);
    }

    @Override
    public void onOutOfTraffic()
    {
        BringgLog.info("TrafficCallback","OUT_OF_TRAFFIC");
        updateTrafficState(TrafficType.NONE);
    }

    @Override
    public void onTrafficSuspicionEnd()
    {
        BringgLog.info("TrafficCallback","TRAFFIC_SUSPICION_ENDED");
        updateTrafficState(TrafficType.NONE);
    }

    /**
     * Final, so every callback keeps this same NONE-versus-other split.
     */
    public final void updateTrafficState(int trafficType) {
        if(trafficType != TrafficType.NONE) {
            trafficProvider.trafficDetected(trafficType);
        } else {
            trafficProvider.outOfTraffic();
        }
    }

}
