/*
 * Returns the PollingService instance through a single getter method.
 */
package evlaria.providers

import evlaria.content.polling.PollingService

interface TaskPollingServiceProvider {
    fun getPollingService(): PollingService
}
