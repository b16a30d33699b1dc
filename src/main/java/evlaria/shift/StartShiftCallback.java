/*
 * Result codes and callbacks for a start-shift attempt. ShiftStatusUpdater raises codes 7 and 8
 * from its own action checks, reuses them for end shift, and reports -1 for server codes it does
 * not recognise.
 */
package evlaria.shift;

public interface StartShiftCallback {
    int RESULT_CODE_GENERAL_ERROR = -1;
    int RESULT_CODE_DEVICE_OFFLINE = -2;
    int RESULT_CODE_ACTIONS_FULFILLMENT_CANCELLED = -3;
    int RESULT_CODE_ONGOING_ALREADY_EXISTS = 1;
    int RESULT_CODE_ANOTHER_DEVICE = 2;
    int RESULT_CODE_DISTANCE_FROM_WORKPLACE = 3;
    int RESULT_CODE_TIME_OF_DAY = 4;
    int RESULT_CODE_DISTANCE_TO_WORKPLACE_AND_TIME_OF_DAY = 5;
    int RESULT_CODE_THE_GIVEN_SHIFT_ALREADY_STARTED = 6;
    int RESULT_CODE_MANDATORY_ACTIONS_NOT_FULFILLED = 7;
    int RESULT_CODE_ACTIONS_NOT_DISPLAYED = 8;

    void onShiftStarted();
    void onShiftStartFailed(int responseCode);
    void onShiftStartFailedWithOptionToForceNewShift(boolean isForceTriggered, int responseCode);
}
