package evlaria.content.polling;

/**
 * The kinds of requests the polling service repeats. The id is the handler message code.
 */
public enum PollingRequestType {
    /** Fetch the driver's open tasks. */
    REQUEST_GET_OPEN_TASKS(1);

    private final int id;

    PollingRequestType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
