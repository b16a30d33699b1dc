/*
 * Contract for a connection manager that executes requests and reacts to credential changes, with
 * the HTTP header names kept as shared constants.
 */
package evlaria.connection.http.base;

import evlaria.connection.CredentialChangeListener;
import evlaria.connection.http.callbacks.ConnectionExecutor;

public interface HttpConnectionManager extends ConnectionExecutor, CredentialChangeListener {
    /**
     * Interface fields are implicitly public static final, so these names can be used without an
     * instance.
     */
    String HEADER_AUTHORIZATION = "Authorization";
    String HEADER_USER_EMAIL = "X-ov-user-email";
    String HEADER_CLIENT = "CLIENT";
    String HEADER_CLIENT_VERSION = "CLIENT-VERSION";
    String HEADER_CLIENT_APP_VERSION = "CLIENT-APP-VERSION";
    String HEADER_CLIENT_MODEL = "CLIENT-MODEL";
    String HEADER_CLIENT_OS_VERSION = "CLIENT-OS-VERSION";
    String HTTP_CLIENT_BUNDLE_ID = "CLIENT-BUNDLE-ID";
    String HEADER_ACCEPT = "Accept";
    String HEADER_USER_AGENT = "User-Agent";
    String HEADER_CONTENT_TYPE = "Content-Type";
    String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    String HEADER_REQUEST_ID = "X-Request-Id";

    void setLoggingCurl(boolean loggingCurl);

    String getCurrentHost();
}
