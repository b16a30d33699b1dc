/*
 * Joins TaskProvider and WaypointProvider so one object can serve both lookups.
 */
package evlaria.providers

interface TaskAndWaypointProvider : TaskProvider, WaypointProvider
