/*
 * Runs an antivirus scan in a background service, either of one installed app or of all apps and
 * files, then records and reports the outcome. The companion's starter puts an optional package
 * name into the intent and logs a start event. onHandleIntent loads the Koin modules, resolves the
 * repository and scanner, checks storage permission and login, and picks the scan type. The scan
 * runs in a GlobalScope coroutine that sets the scanning state and hands the result to
 * processScanResults, which stores infected items, sets the clean or infected state, logs a finish
 * event and shows a notification.
 */
package com.cyderel.antivirusmodule.utils

import android.app.IntentService
import android.content.Context
import android.content.Intent
import com.cyderel.antivirusmodule.R
import com.cyderel.antivirusmodule.data.AntivirusRepository
import com.cyderel.antivirusmodule.domain.ScanResult
import com.cyderel.antivirusmodule.domain.ScanType
import com.cyderel.antivirusmodule.domain.ScanType.SCAN_FULL
import com.cyderel.antivirusmodule.domain.ScanType.SCAN_PACKAGE
import com.cyderel.antivirusmodule.domain.ScanType.SCAN_SDCARD
import com.cyderel.antivirusmodule.framework.notifications.AntivirusScanResultNotifications
import com.cyderel.antivirusmodule.utils.scanner.AntivirusKoinModuleManager
import com.cyderel.antivirusmodule.utils.scanner.AntivirusScanner
import com.cyderel.antivirusmodule.utils.scanner.AntivirusStateUtils
import com.cyderel.utils.logging.EventTypes
import com.cyderel.utils.logging.EventsLoggingManager
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent

class ScanService : IntentService("CyderelScanner"), KoinComponent {
    private lateinit var scanner: AntivirusScanner
    private lateinit var repository: AntivirusRepository

    public override fun onHandleIntent(intent: Intent?) {
        // Modules are loaded before the rootScope lookups below so that both can resolve.
        AntivirusKoinModuleManager.loadKoinAntivirusModules()
        repository = getKoin().rootScope.get()
        scanner = getKoin().rootScope.get()
        // Without storage permission or a logged-in user, no scan starts and the user gets the
        // cancelled-scan notification instead.
        if (!AntivirusUtils.hasStoragePermissions(this) || !repository.isLogin()){
            AntivirusScanResultNotifications.showNotificationUserCanceledScan(this)
            return
        }
        val packageName = intent?.getStringExtra("EXTRA_SCAN_PACKAGE_NAME")
        if (packageName != null) {
            // getApplicationInfo throws for a package that is not installed, and the service then
            // returns with no notification or state change.
            val app = try { packageManager.getApplicationInfo(packageName, 0) } catch (e: Exception) { return }
            executeScanningMethod(SCAN_PACKAGE) { scanner.scanApp(this, app) }
        }
        else {
            // A null intent or one without the package extra leads to a full scan.
            executeScanningMethod(SCAN_FULL) {scanner.scanAllAppsAndFiles(this, true)}
        }
    }

    /**
     * The scanning lambda is suspend so that it can run inside the launched coroutine, after the
     * scanning state is set.
     */
    private fun executeScanningMethod(scanType: ScanType, scanningMethod: suspend () -> ScanResult?) {
        GlobalScope.launch {
            AntivirusStateUtils.setScanningState(this@ScanService, scanType, repository)
            val scanResults: ScanResult? = scanningMethod.invoke()

            processScanResults(scanResults)
        }
    }

    suspend fun processScanResults(scanResults: ScanResult?) {
        // A null result or a logged-out user ends processing with no state change and no
        // notification.
        if (scanResults == null || !repository.isLogin()) return

        // A forced stop logs the cancellation, notifies and refreshes the state, skipping storage
        // of infected items.
        if (scanResults.forceStopped){
            val EventMsg = resources.getString(
                R.string.main_av_on_scan_cancelled_by_user)
            EventsLoggingManager.WriteEventWithTimestamp(EventMsg, EventTypes.EVENT_TYPE.ANTIVIRUS)
            AntivirusScanResultNotifications.showNotificationUserCanceledScan(this)
            AntivirusStateUtils.refreshAntivirusState(applicationContext,repository)
            return
        }
        // Failures while storing or sending infected items are swallowed, so the state update and
        // notification still happen.
        try {
            val infectedList = scanResults.infectedItems
            if (infectedList.isNotEmpty()) {
                repository.addInfectedList(infectedList)
                repository.sendInfectedItems(infectedList)
            }
        } catch (e: Exception) {
        }

        try {
            with(AntivirusStateUtils){
                when{
                    // The clean state needs both this scan and the stored list to be empty; for
                    // example, 0 new infections with 2 stored from earlier still gives the
                    // infected state.
                    scanResults.infectedItems.isEmpty() && repository.getAllInfected().isEmpty() -> {
                        setCleanState(applicationContext, repository, scanResults)
                    }
                    else -> {
                        setInfectedState(applicationContext, repository, scanResults)
                    }
                }
            }

            if (scanResults.scanType == SCAN_PACKAGE){
                AntivirusUtils.logAntivirusEvent(this@ScanService, scanResults)
            }

            // The localized finish template is filled with the total APK count and the infected
            // count.
            val EventMsg = String.format(
                EventTypes.EVENT.SCANN_FINISHED.getLocalizedName(this),
                scanResults.totalApks,
                scanResults.infected.get())

            EventsLoggingManager.WriteEventWithTimestamp(EventMsg, EventTypes.EVENT_TYPE.ANTIVIRUS)

        } catch (e: Exception) {
            // On any failure, the state is refreshed from the repository, and the notification
            // below is still shown.
            AntivirusStateUtils.refreshAntivirusState(applicationContext,repository)
        }
        showScanResultNotification(scanResults)
    }

    private fun showScanResultNotification(scanResults: ScanResult) {
        when(scanResults.scanType){
            SCAN_PACKAGE ->
                AntivirusScanResultNotifications.showScanPackageNotification(this, scanResults)
            SCAN_FULL, SCAN_SDCARD ->
                AntivirusScanResultNotifications.onDemandNotification(this, scanResults)
            else -> {}
        }
    }

    companion object {
        /**
         * A null packageName starts a full scan.
         */
        fun startScanService(context: Context, packageName: String? = null) {
            val scanIntent = Intent(context, ScanService::class.java)
            packageName?.let{ scanIntent.putExtra("EXTRA_SCAN_PACKAGE_NAME", packageName)}
            context.startService(scanIntent)
            val EventMsg = EventTypes.EVENT.SCANN_STARTING.getLocalizedName(context)
            EventsLoggingManager.WriteEventWithTimestamp(EventMsg, EventTypes.EVENT_TYPE.ANTIVIRUS)
        }
    }
}
