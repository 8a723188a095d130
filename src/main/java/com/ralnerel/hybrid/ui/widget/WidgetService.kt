/*
 * Gives the widget's list a new ListProvider, built from the application context and the intent
 * that carries the widget id.
 */
package com.ralnerel.hybrid.ui.widget

import android.content.Intent
import android.widget.RemoteViewsService

class WidgetService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return ListProvider(this.applicationContext, intent)
    }

}
