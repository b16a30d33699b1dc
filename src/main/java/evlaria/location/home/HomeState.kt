/*
 * Three home presence states with stored integer ids used for persistence.
 */
package evlaria.location.home

enum class HomeState( val id: Int )
{
    NEAR_HOME( 2 ),
    AT_HOME( 1 ),
    OUTSIDE_HOME( 0 );

    companion object
    {
        // Scans the values in order; an id matching none of them, such as 5, yields OUTSIDE_HOME.
        fun getById( id: Int ): HomeState
        {
            for ( s in values() )
            {
                if ( s.id == id )
                {
                    return s
                }
            }

            return OUTSIDE_HOME
        }
    }
}
