package evlaria.models.configuration

import evlaria.models.ServicePlan
import evlaria.providers.ServicePlanProvider

class ServicePlansConfig(override val servicePlans: List<ServicePlan> = listOf()) : ServicePlanProvider {

  /**
   * Returns the first plan with a matching id, or null when none matches.
   */
  override fun getServicePlan(id: Long): ServicePlan? {
    return servicePlans.find { it.id == id }
  }
}
