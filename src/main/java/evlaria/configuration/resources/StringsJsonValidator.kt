/*
 * Scans every string value of a translations JSON for %-format specifiers and rejects unknown
 * conversions. One compiled regex is applied repeatedly to each value. Each match is mapped to a
 * type code from its conversion, and code 0 means unknown.
 */
package evlaria.configuration.resources

import evlaria.util.Validator
import evlaria.util.Validator.ValidationFailure
import org.json.JSONObject
import java.util.regex.Pattern

/**
 * Throws ValidationFailure at the first value holding a %-specifier whose conversion (a t/T
 * prefix, else its final character) is not recognised.
 */
class StringsJsonValidator : Validator<JSONObject> {

    companion object {
        /**
         * Groups: 1 argument index, 2 flags, 3 width, 4 precision, 5 the t/T time prefix, 6 the
         * conversion character.
         */
        const val patternText = "%(\\d+\\\$)?([-+#, 0(\\<]*)?(\\d+)?(\\.\\d+)?([tT])?(.)"

        val pattern = Pattern.compile(patternText)

        /**
         * These codes are only tested against 0, the else value of the when below.
         */
        const val STRING_TYPE = 1
        const val CHAR_TYPE = 2
        const val INTEGER_TYPE = 3
        const val FLOAT_TYPE = 4
        const val BOOLEAN_TYPE = 5
        const val HASH_TYPE = 6
        const val PERCENT_TYPE = 7
        const val NEWLINE_TYPE = 8
        const val TIME_TYPE = 9
    }

    /**
     * A null object fails; an empty object passes because the loop has no keys.
     */
    override fun validate(value: JSONObject?) {
        if (value == null) {
            throw ValidationFailure("strings json is null")
        }

        for (key in value.keys()) {
            // optString turns non-string values into text, so numbers and nested objects are
            // scanned too.
            val text = value.optString(key)
            val matcher = pattern.matcher(text)
            while (matcher.find()) {
                val formatString = matcher.group().toString()
                // For example, "%1$s" has no group 5 and ends in s, giving STRING_TYPE. "%tY" has
                // group 5 "t", giving TIME_TYPE. "%q" maps to 0 and throws.
                val formatTypeString = matcher.group(5) ?: formatString.takeLast(1)
                val formatType =
                        when (formatTypeString) {
                            "s", "S" -> { STRING_TYPE }
                            "c", "C" -> { CHAR_TYPE }
                            "d", "o", "x", "X" -> { INTEGER_TYPE }
                            "f", "e", "E", "g", "G", "a", "A" -> { FLOAT_TYPE }
                            "b", "B" -> { BOOLEAN_TYPE }
                            "h", "H" -> { HASH_TYPE }
                            "%" -> { PERCENT_TYPE }
                            "n" -> { NEWLINE_TYPE }
                            "t", "T" -> { TIME_TYPE }
                            else -> 0
                        }

                // Validation stops at the first bad specifier; later keys are not checked.
                if (formatString.isBlank() || formatType == 0) {
                    throw ValidationFailure("invalid format=$formatString in string key=$key")
                }
            }
        }
    }
}
