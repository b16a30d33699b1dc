package evlaria.connection.realtime

/**
 * How the realtime socket is made: client type 2 is the nv-websocket-client based
 * CustomWebSocketFactory, any other type the OkHttp client. Compression (permessage-deflate) is
 * asked for only by the type-2 client; OkHttp always offers it.
 */
data class RealTimeConfig @JvmOverloads constructor(
    val socketClientType: Int = 2,
    val isCompressionEnabled: Boolean = true,
)
