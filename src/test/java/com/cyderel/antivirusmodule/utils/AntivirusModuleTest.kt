/*
 * Robolectric tests drive the antivirus module's scan entry points and check the notification
 * text, repository state and event log each scan leaves. Helpers set the storage permission and
 * the stored login first. ScanManager queues a service start, which the test picks up and runs
 * synchronously through ScanService, then polls for the resulting notification. One test starts a
 * stub backend as a separate Java process and reads what it prints. Koin is stopped after each
 * test.
 */
package com.cyderel.antivirusmodule.utils

import android.app.*
import android.content.Context
import android.content.Intent
import android.os.Environment
import com.cyderel.antivirusmodule.data.AntivirusRepository
import com.cyderel.antivirusmodule.domain.*
import com.cyderel.antivirusmodule.framework.AntivirusForegroundService
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AntivirusModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access constructs a new AntivirusRepository over the application context.
     */
    private val repository get() = AntivirusRepository(app)
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Keeps only the text after the first "] " of each message, so "[x] Scan cancelled" compares
     * as "Scan cancelled".
     */
    private fun events() = ShadowLog.getLogsForTag("CyderelEvents").map { it.msg.substringAfter("] ") }

    @After
    fun tearDown() = stopKoin()

    private fun allow(permission: Boolean, login: Boolean) {
        if (permission) shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        // A null value removes the "login" key, which is how the logged-out case is set up; commit
        // writes it before the scan runs.
        app.getSharedPreferences("antivirus", Context.MODE_PRIVATE).edit().putString("login", if (login) "user" else null).commit()
    }

    // Waits for a scan's final notification and takes it down.
    private fun notification(): String? {
        // Polls up to 50 times at 100 ms, about five seconds, before giving up with null;
        // cancelling lets a later call see only newer notifications.
        repeat(50) {
            shadowOf(notifications).allNotifications.firstOrNull()?.let { notifications.cancelAll(); return it.extras.getString("android.text") }
            Thread.sleep(100)
        }
        return null
    }

    private fun runStartedScan(): String? {
        val intent = shadowOf(app).nextStartedService
        // Calls onHandleIntent directly with the queued intent, so the scan finishes on the test
        // thread.
        Robolectric.buildIntentService(ScanService::class.java, intent).create().get().onHandleIntent(intent)
        return notification()
    }

    @Test
    fun scanPackageOfThisCleanApk() {
        allow(true, true)
        ScanManager.scanPackage(app, app.packageName)
        assertEquals("App scanned: clean" to "clean", runStartedScan() to repository.state)
        assertEquals(listOf("Antivirus scan started", "App scanned: clean", "1 apps scanned, 0 infected"), events())
    }

    @Test
    fun fullScanStoresAndSendsExactlyTheEicarFile() {
        val backend = ProcessBuilder("java", "stubs/backend/InfectedItemsBackend.java").start()
        // Blocks until the backend prints its first line and discards it, so the scan starts only
        // after the backend is up.
        val output = backend.inputStream.bufferedReader().apply { readLine() }
        allow(true, true)
        val eicar = File(Environment.getExternalStorageDirectory(), "eicar.com")
        eicar.writeText("X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!\$H+H*")
        ScanManager.scanAllAppsAndFiles(app)
        val text = runStartedScan()
        // The ready() check yields null instead of blocking when the backend has sent nothing, and
        // the process is destroyed either way.
        val sent = output.takeIf { it.ready() }?.readLine().also { backend.destroy() }
        assertEquals(listOf("1 apps scanned, 1 infected", "infected: ${eicar.path}"), listOf(text, sent))
        assertEquals(listOf(eicar.path), repository.getAllInfected())
    }

    @Test
    fun refusedScansAndScanResults() = runBlocking {
        val service = Robolectric.buildIntentService(ScanService::class.java).create().get()
        // First pass is logged in without permission, second has permission but is logged out;
        // both must cancel.
        for (permission in listOf(false, true)) {
            allow(permission, !permission)
            service.onHandleIntent(null)
            assertEquals("Scan cancelled", notification())
        }
        // Login is still cleared from the loop's last pass.
        service.processScanResults(ScanResult(ScanType.SCAN_FULL, infectedItems = listOf("/b.apk"))) // logged out
        assertTrue(repository.state == null && repository.getAllInfected().isEmpty())
        allow(true, true)
        service.processScanResults(null)
        repository.addInfectedList(listOf("/a.apk"))
        // Force-stopped: the state is rebuilt.
        service.processScanResults(ScanResult(ScanType.SCAN_FULL, forceStopped = true))
        // The state is "infected" because "/a.apk" was stored just before, although this result
        // lists no items.
        assertEquals("Scan cancelled" to "infected", notification() to repository.state)
        assertEquals("Scan cancelled", events().last())
    }

    @Test
    fun bootArmsOneHalfDayScanAlarmUntilCancelled() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Delivers the boot broadcast so its service start is queued.
        shadowOf(app.mainLooper).idle()
        val service = Robolectric.buildService(AntivirusForegroundService::class.java, shadowOf(app).nextStartedService!!)
        assertNotNull(shadowOf(service.create().startCommand(0, 1).get()).lastForegroundNotification)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single() fails if no alarm or more than one was armed.
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarms.scheduledAlarms.single().interval)
        ScanManager.cancelPeriodicScan(app)
        assertNull(alarms.nextScheduledAlarm)
    }
}
