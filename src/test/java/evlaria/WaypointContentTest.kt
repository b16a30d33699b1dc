/*
 * Covers waypoint content on task 1007 of the account signed in by start. This includes inventory
 * quantity changes, notes, images, forms, scans, taking ownership and unloading, and then the
 * cases that are refused. Each action's result is read with valueOf or call. These results arrive
 * before the change is visible, so each test idles until SdkHost's store and the live task from
 * sdk.data.task(1007) both show it. atDepot names waypoint 2071 of task 1007 as the target of the
 * note, image and form. item and stored read one inventory item from the live task and from the
 * store.
 */
package evlaria

import android.graphics.Bitmap
import android.os.Environment
import androidx.lifecycle.Observer
import evlaria.SdkHost.call
import evlaria.SdkHost.idleUntil
import evlaria.SdkHost.server
import evlaria.SdkHost.valueOf
import evlaria.actions.FormData
import evlaria.actions.FormSubmitterCallback
import evlaria.content.inventory.InventoryIncrementQtyResult
import evlaria.content.inventory.InventoryQtyChangeResult
import evlaria.controllers.scan.InventoryScanOptions
import evlaria.controllers.scan.WaypointScanResult
import evlaria.driver.actions.DriverActionData
import evlaria.driver.infrastructure.DriverSdk
import evlaria.driver.model.result.DriverScanResult
import evlaria.driver.model.result.FindInventoryResult
import evlaria.driver.model.result.NoteResult
import evlaria.driver.model.result.ShiftStartResult
import evlaria.driver.model.result.TakeOwnershipResult
import evlaria.driver.model.result.UnloadInventoryResult
import evlaria.models.configuration.forms.FormField
import evlaria.models.enums.ImageType
import evlaria.models.enums.NoteType
import evlaria.models.scan.ScanData
import evlaria.models.InventoryItem
import evlaria.models.Task
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

