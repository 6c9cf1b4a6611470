/*
 * Defines event categories and localized event names, and writes each event to Logcat at info
 * level under the CyderelEvents tag as an ISO-8601 instant, the bracketed type, then the message.
 */
package com.cyderel.utils.logging

import android.content.Context
import android.util.Log
import com.cyderel.antivirusmodule.R
import java.time.Instant

object EventTypes {
    enum class EVENT_TYPE { ANTIVIRUS }

    enum class EVENT(private val textId: Int) {
        SCANN_STARTING(R.string.event_scan_starting),
        SCANN_FINISHED(R.string.event_scan_finished);

        fun getLocalizedName(context: Context) = context.getString(textId)
    }
}

object EventsLoggingManager {
    fun WriteEventWithTimestamp(message: String, type: EventTypes.EVENT_TYPE) {
        Log.i("CyderelEvents", "${Instant.now()} [$type] $message")
    }
}
