/*
 * Drives the voice search module against Robolectric's speech recogniser and checks what reaches
 * JS. A test calls the module, then fires callbacks through the shadow of the latest recogniser.
 * The module turns them into uaflixVoice events, and heard() reads all of them back at once, so
 * each assertion covers the whole sequence since the module was made. The Recognizer shadow
 * replaces Robolectric's proxy shadow so that stop and cancel are recorded and one start can be
 * made to throw.
 */
package com.obrinia

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowSpeechRecognizerProxy

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VoiceSearchTest.Recognizer::class])
class VoiceSearchTest {
  /** Robolectric's recogniser, which also records stop and cancel and can fail to start once. */
  @Implements(className = "android.speech.SpeechRecognizerProxy", isInAndroidSdk = false)
  class Recognizer : ShadowSpeechRecognizerProxy() {
    /**
     * The framework recogniser this shadow is attached to, needed to hand the start on to the
     * proxy's own code.
     */
    @RealObject lateinit var real: SpeechRecognizer

    @Implementation public override fun startListening(intent: Intent) {
      // The flag is cleared before throwing, so only the next start fails. recognitionRules
      // expects the module to answer that start with recognizer_failed and to destroy the
      // recogniser.
      if (failNext) { failNext = false; throw IllegalStateException("no recognition service") }
      // Runs the proxy's own startListening rather than this override, so the start goes ahead and
      // the intent it was given can be read back later.
      Shadow.directlyOn<Any?>(real, "android.speech.SpeechRecognizerProxy", "startListening", ClassParameter.from(Intent::class.java, intent))
    }
    @Implementation fun stopListening() { calls += "stop" }
    @Implementation fun cancel() { calls += "cancel" }
    /**
     * These are static, so they outlive one test: nothing shown empties calls, and a test that
     * sets failNext without starting would leave it set for the next test.
     */
    companion object { var failNext = false; val calls = mutableListOf<String>() }
  }

  private val js = JsSide()
  private val voice = js.module<VoiceSearchModule>()

  /**
   * Idling the main looper lets work the module posted run before the test looks at the answer or
   * the recogniser.
   */
  private fun start() = Answer().also { voice.start(it); ShadowLooper.idleMainLooper() }
  private fun recognizer() = Shadow.extract<Recognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
  private fun said(vararg texts: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts)) }
  /**
   * Numbers come back from the event maps as Double, which is why the expected codes and levels
   * are written as doubles.
   */
  private fun heard() = js.events.map { (name, event) -> assertEquals("uaflixVoice", name); (event as ReadableMap).toHashMap() }

  @Test
  fun recognitionReachesJs() {
    assertEquals(false, Answer().also(voice::available).value)
    val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "org.example.speech"; name = "Recognition" } }
    shadowOf(js.app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
    assertEquals(true, Answer().also(voice::available).value)

    assertEquals(true, start().value)
    assertEquals("uk-UA", recognizer().lastRecognizerIntent.getStringExtra("android.speech.extra.LANGUAGE"))
    recognizer().triggerOnReadyForSpeech(Bundle())
    recognizer().triggerOnPartialResults(said("Дю"))
    recognizer().triggerOnEndOfSpeech()
    recognizer().triggerOnResults(said(" Дюна "))
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    assertEquals(
      listOf(
        mapOf("state" to "listening"), mapOf("state" to "partial", "text" to "Дю"), mapOf("state" to "thinking"),
        mapOf("state" to "heard", "text" to "Дюна"), mapOf("state" to "error", "code" to SpeechRecognizer.ERROR_NO_MATCH.toDouble()),
      ),
      heard(),
    )

    // The looper idle lets the posted stop, cancel and dispose run. Dispose shows up as a
    // destroyed recogniser, not as a recorded call.
    voice.stop(); voice.cancel(); voice.dispose()
    ShadowLooper.idleMainLooper()
    assertEquals(listOf("stop", "cancel"), Recognizer.calls)
    assertTrue(recognizer().isDestroyed)
  }

  @Test
  fun recognitionRules() {
    start()
    val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    // A blank result is "nothing" with no text; a blank partial sends nothing.
    recognizer().triggerOnPartialResults(said("  "))
    recognizer().triggerOnResults(said(" "))
    // At most one level event in 60 ms.
    repeat(3) { recognizer().triggerOnRmsChanged(2f) }
    // Sleeping past the 60 ms window in real time lets the 3 dB level through, after the three 2
    // dB changes gave a single event.
    Thread.sleep(70)
    recognizer().triggerOnRmsChanged(3f)
    assertEquals(listOf(mapOf("state" to "nothing", "text" to null), mapOf("state" to "level", "db" to 2.0), mapOf("state" to "level", "db" to 3.0)), heard())

    // The recogniser is reused across starts; one that fails to start is replaced by the next start.
    start()
    assertSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    Recognizer.failNext = true
    assertEquals("recognizer_failed", start().code)
    assertTrue(Shadow.extract<Recognizer>(first).isDestroyed)
    assertEquals(true, start().value)
    assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer())
  }
}
