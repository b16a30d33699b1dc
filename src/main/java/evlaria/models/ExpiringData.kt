/*
 * Pairs a value with an expiry test that each subclass defines.
 */
package evlaria.models

abstract class ExpiringData<T>(val data : T) {
    abstract val isExpired : Boolean
}
