/*
 * Contract for objects that accept a new network state value.
 */
package evlaria.connection.interfaces;

import evlaria.connection.enums.StateNetwork;

public interface NetworkStateUpdateable {
    void updateState(StateNetwork state);
}
