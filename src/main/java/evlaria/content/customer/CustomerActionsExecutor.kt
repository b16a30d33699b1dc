/*
 * Runs customer lookups and creation against CustomerApi on the network executor and posts every
 * outcome back through the main-thread executor. Each method makes its api calls inside one
 * network task and treats a null JSON result as failure. Otherwise it converts the result with
 * Customer.fromJSON before calling onCustomerResult. createCustomer chains the calls: email
 * search, then phone search, then creation, stopping at the first non-null result.
 */
package evlaria.content.customer

import evlaria.SDKExecutors
import evlaria.connection.http.api.CustomerApi
import evlaria.logging.BringgLog
import evlaria.models.Customer
import org.json.JSONObject

internal open class CustomerActionsExecutor(private val api: CustomerApi,
                                            private val sdkExecutors: SDKExecutors) : CustomerActions {

  override fun createCustomer(request: CreateCustomerRequest, callback: CustomerRequestCallback) {
    sdkExecutors.network().execute {
      var customerJson: JSONObject? = null
      // query only labels the last step tried, for the log lines below.
      var query = ""

      // Email takes priority: when the email search finds a customer, both the phone search and
      // the creation are skipped and that existing customer is returned.
      if (!request.email.isNullOrBlank()) {
        customerJson = api.searchCustomerByEmail(request.email)
        query = "search by mail"
      }

      if (customerJson == null && !request.phone.isNullOrBlank()) {
        customerJson = api.searchCustomerByPhone(request.phone)
        query = "search by phone"
      }

      // Creation runs only when no search matched or both identifiers were null or blank, e.g. a
      // blank email and a null phone go straight to api.createCustomer.
      if (customerJson == null) {
        BringgLog.info(TAG, "data=$request")
        customerJson = api.createCustomer(request)
        query = "create new customer"
      }

      // Reaching null here means the creation call itself returned nothing, so query always reads
      // create new customer in this branch.
      if (customerJson == null) {
        BringgLog.info(TAG, "no customer returned from api for query [$query]")
        sdkExecutors.mainThread().execute { callback.onCustomerRequestFailed() }
      } else {
        // Parsing happens on the network thread; only the finished Customer is handed to the main
        // thread.
        val customer = Customer.fromJSON(customerJson)
        BringgLog.info(TAG, "got customer from api for query [$query], customer=$customer")
        sdkExecutors.mainThread().execute { callback.onCustomerResult(customer) }
      }
    }
  }

  /**
   * Unlike createCustomer, this logs before switching threads and has no fallback; a null result
   * goes straight to onCustomerRequestFailed.
   */
  override fun searchCustomerByPhone(phone: String, callback: CustomerRequestCallback) {
    BringgLog.info(TAG, "calling search customer for phone [$phone]")
    sdkExecutors.network().execute {
      val customerJson = api.searchCustomerByPhone(phone)

      if (customerJson == null) {
        BringgLog.info(TAG, "no customer returned from api for query [$phone]")
        sdkExecutors.mainThread().execute { callback.onCustomerRequestFailed() }
      } else {
        val customer = Customer.fromJSON(customerJson)
        BringgLog.info(TAG, "got customer from api for query [$phone], customer=$customer")
        sdkExecutors.mainThread().execute { callback.onCustomerResult(customer) }
      }
    }
  }

  /**
   * Same flow as searchCustomerByPhone, using the email lookup.
   */
  override fun searchCustomerByEmail(email: String, callback: CustomerRequestCallback) {
    BringgLog.info(TAG, "calling search customer for email [$email]")
    sdkExecutors.network().execute {
      val customerJson = api.searchCustomerByEmail(email)

      if (customerJson == null) {
        BringgLog.info(TAG, "no customer returned from api for query [$email]")
        sdkExecutors.mainThread().execute { callback.onCustomerRequestFailed() }
      } else {
        val customer = Customer.fromJSON(customerJson)
        BringgLog.info(TAG, "got customer from api for query [$email], customer=$customer")
        sdkExecutors.mainThread().execute { callback.onCustomerResult(customer) }
      }
    }
  }

  companion object {
    const val TAG = "CustomerActionsExecutor"
  }
}
