/*
 * Callback invoked when loading finishes, with the loaded breaks.
 */
package evlaria.content.actions.callback

import evlaria.models.Break

interface LoadBreaksCallback {
    fun onLoadingDone(breaks: Collection<Break>)
}
