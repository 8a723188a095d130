/*
 * Decides whether the app's package is in the foreground and shows an in-app notification popup
 * over the current MainActivity. inAppPushNotificationDialog builds the popup on the main thread
 * and stores it in alertDialog, so the close, link and image click handlers can dismiss it. Link
 * taps go through loadLink, which resolves the link with Utils.getFullUrl. loadLink then hands the
 * full URL to MainActivity.activity, cast to OnButtonClickListenerInterface. Each call overwrites
 * the stored dialog reference with the newest popup.
 */
package com.ralnerel.hybrid.utils

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.TranslateAnimation
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.ralnerel.hybrid.MainActivity
import com.ralnerel.hybrid.R
import com.squareup.picasso.Picasso

class NotificationUtils {
    /**
     * Receives a fully resolved URL when the user taps the popup's link button or its image.
     */
    interface OnButtonClickListenerInterface {
        fun onButtonClick(url: String)
    }

    /**
     * Set when a popup is built and read by the click handlers at tap time to dismiss the dialog.
     */
    private var alertDialog: AlertDialog? = null
    private var buttonClickListenerInterface: OnButtonClickListenerInterface? = null

    companion object {

        /**
         * Returns false when the app's package is found in the foreground and true otherwise.
         * Above KITKAT_WATCH it scans running processes; on older levels it checks the top
         * activity of the first task.
         */
        fun isAppIsInBackground(context: Context): Boolean {
            var isInBackground = true
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                val runningProcesses = am.runningAppProcesses
                // Any process with foreground importance that lists this package in pkgList marks
                // the app as foreground. The loop keeps scanning after a match, but the flag only
                // ever changes from true to false.
                for (processInfo in runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (activeProcess in processInfo.pkgList) {
                            if (activeProcess == context.packageName) {
                                isInBackground = false
                            }
                        }
                    }
                }
            } else {
                val componentInfo: ComponentName? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.appTasks[0].taskInfo.topActivity
                } else {
                    // getRunningTasks is deprecated
                    @Suppress("DEPRECATION")
                    val taskInfo = am.getRunningTasks(1)
                    taskInfo[0].topActivity
                }

                // A top activity from this app's package means the app is on screen.
                if (componentInfo!!.packageName == context.packageName) {
                    isInBackground = false
                }
            }

            return isInBackground
        }
    }

    /**
     * An empty title falls back to app_name, and an empty image URL or link hides the matching
     * view. It can be called from any thread because all UI work is posted to the main looper.
     */
    fun inAppPushNotificationDialog(title: String?, body: String?, imageUrl: String? = null, linkUrl: String? = null) {
        try {
            val handler = Handler(Looper.getMainLooper())
            // Any exception thrown inside this block is raised later on the main thread, outside
            // the surrounding try. With no MainActivity set, nothing is shown.
            handler.post {
                val customLayout: View = MainActivity.activity?.layoutInflater?.inflate(R.layout.notification_popup, null) ?: return@post
                val builder = AlertDialog.Builder(MainActivity.activity)
                builder.setView(customLayout)
                builder.setCancelable(true)

                val notificationTitle = customLayout.findViewById<AppCompatTextView>(R.id.notification_title)
                val notificationBody = customLayout.findViewById<AppCompatTextView>(R.id.notification_body)
                val notificationClose = customLayout.findViewById<AppCompatButton>(R.id.notification_close)
                val notificationOpen = customLayout.findViewById<AppCompatButton>(R.id.notification_open_link)
                val notificationImage = customLayout.findViewById<AppCompatImageView>(R.id.notification_image)
                val notificationIcon = customLayout.findViewById<AppCompatImageView>(R.id.notification_bell)

                // Picasso loads the image asynchronously into the view. Without a URL the view is
                // hidden instead.
                if (imageUrl.isNullOrEmpty()) {
                    notificationImage.visibility = View.GONE
                } else {
                    Picasso.get().load(imageUrl).into(notificationImage)
                }
                // With a link, both the button and the image dismiss the popup and then forward
                // the link. Without one, the button is hidden and neither view gets a listener.
                if (linkUrl.isNullOrEmpty()) {
                    notificationOpen.visibility = View.GONE
                } else {
                    notificationOpen.setOnClickListener {
                        alertDialog?.dismiss()
                        loadLink(linkUrl)
                    }
                    notificationImage.setOnClickListener {
                        alertDialog?.dismiss()
                        loadLink(linkUrl)
                    }
                }
                if (title.isNullOrEmpty()) {
                    notificationTitle.text = MainActivity.activity?.getString(R.string.app_name)
                }else{
                    notificationTitle.text =title
                }
                notificationBody.text = body
                notificationClose.setOnClickListener {
                    alertDialog?.dismiss()
                }

                // Shifts the bell 8 pixels right and down over 800 ms, played once and then
                // repeated 6 more times.
                val animation = TranslateAnimation(0f, 8f, 0f, 8f)
                animation.duration = 800
                animation.repeatCount = 6
                animation.repeatMode = 4

                notificationIcon.startAnimation(animation)
                // The dialog is stored before it is shown so the handlers can reach it. It is
                // shown only while the activity is not finishing.
                alertDialog = builder.create()
                if (!MainActivity.activity!!.isFinishing) {
                    alertDialog?.show()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun loadLink(linkUrl: String?) {
        // The cast throws if MainActivity.activity is null or does not implement
        // OnButtonClickListenerInterface.
        buttonClickListenerInterface = MainActivity.activity as OnButtonClickListenerInterface
        val fullUrl = Utils.getFullUrl(MainActivity.activity!!, linkUrl!!)
        buttonClickListenerInterface?.onButtonClick(fullUrl)
    }
}
