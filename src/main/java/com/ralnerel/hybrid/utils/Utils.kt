/*
 * Shared helpers for permission checks, building full URLs against Data.baseUrl, reading one
 * cookie from the WebView CookieManager, and sizing dialogs. They also keep the top navigation
 * highlight in step with the current URL. handleTopNavClick and setAdapter share state through
 * TopNavAdapter's static bindWithColor and oldActivePosition, and through Data.activeColor. Each
 * highlight change notifies both the previously active row and the new row of MainActivity.topNav,
 * so both redraw. getFullUrl passes every result through addHttpsToUrl.
 */
package com.ralnerel.hybrid.utils

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import androidx.core.app.ActivityCompat
import com.ralnerel.hybrid.MainActivity
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.adapters.TopNavAdapter
import com.ralnerel.hybrid.classes.Data
import java.util.Locale

class Utils {
    companion object {
        /**
         * Function for permission checking
         */
        fun hasPermissions(context: Context, vararg permissions: String): Boolean {
            // True only if every listed permission is granted; with no permissions passed, all
            // returns true.
            return permissions.all { ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        }

        /**
         * Function to prepend the base url to the given url if it is not a valid url
         */
        fun getFullUrl(context: Context, url: String): String {
            // Strings that URLUtil.isValidUrl rejects, such as "shop/item", are treated as paths
            // and become Data.baseUrl + "/shop/item".
            return if (URLUtil.isValidUrl(url)) {
                addHttpsToUrl(url)
            } else {
                addHttpsToUrl(Data.baseUrl + '/' + url)
            }
        }

        /**
         * Function to add https if it is not present in the given url
         */
        private fun addHttpsToUrl(url: String): String {
            return if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
                url
            } else {
                "https://$url"
            }
        }

        /**
         * Function to get cookies
         */
        fun getCookie(siteName: String, cookieName: String): String {
            // The empty string is returned both when siteName has no cookies and when cookieName
            // is absent.
            var cookieValue = ""
            val cookieManager = CookieManager.getInstance()
            val cookies = cookieManager.getCookie(siteName)
            if (cookies != null) {
                // Splits the cookie header on ";" and takes the value of the last pair whose name
                // is cookieName. The value is everything after the first "=", and may be empty.
                val cookiePairs = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (cookiePair in cookiePairs) {
                    if (cookiePair.substringBefore("=").trim() == cookieName) {
                        val nameAndValue = cookiePair.split("=".toRegex(), 2).toTypedArray()
                        // The value is not trimmed, so a space after "=" stays in the result.
                        cookieValue = nameAndValue[1]
                    }
                }
            }
            return cookieValue
        }

        /**
         * Function to change the dialog size
         */
        fun dialogSizeChanger(dialog: Dialog, isTablet: Boolean) {
            // Makes the dialog non-cancelable, applies DialogAnimation and keeps the soft keyboard
            // hidden. The !! throws if the dialog has no window.
            dialog.setCancelable(false)
            val window = dialog.window!!
            window.attributes.windowAnimations = R.style.DialogAnimation
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

            // Tablets get a wrap-content width, while phones stretch to the full screen width.
            // Height wraps content in both cases.
            if (isTablet) {
                dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            } else {
                dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }

        /**
         * Common function to set the adapter
         * */
        private fun setAdapter(bindColor: Boolean) {
            // Moves the highlight back to row 0. It redraws the old active row, makes 0 the active
            // position, redraws and scrolls to row 0, and sets the active colour to the fixed
            // value #439539. bindColor is stored before the rows redraw.
            TopNavAdapter.bindWithColor = bindColor
            MainActivity.topNav?.adapter?.notifyItemChanged(TopNavAdapter.oldActivePosition)
            TopNavAdapter.oldActivePosition = 0
            MainActivity.topNav?.adapter?.notifyItemChanged(0)
            MainActivity.topNav?.smoothScrollToPosition(0)
            Data.activeColor.value = "#439539"
        }

        /**
         * Function to handle top nav click
         */
        fun handleTopNavClick(url: String) {
            // Items are checked in position order, and the first whose url appears anywhere in the
            // given URL, ignoring case, wins. For example, ".../Sports/today" matches an item
            // whose url is "sports".
            val sortedItems = Data.topNavigationItems.sortedBy { it.position }
            sortedItems.forEach { pillar ->
                when (url.lowercase(Locale.getDefault()).contains(pillar.url.toString().lowercase(Locale.getDefault()))) {
                    true -> {
                        TopNavAdapter.bindWithColor = true
                        MainActivity.topNav?.adapter?.notifyItemChanged(TopNavAdapter.oldActivePosition)
                        // The sorted index is kept as oldActivePosition so the next change can
                        // redraw this row.
                        TopNavAdapter.oldActivePosition = sortedItems.indexOf(pillar)
                        MainActivity.topNav?.adapter?.notifyItemChanged(sortedItems.indexOf(pillar))
                        MainActivity.topNav?.smoothScrollToPosition(sortedItems.indexOf(pillar))
                        Data.activeColor.value = pillar.colour
                        return
                    }
                    false -> {
                        // The base URL, alone or followed by Data.query, resets the highlight to
                        // row 0 with colour and stops the loop.
                        val isBaseUrlOption = url == Data.baseUrl + Data.query || url == Data.baseUrl
                        when (isBaseUrlOption) {
                            true -> {
                                setAdapter(true)
                                return
                            }
                            // For a non-matching item, when a non-zero row is active,
                            // setAdapter(false) moves the highlight to 0. Later iterations then
                            // only clear colour and redraw row 0, and the loop goes on, so a later
                            // item can still match.
                            false -> if (TopNavAdapter.oldActivePosition != 0) {
                                setAdapter(false)
                            } else {
                                TopNavAdapter.bindWithColor = false
                                MainActivity.topNav?.adapter?.notifyItemChanged(0)
                            }
                        }
                    }
                }
            }
        }
    }


}
