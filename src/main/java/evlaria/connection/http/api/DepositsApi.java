package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import evlaria.connection.http.callbacks.ResponseCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cash deposits of the driver: the collected cash of a set of tasks handed over in one deposit.
 * The fetch calls block and return null when the request failed.
 */
public interface DepositsApi {

    String DEPOSITS_API_PATH = "/deposits";
    String OPEN_DEPOSITS_PATH = DEPOSITS_API_PATH + "/open";
    String DONE_DEPOSITS_PATH = DEPOSITS_API_PATH + "/done";
    String NEXT_DEPOSIT_AMOUNTS_PATH = DEPOSITS_API_PATH + "/next_amounts";

    /**
     * Deposits not handed over yet, as the "deposits" array of the reply.
     */
    @WorkerThread
    @Nullable
    JSONArray fetchOpenDeposits();

    @WorkerThread
    @Nullable
    JSONArray fetchDoneDeposits();

    /**
     * The amount of the next deposit ("deposit_amount") and the tasks it covers ("task_ids").
     */
    @WorkerThread
    @Nullable
    JSONObject fetchNextDepositAmounts();

    /**
     * Queued; the reply goes to the callback. The slip image, when given, goes as a multipart
     * part.
     */
    void submitDeposit(long depositId, float finalDepositAmount, @NonNull List<Long> taskIds,
                       @Nullable byte[] slip, @NonNull ResponseCallback responseCallback);
}
