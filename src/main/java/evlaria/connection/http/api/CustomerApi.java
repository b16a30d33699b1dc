/*
 * Declares customer lookup by phone or email and customer creation, each a blocking call meant for
 * a worker thread that returns customer JSON or null.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.content.customer.CreateCustomerRequest;

import org.json.JSONObject;

public interface CustomerApi {

    @Nullable @WorkerThread
    JSONObject searchCustomerByPhone(@NonNull String phone);

    @Nullable @WorkerThread
    JSONObject searchCustomerByEmail(@NonNull String email);

    @Nullable @WorkerThread
    JSONObject createCustomer(@NonNull CreateCustomerRequest createCustomerRequest);

}
