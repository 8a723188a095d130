/*
 * Holds a private suspend helper that sends HomeFragment's WebView to the logout path.
 */
package com.ralnerel.hybrid.adapters

import android.os.Build
import androidx.annotation.RequiresApi
import com.ralnerel.hybrid.ui.home.HomeFragment

@RequiresApi(Build.VERSION_CODES.KITKAT)
private suspend fun logOutScript() {
    HomeFragment.webView?.evaluateJavascript("location.href='/Account/LogOut';", null)
}
