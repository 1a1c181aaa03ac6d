package com.cylatia.mobile.cylatia_mobile

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.SmsManager
import android.telephony.SubscriptionManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Foreground service that polls the Cylatia server for pending SMS,
 * sends them through the local SIM card, and reports delivery back.
 *
 * A partial WakeLock keeps the device CPU awake so the loop keeps running
 * with the screen off.
 */
class SmsGatewayService : Service() {

    companion object {
        private const val CHANNEL_ID = "cylatia_sms_gateway"
        private const val NOTIFICATION_ID = 4711
        private const val DELAY_BETWEEN_SMS_MS = 1500L
        private const val DEFAULT_POLL_SECONDS = 15

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, SmsGatewayService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, SmsGatewayService::class.java))
        }
    }

    @Volatile
    private var running = false
    private var worker: Thread? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createChannel()
        // startForegroundService() contract: the service must call startForeground()
        // within a few seconds of being started, so this runs before the
        // "not configured" early return below.
        showForeground("Connecting to server...")
        if (!GatewayPrefs.isConfigured(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Repeated start commands reach here too; the null check keeps a single worker thread and
        // a single wake lock acquisition.
        if (worker == null) {
            running = true
            GatewayPrefs.prefs(this).edit().putBoolean("running", true).apply()
            acquireWakeLock()
            worker = Thread(::loop, "CylatiaSmsGateway").also { it.start() }
        }
        // START_STICKY: if the OS kills the service, Android recreates it.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        worker?.interrupt()
        worker = null
        GatewayPrefs.prefs(this).edit().putBoolean("running", false).apply()
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    // ---------- main loop ----------

    private fun loop() {
        // Runs until onDestroy or a 401 clears the volatile flag; it is read here on the worker
        // thread and written from the main thread, so a change takes effect at the next check,
        // after the current sleep.
        while (running) {
            // Any non-interrupt failure (network error, bad JSON, a message missing a field) is
            // saved as last_error and retried after the default 15 seconds.
            val sleepSeconds = try {
                tick()
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                saveError(e.message ?: e.javaClass.simpleName)
                DEFAULT_POLL_SECONDS
            }
            try {
                // Every delay is clamped to 5..300 seconds, so a poll_interval of 0 waits 5 s,
                // 3600 waits 300 s, and the 3 returned after a batch also becomes 5 s.
                Thread.sleep(sleepSeconds.coerceIn(5, 300) * 1000L)
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    /** One poll cycle. Returns how many seconds to wait before the next one. */
    private fun tick(): Int {
        val p = GatewayPrefs.prefs(this)
        val server = p.getString("server", null) ?: return DEFAULT_POLL_SECONDS
        val deviceKey = p.getString("device_key", null) ?: return DEFAULT_POLL_SECONDS

        val poll = post("$server/pending", deviceKey, "{}")
        // Clearing running stops the loop after its sleep, and stopSelf leads to onDestroy, which
        // releases the wake lock.
        if (poll.first == 401) {
            // The device was removed or reset in the web panel: wipe local config.
            GatewayPrefs.clear(this)
            updateNotification("Disconnected from the server")
            running = false
            stopSelf()
            return DEFAULT_POLL_SECONDS
        }
        if (poll.first !in 200..299) {
            saveError("Server error HTTP ${poll.first}")
            updateNotification("Server unreachable (HTTP ${poll.first}). Retrying...")
            return DEFAULT_POLL_SECONDS
        }

        // A body that is not a JSON object throws here and is handled by the loop's catch.
        val json = JSONObject(poll.second)
        val enabled = json.optBoolean("enabled", true)
        val interval = json.optInt("poll_interval", DEFAULT_POLL_SECONDS)
        val tenantName = json.optString("tenant_name", "")
        val messages = json.optJSONArray("messages") ?: JSONArray()

        // A successful poll removes last_error, so the stored error only reflects failures since
        // the last good sync.
        p.edit()
            .putBoolean("remote_enabled", enabled)
            .putString("tenant_name", tenantName)
            .putLong("last_sync", System.currentTimeMillis())
            .remove("last_error")
            .apply()

        if (messages.length() > 0) {
            val results = JSONArray()
            var sent = 0
            var failed = 0
            for (i in 0 until messages.length()) {
                // A message without phone, message or id throws out of tick, so no report is
                // posted for this batch.
                val m = messages.getJSONObject(i)
                val error = sendSms(m.getString("phone"), m.getString("message"))
                results.put(JSONObject().apply {
                    put("id", m.getLong("id"))
                    put("status", if (error == null) "sent" else "failed")
                    if (error != null) put("error", error)
                })
                if (error == null) sent++ else failed++
                Thread.sleep(DELAY_BETWEEN_SMS_MS)
            }
            // The report's status code and body are not checked; sent and failed totals are stored
            // either way.
            post("$server/report", deviceKey, JSONObject().put("results", results).toString())
            p.edit()
                .putInt("sent_count", p.getInt("sent_count", 0) + sent)
                .putInt("failed_count", p.getInt("failed_count", 0) + failed)
                .apply()
            updateStatusNotification(enabled)
            // Messages were found: poll again shortly.
            return 3
        }

        updateStatusNotification(enabled)
        return interval
    }

    // ---------- selected SIM handling ----------

    /**
     * Resolves which SIM card to use: the subscription id saved by the user,
     * otherwise the active SIM in the preferred slot (or the first active SIM),
     * otherwise the default SmsManager.
     */
    private fun getTargetSmsManager(): SmsManager {
        val preferredSubId = GatewayPrefs.getPreferredSubId(this)
        val preferredSlot = GatewayPrefs.getPreferredSlot(this)
        // -1 means no saved subscription.
        var targetSubId = if (preferredSubId != -1) preferredSubId else null

        if (targetSubId == null) {
            val sm = getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            // Without READ_PHONE_STATE the active SIM list is not read and the default SmsManager
            // is used.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                val subs = sm?.activeSubscriptionInfoList
                if (!subs.isNullOrEmpty()) {
                    // A SIM in the preferred slot wins; otherwise the first active subscription is
                    // used.
                    targetSubId = (subs.find { it.simSlotIndex == preferredSlot } ?: subs.first()).subscriptionId
                }
            }
        }

        if (targetSubId != null && targetSubId != -1) {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getSystemService(SmsManager::class.java).createForSubscriptionId(targetSubId)
            } else {
                // Before API 31 there is no SmsManager.createForSubscriptionId();
                // use the older per-subscription factory.
                @Suppress("DEPRECATION")
                SmsManager.getSmsManagerForSubscriptionId(targetSubId)
            }
        }

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
    }

    // ---------- SMS sending with real delivery info ----------

    /** Sends one SMS. Returns null on success or an error message on failure. */
    private fun sendSms(phone: String, text: String): String? {
        val targetSmsManager = getTargetSmsManager()

        val parts = targetSmsManager.divideMessage(text)
        if (parts.size <= 1) {
            return sendSinglePart(targetSmsManager, phone, text)
        }
        // Long message split in parts: try one multipart send first and,
        // if it fails, send each part that the carrier did not acknowledge separately.
        val acked = HashSet<Int>()
        val multipartErr = sendMultipart(targetSmsManager, phone, parts, acked)
        // Multipart counts as success once any part is acknowledged without errors; see
        // sendMultipart.
        if (multipartErr == null) return null
        // Stops at the first part that fails and returns its error; parts sent before it, and parts
        // acknowledged in the multipart send, are not sent again.
        for ((i, part) in parts.withIndex()) {
            if (i in acked) continue
            val e = sendSinglePart(targetSmsManager, phone, part)
            if (e != null) return e
            // Interruption during this pause means the service is being destroyed: it ends the
            // batch, so the remaining parts are not sent.
            Thread.sleep(600)
        }
        return null
    }

    /** Sends one SMS part and waits for the carrier confirmation intent. */
    private fun sendSinglePart(targetSmsManager: SmsManager, phone: String, text: String): String? {
        // A fresh action per send means a late broadcast from an earlier, timed-out send cannot
        // count down this latch.
        val sentAction = "com.cylatia.SMS_SENT_" + UUID.randomUUID()
        val latch = CountDownLatch(1)
        // Written by the receiver on the main thread; countDown before await returns makes the
        // value visible to this worker thread.
        var error: String? = null

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (resultCode != Activity.RESULT_OK) {
                    error = describeError(resultCode)
                }
                latch.countDown()
            }
        }
        // On Android 13+ dynamically registered receivers require an export flag;
        // RECEIVER_NOT_EXPORTED keeps this one private to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter(sentAction), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag", "DEPRECATION")
            registerReceiver(receiver, IntentFilter(sentAction))
        }

        try {
            // A SecurityException here means sending SMS was denied; it is
            // reported as an error instead of crashing the service.
            targetSmsManager.sendTextMessage(
                phone, null, text,
                PendingIntent.getBroadcast(
                    this, 0, Intent(sentAction).setPackage(packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                ),
                null
            )
            // Waits at most 25 seconds per part; only the sent broadcast is awaited, not delivery
            // to the recipient.
            val gotCarrierAck = latch.await(25, TimeUnit.SECONDS)
            if (!gotCarrierAck) {
                // No carrier confirmation within the timeout: report it
                // instead of marking the SMS as sent.
                error = "SMS sent to modem, but no carrier ACK received. " +
                    "On Xiaomi, check 'Send SMS in background' permission and SIM card balance."
            }
            return error
        } catch (ie: InterruptedException) {
            // The service is being destroyed: end the batch instead of counting a send error.
            throw ie
        } catch (se: SecurityException) {
            return "SMS permission denied by Android/MIUI security."
        } catch (e: Exception) {
            return e.message ?: e.javaClass.simpleName
        } finally {
            // Always unregistered, including after a timeout, so later broadcasts for this action
            // are dropped.
            try { unregisterReceiver(receiver) } catch (e: Exception) { /* ignore */ }
        }
    }

    /** Sends a multipart message and waits for a carrier ACK for each part. */
    private fun sendMultipart(targetSmsManager: SmsManager, phone: String, parts: ArrayList<String>, acked: MutableSet<Int>): String? {
        val sentAction = "com.cylatia.SMS_SENT_" + UUID.randomUUID()
        // One countdown per part, e.g. 3 parts need 3 sent broadcasts before await returns early.
        val latch = CountDownLatch(parts.size)
        val errors = ArrayList<String>()

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (resultCode != Activity.RESULT_OK) {
                    // Receivers run on the main thread while the result is read on the worker, so
                    // errors and acked share this lock.
                    synchronized(errors) { errors.add(describeError(resultCode)) }
                } else {
                    synchronized(errors) { intent?.let { acked.add(it.getIntExtra("part", -1)) } }
                }
                latch.countDown()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, IntentFilter(sentAction), Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag", "DEPRECATION")
            registerReceiver(receiver, IntentFilter(sentAction))
        }

        try {
            val pendingIntents = ArrayList<PendingIntent>()
            for (i in parts.indices) {
                pendingIntents.add(
                    PendingIntent.getBroadcast(
                        this, i, Intent(sentAction).setPackage(packageName).putExtra("part", i),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            targetSmsManager.sendMultipartTextMessage(phone, null, parts, pendingIntents, null)
            val allAcked = latch.await(25, TimeUnit.SECONDS)
            synchronized(errors) {
                // Any reported error wins over successful parts; a timeout is an error only if no
                // part was acknowledged.
                return when {
                    errors.isNotEmpty() -> errors.first()
                    !allAcked && acked.isEmpty() -> "Multipart SMS timeout"
                    else -> null // at least one part has carrier ACK
                }
            }
        } catch (ie: InterruptedException) {
            throw ie
        } catch (se: SecurityException) {
            return "SMS permission denied by Android/MIUI security."
        } catch (e: Exception) {
            return e.message ?: e.javaClass.simpleName
        } finally {
            try { unregisterReceiver(receiver) } catch (e: Exception) { /* ignore */ }
        }
    }

    private fun describeError(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "Generic failure (no SMS balance or blocked?)"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "No network service"
        SmsManager.RESULT_ERROR_NULL_PDU -> "Null PDU"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "Radio off / airplane mode"
        else -> "SMS error code $code"
    }

    // ---------- HTTP (HttpURLConnection, no extra dependencies) ----------

    /** POST returning Pair(httpStatusCode, responseBody). */
    private fun post(url: String, deviceKey: String, body: String): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Timeouts in milliseconds: 15 s to connect, 20 s per read; an IOException propagates
            // to the loop.
            connectTimeout = 15000
            readTimeout = 20000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Device-Key", deviceKey)
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; the body is then empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val response = stream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
            return Pair(code, response)
        } finally {
            conn.disconnect()
        }
    }

    // ---------- status, errors ----------

    private fun saveError(message: String) {
        GatewayPrefs.prefs(this).edit().putString("last_error", message).apply()
    }

    /** Short status in the notification body, e.g. "Active - 5 SMS sent - last sync 10:42". */
    private fun updateStatusNotification(remoteEnabled: Boolean) {
        val p = GatewayPrefs.prefs(this)
        // Uses the device locale and time zone, e.g. 10:42.
        val now = SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(Date())
        val sent = p.getInt("sent_count", 0)
        val body = if (remoteEnabled) "Active - $sent SMS sent - last sync $now"
        else "Paused - SMS turned off in web settings (last sync $now)"
        updateNotification(body)
    }

    // ---------- notification ----------

    private fun createChannel() {
        // Notification channels exist only from API 26; before that the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                val ch = NotificationChannel(
                    CHANNEL_ID,
                    "SMS Gateway",
                    NotificationManager.IMPORTANCE_LOW
                )
                ch.description = "Shows that Cylatia is sending SMS notifications from this phone"
                ch.setShowBadge(false)
                nm.createNotificationChannel(ch)
            }
        }
    }

    private fun buildNotification(text: String): Notification {
        // Can be null, in which case the notification has no tap action.
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pending = openIntent?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Cylatia SMS Gateway")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pending)
            .build()
    }

    private fun updateNotification(text: String) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun showForeground(text: String) {
        // From API 34 startForeground needs a service type, which must be one declared for this
        // service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID, buildNotification(text),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            startForeground(NOTIFICATION_ID, buildNotification(text))
        }
    }

    // ---------- power: WakeLock so the CPU does not sleep ----------

    @Suppress("WakelockTimeout") // we intentionally hold it while the service runs
    private fun acquireWakeLock() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Cylatia:SmsGateway").apply {
            // Not reference-counted, so the single release in onDestroy frees it however often
            // acquire ran.
            setReferenceCounted(false)
            acquire()
        }
    }
}
