/*
 * Robolectric tests of PushNotificationsModule and PushMessagingService together. Messages and
 * token changes reach JS only while registered and listened to, and data messages also enqueue the
 * immediate row refresh. The availability, token and disable calls are checked first without
 * Firebase. They are checked again with FirebaseApp initialised and with GoogleApiAvailability and
 * FirebaseMessaging replaced by static mocks.
 */
package com.obrinia

import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val js = JsSide()
  private val push = js.module<PushNotificationsModule>()
  private val service = Robolectric.setupService(PushMessagingService::class.java)
  /**
   * Carries a data entry, unlike the empty message that gets dropped.
   */
  private val message = RemoteMessage.Builder("sender@fcm.googleapis.com").addData("titles", "new").build()

  /**
   * Idling the main looper runs whatever the module posted there before the answer is read.
   */
  private fun call(method: (Answer) -> Unit) = Answer().also(method).also { ShadowLooper.idleMainLooper() }
  /**
   * Counts the immediate row-refresh works enqueued so far.
   */
  private fun refreshes() = WorkManager.getInstance(js.app).getWorkInfosForUniqueWork("uaflix-home-screen-row-now").get().size
  private fun received() = js.events.map { it.first }

  @Test
  fun pushMessagesReachJsAndTheLauncherRow() {
    WorkManagerTestInitHelper.initializeTestWorkManager(js.app)
    push.addListener("tvPushReceived")
    // Registration must be set before messages are passed on.
    call { push.setRegistered(true, it) }
    service.onMessageReceived(message)
    service.onNewToken("token")
    assertEquals(1, refreshes())
    // The events come in the order of the calls that caused them.
    assertEquals(listOf("tvPushReceived", "tvPushTokenChanged"), received())
  }

  @Test
  fun messageAndListenerRules() {
    WorkManagerTestInitHelper.initializeTestWorkManager(js.app)
    push.addListener("tvPushReceived")
    // Unregistered, or registered without data: dropped.
    service.onMessageReceived(message)
    call { push.setRegistered(true, it) }
    service.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").build())
    assertEquals(0, refreshes())

    // The count stops at zero, so one more listener and its removal detach again.
    push.removeListeners(3)
    push.addListener("tvPushReceived")
    push.removeListeners(1)
    service.onNewToken("token")
    push.addListener("tvPushReceived")
    // invalidate detaches as well, so this token change reaches nothing.
    push.invalidate()
    service.onNewToken("token")
    assertEquals(emptyList<String>(), received())
  }

  @Test
  fun availabilityTokenAndDisable() {
    // No FirebaseApp exists yet, so availability reports the provider as not configured.
    assertEquals("provider_not_configured", call(push::getAvailability).value)
    assertEquals("push_unavailable" to "provider_not_configured", call(push::getToken).let { it.code to it.message })
    call { push.setRegistered(true, it) }
    assertEquals(null, call(push::disable).value)
    // disable clears the registration even without a configured provider.
    assertFalse(PushMessagingService.isRegistered(js.app))

    val options = FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").setProjectId("project").build()
    val firebase = FirebaseApp.initializeApp(js.app, options)
    val services = mock(GoogleApiAvailability::class.java)
    val messaging = mock(FirebaseMessaging::class.java)
    try {
      // The static mocks last only inside these use blocks.
      mockStatic(GoogleApiAvailability::class.java).use { google ->
        mockStatic(FirebaseMessaging::class.java).use { cloud ->
          google.`when`<GoogleApiAvailability> { GoogleApiAvailability.getInstance() }.thenReturn(services)
          cloud.`when`<FirebaseMessaging> { FirebaseMessaging.getInstance() }.thenReturn(messaging)
          doReturn(ConnectionResult.SERVICE_MISSING).`when`(services).isGooglePlayServicesAvailable(js.context)
          assertEquals("google_services_unavailable", call(push::getAvailability).value)

          doReturn(ConnectionResult.SUCCESS).`when`(services).isGooglePlayServicesAvailable(js.context)
          doReturn(Tasks.forResult("token")).`when`(messaging).token
          assertEquals("token", call(push::getToken).value)
          // A blank token counts as no token.
          doReturn(Tasks.forResult(" ")).`when`(messaging).token
          assertEquals("push_token_unavailable", call(push::getToken).code)

          // The flag is cleared first, whatever the token's deletion gives.
          call { push.setRegistered(true, it) }
          doReturn(Tasks.forException<Void>(IllegalStateException("offline"))).`when`(messaging).deleteToken()
          assertEquals("push_disable_failed", call(push::disable).code)
          assertFalse(PushMessagingService.isRegistered(js.app))
          doReturn(Tasks.forResult<Void>(null)).`when`(messaging).deleteToken()
          // The call has already settled once the looper idled, with no rejection code.
          assertEquals(true to null, call(push::disable).let { it.settledNow to it.code })
          // Both disable calls asked for the token's deletion.
          verify(messaging, times(2)).deleteToken()
        }
      }
    } finally {
      // Deleting the app keeps it from reaching later tests in the same process.
      firebase.delete()
    }
  }
}
