/*
 * Maps integer ids to the rules that govern when an action is allowed or required. The predicates
 * below group those rules. DEFAULT_FROM_CONFIGURATION, UN_ALLOWED and USE_RULE_FACTORY belong to
 * none of the groups.
 */
package evlaria.models.enums;

import androidx.annotation.NonNull;

public enum ActionRule {
    ALLOWED(0),
    MANDATORY_AFTER_CHECK_IN(1),
    MANDATORY_BEFORE_CHECKOUT(2),
    DEFAULT_FROM_CONFIGURATION(3),
    UN_ALLOWED(4),
    BEFORE_START_TASK(5),
    MANDATORY_BEFORE_START_TASK(6),
    USE_RULE_FACTORY(7);

    private final int id;

    ActionRule(int id) {
        this.id = id;
    }

    @NonNull
    public static ActionRule getById(int type) {
        for (ActionRule actionRule : values()) {
            if (actionRule.id == type) {
                return actionRule;
            }
        }
        return ALLOWED;
    }


    /**
     * True for ALLOWED and for the two rules tied to check-in and checkout.
     */
    public boolean isCheckInRule() {
        return this == MANDATORY_AFTER_CHECK_IN ||
                this == MANDATORY_BEFORE_CHECKOUT || this == ALLOWED;
    }

    public int getId() {
        return id;
    }

    /**
     * Only MANDATORY_BEFORE_CHECKOUT and MANDATORY_BEFORE_START_TASK count here.
     * MANDATORY_AFTER_CHECK_IN returns false.
     */
    public boolean isMandatory() {
        return MANDATORY_BEFORE_CHECKOUT == this || MANDATORY_BEFORE_START_TASK == this;
    }

    public boolean isBeforeStartTaskAction() {
        return BEFORE_START_TASK == this || MANDATORY_BEFORE_START_TASK == this;
    }

    /**
     * ALLOWED and BEFORE_START_TASK are the only rules reported as optional.
     */
    public boolean isNonMandatory() {
        return ALLOWED == this || BEFORE_START_TASK == this;
    }
}
