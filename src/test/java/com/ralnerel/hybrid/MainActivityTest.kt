package com.ralnerel.hybrid

import android.os.Looper
import android.widget.ExpandableListView
import androidx.appcompat.widget.Toolbar
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.models.LayoutName
import com.ralnerel.hybrid.models.Pillar
import com.ralnerel.hybrid.ui.home.HomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun mainActivityOpensWithHomePageAndQuickLinks() {
        val links = arrayListOf(
            Pillar("Promotions", "#439539", "1", "Promotions", null, LayoutName.Left, false, null, null, null),
            Pillar("Results", "#123456", "2", "Results", null, LayoutName.Left, false, null, null, null))
        Data.leftNavigation["Quick Links"] = links

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Data.baseUrl + Data.query, shadowOf(HomeFragment.getView).lastLoadedUrl)
        assertSame(activity.findViewById<Toolbar>(R.id.toolbar), activity.findViewById<Toolbar>(R.id.toolbar))
        val drawer = activity.findViewById<ExpandableListView>(R.id.leftNavItems)
        assertEquals("Quick Links", drawer.expandableListAdapter.getGroup(0))
        assertEquals(links.map { it.codeName }, (0 until 2).map { (drawer.expandableListAdapter.getChild(0, it) as Pillar).codeName })
    }
}
