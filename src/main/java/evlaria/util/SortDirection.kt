package evlaria.util

/**
 * Order in which a sort returns its items.
 */
enum class SortDirection {
    ASCENDING
}
