/*
 * Runs the gateway end to end under Robolectric and prints what happened. It reads the outbox
 * JSON, serves it from a local GatewayServer, pairs the phone by writing that server's URL and the
 * outbox's device key into GatewayPrefs, and inserts one SIM. It then starts the service, plays
 * the carrier for SIM 1 until the server holds a result for every outbox message and the
 * notification has moved past "Connecting to server...", or until two minutes pass. Finally it
 * prints the results and counters, shuts everything down and fails if any result is missing.
 */
package com.cylatia.mobile.cylatia_mobile

import android.app.Notification
import android.app.NotificationManager
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the gateway under Robolectric against the stub server, which serves the outbox
 * file named by -Doutbox (stubs/outbox.json by default). It does the host's part alone: pairing,
 * the phone's SIM and carrier, and Android's creating and destroying of the service.
 */
@RunWith(RobolectricTestRunner::class)
class GatewayExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val outbox = JSONObject(File(System.getProperty("outbox", "stubs/outbox.json")).readText())
        val server = GatewayServer(outbox)
        GatewayPrefs.prefs(app).edit()
            .putString("server", server.url).putString("device_key", outbox.getString("device_key")).apply()
        Phone.insertSims(app, 1)

        SmsGatewayService.start(app)
        // Robolectric does not create services on its own: nextStartedService takes the intent
        // that start() recorded, and create() plus startCommand() play Android's part.
        val service = Robolectric.buildService(SmsGatewayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        val expected = outbox.optJSONArray("messages")?.length() ?: 0
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun notification() = notifications.getNotification(4711).extras.getString(Notification.EXTRA_TEXT)
        val end = System.currentTimeMillis() + 120_000
        // Both conditions must hold before the loop stops, so an empty outbox (expected 0) still
        // waits for the first sync to change the notification.
        while ((server.results.size < expected || notification() == "Connecting to server...") &&
            System.currentTimeMillis() < end) {
            // Phone.answer idles the main looper, so the sent-intent results reach the service
            // inside this loop.
            Phone.answer(app, 1)
            Thread.sleep(50)
        }

        server.results.forEach { (id, result) -> println("server recorded SMS $id: $result") }
        println("notification: " + notification())
        val prefs = GatewayPrefs.prefs(app)
        println("sent_count=${prefs.getInt("sent_count", 0)} failed_count=${prefs.getInt("failed_count", 0)}")
        SmsGatewayService.stop(app)
        // destroy() comes after stop() because Robolectric does not destroy the service by itself,
        // and "running" is printed only after the destroy.
        service.destroy()
        println("running=${prefs.getBoolean("running", false)}")
        server.stop()
        // The server is stopped before this check, so a failing run does not leave its port open.
        check(server.results.size == expected) { "the server holds ${server.results.size} of $expected results" }
    }
}
