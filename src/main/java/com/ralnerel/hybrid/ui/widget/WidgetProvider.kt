package com.ralnerel.hybrid.ui.widget

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.ui.splash.SplashActivity

/**
 * Home-screen widget showing the navigation list; any tap opens SplashActivity.
 */
class WidgetProvider: AppWidgetProvider() {

    companion object {
        /**
         * Intent extra keys read back by SplashActivity.
         */
        val EXTRA_LABEL = "url"
        val EXTRA_LABEL_WIDGET = "fromWidget"
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        for (appWidgetId in appWidgetIds) {
            val remoteViews = updateWidgetListView(context, appWidgetId)

            // update each of the widgets with the remote adapter
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    private fun updateWidgetListView(context: Context, appWidgetId: Int): RemoteViews? {
        val remoteViews = RemoteViews(context.packageName, R.layout.widget_layout)

        // Set up the intent that starts the WidgetService, which will
        // provide the views for this collection
        val svcIntent = Intent(context, WidgetService::class.java)

        // Add the app widget id to the intent extras
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        // Putting the extras into the data URI makes each widget's intent distinct; otherwise
        // intents differing only in extras are treated as equal and the factory is shared.
        svcIntent.data = Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME))

        // Set up the RemoteViews object to use a RemoteViews adapter.
        // This adapter connects to a RemoteViewsService  through the
        // specified intent.
        // This is how you populate the data.
        remoteViews.setRemoteAdapter(appWidgetId, R.id.listViewWidget, svcIntent)

        // The PendingIntent to launch our activity if the title or the empty view is clicked
        val intent = Intent(context, SplashActivity::class.java)
        // Title and empty view open the splash screen without a URL.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
        remoteViews.setOnClickPendingIntent(R.id.widgetTitleLabel, pendingIntent)
        remoteViews.setOnClickPendingIntent(R.id.empty_view, pendingIntent)


        // Template for list item clicks, filled in per row with the item's extras;
        // it starts the SplashActivity
        val pendingIntentTemplate = TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(intent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

        // Each row's fill-in intent adds its URL and widget flag to this template;
        // FLAG_UPDATE_CURRENT lets those extras replace the ones already stored.
        remoteViews.setPendingIntentTemplate(R.id.listViewWidget, pendingIntentTemplate)

        // Which layout to show when collection is empty
        remoteViews.setEmptyView(R.id.listViewWidget, R.id.empty_view)

        return remoteViews
    }

}
