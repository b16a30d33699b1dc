/*
 * Answers presence and distance questions about the configured homes: per home, for any home, or
 * for a given location.
 */
package evlaria.location.home

import android.location.Location

import evlaria.models.Home

interface HomeStateProvider
{
    fun getHomeList(): Collection<Home>

    fun isInHome( homeId: Long ): Boolean

    fun isWithinHomeRadius( location: Location ): Boolean

    fun getDistanceToHome( home: Home, currentLocation: Location? ): Float?

    fun isInAnyHome(): Boolean
}
