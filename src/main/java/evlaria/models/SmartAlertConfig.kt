/*
 * Holds the tuning values for the smart alert logic. Each value starts from a compile-time default
 * in the companion object and can then be overridden from a JSON object passed to the constructor.
 * When the JSON is null, every field keeps its default. Otherwise each key is read on its own, so
 * a missing or unreadable key leaves only that field at its default. The fields are public vars,
 * so callers can still change them after construction.
 */
package evlaria.models

import org.json.JSONObject

/**
 * Open, so it can be subclassed; the constructor parameter is used only by init and is not stored.
 */
open class SmartAlertConfig(
        jsonObject: JSONObject?
) {

    /**
     * The name comes from SmartAlertConfig's class literal rather than the runtime class, so a
     * subclass instance still gets "SmartAlertConfig".
     */
    val TAG : String = SmartAlertConfig::class.java.simpleName

    /**
     * The accuracy defaults are ordered high (30) < medium (60) < bad (200), but init does not
     * check that server values keep this order.
     */
    var mediumAccuracy : Float   = DEFAULT_MEDIUM_ACCURACY
    var highAccuracy   : Float   = DEFAULT_HIGH_ACCURACY
    var badAccuracy    : Float   = DEFAULT_BAD_ACCURACY
    var maxStepRequiredToPostponeByAccuracy: Int = DEFAULT_MAX_STEP_REQUIRED_TO_POSTPONE_BY_ACCURACY
    var accuracyDividerOnCheckIn: Float         = DEFAULT_ACCURACY_DIVIDER_ON_CHECK_IN
    var decisionDrivingHighConfidence: Int      = DEFAULT_DECISION_DRIVING_HIGH_CONFIDENCE
    var enoughStepsForSuspicionToHandle: Int    = DEFAULT_ENOUGH_STEPS_FOR_SUSPICION_TO_HANDLE
    var minIntervalForAlgorithmRun: Long        = DEFAULT_MIN_INTERVAL_FOR_ALGORITHM_RUN
    var minRequiredStepsToMakeADecision: Int    = DEFAULT_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION
    var minDistanceToDecideCheckout: Float      = DEFAULT_NAME_MIN_DISTANCE_TO_DECIDE_CHECKOUT
    var minRequiredStepsToMakeADecisionWhenBeaconEnabled: Int = DEFAULT_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION_WHEN_BEACON_ENABLED
    var intervalValidChargerState         : Long   = DEFAULT_INTERVAL_VALID_CHARGER_STATE_MILLIS

    init {
        if (jsonObject != null) {
            // optDouble returns the fallback when the key is absent or its value cannot be read as
            // a number, so "abc" leaves 60.0f while "45" becomes 45.0f. The Double result is then
            // narrowed back to Float.
            mediumAccuracy = jsonObject
                    .optDouble( PARAM_NAME_MEDIUM_ACCURACY,
                                DEFAULT_MEDIUM_ACCURACY.toDouble() ).toFloat()
            highAccuracy   = jsonObject
                    .optDouble( PARAM_NAME_HIGH_ACCURACY,
                                DEFAULT_HIGH_ACCURACY.toDouble() ).toFloat()
            badAccuracy    = jsonObject
                    .optDouble( PARAM_NAME_BAD_ACCURACY, 
                                DEFAULT_BAD_ACCURACY.toDouble() ).toFloat()
            accuracyDividerOnCheckIn = jsonObject
                    .optDouble( PARAM_NAME_ACCURACY_DIVIDER_ON_CHECK_IN,
                                DEFAULT_ACCURACY_DIVIDER_ON_CHECK_IN.toDouble() ).toFloat()
            // optInt truncates fractional numbers, so a server value of 10.9 gives 10. A
            // non-numeric value falls back to the default of 10.
            maxStepRequiredToPostponeByAccuracy = jsonObject
                    .optInt( PARAM_NAME_MAX_STEP_REQUIRED_TO_POSTPONE_BY_ACCURACY,
                             DEFAULT_MAX_STEP_REQUIRED_TO_POSTPONE_BY_ACCURACY )
            decisionDrivingHighConfidence = jsonObject
                    .optInt( PARAM_NAME_DECISION_DRIVING_HIGH_CONFIDENCE,
                             DEFAULT_DECISION_DRIVING_HIGH_CONFIDENCE )
            // optLong reads these millisecond intervals the same way; a JSON value of 5000 makes
            // the minimum run interval 5 seconds instead of 10.
            minIntervalForAlgorithmRun = jsonObject
                    .optLong( PARAM_NAME_MIN_INTERVAL_FOR_ALGORITHM_RUN,
                              DEFAULT_MIN_INTERVAL_FOR_ALGORITHM_RUN )
            intervalValidChargerState = jsonObject
                    .optLong( PARAM_NAME_INTERVAL_VALID_CHARGER_STATE_MILLIS,
                              DEFAULT_INTERVAL_VALID_CHARGER_STATE_MILLIS )
            minRequiredStepsToMakeADecision = jsonObject
                    .optInt( PARAM_NAME_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION,
                             DEFAULT_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION )
            minDistanceToDecideCheckout = jsonObject
                    .optDouble( PARAM_NAME_MIN_DISTANCE_TO_DECIDE_CHECKOUT,
                                DEFAULT_NAME_MIN_DISTANCE_TO_DECIDE_CHECKOUT.toDouble() ).toFloat()
            enoughStepsForSuspicionToHandle = jsonObject
                    .optInt( PARAM_NAME_ENOUGH_STEPS_FOR_SUSPICION_TO_HANDLE,
                             DEFAULT_ENOUGH_STEPS_FOR_SUSPICION_TO_HANDLE )
            // Keys are read in a different order than the fields are declared, which is harmless
            // because no read depends on another.
            minRequiredStepsToMakeADecisionWhenBeaconEnabled = jsonObject
                    .optInt( PARAM_NAME_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION_WHEN_BEACON_ENABLED,
                             DEFAULT_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION_WHEN_BEACON_ENABLED )
        }
    }

    /**
     * Each PARAM_NAME constant is the JSON key read in init. It is paired with the DEFAULT
     * constant that fills the field when that key is missing.
     */
    companion object {
        const val PARAM_NAME_MEDIUM_ACCURACY       = "medium_accuracy"
        const val DEFAULT_MEDIUM_ACCURACY          = 60.0f

        const val PARAM_NAME_HIGH_ACCURACY         = "high_accuracy"
        const val DEFAULT_HIGH_ACCURACY            = 30.0f

        const val PARAM_NAME_BAD_ACCURACY          = "bad_accuracy"
        const val DEFAULT_BAD_ACCURACY             = 200.0f

        const val PARAM_NAME_ACCURACY_DIVIDER_ON_CHECK_IN = "accuracy_divider_on_check_in"
        const val DEFAULT_ACCURACY_DIVIDER_ON_CHECK_IN     = 2.5f

        const val PARAM_NAME_MAX_STEP_REQUIRED_TO_POSTPONE_BY_ACCURACY = "max_step_required_to_postpone_by_accuracy"
        const val DEFAULT_MAX_STEP_REQUIRED_TO_POSTPONE_BY_ACCURACY = 10

        const val PARAM_NAME_DECISION_DRIVING_HIGH_CONFIDENCE = "decision_driving_high_confidence"
        const val DEFAULT_DECISION_DRIVING_HIGH_CONFIDENCE    = 80

        const val PARAM_NAME_MIN_INTERVAL_FOR_ALGORITHM_RUN = "min_interval_for_algorithm_run"
        const val DEFAULT_MIN_INTERVAL_FOR_ALGORITHM_RUN    = 10000L // in Milliseconds = 10 seconds

        const val PARAM_NAME_INTERVAL_VALID_CHARGER_STATE_MILLIS   = "interval_valid_charger_state_millis"
        const val DEFAULT_INTERVAL_VALID_CHARGER_STATE_MILLIS      = 30000L // DEFAULT value will be 30 seconds

        const val PARAM_NAME_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION = "min_required_steps_to_make_a_decision"
        const val DEFAULT_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION    = 2

        const val PARAM_NAME_MIN_DISTANCE_TO_DECIDE_CHECKOUT = "min_distance_to_decide_checkout"
        /**
         * This is the fallback for minDistanceToDecideCheckout, despite the extra NAME in its
         * identifier.
         */
        const val DEFAULT_NAME_MIN_DISTANCE_TO_DECIDE_CHECKOUT = 10.0f

        const val PARAM_NAME_ENOUGH_STEPS_FOR_SUSPICION_TO_HANDLE = "enough_steps_for_suspicion_to_handle"
        const val DEFAULT_ENOUGH_STEPS_FOR_SUSPICION_TO_HANDLE    = 5

        const val PARAM_NAME_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION_WHEN_BEACON_ENABLED = "min_required_steps_to_make_a_decision_when_beacon_enabled"
        /**
         * The beacon-enabled default is one step higher than
         * DEFAULT_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION (3 vs 2).
         */
        const val DEFAULT_MIN_REQUIRED_STEPS_TO_MAKE_A_DECISION_WHEN_BEACON_ENABLED    = 3
    }
}
