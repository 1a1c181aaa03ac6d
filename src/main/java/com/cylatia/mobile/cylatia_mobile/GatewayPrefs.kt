package com.cylatia.mobile.cylatia_mobile

import android.content.Context
import android.content.SharedPreferences

/**
 * The gateway's local config and status, kept in the app's private SharedPreferences:
 * the pairing (server, device_key), the chosen SIM and what SmsGatewayService writes.
 */
object GatewayPrefs {
    private const val FILE = "cylatia_sms_gateway"
    private const val PREFERRED_SUB_ID = "preferred_sub_id"
    private const val PREFERRED_SLOT = "preferred_slot"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Paired with a gateway server: both server and device_key are set. */
    fun isConfigured(ctx: Context): Boolean {
        val p = prefs(ctx)
        return !p.getString("server", null).isNullOrEmpty() &&
            !p.getString("device_key", null).isNullOrEmpty()
    }

    /** Wipes the local config, e.g. after the server no longer knows this device. */
    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }

    /** The saved SIM subscription id, or -1 when none is saved. */
    fun getPreferredSubId(ctx: Context): Int = prefs(ctx).getInt(PREFERRED_SUB_ID, -1)

    /** The saved SIM slot index, or -1 when none is saved. */
    fun getPreferredSlot(ctx: Context): Int = prefs(ctx).getInt(PREFERRED_SLOT, -1)
}
