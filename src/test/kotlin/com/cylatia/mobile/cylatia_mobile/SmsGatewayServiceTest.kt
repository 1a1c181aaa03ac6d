/*
 * Tests SmsGatewayService under Robolectric against a local GatewayServer, with Phone acting as
 * the carrier. Each test writes the pairing and any SIM preferences into GatewayPrefs, starts the
 * service the way the app does, then calls waitFor. waitFor answers pending sends on SIMs 1 and 2
 * every 50 ms until a condition on prefs, server results or the notification holds. tearDown
 * destroys the service, joins the worker thread and stops the server, so threads and ports do not
 * carry over into the next test.
 */
package com.cylatia.mobile.cylatia_mobile

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.telephony.SmsManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams

@RunWith(RobolectricTestRunner::class)
class SmsGatewayServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = GatewayPrefs.prefs(app)
    private var server: GatewayServer? = null
    /**
     * These are nullable so tearDown cleans up only what a test actually started; a test that
     * destroys the service itself sets this back to null.
     */
    private var service: ServiceController<SmsGatewayService>? = null

    private fun outbox(vararg messages: JSONObject, enabled: Boolean = true) = JSONObject()
        .put("device_key", "key-1").put("enabled", enabled).put("poll_interval", 5)
        .put("tenant_name", "Acme").put("messages", JSONArray(messages.toList()))

    /**
     * For example, id 1 gives phone "+44700000001" and text "Hello 1", the values that
     * pendingSmsAreSentToTheirPhonesAndReported expects.
     */
    private fun sms(id: Long, text: String = "Hello $id") =
        JSONObject().put("id", id).put("phone", "+4470000000$id").put("message", text)

    /** Starts the service as the app does, and creates it from that intent as Android would. */
    private fun startService() {
        SmsGatewayService.start(app)
        service = Robolectric.buildService(SmsGatewayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    /** Pairs the phone with a server, then starts the service. */
    private fun start(serverUrl: String, key: String = "key-1") {
        prefs.edit().putString("server", serverUrl).putString("device_key", key).apply()
        startService()
    }

    /**
     * Keeps the server in the field so tearDown stops it even when an assertion fails.
     */
    private fun start(outbox: JSONObject, key: String = "key-1") =
        GatewayServer(outbox).also { server = it; start(it.url, key) }

    /** Answers each SMS on SIMs 1 and 2 as the carrier would until done; returns (SIM, send) of each. */
    private fun waitFor(resultCode: Int = Activity.RESULT_OK, multipartCode: Int = resultCode, done: () -> Boolean): List<Pair<Int, Any>> {
        val sends = ArrayList<Pair<Int, Any>>()
        val end = System.currentTimeMillis() + 40_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Both SIMs are answered, so a send is caught whichever SIM the service chose. Each
            // pair records the subscription id, which simsUsed reads.
            for (subId in 1..2) Phone.answer(app, subId, resultCode, multipartCode).forEach { sends.add(subId to it) }
            Thread.sleep(50)
        }
        return sends
    }

    /** Has the service send one SMS and returns the SIM of each send. */
    private fun simsUsed(): List<Int> {
        val s = start(outbox(sms(1)))
        // Waits until the server holds a result, so the send has been answered and reported before
        // the SIMs are read.
        return waitFor { s.results.isNotEmpty() }.map { it.first }
    }

    private fun notificationText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(4711)?.extras?.getString(Notification.EXTRA_TEXT)

    /**
     * The worker is found by thread name. A null result means the service started no worker.
     */
    private fun worker() = Thread.getAllStackTraces().keys.firstOrNull { it.name == "CylatiaSmsGateway" }

    @After
    fun tearDown() {
        // The thread is looked up before destroy(), because the lookup can miss it once it ends.
        // The join then waits up to 10 s.
        val thread = worker()
        service?.destroy()
        thread?.join(10_000)
        server?.stop()
    }

    @Test
    fun startOnPairedPhonePollsServerWithDeviceKey() {
        prefs.edit().putString("last_error", "Server error HTTP 500").apply()
        val s = start(outbox())
        assertEquals("Connecting to server...",
            shadowOf(service!!.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(prefs.getBoolean("running", false))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        waitFor { prefs.getLong("last_sync", 0) > 0 }
        // Exactly one poll is expected by the time last_sync is set, given poll_interval 5.
        assertEquals(1, s.polls)
        assertNull(prefs.getString("last_error", null))
        assertEquals("Acme", prefs.getString("tenant_name", null))
    }

    @Test
    fun startOnUnpairedPhoneStopsAtOnce() {
        // No server or device_key is set, so the phone is unpaired. The service must stop itself
        // without starting a worker or taking a wake lock.
        startService()
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertNull(worker())
        assertNull(ShadowPowerManager.getLatestWakeLock())
    }

    @Test
    fun pendingSmsAreSentToTheirPhonesAndReported() {
        Phone.insertSims(app, 1)
        val s = start(outbox(sms(1), sms(2)))
        val sends = waitFor { notificationText()!!.startsWith("Active") }
        assertEquals(listOf("+44700000001", "+44700000002"), sends.map { (it.second as TextSmsParams).destinationAddress })
        assertEquals(listOf("Hello 1", "Hello 2"), sends.map { (it.second as TextSmsParams).text })
        // ConcurrentSkipListMap orders ids, and org.json drops a key put with a null value, so a
        // result without an error shows only its status.
        assertEquals("{1={\"status\":\"sent\"}, 2={\"status\":\"sent\"}}", s.results.toString())
        assertEquals(2, prefs.getInt("sent_count", 0))
        assertEquals(0, prefs.getInt("failed_count", 0))
        assertTrue(notificationText()!!.matches(Regex("Active - 2 SMS sent - last sync \\d\\d:\\d\\d")))
    }

    @Test
    fun carrierErrorIsReportedAsFailedWithItsDescription() {
        Phone.insertSims(app, 1)
        val s = start(outbox(sms(1)))
        // The carrier's RESULT_ERROR_NO_SERVICE must come back to the server as the readable text
        // "No network service".
        waitFor(SmsManager.RESULT_ERROR_NO_SERVICE) { prefs.getInt("failed_count", 0) == 1 }
        assertEquals("{1={\"status\":\"failed\",\"error\":\"No network service\"}}", s.results.toString())
    }

    @Test
    fun pausedInWebSettingsShowsPaused() {
        start(outbox(enabled = false))
        waitFor { notificationText()!!.startsWith("Paused") }
        assertTrue(notificationText()!!.matches(Regex("Paused - SMS turned off in web settings \\(last sync \\d\\d:\\d\\d\\)")))
        assertFalse(prefs.getBoolean("remote_enabled", true))
    }

    @Test
    fun unknownDeviceWipesConfigAndStops() {
        // The key "removed" does not match the outbox's "key-1", so GatewayServer answers 401 and
        // never counts a poll.
        val s = start(outbox(sms(1)), key = "removed")
        waitFor { shadowOf(service!!.get()).isStoppedBySelf }
        assertEquals("Disconnected from the server", notificationText())
        assertFalse(GatewayPrefs.isConfigured(app))
        assertEquals(0, s.polls)
    }

    @Test
    fun serverErrorIsSavedAndShown() {
        val s = GatewayServer(outbox()).also { server = it }
        // No context matches "/missing/pending", so the JDK server answers 404.
        start(s.url + "/missing")
        waitFor { notificationText() != "Connecting to server..." }
        assertEquals("Server unreachable (HTTP 404). Retrying...", notificationText())
        assertEquals("Server error HTTP 404", prefs.getString("last_error", null))
    }

    @Test
    fun bodyThatIsNotJsonIsSavedAsError() {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A 200 response whose body "ok" is not JSON. The org.json parse error it causes names
        // JSONObject, and no last_sync may be saved.
        http.createContext("/pending") { it.sendResponseHeaders(200, 2); it.responseBody.use { b -> b.write("ok".toByteArray()) } }
        http.start()
        try {
            start("http://127.0.0.1:${http.address.port}")
            waitFor { prefs.contains("last_error") }
            assertTrue(prefs.getString("last_error", null)!!.contains("JSONObject"))
            assertFalse(prefs.contains("last_sync"))
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun messageWithoutPhoneIsNotReported() {
        Phone.insertSims(app, 1)
        // The second message has no phone. The test expects the error from getString and no report
        // at all, not even for message 1.
        val s = start(outbox(sms(1), JSONObject().put("id", 2).put("message", "no phone")))
        waitFor { prefs.contains("last_error") }
        assertEquals("No value for phone", prefs.getString("last_error", null))
        assertTrue(s.results.isEmpty())
    }

    @Test
    fun savedSubscriptionIdWinsOverPreferredSlot() {
        Phone.insertSims(app, 1, 2)
        // Subscription 2 sits in slot 1, so preferred_slot 0 alone would pick subscription 1;
        // seeing 2 shows the saved id is checked first.
        prefs.edit().putInt("preferred_sub_id", 2).putInt("preferred_slot", 0).apply()
        assertEquals(listOf(2), simsUsed())
    }

    @Test
    fun activeSimInPreferredSlotIsUsed() {
        Phone.insertSims(app, 1, 2)
        // insertSims puts each id in the slot of its own index, so slot 1 holds subscription 2.
        prefs.edit().putInt("preferred_slot", 1).apply()
        assertEquals(listOf(2), simsUsed())
    }

    @Test
    fun withoutReadPhoneStateSimListIsNotRead() {
        Phone.insertSims(app, 1, 2)
        // insertSims granted READ_PHONE_STATE, so it has to be denied afterwards.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        val s = start(outbox(sms(1)))
        val sends = waitFor { prefs.contains("last_error") }
        // The default SmsManager, which Robolectric's sdk 35 has no SMS service for.
        assertEquals("Sms is not supported", prefs.getString("last_error", null))
        assertTrue(sends.isEmpty() && s.results.isEmpty())
    }

    @Test
    fun longMessageGoesAsOneMultipartSend() {
        Phone.insertSims(app, 1)
        val s = start(outbox(sms(1, "x".repeat(200))))
        val sends = waitFor { s.results.isNotEmpty() }
        // 200 characters split into 153 + 47, and all parts go out in a single multipart call.
        assertEquals(listOf("x".repeat(153), "x".repeat(47)), (sends.single().second as TextMultipartParams).parts)
        assertEquals("sent", s.results[1]!!.getString("status"))
    }

    @Test
    fun failedMultipartFallsBackToPartsOneByOne() {
        Phone.insertSims(app, 1)
        val s = start(outbox(sms(1, "x".repeat(200))))
        val sends = waitFor(multipartCode = SmsManager.RESULT_ERROR_GENERIC_FAILURE) { s.results.isNotEmpty() }
        // drop(1) skips the failed multipart send. The remaining sends are the parts sent one by
        // one as plain texts, and the message still counts as sent.
        assertEquals(listOf("x".repeat(153), "x".repeat(47)), sends.drop(1).map { (it.second as TextSmsParams).text })
        assertEquals("sent", s.results[1]!!.getString("status"))
    }

    @Test
    fun stopEndsWorkerAndReleasesWakeLock() {
        start(outbox())
        val thread = worker()!!
        SmsGatewayService.stop(app)
        // Robolectric only records stopService, so the test destroys the service itself. Setting
        // the field to null keeps tearDown from destroying it a second time.
        assertEquals(SmsGatewayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        thread.join(10_000)
        assertFalse(thread.isAlive)
        assertFalse(prefs.getBoolean("running", true))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        service = null
    }
}
