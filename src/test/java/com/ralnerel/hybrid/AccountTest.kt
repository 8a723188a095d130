/*
 * Drives the login, logout and password-reset flows of a launched MainActivity under Robolectric,
 * against the HTTP server that AppHarness starts for each test. The private helpers open the login
 * dialog from the toolbar, fill it in and submit it, read the error dialog's text, and flatten the
 * drawer into a map from group to items. The tests then check Popups, Data, Preferences, the
 * cookie store and the web view's shadow. Retrofit callbacks are posted to the main looper, so any
 * step that depends on a server answer goes through waitFor or idle before asserting.
 * retryAnsweringAfter listens on the stopped stub's port so a test can act while a retried request
 * is still unanswered.
 */
package com.ralnerel.hybrid

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import android.webkit.CookieManager
import androidx.fragment.app.DialogFragment
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.HandleActiveLinks
import com.ralnerel.hybrid.classes.Popups
import com.ralnerel.hybrid.classes.Preferences
import com.ralnerel.hybrid.classes.Preferences.playerId
import com.ralnerel.hybrid.models.Pillar
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.ui.login.LoginDialog
import com.ralnerel.hybrid.ui.login.ProgressDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppHarness() {

    /**
     * Clicking the toolbar button only queues the dialog's fragment transaction, and idle runs it
     * so findFragmentByTag can see it. The non-null cast fails the test if the tag is missing or
     * held by another dialog type.
     */
    private fun openLogin(main: MainActivity): DialogFragment {
        main.findViewById<Button>(R.id.toolbarLogin).performClick()
        idle()
        return dialog(main, "login_dialog") as LoginDialog
    }

    /**
     * Does not idle after the click, so the caller can still see the loader before any answer is
     * handled.
     */
    private fun signIn(main: MainActivity, number: String, password: String): DialogFragment {
        val login = openLogin(main)
        login.view<EditText>(R.id.loginMobileNumber).setText(number)
        login.view<EditText>(R.id.loginPassword).setText(password)
        login.view<Button>(R.id.loginSignIn).performClick()
        return login
    }

    /**
     * waitFor keeps asking until the error dialog exists, because it appears only after the
     * server's answer reaches the main thread.
     */
    private fun errorMessage(main: MainActivity): String =
        waitFor { dialog(main, "error_dialog") }.view<TextView>(R.id.errorMessage).text.toString()

    /**
     * Maps each group title to the codeName of its children, in adapter order; an empty drawer
     * gives an empty map.
     */
    private fun drawerItems(main: MainActivity): Map<String, List<String>> {
        val drawer = main.findViewById<ExpandableListView>(R.id.leftNavItems).expandableListAdapter
        return (0 until drawer.groupCount).associate { group ->
            drawer.getGroup(group).toString() to (0 until drawer.getChildrenCount(group)).map { (drawer.getChild(group, it) as Pillar).codeName }
        }
    }

    @Test
    fun goodLoginStoresThePlayerAndShowsTheAccount() {
        val main = launch()
        val login = signIn(main, "821234567", "secret1")
        // Right after the click the request is still in flight, so the progress loader must
        // already be the dialog Popups is showing.
        assertTrue(Popups.isShowing && Popups.dialog is ProgressDialog)

        // waitFor returns once isLoggedIn holds a value, and idle then runs the main-thread work
        // that the change queued.
        waitFor { Data.isLoggedIn.value }
        idle()
        assertFalse(Popups.isShowing)
        assertFalse(login.isAdded)
        // The stored player id is the entered number with 27 put in front of it.
        assertEquals("27821234567", Preferences.customPreference(context, "playerId").playerId)
        assertEquals(true, HomeFragment.loggedIn.value)
        // Once logged in, the login and register buttons are gone and the cash and free-bet
        // containers show, in that order in the list.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.VISIBLE),
            listOf(R.id.toolbarLogin, R.id.toolbarRegister, R.id.toolbarCashContainer, R.id.toolbarFreeContainer).map { main.findViewById<View>(it).visibility })
        // Assigning the value again dispatches it to the drawer's observers before the drawer is
        // read.
        Data.isLoggedIn.value = true
        val drawer = main.findViewById<ExpandableListView>(R.id.leftNavItems).expandableListAdapter
        assertEquals("My Account", drawer.getGroup(0))
        assertEquals(mapOf("My Account" to listOf("Deposit", "Inbox", "My Details", "Log Out"), "Quick Links" to listOf("Results", "Promotions", "My Bets")), drawerItems(main))
        // The server's login value is stored as the Lemony cookie for the site, and loginVal holds
        // no quote characters, so a JSON-quoted token comes out bare.
        assertTrue(CookieManager.getInstance().getCookie("https://www.ralnerel.co.za").contains("Lemony=${Data.loginVal}"))
        assertFalse(Data.loginVal!!.contains("\""))
        // A login causes exactly one reload of the page.
        assertEquals(1, shadowOf(HomeFragment.webView).reloadInvocations)
    }

    @Test
    fun refusedLoginShowsTheServerMessage() {
        val main = launch()
        signIn(main, "821234567", "wrong")

        // The server's own refusal text reaches the error dialog, the loader is gone, and
        // isLoggedIn stays null rather than becoming false.
        assertEquals("Your mobile number or password is incorrect.", errorMessage(main))
        assertFalse(Popups.isShowing)
        assertNull(Data.isLoggedIn.value)
    }

    /** Taps the popup's retry; the server answers only after meanwhile ran. */
    private fun retryAnsweringAfter(popup: DialogFragment, port: Int, body: String, meanwhile: () -> Unit) {
        // The socket binds the port the app still points at, so the retried call connects here.
        // accept blocks until that request arrives, so meanwhile always runs while the call is
        // pending.
        ServerSocket(port, 50, InetAddress.getLoopbackAddress()).use { slow ->
            popup.view<Button>(R.id.apiRetry).performClick()
            slow.accept().use { request ->
                meanwhile()
                idle()
                // The HTTP/1.1 response is written by hand. Content-Length uses body.length, which
                // equals the byte count only for ASCII bodies such as the ones passed in here.
                request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.length}\r\n\r\n$body".toByteArray())
                // The pause gives the client time to read the response before use closes both
                // sockets.
                Thread.sleep(300)
            }
        }
        // Runs the Retrofit callback that was posted to the main looper once the answer was read.
        idle()
    }

    @Test
    fun serverDownShowsThePopupWithoutTheLoaderAndALateAnswerToAClosedDialogIsDropped() {
        val main = launch()
        // The port is read before the stub stops, so the same address can be bound again later
        // while the app still points at it.
        val port = URI(stub.url).port
        stub.stop()
        val login = signIn(main, "821234567", "secret")
        // With nothing listening the login call fails, and the api popup appears with no
        // ProgressDialog left in the fragment manager.
        val popup = waitFor { dialog(main, "api_popup") }
        assertFalse(Popups.isShowing)
        assertTrue(main.supportFragmentManager.fragments.none { it is ProgressDialog })
        // The login dialog is closed while the retried request waits, and the late token answer
        // must then leave isLoggedIn unset.
        retryAnsweringAfter(popup, port, "\"token\"") { login.view<View>(R.id.loginClose).performClick() }
        assertNull(Data.isLoggedIn.value)

        // The same holds for the reset dialog: it is closed while its retried request is pending,
        // and answering true afterwards does not bring it back.
        Popups(main).displayResetPassword()
        idle()
        val reset = dialog(main, "reset_password")!!
        reset.view<EditText>(R.id.resetPasswordMobileNumber).setText("821234567")
        reset.view<Button>(R.id.resetPasswordRequest).performClick()
        retryAnsweringAfter(waitFor { dialog(main, "api_popup") }, port, "true") { reset.view<View>(R.id.resetPasswordClose).performClick() }
        assertFalse(reset.isAdded)
    }

    @Test
    fun loginDialogControls() {
        val main = launch()
        var login = openLogin(main)
        val show = login.view<TextView>(R.id.loginPasswordShow)
        // Show switches to Hide and drops the password mask, and a second tap restores both.
        show.performClick()
        assertEquals("Hide", show.text)
        assertFalse(login.view<EditText>(R.id.loginPassword).transformationMethod is PasswordTransformationMethod)
        show.performClick()
        assertEquals("Show", show.text)
        assertTrue(login.view<EditText>(R.id.loginPassword).transformationMethod is PasswordTransformationMethod)

        // Sign Up closes the dialog and asks the page, through evaluated JavaScript, to open its
        // login/signup toggle.
        login.view<Button>(R.id.loginSignUp).performClick()
        idle()
        assertEquals("homePage.toggleLoginSignup('login');", shadowOf(HomeFragment.webView).lastEvaluatedJavascript)
        assertFalse(login.isAdded)

        login = openLogin(main)
        // Forgot Password closes the login dialog and passes the typed number on to the reset
        // dialog it opens.
        login.view<EditText>(R.id.loginMobileNumber).setText("831234567")
        login.view<TextView>(R.id.loginForgotPassword).performClick()
        idle()
        assertFalse(login.isAdded)
        assertEquals("831234567", dialog(main, "reset_password")!!.view<EditText>(R.id.resetPasswordMobileNumber).text.toString())
    }

    @Test
    fun logOutFromTheDrawer() {
        val main = launch()
        signIn(main, "821234567", "secret1")
        waitFor { Data.isLoggedIn.value }
        idle()

        val drawer = main.findViewById<ExpandableListView>(R.id.leftNavItems)
        // Child 3 of group 0 is Log Out in the logged-in drawer, as the map in the first test
        // shows.
        val logOut = drawer.expandableListAdapter.getChildView(0, 3, true, null, drawer)
        logOut.findViewById<TextView>(R.id.childTitle).performClick()
        idle()

        // Logging out sets the stored player id to an empty string, marks the logout as local,
        // sends the page to the logout URL, shows the login button again and leaves only Quick
        // Links in the drawer.
        assertEquals("", Preferences.customPreference(context, "playerId").playerId)
        assertTrue(HomeFragment.isLocalLogout)
        assertEquals("location.href='/Account/LogOut';", shadowOf(HomeFragment.webView).lastEvaluatedJavascript)
        assertEquals(false, Data.isLoggedIn.value)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.toolbarLogin).visibility)
        assertEquals(mapOf("Quick Links" to listOf("Results", "Promotions", "My Bets")), drawerItems(main))
    }

    @Test
    fun bottomBarAsksForLoginWhileLoggedOut() {
        val main = launch()
        // The value false, as opposed to null, marks the user as logged out, so the inbox tab asks
        // for a login.
        Data.isLoggedIn.value = false
        val web = shadowOf(HomeFragment.webView)

        main.findViewById<FrameLayout>(R.id.bottomInbox).performClick()
        idle()
        // The inbox tap loads the home URL and opens the login dialog.
        assertEquals(Data.baseUrl + Data.query, web.lastLoadedUrl)
        assertTrue(dialog(main, "login_dialog") is LoginDialog)
        dialog(main, "login_dialog")!!.dismiss()

        // Promotions needs no login: its page loads and its view becomes the active bottom item.
        main.findViewById<View>(R.id.bottomPromos).performClick()
        assertEquals(Data.baseUrl + "promotions" + Data.query, web.lastLoadedUrl)
        assertSame(main.findViewById(R.id.bottomPromos), HandleActiveLinks.bottomActive)
    }

    @Test
    fun resetWithTheRightCodeThenLoginWithTheNewPassword() {
        val main = launch()
        openLogin(main).view<TextView>(R.id.loginForgotPassword).performClick()
        idle()
        val reset = dialog(main, "reset_password")!!
        reset.view<EditText>(R.id.resetPasswordMobileNumber).setText("821234567")
        reset.view<Button>(R.id.resetPasswordRequest).performClick()
        // The description names the number as soon as the request is sent, before any answer.
        assertTrue(reset.view<TextView>(R.id.resetPasswordDescription).text.contains("821234567"))
        // The container for the code only becomes visible once the request's answer is handled, so
        // it is awaited.
        waitFor { reset.view<View>(R.id.resetPasswordContainer).takeIf { it.visibility == View.VISIBLE } }
        assertFalse(Popups.isShowing)

        // takeIf keeps 000000 unless that is the stub's code for this number, in which case 111111
        // is used, so the code entered is always wrong. For example, a stub code of 000000 gives
        // 111111.
        reset.view<EditText>(R.id.resetPasswordOtpCode).setText("000000".takeIf { it != stub.resetCodes["821234567"] } ?: "111111")
        reset.view<EditText>(R.id.resetPasswordPassword).setText("newSecret")
        reset.view<Button>(R.id.resetPasswordReset).performClick()
        assertEquals("The reset code is incorrect.", errorMessage(main))
        dialog(main, "error_dialog")!!.view<Button>(R.id.errorClose).performClick()
        idle()

        // stub.resetCodes holds the code the server issued for this number, so this attempt
        // succeeds.
        reset.view<EditText>(R.id.resetPasswordOtpCode).setText(stub.resetCodes["821234567"])
        reset.view<Button>(R.id.resetPasswordReset).performClick()
        // Success is reported in the error dialog and closes the reset dialog.
        assertEquals("Your password has been reset. You can now log in.", errorMessage(main))
        assertFalse(reset.isAdded)

        // The new password now logs in.
        signIn(main, "821234567", "newSecret")
        assertEquals(true, waitFor { Data.isLoggedIn.value })
    }

    @Test
    fun resetDialogInputErrors() {
        val main = launch()
        Popups(main).displayResetPassword()
        idle()
        val reset = dialog(main, "reset_password")!!

        // An empty number gives the first message.
        reset.view<Button>(R.id.resetPasswordRequest).performClick()
        assertEquals("Please enter your mobile number.", errorMessage(main))
        dialog(main, "error_dialog")!!.view<Button>(R.id.errorClose).performClick()
        idle()

        // A number starting with 0 is rejected as invalid, and Have Code checks it too.
        reset.view<EditText>(R.id.resetPasswordMobileNumber).setText("021234567")
        reset.view<Button>(R.id.resetPasswordHaveCode).performClick()
        assertEquals("Please enter a valid mobile number.", errorMessage(main))
        dialog(main, "error_dialog")!!.view<Button>(R.id.errorClose).performClick()
        idle()

        // A well-formed number with no account gets the server's refusal, and the container for
        // the code stays hidden.
        reset.view<EditText>(R.id.resetPasswordMobileNumber).setText("721234567")
        reset.view<Button>(R.id.resetPasswordRequest).performClick()
        assertEquals("No account is registered for that mobile number.", errorMessage(main))
        assertEquals(View.GONE, reset.view<View>(R.id.resetPasswordContainer).visibility)
    }
}
