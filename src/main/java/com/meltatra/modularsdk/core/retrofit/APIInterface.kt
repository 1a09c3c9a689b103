/*
 * Retrofit declarations for the ingest endpoint: both methods POST to data/ingest and send the SDK
 * token as the raw Authorization header value.
 */
package com.meltatra.modularsdk.core.retrofit

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface APIInterface {


    /**
     * Gson converts the single event body.
     */
    @Headers("Content-Type: application/x-ndjson")
    @POST("data/ingest")
    fun trackEvent(@Header("Authorization") sdkToken: String, @Body body: MainTrackEventBody): Call<Void>

    @Headers("Content-Type: application/x-ndjson")
    @POST("data/ingest")
    fun trackBulkEvent(@Header("Authorization") sdkToken: String, @Body body: RequestBody): Call<Void>

}
