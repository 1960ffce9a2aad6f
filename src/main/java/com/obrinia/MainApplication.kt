/*
 * The Application class that React Native's host asks for its native packages. It supplies
 * WorkManager's default configuration on demand and schedules the launcher row refresh on every
 * process start.
 */
package com.obrinia

import android.app.Application
import androidx.work.Configuration
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.obrinia.launcher.RowRefreshWorker

/**
 * Hands the native modules to React Native's host and keeps the launcher row fresh. WorkManager
 * also starts on demand from here where the start-up provider has not run.
 */
class MainApplication : Application(), ReactApplication, Configuration.Provider {
  override val workManagerConfiguration: Configuration = Configuration.Builder().build()

  override val reactNativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(TvModulesPackage())

      override fun getUseDeveloperSupport(): Boolean = false
    }

  override fun onCreate() {
    super.onCreate()
    // After this call both the periodic and the immediate row-refresh unique works exist, as
    // MainApplicationTest checks.
    RowRefreshWorker.keepFresh(this)
  }
}
