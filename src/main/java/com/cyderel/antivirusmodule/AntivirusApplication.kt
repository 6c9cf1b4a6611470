/*
 * Starts Koin once per process, registering this Application as the Context singleton that
 * later-loaded modules resolve with get().
 */
package com.cyderel.antivirusmodule

import android.app.Application
import android.content.Context
import org.koin.core.context.startKoin
import org.koin.dsl.module

class AntivirusApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin { modules(module { single<Context> { this@AntivirusApplication } }) }
    }
}
