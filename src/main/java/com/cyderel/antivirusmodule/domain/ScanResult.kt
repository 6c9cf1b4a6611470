/*
 * Immutable summary of one scan; infected defaults to a counter seeded from infectedItems' size,
 * so callers passing only the list get a matching count.
 */
package com.cyderel.antivirusmodule.domain

import java.util.concurrent.atomic.AtomicInteger

class ScanResult(
    val scanType: ScanType,
    val scanningTime: Long = 0,
    val totalScannedSize: Double = 0.0, // GB
    val forceStopped: Boolean = false,
    val infectedItems: List<String> = emptyList(),
    val totalApks: Int = 0,
    val infected: AtomicInteger = AtomicInteger(infectedItems.size)
)

enum class ScanType { SCAN_FULL, SCAN_PACKAGE, SCAN_SDCARD }
