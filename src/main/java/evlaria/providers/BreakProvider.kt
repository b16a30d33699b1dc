/*
 * Holds breaks and an observable active break; getBreak scans linearly, null when unmatched.
 */
package evlaria.providers

import androidx.lifecycle.LiveData
import evlaria.models.Break

interface BreakProvider {
    val breaks: Collection<Break>
    val activeBreak: LiveData<Break>
    
    fun getBreak(id: Long): Break?
            = breaks.firstOrNull { it.id == id }

}
