/*
 * Starts AntivirusForegroundService as a foreground service once the device finishes booting,
 * ignoring every other broadcast this receiver is sent.
 */
package com.cyderel.antivirusmodule.utils.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.cyderel.antivirusmodule.framework.AntivirusForegroundService

class BootCompleteReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent with a null action is skipped without starting anything.
        intent.action?.also {
            if (it == Intent.ACTION_BOOT_COMPLETED) {
                // On Android 8.0 and later, the started service must call startForeground soon
                // after starting, or the system stops it.
                ContextCompat.startForegroundService(context, Intent(context, AntivirusForegroundService::class.java));
            }
        }
    }
}
