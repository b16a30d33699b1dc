/*
 * Receives customer request outcomes; both methods are annotated to run on the main thread.
 */
package evlaria.content.customer

import androidx.annotation.MainThread
import evlaria.models.Customer

@MainThread
interface CustomerRequestCallback {

    @MainThread
    fun onCustomerResult(customer: Customer)

    @MainThread
    fun onCustomerRequestFailed()
}
