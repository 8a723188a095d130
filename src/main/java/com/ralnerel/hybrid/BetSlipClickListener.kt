/*
 * Runs the betslip button's action from any view: asks the page's JavaScript to open the betslip,
 * hides the guide overlay and, once the guide has begun, moves it on.
 */
package com.ralnerel.hybrid

import android.view.View
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.ui.home.HomeFragment.Companion.webView

internal object BetSlipClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        webView?.evaluateJavascript("homePage.mobileBetSlipButtonClick();", null)
        MainActivity.betSlipGuide?.visibility = View.GONE
        if (MainActivity.isGuide) {
            HomeFragment.startedBettingGuide.value = true
        }
    }
}
