/*
 * Internal access point for the SDK client instance, via one property.
 */
package evlaria.providers

import evlaria.BringgSDKClient

internal interface SdkInstanceProvider {
    val sdkInstance: BringgSDKClient
}
