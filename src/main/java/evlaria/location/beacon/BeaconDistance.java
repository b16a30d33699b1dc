/*
 * Coarse proximity bands that BeaconUtil.getDistance assigns to estimated distances.
 */
package evlaria.location.beacon;

public enum BeaconDistance
{
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR
}
