/*
 * Adds in-place run sorting by external id, then title, and a null-safe emptiness check for JSON
 * arrays.
 */
@file:JvmName("RunApiManagerKt")

package evlaria.connection.http.api

import com.google.android.gms.common.util.VisibleForTesting
import evlaria.models.runs.Run
import org.json.JSONArray

@VisibleForTesting
fun MutableList<Run>.sortRuns() = sortWith(compareBy({ it.externalId }, { it.title }))

fun JSONArray?.isNullOrEmpty() = this == null || length() == 0
