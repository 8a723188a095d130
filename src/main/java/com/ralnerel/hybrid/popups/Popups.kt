/*
 * Shows an ApiPopup, holding the failed Retrofit call and its callback, on the activity's fragment
 * manager under the tag api_popup.
 */
package com.ralnerel.hybrid.popups

import androidx.fragment.app.FragmentActivity

import com.ralnerel.hybrid.network.ApiPopup

import retrofit2.Call
import retrofit2.Callback

class Popups<T>(var activity: FragmentActivity) {

    /**API Exception pop up **/
    fun displayApiPopup(errorMessage: String, call: Call<T>, callback: Callback<T>) {
        val fm = activity.supportFragmentManager
        val apiPopup = ApiPopup(errorMessage, call, callback)
        apiPopup.show(fm, "api_popup")
    }
}
