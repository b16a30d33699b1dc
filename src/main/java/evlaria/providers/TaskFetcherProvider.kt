/*
 * Returns the TaskFetcher instance through a single getter method.
 */
package evlaria.providers

import evlaria.content.polling.TaskFetcher

interface TaskFetcherProvider {
    fun getTaskFetcher(): TaskFetcher
}
