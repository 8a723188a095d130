/*
 * Shows an animated progress bar while navigation content is fetched, then opens MainActivity.
 * onCreate checks connectivity and, if online, getContent requests the pillar list. Its callback
 * rebuilds the shared navigation collections in Data, stores a hash of the top items for the
 * widget, and calls goToMainActivity. That last step forwards a widget row's url only when the
 * launch intent carries both the widget flag and the url. With no network the request is never
 * made and the bar stays at zero.
 */
package com.ralnerel.hybrid.ui.splash

import android.animation.ValueAnimator
import android.app.ActivityOptions
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.ralnerel.hybrid.MainActivity
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.apiclasses.Content
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.NetworkTask
import com.ralnerel.hybrid.classes.Preferences
import com.ralnerel.hybrid.classes.Preferences.topNavigationHash
import com.ralnerel.hybrid.models.LayoutName
import com.ralnerel.hybrid.network.ApiRoute

class SplashActivity : AppCompatActivity() {

    private var topNavHashPreferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setSplashProgress(0, 0)

        // Holds the top-navigation hash that ListProvider compares with the live items to decide
        // whether its saved widget list can be reused.
        topNavHashPreferences = Preferences.customPreference(this, Preferences.topNavHash)

        if (NetworkTask(this).isNetworkAvailable(this)) getContent()
    }

    private fun getContent() {
        val route = ApiRoute.Content(Data.userAgentPlatform)
        setSplashProgress(0, 50)

        // A null `success` throws instead of reaching MainActivity.
        Content(this).getContent(route.baseUrl, route.headers) { success ->
            setSplashProgress(50, 75)

            // Cleared first so that a repeated fetch does not append duplicates to the lists left
            // by an earlier run.
            Data.leftNavigation.clear()
            Data.leftNavigationItems.clear()
            Data.topNavigationItems.clear()

            success.pillars.forEach { r ->
                val layout = r.layoutName ?: return@forEach
                when (layout) {
                    LayoutName.Left -> {
                        Data.leftNavigationItems.add(r)

                        // Trimmed so that padded names such as " Bets " still match.
                        when (r.codeName.trim()) {
                            "Promos", "Promotions", "Promo" -> Data.promosUrl = r.url!!
                            "My Bets", "Bets" -> Data.myBetsUrl = r.url!!
                            "Deposit", "Deposit Funds" -> Data.depositUrl = r.url!!
                            "Messages", "Inbox" -> Data.inboxUrl = r.url!!
                        }

                        // Rewritten on every Left pillar, so after the loop it holds all Left
                        // items sorted by position with account items dropped; for example,
                        // positions 3, 1, 2 become 1, 2, 3.
                        Data.leftNavigation[getString(R.string.quick_links)] = ArrayList(Data.leftNavigationItems
                            .sortedBy { o -> o.position }.filter { o -> !o.isAccount })
                    }

                    LayoutName.Top -> Data.topNavigationItems.add(r)
                }
            }

            // Written after the loop so that the hash covers the complete top list.
            topNavHashPreferences?.let { it.topNavigationHash = Data.topNavigationItems.hashCode() }

            setSplashProgress(75, 100)
            goToMainActivity()
        }
    }

    private fun goToMainActivity() {
        // Check if this Intent is coming from widget or not
        val mainIntent: Intent =
            if (intent.extras != null) {
                if (intent?.extras?.containsKey("fromWidget")!! &&
                    intent?.extras?.containsKey("url")!!
                )
                    Intent(applicationContext, MainActivity::class.java).apply {
                        putExtra("url", intent?.extras?.getString("url"))
                    }
                else
                    Intent(applicationContext, MainActivity::class.java)
            } else
                Intent(applicationContext, MainActivity::class.java)

        when {
            // Scene-transition options exist only from API 21, so older devices start MainActivity
            // without them.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                val options = ActivityOptions.makeSceneTransitionAnimation(this@SplashActivity)

                startActivity(mainIntent, options.toBundle())
            }
            else -> startActivity(mainIntent)
        }
    }

    private fun setSplashProgress(oldValue: Int, newValue: Int) {
        ValueAnimator.ofInt(oldValue, newValue).apply {
            // Scales the animator's default duration of 300 ms by twelve, which gives about 3.6 s
            // per stage.
            duration *= 12

            addUpdateListener { animation ->
                findViewById<ProgressBar>(R.id.splashProgress).progress = animation.animatedValue as Int
                findViewById<AppCompatTextView>(R.id.splashProgressText).text = "${animation.animatedValue as Int} %"
            }
        }.start()
    }

}
