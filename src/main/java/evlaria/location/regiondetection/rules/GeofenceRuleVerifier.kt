/*
 * Declares one check of whether a nullable geofence rule exists.
 */
package evlaria.location.regiondetection.rules

interface GeofenceRuleVerifier {
  fun ruleExists(rule: GeofenceRule?): Boolean
}
