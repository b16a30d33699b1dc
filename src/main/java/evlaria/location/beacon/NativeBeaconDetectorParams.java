/*
 * Adds scan mode and match mode values to the general detector parameters.
 */
package evlaria.location.beacon;

public interface NativeBeaconDetectorParams extends BeaconDetectorParams {
    int getScanMode();
    int getMatchMode();
}
