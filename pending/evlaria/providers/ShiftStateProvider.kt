package evlaria.providers

interface ShiftStateProvider {
    val isOnShift: Boolean
}
