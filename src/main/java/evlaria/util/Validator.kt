package evlaria.util

/**
 * Checks a value; [validate] returns normally when it is valid and throws [ValidationFailure] when not.
 */
interface Validator<T> {

    @Throws(ValidationFailure::class)
    fun validate(value: T?)

    class ValidationFailure(message: String) : Exception(message)
}
