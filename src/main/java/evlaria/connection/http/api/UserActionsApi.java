package evlaria.connection.http.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.models.QuestionResult;
import evlaria.models.enums.DriverActionRule;

import java.util.List;
import java.util.Map;

/**
 * Answers to driver action flows. Every call carries the task id, the id of the action being
 * answered and its DriverActionRule. In the upload methods the optional text comes before
 * actionId, unlike the order in their docs. Form answers are keyed by flow id as strings. Only
 * submitFormOnDriverActionFlow accepts a callback, and it may be null; the other methods return
 * nothing, so their outcome never reaches the caller.
 */
public interface UserActionsApi {
    /**
     * Export image
     *
     * @param taskId     task id in which the flow exists
     * @param image      Image taken by the driver
     * @param actionId id of flow to answer
     * @param text       the answer to a specified flow
     */
    void uploadImageOnDriverActionFlow(long taskId,
                                       @NonNull byte[] image,
                                       @Nullable String text,
                                       long actionId,
                                       @NonNull DriverActionRule driverActionRule);
    /**
     * Export signature taken
     *
     * @param taskId     task id in which the flow exists
     * @param signature  Signature taken by the driver
     * @param actionId id of flow to answer
     * @param text       the answer to a specified flow
     */
    void uploadSignatureOnDriverActionFlow(long taskId,
                                           @NonNull byte[] signature,
                                           @Nullable String text,
                                           long actionId,
                                           @NonNull DriverActionRule driverActionRule);

    /**
     * Submit flows form
     *
     * @param taskId       task id in which the flow exists
     * @param answers      Map of flow id to answer for this flow
     * @param comment      comment that exists on form
     * @param actionId actionId id to answer
     * @param driverActionRule rule of action
     * @param callback     callback
     */
    void submitFormOnDriverActionFlow(long taskId,
                                      @NonNull Map<String, Object> answers,
                                      @Nullable String comment,
                                      long actionId,
                                      @NonNull DriverActionRule driverActionRule,
                                      @Nullable ResponseCallback callback);


    /**
     * Submit questions results.
     *
     * @param taskId task id in which the flow exists
     * @param questionResults results of questions flows
     * @param driverActionRule rule of action
     */
    void submitQuestionResultsOnDriverActionFlow(long taskId, @NonNull List<QuestionResult> questionResults, @NonNull DriverActionRule driverActionRule);
}
