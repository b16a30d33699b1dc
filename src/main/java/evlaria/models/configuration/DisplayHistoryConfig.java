/*
 * Holds three flags for whether shift, order and payment history are shown, all true by default.
 * The JSON constructor reads them from a nested "display_history_type" object and keeps the
 * defaults when that object is absent.
 */
package evlaria.models.configuration;

import org.json.JSONObject;

public class DisplayHistoryConfig {
    public static final String PARAM_NAME_DISPLAY_HISTORY_TYPE  = "display_history_type";

    public static final String PARAM_NAME_DISPLAY_HISTORY_SHIFTS = "display_history_shifts";
    public static final String PARAM_NAME_DISPLAY_HISTORY_ORDERS = "display_history_orders";
    public static final String PARAM_NAME_DISPLAY_HISTORY_PAYMENTS = "display_history_payments";

    public static final boolean DEFAULT_VALUE_DISPLAY_HISTORY_SHIFTS = true;
    public static final boolean DEFAULT_VALUE_DISPLAY_HISTORY_ORDERS = true;
    public static final boolean DEFAULT_VALUE_DISPLAY_HISTORY_PAYMENTS = true;

    /**
     * The field initializers supply the defaults for both constructors; the no-arg constructor
     * relies on them alone.
     */
    public boolean needDisplayHistoryShifts = DEFAULT_VALUE_DISPLAY_HISTORY_SHIFTS;
    public boolean needDisplayHistoryOrders = DEFAULT_VALUE_DISPLAY_HISTORY_ORDERS;
    public boolean needDisplayHistoryPayments = DEFAULT_VALUE_DISPLAY_HISTORY_PAYMENTS;

    public DisplayHistoryConfig(){
    }

    public DisplayHistoryConfig(JSONObject configJson) {
        // configJson is dereferenced without a null check, so it must be non-null. A missing or
        // non-object section leaves all three flags true.
        JSONObject displayHistoryType = configJson.optJSONObject(PARAM_NAME_DISPLAY_HISTORY_TYPE);
        if (displayHistoryType != null) {
            // Each key falls back separately, so {"display_history_orders": false} hides only
            // order history.
            needDisplayHistoryShifts = displayHistoryType.optBoolean(PARAM_NAME_DISPLAY_HISTORY_SHIFTS, DEFAULT_VALUE_DISPLAY_HISTORY_SHIFTS);
            needDisplayHistoryOrders = displayHistoryType.optBoolean(PARAM_NAME_DISPLAY_HISTORY_ORDERS, DEFAULT_VALUE_DISPLAY_HISTORY_ORDERS);
            needDisplayHistoryPayments = displayHistoryType.optBoolean(PARAM_NAME_DISPLAY_HISTORY_PAYMENTS, DEFAULT_VALUE_DISPLAY_HISTORY_PAYMENTS);

        }
    }
}
