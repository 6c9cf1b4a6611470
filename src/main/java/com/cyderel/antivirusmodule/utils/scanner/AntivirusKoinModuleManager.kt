/*
 * Registers the repository and scanner singletons; the repository's Context comes from the module
 * started in the Application, so startKoin must already have run.
 */
package com.cyderel.antivirusmodule.utils.scanner

import com.cyderel.antivirusmodule.data.AntivirusRepository
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module

object AntivirusKoinModuleManager {
    // Loaded on every ScanService intent, hence override.
    fun loadKoinAntivirusModules() = loadKoinModules(module(override = true) {
        single { AntivirusRepository(get()) }
        single { AntivirusScanner() }
    })
}
