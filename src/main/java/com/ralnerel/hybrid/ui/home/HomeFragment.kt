/*
 * Hosts the app's main WebView. It configures the WebView, loads the start URL, and routes link
 * clicks, file chooser requests and fullscreen video to native activities. onViewCreated wires up
 * the settings, a chrome client for progress, file picking and custom views, and a view client
 * that sends each navigation through overrideUrls before the page may load it. The companion
 * object exposes the WebView, the loader overlay and LiveData flags without needing an instance.
 * File chooser results come back through onActivityResult, matched by filePickerRequestCode, and
 * go to the callback stored when the chooser opened.
 */
package com.ralnerel.hybrid.ui.home

import android.Manifest
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.ralnerel.hybrid.DataFreeActivity
import com.ralnerel.hybrid.MainActivity
import com.ralnerel.hybrid.R
import com.ralnerel.hybrid.VideoView
import com.ralnerel.hybrid.classes.Data
import com.ralnerel.hybrid.classes.HandleActiveLinks
import com.ralnerel.hybrid.classes.JsInterface
import com.ralnerel.hybrid.classes.Popups
import com.ralnerel.hybrid.classes.Preferences
import com.ralnerel.hybrid.utils.Utils

import java.net.URLDecoder

class HomeFragment : Fragment() {

    /**
     * Ties the chooser started in onShowFileChooser to its result in onActivityResult, which
     * ignores results with any other request code.
     */
    private val filePickerRequestCode = 21
    private val preferencesName: String = "User_data"
    /**
     * Single-file callback used on the pre-Lollipop branch of onActivityResult, which returns
     * early while it is null and clears it after delivering.
     */
    private var singleValueCallback: ValueCallback<Uri>? = null
    /**
     * Holds the WebView's file callback from onShowFileChooser until onActivityResult; if it is
     * null when an OK result arrives, the result is dropped.
     */
    private var multipleValueCallback: ValueCallback<Array<Uri>>? = null

    private lateinit var preferences: SharedPreferences

    companion object {
        /**
         * Set after overrideUrls launches DataFreeActivity, so later matching URLs don't launch it
         * again while this stays true.
         */
        var dataFreeLoaded: Boolean = false
        var webView: WebView? = null
        var isLocalLogout: Boolean = false
        var progressMain: ConstraintLayout? = null
        var startedBettingGuide = MutableLiveData<Boolean>()
        /**
         * The observer in onViewCreated ignores the posted value, so posting either true or false
         * resets cookies and reloads.
         */
        var loggedIn = MutableLiveData<Boolean>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        // Setting this before the view exists is enough, because the observer registered in
        // onViewCreated receives the current value when it starts observing.
        Data.activeColor.value = "#439539"

        preferences = Preferences.customPreference(requireContext(), preferencesName)

        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The companion fields are repointed at this view's widgets each time the view is created,
        // so they refer to the latest view.
        webView = requireView().findViewById(R.id.mainView)
        progressMain = requireView().findViewById(R.id.mainLoader)
        // The overlay covers the WebView from the start until onProgressChanged reaches 100.
        requireView().findViewById<ConstraintLayout>(R.id.mainLoader)?.visibility = View.VISIBLE

        // JavaScript and DOM storage are on for the site, pages loaded from file URLs cannot reach
        // other origins, and on Lollipop and later mixed HTTP content is blocked.
        requireView().findViewById<WebView>(R.id.mainView).settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowUniversalAccessFromFileURLs = false
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            javaScriptCanOpenWindowsAutomatically = true
            loadsImagesAutomatically = true
            setAppCacheEnabled(false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            userAgentString = userAgentString
        }

        requireView().findViewById<WebView>(R.id.mainView).webChromeClient = object :
            WebChromeClient() {
            // Falls back to the app logo when the platform has no default poster, so video
            // elements without a poster show the logo.
            override fun getDefaultVideoPoster(): Bitmap? {
                return if (super.getDefaultVideoPoster() == null) {
                    BitmapFactory.decodeResource(requireContext().resources,
                        R.drawable.logo_black)
                } else {
                    super.getDefaultVideoPoster()
                }
            }

            // Mirrors load progress in the bar and the label, so 42 shows "42 %". At 100 the
            // overlay is hidden only if the WebView has been laid out; otherwise it stays visible.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressLoader)
                progressBar.progress = newProgress

                requireView().findViewById<AppCompatTextView>(R.id.progressLoaderText).text =
                    "$newProgress %"

                if (newProgress == 100) {
                    if (view!!.isLaidOut) {
                        progressMain?.visibility = View.GONE
                    }
                }

            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams,
            ): Boolean {
                val permissions: Array<String> = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA)

                // If any of the three permissions is missing, they are requested and the default
                // result is returned without storing the callback, so the page has to open the
                // chooser again after permission is granted.
                if (!Utils.hasPermissions(webView.context!!, *permissions)) {
                    ActivityCompat.requestPermissions(webView.context as Activity,
                        permissions,
                        666)
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                }

                multipleValueCallback = filePathCallback

                val takeCaptureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                val openGalleryIntent = Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                openGalleryIntent.type = "image/*"

                val openFileIntent = Intent(Intent.ACTION_GET_CONTENT)
                openFileIntent.addCategory(Intent.CATEGORY_OPENABLE)
                openFileIntent.type =
                    "application/pdf|application/msword|application/vnd.openxmlformats-officedocument.wordprocessingml.document"

                // The document picker is the main target, and camera and gallery appear as extra
                // entries through EXTRA_INITIAL_INTENTS.
                val intentArray: Array<Intent> = arrayOf(takeCaptureIntent, openGalleryIntent)
                val chooserIntent = Intent.createChooser(openFileIntent, "File Picker")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                // Started through the fragment, so the result arrives in this fragment's
                // onActivityResult.
                startActivityForResult(chooserIntent, filePickerRequestCode)

                // True tells the WebView that filePathCallback will be invoked later, from
                // onActivityResult.
                return true
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)

