/*
 * Writes the persisted antivirus state string: three setters store "scanning", "clean" or
 * "infected" outright, while refreshAntivirusState rebuilds it from the stored infected set,
 * "clean" only when that set is empty.
 */
package com.cyderel.antivirusmodule.utils.scanner

import android.content.Context
import com.cyderel.antivirusmodule.data.AntivirusRepository
import com.cyderel.antivirusmodule.domain.ScanResult
import com.cyderel.antivirusmodule.domain.ScanType

object AntivirusStateUtils {
    fun setScanningState(context: Context, type: ScanType, repository: AntivirusRepository) { repository.state = "scanning" }

    fun setCleanState(context: Context, repository: AntivirusRepository, result: ScanResult) { repository.state = "clean" }

    fun setInfectedState(context: Context, repository: AntivirusRepository, result: ScanResult) { repository.state = "infected" }

    fun refreshAntivirusState(context: Context, repository: AntivirusRepository) {
        repository.state = if (repository.getAllInfected().isEmpty()) "clean" else "infected"
    }
}
