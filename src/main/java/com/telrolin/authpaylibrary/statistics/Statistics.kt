package com.telrolin.authpaylibrary.statistics

import android.app.Application
import android.content.Context
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.telrolin.authpaylibrary.network.NetworkHeaderManager
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject

object Statistics {
    private var enableFacebookLog = false

    /** The Google advertising id found so far, "" until the lookup succeeds. */
    @Volatile
    private var googleAdvertisingId = ""

    fun init(context: Context) {
        FacebookSdk.sdkInitialize(context.applicationContext)
        AppEventsLogger.activateApp(context.applicationContext as Application)
    }

    fun setEnableFacebookLog(enable: Boolean) {
        enableFacebookLog = enable
    }

    fun getGoogleAdvertisingId(context: Context): String = googleAdvertisingId

    /**
     * Looks the advertising id up off the main thread. An id found becomes the did header; a
     * failed lookup (no Play services, tracking limited) is ignored.
     */
    fun getAdvertisingIdAsync(context: Context) {
        val appContext = context.applicationContext
        Observable.fromCallable {
            AdvertisingIdClient.getAdvertisingIdInfo(appContext).id ?: ""
        }.subscribeOn(Schedulers.io()).subscribe({ id ->
            if (id.isNotEmpty()) {
                googleAdvertisingId = id
                NetworkHeaderManager.updateHeadersDid(id)
            }
        }, {
        })
    }

    /**
     * eventData goes to Facebook as string parameters while Facebook logging is enabled; values go
     * to AppsFlyer.
     */
    fun logEvent(
        context: Context, eventId: String, eventData: JSONObject?, values: Map<String, Any>?
    ) {
        if (enableFacebookLog) {
            val params = Bundle()
            eventData?.keys()?.forEach { key ->
                params.putString(key, eventData.opt(key)?.toString())
            }
            AppEventsLogger.newLogger(context).logEvent(eventId, params)
        }
        AppsFlyerLib.getInstance().logEvent(context, eventId, values)
    }
}
