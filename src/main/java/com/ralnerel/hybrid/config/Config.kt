/*
 * Compile-time constants shared across the app: the preference file name, the global topic, two
 * event names, the notification channel and IDs, and intent extra keys. Because each is a const
 * val, its value is inlined at every use site.
 */
package com.ralnerel.hybrid.config

object Config {
    /** Shared preference file */
    const val SHARED_PREF = "ah_firebase"
    /** Global topic */
    const val TOPIC_GLOBAL = "global"
    const val REGISTRATION_COMPLETE = "registrationComplete"
    const val PUSH_NOTIFICATION = "pushNotification"
    /** Notification channel ID */
    const val NOTIFICATION_CHANNEL_ID = "fcmRalnerelChannel"
    /** Notification IDs */
    const val NOTIFICATION_ID = 100
    /**
     * Kept distinct from NOTIFICATION_ID, so the two IDs can refer to separate notifications.
     */
    const val NOTIFICATION_ID_BIG_IMAGE = 101
    /** Intent extras */
    const val EXTRA_PUSH_NOTIFICATION_URL = "pushUrl"
    /**
     * These keys name intent extras, so sender and receiver must use the same constants.
     */
    const val EXTRA_PUSH_NOTIFICATION_MESSAGE = "pushMessage"
    const val EXTRA_PUSH_NOTIFICATION_TITLE = "pushTitle"
    const val EXTRA_PUSH_NOTIFICATION = "fromPushNotification"
}
