/*
 * Helpers for the scan flow: a read-storage permission check, and an event-log entry that
 * summarizes a result.
 */
package com.cyderel.antivirusmodule.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.cyderel.antivirusmodule.R
import com.cyderel.antivirusmodule.domain.ScanResult
import com.cyderel.utils.logging.EventTypes
import com.cyderel.utils.logging.EventsLoggingManager

object AntivirusUtils {
    fun hasStoragePermissions(context: Context) =
        context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun logAntivirusEvent(context: Context, result: ScanResult) = EventsLoggingManager.WriteEventWithTimestamp(
        if (result.infectedItems.isEmpty()) context.getString(R.string.av_package_clean)
        else context.getString(R.string.av_threats_found, result.infected.get()) + ": " + result.infectedItems.joinToString(),
        EventTypes.EVENT_TYPE.ANTIVIRUS)
}
