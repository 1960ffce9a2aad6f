/*
 * Resolves one map of device marks to JavaScript: the secure Android ID, a hex MediaDrm device id
 * and a maker-and-model label. Each reader catches its own failures and drops blank text, so a
 * failed read gives a null entry rather than a rejected promise.
 */
package com.obrinia

import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.util.UUID

class InstallationMarksModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "InstallationMarks"

  @ReactMethod
  fun read(promise: Promise) {
    promise.resolve(
      Arguments.createMap().apply {
        putString("androidId", androidId())
        putString("widevineId", widevineId())
        putString("model", model())
      },
    )
  }

  // null when the id cannot be read or is blank.
  private fun androidId(): String? =
    runCatching {
      @Suppress("HardwareIds")
      Settings.Secure.getString(reactApplicationContext.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull()?.takeIf { it.isNotBlank() }

  // Hex of the Widevine device unique id; any failure yields null.
  private fun widevineId(): String? =
    runCatching {
        val drm = MediaDrm(WIDEVINE)
        // The finally releases the MediaDrm instance even when reading the property throws.
        try {
          // Each byte becomes two lowercase hex digits, with negative bytes shown as their
          // unsigned value: bytes 0x0A and -1 give "0aff".
          drm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID).joinToString("") { "%02x".format(it) }
        } finally {
          @Suppress("DEPRECATION")
          drm.release()
        }
      }
      .getOrNull()
      ?.takeIf { it.isNotBlank() }

  // Prefixes the manufacturer unless the model name already starts with it.
  private fun model(): String? =
    runCatching {
        val maker = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()

        when {
          // With no model, the maker alone is used, or null when both are empty.
          model.isEmpty() -> maker.ifEmpty { null }
          // Maker "Abc" with model "Z1" gives "Abc Z1"; model "ABC Z1" is returned unchanged.
          maker.isNotEmpty() && !model.startsWith(maker, ignoreCase = true) -> "$maker $model"
          else -> model
        }
      }
      .getOrNull()
      ?.takeIf { it.isNotBlank() }

  private companion object {
    val WIDEVINE = UUID(-1301668207276963122L, -6645017420763422227L)
  }
}
