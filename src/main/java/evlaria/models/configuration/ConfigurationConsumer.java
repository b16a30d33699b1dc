package evlaria.models.configuration;

import androidx.annotation.NonNull;

public interface ConfigurationConsumer {
    // Called when a new configuration is received
    void onNewConfigurationSuccess(@NonNull Configuration configuration);

    /**
     * Unlike the success callback, configuration carries no non-null guarantee here.
     */
    void onNewConfigurationFailed(int errCode, Configuration configuration);
}
