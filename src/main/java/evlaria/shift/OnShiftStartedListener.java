package evlaria.shift;

public interface OnShiftStartedListener {
    /**
     * Called when driver successfully started a shift
     */
    void onShiftStarted();
}
