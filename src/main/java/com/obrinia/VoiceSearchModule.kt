/*
 * Drives Android speech recognition from JavaScript and reports its progress as "uaflixVoice"
 * events, whose "state" field names the stage. Every recognizer call is posted to the UI thread.
 * start creates the recognizer and its listener once, then reuses it on later starts until release
 * destroys it on failure, dispose or invalidate. Listener callbacks map to the states listening,
 * speaking, level, thinking, partial, heard, nothing and error.
 */
package com.obrinia

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class VoiceSearchModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "VoiceSearch"

  @ReactMethod
  fun available(promise: Promise) {
    promise.resolve(SpeechRecognizer.isRecognitionAvailable(reactContext))
  }

  @ReactMethod
  fun start(promise: Promise) {
    UiThreadUtil.runOnUiThread {
      try {
        // The recognizer is built only on the first start, or after release has set the field back
        // to null.
        val nextRecognizer = recognizer ?: SpeechRecognizer.createSpeechRecognizer(reactContext).also {
          it.setRecognitionListener(listener())
          recognizer = it
        }
        nextRecognizer.startListening(request())
        promise.resolve(true)
      } catch (error: Exception) {
        // Releasing here makes the next start build a fresh recognizer instead of reusing the one
        // that would not start.
        release()
        promise.reject("recognizer_failed", "The recogniser would not start.", error)
      }
    }
  }

  @ReactMethod
  fun stop() { UiThreadUtil.runOnUiThread { try { recognizer?.stopListening() } catch (_: Exception) {} } }

  @ReactMethod
  fun cancel() { UiThreadUtil.runOnUiThread { try { recognizer?.cancel() } catch (_: Exception) {} } }

  @ReactMethod
  fun dispose() { UiThreadUtil.runOnUiThread { release() } }

  // Accepted for the JS event emitter; events are sent regardless of listeners.
  @ReactMethod fun addListener(eventName: String) {}
  @ReactMethod fun removeListeners(count: Double) {}

  private fun request() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    // Recognition is requested in Ukrainian, with partial results and a single best match.
    putExtra(RecognizerIntent.EXTRA_LANGUAGE, "uk-UA")
    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
  }

  private fun listener() = object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) { send("listening") }
    override fun onBeginningOfSpeech() { send("speaking") }
    override fun onRmsChanged(rmsdB: Float) {
      val now = System.currentTimeMillis()
      // Level events are throttled to one per 60 ms. With callbacks at 1000, 1030 and 1070 ms,
      // only 1000 and 1070 are sent. lastLevel starts at 0, so the first callback always passes.
      if (now - lastLevel < LEVEL_EVERY_MS) return
      lastLevel = now
      send("level", Arguments.createMap().apply { putDouble("db", rmsdB.toDouble()) })
    }
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() { send("thinking") }
    override fun onError(error: Int) {
      send("error", Arguments.createMap().apply { putInt("code", error) })
    }
    override fun onResults(results: Bundle?) {
      val text = first(results)
      // A missing or blank result sends "nothing" with a null "text" field, and otherwise "heard"
      // carries the trimmed text.
      send(if (text == null) "nothing" else "heard", Arguments.createMap().apply { putString("text", text) })
    }
    override fun onPartialResults(partial: Bundle?) {
      // Partial results that are blank after trimming are dropped without sending an event.
      val text = first(partial) ?: return
      send("partial", Arguments.createMap().apply { putString("text", text) })
    }
    override fun onEvent(eventType: Int, params: Bundle?) = Unit
  }

  private fun first(results: Bundle?): String? =
    results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.trim()?.takeIf(String::isNotEmpty)

  private fun send(state: String, extra: WritableMap? = null) {
    val event = Arguments.createMap().apply {
      putString("state", state)
      // Extra fields sit beside "state" at the top level of the event map.
      if (extra != null) merge(extra)
    }
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(EVENT, event)
  }

  private fun release() {
    try { recognizer?.destroy() } catch (_: Exception) {}
    recognizer = null
  }

  /**
   * Release is posted to the UI thread, so it can run after super.invalidate returns.
   */
  override fun invalidate() { UiThreadUtil.runOnUiThread { release() }; super.invalidate() }

  private var recognizer: SpeechRecognizer? = null
  private var lastLevel = 0L

  private companion object {
    const val EVENT = "uaflixVoice"
    const val LEVEL_EVERY_MS = 60L
  }
}
