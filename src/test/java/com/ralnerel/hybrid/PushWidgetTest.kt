/*
 * Drives the app's push, intent and widget paths under Robolectric on top of AppHarness. Push
 * messages are built as bundles and handed straight to a new MyFirebaseMessagingService. Results
 * are read from the latest AlertDialog, shared preferences, local broadcasts and the URL last
 * loaded by the static HomeFragment.webView, and each check reads them right after the step it
 * verifies.
 */
package com.ralnerel.hybrid

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.RemoteViews
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.pushService.MyFirebaseMessagingService
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.ui.splash.SplashActivity
import com.ralnerel.hybrid.ui.widget.WidgetProvider
import com.ralnerel.hybrid.ui.widget.WidgetService
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.AppStart

@RunWith(RobolectricTestRunner::class)
class PushWidgetTest : AppHarness() {

    /**
     * Each call sets up a new service and sends the pairs as one message's string values. It then
     * runs idle(), so whatever the service posts has happened before the caller asserts.
     */
    private fun push(vararg entries: Pair<String, String>) {
        val bundle = Bundle()
        entries.forEach { (key, value) -> bundle.putString(key, value) }
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
        idle()
    }

    @Test
    fun pushMessageShowsTheDialogAndOpenLinkLoadsThePage() {
        // PicassoProvider's onCreate gives Picasso its context; it is set up ahead of the push
        // that carries an image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // A "gcm.n.e" of "1" makes RemoteMessage treat the bundle as a notification. This one
        // arrives before launch() and must show no dialog.
        push("gcm.n.e" to "1", "gcm.n.title" to "Before the main screen", "gcm.n.body" to "Sent during the splash")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        launch()

        push("gcm.n.e" to "1", "gcm.n.title" to "Big match", "gcm.n.body" to "Kick-off at eight", "gcm.n.image" to "${stub.url}/banner.png", "url" to "sport/live")
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Big match", dialog.findViewById<TextView>(R.id.notification_title).text)
        assertEquals("Kick-off at eight", dialog.findViewById<TextView>(R.id.notification_body).text)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.notification_image).visibility)
        dialog.findViewById<Button>(R.id.notification_open_link).performClick()
        assertFalse(dialog.isShowing)
        // The expected address joins the site root and the "url" value with a second slash, then
        // appends Data.query; the test pins that exact form.
        assertEquals("https://www.sportsapp.example//sport/live" + Data.query, shadowOf(HomeFragment.webView).lastLoadedUrl)

        push("gcm.n.e" to "1", "gcm.n.body" to "No title")
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        // With no title the dialog falls back to a fixed title. With no image or url, both the
        // image and the open-link button are gone.
        assertEquals("Ralnerel", dialog.findViewById<TextView>(R.id.notification_title).text)
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.notification_image, R.id.notification_open_link).map { dialog.findViewById<View>(it).visibility })
        dialog.findViewById<Button>(R.id.notification_close).performClick()
        assertFalse(dialog.isShowing)

        // Clearing the recorded dialog means the null below proves that this data-only message,
        // without gcm.n.e, showed nothing new.
        ShadowAlertDialog.reset()
        push("url" to "sport/live")
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun newTokenIsStoredAndBroadcastWithNoActivityRunning() {
        // There is no launch() here, so no activity runs. The receiver is in place before
        // onNewToken so it catches the broadcast.
        val tokens = ArrayList<String?>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { tokens.add(intent.getStringExtra("token")) }
        }, IntentFilter("registrationComplete"))

        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-1")
        // LocalBroadcastManager delivers through a main-thread handler, so the list stays empty
        // until the looper runs.
        idle()
        assertEquals("token-1", context.getSharedPreferences("ah_firebase", 0).getString("regId", null))
        assertEquals(listOf("token-1"), tokens)
    }

    @Test
    fun intentsIntoTheRunningMainActivity() {
        launch()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val web = shadowOf(HomeFragment.webView)
        fun send(vararg extras: Pair<String, Any>) {
            val intent = Intent(context, MainActivity::class.java)
            // Booleans go in as boolean extras and every other value as its string.
            extras.forEach { (key, value) -> if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
            main.newIntent(intent)
        }

        send("fromPushNotification" to true, "pushUrl" to "https://www.sportsapp.example/promotions")
        assertEquals("https://www.sportsapp.example/promotions" + Data.query, web.lastLoadedUrl)
        send("url" to "sport/cricket")
        assertEquals("https://www.sportsapp.example//sport/cricket" + Data.query, web.lastLoadedUrl)
        send("fromPushNotification" to true, "pushUrl" to "intent://www.sportsapp.example/#Intent;end")
        assertEquals("https://www.sportsapp.example//sport/cricket" + Data.query, web.lastLoadedUrl)
    }

    @Test
    fun widgetListsTheTopNavigationAndARowTapOpensItsPage() {
        launch()
        val manager = AppWidgetManager.getInstance(context)
        // createWidget binds a widget of this provider and layout; getViewFor gives the views
        // built from what the provider set on it.
        val widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WidgetProvider::class.java, R.layout.widget_layout))
        assertEquals("Ralnerel", widget.findViewById<TextView>(R.id.widgetTitleLabel).text)
        val list = widget.findViewById<ListView>(R.id.listViewWidget)
        assertEquals(widget.findViewById<View>(R.id.empty_view), list.emptyView)
        // The list's PendingIntent template, held in its tag, targets SplashActivity, so a row tap
        // starts at the splash screen.
        val template = shadowOf(list.tag as PendingIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, template.component!!.className)

        // The factory is driven by hand: onCreate comes before count, and each row's RemoteViews
        // is applied with no parent to get views to read.
        val rows = Robolectric.setupService(WidgetService::class.java).onGetViewFactory(Intent())
        rows.onCreate()
        val views = (0 until rows.count).map { rows.getViewAt(it).apply(context, null) }
        assertEquals(listOf("Soccer", "Live", "Rugby", "Cricket"), views.map { it.findViewById<TextView>(R.id.heading).text.toString() })
        assertEquals(android.graphics.Color.parseColor("#D32F2F"), (views[1].findViewById<View>(R.id.heading_layout).background as ColorDrawable).color)

        // The launcher's part of a row tap: it marks the row as a collection child, and merges the
        // row's fill-in intent into the list's template.
        val row = rows.getViewAt(3).apply { addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD) }.apply(context, list)
        // fillIn with flags 0 copies only the fields the template leaves empty, giving the intent
        // that a tap on row 3, Cricket, would send.
        val response = row.getTag(com.android.internal.R.id.fillInIntent) as RemoteViews.RemoteResponse
        val tap = Intent(template).apply { fillIn(response.getLaunchOptions(row).first, 0) }
        AppStart.launch(tap)
        assertEquals("https://www.sportsapp.example//sport/cricket" + Data.query, shadowOf(HomeFragment.webView).lastLoadedUrl)
    }
}
