/*
 * Builds tracking event payloads and either posts them at once or appends them to a list stored
 * with Paper, which bulkEventTrack later sends as newline-delimited JSON. apiInitHandler must run
 * first: it creates the fused location client and starts a location lookup that fills the latitude
 * and longitude fields asynchronously. ingestTrackAPI stamps each event with the current time and
 * device fields; a realtime send that fails at the transport level falls back to the same stored
 * queue. saveEventLocally appends to the end of that queue and a successful bulk send removes the
 * sent count from its front, so both depend on its order.
 */
package com.meltatra.modularsdk.core.retrofit

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Log

import androidx.core.app.ActivityCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.meltatra.modularsdk.core.BuildConfig
import com.meltatra.modularsdk.core.utils.Constants

import io.paperdb.Paper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.MediaType
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class APIHandler {
    private val tag = "BenshiEventTrack"

    /**
     * Filled asynchronously by handleLocation or locationCallback; they stay null until a fix
     * arrives, and also when permission is missing or providers are off.
     */
    private var userLocationLatitude: Double? = null
    private var userLocationLongitude: Double? = null

    fun apiInitHandler(context: Context) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        requestLastLocation(context)
    }


    fun ingestTrackAPI(
        context: Context,
        userId: String?,
        eventType: Any,
        eventName: String,
        eventData: Any?,
        sdkToken: String,
        realTimeEvent: Boolean
    ) {

        // Local time with milliseconds and zone offset, taken when the event is built, not when it
        // is finally sent.
        val currentIsoDate =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ENGLISH).format(Calendar.getInstance().time)

        // A null or empty userId falls back to Constants.deviceId, so userId "" sends the device
        // id in both of the first two fields.
        var mUserId = userId
        if (mUserId.isNullOrEmpty()) {
            mUserId = Constants.deviceId
        }
        val dataObj = MainTrackEventBody(
            mUserId,
            Constants.deviceId,
            Constants.deviceOS,
            Constants.SDKVersion,
            true,
            currentIsoDate,
            10,
            10,
            eventType,
            eventName,
            eventData
        )


        // Realtime events go out one per request; other events are only queued for a later
        // bulkEventTrack call.
        if (realTimeEvent) {
            val apiInterface = APIClient.getClient().create(APIInterface::class.java)
            val call = apiInterface.trackEvent(
                sdkToken = sdkToken, dataObj
            )
            // An HTTP error response is only logged; only a transport failure in onFailure queues
            // the event for a later bulk send.
            call.enqueue(object : Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    if (response.isSuccessful) {
                        Log.d(tag, "Event Recorded.")
                    } else {
                        Log.d(tag, "Event Tracking Failed.")
                    }
                }

                override fun onFailure(call: Call<Void>, t: Throwable) {
                    call.cancel()
                    saveEventLocally(context, dataObj)
                }


            })
            // Debug builds log the payload right after enqueueing, before any response arrives.
            if (BuildConfig.DEBUG) Log.d(tag, Gson().toJson(dataObj))

        } else {
            saveEventLocally(context, dataObj)
        }

    }

    /**
     * Joins the events into NDJSON, one compact JSON object per line and no trailing newline: two
     * events give "{...}\n{...}", and an empty list gives an empty body.
     */
    internal fun bulkEventTrack(context: Context, sdkToken: String, eventData: ArrayList<MainTrackEventBody>): Boolean {
        var status = false
        val gson = GsonBuilder().setLenient().create()
        // Append string to each line(Track object)
        var ndjsonEventStrings = ""
        eventData.forEach { track ->
            val trackJson = gson.toJson(track)
            if (ndjsonEventStrings.isEmpty()) {
                ndjsonEventStrings = trackJson
            } else {
                ndjsonEventStrings = ndjsonEventStrings.plus("\n$trackJson")
            }
        }

        val body = RequestBody.create(
            MediaType.parse("application/x-ndjson"),
            ndjsonEventStrings.toByteArray(Charsets.UTF_8)
        )
        val apiInterface = APIClient.getClient().create(APIInterface::class.java)
        val call = apiInterface.trackBulkEvent(sdkToken, body)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d(tag, "Event Recorded.")
                    status = true
                    // Drops the sent events from the front of the queue; events queued since stay.
                    val queue: ArrayList<MainTrackEventBody> = Paper.book(Constants.PaperDbSdkKey).read(Constants.localSatsKey, arrayListOf())
                    // For example, with 5 stored and 3 sent, the last 2 are written back; this
                    // relies on eventData being the first entries of the stored queue.
                    Paper.book(Constants.PaperDbSdkKey).write(Constants.localSatsKey, ArrayList(queue.drop(eventData.size)))
                } else {
                    Log.d(tag, "Event Tracking Failed.")
                    status = false
                    // In debuggable apps a 401 or any other HTTP error is thrown from the
                    // callback; non-debuggable apps only log it.
                    val isDebugMode = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                    if (isDebugMode) {
                        if (response.code() == 401) {
                            throw RuntimeException("Invalid Benshi SDK Token")
                        } else {
                            throw RuntimeException("${response.code()} : ${response.raw().message()}")
                        }
                    }
                }
            }

            // Nothing is removed from the stored queue here, so the unsent events remain for the
            // next bulk call.
            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.d(tag, t.message.toString())
                call.cancel()
                status = false
            }


        })

        return status

    }


    fun verifySDKTokenAPI(sdkToken: String) {
        Log.d(tag, "SDK token received")
    }

    /**
     * Reads the whole stored list (empty if absent), appends at the end and writes it back,
     * keeping the order that bulkEventTrack's front-drop relies on; Paper.init runs first because
     * this is also reached from a network callback.
     */
    private fun saveEventLocally(context: Context, dataObj: MainTrackEventBody) {
        Paper.init(context)
        val trackObjList: ArrayList<MainTrackEventBody> = Paper.book(Constants.PaperDbSdkKey).read(Constants.localSatsKey, arrayListOf())
        trackObjList.add(dataObj)
        Paper.book(Constants.PaperDbSdkKey).write(Constants.localSatsKey, trackObjList)
    }

    /**
     * The lint permission warning is suppressed because both location permissions are checked by
     * hand below; without them, or with GPS and network providers both off, the method only logs.
     */
    @SuppressLint("MissingPermission")
    private fun requestLastLocation(context: Context) {
        // Both coarse and fine location permissions are required
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(tag, "Location Permission required to track user coordinates")

        } else {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            ) {
                // Needs fusedLocationClient from apiInitHandler; the cached location, which may be
                // null, goes to handleLocation.
                fusedLocationClient.lastLocation.addOnSuccessListener {
                    handleLocation(context, it)
                }
            } else {
                Log.d(tag, "Location is turned off by user")
            }
        }
    }

    private fun handleLocation(context: Context, location: Location?) {
        // With no cached fix, this requests one fresh high-accuracy update (numUpdates 1, zero
        // intervals), delivered to locationCallback on the calling thread's looper.
        if (location == null) {
            // No cached location: request a single fresh update
            val locationRequest = LocationRequest().apply {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                interval = 0
                fastestInterval = 0
                numUpdates = 1
            }
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.myLooper()
            )
        } else {
            userLocationLatitude = location.latitude
            userLocationLongitude = location.longitude
        }
    }

    /**
     * Stores the single update requested by handleLocation; any exception is logged rather than
     * propagated.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            try {
                val latLong: Location = locationResult.lastLocation
                userLocationLatitude = latLong.latitude
                userLocationLongitude = latLong.longitude

            } catch (e: Exception) {
                Log.d(tag, e.localizedMessage!!)
            }
        }
    }

    /**
     * Set by apiInitHandler and again in handleLocation; reading it before apiInitHandler runs
     * throws UninitializedPropertyAccessException.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient
}
