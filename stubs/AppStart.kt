package stubs

import android.content.Intent
import android.os.Looper
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralnerel.hybrid.MainActivity
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.models.Pillar
import com.ralnerel.hybrid.ui.home.HomeFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start under Robolectric, its host here: `mvn -B -q test -Dtest=AppStart` starts the API
 * stand-in (port: -Dstub.port, else any free one), points the app at it with the "hybrid.api"
 * setting, launches the launcher activity as Android does, follows its intent into MainActivity and
 * prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val stub = ApiStub(port = Integer.getInteger("stub.port", 0)).start()
        System.setProperty("hybrid.api", stub.url)
        try {
            val context = RuntimeEnvironment.getApplication()
            val main = launch(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
            val top = main.findViewById<RecyclerView>(R.id.topNavigation)
            println("Top navigation: " + (0 until top.childCount).map { (top.getChildAt(it) as TextView).text })
            val drawer = main.findViewById<ExpandableListView>(R.id.leftNavItems).expandableListAdapter
            for (group in 0 until drawer.groupCount) {
                val items = (0 until drawer.getChildrenCount(group)).map { (drawer.getChild(group, it) as Pillar).codeName }
                println("Drawer ${drawer.getGroup(group)}: $items")
            }
            println("WebView: " + shadowOf(HomeFragment.webView).lastLoadedUrl)
        } finally {
            System.clearProperty("hybrid.api")
            stub.stop()
        }
    }

    companion object {
        /** Runs the activity that intent names until it starts MainActivity, then runs that. */
        fun launch(intent: Intent): MainActivity {
            val first = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
            val next = waitFor { shadowOf(first).nextStartedActivity }
            val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return main
        }

        /** Runs the main looper until value gives something, for the given seconds at most. */
        fun <T> waitFor(seconds: Int = 10, value: () -> T?): T {
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                value()?.let { return it }
                Thread.sleep(20)
            }
            throw AssertionError("timed out")
        }
    }
}
