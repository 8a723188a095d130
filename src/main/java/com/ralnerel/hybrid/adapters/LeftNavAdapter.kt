/*
 * Backs an expandable side-drawer list. Group titles come from `parents`, and each group's rows
 * are the Pillar list stored under that title in the shared childLists map. A row shows an icon
 * for account entries, grey text or the live active colour for "Log Out", and its name. Tapping a
 * row either logs the user out or navigates through HandleActiveLinks, then closes the drawer.
 */
package com.ralnerel.hybrid.adapters

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import androidx.appcompat.widget.AppCompatTextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.HandleActiveLinks
import com.ralnerel.hybrid.classes.KitKatSupport
import com.ralnerel.hybrid.classes.Preferences
import com.ralnerel.hybrid.classes.Preferences.playerId
import com.ralnerel.hybrid.models.Pillar
import com.ralnerel.hybrid.ui.home.HomeFragment
import java.util.Locale

class LeftNavAdapter(var activity: Activity, private var drawerLayout: DrawerLayout, internal var context: Context, children: HashMap<String, ArrayList<Pillar>>, private val parents: Array<String>) : BaseExpandableListAdapter() {
    companion object {
        /**
         * Held in the companion object, so every adapter instance shares it; each new adapter's
         * init replaces it.
         */
        lateinit var childLists: HashMap<String, ArrayList<Pillar>>
    }
    private var playerIdPreferences: SharedPreferences? = null

    init {
        childLists = children
        // This store holds the playerId, which a logout tap clears.
        playerIdPreferences = Preferences.customPreference(activity, "playerId")
    }

    override fun getGroupCount(): Int {
        // The count comes from the map, but groups are indexed through `parents`. Both must match
        // in size, and each title must be a key, or the lookups below throw.
        return childLists.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return childLists[parents[groupPosition]]!!.size
    }

    override fun getGroup(groupPosition: Int): Any {
        return parents[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return childLists[parents[groupPosition]]!![childPosition]
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Child ids are unique only within a group, in line with hasStableIds returning false.
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parentview: ViewGroup): View {
        val groupTitle: String = getGroup(groupPosition).toString()

        var tempConvertView = convertView

        // A recycled convertView is reused; a row is inflated only when none is given.
        if (tempConvertView == null) {
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            tempConvertView = inflater.inflate(R.layout.left_nav_group_items, parentview, false)
        }

        val groupView = tempConvertView!!.findViewById<AppCompatTextView>(R.id.groupTitle)

        groupView.text = groupTitle

        // The right-hand arrow points up when the group is expanded and down when it is collapsed.
        if (isExpanded) {
            groupView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0)
        } else if (!isExpanded) {
            groupView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
        }

        return tempConvertView
    }

    @SuppressLint("SetTextI18n")
    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parentview: ViewGroup): View {
        // Null when the group title is not a key in the map. Then no icon branch runs, the text is
        // set to null and a tap navigates with the string "null".
        val childData: Pillar? = childLists[parents[groupPosition]]?.get(childPosition)

        var tempConvertView = convertView

        if (tempConvertView == null) {
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            tempConvertView = inflater.inflate(R.layout.left_nav_child_items, parentview, false)
        }

        if (childData?.isAccount == true) {
            // The drawable name comes from codeName. For example, " My Wallet " becomes
            // "my_wallet", which is then looked up by name; a result of 0 means no such drawable,
            // so the down arrow is used instead.
            val assumedLocation = childData.codeName.trim().replace(" ", "_").lowercase(Locale.getDefault())
            val resDrawable = context.resources.getIdentifier(assumedLocation,"drawable",context.packageName)

            if (resDrawable == 0) {
                tempConvertView?.findViewById<AppCompatTextView>(R.id.childTitle)?.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_arrow_down, 0, 0, 0)
            } else {
                tempConvertView?.findViewById<AppCompatTextView>(R.id.childTitle)?.setCompoundDrawablesRelativeWithIntrinsicBounds(resDrawable, 0, 0, 0)
            }
        } else if (childData?.isAccount == false) {
            // Non-account rows clear their drawables, because a recycled view may still carry an
            // icon from another row.
            tempConvertView?.findViewById<AppCompatTextView>(R.id.childTitle)?.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
        }

        if (childData?.codeName == "Log Out") {
            // Each time the row is bound, a new observer is registered on the activity's
            // lifecycle, so the activity must be a LifecycleOwner. The tint follows every later
            // change of activeColor.
            Data.activeColor.observe(activity as LifecycleOwner, Observer {
                // Assumes activeColor already holds a value when the observer fires.
                KitKatSupport().handleKitkatCompDrawable(tempConvertView!!.findViewById<AppCompatTextView>(R.id.childTitle), Data.activeColor.value!!)
            })
        } else {
            KitKatSupport().handleKitkatCompDrawable(tempConvertView!!.findViewById<AppCompatTextView>(R.id.childTitle), "#666666")
        }

        tempConvertView?.findViewById<AppCompatTextView>(R.id.childTitle)?.text = childData?.codeName

        // The text view handles taps itself, since isChildSelectable returns false.
        tempConvertView?.findViewById<AppCompatTextView>(R.id.childTitle)?.setOnClickListener {
            // The branch is chosen by the shown text, not by childData.
            if (tempConvertView.findViewById<AppCompatTextView>(R.id.childTitle).text == "Log Out") {
                // Clears the stored playerId, flags a local logout, sends HomeFragment's WebView
                // to the logout path and marks the user logged out. When the WebView is null, the
                // script step is skipped.
                playerIdPreferences?.playerId = ""
                HomeFragment.isLocalLogout = true
                HomeFragment.webView?.evaluateJavascript("location.href='/Account/LogOut';", null)
                Data.isLoggedIn.value = false
                drawerLayout.closeDrawer(Gravity.START)
            } else {
                HandleActiveLinks(activity).handleNavigation(HandleActiveLinks.NavigationEvent.LEFT, childData?.url ?: null.toString())
                drawerLayout.closeDrawer(Gravity.START)
            }
        }

        return tempConvertView!!
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }
}
