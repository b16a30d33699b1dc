package evlaria.util.annotations

/**
 * Marks a class that tests mock. With the Kotlin all-open compiler plugin set to this annotation,
 * the marked class and its members are compiled open; it has no effect at run time.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.BINARY)
annotation class Mockable