/**
 * Inventory, notes, images, forms and scans on the seed task 1007 of Ivy (stubs/server/data.json),
 * through DriverSdkProvider.init and driverSdk(), against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class WaypointContentTest {
    private lateinit var sdk: DriverSdk
    /**
     * A getter, so each use builds a new DriverActionData for task 1007 and waypoint 2071.
     */
    private val atDepot get() = DriverActionData.Builder().taskId(1007).waypointId(2071).build()

    @Before
    fun start() {
        sdk = SdkHost.startSdk()
        SdkHost.signIn(sdk, "ivy@example.com", "ivy-pass-6")
        assertEquals(ShiftStartResult.Success, call<ShiftStartResult> { sdk.shift.startShift(it) })
        // Every test needs task 1007 in the live data, so start waits until the shift's list
        // brings it.
        idleUntil { sdk.data.task(1007).value != null }
    }

    @After
    fun stop() = SdkHost.signOut(sdk)

    private fun task(): Task = sdk.data.task(1007).value!!

    /**
     * Casts the live Task to evlaria.models.tasks.Task to use getInventoryById; the !! fails the
     * test if the item is missing.
     */
    private fun item(id: Long): InventoryItem = (task() as evlaria.models.tasks.Task).getInventoryById(id)!!

    /**
     * Reads an integer field of the stored item JSON, or null if the key is absent; the !! fails
     * the test if the store has no such item.
     */
    private fun stored(id: Long, key: String) = server.store().inventoryItem(id)!!.get(key)?.asInt

    @Test
    fun incrementAndAcceptChangeTheItemInTheTaskAndOnTheServer() {
        // observeForever delivers the current value at once, so told is already 1 before any
        // change; that is why the waits below need it above 1.
        var told = 0
        val listener = Observer<Task?> { told++ }
        sdk.data.task(1007).observeForever(listener)

        // The increment returns the updated item with a quantity of 1, and the store follows.
        val incremented = valueOf(sdk.inventory.incrementCurrentQuantity(3071))
        assertEquals(1, (incremented as InventoryIncrementQtyResult.Success).inventory.currentQuantity)
        idleUntil { told > 1 && stored(3071, "quantity") == 1 }
        assertEquals(1, item(3071).currentQuantity)
        assertEquals(1, stored(3071, "quantity"))

        // accept sets the quantity to the given 3 rather than adding to it, so 1 becomes 3.
        assertEquals(3, (valueOf(sdk.inventory.accept(3071, 3)) as InventoryQtyChangeResult.Success).inventory.currentQuantity)
        idleUntil { stored(3071, "quantity") == 3 }
        assertEquals(3, item(3071).currentQuantity)
        assertEquals(3, stored(3071, "quantity"))
        // At least two changes were delivered beyond the initial value.
        assertTrue(told > 2)
        sdk.data.task(1007).removeObserver(listener)
    }

    @Test
    fun aNoteAnImageAndAFormReachTheWaypoint() {
        // An empty NoteResult means success; a failed one carries an error, as in the refused test
        // below.
        assertEquals(NoteResult(), call<NoteResult> { sdk.actions.submitNote(atDepot, "Left at the desk", it) })
        idleUntil { server.store().waypointContent("notes", 2071).isNotEmpty() }
        assertEquals("Left at the desk", server.store().waypointContent("notes", 2071).single().get("note").asString)
        assertTrue(task().notes.any { it.type == NoteType.TEXT && it.note == "Left at the desk" })

        // A 4x4 bitmap is enough to send an image note.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        assertEquals(NoteResult(), call<NoteResult> { sdk.actions.submitImage(atDepot, ImageType.PHOTO, bitmap, null, it) })
        // The image is also saved as a file under Pictures/DriverSdk, and the test compares that
        // file's bytes with the Base64 image the store received.
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DriverSdk")
        idleUntil { server.store().waypointContent("photos", 2071).isNotEmpty() && folder.list().orEmpty().isNotEmpty() }
        val photo = server.store().waypointContent("photos", 2071).single()
        assertEquals("task_image", photo.get("file_field").asString)
        // The MIME decoder ignores line breaks in the Base64 text.
        assertArrayEquals(folder.listFiles()!!.single().readBytes(), Base64.getMimeDecoder().decode(photo.get("image").asString))
        assertTrue(task().notes.any { it.type == NoteType.PHOTO })

        var submitted = false
        // The field is mandatory and must match one or more capitalized words, which Gym Desk
        // does.
        val recipient = FormField(JSONObject("""{"key": "recipient", "mandatory": true, "regex": "[A-Z][a-z]+( [A-Z][a-z]+)*"}"""), 0)
        sdk.actions.submitForm(atDepot, FormData(FormData.Form(listOf(recipient)), mapOf(recipient to "Gym Desk"),
            emptyMap(), emptyMap(), arrayListOf(), FormCallback(done = { submitted = true })))
        // The form reports through FormCallback, not through a result, so the test waits for
        // onFormSubmitted and for the stored form.
        idleUntil { submitted && server.store().waypointContent("forms", 2071).isNotEmpty() }
        val form = server.store().waypointContent("forms", 2071).single()
        // The store keeps the form's values as a JSON string of key to value.
        assertEquals("""{"recipient":"Gym Desk"}""", form.get("data").asString)
        // The form shows up among the task's notes under the id the store gave it, with type FORM.
        idleUntil { task().notes.any { it.id == form.get("id").asLong } }
        assertTrue(task().notes.any { it.id == form.get("id").asLong && it.type == NoteType.FORM })
    }

    @Test
    fun scansFindAndMarkItemsTakeOwnershipAndUnload() {
        // The scan string matches item 3071, and the result maps waypoint 2071 to that item.
        val found = valueOf(sdk.scan.task.findInventoryItems("WATER-3071", InventoryScanOptions())) as FindInventoryResult.Success
        assertEquals(mapOf(2071L to listOf(3071L)), found.result.map { (waypoint, items) -> waypoint.id to items.map { it.id } }.toMap())

        // Attaching the scan marks the item as scanned in both the live task and the store, and
        // appends the scan to the task's stored scans.
        val attached = valueOf(sdk.scan.task.attachScan(2071, ScanData("WATER-3071", false))) as WaypointScanResult.Success
        assertEquals("WATER-3071", attached.scan.scanString)
        idleUntil { item(3071).wasScanned() }
        assertTrue(item(3071).wasScanned())
        assertEquals(true, server.store().inventoryItem(3071)!!.get("scanned").asBoolean)
        assertEquals("WATER-3071", server.store().task(1007)!!.getAsJsonArray("scans").last().asJsonObject.get("scan_string").asString)
        assertTrue(task().scans.any { it.scanString == "WATER-3071" })

        // Scanning PALLET-3081 gives task 1008 user_id 106 in the store; the live list only holds
        // the task after refreshTaskList.
        val owned = valueOf(sdk.scan.task.takeOwnership(ScanData("PALLET-3081", false)))
        assertEquals(1008L, (owned as TakeOwnershipResult.Success).task.id)
        assertEquals(106L, server.store().task(1008)!!.get("user_id").asLong)
        sdk.data.refreshTaskList()
        idleUntil { sdk.data.task(1008).value != null }
        assertEquals(1008L, sdk.data.task(1008).value!!.id)

        // Unloading item 3072 with its scan stores coc_type 3 and a rejected quantity of 1, which
        // the live item shows too.
        assertTrue(valueOf(sdk.scan.inventory.unload(3072, ScanData("CRATE-3072", false))) is UnloadInventoryResult.Success)
        idleUntil { stored(3072, "coc_type") == 3 && stored(3072, "rejected_quantity") == 1 }
        assertEquals(3, stored(3072, "coc_type"))
        assertEquals(1, item(3072).rejectedQuantity)
    }

    @Test
    fun refusedNotesFormsAndScansChangeNothing() {
        // A task id the SDK does not know yields TASK_NOT_FOUND.
        assertEquals(NoteResult(NoteResult.Error.TASK_NOT_FOUND),
            call<NoteResult> { sdk.actions.submitNote(DriverActionData.Builder().taskId(999).build(), "lost", it) })

        var missing: FormField? = null
        // The regex needs a capital first letter, so gym desk fails and onMissingValueError
        // reports this field.
        val recipient = FormField(JSONObject("""{"key": "recipient", "mandatory": true, "regex": "[A-Z][a-z]+"}"""), 0)
        val forms = server.store().waypointContent("forms", 2071).size
        sdk.actions.submitForm(atDepot, FormData(FormData.Form(listOf(recipient)), mapOf(recipient to "gym desk"),
            emptyMap(), emptyMap(), arrayListOf(), FormCallback(missing = { missing = it })))
        idleUntil { missing != null }
        assertEquals(recipient, missing)
        // The stored form count is unchanged, so a form that fails the check is not sent.
        assertEquals(forms, server.store().waypointContent("forms", 2071).size)

        assertEquals(FindInventoryResult.Error(FindInventoryResult.ErrorCode.ITEM_NOT_FOUND),
            valueOf(sdk.scan.task.findInventoryItems("NOTHING-1", InventoryScanOptions())))
        assertEquals(WaypointScanResult.Error(WaypointScanResult.ErrorCode.TASK_NOT_FOUND),
            valueOf(sdk.scan.task.attachScan(9999, ScanData("WATER-3071", false))))
        // No task matches NOTHING-1, so taking ownership fails with TASK_NOT_FOUND.
        assertEquals(TakeOwnershipResult.ErrorCode.TASK_NOT_FOUND,
            (valueOf(sdk.scan.task.takeOwnership(ScanData("NOTHING-1", false))) as TakeOwnershipResult.Error).error)
        // the merchant lets drivers take assigned tasks, not new (unassigned) orders
        assertEquals(TakeOwnershipResult.ErrorCode.NOT_ALLOWED,
            (valueOf(sdk.scan.task.takeOwnership(ScanData("C-1009", false))) as TakeOwnershipResult.Error).error)
        // Task 1009 stays unassigned; a JSON null user_id is read as 0.
        assertEquals(0L, server.store().task(1009)!!.get("user_id").let { if (it.isJsonNull) 0L else it.asLong })
        // Unloading an unknown item fails with ITEM_NOT_FOUND.
        assertEquals(UnloadInventoryResult.Error(DriverScanResult.ErrorCode.ITEM_NOT_FOUND),
            valueOf(sdk.scan.inventory.unload(9999, ScanData("NOTHING-1", false))))
        // a drop-off item is no pickup to unload
        assertTrue(valueOf(sdk.scan.inventory.unload(3071, ScanData("WATER-3071", false))) is UnloadInventoryResult.WrongItemError)
    }

    /**
     * Adapts FormSubmitterCallback to two lambdas, missing and done, both no-ops by default;
     * progress and errors are ignored.
     */
    private class FormCallback(private val missing: (FormField) -> Unit = {}, private val done: () -> Unit = {}) : FormSubmitterCallback {
        override fun onProgress(progress: Int, total: Int) {}
        override fun onFormSubmitted() = done()
        override fun onMissingValueError(formField: FormField) = missing(formField)
        override fun onError(error: FormSubmitterCallback.Error) {}
    }
}
