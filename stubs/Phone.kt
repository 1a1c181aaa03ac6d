// Stand-in for the phone's radio and carrier under Robolectric: it gives the phone active SIMs
// and answers each SMS that the service hands to a SIM's SmsManager with the carrier's result.
package com.cylatia.mobile.cylatia_mobile

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

object Phone {
    /** Puts an active SIM with each subscription id in the slot of the same index. */
    fun insertSims(app: Application, vararg subIds: Int) {
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            *subIds.mapIndexed { slot, id ->
                SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo()
            }.toTypedArray()
        )
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
    }

    /** The SmsManager of a SIM, the one that the service sends through. */
    fun smsManager(app: Application, subId: Int): SmsManager =
        app.getSystemService(SmsManager::class.java)!!.createForSubscriptionId(subId)

    /**
     * Answers the SMS waiting on that SIM, if any, with the carrier's result code (a multipart
     * send with multipartCode), and returns the params of the sends that it answered.
     */
    fun answer(app: Application, subId: Int, resultCode: Int = Activity.RESULT_OK, multipartCode: Int = resultCode): List<Any> {
        val sms = shadowOf(smsManager(app, subId))
        val text = sms.lastSentTextMessageParams
        val multipart = sms.lastSentMultipartTextMessageParams
        text?.let {
            sms.clearLastSentTextMessageParams()
            it.sentIntent.send(resultCode)
        }
        multipart?.let {
            sms.clearLastSentMultipartTextMessageParams()
            it.sentIntents.forEach { intent -> intent.send(multipartCode) }
        }
        shadowOf(Looper.getMainLooper()).idle()
        return listOfNotNull(text, multipart)
    }
}
