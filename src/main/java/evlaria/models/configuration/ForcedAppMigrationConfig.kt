/*
 * Reads the forced app migration settings from a JSONObject, with a fixed default for each missing
 * key, and takes the enabled state from the feature flags when they are given.
 */
package evlaria.models.configuration

import evlaria.util.annotations.Mockable
import org.json.JSONObject

@Mockable
class ForcedAppMigrationConfig(json: JSONObject, featureFlags: FeatureFlags?) {
    /**
     * An empty string is used when the source package key is absent or null.
     */
    val fromPackageName: String = json.optString("forced_driver_app_migration_from_package_name", "")
    val toPackageName: String = json.optString(
        "forced_driver_app_migration_to_package_name",
        DEFAULT_FORCED_APP_MIGRATION_TO_PACKAGE_NAME
    )
    val daysUntilForcedAppMigration: Int =
        json.optInt("days_until_forced_driver_app_migration", DEFAULT_DAYS_UNTIL_FORCED_APP_MIGRATION)
    /**
     * With no FeatureFlags, migration counts as enabled.
     */
    val isEnabled: Boolean = featureFlags?.isForcedAppMigrationEnabled ?: true

    /**
     * Uses an empty JSONObject and no flags, so every value is a default and isEnabled is true.
     */
    internal constructor() : this(JSONObject(), null)

    override fun toString(): String {
        return "ForcedAppMigrationConfig(fromPackageName='$fromPackageName', " +
                "toPackageName='$toPackageName', " +
                "daysUntilForcedAppMigration=$daysUntilForcedAppMigration, " +
                "isEnabled=$isEnabled)"
    }

    companion object {
        private const val DEFAULT_FORCED_APP_MIGRATION_TO_PACKAGE_NAME: String = "com.example.client"
        private const val DEFAULT_DAYS_UNTIL_FORCED_APP_MIGRATION: Int = 14
    }
}
