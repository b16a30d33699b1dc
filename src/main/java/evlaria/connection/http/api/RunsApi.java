package evlaria.connection.http.api;

import androidx.annotation.NonNull;

import evlaria.content.ResultCallback;
import evlaria.driver.model.result.AcceptRunResult;
import evlaria.models.runs.Run;
import evlaria.runs.AvailableRunsCallback;

import java.util.Collection;

/**
 * Contract for listing and choosing runs. The first two calls answer through callbacks, while
 * getRunsById returns directly and never null.
 */
public interface RunsApi {

    /**
     * Get the set of runs available for the current driver
     *
     * @param callback The callback that will receive the set of available runs
     */
    void getAvailableRuns(@NonNull AvailableRunsCallback callback);

    /**
     * Choose a run and report whether the run choice was successful or not.
     *
     * @param runId    The run id to choose
     * @param callback The callback that will receive the output of whether the run choice was successful or not
     */
    void chooseRun(long runId, @NonNull ResultCallback<AcceptRunResult> callback);

    /**
     * Return the set of runs from a list of runs IDs
     *
     * @param runIds      Runs IDs to include in the result set.
     * @return the set of runs from a list of runs IDs.
     */
    @NonNull
    Collection<Run> getRunsById(@NonNull Collection<Long> runIds);
}
