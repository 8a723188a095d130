/*
 * Supplies the rows of the home-screen widget's list from the top navigation items. On
 * construction, populateListItem does one of two things. It either rebuilds the rows from
 * Data.topNavigationItems, sorted by position, and saves them as JSON, or, when the stored hash
 * matches the current items, it reads the saved JSON back. getViewAt turns each row into a
 * RemoteViews whose click extras carry the row url and the widget flag. SplashActivity checks
 * these extras before it forwards the url to MainActivity. onCreate opens the two preference
 * stores that hold the hash and the saved list.
 */
package com.ralnerel.hybrid.ui.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.Preferences
import com.ralnerel.hybrid.classes.Preferences.topNavigationHash
import com.ralnerel.hybrid.classes.Preferences.widgetItemList
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ListProvider(context: Context?, intent: Intent): RemoteViewsService.RemoteViewsFactory {

    private var context: Context? = null
    private val appWidgetId: Int
    private var widgetItemsPreferences: SharedPreferences? = null
    private var topNavHashPreferences: SharedPreferences? = null
    private var listItemList = ArrayList<ListItem>()

    init {
        this.context = context
        appWidgetId =
            intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        populateListItem()
    }

    private fun populateListItem() {
        val gson = Gson()
        val hash = topNavHashPreferences?.topNavigationHash

        // A missing hash, or one that differs from the live items, means the saved JSON cannot be
        // reused.
        if (hash == null || hash != Data.topNavigationItems.hashCode()) {
            for (r in Data.topNavigationItems.sortedBy { it.position }) {
                val listItem = ListItem()
                listItem.codeName = r.codeName
                listItem.url = r.url
                listItem.colour = r.colour

                listItemList.add(listItem)
            }

            try {
                val jsonArray = gson.toJson(listItemList)
                widgetItemsPreferences?.let { it.widgetItemList = jsonArray }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            val json = widgetItemsPreferences?.widgetItemList.toString()
            // TypeToken keeps the generic element type that erasure would otherwise hide from
            // Gson.
            val listType = (object : TypeToken<ArrayList<ListItem?>?>() {}).type
            listItemList = gson.fromJson(json, listType)
        }
    }

    override fun getCount(): Int {
        return listItemList.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getViewAt(position: Int): RemoteViews {
        val remoteView = RemoteViews(context!!.packageName,R.layout.widget_list_row)
        val listItem: ListItem = listItemList[position]
        remoteView.setTextViewText(R.id.heading, listItem.codeName)

        // setInt calls setBackgroundColor by name on the row container and passes the parsed
        // colour.
        remoteView.setInt(R.id.heading_layout, "setBackgroundColor", Color.parseColor(listItem.colour))

        // These fill-in extras merge into the list's pending-intent template, which launches
        // SplashActivity.
        val extras = Intent()
        extras.putExtra(WidgetProvider.EXTRA_LABEL, listItem.url)
        extras.putExtra(WidgetProvider.EXTRA_LABEL_WIDGET, true)

        remoteView.setOnClickFillInIntent(R.id.heading_layout, extras)

        return remoteView
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Row ids are simply positions.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun onCreate() {
        widgetItemsPreferences = Preferences.customPreference(context!!, Preferences.widgetItems)
        topNavHashPreferences = Preferences.customPreference(context!!, Preferences.topNavHash)
    }

    override fun onDataSetChanged() {

    }

    override fun onDestroy() {

    }

}
