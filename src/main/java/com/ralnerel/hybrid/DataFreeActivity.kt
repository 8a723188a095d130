/*
 * Shows a WebView that loads one fixed URL, with a loading overlay that shows the percent loaded
 * and hides once the page is done. JavaScript, DOM storage and pop-up windows are allowed, while
 * file access is turned off. The chrome client drives the overlay and gives a fallback video
 * poster. The WebView client watches each navigation and can hand control back to SplashActivity.
 */
package com.ralnerel.hybrid

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.ui.home.HomeFragment
import com.ralnerel.hybrid.ui.splash.SplashActivity

class DataFreeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_data_free)

        // The same view is looked up again below, so these settings and the clients set there
        // apply to one instance.
        val webView: WebView = findViewById(R.id.dataFreeView)
        val webSettings: WebSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccess = false
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.loadsImagesAutomatically = true
        webSettings.setAppCacheEnabled(false)

        // mixedContentMode exists only from Lollipop; compatibility mode lets the WebView load
        // some insecure content on secure pages, as a common browser would.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webSettings.userAgentString = webSettings.userAgentString

        findViewById<WebView>(R.id.dataFreeView).apply {
            webChromeClient = object : WebChromeClient() {
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun getDefaultVideoPoster(): Bitmap? {
                    // When the platform has no poster, logo_black is decoded from resources;
                    // otherwise the base poster is used.
                    return if (super.getDefaultVideoPoster() == null) {
                        BitmapFactory.decodeResource(
                            this@DataFreeActivity.resources,
                            R.drawable.logo_black
                        )
                    } else super.getDefaultVideoPoster()
                }

                @SuppressLint("SetTextI18n")
                override fun onProgressChanged(view: WebView?, progress: Int) {
                    // The loader views are looked up again on each progress callback.
                    val loader = this@DataFreeActivity.findViewById<ProgressBar>(R.id.dataFreeLoader)
                    val loaderText = this@DataFreeActivity.findViewById<AppCompatTextView>(R.id.dataFreeLoaderText)

                    loader.progress = progress
                    // A progress of 42, for example, shows as "42 %".
                    loaderText.text = "$progress %"

                    // The overlay is hidden only when progress is 100 and the view has been laid
                    // out. If the view is not laid out at that callback, the overlay stays until
                    // another 100 arrives. A null view throws here.
                    if (progress == 100) {
                        if (view!!.isLaidOut) {
                            val loaderContainer = this@DataFreeActivity.findViewById<ConstraintLayout>(R.id.dataFreeContainer)
                            loaderContainer.visibility = View.GONE
                        }
                    }
                }
            }

            webViewClient = object: WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
                    // Any URL containing Data.baseUrl restarts the splash flow, clears
                    // HomeFragment.dataFreeLoaded and closes this activity. Returning false still
                    // lets this WebView load the URL.
                    if (req?.url.toString().contains(Data.baseUrl)) {
                        startActivity(Intent(this@DataFreeActivity, SplashActivity::class.java))
                        HomeFragment.dataFreeLoaded = false
                        finish()
                    }

                    return false
                }
            }

            // This load starts the progress callbacks that drive the overlay.
            loadUrl("https://zero-rated.example")
        }
    }
}
