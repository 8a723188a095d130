/*
 * Hosts the app's main screen, where a WebView page sits inside a native toolbar, drawer, top and
 * bottom navigation whose taps are mostly passed to the page as JavaScript calls. The views and
 * flags other classes need are published in the companion object during onCreate, so they stay
 * null until it has run. URLs from the launch intent or a new intent go through webUrlOrNull, so
 * only http or https addresses are kept or loaded. Data.isLoggedIn drives the toolbar buttons and
 * drawer groups, and the betting guide moves between InteractiveDialog, the betslip overlay and
 * HomeFragment.startedBettingGuide.
 */
package com.ralnerel.hybrid

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralnerel.hybrid.adapters.LeftNavAdapter
import com.ralnerel.hybrid.adapters.TopNavAdapter
import com.ralnerel.hybrid.classes.ChangeColour
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.FragmentInstance
import com.ralnerel.hybrid.classes.HandleActiveLinks
import com.ralnerel.hybrid.classes.KitKatSupport
import com.ralnerel.hybrid.classes.Popups
import com.ralnerel.hybrid.models.Pillar
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.ui.home.HomeFragment.Companion.webView
import com.ralnerel.hybrid.ui.interactive.InteractiveDialog
import com.ralnerel.hybrid.utils.NotificationUtils
import com.ralnerel.hybrid.utils.Utils
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(), NotificationUtils.OnButtonClickListenerInterface {
    // Replaced, not updated, each time the login state changes; see handleLeftNavState.
    private var leftNavAdapter: LeftNavAdapter? = null
    // Group titles for the expandable drawer list; only the quick links group until a login adds
    // the account group.
    private var leftNavigationParentItems: Array<String> = arrayOf("Quick Links")

    // Handles intents delivered to the running activity, where the page is already loaded and can
    // navigate at once.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent) // must store the new intent, otherwise getIntent() will return the old one
        setIntent(intent)
        val extras = intent.extras
        // A push notification URL is loaded with the progress indicator shown. A URL that is not
        // http or https leaves pushUrl null, so nothing loads.
        if (intent.getBooleanExtra("fromPushNotification", false)) {
            pushUrl = webUrlOrNull(intent.getStringExtra("pushUrl"))
            if (pushUrl != null) {
                HomeFragment.progressMain?.visibility = View.VISIBLE
                // Data.query is appended as a suffix to every URL this activity loads.
                webView?.loadUrl("$pushUrl${Data.query}")
            }
        }
        // A plain "url" extra is first expanded by Utils.getFullUrl, then filtered. If both extras
        // are present, this second branch runs after the first and replaces pushUrl.
        if (extras != null && extras.containsKey("url")) {
            pushUrl = extras.getString("url","")
            pushUrl = webUrlOrNull(Utils.getFullUrl(applicationContext, pushUrl!!))
            if (pushUrl != null) {
                webView?.loadUrl("$pushUrl${Data.query}")
            }
        }
    }

    private fun webUrlOrNull(url: String?): String? {
        val scheme = url?.let { Uri.parse(it).scheme } ?: return null
        return if (scheme.equals("http", ignoreCase = true) || scheme.equals("https", ignoreCase = true)) url else null
    }

    // Called from NotificationUtils. Unlike onNewIntent, the URL is not passed through
    // webUrlOrNull.
    override fun onButtonClick(url: String) {
        pushUrl = url
        HomeFragment.progressMain?.visibility = View.VISIBLE
        webView?.loadUrl("$url${Data.query}")
    }

    @SuppressLint("ClickableViewAccessibility", "DefaultLocale", "WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)
        activity = this

        topNav = findViewById(R.id.topNavigation)
        betslipCount = findViewById(R.id.betslipCounter)
        cashBalance = findViewById(R.id.toolbarCash)
        toolbarCashTitle.setOnClickListener {
            webView?.evaluateJavascript("homePage.RefreshCashBalance()", null)
        }
        val toolbarSearch = findViewById<AppCompatImageView>(R.id.toolbarSearch)
        toolbarSearch.setOnClickListener {
            webView?.evaluateJavascript("widgetContainer.toggleMobileModal('6/22/2020 11:35:46 AM')", null)
        }

        // On first launch the URL is only stored in pushUrl, not loaded, because the page is not
        // created yet.
        if(intent.getBooleanExtra("fromPushNotification", false)) {
            pushUrl = webUrlOrNull(intent.getStringExtra("pushUrl"))
        }

        val extras = intent.extras
        if (extras != null && extras.containsKey("url")) {
            pushUrl = extras.getString("url","")
            pushUrl = webUrlOrNull(Utils.getFullUrl(applicationContext, pushUrl!!))
        }

        freeBetBalance = findViewById(R.id.toolbarFree)
        inboxCount = findViewById(R.id.bottomInboxCount)

        // Sets minimum value for the picker.
        findViewById<NumberPicker>(R.id.oddsSelectorType).minValue = 1

        // Sets maximum value for the picker.
        findViewById<NumberPicker>(R.id.oddsSelectorType).maxValue = 2

        // Sets the labels displayed in the picker.
        findViewById<NumberPicker>(R.id.oddsSelectorType).displayedValues = arrayOf("Fractional","Decimal")
        // The picker's value runs from 1 to 2 and is used as a one-based index. For example, value
        // 2 selects displayedValues[1], "Decimal", which becomes the selector's label before the
        // picker hides.
        findViewById<NumberPicker>(R.id.oddsSelectorType).setOnClickListener {
            findViewById<AppCompatTextView>(R.id.oddsSelector).text = findViewById<NumberPicker>(R.id.oddsSelectorType).displayedValues[findViewById<NumberPicker>(R.id.oddsSelectorType).value - 1]
            findViewById<NumberPicker>(R.id.oddsSelectorType).visibility = View.GONE
        }
        findViewById<AppCompatTextView>(R.id.oddsSelector).setOnClickListener {
            findViewById<NumberPicker>(R.id.oddsSelectorType).visibility = View.VISIBLE
        }

        /* This creates the drawer on the left */

        val drawer = drawer_layout
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        val toggle = ActionBarDrawerToggle(this, drawer,toolbar,R.string.app_name, R.string.app_name)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        /* This creates the top navigation items and how they are displayed */
        topNavigation.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The top navigation scrolls horizontally, with items from Data.topNavigationItems.
        topNavigation.adapter = TopNavAdapter(this, this, Data.topNavigationItems, topNavigation)

        toolbarRegister.setOnClickListener { webView?.evaluateJavascript("homePage.toggleLoginSignup('login');", null)}

        leftNavAdapter = LeftNavAdapter(this, drawer, this, Data.leftNavigation, leftNavigationParentItems)

        leftNavItems.setAdapter(leftNavAdapter)
        // Opens the first group, which is quick links when logged out and the account group when
        // logged in.
        leftNavItems?.expandGroup(0)

        betSlipGuide = interactiveBetslip
        // Same steps as BetSlipClickListener. isGuide is true only after the guide's overlay has
        // been shown, so an ordinary betslip tap does not fire the guide.
        toolbarBetslip.setOnClickListener {
            webView?.evaluateJavascript("homePage.mobileBetSlipButtonClick();", null)
            betSlipGuide?.visibility = View.GONE
            if (isGuide) {
                HomeFragment.startedBettingGuide.value = true
            }
        }

        // A null value matches neither branch and changes nothing. The arguments are visibilities:
        // logged in hides login and register and shows the balances.
        Data.isLoggedIn.observe(this, Observer {res ->
            if (res == true) {
                handleState(true, View.GONE, View.VISIBLE)
            }
            else if (res==false) {
                handleState(false, View.VISIBLE, View.GONE)
            }
        })

        // Assumes both toolbar button backgrounds are StateListDrawable; any other drawable makes
        // the cast throw.
        Data.activeColor.observe(this, Observer {
            ChangeColour().changeSolidOrStroke(toolbarLogin.background as StateListDrawable, it, false)
            ChangeColour().changeSolidOrStroke(toolbarRegister.background as StateListDrawable, it, false)
            KitKatSupport().handleBackgroundTint(betslipCounter)
        })

        // Every direct child of bottomNavContainer becomes a navigation button, identified by its
        // view id.
        for (i in 0 until bottomNavContainer.childCount) {
            val child = bottomNavContainer.getChildAt(i)
            child.setOnClickListener {
                HandleActiveLinks(this).handleNavigation(HandleActiveLinks.NavigationEvent.BOTTOM, id = child.id)
                // Setting activeColor also runs the observer above, which recolours the toolbar
                // buttons.
                Data.activeColor.value = "#439539"
                if (child.id == R.id.bottomChat) {
                    webView?.evaluateJavascript("javascript: _liveChat('ZA','South Africa','27000000000');", null)
                }
            }
        }

        // A new HomeFragment is passed on every onCreate, including recreation.
        FragmentInstance().loadFragment("home", HomeFragment(), this)

        // The betting guide: InteractiveDialog opens once, its "Betting Guide" shows the betslip
        // overlay, and the betslip tap brings the dialog back for its last step.
        if (savedInstanceState == null && InteractiveDialog.stepCount == 0) {
            // savedInstanceState is null only on a fresh start, and stepCount 0 means the guide
            // has not been stepped through yet.
            InteractiveDialog().show(supportFragmentManager, "interactive_dialog")
        }
        HomeFragment.startedBettingGuide.observe(this, Observer { started ->
            if (started != true) return@Observer
            // Taken once, so that a later MainActivity does not start the guide again.
            HomeFragment.startedBettingGuide.value = false
            // The first signal shows the betslip overlay. Any later signal, sent by a betslip tap
            // while isGuide is set, reopens the dialog for its final step.
            if (!isGuide) {
                isGuide = true
                betSlipGuide?.visibility = View.VISIBLE
            } else {
                InteractiveDialog().show(supportFragmentManager, "interactive_dialog")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The highlighted bottom item is a view of this activity, so it goes with it.
        HandleActiveLinks.bottomActive = null
    }

    override fun onBackPressed() {
        // Nothing happens when webView is null. Otherwise the page's own history is used first,
        // and only an empty history asks whether to leave the app.
        webView?.let {
            if (it.canGoBack()) {
                it.goBack()
                // webView is read again after goBack; originalUrl may still show the page before
                // navigation, since goBack is asynchronous.
                HandleActiveLinks(this).handleNavigation(HandleActiveLinks.NavigationEvent.TOP, url = webView?.originalUrl.toString())
            }
            else {
                val popups = Popups(this)
                popups.displayError(getString(R.string.exit_ralnerel), getString(R.string.exit_ralnerel_message), true)
            }
        }
    }

    // The second and third arguments are View visibility constants, applied to the login group and
    // the balance group.
    fun handleState(handleLeftState: Boolean, loggedIn: Int, loggedOut: Int){
        handleLeftNavState(handleLeftState)
        toolbarLogin.visibility = loggedIn
        toolbarRegister.visibility = loggedIn
        toolbarFreeContainer.visibility = loggedOut
        toolbarCashContainer.visibility = loggedOut
    }

    private fun handleLeftNavState(loggedIn: Boolean){

        if(loggedIn){
            leftNavigationParentItems = arrayOf(getString(R.string.my_account), getString(R.string.quick_links))
            // Checks by codeName so that repeated logins add only one "Log Out" entry, while
            // logging out leaves it in the list.
            val logOut = Data.leftNavigationItems.filter { it.codeName == "Log Out" }
            if(!logOut.any()){
                Data.leftNavigationItems.add(Pillar(null, null, "20", "Log Out", null, null, true, null, null, null))
            }

            // The account group is rebuilt on each login from every item flagged isAccount,
            // including the added "Log Out" entry.
            Data.leftNavigation[getString(R.string.my_account)] = Data.leftNavigationItems.filter { it.isAccount } as ArrayList<Pillar>
        }
        else{
            leftNavigationParentItems = arrayOf(getString(R.string.quick_links))
            // Removing the group from the map and the titles keeps the two in step for the new
            // adapter.
            Data.leftNavigation.remove(getString(R.string.my_account))
        }

        // A fresh adapter is built because the group title array itself changed.
        leftNavAdapter = LeftNavAdapter(this, drawer_layout,this, Data.leftNavigation, leftNavigationParentItems)

        leftNavItems.setAdapter(leftNavAdapter)
        leftNavItems?.expandGroup(0)

        leftNavAdapter?.notifyDataSetChanged()
    }

    // Static and shared with other classes. The view fields keep pointing at the views of the last
    // MainActivity created.
    companion object {
        var activity: Activity? = null
        var betslipCount: AppCompatTextView? = null
        var cashBalance: AppCompatTextView? =  null
        var freeBetBalance: AppCompatTextView? =  null
        var inboxCount: AppCompatTextView? = null
        var topNav: RecyclerView? = null
        var betSlipGuide: ConstraintLayout? = null
        /**
         * Last URL requested by a notification or launch intent; null when none is set or the
         * scheme was rejected.
         */
        var pushUrl: String? = null
        /**
         * Set once the guide's overlay has been shown, and never cleared in this class.
         */
        var isGuide: Boolean = false
    }
}
