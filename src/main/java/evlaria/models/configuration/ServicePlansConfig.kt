/*
 * Serves a fixed list of service plans; lookup by id returns the first matching plan, or null when
 * none matches.
 */
package evlaria.models.configuration

import evlaria.models.ServicePlan
import evlaria.providers.ServicePlanProvider

class ServicePlansConfig(private val servicePlans: List<ServicePlan> = listOf()) : ServicePlanProvider {

  override fun getServicePlans(): List<ServicePlan> = servicePlans

  override fun getServicePlan(id: Long): ServicePlan? {
    return servicePlans.find { it.id == id }
  }
}
