/*
 * Contract for match and reject pattern sets; the task overloads default to the task-free sets.
 */
package evlaria.models.configuration.barcode

import evlaria.models.Task

interface BarcodeRegexProvider {
    fun getBarcodeMatchRegex(): Collection<String>
    fun getBarcodeMatchRegex(task: Task): Collection<String> = getBarcodeMatchRegex()

    fun getBarcodeRejectRegex(): Collection<String>
    fun getBarcodeRejectRegex(task: Task): Collection<String> = getBarcodeRejectRegex()
}
