package evlaria.providers;

import androidx.annotation.NonNull;

import evlaria.models.configuration.Configuration;

/**
 * The current configuration of the signed-in merchant. Declared in Java so that Kotlin callers may
 * read it both as {@code configuration} and as {@code getConfiguration()}.
 */
public interface ConfigProvider {
    @NonNull
    Configuration getConfiguration();
}
