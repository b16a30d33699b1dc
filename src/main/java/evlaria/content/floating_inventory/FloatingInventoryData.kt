/*
 * Keeps an in-memory cache of floating inventory items, indexed by id, serial and inventory id,
 * mirrors it to local storage on the disk executor, and publishes the current items through
 * LiveData. When enabled, init loads stored items first and then fetches from the remote API. A
 * successful fetch replaces both storage and memory. Each task list change runs a pass on the
 * computation executor that matches task inventory scan strings to cached items by serial and
 * drops every matched item.
 */
package evlaria.content.floating_inventory

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import evlaria.connection.http.api.FloatingInventoryApi
import evlaria.content.ResultCallback
import evlaria.content.tasks.TaskListChangedListener
import evlaria.db.FloatingInventoryStorage
import evlaria.driver.model.result.FloatingItemsResponse
import evlaria.logging.BringgLog
import evlaria.models.FloatingInventory
import evlaria.models.Inventory
import evlaria.models.inventory.FloatingInventoryItem
import evlaria.models.tasks.Task
import evlaria.providers.ConfigProvider
import evlaria.util.Executors
import evlaria.util.ext.nonEmpty

import java.util.concurrent.ConcurrentHashMap

private const val TAG = "FloatingInventoryData"

internal class FloatingInventoryData(private val configProvider: ConfigProvider,
                                     private val api: FloatingInventoryApi,
                                     private val db: FloatingInventoryStorage,
                                     private val executors: Executors) : TaskListChangedListener {

	/**
	 * Primary index; the serial and inventory-id maps are always rebuilt alongside it in
	 * replaceItems and addItems.
	 */
	private val itemsById = ConcurrentHashMap<Long, FloatingInventoryItem>()

	/**
	 * Each value is replaced with a new collection on every add, never mutated in place.
	 */
	private val itemsBySerial = ConcurrentHashMap<String, Collection<FloatingInventoryItem>>()
	private val itemsByInventoryId = ConcurrentHashMap<Long, Collection<FloatingInventoryItem>>()
	private val mutableItems = MutableLiveData<Collection<FloatingInventory>>(emptyList())
	val items: LiveData<Collection<FloatingInventory>> = mutableItems

	/**
	 * When enabled, stored items are published before the remote fetch starts, so local data shows
	 * until the remote result replaces it; when disabled, the maps are cleared but no new value is
	 * posted to items.
	 */
	fun init() {
		// if floating inventory was disabled or not enabled for this connection, the stored items are dropped
		if (configProvider.configuration.floatingInventoryConfig.enabled) {
			executors.disk().execute {
				val storedItems = db.floatingInventory
				BringgLog.info(TAG, "loaded inventory list from db, storedItems=$storedItems")
				replaceItems(storedItems)

				// kick off remote download request
				refreshItemsFromRemote()
			}
		} else {
			executors.disk().execute { db.clearFloatingInventory() }
			itemsById.clear()
			itemsBySerial.clear()
			itemsByInventoryId.clear()
		}
	}

	fun refreshItemsFromRemote() {
		// The callback keeps a reference to this instance so it can update storage and memory when
		// the result arrives.
		api.fetchFloatingInventory(RemoteFetchCallback(this))
	}

	/**
	 * Memory is updated immediately while the storage write is queued, so memory can be ahead of
	 * storage.
	 */
	fun add(item: FloatingInventoryItem) {
		val list = listOf(item)
		executors.disk().execute {
			db.saveFloatingInventory(list)
		}
		addItems(list)
	}

	fun remove(item: FloatingInventory) {
		executors.disk().execute {
			db.removeFloatingInventory(item.id)
		}
		// Rebuilds every index from the surviving items; with ids 1, 2 and 3, removing 2 re-adds 1
		// and 3 and posts them.
		replaceItems(itemsById.filterKeys { it != item.id }.values)
	}

	fun remove(itemIdsToRemove: Collection<Long>) {
		for (id in itemIdsToRemove) {
			// Queues one disk task per id.
			executors.disk().execute { db.removeFloatingInventory(id) }
		}
		replaceItems(itemsById.filterKeys { it !in itemIdsToRemove }.values)
	}

	fun getItem(itemId: Long): FloatingInventoryItem? {
		return itemsById[itemId]
	}

	fun getItemsBySerial(serial: String): Collection<FloatingInventoryItem> {
		return itemsBySerial[serial] ?: emptyList()
	}

	fun getItemsByInventoryId(inventoryId: Long): Collection<FloatingInventory> {
		return itemsByInventoryId[inventoryId] ?: emptyList()
	}

	override fun onTaskListChanged(taskMap: Map<Long, Task>) {
		executors.computation().execute(TaskListUpdater(this, taskMap))
	}

	/**
	 * Synchronized so a clear-then-add rebuild cannot interleave with another replaceItems or
	 * addItems call.
	 */
	@Synchronized
	private fun replaceItems(items: Collection<FloatingInventoryItem>) {
		itemsById.clear()
		itemsBySerial.clear()
		itemsByInventoryId.clear()
		addItems(items)
	}

	@Synchronized
	private fun addItems(items: Collection<FloatingInventoryItem>) {
		for (item in items) {
			itemsById[item.id] = item
			// For example, if serial "A" maps to [x], adding y stores [x, y].
			itemsBySerial[item.serial] = itemsBySerial[item.serial].orEmpty() + item
			itemsByInventoryId[item.inventoryId] = itemsByInventoryId[item.inventoryId].orEmpty() + item
		}

		// This posts a copy of the map's values. postValue lets it run from disk and
		// computation threads.
		val reifiedList = itemsById.values.toList()
		mutableItems.postValue(reifiedList)
	}

	/**
	 * Picks the first item with the same inventory id that is not yet claimed and records its id,
	 * so the same floating item is not counted for two task inventories. The log line runs even
	 * when nothing matched.
	 */
	private fun assignMatchingItem(taskInventory: Inventory, matchingItems: Collection<FloatingInventoryItem>,
	                               inventoryId: Long, assignedToTask: HashSet<Long>) {
		if (matchingItems.isEmpty()) return

		val floatingItem = matchingItems.firstOrNull { it.inventoryId == inventoryId && it.id !in assignedToTask }
		floatingItem?.let { assignedToTask += it.id }

		BringgLog.info(TAG, "floating item assigned to task, floatingItem=$floatingItem, taskItem=$taskInventory")
	}

	private class RemoteFetchCallback(private val data: FloatingInventoryData) : ResultCallback<FloatingItemsResponse> {
		override fun onResult(result: FloatingItemsResponse) {
			BringgLog.info(TAG, "got floating inventory list from remote, result=$result")
			when (result) {
				is FloatingItemsResponse.Success -> {
					// Storage is cleared then refilled on the disk thread, while memory is
					// replaced on the callback's thread.
					data.executors.disk().execute(ReplaceStoredItemsRunnable(this, result))
					data.replaceItems(result.items)
				}
				is FloatingItemsResponse.Error -> BringgLog.error(TAG, "error fetching floating items from remote, result=$result")
			}
		}

		private class ReplaceStoredItemsRunnable(
				private val callback: RemoteFetchCallback,
				private val result: FloatingItemsResponse.Success) : Runnable {
			override fun run() {
				callback.data.db.clearFloatingInventory()
				callback.data.db.saveFloatingInventory(result.items)
			}
		}
	}

	private class TaskListUpdater(private val data: FloatingInventoryData,
	                              private val taskMap: Map<Long, Task>) : Runnable {
		override fun run() {
			// Reads the last delivered LiveData value, which can lag behind a pending postValue.
			if (data.items.value.orEmpty().isEmpty()) {
				return // nothing to do
			}

			// Flattens every task's inventory hierarchy into one list so all task items are
			// checked in a single pass.
			val iterator = taskMap.values.flatMap { it.flattenedInventoryHierarchy }
			val assignedToTask = HashSet<Long>()
			for (inventory in iterator) {
				// skip inventory that was just scanned or is about to be scanned
				if (inventory.isPending || inventory.wasScanned()) continue
				val inventoryId = inventory.inventoryId
				// now check if the serial is matching one of the in-memory floating inventory items
				// first check the actual entered scan string
				if (inventory.scanString.nonEmpty()) {
					data.assignMatchingItem(inventory, data.getItemsBySerial(inventory.scanString), inventoryId, assignedToTask)
				}
				// then, check the assigned serial string of the task inventory item
				if (inventory.assignedScanString.nonEmpty()) {
					data.assignMatchingItem(inventory, data.getItemsBySerial(inventory.assignedScanString!!), inventoryId, assignedToTask)
				}
			}

			if (assignedToTask.isEmpty()) {
				return // nothing to do
			}
			// Matched items are deleted from storage, the remaining items are saved again, and
			// memory is rebuilt from the same remaining collection.
			val collection = data.itemsById.filterKeys { it !in assignedToTask }.values
			data.executors.disk().execute { assignedToTask.forEach { data.db.removeFloatingInventory(it) } }
			data.executors.disk().execute(SaveRemainingRunnable(this, collection))
			data.replaceItems(collection)
		}

		private class SaveRemainingRunnable(private val updater: TaskListUpdater,
		                                    private val collection: Collection<FloatingInventoryItem>) : Runnable {
			override fun run() {
				updater.data.db.saveFloatingInventory(collection)
			}
		}
	}
}
