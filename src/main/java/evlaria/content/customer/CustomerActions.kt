/*
 * Declares customer lookup and creation, each reporting its outcome through a
 * CustomerRequestCallback instead of returning it.
 */
package evlaria.content.customer

import evlaria.util.annotations.Mockable

@Mockable
interface CustomerActions {

    fun searchCustomerByPhone(phone: String, callback: CustomerRequestCallback)

    fun searchCustomerByEmail(email: String, callback: CustomerRequestCallback)

    fun createCustomer(request: CreateCustomerRequest, callback: CustomerRequestCallback)
}
