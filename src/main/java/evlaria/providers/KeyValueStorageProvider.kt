/*
 * Gives access to the key-value storage through one read-only property.
 */
package evlaria.providers

import evlaria.storage.kvs.KeyValueStorage

interface KeyValueStorageProvider {
    val keyValueStorage: KeyValueStorage
}
