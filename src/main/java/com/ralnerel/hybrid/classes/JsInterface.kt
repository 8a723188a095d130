/*
 * Receives JSON messages posted by web content through a WebView JavaScript bridge and mirrors
 * them into native views and login state. postData parses the string, branches on its "message"
 * field and reads the nested "data" object. Every view or state change is then posted to the main
 * dispatcher, because bridge methods are called off the UI thread. Views are reached through
 * nullable MainActivity fields, so an update is skipped while its field is null.
 */
package com.ralnerel.hybrid.classes

import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import com.ralnerel.hybrid.MainActivity
import java.text.DecimalFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class JsInterface {
    @JavascriptInterface
    fun postData(data: String) {
        Log.d("IFRAME_DATA", data)

        // Malformed JSON throws JSONException here before any branch runs, and a message value
        // that matches no branch below does nothing.
        val response = JSONObject(data)

        when (response.get("message")) {
            "BetslipCount" -> {
                val responseBody = response.getJSONObject("data")

                GlobalScope.launch(Dispatchers.Main) {
                    // The count is shown as its raw string form, so a JSON number 3 becomes "3".
                    MainActivity.betslipCount?.text = responseBody["Count"].toString()
                }
            }
            "Balance" -> {
                val responseBody = response.getJSONObject("data")
                // The pattern always prints two decimals, so 12.5 shows as "12.50" and 3 as
                // "3.00".
                val formatter: DecimalFormat = DecimalFormat("0.00")

                GlobalScope.launch(Dispatchers.Main) {
                    MainActivity.cashBalance?.text =
                        formatter.format(responseBody["cashBalance"])
                    MainActivity.freeBetBalance?.text =
                        formatter.format(responseBody["freeBetBalance"])
                }
            }
            "InboxCount" -> {
                val responseBody = response.getJSONObject("data")

                // The value is parsed from its string form, so a JSON number or a numeric string
                // both work; 0 or a negative count hides the badge, while 4 shows it with the text
                // "4".
                val inboxCount =
                    Integer.parseInt(responseBody["inboxCount"].toString()) > 0

                if (inboxCount) {
                    GlobalScope.launch(Dispatchers.Main) {
                        MainActivity.inboxCount?.visibility = View.VISIBLE
                        MainActivity.inboxCount?.text = responseBody.get("inboxCount").toString()
                    }
                } else {
                    GlobalScope.launch(Dispatchers.Main) {
                        MainActivity.inboxCount?.visibility = View.GONE
                    }
                }
            }
            "Login" -> {
                GlobalScope.launch(Dispatchers.Main) {
                    val responseBody = response.getJSONObject("data")
                    // "login" must be a JSON boolean or the cast throws, and since parsing happens
                    // inside the coroutine, such a failure surfaces on the main thread.
                    Data.isLoggedIn.value = responseBody.get("login") as Boolean
                }
            }
            "Register" -> {
                GlobalScope.launch(Dispatchers.Main) {
                    val responseBody = response.getJSONObject("data")
                    // Registration sets the same login flag, taking its value from the "Success"
                    // boolean.
                    Data.isLoggedIn.value = responseBody.get("Success") as Boolean
                }
            }
        }
    }
}
