package evlaria.connection.enums;

/**
 * The state network the sdk is at, i.e is it online, offline, poor connection quality etc...
 */
public enum StateNetwork {
    /**
     * UNKNOWN is listed first, so its ordinal is 0 and it comes first in values().
     */
    NETWORK_STATE_UNKNOWN, NETWORK_STATE_ONLINE, NETWORK_STATE_OFFLINE, NETWORK_STATE_BAD_CONNECTION
}
