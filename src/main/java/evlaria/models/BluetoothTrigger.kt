/*
 * Lists Bluetooth trigger kinds; DEFAULT has no id, BEACON has 0x1.
 */
package evlaria.models

enum class BluetoothTrigger(val id: Int?) {
    DEFAULT(null),
    BEACON(0x1),
}
