/*
 * Returns one service plan by id, possibly null, or the full list.
 */
package evlaria.providers

import evlaria.models.ServicePlan

interface ServicePlanProvider {

    fun getServicePlan(id: Long): ServicePlan?

    fun getServicePlans(): List<ServicePlan>
}
