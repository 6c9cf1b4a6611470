/*
 * Posts the module's scan notifications: each public method formats a string resource with the
 * result's numbers and posts it under its own fixed id, so a newer notification of the same kind
 * replaces the older one.
 */
package com.cyderel.antivirusmodule.framework.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.cyderel.antivirusmodule.R
import com.cyderel.antivirusmodule.domain.ScanResult

object AntivirusScanResultNotifications {
    fun showNotificationUserCanceledScan(context: Context) = notify(context, 1, R.string.main_av_on_scan_cancelled_by_user)

    fun showScanPackageNotification(context: Context, result: ScanResult) = notify(context, 2,
        if (result.infectedItems.isEmpty()) R.string.av_package_clean else R.string.av_threats_found, result.infected.get())

    fun onDemandNotification(context: Context, result: ScanResult) =
        notify(context, 3, R.string.event_scan_finished, result.totalApks, result.infected.get())

    // On the module's channel, created here.
    fun build(context: Context, textId: Int, vararg args: Any): Notification {
        // Creating a channel whose id already exists only updates its name, so repeating this on
        // every build still leaves a single "av" channel.
        manager(context).createNotificationChannel(
            NotificationChannel("av", context.getString(R.string.av_channel), NotificationManager.IMPORTANCE_DEFAULT))
        return Notification.Builder(context, "av").setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentText(context.getString(textId, *args)).build()
    }

    private fun notify(context: Context, id: Int, textId: Int, vararg args: Any) =
        manager(context).notify(id, build(context, textId, *args))

    private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)!!
}
