/*
 * Pairs the configuration before and after a change for observers.
 */
package evlaria.configuration

import evlaria.models.configuration.Configuration

data class ConfigUpdate(
        val old: Configuration,
        val new: Configuration
)
