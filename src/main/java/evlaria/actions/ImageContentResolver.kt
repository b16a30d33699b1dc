/*
 * Pairs an image URI with the ContentResolver used to decode it.
 */
package evlaria.actions

import android.content.ContentResolver
import android.net.Uri

interface ImageContentResolver {

    val contentResolver: ContentResolver

    val imageUri: Uri
}
