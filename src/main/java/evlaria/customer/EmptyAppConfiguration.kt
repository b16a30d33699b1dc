package evlaria.customer

/**
 * The app configuration of an SDK started without a host app configuration (DriverSdkProvider):
 * it adds nothing to the SDK's own defaults.
 */
class EmptyAppConfiguration
