package evlaria.actions

import android.graphics.Bitmap
import android.os.Environment
import evlaria.util.CompressUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Image helpers of the form and note uploads.
 */
internal object ImageUtil {

    /** The bitmap as JPEG bytes of at most 512 KiB (see [CompressUtil.compress]); empty if compression fails. */
    fun getBitmapCompressionBytes(bitmap: Bitmap): ByteArray =
        CompressUtil.compress(bitmap)?.toByteArray() ?: ByteArray(0)

    /**
     * A new file name in the shared pictures folder [directoryName], e.g. IMG_20240101_120000_123.jpg
     * for [prefix] IMG_; null when the folder cannot be created.
     */
    fun newExternalStorageOutputMediaFile(directoryName: String, prefix: String): File? {
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), directoryName)
        if (!directory.exists() && !directory.mkdirs()) {
            return null
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        return File(directory, "$prefix$timeStamp.jpg")
    }
}
