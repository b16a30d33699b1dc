package evlaria.models

/**
 * @param flag the menu flag of this option
 */
@Suppress("unused")
enum class ReportHomeOptions(val flag: Int) {
    /**
     * The settings icon on the report home
     */
    SETTINGS(
        1
    )
}
