/*
 * Callback contract for learning that login credentials were replaced, with a required token and
 * optional user, token type and refresh token, or wiped.
 */
package evlaria.connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import evlaria.models.User;

public interface CredentialChangeListener {

    void onCredentialsUpdated(
            @NonNull String userToken,
            @Nullable  User user,
            @Nullable  String tokenType,
            @Nullable String refreshToken
    );

    void onCredentialsCleared();
}