                // The fullscreen view is handed over through a static field before VideoView
                // starts, so that activity can display it.
                VideoView.view = view
                startActivity(Intent(requireContext(), VideoView::class.java))

                progressMain?.visibility = View.GONE
            }

            override fun onHideCustomView() {
                super.onHideCustomView()

                // Closes the fullscreen activity through its static activity reference.
                VideoView.activity.finish()

                progressMain?.visibility = View.GONE
            }
        }

        requireView().findViewById<WebView>(R.id.mainView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // True means overrideUrls handled the URL natively and the WebView does not load
                // it. Otherwise HandleActiveLinks is told of the top-level navigation and the
                // WebView loads it.
                return when (overrideUrls(request?.url.toString())) {
                    true -> {
                        true
                    }
                    false -> {
                        HandleActiveLinks(requireActivity()).handleNavigation(
                            HandleActiveLinks.NavigationEvent.TOP,
                            request?.url.toString())
                        false
                    }
                }
            }

            // Older platform versions call this string-based variant; it applies the same routing
            // as the request-based one.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return when (overrideUrls(url.toString())) {
                    true -> {
                        true
                    }
                    false -> {
                        HandleActiveLinks(requireActivity()).handleNavigation(
                            HandleActiveLinks.NavigationEvent.TOP,
                            url.toString())
                        false
                    }
                }
            }

            // Each page start shows the overlay again; onProgressChanged hides it at 100.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressMain?.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // Nudges the mobile betslip modal into place once the page has loaded
                requireView().findViewById<WebView>(R.id.mainView).evaluateJavascript("document.getElementById(\"betslip-mobile-modal\").style.left = '-10px';",
                    null)
            }
        }

        val cookieManager = CookieManager.getInstance()

        // On Lollipop and later, third-party cookies are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance()?.setAcceptThirdPartyCookies(requireView().findViewById(R.id.mainView),
                true)
        } else {
            CookieManager.getInstance()?.acceptCookie()
        }

        // Tied to the view lifecycle. Session cookies are cleared first so that a previous login
        // cookie does not linger, then the cookie is written from Data.loginVal and the page is
        // reloaded so it sends the new value.
        loggedIn.observe(viewLifecycleOwner, Observer {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager!!.removeSessionCookies(null)
            } else {
                cookieManager!!.removeSessionCookie()
            }

            cookieManager.setCookie(".www.ralnerel.co.za", "Lemony=${Data.loginVal}; path=/")

            requireView().findViewById<WebView>(R.id.mainView).reload()
        })

        loadUrl()

        // Exposes a JsInterface instance to page scripts under the name "Data".
        requireView().findViewById<WebView>(R.id.mainView).addJavascriptInterface(JsInterface(), "Data")

        // The progress drawable must be a GradientDrawable or the cast throws. Color.parseColor
        // accepts values like "#439539" and throws on malformed strings.
        Data.activeColor.observe(this, Observer {
            requireView().findViewById<ProgressBar>(R.id.progressLoader).let { progressBar ->
                (progressBar.progressDrawable as GradientDrawable).let {
                    it.setColor(Color.parseColor(Data.activeColor.value))
                }

            }
        })

        // The login button lives in the host activity's toolbar; the !! throws if the activity has
        // no such view.
        activity?.findViewById<AppCompatButton>(R.id.toolbarLogin)!!.setOnClickListener {
            Popups(activity as FragmentActivity).displayLogin()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == filePickerRequestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Stays empty unless an OK result carries a data string, so the callback below is
                // invoked at most once per result.
                var results: Array<Uri> = arrayOf()

                when (resultCode) {
                    Activity.RESULT_OK -> {
                        when {
                            multipleValueCallback == null -> return
                            // An OK result without a URI still completes the WebView's request,
                            // with null.
                            data == null || data.data == null -> multipleValueCallback?.onReceiveValue(null)
                            else -> {
                                data.dataString?.let {
                                    results = arrayOf(Uri.parse(it))
                                }
                            }
                        }
                    }
                    // Cancelling reports null. Because results stays empty, the callback is not
                    // invoked a second time below.
                    Activity.RESULT_CANCELED -> {
                        multipleValueCallback?.onReceiveValue(null)
                    }
                }

                if (results.isNotEmpty()) {
                    multipleValueCallback?.onReceiveValue(results)
                }
                return
            } else {
                // Pre-Lollipop path: it delivers the picked URI, or null on failure or cancel,
                // then clears the callback.
                if (singleValueCallback == null) return

                val result: Uri? = if (data != null && resultCode == Activity.RESULT_OK) {
                    data.data
                } else {
                    null
                }

                singleValueCallback?.onReceiveValue(result)
                singleValueCallback = null
            }
        }
    }

    /**
     * Returns true when the URL was handed to another app, which stops the WebView from loading
     * it. The data-free launch is a side effect that still returns false, so the WebView loads
     * that URL too.
     */
    private fun overrideUrls(url: String): Boolean {
        val uri = Uri.parse(url)

        if (url.contains("https://ralnerel.datafree.co") && !dataFreeLoaded) {
            val intent: Intent = Intent(requireContext(), DataFreeActivity::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val options = ActivityOptions.makeSceneTransitionAnimation(requireActivity())
                startActivity(intent, options.toBundle())
            } else {
                startActivity(intent)
            }

            dataFreeLoaded = true
        }

        // Hosts are matched exactly, so an unlisted subdomain of a listed site falls through and
        // opens inside the WebView.
        if (when (uri.host) {
                "wa.me",
                "www.instagram.com",
                "instagram.com",
                "www.facebook.com",
                "facebook.com",
                "twitter.com",
                "www.wcgrb.co.za",
                "www.ngb.org.za",
                "www.responsiblegambling.co.za",
                "sacoronavirus.co.za",
                "www.betwaypartnersafrica.com",
                "www.srij.turismodeportugal.pt",
                "www.ralnerel.partners",
                "appdownload.betwayafrica.com" ->
                    true
                else -> false
            }) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            return true
        } else if (when (uri.host) {
                "api.whatsapp.com", "whatsapp.com" -> true
                else -> false
            }) {
            // Shares the text after "text=", URL-decoded, so "text=Hi%20there" becomes "Hi there".
            // Without "text=", substringAfter returns the whole URL. If the targeted app is
            // missing, startActivity throws and the catch opens the URL with ACTION_VIEW instead.
            val whatsAppIntent = Intent(Intent.ACTION_SEND)
            whatsAppIntent.type = "text/plain"
            whatsAppIntent.setPackage("com.whatsapp")
            whatsAppIntent.putExtra(Intent.EXTRA_TEXT,
                URLDecoder.decode(url.substringAfter("text="), "utf-8"))
            try {
                startActivity(whatsAppIntent)
            } catch (e: Exception) {
                startActivity(Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                })
            }

            return true
        } else if (url.contains("mailto:") || url.contains("tel:") || url.contains("callto:") || url.contains(
                "sms:")) {
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(url)
            })

            return true
        }

        // False lets the WebView load the URL itself.
        return false
    }

    /**
     * A pending push URL from MainActivity replaces Data.baseUrl and updates the navigation state.
     * In both cases Data.query is appended before loading.
     */
    private fun loadUrl() {
        var url = Data.baseUrl

        if (!MainActivity.pushUrl.isNullOrEmpty()) {
            url = MainActivity.pushUrl!!

            Utils.handleTopNavClick(url)
            HandleActiveLinks(requireActivity()).handleNavigation(HandleActiveLinks.NavigationEvent.TOP, url)
        }

        requireView().findViewById<WebView>(R.id.mainView).loadUrl(url + Data.query)
    }
}
