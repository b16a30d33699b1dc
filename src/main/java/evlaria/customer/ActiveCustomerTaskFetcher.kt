package evlaria.customer

/**
 * vital dependencies for "customer as a driver" functionality
 */
interface ActiveCustomerTaskFetcher {
    /**
     * Unlike fetchTask, this declares no callback and no return value.
     */
    fun fetchAllTasks()
    fun fetchTask(id: Long, callback: FetchTaskCallback)
}
