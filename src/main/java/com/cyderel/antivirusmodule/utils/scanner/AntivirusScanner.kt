/*
 * Hashes each given app's APK and, on request, every file under external storage, matching
 * lowercase SHA-256 hex against the lines of the raw signatures resource; the ScanResult carries
 * the elapsed milliseconds and the gigabytes read.
 */
package com.cyderel.antivirusmodule.utils.scanner

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Environment
import com.cyderel.antivirusmodule.R
import com.cyderel.antivirusmodule.domain.ScanResult
import com.cyderel.antivirusmodule.domain.ScanType
import java.io.File
import java.security.MessageDigest

// Looks up each APK's and file's SHA-256 in the signature list.
class AntivirusScanner {
    suspend fun scanApp(context: Context, app: ApplicationInfo) = scan(context, ScanType.SCAN_PACKAGE, listOf(app), false)

    suspend fun scanAllAppsAndFiles(context: Context, withFiles: Boolean) =
        scan(context, ScanType.SCAN_FULL, context.packageManager.getInstalledApplications(0), withFiles)

    private fun scan(context: Context, type: ScanType, apps: List<ApplicationInfo>, withFiles: Boolean): ScanResult {
        val start = System.currentTimeMillis()
        val signatures = context.resources.openRawResource(R.raw.signatures).reader().readLines()
        var bytes = 0L
        // takeWhile on the constant flag yields an empty sequence when withFiles is false, and
        // because the sequence is lazy, storage is then not walked past its root.
        val files = Environment.getExternalStorageDirectory().walk().takeWhile { withFiles }.filter { it.isFile }
        // Apps without a sourceDir are dropped here but still counted in totalApks below.
        val infected = (apps.mapNotNull { it.sourceDir }.map(::File) + files).filter { file ->
            val digest = MessageDigest.getInstance("SHA-256")
            // A file that cannot be read is passed over.
            try { file.forEachBlock { block, size -> digest.update(block, 0, size) } } catch (e: Exception) { return@filter false }
            bytes += file.length()
            // Each byte becomes two lowercase hex digits, giving 64 characters that must equal a
            // signature line exactly.
            digest.digest().joinToString("") { "%02x".format(it) } in signatures
        }.map { it.path }
        // Bytes become decimal gigabytes: 2,500,000,000 bytes gives 2.5.
        return ScanResult(type, System.currentTimeMillis() - start, bytes / 1e9, false, infected, apps.size)
    }
}
