/*
 * Base class for the Robolectric tests. Before each test it resets the app's static fields to
 * fresh values, starts an ApiStub and sets the hybrid.api property to its URL, which ApiClient
 * reads when building its base URL. After each test it clears the property and stops the stub. The
 * helpers launch the app through SplashActivity, drain the main looper, wait for values and find
 * dialogs by fragment tag.
 */
package com.ralnerel.hybrid

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.ralnerel.hybrid.adapters.TopNavAdapter
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.HandleActiveLinks
import com.ralnerel.hybrid.classes.NetworkTask
import com.ralnerel.hybrid.classes.Popups
import com.ralnerel.hybrid.network.ApiPopup
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.ui.interactive.InteractiveDialog
import com.ralnerel.hybrid.ui.password.PasswordResetCodeFragment
import com.ralnerel.hybrid.ui.splash.SplashActivity
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub
import stubs.AppStart

/** Starts the API stand-in for each test, points the app at it and resets the app's shared state. */
abstract class AppHarness {
    /**
     * Tests may swap in a stub on another port or directory; stopApi stops whichever one is
     * current.
     */
    lateinit var stub: ApiStub
    val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        // These statics live in companions and objects and outlive a single test, so each is reset
        // before the next test starts.
        Data.isLoggedIn = MutableLiveData()
        Data.activeColor = MutableLiveData()
        Data.leftNavigation = hashMapOf()
        Data.loginVal = null
        HomeFragment.loggedIn = MutableLiveData()
        HomeFragment.startedBettingGuide = MutableLiveData()
        HomeFragment.dataFreeLoaded = false
        MainActivity.activity = null
        MainActivity.pushUrl = null
        MainActivity.isGuide = false
        // Tests that want the guide dialog on launch set this to 0 instead.
        InteractiveDialog.stepCount = 3
        Popups.isShowing = false
        NetworkTask.hasPopup = false
        ApiPopup.apiBadRequest = false
        TopNavAdapter.oldActivePosition = 0
        HandleActiveLinks.bottomActive = null
        PasswordResetCodeFragment.passwordResetName = null
        // The property is set only after the stub has started, from the URL the started stub
        // reports.
        stub = ApiStub().start()
        System.setProperty("hybrid.api", stub.url)
    }

    @After
    fun stopApi() {
        // Cleared before stopping so that no later test picks up this test's URL.
        System.clearProperty("hybrid.api")
        stub.stop()
    }

    /** Launches SplashActivity as the launcher would, and follows it into MainActivity. */
    fun launch(): MainActivity = AppStart.launch(Intent(context, SplashActivity::class.java))

    /**
     * Runs every task queued on the main looper, including Retrofit callbacks posted there.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Waits up to 10 seconds unless told otherwise.
     */
    fun <T> waitFor(seconds: Int = 10, value: () -> T?): T = AppStart.waitFor(seconds, value)

    /**
     * Returns null when no fragment has the tag; a fragment that is not a DialogFragment fails the
     * cast.
     */
    fun dialog(activity: FragmentActivity, tag: String): DialogFragment? =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    fun <T : View> DialogFragment.view(id: Int): T = requireView().findViewById(id)
}
