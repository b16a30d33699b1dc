/*
 * Validates a form's signatures, photos and values, then hands each one to abstract submit hooks
 * that subclasses implement. Progress, missing values and completion are reported through the
 * form's callback on the main thread. submit starts on the UI thread: it checks mandatory fields
 * against those already submitted and handles signatures inline. It then moves photos, values and
 * done questions, in that order, to the network executor. The first failed check reports its field
 * and stops every later step, and uploaded image bytes are also passed to ImageStorage for an
 * optional file copy.
 */
package evlaria.actions

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import evlaria.SDKExecutors
import evlaria.content.ResultCallback
import evlaria.driver.model.result.NoteResult
import evlaria.logging.BringgLog
import evlaria.models.QuestionResult
import evlaria.models.configuration.forms.FormField
import evlaria.models.enums.ImageType

internal abstract class FormSubmitter(
        private val formData: FormData,
        private val imageStorage: ImageStorage,
        protected val executors: SDKExecutors
) {

    /**
     * One progress step per image provider across all image fields, one per signature, plus one
     * extra; e.g. photo fields with 3 and 1 providers and 2 signatures give 3+1+2+1 = 7.
     */
    private val totalCount = formData.images.values.fold(0) { i, collection -> i + collection.size } +
            formData.signatures.size + 1

    /**
     * Incremented only inside runnables posted to the main-thread executor, so updates happen on
     * that thread in posting order.
     */
    private var stepCount = 0

    abstract fun submitDoneQuestions(questionResults: ArrayList<QuestionResult>)

    abstract fun submitValues(values: Map<String, Any?>)

    abstract fun submitImage(bitmap: Bitmap, imageType: ImageType, path: String?, formField: FormField, note: String?, callback: ResultCallback<NoteResult>)

    @UiThread
    fun submit() {
        val mandatoryFields = formData.form.dataFields.filter { it.isMandatory }
        // Subtraction removes every mandatory field found in submittedFields; what remains is
        // mandatory but not yet submitted.
        val fieldsLeft = mandatoryFields - formData.submittedFields

        // Only the first unsubmitted field is reported, and no progress or upload happens.
        if (mandatoryFields.isNotEmpty() && fieldsLeft.isNotEmpty()) {
            val field = fieldsLeft.first()
            reportMissingValue(field)
            return
        }

        executors.mainThread().execute { formData.callback.onProgress(0, totalCount) }

        for ((field, signature) in formData.signatures) {
            val bitmap = signature.bitmap
            val signatureNote = signature.note
            // Each signature is counted before validation, so a skipped or failing signature still
            // advances progress.
            executors.mainThread().execute { formData.callback.onProgress(++stepCount, totalCount) }
            // A mandatory signature with no bitmap or zero bytes aborts everything; the network
            // work below is never scheduled.
            if (FormValidator.isMissingSignature(field, bitmap)) {
                reportMissingValue(field)
                return
            }
            // An empty optional signature is skipped without upload.
            if (bitmap == null) {
                continue
            }

            val imageBytes = ImageUtil.getBitmapCompressionBytes(bitmap)
            // If compression yields no bytes, the signature is neither stored nor uploaded.
            if (imageBytes.isEmpty()) {
                continue
            }
            imageStorage.storeBytesToFileIfNeeded(ImageType.SIGNATURE, imageBytes)
            
            // The upload result is only logged; a failed upload does not stop the submission.
            submitImage(bitmap, ImageType.SIGNATURE, null, field, signatureNote) { result ->
                BringgLog.info(TAG, "got upload form signature result=$result, imageSize=${imageBytes.size}")
            }
        }

        // Values are sent only after photos pass, and done questions and the completion callback
        // come only after both succeed.
        executors.network().execute {
            if (!processPhotos()) {
                return@execute
            }
            if (!processValues()) {
                return@execute
            }

            submitDoneQuestions(formData.questionResults)

            onFormSubmitted()
        }
    }

    private fun onFormSubmitted() {
        executors.mainThread().execute { formData.callback.onFormSubmitted() }
    }

    /**
     * @return true if all reported values are present and valid and were submitted
     */
    private fun processValues(): Boolean {
        // Keyed by field key, so a later field with the same key overwrites the earlier value.
        val valuesToSend = HashMap<String, Any?>()
        
        // Fields whose control is excluded from the data report are neither validated nor sent;
        // the first failing field returns false before submitValues, so no values go out.
        for ((field, value) in formData.values) {
            if (!field.control.shouldBeIncludedInDataReport()) {
                continue
            }
            if (FormValidator.isMissingInput(field, value)) {
                reportMissingValue(field)
                return false
            }
            // A value that fails its regex is reported through the same missing-value callback as
            // an absent one.
            if (!FormValidator.isValidInput(field, value)) {
                reportMissingValue(field)
                return false
            }

            valuesToSend[field.key] = value
        }

        submitValues(valuesToSend)

        return true
    }

    /**
     * Validate and upload the form's photos
     * @return false if a mandatory image field is missing or none of its images could be read
     */
    @WorkerThread
    private fun processPhotos(): Boolean {
        // A mandatory field with no providers fails at once; otherwise a field where no image
        // could be decoded fails only if mandatory.
        for ((field, ids) in formData.images) {
            if (FormValidator.isMissingImage(field, ids)) {
                BringgLog.error(TAG, "missing mandatory image for $field")
                reportMissingValue(field)
                return false
            }

            if (!uploadImages(ids, field)) {
                if (field.isMandatory) {
                    reportMissingValue(field)
                    return false
                }
            }
        }
        return true
    }


    /**
     * Returns true once at least one provider decodes; providers that fail are logged and skipped.
     */
    @WorkerThread
    private fun uploadImages(imageProviders: Collection<ImageContentResolver>, formField: FormField): Boolean {
        var hasImages = false
        for (imageProvider in imageProviders) {
            // Progress advances for every provider, including ones that fail to decode.
            executors.mainThread().execute { formData.callback.onProgress(++stepCount, totalCount) }
            val imageUri = imageProvider.imageUri
            val bitmap: Bitmap? = try {
                // ImageDecoder exists from API 28; older releases fall back to MediaStore.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    val source = ImageDecoder.createSource(imageProvider.contentResolver, imageUri)
                    ImageDecoder.decodeBitmap(source)
                } else {
                    MediaStore.Images.Media.getBitmap(imageProvider.contentResolver, imageUri)
                }
            } catch (e: Exception) {
                null
            }
            if (bitmap == null) {
                BringgLog.error(TAG, "error getting image from uri, uri=$imageUri error= can't get bitmap from uri")
                continue
            }

            hasImages = true

            val imageBytes = ImageUtil.getBitmapCompressionBytes(bitmap)
            imageStorage.storeBytesToFileIfNeeded(ImageType.PHOTO, imageBytes)

            // Photos are uploaded with their URI path and no note; the result is only logged.
            submitImage(bitmap, ImageType.PHOTO, imageUri.path, formField, null) { result ->
                BringgLog.info(TAG, "got upload form photo result=$result, imageSize=${imageBytes.size}")
            }

        }
        return hasImages
    }

    /**
     * Posts the callback to the main thread, so it can be called from the network thread as well.
     */
    private fun reportMissingValue(formField: FormField) {
        BringgLog.error(TAG, "missing mandatory value for $formField")
        executors.mainThread().execute {
            formData.callback.onMissingValueError(formField)
        }
    }

    companion object {

        private const val TAG = "FormSubmitter"
    }

}
