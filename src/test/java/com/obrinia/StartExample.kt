package com.obrinia

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The README's start: the app from its manifest, and each module called once as the JS app would. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val js = JsSide()
    fun call(what: String, method: (Answer) -> Unit) {
      val answer = Answer()
      method(answer)
      ShadowLooper.idleMainLooper()
      answer.await()
      println("$what -> ${answer.code?.let { "rejected $it: ${answer.message}" } ?: answer.value}")
    }

    println("application: ${js.app.javaClass.name}, modules: ${js.modules.keys.sorted()}")
    call("AppVersion.getVersion()") { js.module<AppVersionModule>().getVersion(it) }
    call("ApplicationUpdate.mayInstall()") { js.module<ApplicationUpdateModule>().mayInstall(it) }
    call("InstallationMarks.read()") { js.module<InstallationMarksModule>().read(it) }
    call("UaflixSessionKey.publicJwk()") { js.module<SessionKeyModule>().publicJwk(it) }
    call("PushNotifications.getAvailability()") { js.module<PushNotificationsModule>().getAvailability(it) }
    call("VoiceSearch.available()") { js.module<VoiceSearchModule>().available(it) }
    val title = JavaOnlyMap.of("id", 7, "name", "A title", "artwork", "https://images.example/7.jpg", "positionMillis", 60_000.0, "durationMillis", 5_400_000.0)
    call("WatchNext.publish([title 7])") { js.module<WatchNextModule>().publish(JavaOnlyArray.of(title), it) }
  }
}
