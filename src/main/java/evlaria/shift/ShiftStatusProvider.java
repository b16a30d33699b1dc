package evlaria.shift;

import evlaria.models.enums.DriverActionRule;

/**
 * interface access providing information relevant for driver's shift status.
 */
public interface ShiftStatusProvider {
    boolean isOnShift();

    /**
     * determines whether an end shift request is still waiting for the server's response.
     */
    boolean isWaitingForEndShiftResponse();

    /**
     * returns the shift id relevant for performing an action according to the passed rule.
     */
    long getShiftIdByRule(DriverActionRule driverActionRule);
}
