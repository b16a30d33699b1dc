package evlaria.location.parking_detection

/**
 * The driver's state when a parking or driving change is detected.
 */
enum class ParkingState {
    PARKING,
    DRIVING
}
