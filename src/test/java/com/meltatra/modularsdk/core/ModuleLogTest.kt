/*
 * Robolectric tests drive ModuleLog.init and track, and the interact-event builder, against a
 * MockWebServer whose URL is put into APIClient.baseUrl. Each test then checks the HTTP requests
 * the server received and the Paper book "PaperDbSdkKey", which holds the bearer token and the
 * queue of unsent events. setUp gives the app a version name and ANDROID_ID, empties that book and
 * starts the server, so each test starts with no token and an empty queue. Answers arrive on
 * another thread, so tests poll the queue or ShadowLog with awaitUntil before asserting. The last
 * test swaps in a fused location client through ShadowLocationServices to see which location
 * request init makes.
 */
package com.meltatra.modularsdk.core

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.meltatra.modularsdk.core.builders.LogInteractEvent
import com.meltatra.modularsdk.core.retrofit.APIClient
import com.meltatra.modularsdk.core.retrofit.MainTrackEventBody
import com.meltatra.modularsdk.core.utils.EventType
import com.meltatra.modularsdk.core.utils.InteractType

import io.paperdb.Paper

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ModuleLogTest {
    private lateinit var app: Application
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh server; a MockWebServer
     * cannot be started again after shutdown.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // A device has both; Robolectric leaves them null.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.2.3"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        Paper.init(app)
        // Wiping the book keeps tokens and queued events from earlier tests out of the single()
        // and isEmpty() checks below.
        Paper.book("PaperDbSdkKey").destroy()
        server.start()
        // This must come after start(), because url() needs the bound port. The trailing "/v1/" is
        // why the ingest call arrives as /v1/data/ingest.
        APIClient.baseUrl = server.url("/v1/").toString()
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    /**
     * Reads the same book and key the SDK queues into, and gives an empty list when nothing is
     * stored.
     */
    private fun queue(): ArrayList<MainTrackEventBody> =
        Paper.book("PaperDbSdkKey").read("localSatsKey", arrayListOf())

    /**
     * This is an exact match, so a log line with extra text around the message does not count.
     */
    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

    /** Off a device, Retrofit answers on OkHttp's own thread: wait until the answer is in. */
    private fun awaitUntil(done: () -> Boolean) {
        // The wait is capped at 10 s: if the condition never holds, the loop ends and the next
        // assertion fails instead of hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    /**
     * takeRequest gives null after 10 s with no request, and !! turns that into a test failure.
     */
    private fun request() = server.takeRequest(10, TimeUnit.SECONDS)!!

    private fun json(line: String): JsonObject = Gson().fromJson(line, JsonObject::class.java)

    @Test
    fun queuedEventIsStoredWithItsFieldsAndNotSent() {
        val timeZone = TimeZone.getDefault()
        // A zone where it is now 15:00 or later, so a 12-hour clock would show 03.
        val afternoon = ZoneOffset.ofHours(15 - ZonedDateTime.now(ZoneOffset.UTC).hour)
        // The default zone is changed only around init and track, so the timestamp is formatted in
        // it; finally restores it for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone(afternoon))
        try {
            ModuleLog.init(app, "abc")
            ModuleLog.track(app, EventType.search, "query", mapOf("q" to "shoes"), updateImmediately = false)
        } finally {
            TimeZone.setDefault(timeZone)
        }

        assertEquals("Bearer abc", Paper.book("PaperDbSdkKey").read<String>("apiTokenKey"))
        val event = queue().single()
        // userId and deviceId both come from the ANDROID_ID set in setUp.
        assertEquals("device-1", event.userId)
        assertEquals("device-1", event.deviceId)
        assertEquals("android (35)", event.os)
        assertEquals("1.2.3", event.sdkVersion)
        assertEquals(EventType.search, event.eventType)
        assertEquals("query", event.eventNme)
        assertEquals(mapOf("q" to "shoes"), event.eventProperties)
        // Characters 11-12 of ts are read as the hour. The check is >= 15 because the clock may
        // pass 16:00 before track runs, and a 12-hour format would give 03. ts is the failure
        // message.
        assertTrue(event.ts, event.ts.substring(11, 13).toInt() >= 15)
        // With updateImmediately = false the event is only stored, so the server sees nothing.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun trackSendsTheEventNow() {
        server.enqueue(MockResponse())
        ModuleLog.init(app, "abc")
        ModuleLog.track(app, EventType.search, "query", mapOf("q" to "shoes"))

        val request = request()
        assertEquals("POST", request.method)
        assertEquals("/v1/data/ingest", request.path)
        assertEquals("Bearer abc", request.getHeader("Authorization"))
        assertEquals("application/x-ndjson", request.getHeader("Content-Type"))
        val body = json(request.body.readUtf8())
        // Comparing lists checks the order of the JSON keys as well as the set of keys.
        assertEquals(
            listOf("u_id", "d_id", "os", "sdk_ver", "online", "ts", "up", "down", "type", "name", "props"),
            body.keySet().toList()
        )
        assertEquals("device-1", body["u_id"].asString)
        assertEquals("android (35)", body["os"].asString)
        assertEquals("1.2.3", body["sdk_ver"].asString)
        assertTrue(body["online"].asBoolean)
        assertEquals("search", body["type"].asString)
        assertEquals("query", body["name"].asString)
        assertEquals("shoes", body["props"].asJsonObject["q"].asString)
        // The success log is written on OkHttp's thread after the 200 arrives, so it has to be
        // awaited.
        awaitUntil { logged("Event Recorded.") }
        assertTrue(logged("Event Recorded."))
        assertTrue(queue().isEmpty())
        // This is a release build: neither the token nor the payload goes to the log.
        val logging = (APIClient.getClient().callFactory() as OkHttpClient).interceptors().single() as HttpLoggingInterceptor
        assertEquals(HttpLoggingInterceptor.Level.NONE, logging.level)
        // Checks that no log line contains the property value sent.
        assertFalse(ShadowLog.getLogs().any { "shoes" in it.msg })
    }

    @Test
    fun errorResponseDropsTheEventAndTransportFailureQueuesIt() {
        server.enqueue(MockResponse().setResponseCode(500))
        ModuleLog.init(app, "abc")
        // A 500 answer leads to the failure log and an empty queue: the event is not kept for a
        // retry.
        ModuleLog.track(app, EventType.search, "dropped", null)
        request()
        awaitUntil { logged("Event Tracking Failed.") }
        assertTrue(logged("Event Tracking Failed."))
        assertTrue(queue().isEmpty())

        // With the server down the connection itself fails, and in that case the event must end up
        // in the queue.
        server.shutdown()
        ModuleLog.track(app, EventType.search, "kept", null)
        awaitUntil { queue().isNotEmpty() }
        assertEquals("kept", queue().single().eventNme)
    }

    @Test
    fun queuedEventsAreSentAtTheNextInit() {
        ModuleLog.init(app, "abc")
        ModuleLog.track(app, EventType.search, "first", null, updateImmediately = false)
        ModuleLog.track(app, EventType.search, "second", null, updateImmediately = false)
        // The 200 is held back for a second, so the track at the next step runs while the flush is
        // still in flight.
        server.enqueue(MockResponse().setHeadersDelay(1, TimeUnit.SECONDS))

        // The second init sends both queued events in one request, one JSON line each, in the
        // order they were queued.
        ModuleLog.init(app, "abc")

        val request = request()
        assertEquals("Bearer abc", request.getHeader("Authorization"))
        val lines = request.body.readUtf8().split("\n")
        assertEquals(listOf("first", "second"), lines.map { json(it)["name"].asString })
        assertEquals("device-1", json(lines[1])["d_id"].asString)
        // Queued while the answer is delayed: the 200 clears only the two events sent.
        ModuleLog.track(app, EventType.search, "third", null, updateImmediately = false)
        // Waits until only one event is left: the answer removes the two events that were sent but
        // keeps the one queued in the meantime.
        awaitUntil { queue().size == 1 }
        assertEquals(listOf("third"), queue().map { it.eventNme })
        // The event queued during the flush is not sent by it.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun builderSendsAnInteractEvent() {
        server.enqueue(MockResponse())
        ModuleLog.init(app, "abc")
        LogInteractEvent.Builder().init(app).setEventName("tap").setActionType(InteractType.click)
            .setElementName("buy_button").build()

        val body = json(request().body.readUtf8())
        assertEquals("interact", body["type"].asString)
        assertEquals("tap", body["name"].asString)
        val props = body["props"].asJsonObject
        assertEquals("click", props["action_type"].asString)
        assertEquals("buy_button", props["element_name"].asString)
        // No meta was set on the builder, so props must not have a meta key.
        assertFalse(props.has("meta"))
    }

    @Test
    fun guardsThrowAndSendNothing() {
        // An empty or null token, and a ModuleSetup used without init, all throw before anything
        // is sent.
        assertThrows(IllegalAccessException::class.java) { ModuleLog.init(app, "") }
        assertThrows(IllegalAccessException::class.java) { ModuleLog.init(app, null) }
        assertThrows(IllegalAccessException::class.java) {
            ModuleSetup().track(app, EventType.search, "query", null)
        }

        ModuleLog.init(app, "abc")
        // An interact event passed to track with a plain map is rejected; interact events are
        // expected to come from the builder.
        assertThrows(IllegalArgumentException::class.java) {
            ModuleLog.track(app, EventType.interact, "tap", mapOf("element" to "buy_button"))
        }
        val missingElement = LogInteractEvent.Builder().init(app).setEventName("tap").setActionType(InteractType.click)
        // build() without an element name throws, and the message names the missing field.
        val error = assertThrows(NullPointerException::class.java) { missingElement.build() }
        assertEquals("elementName is required.", error.message)

        // None of the rejected calls reached the server or the queue.
        assertEquals(0, server.requestCount)
        assertTrue(queue().isEmpty())
    }

    @Test
    fun locationIsAskedOnlyWithPermissionAndAProviderOn() {
        ModuleLog.init(app, "abc")
        // Without location permissions, init only logs this message.
        assertTrue(logged("Location Permission required to track user coordinates"))

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        // With permissions granted but both providers off, init logs that location is off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        ModuleLog.init(app, "abc")
        assertTrue(logged("Location is turned off by user"))

        // Clearing the log keeps the earlier messages from affecting the assertFalse checks below.
        ShadowLog.clear()
        // One enabled provider is enough for both messages to stay away.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ModuleLog.init(app, "abc")
        assertFalse(logged("Location is turned off by user"))
        assertFalse(logged("Location Permission required to track user coordinates"))
    }

    @Test
    @Config(shadows = [ShadowLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
    fun noCachedLocationAsksForOneFreshFix() {
        val requests = mutableListOf<LocationRequest>()
        ShadowLocationServices.client = object : FusedLocationProviderClient(app) {
            // A null last location stands for "no cached fix", which should lead to a fresh
            // request.
            override fun getLastLocation(): Task<Location> = Tasks.forResult(null)

            override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
                requests.add(request)
                return Tasks.forResult(null)
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        ModuleLog.init(app, "abc")
        // Running the main looper lets Task listeners, which Play services runs on the main
        // thread, handle the null last location.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, requests.size)
        // The expected request is one high-accuracy fix with a single update.
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, requests[0].priority)
        assertEquals(1, requests[0].numUpdates)
    }
}
