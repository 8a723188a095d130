package com.ralnerel.hybrid.classes

import android.content.Context
import android.net.ConnectivityManager
import androidx.fragment.app.FragmentActivity
import com.ralnerel.hybrid.popups.NetworkPopup

/**
 * Tells whether the device has a connection. Without one, and with no popup up yet, it shows
 * NetworkPopup for fromView; the popup's Retry clears hasPopup.
 */
class NetworkTask(private var fromView: Any) {

    /**
     * Shared by every instance, so however many callers check at once, at most one network popup
     * is shown until Retry clears it.
     */
    companion object {
        var hasPopup: Boolean = false
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context?): Boolean {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val available = connectivityManager?.activeNetworkInfo?.isConnected == true

        // Only a FragmentActivity has a fragment manager that can host the popup; any other
        // fromView just gets the result, with no popup.
        if (!available && !hasPopup && fromView is FragmentActivity) {
            NetworkPopup(fromView).show((fromView as FragmentActivity).supportFragmentManager, "network_popup")
            hasPopup = true
        }
        return available
    }
}
