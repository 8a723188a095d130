/*
 * Receives Firebase Cloud Messaging events. A new token is saved to the private ah_firebase
 * preferences under regId, logged, and broadcast locally as registrationComplete with a token
 * extra. An incoming message is shown only if it carries a notification payload: its title, body,
 * image URL and an optional url data entry go to an in-app dialog, and only while the app is in
 * the foreground.
 */
package com.ralnerel.hybrid.pushService

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ralnerel.hybrid.utils.NotificationUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService: FirebaseMessagingService() {

    companion object {
        private val TAG = MyFirebaseMessagingService::class.java.simpleName
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.e(TAG, "From: ${remoteMessage.from}")
        handlePushMessage(remoteMessage)
    }

    override fun onNewToken(token: String) {
        storeRegIdInPref(token)
        sendRegistrationToServer(token)
        val registrationComplete = Intent("registrationComplete")
        registrationComplete.putExtra("token", token)
        LocalBroadcastManager.getInstance(applicationContext!!).sendBroadcast(registrationComplete)
    }

    private fun sendRegistrationToServer(token: String?) {
        Log.i(TAG, "sendRegistrationToServer: $token")
    }

    private fun storeRegIdInPref(token: String) {
        // The application context: a token can arrive while no activity runs.
        val pref = applicationContext.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString("regId", token)
        // apply writes to disk asynchronously, while the new value is readable from these
        // preferences right away.
        editor.apply()
    }

    private fun handlePushMessage(remoteMessage: RemoteMessage) {
        // Exceptions from reading the message are printed and dropped, so one malformed message
        // does not crash the service.
        try {
            if (remoteMessage.notification != null) {
                // Stays empty when the data payload has no url key, so handleDataMessage always
                // receives a non-null url.
                var url = ""
                if (remoteMessage.data.isNotEmpty()) {
                    if (remoteMessage.data.containsKey("url")) {
                        url = remoteMessage.data["url"].toString()
                    }
                }

                handleDataMessage(remoteMessage.notification!!, url)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun handleDataMessage(
        notificationMessage: RemoteMessage.Notification,
        url: String
    ) {
        try {
            val title = notificationMessage.title
            val message = notificationMessage.body
            var imageUrl: String? = null

            // imageUrl is a Uri here; the local stays null when the notification carries no image.
            if (notificationMessage.imageUrl != null) {
                imageUrl = notificationMessage.imageUrl.toString()
            }

            // show the in-app dialog only while the app is in the foreground
            if (!NotificationUtils.isAppIsInBackground(applicationContext)) {
                NotificationUtils().inAppPushNotificationDialog(title, message, imageUrl, url)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
