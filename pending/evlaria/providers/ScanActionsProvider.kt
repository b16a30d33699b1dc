package evlaria.providers

import evlaria.controllers.scan.ScanActions

interface ScanActionsProvider {
    /**
     * Single accessor for the ScanActions instance.
     */
    val scanActions: ScanActions
}
