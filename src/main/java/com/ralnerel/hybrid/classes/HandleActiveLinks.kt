/*
 * Routes taps from the left, top and bottom menus to the shared web view, and keeps one bottom-bar
 * item highlighted. handleNavigation shows the progress indicator, then either runs the chat
 * script or passes a URL to handleBottomNavClick. handleBottomNavClick maps the URL or id to a
 * bottom-bar view, lets logged-out users open only Promos, and loads relative URLs. Highlighting
 * recolours the activeItem stroke layer, and the companion bottomActive holds the highlighted view
 * across all instances.
 */
package com.ralnerel.hybrid.classes

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.drawable.LayerDrawable
import android.view.View
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.classes.Preferences.playerId
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HandleActiveLinks(var activity: Activity) {

    private var playerIdPreferences: SharedPreferences? = null
    private var playerIdForChat: String = ""

    companion object {
        var bottomActive: View? = null
    }

    fun handleNavigation(clickedEvent: NavigationEvent, url: String? = null, @IdRes id: Int? = null) {
        HomeFragment.progressMain?.visibility = View.VISIBLE
        playerIdPreferences = Preferences.customPreference(activity, "playerId")
        when (clickedEvent) {
            // LEFT and TOP need a non-null url, because the !! throws otherwise.
            NavigationEvent.LEFT -> handleBottomNavClick(url!!)
            NavigationEvent.TOP -> handleBottomNavClick(url!!)
            NavigationEvent.BOTTOM -> {
                when(id){
                    R.id.bottomPromos -> handleBottomNavClick(Data.promosUrl, R.id.bottomPromos)
                    R.id.bottomDeposit -> handleBottomNavClick(Data.depositUrl, R.id.bottomDeposit)
                    R.id.bottomMyBets -> handleBottomNavClick(Data.myBetsUrl, R.id.bottomMyBets)
                    R.id.bottomInbox -> handleBottomNavClick(Data.inboxUrl, R.id.bottomInbox)
                    R.id.bottomChat -> {
                        // A null or empty stored player id becomes an empty string, so the script
                        // still gets its third argument.
                        playerIdForChat = playerIdPreferences?.playerId.let {
                            if(it.isNullOrEmpty()) ""
                            else it
                        }
                        HomeFragment.webView?.evaluateJavascript("javascript: _liveChat" +
                                "('ZA'," +
                                "'South Africa'," +
                                "'${playerIdForChat}');", null)
                        // Chat loads no URL, so the indicator is hidden right away.
                        HomeFragment.progressMain?.visibility = View.GONE
                    }
                }
            }
        }
    }

    private fun handleBottomNavClick(url: String, @IdRes id: Int? = null) {
        var view: View? = null

        // An explicit id wins; without one, the first bottom URL found inside url picks the item,
        // e.g. a link containing Data.depositUrl selects bottomDeposit.
        if(id != null)
            view = activity.findViewById<View>(id) as View
        else
            when {
                url.contains(Data.promosUrl) -> view = activity.findViewById<View>(R.id.bottomPromos) as View
                url.contains(Data.depositUrl) -> view = activity.findViewById<View>(R.id.bottomDeposit) as View
                url.contains(Data.myBetsUrl) -> view = activity.findViewById<View>(R.id.bottomMyBets) as View
                url.contains(Data.inboxUrl) -> view = activity.findViewById<View>(R.id.bottomInbox) as View
            }

        if(view != null) {
            when (Data.isLoggedIn.value) {
                true -> handleIdClicked(view, url)
                // Logged out, only Promos proceeds; any other item opens the login popup with the
                // target url and returns before any page load.
                false -> {
                    when (view.id) {
                        R.id.bottomPromos -> handleIdClicked(view, url)
                        else -> {
                            Popups(activity as FragmentActivity).displayLogin(true, url)
                            HomeFragment.progressMain?.visibility = View.GONE
                            return
                        }
                    }
                }
            }
        }
        else {
            // No bottom item matched, so the previous highlight is reset, although bottomActive
            // still refers to that view.
            if (bottomActive != null) {
                GlobalScope.launch(Dispatchers.Main) {
                    ChangeColour().changeLayerStroke(bottomActive?.background as LayerDrawable, R.id.activeItem, ContextCompat.getColor(activity, R.color.bottomNavUnselected))
                }
            }
            Utils.handleTopNavClick(url)
        }

        // Absolute https URLs are not loaded here; a relative "/promos" loads as baseUrl +
        // "/promos" + query.
        if(url.contains("https")) return
        HomeFragment.webView?.loadUrl(Data.baseUrl + url + Data.query)
    }

    private fun handleIdClicked(view: View, url: String){
        Data.activeColor.value = "#439539"
        if (bottomActive != null) {
            // The old item is reset before bottomActive is overwritten, otherwise two items would
            // stay highlighted.
            ChangeColour().changeLayerStroke(bottomActive?.background as LayerDrawable, R.id.activeItem, ContextCompat.getColor(activity, R.color.bottomNavUnselected))
        }
        bottomActive = view
        Utils.handleTopNavClick(url)
        GlobalScope.launch(Dispatchers.Main) {
            ChangeColour().changeLayerStroke(view.background as LayerDrawable, R.id.activeItem, ContextCompat.getColor(activity, R.color.colorAccent))
        }
    }

    enum class NavigationEvent {
        LEFT, TOP, BOTTOM
    }
}
