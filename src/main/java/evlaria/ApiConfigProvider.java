package evlaria;

import androidx.annotation.NonNull;

import evlaria.models.configuration.ApiKeyConfig;

/**
 * The parts of the remote configuration that the API layer reads.
 */
public interface ApiConfigProvider {
    @NonNull
    ApiKeyConfig getApiKeyConfig();

    /** Whether a task accept is sent at once and its reply awaited, instead of going through the queue. */
    boolean isWaitForAcceptReply();

    /** Whether long-process requests (e.g. creating a group) are tracked until done. */
    boolean isEnableLongProcessRequest();
}
