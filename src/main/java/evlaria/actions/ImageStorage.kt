/*
 * Writes image bytes to a new external-storage file only when configuration enables saving to the
 * photo library; otherwise the call does nothing.
 */
package evlaria.actions

import androidx.annotation.AnyThread
import evlaria.content.infrastracture.AsyncDBAccessor
import evlaria.logging.BringgLog
import evlaria.models.enums.ImageType
import evlaria.providers.ConfigProvider
import evlaria.util.annotations.Mockable
import java.io.File

@Mockable
class ImageStorage(
        private val configProvider: ConfigProvider,
        private val storage: AsyncDBAccessor,
        private val imageDirectoryName: String
) {


    @AnyThread
    fun storeBytesToFileIfNeeded(imageType: ImageType, imageBytes: ByteArray) {
        if (configProvider.configuration.saveImageToPhotoLibrary) {
            // The file name uses the image type's path prefix; if no file can be created, the
            // error is logged and the bytes are dropped without throwing.
            val file: File = ImageUtil.newExternalStorageOutputMediaFile(imageDirectoryName, imageType.pathPrefix)
                    ?: run {
                        BringgLog.error(TAG, "error generating file path for image, type=$imageType")
                        return
                    }

            // The write is handed to the storage accessor rather than done here.
            storage.storeBytesToFile(file, imageBytes)
        }
    }

    companion object {

        private const val TAG = "ImageStorage"
    }
}
