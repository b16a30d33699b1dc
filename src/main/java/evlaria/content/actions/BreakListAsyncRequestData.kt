/*
 * Wraps a collection of breaks so they travel as one request object.
 */
package evlaria.content.actions

import evlaria.models.Break

class BreakListAsyncRequestData(val breaks: Collection<Break>)
