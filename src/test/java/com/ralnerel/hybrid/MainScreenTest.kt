/*
 * Exercises the main screen after a full launch: top and bottom navigation, the drawer, the page's
 * JavaScript bridge, where links from the page go, the data-free activity, full-screen video, file
 * upload, the back key, recreation, cookies, the odds picker and the betting guide. Assertions
 * read what the web view's shadow recorded, such as the last URL, the last evaluated script and
 * reload counts. They also read the static state in Data, HomeFragment, HandleActiveLinks and
 * TopNavAdapter.
 */
package com.ralnerel.hybrid

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.ralnerel.hybrid.adapters.TopNavAdapter
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.HandleActiveLinks
import com.ralnerel.hybrid.classes.JsInterface
import com.ralnerel.hybrid.classes.Preferences
import com.ralnerel.hybrid.classes.Preferences.playerId
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.ui.interactive.InteractiveDialog
import com.ralnerel.hybrid.ui.splash.SplashActivity
import com.ralnerel.hybrid.utils.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppHarness() {

    /**
     * A getter, so each use reads the current HomeFragment.webView, which a launch or recreate can
     * replace.
     */
    private val web get() = shadowOf(HomeFragment.webView)

    /**
     * Reads the solid fill of a highlighted background: the first state's GradientDrawable for a
     * state list, or the activeItem layer for a layer list. Any other drawable gives null, which
     * fails the colour assertions.
     */
    private fun fill(background: android.graphics.drawable.Drawable): Int? = when (background) {
        is StateListDrawable -> ((background.constantState as DrawableContainer.DrawableContainerState).children[0] as GradientDrawable).color?.defaultColor
        is LayerDrawable -> (background.findDrawableByLayerId(R.id.activeItem) as GradientDrawable).color?.defaultColor
        else -> null
    }

    @Test
    fun topNavigationTapLoadsItsPageInItsColour() {
        val main = launch()
        val top = main.findViewById<RecyclerView>(R.id.topNavigation)

        // Tapping child 1 loads the live-sport page, makes its colour the active colour, selects
        // only that tab and fills the toolbar login button with that colour.
        top.getChildAt(1).performClick()
        idle()
        assertEquals(Data.baseUrl + "sport/live" + Data.query, web.lastLoadedUrl)
        assertEquals("#D32F2F", Data.activeColor.value)
        assertEquals(listOf(false, true, false, false), (0 until 4).map { top.getChildAt(it).isSelected })
        assertEquals(Color.parseColor("#D32F2F"), fill(main.findViewById<View>(R.id.toolbarLogin).background))

        // Routing the bare base URL through the page's client moves the selection back to tab 0.
        HomeFragment.webView!!.webViewClient.shouldOverrideUrlLoading(HomeFragment.webView, Data.baseUrl)
        idle()
        assertEquals(0, TopNavAdapter.oldActivePosition)
        assertTrue(top.getChildAt(0).isSelected)
    }

    @Test
    fun drawerTapLoadsItsPageHighlightsTheBottomItemAndCloses() {
        val main = launch()
        Data.isLoggedIn.value = false
        val drawerLayout = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Opened without animation before the listener is added, so the list records only what
        // happens afterwards.
        drawerLayout.openDrawer(GravityCompat.START, false)
        val drawerStates = ArrayList<Int>()
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) { drawerStates.add(newState) }
        })
        val list = main.findViewById<ExpandableListView>(R.id.leftNavItems)
        val group = list.expandableListAdapter.getGroupView(0, true, null, list) as TextView
        assertEquals("Quick Links", group.text)
        // The expanded group shows the up arrow as its end drawable.
        assertEquals(R.drawable.ic_arrow_up, shadowOf(group.compoundDrawablesRelative[2]).createdFromResId)

        // Child 1 of Quick Links is Promotions. Tapping it loads that page, marks the bottom
        // promotions item active and sets the drawer closing.
        list.expandableListAdapter.getChildView(0, 1, false, null, list).findViewById<TextView>(R.id.childTitle).performClick()
        idle()
        assertEquals(Data.baseUrl + "promotions" + Data.query, web.lastLoadedUrl)
        assertSame(main.findViewById(R.id.bottomPromos), HandleActiveLinks.bottomActive)
        // By this point the closing drawer has reported only STATE_SETTLING.
        assertEquals(listOf(DrawerLayout.STATE_SETTLING), drawerStates)
    }

    @Test
    fun bottomBarLoadsPagesAndOpensChat() {
        val main = launch()
        Data.isLoggedIn.value = true

        // While logged in, deposit loads its page directly and gets the accent fill as the active
        // bottom item.
        main.findViewById<View>(R.id.bottomDeposit).performClick()
        idle()
        assertEquals(Data.baseUrl + "account/deposit" + Data.query, web.lastLoadedUrl)
        assertEquals(main.getColor(R.color.colorAccent), fill(main.findViewById<View>(R.id.bottomDeposit).background))
        assertSame(main.findViewById(R.id.bottomDeposit), HandleActiveLinks.bottomActive)

        // The chat action puts the stored player id into the page's live-chat script and hides the
        // main progress bar.
        Preferences.customPreference(main, "playerId").playerId = "27821234567"
        HandleActiveLinks(main).handleNavigation(HandleActiveLinks.NavigationEvent.BOTTOM, id = R.id.bottomChat)
        assertEquals("javascript: _liveChat('ZA','South Africa','27821234567');", web.lastEvaluatedJavascript)
        assertEquals(View.GONE, HomeFragment.progressMain!!.visibility)
    }

    @Test
    fun pageBridgeMessagesUpdateTheApp() {
        val main = launch()
        // The bridge is the object registered on the web view under the name Data.
        val bridge = web.getJavascriptInterface("Data") as JsInterface

        // Balances show two decimals, so 12.5 gives 12.50 and 3 gives 3.00. The inbox count is
        // accepted as a string, and a Login message with login true sets isLoggedIn.
        bridge.postData("""{"message":"BetslipCount","data":{"Count":3}}""")
        bridge.postData("""{"message":"Balance","data":{"cashBalance":12.5,"freeBetBalance":3}}""")
        bridge.postData("""{"message":"InboxCount","data":{"inboxCount":"4"}}""")
        bridge.postData("""{"message":"Login","data":{"login":true}}""")
        idle()
        assertEquals(listOf("3", "12.50", "3.00", "4"),
            listOf(R.id.betslipCounter, R.id.toolbarCash, R.id.toolbarFree, R.id.bottomInboxCount).map { main.findViewById<TextView>(it).text.toString() })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.bottomInboxCount).visibility)
        assertEquals(true, Data.isLoggedIn.value)

        // An inbox count of 0 hides the badge, and a Register message with Success false sets
        // isLoggedIn to false.
        bridge.postData("""{"message":"InboxCount","data":{"inboxCount":0}}""")
        bridge.postData("""{"message":"Register","data":{"Success":false}}""")
        idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.bottomInboxCount).visibility)
        assertEquals(false, Data.isLoggedIn.value)
    }

    @Test
    fun linksFromThePageGoWhereTheyBelong() {
        val main = launch()
        val view = HomeFragment.webView!!
        val client = web.webViewClient
        // A true result means the app handled the URL itself instead of the web view loading it.
        fun open(url: String) = client.shouldOverrideUrlLoading(view, url)
        fun started() = shadowOf(main).nextStartedActivity

        // A social-page link and a tel: link each open outside the app as ACTION_VIEW on the same
        // URI.
        for (url in listOf("https://www.facebook.com/ralnerel", "tel:0800123456")) {
            assertTrue(open(url))
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), started().let { it.action to it.data })
        }

        // The share link becomes an ACTION_SEND text intent for that app's package, with the
        // URL-decoded text parameter as EXTRA_TEXT.
        assertTrue(open("https://api.whatsapp.com/send?text=Hello%20there"))
        val whatsApp = started()
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp", "Hello there"), listOf(whatsApp.action, whatsApp.`package`, whatsApp.getStringExtra(Intent.EXTRA_TEXT)))

        // The data-free site is not overridden but starts DataFreeActivity the first time; the
        // same link a second time starts nothing.
        assertFalse(open("https://ralnerel.datafree.co/"))
        assertEquals(DataFreeActivity::class.java.name, started().component!!.className)
        assertFalse(open("https://ralnerel.datafree.co/"))
        assertNull(started())

        // A rugby page stays in the web view and selects top tab 2.
        assertFalse(open(Data.baseUrl + "sport/rugby"))
        assertEquals(2, TopNavAdapter.oldActivePosition)
    }

    @Test
    fun dataFreePageShowsItsProgressAndHandsBackToSplash() {
        val free = Robolectric.buildActivity(DataFreeActivity::class.java).setup().get()
        val view = free.findViewById<WebView>(R.id.dataFreeView)
        // DataFreeActivity loads its own fixed URL rather than the base URL.
        assertEquals("https://zero-rated.example", shadowOf(view).lastLoadedUrl)

        // Progress of 40 shows as "40 %".
        shadowOf(view).webChromeClient.onProgressChanged(view, 40)
        assertEquals("40 %", free.findViewById<TextView>(R.id.dataFreeLoaderText).text)

        // With dataFreeLoaded set, a main-frame request back to the site hands control to
        // SplashActivity and clears the flag.
        HomeFragment.dataFreeLoaded = true
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(Data.baseUrl + "sport/soccer")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertFalse(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request))
        assertEquals(SplashActivity::class.java.name, shadowOf(free).nextStartedActivity.component!!.className)
        assertFalse(HomeFragment.dataFreeLoaded)
    }

    @Test
    fun fullScreenVideoOpensAndClosesVideoView() {
        val main = launch()
        val video = View(main)

        // The custom view travels to a new VideoView activity, built here from the started intent,
        // which holds the same view instance.
        web.webChromeClient.onShowCustomView(video, null)
        val player = Robolectric.buildActivity(VideoView::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertSame(video, player.findViewById<FrameLayout>(R.id.mainVideoView).getChildAt(0))

        // Hiding the custom view finishes that player.
        web.webChromeClient.onHideCustomView()
        assertTrue(player.isFinishing)
    }

    @Test
    fun fileChooserAsksForPermissionsThenHandsThePickedFileToThePage() {
        val main = launch()
        val received = ArrayList<Array<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received.add(it) }
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)

        // Without the storage and camera permissions the chooser is declined with false and all
        // three permissions are requested.
        assertFalse(web.webChromeClient.onShowFileChooser(HomeFragment.webView!!, callback, params))
        assertEquals(permissions.toList(), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(context).grantPermissions(*permissions)
        // Once the permissions are granted, a chooser starts for a result, with content picking as
        // the main intent and camera capture and pick as extra choices.
        assertTrue(web.webChromeClient.onShowFileChooser(HomeFragment.webView!!, callback, params))
        val chooser = shadowOf(main).nextStartedActivityForResult
        val offered = listOf(chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action) +
            chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { (it as Intent).action }
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "android.media.action.IMAGE_CAPTURE", Intent.ACTION_PICK), offered)

        val picked = Uri.parse("content://media/external/images/1")
        // Three rounds follow: a picked Uri, a cancel, and an OK with no data. The callback
        // receives the Uri and then null twice.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        web.webChromeClient.onShowFileChooser(HomeFragment.webView!!, callback, params)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        web.webChromeClient.onShowFileChooser(HomeFragment.webView!!, callback, params)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(picked), null, null), received.map { it?.toList() })
    }

    @Test
    fun backKeyGoesBackInHistoryOrAsksToExit() {
        val main = launch()
        HomeFragment.webView!!.loadUrl(Data.baseUrl + "sport/live" + Data.query)
        // With history, the back key calls goBack once; without history it opens an exit
        // confirmation in the error dialog.
        web.setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        web.setCanGoBack(false)
        main.onBackPressed()
        idle()
        var exit = dialog(main, "error_dialog")!!
        assertEquals("Exit Ralnerel", exit.view<TextView>(R.id.errorTitle).text)
        assertEquals("Yes", exit.view<Button>(R.id.errorClose).text)
        // No dismisses the confirmation and leaves the activity running; a second back press
        // followed by Yes finishes it.
        exit.view<Button>(R.id.errorNo).performClick()
        idle()
        assertFalse(exit.isAdded)
        assertFalse(main.isFinishing)

        main.onBackPressed()
        idle()
        exit = dialog(main, "error_dialog")!!
        exit.view<Button>(R.id.errorClose).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun recreatedMainScreenKeepsItsDialogAndFollowsLoginWithTheNewPageOnly() {
        launch()
        Data.isLoggedIn.value = false
        // A second MainActivity is built on top. A bottom tap and a back press leave its
        // promotions item active and an exit dialog open.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        controller.get().findViewById<View>(R.id.bottomPromos).performClick()
        controller.get().onBackPressed()
        idle()
        assertSame(controller.get().findViewById(R.id.bottomPromos), HandleActiveLinks.bottomActive)

        // After recreate the active bottom item is cleared but the exit dialog is restored. A
        // login change then reloads only the recreated activity's web view, exactly once.
        controller.recreate()
        idle()
        assertNull(HandleActiveLinks.bottomActive)
        assertTrue(dialog(controller.get(), "error_dialog")!!.isAdded)
        HomeFragment.loggedIn.value = true
        idle()
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun cookieIsReadByItsExactName() {
        // Cookies whose names contain or extend Lemony must not match, the value may itself hold =
        // signs, and an empty value reads as an empty string.
        CookieManager.getInstance().setCookie(Data.baseUrl, "OldLemony=old")
        CookieManager.getInstance().setCookie(Data.baseUrl, "Lemony=a1b2==")
        CookieManager.getInstance().setCookie(Data.baseUrl, "LemonyTheme=dark")
        CookieManager.getInstance().setCookie(Data.baseUrl, "Empty=")
        assertEquals("", Utils.getCookie(Data.baseUrl, "Empty"))
        assertEquals("a1b2==", Utils.getCookie(Data.baseUrl, "Lemony"))
    }

    @Test
    fun oddsPickerAndToolbarActions() {
        val main = launch()
        val picker = main.findViewById<NumberPicker>(R.id.oddsSelectorType)
        // The selector shows the picker, and picking index 2 shows Decimal and hides the picker
        // again.
        main.findViewById<TextView>(R.id.oddsSelector).performClick()
        assertEquals(View.VISIBLE, picker.visibility)
        picker.value = 2
        picker.performClick()
        assertEquals("Decimal", main.findViewById<TextView>(R.id.oddsSelector).text)
        assertEquals(View.GONE, picker.visibility)

        // Each toolbar action evaluates one fixed script in the page.
        val calls = mapOf(
            R.id.toolbarCashTitle to "homePage.RefreshCashBalance()",
            R.id.toolbarSearch to "widgetContainer.toggleMobileModal('6/22/2020 11:35:46 AM')",
            R.id.toolbarRegister to "homePage.toggleLoginSignup('login');",
            R.id.toolbarBetslip to "homePage.mobileBetSlipButtonClick();")
        for ((id, script) in calls) {
            main.findViewById<View>(id).performClick()
            assertEquals(script, web.lastEvaluatedJavascript)
        }
    }

    @Test
    fun bettingGuideRunsFromTheFirstOpenToItsLastStep() {
        // With stepCount at 0 the launch opens the guide dialog.
        InteractiveDialog.stepCount = 0
        val main = launch()
        var guide = dialog(main, "interactive_dialog")!!
        // The first Start tap only changes the dialog's texts. The second closes the dialog,
        // starts the guide and shows the betslip hint.
        guide.view<Button>(R.id.interactiveStart).performClick()
        assertEquals("Ralnerel Guide", guide.view<TextView>(R.id.interactiveTitle).text)
        assertEquals("Betting Guide", guide.view<Button>(R.id.interactiveStart).text)

        guide.view<Button>(R.id.interactiveStart).performClick()
        idle()
        assertFalse(guide.isAdded)
        assertTrue(MainActivity.isGuide)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.interactiveBetslip).visibility)

        // Tapping the betslip hides the hint and reopens the dialog at its last step, whose button
        // ends the guide.
        main.findViewById<View>(R.id.toolbarBetslip).performClick()
        idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.interactiveBetslip).visibility)
        guide = dialog(main, "interactive_dialog")!!
        assertEquals("Complete Guide", guide.view<Button>(R.id.interactiveStart).text)
        guide.view<Button>(R.id.interactiveStart).performClick()
        idle()
        assertFalse(guide.isAdded)
        assertFalse(MainActivity.isGuide)

        // On a fresh launch, Explore closes the dialog without starting the guide.
        InteractiveDialog.stepCount = 0
        val next = launch()
        guide = dialog(next, "interactive_dialog")!!
        guide.view<Button>(R.id.interactiveExplore).performClick()
        idle()
        assertFalse(guide.isAdded)
        assertFalse(MainActivity.isGuide)
        assertEquals(View.GONE, next.findViewById<View>(R.id.interactiveBetslip).visibility)
    }
}
