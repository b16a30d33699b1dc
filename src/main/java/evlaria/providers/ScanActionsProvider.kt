/*
 * Internal access point for the scan actions object, via one property.
 */
package evlaria.providers

import evlaria.controllers.scan.ScanActions

internal interface ScanActionsProvider {
    val scanActions: ScanActions
}
