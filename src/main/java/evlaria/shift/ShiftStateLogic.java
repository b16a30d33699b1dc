/*
 * A single entry point that starts shift state handling.
 */
package evlaria.shift;

public interface ShiftStateLogic {
    void startShiftStateLogic();
}
