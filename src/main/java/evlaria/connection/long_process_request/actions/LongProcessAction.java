/*
 * Declares a no-argument unit of work whose only operation is invoke(), which returns nothing.
 */
package evlaria.connection.long_process_request.actions;

public interface LongProcessAction {
    void invoke();
}
