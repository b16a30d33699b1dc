/*
 * Each login variant builds a small JSON body of its credentials and hands it to login, which adds
 * the merchant when one is known, posts the body and maps the raw WrappedResponse. The QR code
 * variant instead builds a relative login URL with createLoginUrl, prefixes the current host and
 * goes through refreshTokens, which sends a tokens request to that full URL. Logout passes its
 * reply and the caller's callback to handleGeneralResponse. The two request methods reduce their
 * reply to a boolean with isSuccess.
 */
package evlaria.connection.http.api;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.gson.JsonObject;

import evlaria.ErrorCallback;
import evlaria.account.LoginResponse;
import evlaria.account.LoginResponseMapper;
import evlaria.connection.http.base.HttpConnectionManager;
import evlaria.connection.http.callbacks.ResponseCallback;
import evlaria.connection.http.models.WrappedResponse;
import evlaria.controllers.LastLocationProvider;
import evlaria.models.ResponseData;

/**
 * Login, logout and the requests around them. Login requests go to the token paths without
 * retry (the login flow itself moves on to the next region) and their reply is turned into a
 * LoginResponse by the mapper, without the general error handling. All calls block but
 * createLoginUrl.
 */
public class LoginApiManager extends BaseApiManager implements AuthenticationApi {

    public static final String OIDC_LOGIN_API_PATH = ApiManager.TOKENS_API_PATH + "/oidc";
    public static final String RESET_PASSWORD_API_PATH = ApiManager.TOKENS_API_PATH + "/reset_password";
    public static final String LOGOUT_API_PATH = ApiManager.USER_API_PATH + "/logout";

    /**
     * Shared by login and refreshTokens, so every login path yields its LoginResponse from the
     * same mapping.
     */
    @NonNull
    public final LoginResponseMapper loginResponseMapper;

    public LoginApiManager(@NonNull HttpConnectionManager connection,
                           @NonNull LastLocationProvider lastLocationProvider,
                           @NonNull ErrorCallback errorCallback,
                           @NonNull LoginResponseMapper loginResponseMapper) {
        super(connection, lastLocationProvider, errorCallback);
        this.loginResponseMapper = loginResponseMapper;
    }

    @WorkerThread
    @NonNull
    @Override
    public LoginResponse loginWithPhone(@NonNull String phone, @NonNull String verificationCode,
                                        @Nullable String merchantUuid, @NonNull String countryCode) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        body.addProperty("confirmation_code", verificationCode);
        // The phone is sent as given, with the country code in a separate field.
        body.addProperty("country_code", countryCode);
        return login(ApiManager.TOKENS_API_PATH, body, merchantUuid);
    }

    @WorkerThread
    @NonNull
    @Override
    public LoginResponse loginWithEmail(@NonNull String email, @NonNull String password, @Nullable String merchantUuid) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        return login(ApiManager.TOKENS_API_PATH, body, merchantUuid);
    }

    @WorkerThread
    @NonNull
    @Override
    public LoginResponse loginWithOIDCToken(@NonNull String token) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        return login(OIDC_LOGIN_API_PATH, body, null);
    }

    @WorkerThread
    @NonNull
    @Override
    public LoginResponse loginWithQRCode(@NonNull String token, @NonNull String secret) {
        // The pair is bound to the host in use at the moment of the call; createLoginUrl supplies
        // only the path and query.
        return refreshTokens(connection.getCurrentHost() + createLoginUrl(token, secret));
    }

    /**
     * Logs in with a full login URL, as built from a token and secret pair by createLoginUrl on
     * some region's API URL.
     */
    @WorkerThread
    @NonNull
    @Override
    public LoginResponse refreshTokens(@NonNull String url) {
        // The URL is used as given, so it must already hold the host, path and query.
        return loginResponseMapper.map(connection.sendTokensRequest(url));
    }

    @WorkerThread
    @Override
    public void logout(@Nullable ResponseCallback callback) {
        // Sends an empty JSON object rather than no body. The caller's callback, which may be
        // null, goes with the reply to the shared handling.
        WrappedResponse response = connection.sendAPIPostRequest(LOGOUT_API_PATH, new JsonObject(), 1L);
        handleGeneralResponse(new ResponseData(response, LOGOUT_API_PATH, null), callback);
    }

    @WorkerThread
    @Override
    public boolean requestPhoneVerificationCode(@NonNull String phone) {
        JsonObject body = new JsonObject();
        body.addProperty("phone", phone);
        // The caller gets only true or false; the reason for a failure is not passed on.
        return isSuccess(connection.sendAPIPostRequest(ApiManager.VALIDATION_API_PATH, body, 1L));
    }

    @WorkerThread
    @Override
    public boolean requestResendPassword(@NonNull String email) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        return isSuccess(connection.sendAPIPostRequest(RESET_PASSWORD_API_PATH, body, 1L));
    }

    /**
     * The login path for a token and secret pair, relative to an API URL, e.g.
     * "/tokens/login_with_qr_code_token?token=t&secret=s".
     */
    @NonNull
    @Override
    public String createLoginUrl(@NonNull String token, @NonNull String secret) {
        // Uri.encode escapes reserved characters: a secret "x&y" becomes "x%26y", so it cannot
        // split into a second query parameter.
        return ApiManager.LOGIN_WITH_QR_CODE_TOKEN + "?token=" + Uri.encode(token) + "&secret=" + Uri.encode(secret);
    }

    /**
     * merchant_uuid is sent only once a merchant was chosen.
     */
    @NonNull
    public final LoginResponse login(@NonNull String path, @NonNull JsonObject body, @Nullable String merchantUuid) {
        // Adds the key to the caller's own body object, so a body reused across calls keeps it.
        if (merchantUuid != null) {
            body.addProperty("merchant_uuid", merchantUuid);
        }
        return loginResponseMapper.map(connection.sendAPIPostRequest(path, body, 1L));
    }

    public final boolean isSuccess(@Nullable WrappedResponse response) {
        // All three must hold: a response object, transport-level success and a body the base
        // class judges successful. A null response is simply false.
        return response != null && response.success() && isSuccessResponse(response.getJsonContent());
    }
}
