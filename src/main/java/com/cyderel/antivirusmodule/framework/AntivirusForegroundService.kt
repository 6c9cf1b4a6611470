/*
 * Runs as a sticky foreground service whose notification uses id 4, apart from the ids 1 to 3 used
 * for scan results, and re-arms the periodic scan on every start command.
 */
package com.cyderel.antivirusmodule.framework

import android.app.Service
import android.content.Intent
import com.cyderel.antivirusmodule.R
import com.cyderel.antivirusmodule.framework.notifications.AntivirusScanResultNotifications
import com.cyderel.antivirusmodule.utils.ScanManager

class AntivirusForegroundService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(4, AntivirusScanResultNotifications.build(this, R.string.av_channel))
        ScanManager.schedulePeriodicScan(this) // alarms do not survive a reboot
        return START_STICKY
    }

    override fun onBind(intent: Intent?) = null
}
