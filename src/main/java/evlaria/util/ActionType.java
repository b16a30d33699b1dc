/*
 * Integer codes for where an action came from; NOT_MAPPED is -1 and the rest run from 0 to 11.
 */
package evlaria.util;

public interface ActionType {
    int NOT_MAPPED = -1;
    int MANUAL = 0;
    int GEOFENCE = 1;
    int SUGGESTED = 2;
    int REMOTE = 3;
    int VERIFICATION = 4;
    int SERVER_CORRECTION = 5;
    int ACTIVITY = 6;
    int FROM_LOCAL = 7;
    int CAR_BLUETOOTH = 8;
    int CHARGER = 9;
    int LOCATION = 10;
    int VOICE = 11;
}
