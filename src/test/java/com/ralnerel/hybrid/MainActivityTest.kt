/*
 * Builds MainActivity directly, without the splash, after seeding the drawer's Quick Links. It
 * checks that the home URL loads in the web view with mixed content blocked, that the action bar
 * title shows on the toolbar, and that the drawer lists the seeded pillars in order.
 */
package com.ralnerel.hybrid

import android.webkit.WebSettings
import android.widget.ExpandableListView
import androidx.appcompat.widget.Toolbar
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.models.LayoutName
import com.ralnerel.hybrid.models.Pillar
import com.ralnerel.hybrid.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppHarness() {

    @Test
    fun mainActivityOpensWithHomePageToolbarAndQuickLinks() {
        val links = arrayListOf(
            Pillar("results", "#439539", "1", "Results", null, LayoutName.Left, false, null, null, null),
            Pillar("promotions", "#123456", "2", "Promotions", null, LayoutName.Left, false, null, null, null))
        // Seeded before the activity is built so that its drawer adapter reads these links.
        Data.leftNavigation["Quick Links"] = links

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()

        assertEquals(Data.baseUrl + Data.query, shadowOf(HomeFragment.webView).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, HomeFragment.webView!!.settings.mixedContentMode)
        activity.supportActionBar!!.title = "Title"
        assertEquals("Title", activity.findViewById<Toolbar>(R.id.toolbar).title)
        val drawer = activity.findViewById<ExpandableListView>(R.id.leftNavItems).expandableListAdapter
        assertEquals("Quick Links", drawer.getGroup(0))
        assertEquals(listOf("Results", "Promotions"), (0 until drawer.getChildrenCount(0)).map { (drawer.getChild(0, it) as Pillar).codeName })
    }
}
