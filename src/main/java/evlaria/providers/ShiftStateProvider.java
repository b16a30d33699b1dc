package evlaria.providers;

/**
 * Declared in Java so that Kotlin callers may read it both as {@code isOnShift} and as
 * {@code isOnShift()}, and Kotlin implementers override {@code fun isOnShift()}.
 */
public interface ShiftStateProvider {
    boolean isOnShift();
}
