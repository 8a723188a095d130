/*
 * Holds the preference key names and extension properties that read and write them on any
 * SharedPreferences instance. Each setter goes through editPreferences, which saves with apply(),
 * so the write is asynchronous. Missing string values read back as "", and the missing navigation
 * hash reads back as -1.
 */
package com.ralnerel.hybrid.classes

import android.content.Context
import android.content.SharedPreferences

object Preferences
{
    val topNavHash = "topNavHash"
    val playerIdForChat = "playerId"
    val widgetItems = "widgetItems"
    val LOAD_URL = "loadUrl"

    // Opens the named preferences file in private mode, so other apps cannot read it.
    fun customPreference(context: Context, name: String): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    // Opens an editor, lets the caller stage changes on it, then commits them all at once with
    // apply().
    private inline fun SharedPreferences.editPreferences(operation: (SharedPreferences.Editor) -> Unit)
    {
        val editMe = edit()
        operation(editMe)
        editMe.apply()
    }

    var SharedPreferences.dynamicLink: String?
        get() = getString(LOAD_URL, "")
        set(value)
        {
            editPreferences {
                it.putString(LOAD_URL, value)
            }
        }

    var SharedPreferences.playerId: String?
        get() = getString(playerIdForChat, "")
        set(value)
        {
            editPreferences {
                it.putString(playerIdForChat, value)
            }
        }

    var SharedPreferences.widgetItemList: String?
        get() = getString(widgetItems, "")
        set(value)
        {
            editPreferences {
                it.putString(widgetItems, value)
            }
        }

    // Stored as an Int, unlike the other values, and reads back as -1 until it is first set.
    var SharedPreferences.topNavigationHash: Int
        get() = getInt(topNavHash, -1)
        set(value)
        {
            editPreferences {
                it.putInt(topNavHash, value)
            }
        }
}
