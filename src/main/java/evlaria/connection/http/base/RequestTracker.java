/*
 * Tracks request keys as pending or handled, with add and remove for handled keys.
 */
package evlaria.connection.http.base;

public interface RequestTracker {

    boolean isPending(String key);

    boolean requestHandled(String key);

    void removeHandledRequest(String key);

    void addHandledRequest(String key);
}
