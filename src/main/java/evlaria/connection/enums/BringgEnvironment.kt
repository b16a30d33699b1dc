/*
 * Names the server environments by a lowercase string, which toString returns and from parses.
 */
package evlaria.connection.enums

enum class BringgEnvironment(val value: String) {
    PRODUCTION("production"),
    STAGING("staging"),
    LOCAL("local");

    companion object {
        fun default() = PRODUCTION

        /**
         * Matching ignores case, and null or unknown names fall back to PRODUCTION: "Staging"
         * gives STAGING, while "qa" gives PRODUCTION.
         */
        @JvmStatic
        fun from(name: String?): BringgEnvironment {
            return BringgEnvironment.values().firstOrNull { it.value.equals(name, ignoreCase = true) }
                ?: default()
        }
    }

    fun isLocal(): Boolean {
        return this == LOCAL
    }

    override fun toString(): String {
        return value
    }
}
