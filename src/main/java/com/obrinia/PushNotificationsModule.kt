/*
 * Bridges push messaging to JavaScript. availability() checks that Firebase is set up and that
 * Google Play services are usable, and getToken only asks Firebase for a token when that check
 * gives "available". disable clears the registered flag before it deletes the token. The flag is
 * stored through PushMessagingService, which uses it to decide whether incoming data messages
 * refresh rows. Event names passed to PushEvents reach the JS device emitter while at least one JS
 * listener is counted.
 */
package com.obrinia

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

class PushNotificationsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "PushNotifications"

  @ReactMethod
  fun getAvailability(promise: Promise) { promise.resolve(availability()) }

  @ReactMethod
  fun getToken(promise: Promise) {
    val state = availability()
    // Any state other than "available" becomes the rejection message, so JS can tell
    // "provider_not_configured" from "google_services_unavailable".
    if (state != "available") {
      promise.reject("push_unavailable", state)
      return
    }
    try {
      val messaging = FirebaseMessaging.getInstance()
      // Auto-init is turned back on here because disable turns it off.
      messaging.isAutoInitEnabled = true
      messaging.token.addOnCompleteListener { task ->
        if (task.isSuccessful && !task.result.isNullOrBlank()) {
          promise.resolve(task.result)
        } else {
          promise.reject("push_token_unavailable", task.exception)
        }
      }
    } catch (error: Exception) {
      promise.reject("push_token_unavailable", error)
    }
  }

  @ReactMethod
  fun setRegistered(registered: Boolean, promise: Promise) {
    PushMessagingService.setRegistered(reactApplicationContext, registered)
    promise.resolve(null)
  }

  @ReactMethod
  fun disable(promise: Promise) {
    // The flag is cleared first, so incoming messages stop refreshing rows even if Firebase is not
    // configured or token deletion fails.
    PushMessagingService.setRegistered(reactApplicationContext, false)
    if (!isConfigured()) { promise.resolve(null); return }
    try {
      val messaging = FirebaseMessaging.getInstance()
      messaging.isAutoInitEnabled = false
      messaging.deleteToken().addOnCompleteListener { task ->
        if (task.isSuccessful) promise.resolve(null)
        else promise.reject("push_disable_failed", task.exception)
      }
    } catch (error: Exception) {
      promise.reject("push_disable_failed", error)
    }
  }

  @ReactMethod fun addListener(eventName: String) {
    // Each call installs the same forwarding callback again, and the count decides when
    // removeListeners may clear it.
    listeners += 1
    PushEvents.setListener { event ->
      if (reactApplicationContext.hasActiveReactInstance()) {
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit(event, null)
      }
    }
  }

  @ReactMethod fun removeListeners(count: Int) {
    // The count is clamped at zero, so one listener minus three removals gives 0 and clears the
    // callback.
    listeners = (listeners - count).coerceAtLeast(0)
    if (listeners == 0) PushEvents.setListener(null)
  }

  override fun invalidate() {
    PushEvents.setListener(null)
    super.invalidate()
  }

  private var listeners = 0
  private fun isConfigured(): Boolean =
    FirebaseApp.getApps(reactApplicationContext).isNotEmpty()

  private fun availability(): String = when {
    !isConfigured() -> "provider_not_configured"
    GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(reactApplicationContext) !=
      ConnectionResult.SUCCESS -> "google_services_unavailable"
    else -> "available"
  }
}
