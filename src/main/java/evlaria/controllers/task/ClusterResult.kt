package evlaria.controllers.task

import evlaria.models.tasks.ClusterArea

/**
 * The driver's current cluster areas, pickup and drop-off apart.
 */
data class ClusterResult(
    val pickupClusterAreas: List<ClusterArea> = emptyList(),
    val dropOffClusterAreas: List<ClusterArea> = emptyList()
)
