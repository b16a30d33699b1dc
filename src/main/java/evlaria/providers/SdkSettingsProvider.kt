/*
 * Internal access point for the SDK settings object, via one property.
 */
package evlaria.providers

import evlaria.customer.SdkSettings

internal interface SdkSettingsProvider {
    val sdkSettings: SdkSettings
}
