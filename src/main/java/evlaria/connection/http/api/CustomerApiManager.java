/*
 * Looks up and creates customers with blocking requests. Lookups by id, phone or email go through
 * handleGeneralResponse with a required customer key and then unwrap that object, while creation
 * checks the reply itself and accepts either a wrapped customer or a bare object carrying an id.
 */
package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;

import evlaria.ErrorCallback;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.content.customer.CreateCustomerRequest;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerApiManager extends BaseApiManager implements CustomerApi {

    public CustomerApiManager(@NonNull HttpConnectionManager connection,
                              @NonNull LastLocationProvider lastLocationProvider,
                              @NonNull Gson gson,
                              @NonNull ErrorCallback errorCallback) {
        super(connection, lastLocationProvider, errorCallback);
    }

    @Nullable
    public JSONObject getCustomer(long customerId) {
        String apiPath = "/customers/";

        WrappedResponse response = connection.sendAPIGetRequest(apiPath + customerId, 0L);
        // Only successful content holding "customer" comes back, so null here covers every
        // failure.
        JSONObject jsonCustomerObject = handleGeneralResponse(new ResponseData(response, apiPath, "customer"), null);
        if (jsonCustomerObject != null) {
            try {
                // A customer value that is not a JSON object throws and falls through to null.
                return jsonCustomerObject.getJSONObject("customer");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    @Nullable @WorkerThread
    @Override
    public JSONObject searchCustomerByPhone(@NonNull String phone) {
        String query = buildQueryParam("phone", phone);
        return searchCustomer(query);
    }

    @Nullable @WorkerThread
    @Override
    public JSONObject searchCustomerByEmail(@NonNull String email) {
        String query = buildQueryParam("email", email);
        return searchCustomer(query);
    }

    @Nullable @WorkerThread
    @Override
    public JSONObject createCustomer(@NonNull CreateCustomerRequest createCustomerRequest) {
        String apiToCall = "/customers/";
        WrappedResponse response = connection.sendAPIPostRequest(apiToCall, createCustomerRequest.toJson(), 0L);

        // Bypasses handleGeneralResponse, so a failed creation is not reported to errorCallback
        // and simply returns null.
        JSONObject customerJson = null;
        if (response != null && response.success()) {
            boolean ok = isSuccessResponse(response.getJsonContent());
            if (ok) {
                customerJson = response.getJsonContent().optJSONObject("customer");
                // Falls back to the whole body when it has no customer object but carries an id
                // itself.
                if (customerJson == null && response.getJsonContent().has("id")) {
                    customerJson = response.getJsonContent();
                }
            }
        }

        return customerJson;
    }

    /**
     * Encodes the value as UTF-8 form data, e.g. phone and "+1 555" give phone=%2B1+555.
     */
    @NonNull
    public final String buildQueryParam(@NonNull String parameter, @NonNull String value) {
        StringBuilder query = new StringBuilder();
        try {
            query.append(parameter).append("=").append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return query.toString();
    }

    @Nullable @WorkerThread
    public final JSONObject searchCustomer(@NonNull String query) {
        // The path ends in "?" so the built query is appended directly, e.g.
        // /customer/search?email=a%40b.com.
        String apiPath = "/customer/search?";
        WrappedResponse response = connection.sendAPIGetRequest(apiPath + query, 0L);
        JSONObject jsonCustomerObject = handleGeneralResponse(new ResponseData(response, apiPath, "customer"), null);
        if (jsonCustomerObject != null) {
            try {
                return jsonCustomerObject.getJSONObject("customer");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
