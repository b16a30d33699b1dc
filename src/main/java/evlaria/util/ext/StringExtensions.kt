package evlaria.util.ext

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * Null-safe string checks for Java and Kotlin callers.
 */
@OptIn(ExperimentalContracts::class)
object StringExtensions {

    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean {
        contract { returns(false) implies (value != null) }
        return value == null || value.isEmpty()
    }

    @JvmStatic
    fun nonEmpty(value: String?): Boolean {
        contract { returns(true) implies (value != null) }
        return !value.isNullOrEmpty()
    }

    /** True when any of the values is null or empty. */
    @JvmStatic
    fun hasEmptyString(vararg values: String?): Boolean = values.any { it.isNullOrEmpty() }
}

/** The value itself, or [defaultValue] when it is null or empty. */
inline fun String?.ifEmpty(defaultValue: () -> String): String =
    if (this == null || isEmpty()) defaultValue() else this

fun String?.nonEmpty(): Boolean = StringExtensions.nonEmpty(this)

val String?.nonEmpty: Boolean
    get() = StringExtensions.nonEmpty(this)

/** The value itself, or [default] when it is null. */
fun String?.nonNull(default: String = ""): String = this ?: default

/** True when the string compiles as a regular expression. */
fun String.isValidRegex(): Boolean = try {
    Pattern.compile(this)
    true
} catch (e: PatternSyntaxException) {
    false
}
