/*
 * Receives inventory changes, either as a batch of items or as a whole task.
 */
package evlaria.content.inventory

import evlaria.models.InventoryItem
import evlaria.models.tasks.Task

interface InventoryItemChangedListener {

    fun onInventoryChanged(items:Collection<InventoryItem>)
    fun onTaskInventoryChanged(task: Task)
}
