/*
 * Checks how failed API calls show up: a refused connection, a server error, an IO error without a
 * message, and a timeout. Most tests use the call that SplashActivity makes at start-up. Each test
 * either stops the stub server or points the hybrid.api property at another listener. It then
 * waits for the api_popup dialog, reads its message and buttons, and checks what the stub recorded
 * or which activity was started.
 */
package com.ralnerel.hybrid

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ralnerel.hybrid.network.ApiCallback
import com.ralnerel.hybrid.network.ApiClient
import com.ralnerel.hybrid.network.ApiPopup
import com.ralnerel.hybrid.ui.splash.SplashActivity
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ApiErrorTest : AppHarness() {

    /**
     * setup takes the activity through create, start and resume, which sends the start-up call.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun connectFailureShowsThePopupWhoseRetrySendsTheCallAgain() {
        // The port is kept so that a new stub started on it matches the URL the app already uses.
        val port = URI(stub.url).port
        stub.stop()

        val first = splash()
        val closed = waitFor { dialog(first, "api_popup") } as ApiPopup<*>
        assertEquals("Server not Responding", closed.view<TextView>(R.id.apiMessage).text)
        // Close removes the popup and cancels its call, so the retry case below needs a fresh
        // splash.
        closed.view<Button>(R.id.apiClose).performClick()
        idle()
        assertFalse(closed.isAdded)
        assertTrue(closed.call!!.isCanceled)

        val second = splash()
        val popup = waitFor { dialog(second, "api_popup") }
        assertEquals(View.VISIBLE, popup.view<View>(R.id.apiRetry).visibility)
        // With a server back on the port, Retry sends the navigation call once more, and the
        // splash goes on to MainActivity. The stub records only that one request.
        stub = ApiStub(port = port).start()
        popup.view<Button>(R.id.apiRetry).performClick()
        assertEquals(MainActivity::class.java.name, waitFor { shadowOf(second).nextStartedActivity }.component!!.className)
        assertEquals(listOf("GET /api/v1/Navigation/region/ZA/iOS"), stub.requests)
    }

    @Test
    fun serverErrorShowsThePopupWithoutRetryAndPostsALogEntry() {
        // The stub is restarted over an empty temp directory and the property is moved to its new
        // URL; the assertions show that it then answers the navigation call with an internal
        // server error.
        stub.stop()
        stub = ApiStub(Files.createTempDirectory("no-content").toFile()).start()
        System.setProperty("hybrid.api", stub.url)

        val splash = splash()
        val popup = waitFor { dialog(splash, "api_popup") }
        idle()
        assertEquals("Internal Server Error", popup.view<TextView>(R.id.apiMessage).text)
        // A server error hides Retry, leaving only Close.
        assertEquals(View.GONE, popup.view<View>(R.id.apiRetry).visibility)

        // The log entry arrives on another thread, so the list is read under its lock until an
        // entry appears.
        val entry = waitFor { synchronized(stub.logEntries) { stub.logEntries.firstOrNull() } }
        assertEquals(listOf("Error", "Internal Server Error", "Internal Server Error"), listOf("level", "messageTemplate", "message").map { entry[it].asString })
        // The timestamp is UTC in ISO-8601 form with milliseconds.
        assertTrue(entry["@timestamp"].asString.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        val fields = entry["fields"].asJsonObject
        assertEquals(listOf("GET", "${stub.url}/api/v1/Navigation/region/ZA/iOS", "itdigitalchannels", "android", "mozambique", "Production"),
            listOf("method", "url", "_applicationName", "_applicationType", "_department", "environment").map { fields[it].asString })

        popup.view<Button>(R.id.apiClose).performClick()
        // Closing the popup clears the apiBadRequest flag.
        assertFalse(ApiPopup.apiBadRequest)
    }

    @Test
    fun ioErrorWithoutMessageShowsThePopupWhichOutlivesARecreate() {
        launch()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The call is never executed. onFailure is invoked directly with an IOException that has
        // no message, which gives the generic text.
        val call = ApiClient(stub.url).getApiInterface()!!.playerLogin(hashMapOf(), "{}".toRequestBody())
        object : ApiCallback<ResponseBody>(controller.get()) { override fun onSuccess(response: ResponseBody) {} }.onFailure(call, IOException())
        idle()
        assertEquals("Something Wrong", dialog(controller.get(), "api_popup")!!.view<TextView>(R.id.apiMessage).text)

        // After recreate, the fragment manager restores the popup under the same tag.
        controller.recreate()
        idle()
        assertTrue(dialog(controller.get(), "api_popup")!!.isAdded)
    }

    @Test
    fun timeoutOpensDataFreeActivityInsteadOfAPopup() {
        // Connections to this socket complete in the backlog but nothing is ever written back, so
        // the call times out instead of failing to connect.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("hybrid.api", "http://127.0.0.1:${silent.localPort}")
            val splash = splash()
            // OkHttpClient's default 10-second read timeout matches the default wait, so 20
            // seconds are allowed here.
            assertEquals(DataFreeActivity::class.java.name, waitFor(20) { shadowOf(splash).nextStartedActivity }.component!!.className)
            assertNull(dialog(splash, "api_popup"))
        }
    }
}
