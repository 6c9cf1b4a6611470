/*
 * Starts ScanService either for one package or for a full scan, and sets or clears a repeating
 * alarm that relaunches the service about every twelve hours. schedulePeriodicScan always cancels
 * first, so only one such alarm stays registered.
 */
package com.cyderel.antivirusmodule.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

class ScanManager {
    companion object {
        fun scanPackage(applicationContext: Context, packageName: String) {
            ScanService.startScanService(applicationContext, packageName)
        }
        fun scanAllAppsAndFiles(context: Context) {
            ScanService.startScanService(context)
        }

        fun schedulePeriodicScan(context: Context) {
            cancelPeriodicScan(context)
            val i = Intent(context, ScanService::class.java)
            // Request code 29 and an identical intent are used here and in cancelPeriodicScan so
            // that both resolve to the same PendingIntent and cancel() can match it.
            val pi = PendingIntent.getService(context, 29, i, 0)
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // First run is roughly twelve hours from now on the boot-time clock, which wakes the
            // device. The intent carries no package extra, so it always triggers a full scan.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY,
                AlarmManager.INTERVAL_HALF_DAY, pi)
        }

        fun cancelPeriodicScan(context: Context) {
            val i = Intent(context, ScanService::class.java)
            val pi = PendingIntent.getService(context, 29, i, 0)
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.cancel(pi)
        }
    }
}
