/*
 * Checks the splash screen's two outcomes under Robolectric. With a network, it loads navigation
 * from the API, stores a hash of it and hands over to MainActivity. Offline, it shows a retry
 * popup that restarts the splash once the network returns.
 */
package com.ralnerel.hybrid

import android.content.Context
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.Preferences
import com.ralnerel.hybrid.classes.Preferences.topNavigationHash
import com.ralnerel.hybrid.models.Pillar
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest : AppHarness() {

    @Test
    fun splashLoadsNavigationFromTheApiAndOpensMainActivity() {
        val main = launch()

        val top = main.findViewById<RecyclerView>(R.id.topNavigation)
        assertEquals(listOf("Soccer", "Live", "Rugby", "Cricket"), (0 until top.childCount).map { (top.getChildAt(it) as TextView).text.toString() })
        val drawer = main.findViewById<ExpandableListView>(R.id.leftNavItems).expandableListAdapter
        assertEquals(1, drawer.groupCount)
        assertEquals("Quick Links", drawer.getGroup(0))
        // Drawer children are Pillar objects, compared by codeName.
        assertEquals(listOf("Results", "Promotions", "My Bets"), (0 until drawer.getChildrenCount(0)).map { (drawer.getChild(0, it) as Pillar).codeName })
        assertEquals(listOf("promotions", "betting/mybets", "account/deposit", "account/inbox"),
            listOf(Data.promosUrl, Data.myBetsUrl, Data.depositUrl, Data.inboxUrl))
        // The stored hash must equal the hashCode of the loaded list, so the saved value follows
        // the items' contents.
        assertEquals(Data.topNavigationItems.hashCode(), Preferences.customPreference(context, Preferences.topNavHash).topNavigationHash)
        assertEquals(Data.baseUrl + Data.query, shadowOf(HomeFragment.webView).lastLoadedUrl)
    }

    @Test
    fun offlineShowsNetworkPopupAndRetryRestartsSplash() {
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The current network is kept before it is cleared, so it can be put back for the retry
        // that should succeed.
        val network = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)

        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The real-time sleep lets other threads post their work before idle() runs the main
        // looper.
        Thread.sleep(300)
        idle()
        assertTrue(dialog(controller.get(), "network_popup")!!.isAdded)
        // No request was recorded, so the offline splash made no API call before showing the
        // popup.
        assertTrue(stub.requests.isEmpty())
        // After recreate the popup must be found again on the new activity, and its retry button
        // is pressed there.
        controller.recreate()
        idle()
        val splash = controller.get()
        val popup = dialog(splash, "network_popup")!!

        popup.view<Button>(R.id.network_retry).performClick()
        // While still offline, retry starts nothing.
        assertNull(shadowOf(splash).nextStartedActivity)

        connectivity.setActiveNetworkInfo(network)
        popup.view<Button>(R.id.network_retry).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
