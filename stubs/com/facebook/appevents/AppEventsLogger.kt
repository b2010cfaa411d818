// Stand-ins for Facebook's app events SDK (an ad service): the members the install event reads.
package com.facebook.appevents

import android.content.Context
import java.util.UUID

class AppEventsLogger {
    companion object {
        @JvmStatic
        fun getAnonymousAppDeviceGUID(context: Context): String {
            val preferences = context.getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
            return preferences.getString("anonymousAppDeviceGUID", null)
                ?: ("XZ" + UUID.randomUUID()).also { preferences.edit().putString("anonymousAppDeviceGUID", it).apply() }
        }
    }
}

class AppEventsLoggerImpl {
    companion object {
        /**
         * This stub keeps the value in memory only; the SDK stores the referrer in the app's
         * shared preferences.
         */
        private var installReferrer: String? = null

        @JvmStatic
        fun setInstallReferrer(referrer: String?) {
            installReferrer = referrer
        }

        @JvmStatic
        fun getInstallReferrer(): String? = installReferrer
    }
}
