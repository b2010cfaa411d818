// Stand-in for Facebook's app events SDK (an ad service): the parameters of an activity post.
package com.facebook.appevents.internal

import android.content.Context
import org.json.JSONObject

object AppEventsLoggerUtility {
    enum class GraphAPIActivityType(@JvmField val eventName: String) { MOBILE_INSTALL_EVENT("MOBILE_APP_INSTALL") }

    /**
     * This stub builds only these five fields; the SDK's version also adds device and advertiser
     * data.
     */
    @JvmStatic
    fun getJSONObjectForGraphAPICall(
        activityType: GraphAPIActivityType,
        attributionId: String?,
        anonymousAppDeviceGUID: String,
        limitEventUsage: Boolean,
        context: Context
    ): JSONObject = JSONObject()
        .put("event", activityType.eventName)
        .put("attribution", attributionId)
        .put("anon_id", anonymousAppDeviceGUID)
        .put("application_tracking_enabled", !limitEventUsage)
        .put("application_package_name", context.packageName)
}
