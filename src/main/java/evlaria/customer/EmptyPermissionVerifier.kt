package evlaria.customer

/**
 * The permission verifier of an SDK started by DriverSdkProvider: it asks for nothing, since
 * requesting permissions is left to the host app.
 */
class EmptyPermissionVerifier
