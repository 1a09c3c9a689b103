/*
 * Initializes local storage and SDK state, then tracks events through APIHandler. init must run
 * first: it validates the token, stores it with a "Bearer " prefix in memory and in the Paper
 * book, and fills device, OS, version and user fields on Constants. After that it sends any stored
 * queued events in one bulk call. track checks the stored token before each call and routes
 * interact events only when their properties are an InteractObject.
 */
package com.meltatra.modularsdk.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.meltatra.modularsdk.core.event_models.InteractObject
import com.meltatra.modularsdk.core.retrofit.APIHandler
import com.meltatra.modularsdk.core.retrofit.MainTrackEventBody
import com.meltatra.modularsdk.core.utils.Constants
import com.meltatra.modularsdk.core.utils.EventType

import io.paperdb.Paper

class ModuleSetup {
    var userId: String? = null
    /**
     * Stays empty until init runs, which makes track fail validation before initialization.
     */
    private var bearerToken: String = ""
    private val apiHandler: APIHandler = APIHandler()

    fun init(context: Context, appSdkToken: String?)
    {
        Paper.init(context)
        // Checks that the API key is declared in the manifest meta-data
        try {
            val app: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // The !! throws when the key is absent, and a null metaData also throws; both are
            // caught, so a missing key only logs and init continues.
            app.metaData.getString("com.example.modularsdk.apikey")!!
            Log.d("SampleEventTracker", "API key found in manifest meta-data")
        } catch (e: Exception) {
            Log.d("SampleEventTracker", "Dear developer. Don't forget to configure <meta-data android:name=\"com.example.modularsdk.apikey\" android:value=\"testValue\"/> in your AndroidManifest.xml file.")
        }

        // Runs before anything is stored, so a null or empty token aborts init with
        // IllegalAccessException.
        validateSdkToken(appSdkToken)
        // For example, "abc" becomes "Bearer abc"; this prefixed form is what track later
        // validates and sends.
        bearerToken = "Bearer $appSdkToken"
        Paper.book(Constants.PaperDbSdkKey).write(Constants.apiTokenKey, bearerToken)
        apiHandler.apiInitHandler(context)
        Constants.deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        Constants.deviceOS = "android (${Build.VERSION.SDK_INT})"
        Constants.SDKVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // Defaults to an empty string when no user id was stored, so userId is never null after
        // init.
        userId = Paper.book(Constants.PaperDbSdkKey).read(Constants.userIdKey, "")
        // Sends the events that were queued for later or could not be sent.
        val queuedEvents: ArrayList<MainTrackEventBody> = Paper.book(Constants.PaperDbSdkKey).read(Constants.localSatsKey, arrayListOf())
        if (queuedEvents.isNotEmpty()) apiHandler.bulkEventTrack(context, bearerToken, queuedEvents)
    }

    fun track(context: Context, eventType: Any, eventName: String, properties: Any?, updateImmediately: Boolean = true)
    {
        // After init this value always carries the prefix, so it is never empty here; before init
        // it is "" and this throws.
        validateSdkToken(bearerToken)

        // Interact events need an InteractObject payload; every other event type passes properties
        // through as given, including null.
        if (eventType == EventType.interact) {
            if (properties is InteractObject) {
                apiHandler.ingestTrackAPI(
                    context,
                    userId,
                    eventType,
                    eventName,
                    properties,
                    bearerToken,
                    updateImmediately
                )
            } else {
                throw IllegalArgumentException("Invalid properties object provided")
            }
        } else {
            apiHandler.ingestTrackAPI(
                context,
                userId,
                eventType,
                eventName,
                properties,
                bearerToken,
                updateImmediately
            )
        }
    }

    fun validateSdkToken(sdkToken: String?) {
        // Rejects both null and "" before any API verification is attempted.
        if (sdkToken.isNullOrEmpty()) {
            throw IllegalAccessException("Please call SampleLog.init with your SDK Access Token")
        }

        apiHandler.verifySDKTokenAPI(sdkToken)
    }
}
