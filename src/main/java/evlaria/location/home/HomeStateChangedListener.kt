/*
 * Listener notified of transitions out of and into home.
 */
package evlaria.location.home

interface HomeStateChangedListener
{
    fun onLeftHome()
    fun onGotHome()
}
