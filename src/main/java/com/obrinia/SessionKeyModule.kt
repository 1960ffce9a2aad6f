/*
 * Exposes SessionKey to JavaScript. publicJwk wraps the key's x and y coordinates in an EC P-256
 * JWK map, and sign returns the base64url signature string.
 */
package com.obrinia

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SessionKeyModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "UaflixSessionKey"

  @ReactMethod
  fun publicJwk(promise: Promise) {
    val key = SessionKey.publicJwk()
    // A failure to load or create the key reaches JS as a null result, not a rejection.
    if (key == null) {
      promise.resolve(null)
      return
    }
    promise.resolve(
      Arguments.createMap().apply {
        putString("kty", "EC")
        putString("crv", "P-256")
        putString("x", key.x)
        putString("y", key.y)
      },
    )
  }

  @ReactMethod
  fun sign(signingInput: String, promise: Promise) {
    // A signing failure likewise resolves to null.
    promise.resolve(SessionKey.sign(signingInput))
  }
}
