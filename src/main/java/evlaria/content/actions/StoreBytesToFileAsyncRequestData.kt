/*
 * Pairs a target file with the bytes to be written to it.
 */
package evlaria.content.actions

import java.io.File

class StoreBytesToFileAsyncRequestData(val path: File, val contentBytes: ByteArray)
