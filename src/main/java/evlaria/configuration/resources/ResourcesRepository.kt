/*
 * Keeps one locale's translated strings in memory and refreshes them from the network on request.
 * Construction loads the cached copy from key-value storage on the disk executor. A network update
 * asks the localization API for a descriptor holding a url and an update time. It fetches the JSON
 * only when that time is newer than the one held, swaps the JSON into memory under the repository
 * lock, then writes it to storage on the disk executor. Results reach callers only through
 * callbacks posted to the main-thread executor.
 */
package evlaria.configuration.resources

import android.content.Context
import evlaria.SDKExecutors
import evlaria.connection.http.api.LocalizationApi
import evlaria.storage.kvs.KeyValueStorage
import evlaria.util.TimeUtil
import evlaria.util.ext.locale
import evlaria.util.ext.retry
import org.json.JSONObject

class ResourcesRepository(
        val context: Context,
        val sdkExecutors: SDKExecutors,
        val keyValueStorage: KeyValueStorage,
        val localizationApi: LocalizationApi
) : ResourceProvider, ResourceUpdater {
    companion object {
        const val TAG = "ResourcesRepository"
    }

    @Volatile
    private var stringsJson: JSONObject = JSONObject()
    /**
     * Empty means nothing has been loaded yet; otherwise it holds the server timestamp that
     * shouldUpdateStrings compares against.
     */
    @Volatile
    private var stringsLastUpdated: String = ""

    /**
     * The load runs asynchronously, so getString can return "" for every key until it completes or
     * a network update lands.
     */
    init {
        sdkExecutors.disk().execute {
            val json = keyValueStorage.getString(getStringsTranslationsKey())
            val lastUpdated = keyValueStorage.getString(getLastUpdatedStringsKey())
            // This is the same monitor the private updateStrings uses, so the emptiness check and
            // both assignments cannot interleave with a network swap.
            synchronized(this@ResourcesRepository) {
                // Strings already set from the network are newer than the cached copy.
                if (stringsLastUpdated.isEmpty()) {
                    // With no stored JSON text, the empty object stays, but the stored timestamp
                    // is still copied.
                    if (json.isNotEmpty()) {
                        stringsJson = JSONObject(json)
                    }
                    stringsLastUpdated = lastUpdated
                }
            }
        }
    }

    private fun getStringsTranslationsKey(): String {
        // Keys depend on the current locale, so a language tag of en-US reads and writes
        // "key_strings_translations_en-us", and switching locale uses a separate cache.
        return "key_strings_translations_" + context.locale.toLanguageTag().lowercase()
    }

    private fun getLastUpdatedStringsKey(): String {
        return "key_strings_last_updated_" + context.locale.toLanguageTag().lowercase()
    }

    // update when nothing is stored yet or the server copy is newer
    private fun shouldUpdateStrings(response: TranslateResponse): Boolean {
        // Because the comparison is strict, a server time equal to the held one skips the fetch.
        return stringsLastUpdated.isEmpty() ||
                TimeUtil.getTimeFromServerDateString(response.updated) >
                TimeUtil.getTimeFromServerDateString(stringsLastUpdated)
    }

    private fun updateStrings(stringsJson: JSONObject, updated: String) {
        // Both fields change under one lock so a reader inside the lock never sees the JSON of one
        // update paired with the timestamp of another.
        synchronized(this) {
            this.stringsJson = stringsJson
            this.stringsLastUpdated = updated
        }
    }

    private fun saveStringsToStorage(stringsJson: JSONObject, updated: String) {
        // Runs after the in-memory swap and off the calling thread, writing the JSON first and
        // then its timestamp.
        sdkExecutors.disk().execute {
            keyValueStorage.putString(getStringsTranslationsKey(), stringsJson.toString())
            keyValueStorage.putString(getLastUpdatedStringsKey(), updated)
        }
    }

    override fun getString(key: String): String {
        // optString gives "" for a missing key and turns non-string values into text.
        return stringsJson.optString(key)
    }

    override fun updateStrings(onSuccess: (() -> Unit)?, onFailure: (Throwable) -> Unit) {
        // Returns at once; the outcome arrives only through onSuccess or onFailure on the main
        // thread.
        sdkExecutors.network().execute(StringsUpdateTask(this, onFailure, onSuccess))
    }

    override fun clearStrings() {
        stringsJson = JSONObject()
        stringsLastUpdated = ""
    }


    private class StringsUpdateTask(
            val repository: ResourcesRepository,
            val onFailure: (Throwable) -> Unit,
            val onSuccess: (() -> Unit)?
    ) : Runnable {

        override fun run() {
            try {
                // Read at run time in the same lowercase form used for the storage keys.
                val languageTag = repository.context.locale.toLanguageTag().lowercase()
                val translateResponse = repository.localizationApi.getStringsUrl(languageTag)
                if (translateResponse == null) {
                    repository.sdkExecutors.mainThread().execute {
                        onFailure(Exception("failed getting strings url"))
                    }
                    return
                }

                // An empty descriptor, or one no newer than the held strings, skips the fetch but
                // still reports success below.
                if (translateResponse.isNotEmpty() && repository.shouldUpdateStrings(translateResponse)) {

                    // get the strings JSON from the url
                    val json = retry(
                            StringsFetchLambda(
                                    this,
                                    translateResponse
                            ),
                            1)

                    // Nothing in memory or storage changes when the fetch yields no JSON.
                    if (json == null) {
                        repository.sdkExecutors.mainThread().execute {
                            onFailure(Exception("strings json is null"))
                        }

                        return
                    } else {
                        // Memory is updated before storage, so getString sees the new strings
                        // before the cache write finishes.
                        repository.updateStrings(json, translateResponse.updated)
                        repository.saveStringsToStorage(json, translateResponse.updated)
                    }
                }

                // notify of success
                repository.sdkExecutors.mainThread().execute {
                    onSuccess?.invoke()
                }
            } catch (e: Exception) {
                repository.sdkExecutors.mainThread().execute {
                    onFailure(e)
                }
            }
        }

        private class StringsFetchLambda(
                val task: StringsUpdateTask,
                val response: TranslateResponse
        ) : () -> JSONObject? {

            /**
             * Fetches the strings JSON from the url carried by the descriptor.
             */
            override fun invoke(): JSONObject? {
                return task.repository.localizationApi.getStrings(response.url) }
        }
    }

}
