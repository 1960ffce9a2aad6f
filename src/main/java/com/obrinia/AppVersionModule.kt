/*
 * Bridge module registered as AppVersion whose one method resolves a constant string; no package
 * information is read.
 */
package com.obrinia

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

// Reports the application version as a fixed string.
class AppVersionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "AppVersion"

  @ReactMethod
  fun getVersion(promise: Promise) {
    // Resolves at once; the promise is never rejected.
    promise.resolve("1.0.24")
  }
}
