/*
 * Checks a barcode against the pattern sets from the provider, either the global sets or those for
 * a given task. Both isValid overloads fetch the match and reject sets and hand them to
 * matchesRegexRules. When the provider is null, every barcode is accepted.
 */
package evlaria.models.configuration.barcode

import evlaria.models.Task
import evlaria.util.annotations.Mockable

@Mockable
open class BarcodeValidator(private val barcodeRegexProvider: BarcodeRegexProvider?) {
    open fun isValid(barcode: String): Boolean {
        val provider = barcodeRegexProvider ?: return true

        val matchRegexSet = provider.getBarcodeMatchRegex()
        val rejectRegexSet = provider.getBarcodeRejectRegex()
        return matchesRegexRules(barcode, matchRegexSet, rejectRegexSet)
    }

    open fun isValid(barcode: String, task: Task): Boolean {
        val provider = barcodeRegexProvider ?: return true

        val matchRegexSet = provider.getBarcodeMatchRegex(task)
        val rejectRegexSet = provider.getBarcodeRejectRegex(task)
        return matchesRegexRules(barcode, matchRegexSet, rejectRegexSet)
    }

    // When match patterns exist, one must be found in the barcode; a reject pattern matching the whole barcode rejects it.
    fun matchesRegexRules(barcode: String, regexSet: Collection<String>, rejectRegexSet: Collection<String>): Boolean {
        // An empty match set imposes no match requirement. For example, the pattern set {"^A"}
        // lets "A12" through but fails "B12" here.
        if (regexSet.isNotEmpty()) {
            var regexFound = false
            for (regex in regexSet) {
                // Each pattern string is compiled again on every call, and an invalid pattern
                // throws PatternSyntaxException out of this method.
                if (regex.toRegex().containsMatchIn(barcode)) {
                    regexFound = true
                    break
                }
            }
            if (!regexFound) {
                return false
            }
        }

        for (rejectRegex in rejectRegexSet) {
            val match = rejectRegex.toRegex().matches(barcode)
            if (match) return false
        }

        return true
    }
}
