/*
 * Callback handed to wifi got-home detection, told when a home network is found.
 */
package evlaria.location.home

interface DetectHomeByWifiCallback
{
    fun homeNetworkFound()
}
