/*
 * Submits a form tied to a user-state action item rather than a task. submit(driverActionItem)
 * stores the item and calls the base submit(). The overrides then pass the item's id and rule,
 * together with this instance's form UUID, to UserStateActionsSubmitter. Images and values sent by
 * one instance therefore share one UUID.
 */
package evlaria.actions

import android.graphics.Bitmap

import evlaria.SDKExecutors
import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.models.QuestionResult
import evlaria.models.configuration.DriverActionItem
import evlaria.models.configuration.forms.FormField
import evlaria.models.enums.ImageType

import java.util.UUID

internal class UserStateFormSubmitter(
        private val submitter: UserStateActionsSubmitter, formData: FormData, imageStorage: ImageStorage,
        sdkExecutors: SDKExecutors) : FormSubmitter(formData, imageStorage, sdkExecutors) {
    /**
     * Set once in init, so it stays fixed for the lifetime of this submitter, including across
     * repeated submit calls.
     */
    private val formUuid: String
    private var driverActionItem: DriverActionItem? = null


    fun submit(driverActionItem: DriverActionItem) {
        this.driverActionItem = driverActionItem
        submit()
    }


    /**
     * The path, note and callback arguments are not used, and null is passed in their place. The
     * caller's callback is never invoked from here.
     */
    override fun submitImage(bitmap: Bitmap, imageType: ImageType, path: String?, formField: FormField, note: String?, callback: ResultCallback<NoteResult>) {
        submitter.submitImage(driverActionItem!!.id, formUuid, imageType, bitmap, null, formField, driverActionItem!!.rule)
    }

    override fun submitValues(values: Map<String, *>) {
        // Requires submit(driverActionItem) to have run first, or the !! throws.
        submitter.submitFormValues(values, formUuid, driverActionItem!!.id, driverActionItem!!.rule)
    }

    override fun submitDoneQuestions(questionResults: ArrayList<QuestionResult>) {
        // Results marked local are left out, and only the rest are sent.
        val filteredQuestionResults = ArrayList<QuestionResult>()
        for (questionResult in questionResults) {
            if (!questionResult.isLocal) {
                filteredQuestionResults.add(questionResult)
            }
        }
        val driverActionItem = this.driverActionItem
        // Nothing is sent if every result was local or no action item has been set.
        if (!filteredQuestionResults.isEmpty() && driverActionItem != null) {
            submitter.submitQuestionResults(filteredQuestionResults, driverActionItem.rule)
        }
    }

    init {
        // Runs after the property initializers, so formUuid is assigned before any method can read
        // it.
        this.formUuid = UUID.randomUUID().toString()
    }
}
