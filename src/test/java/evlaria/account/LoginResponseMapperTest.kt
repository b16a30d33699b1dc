package evlaria.account

import evlaria.connection.http.models.WrappedResponse
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class LoginResponseMapperTest {

    private val server = MockWebServer().apply { start() }
    private val mapper = LoginResponseMapper()

    @After
    fun tearDown() = server.shutdown()

    /** Maps the response of a real HTTP exchange with the given status and body. */
    private fun login(status: Int, body: String): LoginResponse {
        server.enqueue(MockResponse().setResponseCode(status).setBody(body))
        val connection = server.url("/api/tokens").toUrl().openConnection() as HttpURLConnection
        try {
            return mapper.map(WrappedResponse(connection))
        } finally {
            connection.disconnect()
        }
    }

    @Test
    fun statusAndBodyDecideTheLoginResultOrError() {
        // a user wins over merchants; merchants alone are a choice; success with neither is invalid
        val user = login(200, """{"success":true,"user":{"id":7},"merchants_data":[{"uuid":"m","region":"eu"}]}""")
        assertNotNull(user.user)
        assertNull(user.merchants)
        assertEquals("m", login(200, """{"success":true,"merchants_data":[{"uuid":"m","region":"eu"}]}""").merchants!!.merchants.single().uuid)
        assertEquals(LoginError.INVALID_RESPONSE, login(200, """{"success":true}""").error)

        // 200 without success: rc 1 is a locked account, anything else unknown
        assertEquals(LoginError.LOCKED, login(200, """{"success":false,"rc":1}""").error)
        assertEquals(LoginError.UNKNOWN, login(200, """{"success":false,"rc":3}""").error)

        // 401: rc 2 is a user that is not a driver, anything else bad credentials
        assertEquals(LoginError.UNAUTHORIZED_AS_DRIVER, login(401, """{"rc":2}""").error)
        assertEquals(LoginError.INVALID_CREDENTIALS, login(401, "").error)
        assertEquals(LoginError.UNKNOWN, login(500, """{"message":"db down"}""").error)

        // transport failures
        assertEquals(LoginError.CONNECTIVITY, mapper.map(null).error)
        assertEquals(LoginError.CONNECTIVITY, mapper.map(WrappedResponse(UnknownHostException())).error)
        assertEquals(LoginError.TIMEOUT, mapper.map(WrappedResponse(SocketTimeoutException())).error)
    }
}
