package evlaria.providers;

import androidx.annotation.Nullable;

import evlaria.account.UserCredentials;
import evlaria.models.User;

/**
 * Both lookups are nullable, so callers must handle an absent user. Declared in Java so that Kotlin
 * callers may read the user both as {@code currentUser} and as {@code getCurrentUser()}.
 */
public interface LocalUserProvider {
    @Nullable
    UserCredentials getUserCredentials();

    @Nullable
    User getCurrentUser();
}
